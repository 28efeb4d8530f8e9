/*
 * Serves a UPnP MediaServer device over HTTP. It answers the device description, icons, SOAP
 * control posts, event subscriptions, media bytes for audio, video and images, and JPEG artwork
 * and thumbnails. handleGet and handlePost route by path prefix: /cms/ and /cd/ go to the
 * connection manager and content directory servers. Media paths turn a MediaStore row id into a
 * file path and MIME type, then stream it through getFileEntity or getL16Entity, honouring one
 * byte Range or a DLNA time seek. The USN is cached process-wide and persisted in preferences, and
 * the description text is cached per server address. The enabled flag gates the description, icon
 * and service routes, but not media or subscription routes.
 */
package com.daltevo.upnp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.RawResourceEntity;
import com.daltevo.media.MusicUtils;
import com.daltevo.twoplayer2.R;
import com.daltevo.twoplayerservice.NptSeekRange;
import com.daltevo.twoplayerservice.ServiceUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;

public class UpnpHostedContentDirectory implements IUpnpHostedDevice 
{
	private UpnpServer server;
	private UpnpConnectionManagerServer connectionManagerServer;
	private UpnpContentDirectoryServer contentDirectoryServer;
	/**
	 * Values returned by getSsdpQualifiers: the root device marker, this device's USN, the two
	 * service types and the MediaServer device type.
	 */
	String[] ssdpQualifiers;
	String deviceName;
	/**
	 * Guards both the static deviceUSN and each instance's deviceName during their lazy loading.
	 */
	static private Object usnLock = new Object();
	/**
	 * Static, so every instance in the process reports the same USN once it is first loaded or
	 * generated.
	 */
	private static String deviceUSN;
	Context context;
	/**
	 * Guards lastServerAddress and deviceDescription, which together form a one-entry cache keyed
	 * by server address.
	 */
	Object descriptionSyncLock = new Object();
	String lastServerAddress;
	String deviceDescription;
	/**
	 * Starts false, so until setDeviceEnabled(true) is called the gated routes return null instead
	 * of content.
	 */
	private boolean mediaServerEnabled;
	private int portNumber;
	
	/**
	 * The USN and friendly name are resolved eagerly here, so a missing USN is generated and saved
	 * during construction and reused in ssdpQualifiers.
	 */
	public UpnpHostedContentDirectory(UpnpServer server, Context context)
	{
		this.server = server;
		this.context = context;
		getDeviceUSN();
		getFriendlyName();
		connectionManagerServer = new UpnpConnectionManagerServer(context, true);
		contentDirectoryServer = new UpnpContentDirectoryServer(context);
		ssdpQualifiers = new String[]
		                            {
				"upnp:rootdevice", getDeviceUSN(), 
				"urn:schemas-upnp-org:service:ConnectionManager:1", 
				"urn:schemas-upnp-org:service:ContentDirectory:1",
				"urn:schemas-upnp-org:device:MediaServer:1"
		                            };
	}
	
	@Override
	public  void setSupportedAudioFormats(int supportedAudioFormats)
	{
		connectionManagerServer.setSupportedAudioFormats(supportedAudioFormats);
	}
	
	@Override
	public String[] getSsdpQualifiers() 
	{
		return ssdpQualifiers;
	}

	@Override
	public String getBootID() 
	{
		return server.getBootID();
	}

	public Context getContext()
	{
		return context;
	}
	
	 String getDeviceDescriptionResponseText(String serverAddress) 
	{
		synchronized (descriptionSyncLock) 
		{
			if (null == deviceDescription || !Utility.compareStrings(serverAddress, lastServerAddress))
			{
				lastServerAddress = serverAddress;
				String baseUri = "http://" + serverAddress;
				int rid = R.raw.device_description;
				InputStream stream = getContext().getResources().openRawResource(rid);
				String text = "";
				try {
					text = Utility.StreamToString(stream);
					text = text.replace("$(DEVICENAME)", XmlHelpers.encodeXmlText(getFriendlyName()));
					text = text.replace("$(UDN)", XmlHelpers.encodeXmlText(getDeviceUSN()));
					text = text.replace("$(SERIALNUMBER)", XmlHelpers.encodeXmlText(getDeviceSerialNumber()));
					text = text.replace("$(BASEADDRESS)", XmlHelpers.encodeXmlText(baseUri));
				} catch (IOException e) {
					Log.error(e);
				} finally {
					Utility.safeClose(stream);
				}
				deviceDescription = text;
			}
			return deviceDescription;
		}
	}

	/**
	 * The base address comes from the request's x-server-address header. If the UTF-8 entity
	 * cannot be built, the error is logged and null is returned with the Content-Type header
	 * already added.
	 */
	HttpEntity getDeviceDescriptionResponse(HttpRequest request, HttpResponse response) 
	{
		response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
		String text = getDeviceDescriptionResponseText(request.getFirstHeader("x-server-address").getValue());
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(text, "UTF-8");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			Log.error(e);
		}
		return entity;
	}

	/**
	 * Uses the platform ANDROID_ID as the serial number, with "unknown" when it is null or empty.
	 */
	private String getDeviceSerialNumber() 
	{
		String serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (Utility.isNullOrEmpty(serialNumber)) serialNumber = "unknown";
		return serialNumber;
	}
	
	@Override
	public  String getDeviceUSN() 
	{
		return getConfiguredDeviceUSN(getContext());
	}
	
	/**
	 * On the first call, loads "MediaServerUSN" from the service preferences. If it is absent, a
	 * random UUID prefixed with "uuid:" is generated and committed synchronously, so the same USN
	 * survives restarts. Later calls return the cached static value without touching preferences.
	 */
	public static String getConfiguredDeviceUSN(Context context)
	{
		synchronized(usnLock)
		{
			if (null == deviceUSN)
			{
				Context myContext = context;
				SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(myContext);
				deviceUSN = prefs.getString("MediaServerUSN", null);
				
				if (null == deviceUSN)
				{
					// Device USN has not been saved. Get a new one and save it.
					UUID udn = UUID.randomUUID();
					deviceUSN = "uuid:" + udn.toString();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("MediaServerUSN", deviceUSN);
					editor.commit();
				}
			}
			return deviceUSN;
		}
	}
	
	/**
	 * Reads "MediaServerName" once, falling back to the device model, and keeps it for this
	 * instance's lifetime, so a later preference change is not seen by this object.
	 */
	private synchronized String getFriendlyName() 
	{
		synchronized(usnLock)
		{
			if (null == deviceName)
			{
				Context myContext = context;
				SharedPreferences prefs = ServiceUtility.getDefaultServicePreferences(myContext);
				deviceName = prefs.getString("MediaServerName", null);
				if (null == deviceName)
				{
					deviceName = Build.MODEL;
				}
			}
			return deviceName;
		}
	}

	/**
	 * Only runs while enabled. The request must carry a body, because it is cast to an
	 * entity-enclosing request before routing. A CodedUpnpException from either service becomes a
	 * SOAP fault with status 500. Unmatched paths and a disabled device return null.
	 */
	@Override
	public HttpEntity handlePost(String relativeUri, HttpRequest request, BasicHttpResponse response) 
			throws HttpErrorException, InterruptedException
	{
		try
		{
			if (getDeviceEnabled())
			{
				HttpEntityEnclosingRequest postRequest = (HttpEntityEnclosingRequest) request;
				if (relativeUri.startsWith("/cms/"))
					return connectionManagerServer.servicePost(relativeUri, postRequest, response);
				else if (relativeUri.startsWith("/cd/"))
					return contentDirectoryServer.servicePost(relativeUri, postRequest, response);
			}
		}
		catch (CodedUpnpException x)
		{
			return makeUpnpErrorEntity(x, response);
		}
		return null;
	}

	/**
	 * Description, icon and service routes need the device enabled; the media routes do not.
	 * "/imageThumbnail/" and "/videoThumbnail/" do not begin with "/image/" or "/video/", so their
	 * order among the branches does not matter. Unmatched or disabled paths return null.
	 */
	@Override
	public HttpEntity handleGet(String relativeUri, HttpRequest request, HttpResponse response)
			throws HttpErrorException 
	{
		try
		{
			if (relativeUri.equals("/DeviceDescription.xml") )
			{
				if (getDeviceEnabled())
					return getDeviceDescriptionResponse(request, response);
			}
			else if (relativeUri.startsWith("/icon/"))
			{
				if (getDeviceEnabled())
					return getDeviceIconResponse(relativeUri, response);
			}
			else if (relativeUri.startsWith("/cms/"))
			{
				if (getDeviceEnabled())
					return connectionManagerServer.serviceRequest(relativeUri, request, response);
			}
			else if (relativeUri.startsWith("/cd/"))
			{
				if (getDeviceEnabled())
					return contentDirectoryServer.serviceRequest(relativeUri, request, response);
			}
			else if (relativeUri.startsWith("/albumArt/"))
				return getArtworkEntity(relativeUri, request, response);
			else if (relativeUri.startsWith("/videoThumbnail/"))
				return getVideoThumbnailEntity(relativeUri, request, response);
			else if (relativeUri.startsWith("/audio/"))
				return getAudioEntity(relativeUri, request, response);
			else if (relativeUri.startsWith("/video/"))
				return getVideoEntity(relativeUri, request, response);
			else if (relativeUri.startsWith("/image/"))
				return getImageEntity(relativeUri, request, response);
			else if (relativeUri.startsWith("/imageThumbnail/"))
				return getImageThumbnailEntity(relativeUri, request, response);
	
			
		} catch (IOException x) {
			// IOException from icon resources maps to a generic 500, while UPnP errors below keep
			// their message in the 500.
			throw new HttpErrorException(500, "Internal server error");
		}
		catch (CodedUpnpException x)
		{
			throw new HttpErrorException(500, Utility.getExceptionMessage(x));
		}
		return null;
	}

	/**
	 * The row id is the text after the last slash. A missing row yields 404; any other failure,
	 * such as a null cursor or a bad path, is also turned into 404.
	 */
	private HttpEntity getVideoEntity(String relativeUri, HttpRequest request, HttpResponse response) throws HttpErrorException 
	{
		int qPos = relativeUri.lastIndexOf('/');
		String videoId = relativeUri.substring(qPos + 1);
		try
		{
			String[] columns = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE };
			String mimeType;
			File file;
			
			ContentResolver resolver = context.getContentResolver();
			Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Video.Media._ID + " = ?", new String[] { videoId }, null);
			try
			{
				// Get the video details
				if (c.moveToNext())
				{
					String pathName = c.getString(0);
					mimeType = c.getString(1);
					file = new File(pathName);
				}
				else
				{
					throw new HttpErrorException(404);
				}
			}
			finally
			{
				c.close();
			}
			return getFileEntity(mimeType, file, request, response);
		}
		catch (HttpErrorException x)
		{
			// Rethrown as is, so the specific status is not replaced by the generic 404 below.
			throw x;
		}
		catch (Exception x)
		{
			throw new HttpErrorException(404, "Not found.");
		}
	}

	/**
	 * A '?' anywhere in the path sends the request to the thumbnail handler, which reads the
	 * format argument. Otherwise the image row is looked up by id like video, and the full file is
	 * streamed.
	 */
	private HttpEntity getImageEntity(String relativeUri, HttpRequest request, HttpResponse response) 
			throws HttpErrorException 
	{
		// If there is arguments, use the image thumbnail handler.
		if (relativeUri.indexOf('?') != -1)
		{
			return this.getImageThumbnailEntity(relativeUri, request, response);
		}
		int qPos = relativeUri.lastIndexOf('/');
		String imageId = relativeUri.substring(qPos + 1);
		try
		{
			ContentResolver resolver = context.getContentResolver();
			String[] columns = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE };
			Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + " = ?", new String[] { imageId }, null);
			String mimeType;
			File file;
			try
			{
				// Get the image details
				if (c.moveToNext())
				{
					String pathName = c.getString(0);
					mimeType = c.getString(1);
					file = new File(pathName);
				}
				else
				{
					throw new HttpErrorException(404);
				}
			}
			finally
			{
				c.close();
			}
			return getFileEntity(mimeType, file, request, response);
		}
		catch (HttpErrorException x)
		{
			throw x;
		}
		catch (Exception x)
		{
			Log.error("Image request failed. ", x);
			throw new HttpErrorException(404, "Not found.");
		}
	}

	/**
	 * Streams audio through L16Stream instead of the raw file; the caller passes the stored MIME
	 * type as the second argument. A single valid byte Range takes priority, and a DLNA
	 * TimeSeekRange is consulted only when there is none. Any failure is logged and reported as
	 * 404.
	 */
	private HttpEntity getL16Entity(
			String mediaPathName,
			File file,
			HttpRequest request,
			HttpResponse response) throws HttpErrorException 
	{
		try 
		{
			if (!file.isFile())
			{
				throw new Exception("file not found.");
			}
			
			// Add the date headers.
			addDateHeaders(response, file);
			
			// Get the duration of the file from L16Stream
			L16Stream l16Stream = new L16Stream(getContext());
			l16Stream.open(file.toString(), mediaPathName, 0);
			int duration = l16Stream.getDuration();
			// Treats the duration as milliseconds and writes seconds with three digits, e.g.
			// 125432 gives "125.432" and X-AvailableSeekRange "1 npt=0.000-125.432".
			String dur = "" + (duration/1000) + "." + (char)('0' + (duration/100 % 10)) + (char)('0' + (duration/10 % 10)) + (char)('0' + (duration % 10));
			String availableSeekRange = "1 npt=0.000-" + dur;
			response.setHeader("X-AvailableSeekRange", availableSeekRange);
			
			response.setHeader("Accept-Ranges", "bytes");
			response.addHeader(new BasicHeader("TransferMode.DLNA.ORG", "Streaming") );
			
			// Get the normal HTTP range headers.
			Header rangeHeader = request.getFirstHeader("Range");
			RequestRange range = null;
			if (null != rangeHeader)
			{
				RequestRange test = new RequestRange();
				try
				{
					// The byte range is checked against the stream's content length. Multi-range
					// requests and parse errors are ignored, so the whole stream is sent.
					test.parse(rangeHeader.getValue(), l16Stream.getContentLength());
					if (test.getNumberOfRanges() == 1)
					{
						range = test;
					}
				} 
				catch (Exception x) {}
			}
			
			NptSeekRange seekRange = null;
			if (null == range)
			{
				// Get the DLNA seek range
				{
					Header dlnaSeekRange = request.getFirstHeader("TimeSeekRange.DLNA.ORG");
					if (dlnaSeekRange != null)
					{
						String txt = dlnaSeekRange.getValue().trim();
						if (txt.startsWith("npt="))
						{
							// Only values beginning with "npt=" are parsed; other seek formats are
							// ignored.
							seekRange = NptSeekRange.parse(txt);
						}
					}
				}	
			}
			String vary = "TimeSeekRange.dlna.org";
			response.addHeader("Vary", vary);
			
			// Set up the stream and the response appropriately.
			if (null != range)
			{
				long start = range.getRangeStart(0);
				long end = range.getRangeEnd(0);
				l16Stream.setByteRange(start, end);
				response.addHeader(new BasicHeader("Content-Range", range.getContentRangeDescription(0)));
				response.setStatusCode(206);
				response.setStatusLine(new ProtocolVersion("HTTP", 1, 1), 206, "Partial content.");
			}
			else if (null != seekRange)
			{
				// Process the seek range
				if (seekRange.endMilliseconds == -1)
				{
					seekRange.endMilliseconds = l16Stream.getDuration();
				}
				seekRange.totalMilliseconds = l16Stream.getDuration();
				
				// Seek to the correct range
				l16Stream.setRange(seekRange.startMilliseconds, seekRange.endMilliseconds);
				String mediaRange = "npt=" 
						+ nptFormat(seekRange.startMilliseconds) 
						+ "-" 
						+ nptFormat(seekRange.endMilliseconds) 
						+ "/" 
						+ nptFormat(seekRange.totalMilliseconds);
				response.addHeader("TimeSeekRange.dlna.org", mediaRange);
			}
			
			// Send the content features information
			if (null != request.getFirstHeader("GetContentFeatures.DLNA.ORG"))
			{
				String featureInfo = UpnpContentDirectoryServer.getDlnaFeatureInfo("audio/L16");
				if (null != featureInfo)
				{
					response.addHeader(new BasicHeader("ContentFeatures.DLNA.ORG", featureInfo));
				}
			}
			
			// Send the data from the file.
			return l16Stream;
		}
		catch (Exception x) 
		{
			Log.error("Error transcoding audio file.", x);
			throw new HttpErrorException(404);
		}
	}

	/**
	 * Converts milliseconds to seconds with three decimals, e.g. 1500 gives "1.500". Locale.US
	 * keeps '.' as the separator regardless of device locale.
	 */
	private static String nptFormat(long value)
	{
		return String.format(Locale.US, "%.3f", value * .001);
	}

	/**
	 * Serves a single valid byte range with status 206 and Content-Range; otherwise it sends the
	 * whole file with its full length. The opened FileInputStream is handed to the returned entity
	 * and is not closed here. A missing file or any other failure becomes 404.
	 */
	private HttpEntity getFileEntity(String mimeType, File file, HttpRequest request, HttpResponse response) throws HttpErrorException 
	{
		try 
		{
			if (!file.isFile())
			{
				throw new Exception("file not found.");
			}
			long totalLength = file.length();
			
			// Get range from headers if any were supplied.
			Header rangeHeader = request.getFirstHeader("Range");
			RequestRange range = null;
			if (null != rangeHeader)
			{
				RequestRange test = new RequestRange();
				try
				{
					test.parse(rangeHeader.getValue(), totalLength);
					if (test.getNumberOfRanges() == 1)
					{
						range = test;
					}
				} 
				catch (Exception x) {}
			}
			
			// Add the date headers.
			addDateHeaders(response, file);
			
			BasicHttpEntity entity = new BasicHttpEntity();
			InputStream stream = new FileInputStream(file);
			
			// Set up the stream and the response appropriately.
			if (null != range)
			{
				// Skips to the range start so the entity begins at the first requested byte, and
				// its length is set to the range length instead of the file length.
				stream.skip(range.getRangeStart(0));
				response.addHeader(new BasicHeader("Content-Range", range.getContentRangeDescription(0)));
				response.setStatusCode(206);
				response.setStatusLine(new ProtocolVersion("HTTP", 1, 1), 206, "Partial content.");
				entity.setContentLength(range.getRangeLength(0));
			}
			else
			{
				entity.setContentLength(totalLength);
			}
			
			// Set media headers
			entity.setContentType(new BasicHeader("Content-Type", mimeType));
			entity.setContent(stream);
			{
				response.addHeader(new BasicHeader("TransferMode.DLNA.ORG", "Streaming") );
			}
			{
				response.addHeader(new BasicHeader("Accept-Ranges", "bytes") );
			}
			
			// If they wanted to know information on the content, give them that now.
			Header dlnaFeature = request.getFirstHeader("GetContentFeatures.DLNA.ORG");
			if (null != dlnaFeature)
			{
				String featureInfo = UpnpContentDirectoryServer.getDlnaFeatureInfo(mimeType);
				if (null != featureInfo)
				{
					response.addHeader(new BasicHeader("ContentFeatures.DLNA.ORG", featureInfo));
				}
			}
			return entity;
		} 
		catch (Exception x) 
		{
			throw new HttpErrorException(404);
		}
	}
	
	/**
	 * Reads the "format" query argument by resolving the path against a dummy localhost URL, so
	 * Android's Uri parser can decode it. For example "/audio/42?format=L16" selects transcoding
	 * for row 42. Any parse error gives 404, and the query is stripped before the id is taken.
	 */
	private HttpEntity getAudioEntity(String relativeUri, HttpRequest request, HttpResponse response) throws HttpErrorException 
	{
		boolean kL16 = false;
		
		{
			// Get parameters.
			int qPos = relativeUri.indexOf('?');
			if (qPos != -1)
			{
				try
				{
					URL uri = new URL("http://localhost/");
					URL parsedUri = new URL(uri, relativeUri);
					Uri u = Uri.parse(parsedUri.toString());
					String format = u.getQueryParameter("format");
					kL16 = "L16".equals(format);
				} 
				catch (Throwable x) {throw new HttpErrorException(404);}
				relativeUri = relativeUri.substring(0, qPos);
			}
		}
		
		int rPos = relativeUri.lastIndexOf('/');
		String albumId = relativeUri.substring(rPos + 1);
		try
		{
			ContentResolver resolver = context.getContentResolver();
			Cursor c = resolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE }, 
					MediaStore.Audio.Media._ID + " = ?", 
					new String[] { albumId }, null);
			try
			{
				if (c.moveToNext())
				{
					String pathName = c.getString(0);
					String mimeType = c.getString(1);
					File file = new File(pathName);
					
					if (kL16)
					{
						// L16 requests skip fixMimeType and pass the stored MIME type through
						// unchanged.
						return getL16Entity(mimeType, file, request, response);
					}
					
			        mimeType = Utility.fixMimeType(mimeType);
					return getFileEntity(mimeType, file, request, response);
				}
				else
				{
					throw new HttpErrorException(404);
				}
			}
			finally
			{
				c.close();
			}
		}
		catch (Exception x)
		{
			throw new HttpErrorException(404, "Not found.");
		}
	}

	/**
	 * Date is the current time and Last-Modified is the file's modification time, both in HTTP
	 * date format.
	 */
	private void addDateHeaders(HttpResponse response, File file) 
	{
		Date modifiedDate = new Date(file.lastModified());
		response.addHeader("Date", HttpDateFormatter.format(new Date()));
		response.addHeader("Last-Modified", HttpDateFormatter.format(modifiedDate));
	}

	/**
	 * Splits on '&' and keeps only pairs containing '='. Values are URI-decoded but names are not,
	 * and a repeated name keeps its last value. For example "format=JPEG_TN&x" gives
	 * {format=JPEG_TN}.
	 */
	private HashMap<String, String> getQueryParameters(String params) 
	{
		HashMap<String, String> result = new HashMap<String, String>();
		String[] parts = params.split("&");
		for (String nv : parts)
		{
			int ePos = nv.indexOf('=');
			if (ePos != -1)
			{
				String name = nv.substring(0, ePos);
				String value = nv.substring(ePos + 1);
				value = Uri.decode(value);
				result.put(name, value);
			}
		}
		return result;
	}

	/**
	 * The format argument picks the square size: 480 for JPEG_SM, 160 for JPEG_TN, 120 for
	 * JPEG_LRG_ICO, and 360 otherwise. For example "/albumArt/7?format=JPEG_TN" asks for album 7
	 * at 160x160. A non-numeric id or a missing bitmap gives 404, and the result is JPEG at
	 * quality 70.
	 */
	private HttpEntity getArtworkEntity(String relativeUri,
			HttpRequest request, HttpResponse response) 
					throws HttpErrorException 
	{
		// Get parameters.
		String format = null;
		{
			int qPos = relativeUri.lastIndexOf('?');
			if (qPos != -1)
			{
				String params = relativeUri.substring(qPos + 1);
				relativeUri = relativeUri.substring(0, qPos);
				HashMap<String, String> namedArguments = this.getQueryParameters(params);
				format = namedArguments.get("format");
			}
		}

		// Process the request
		int rPos = relativeUri.lastIndexOf('/');
		if (rPos == -1) throw new HttpErrorException(404);
		String albumId = relativeUri.substring(rPos + 1);
		long albumNumber;
		try { albumNumber = Long.parseLong(albumId); } catch (NumberFormatException x) { throw new HttpErrorException(404); }

		int width = 360;
		int height = 360;
		if (format != null)
		{
			if (format.equals("JPEG_SM"))
			{
				width = 480;
				height = 480;
			}
			else if (format.equals("JPEG_TN"))
			{
				width = 160;
				height = 160;
			}
			else if (format.equals("JPEG_LRG_ICO"))
			{
				width = 120;
				height = 120;
			}
		}
		
		// The parsed long is narrowed to int for the artwork lookup.
		Bitmap bitmap = MusicUtils.getArtworkQuick(context, (int)albumNumber, width, height);
		if (null == bitmap) throw new HttpErrorException(404);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
		byte[] byteArray = bos.toByteArray();
		ByteArrayEntity entity = new ByteArrayEntity(byteArray);
		entity.setContentType("image/jpeg");
		return entity;
	}
	
	/**
	 * Uses the small MediaStore thumbnail unless the format is JPEG_SM, which selects the
	 * full-screen kind. A non-numeric id or a missing thumbnail gives 404.
	 */
	private HttpEntity getVideoThumbnailEntity(String relativeUri,
			HttpRequest request, HttpResponse response) 
					throws HttpErrorException 
	{
		// Get parameters.
		String format = null;
		{
			int qPos = relativeUri.lastIndexOf('?');
			if (qPos != -1)
			{
				String params = relativeUri.substring(qPos + 1);
				relativeUri = relativeUri.substring(0, qPos);
				HashMap<String, String> namedArguments = this.getQueryParameters(params);
				format = namedArguments.get("format");
			}
		}

		// Process the request
		int rPos = relativeUri.lastIndexOf('/');
		if (rPos == -1) throw new HttpErrorException(404);
		String artworkId = relativeUri.substring(rPos + 1);
		long artworkNumber;
		try { artworkNumber = Long.parseLong(artworkId); } catch (NumberFormatException x) { throw new HttpErrorException(404); }

		{
			int kind = MediaStore.Video.Thumbnails.MINI_KIND;
			if ("JPEG_SM".equals(format))
			{
				kind = MediaStore.Video.Thumbnails.FULL_SCREEN_KIND;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap original = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), artworkNumber, kind, options);
			
			try
			{
				if (null == original) throw new HttpErrorException(404);
				
				Bitmap bitmap = original;
				
				// Convert the image to JPEG.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
				byte[] byteArray = bos.toByteArray();
				ByteArrayEntity entity = new ByteArrayEntity(byteArray);
				entity.setContentType("image/jpeg");
				return entity;
			}
			finally
			{
				// The bitmap is recycled after compression, which is possible because the JPEG
				// bytes have already been copied into the entity. When it is null, the 404
				// propagates and nothing is recycled.
				if (null != original)
				{
					original.recycle();
				}
			}
		}
	}
	
	/**
	 * The reverse default of the video handler: the full-screen thumbnail unless the format is
	 * JPEG_TN, which selects the small kind. A non-numeric id or a missing bitmap gives 404.
	 */
	private HttpEntity getImageThumbnailEntity(String relativeUri,
			HttpRequest request, HttpResponse response) 
					throws HttpErrorException 
	{
		// Get parameters.
		String format = null;
		{
			int qPos = relativeUri.lastIndexOf('?');
			if (qPos != -1)
			{
				String params = relativeUri.substring(qPos + 1);
				relativeUri = relativeUri.substring(0, qPos);
				HashMap<String, String> namedArguments = this.getQueryParameters(params);
				format = namedArguments.get("format");
			}
		}

		// Process the request
		int rPos = relativeUri.lastIndexOf('/');
		if (rPos == -1) throw new HttpErrorException(404);
		String artworkId = relativeUri.substring(rPos + 1);
		long artworkNumber;
		try { artworkNumber = Long.parseLong(artworkId); } catch (NumberFormatException x) { throw new HttpErrorException(404); }

		{
			int kind = MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
			if ("JPEG_TN".equals(format))
			{
				kind = MediaStore.Images.Thumbnails.MINI_KIND;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
					context.getContentResolver(), artworkNumber, kind, options);
			
			if (null == bitmap) throw new HttpErrorException(404);
			
			// Convert the image to JPEG.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
			byte[] byteArray = bos.toByteArray();
			ByteArrayEntity entity = new ByteArrayEntity(byteArray);
			entity.setContentType("image/jpeg");
			return entity;
		}
	}

	/**
	 * Wraps the exception's code and XML-escaped message in a SOAP Fault / UPnPError envelope, and
	 * sets status 500 with an XML Content-Type. If the UTF-8 entity cannot be built, it throws a
	 * plain 500 instead.
	 */
	private HttpEntity makeUpnpErrorEntity(CodedUpnpException x, HttpResponse response) throws HttpErrorException 
	{
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' s:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'>");
		sb.append("<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>");
		sb.append("<UPnPError xmlns='urn:schemas-upnp-org:control-1-0'><errorCode>");
		sb.append(x.getCode());
		sb.append("</errorCode><errorDescription>");
		XmlHelpers.encodeXmlText(sb, x.getMessage());
		sb.append("</errorDescription></UPnPError></detail>");
		sb.append("</s:Fault></s:Body></s:Envelope>");
		response.addHeader("Content-Type", "text/xml;charset=\"utf-8\"");
		response.setStatusCode(500);
		response.setReasonPhrase("Internal Server Error");
		try {
			return new StringEntity(sb.toString(), "UTF-8");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			Log.error(e);
			throw new HttpErrorException(500);
		}
	}
	
	/**
	 * Maps eight fixed icon paths to raw resources, adding the matching Content-Type header before
	 * building the entity; any other path gives 404.
	 */
	private HttpEntity getDeviceIconResponse(String relativeRequestPath, HttpResponse response) throws IOException, HttpErrorException {
		int id;
		
		if (relativeRequestPath.equals("/icon/ricon48.jpg"))
		{
			response.addHeader("Content-Type", "image/jpeg");
			id = R.raw.upnp_ricon48_jpg;
		}
		else if (relativeRequestPath.equals("/icon/ricon120.jpg") )
		{
			response.addHeader("Content-Type", "image/jpeg");
			id = R.raw.upnp_ricon120_jpg;
		}
		else if (relativeRequestPath.equals("/icon/ricon48.png"))
		{
			response.addHeader("Content-Type", "image/png");
			id = R.raw.upnp_ricon48;
		}
		else if (relativeRequestPath.equals("/icon/ricon120.png"))
		{
			response.addHeader("Content-Type", "image/png");
			id = R.raw.upnp_ricon120;
		}
		else if (relativeRequestPath.equals("/icon/icon48.jpg"))
		{
			response.addHeader("Content-Type", "image/jpeg");
			id = R.raw.upnp_icon48_jpg;
		}
		else if (relativeRequestPath.equals("/icon/icon120.jpg") )
		{
			response.addHeader("Content-Type", "image/jpeg");
			id = R.raw.upnp_icon120_jpg;
		}
		else if (relativeRequestPath.equals("/icon/icon48.png"))
		{
			response.addHeader("Content-Type", "image/png");
			id = R.raw.upnp_icon48;
		}
		else if (relativeRequestPath.equals("/icon/icon120.png"))
		{
			response.addHeader("Content-Type", "image/png");
			id = R.raw.upnp_icon120;
		}
		else throw new HttpErrorException(404);
		
		return new RawResourceEntity(getContext(), id);
	}

	/**
	 * Takes effect for the device description on the next request, and also passes the addresses
	 * and port on to the content directory server.
	 */
	@Override
	public void setWebServerAddresses(InetAddress[] kWebserverAddresses,
			int portNumber) 
	{
		this.portNumber = portNumber;
		// Force the device description to be regenerated.
		deviceDescription = null;
		if (null != contentDirectoryServer)
		{
			contentDirectoryServer.setWebServerAddreses(kWebserverAddresses, portNumber);
		}
	}

	/**
	 * Routes by the raw request-line URI and does not check the enabled flag; other paths return
	 * null.
	 */
	@Override
	public HttpEntity handleSubscribe(HttpRequest request,
			BasicHttpResponse response) throws HttpErrorException 
	{
		String path = request.getRequestLine().getUri();
		if (path.startsWith("/cms/"))
		{
			return connectionManagerServer.subscribe(path, request, response);
		}
		else if (path.startsWith("/cd/"))
		{
			return contentDirectoryServer.subscribe(path, request, response);
		}
		return null;
	}

	@Override
	public HttpEntity handleUnsubscribe(HttpRequest request,
			BasicHttpResponse response) throws HttpErrorException 
	{
		String path = request.getRequestLine().getUri();
		if (path.startsWith("/cms/"))
		{
			return connectionManagerServer.unsubscribe(path, request, response);
		}
		else if (path.startsWith("/cd/"))
		{
			return contentDirectoryServer.unsubscribe(path, request, response);
		}
		return null;
	}

	/**
	 * The flag is read on each request, so a change applies to the next request handled.
	 */
	@Override
	public void setDeviceEnabled(boolean value) 
	{
		mediaServerEnabled = value;
	}
	
	@Override
	public boolean getDeviceEnabled() { return mediaServerEnabled; }

	@Override
	public String getDeviceDescriptionURL() { return "/DeviceDescription.xml"; }
}
