/*
 * Drives playback on a remote UPnP media renderer through its AVTransport, ConnectionManager and
 * RenderingControl services, and presents it behind the IMediaPlayer interface. Public methods run
 * on the caller's thread: they update local state straight away and queue ServiceCommand objects.
 * A single ServiceThread takes these from a blocking queue and makes the blocking network calls.
 * Between commands it polls the renderer for position, transport state and allowed actions.
 * Results come back as runnables posted to the outer object's Handler, which then notify the
 * StateChangedListener. Resources are ranked by a numeric score before they are offered to the
 * renderer, and a rejected format falls through to the next one.
 */
package com.daltevo.twoplayerservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.media.ArtworkResource;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaResource;
import com.daltevo.media.MimeTypeList;
import com.daltevo.media.TrackMetadata;
import com.daltevo.media.UpnpMediaProvider;
import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlObject;
import com.daltevo.twoplayer.didl.DidlResource;
import com.daltevo.twoplayer2.R;
import com.daltevo.upnp.CodedUpnpException;
import com.daltevo.upnp.DlnaProtocolInfo;
import com.daltevo.upnp.L16Stream;
import com.daltevo.upnp.UpnpException;
import com.daltevo.upnp.XmlHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.xml.sax.SAXException;

public class UpnpMediaPlayer implements IMediaPlayer, SharedPreferences.OnSharedPreferenceChangeListener
{
	public Context getContext()
	{
		return context;
	}

	Context context;
	/**
	 * The Handler binds to the looper of the thread that constructs the player. Every callback
	 * from the service thread is posted here, so listener calls and the slideshow delay both run
	 * on that thread.
	 */
	Handler handler = new Handler();
	private ClientDeviceInfo deviceInfo;
	private SharedPreferences sharedPrefs;
	
	public UpnpMediaPlayer(Context context, ClientDeviceInfo deviceInfo)
	{
		// The application context is kept rather than the passed one, and the service thread
		// derives its own context from it.
		this.context = context.getApplicationContext();
		this.deviceInfo = deviceInfo;
		// State 1 is recorded before the service thread starts; no listener is registered yet, so
		// this only sets the field.
		this.setState(1);
		// The thread begins by loading service descriptions and reading the volume; postCommand
		// would otherwise start it lazily.
		startServiceThread();
		
		sharedPrefs = ServiceUtility.getDefaultServicePreferences(context);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		
		// Reads the slideshow delay once here; later changes arrive through
		// onSharedPreferenceChanged.
		updateSlideshowTimer(sharedPrefs);
	}

	private void startServiceThread()
	{
		// Creates a thread only when none exists. After reset() the field is null, so the next
		// postCommand starts a fresh thread with its own empty queue, and commands left on the
		// cancelled queue are not carried over.
		if(serviceThread == null)
		{
			serviceThread = new ServiceThread(this);			
			serviceThread.startThread();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		// Only the delay key matters here. A running timer is rescheduled so that the new delay
		// counts from now.
		if(key.equals("imagePlayerDelay"))
		{
			updateSlideshowTimer(sharedPreferences);
			if(slideShowTimerStarted)
			{
				startSlideshowTimer();
			}
		}
		
	}
	private void updateSlideshowTimer(SharedPreferences sharedPreferences)
	{
		// The preference holds seconds as a string, so "10" gives 10000 ms. Anything that fails to
		// parse falls back to 30000, the same as the 30-second default.
		String delayString = sharedPrefs.getString("imagePlayerDelay", String.valueOf(DEFAULT_IMAGE_DELAY));
		try
		{
			imagePlayerDelay = Integer.parseInt(delayString) * 1000;
		}
		catch(Exception err)
		{
			imagePlayerDelay = 30000;
		}
	}
	private static final int DEFAULT_IMAGE_DELAY = 30;
	/**
	 * Runs on the handler's thread when the delay expires and only queues a command; the service
	 * thread decides whether to advance.
	 */
	private Runnable slideShowTimer = new Runnable()
	{
		@Override
		public void run()
		{
			postCommand(new ServiceCommand(MSG_SLIDESHOW_TIMER));
		}
	};
	
	/**
	 * Slideshow delay in milliseconds, read under timerSync when the timer is scheduled.
	 */
	int imagePlayerDelay = DEFAULT_IMAGE_DELAY * 1000;
	private Object timerSync = new Object();
	boolean slideShowTimerStarted;
	
	@Override
	public void setServerAddress(String baseAddress)
	{
		localServerBaseAddress = baseAddress;
	}
	
	public String getServerBaseAddress()
	{
		return localServerBaseAddress;
	}
	
	public void postCommand(ServiceCommand command)
	{
		// After release() commands are dropped silently. After reset() the thread is recreated
		// here.
		if(!released)
		{
			startServiceThread();
			serviceThread.post(command);
		}
	}
	
	private String localServerBaseAddress;

	ServiceThread serviceThread;

	TrackMetadata metadata;
	MediaResource resource;
	boolean hasFocus;
	
	/**
	 * Writes attribute=value with the value passed through XmlHelpers attribute encoding. No
	 * leading space is added, so callers append the separator themselves.
	 */
	private static void appendAttribute(StringBuilder sb, String attribute, String value)
	{
		sb.append(attribute);
		sb.append("=");
		XmlHelpers.encodeXmlAttribute(sb, value);
	}
	
	/**
	 * Writes the element with its text XML-escaped by XmlHelpers. The element name itself is not
	 * escaped, so it must be a literal tag name.
	 */
	private static void appendElement(StringBuilder sb, String element, String value)
	{
		sb.append("<");
		sb.append(element);
		sb.append(">");
		XmlHelpers.encodeXmlText(sb, value);
		sb.append("</");
		sb.append(element);
		sb.append(">");
	}
	
	/**
	 * Same as the two-argument form, but inserts a pre-built attribute string verbatim after the
	 * tag name, e.g. upnp:artist with role="Performer".
	 */
	private static void appendElement(StringBuilder sb, String element, String attributes, String value)
	{
		sb.append("<");
		sb.append(element);
		sb.append(" ");
		sb.append(attributes);
		sb.append(">");
		XmlHelpers.encodeXmlText(sb, value);
		sb.append("</");
		sb.append(element);
		sb.append(">");
	}
	/**
	 * One queued request for the service thread: a MSG_ code plus an optional parameter. The
	 * parameter's type depends on the code: an Object[] for prepare and next data source, a Long
	 * for seek, a Boolean for mute.
	 */
	private static class ServiceCommand
	{
		public ServiceCommand(int command, Object parameter)
		{
			this.command = command;
			this.parameter = parameter;
		}

		public ServiceCommand(int command)
		{
			this.command = command;
		}

		public int getCommand()
		{
			return command;
		}

		public Object getParameter()
		{
			return parameter;
		}

		private int command;
		private Object parameter;
	}
	
	/**
	 * Command codes consumed by the switch in ServiceThread.run.
	 */
	private final static int MSG_QUIT = 1;
	private final static int MSG_PREPARE = 2;
	private final static int MSG_START = 3;
	private final static int MSG_PAUSE = 4;
	private final static int MSG_RESET = 5;
	private final static int MSG_RELEASE = 6;
	private final static int MSG_STOP = 7;
	private final static int MSG_SEEK = 8;
	private final static int MSG_SLIDESHOW_TIMER = 9;
	private final static int MSG_STOP_NO_STATUS_CHANGE = 10;
	private final static int MSG_SET_NEXT_DATASOURCE = 11;
	private final static int MSG_WRITE_CURRENT_VOLUME = 12;
	private final static int MSG_TOGGLE_MUTE = 13;
	private static final int MSG_SET_MUTE = 14;
	private static final int MSG_STOP_IF_HAS_FOCUS = 15;

	private static final String[] imageMediaTypes = {"MD-PICTURE"};

	/**
	 * Owns the renderer connection and runs every UPnP call on its own thread. The outer player
	 * reaches it through post() and cancel().
	 */
	static class ServiceThread implements Runnable
	{

		private Thread thread;
		BlockingQueue<ServiceCommand> blockingQueue = new LinkedBlockingQueue<ServiceCommand>();
		/**
		 * Volatile because cancel() clears it from another thread. getMediaPlayer reads it once
		 * into a local, so a concurrent cancel cannot null it between the check and the return;
		 * after that, every callback turns the null into CancelledException.
		 */
		private volatile UpnpMediaPlayer upnpMediaPlayer;
		private Context context;

		public UpnpMediaPlayer getMediaPlayer() throws CancelledException
		{
			UpnpMediaPlayer result = upnpMediaPlayer;
			if (result == null)
				throw new CancelledException();
			return result;
		}

		public ServiceThread(UpnpMediaPlayer upnpMediaPlayer)
		{
			this.upnpMediaPlayer = upnpMediaPlayer;
			this.context = upnpMediaPlayer.getContext().getApplicationContext();

			thread = new Thread(this);
			thread.setName("UpnpMediaPlayer.ServiceThread");
			// MIN_PRIORITY is 1, so this thread runs at priority 4, below the default of 5.
			thread.setPriority(Thread.MIN_PRIORITY + 3);
		}

		public void startThread()
		{
			thread.start();
		}

		public void post(ServiceCommand command)
		{
			blockingQueue.add(command);
		}

		private void setMediaPlayerState(int state)
		{
			// State 12 is absorbing: once run() ends with it, no further transitions are reported.
			// Repeated states are dropped, so the listener and slideshow timer are touched only on
			// a real change.
			if(this.state != state && this.state != 12)
			{
				this.state = state;

				// Reaching 7 while an image is showing restarts the full slide delay. Any other
				// change cancels the pending slide advance.
				if(isImagePlaying && state == 7)
				{
					// start the slideshow timer
					startSlideshowTimer();
				}
				else
				{
					// reset the slideshow timer
					stopSlideshowTimer();
				}
				
				try
				{
					// Copied into a final local so the posted runnable reports this transition's
					// value even if state changes again before it runs.
					final int finalState = state;

					getMediaPlayer().handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								getMediaPlayer().setState(finalState);
							}
							catch (Exception err)
							{
							}
						}

					});
				}
				catch (Exception err)
				{
				}				
			}
		}

		public int getMediaPlayerState()
		{
			return state;
		}
		
		/**
		 * Clearing upnpMediaPlayer makes every later getMediaPlayer throw CancelledException. The
		 * interrupt breaks the queue poll or any Thread.sleep in the wait loops, so run() leaves
		 * through finalStop.
		 */
		public void cancel()
		{
			cancelled = true;
			upnpMediaPlayer = null;
			
			if (thread != null)
				thread.interrupt();
		}

		/**
		 * Converts the exception to its message and reports it through the handler; if the player
		 * is already cancelled, the error is dropped.
		 */
		private void onError(Exception e)
		{
			try
			{
				onError(Utility.getExceptionMessage(e));
			}
			catch (CancelledException e1)
			{
			}
		}
		TrackMetadata currentMetadata;
		int volume;
		int maxVolume;
		boolean hasFocus;
		HttpClient client;
		UpnpConnectionManagerService connectionManagerService;

		private Handler getHandler() throws CancelledException
		{
			return getMediaPlayer().handler;
		}

		/**
		 * Posts to the outer player, which reports the format error and moves to state 6.
		 */
		private void onFormatNotSupported() throws CancelledException
		{
			getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						getMediaPlayer().onFormatNotSupported();
					}
					catch (CancelledException e)
					{
					}
				}
			});
		}

		private void onError(final String error) throws CancelledException
		{
			getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						getMediaPlayer().onError(error);
					}
					catch (CancelledException e)
					{
					}
				}
			});
		}

		/**
		 * Poll interval for the idle loop. In state 7 the renderer is queried every 2 s, otherwise
		 * every 4 s, whenever no command arrives within that time.
		 */
		private int getTimeout()
		{
			switch (state)
			{
				case 7:
					return 2000;
				default:
					return 4000;
			}
		}

		/**
		 * The runnable reads isMuted, volume and maxVolume when it runs, not when it is posted, so
		 * back-to-back updates may both deliver the later values.
		 */
		private void fireVolumeUpdate() throws CancelledException
		{
			getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						getMediaPlayer().onVolumeUpdated(isMuted, volume, maxVolume);
					}
					catch (CancelledException e)
					{
					}
				}
			});
		}
	
		@Override
		public void run()
		{
			try
			{
				// One HTTP client is shared by the AVTransport and ConnectionManager services
				// created below.
				client = TwoPlayerHttpClient.create(10000, 120000);
				
				// Any failure in this setup block reports an error and ends the thread before the
				// command loop starts, so queued commands are never processed.
				avTransportService = new UpnpAVTransportService(this.context, getMediaPlayer().deviceInfo, false);
				avTransportService.loadSCPD();
				avTransportService.setHttpClient(client);

				connectionManagerService = new UpnpConnectionManagerService(this.context, getMediaPlayer().deviceInfo);
				connectionManagerService.setHttpClient(client);
				
				renderingControlService = new UpnpRenderingControlService(this.context, getMediaPlayer().deviceInfo, false);
				renderingControlService.loadSCPD();
				
				int maxVolumeLevel = renderingControlService.getMaxVolume();
				
				// swallow errors fetching the current device volume.
				int currentVolume = 0;
				try
				{
					currentVolume = renderingControlService.getVolume(0, "Master");
				}
				catch(Throwable err)
				{
					Log.error("Error fetching device volume.", err);
				}

				try
				{
					this.isMuted = renderingControlService.getMute(0, "Master");
				}
				catch(Throwable err)
				{
					Log.error("Error fetching device mute.", err);
				}

				if(Log.isDebugLogLevel())
				{
					Log.debug("Initial device volume: " + currentVolume + "/" + maxVolumeLevel);
				}
				
				// Published even when the reads above failed, so the listener learns maxVolume
				// together with a volume of 0 and the current mute flag.
				volume = currentVolume;
				maxVolume = maxVolumeLevel;
				fireVolumeUpdate();
			}
			catch (Exception e)
			{
				onError(e);
				return;
			}

			try
			{
				// The renderer's sink protocol list becomes supportedMimeTypes for scoreResource.
				// If the call fails or the list is empty, supportedMimeTypes stays null and no
				// resource scores as supported, so candidates are ordered by type, size and list
				// position alone.
				UpnpConnectionManagerService.ProtocolInfoResult info = connectionManagerService.getProtocolInfo();
				String [] sink = info.getSink();
				if(sink != null && sink.length != 0)
				{
					supportedMimeTypes = MimeTypeList.createFromProtocolInfo(info.getSink());
				}
			}
			catch(Exception err)
			{
			}
			
			try
			{
				ClientDeviceInfo deviceInfo = getMediaPlayer().deviceInfo;

				// Two device-family checks on deviceInfo set a quirk flag. Later code uses it to
				// skip GetMediaInfo calls and the URI wait, and to ignore untitled or
				// zero-duration metadata. The repeater flag below widens end-of-track detection. A
				// failure here ends the thread silently.
				isAllegroRomPager = deviceInfo.isRokuSoundbridge() || deviceInfo.isPhilipsStreamium();
				if (isAllegroRomPager)
					Log.debug("Detected Allegro RomPager");

				isFritzRepeater = deviceInfo.isFritzRepeater();
			}
			catch (Exception err)
			{
				return;
			}

			try
			{
				// Each pass either runs one command or, once the poll times out on an empty queue,
				// refreshes position, transport state and seek ability. Commands therefore run one
				// at a time and never overlap a status poll.
				while(true)
				{
					ServiceCommand cmd;

					int timeout = getTimeout();
					
					try
					{
						cmd = blockingQueue.poll(timeout, TimeUnit.MILLISECONDS);
					}
					catch(InterruptedException err)
					{
						// An interrupt from cancel() lands here while waiting; the renderer is
						// stopped only if this thread still had focus.
						finalStop();
						return;
					}

					if(cmd != null)
					{
						switch(cmd.getCommand())
						{
							case MSG_PREPARE:							
								prepare(cmd.getParameter());
								break;
							case MSG_START:
								start();
								break;
							case MSG_PAUSE:
								pause();
								break;
							case MSG_RESET:
								stop();
								break;
							case MSG_STOP:
								stop();
								break;
							case MSG_SEEK:
								seek(cmd.getParameter());
								break;
							case MSG_RELEASE:
								stop();
								// Returning exits run() directly, so this path skips the final
								// change to state 12 after the catch blocks.
								return;
							case MSG_QUIT:
								stop();
								return;
							case MSG_SLIDESHOW_TIMER:
								// A single-image playlist never advances on the timer.
								if(!isSingleImage)
								{
									handleSlideshowTimer();
								}
								break;
							case MSG_STOP_NO_STATUS_CHANGE:
								// Leaves an image slideshow running on the renderer; only
								// non-image playback is stopped.
								if(!isImagePlaying)
								{
									stop();
								}
								break;
							case MSG_SET_NEXT_DATASOURCE:
								setNextDatasource(cmd.getParameter());
								break;
							case MSG_WRITE_CURRENT_VOLUME:
								writeCurrentVolume();
								break;
							case MSG_TOGGLE_MUTE:
								toggleMute();
								break;
							case MSG_SET_MUTE:
								setMute((Boolean) cmd.getParameter());
								break;
							case MSG_STOP_IF_HAS_FOCUS:
								// Stops the renderer only while this thread still believes it
								// holds focus. Focus is dropped when the renderer reports content
								// other than ours.
								if(this.hasFocus)
								{
									stop();
								}
								break;
						}
					}
					else
					{
						// Position is polled first so that seenEndOfTrack is current before
						// updateTransportState maps a STOPPED report.
						updatePosition();
						try
						{
							updateTransportState(true);
						}
						catch(UpnpException err)
						{
							Log.warning("Transport update failed.", err);
						}
						updateCanSeek();
					}
				}

			}					
			catch (CancelledException err)
			{
				finalStop();
			}
			catch (InterruptedException err)
			{
				Log.warning("UPNP Media player thread interrupted.");
				finalStop();
			}
			catch (Exception err)
			{
				Log.error("Transport update failed.", err);
				onError(err);
			}
			// Reached only after one of the catch blocks. It marks the thread's state as final, so
			// later setMediaPlayerState calls are ignored.
			setMediaPlayerState(12);
		}

		private void toggleMute()
		{
			setMute(!this.isMuted);
		}

		/**
		 * Does nothing when the requested value already matches the thread's flag; otherwise the
		 * new flag is posted to the player after the call.
		 */
		private void setMute(boolean isMuted)
		{
			if(this.isMuted != isMuted)
			{
				try
				{
					this.isMuted = isMuted;
					renderingControlService.setMute(0, "Master", this.isMuted);					
					fireVolumeUpdate();
				}
				catch(Exception err)
				{
					Log.debug("Mute failed.", err);
				}
			}
		}

		/**
		 * Reads the volume the outer player has already set and writes it only if it differs from
		 * the last value written. Several writes queued by quick presses therefore collapse,
		 * because the later ones find the volume equal and return.
		 */
		private void writeCurrentVolume()
		{
			try
			{
				int newVolume = getMediaPlayer().volume;
				if(newVolume == this.volume)
				{
					return;
				}
				
				// unmute the device if it's currently muted and the new volume is non-zero
				if(newVolume != 0 && this.isMuted)
				{
					renderingControlService.setMute(0, "Master", false);
					this.isMuted = false;
				}
				
				renderingControlService.setVolume(0, "Master", newVolume);
				this.volume = newVolume;
				fireVolumeUpdate();
			}
			catch(Exception err)
			{
			}
		}

		private void handleSlideshowTimer()
		{
			setMediaPlayerState(10);
		}

		/**
		 * Clamps the target to one second before the end: with a duration of 200000, a request for
		 * 205000 becomes 199000. A failed seek call is ignored, but position and seek ability are
		 * still refreshed and onSeekComplete is still posted.
		 */
		private void seek(Object parameter)
		{
			try
			{
				long position = (Long)parameter;
				if(this.duration > 0 && position > this.duration - 1000)
				{
					position = this.duration - 1000;
				}
				
				try
				{
					this.position = position;
					avTransportService.seek(0, "REL_TIME", Utility.millisecondsToDuration(position));
					waitForTransition();
				}
				catch(Exception err)
				{
				}
				updatePosition();
				updateCanSeek();
				onSeekComplete();
			}
			catch(Exception err)
			{
				onError(new UpnpException("Seek failed.", err));
			}
		}

		/**
		 * Falls back to flags 1 when the query fails; canSeek() reads that as seek allowed, so
		 * seeking stays enabled.
		 */
		private void updateCanSeek()
		{
			int actionFlags = 1;
			
			try
			{
				actionFlags = avTransportService.getCurrentTransportActions(0);
			}
			catch(UpnpException err)
			{
			}

			try
			{
				getMediaPlayer().setActionFlags(actionFlags);
			}
			catch(CancelledException err)
			{
			}
		}

		/**
		 * seenOurMetadata becomes true once the renderer has reported our own URI or item, and
		 * focus loss is only detected after that. seenEndOfTrack comes from position polling and
		 * decides how a STOPPED report from state 7 is mapped.
		 */
		public boolean seenOurMetadata;
		private boolean seenEndOfTrack;
		private String currentDidlMetadata;
		private boolean isFritzRepeater;
		private boolean isSingleImage;
		private boolean isDenonAVR = false;
		private boolean isAllegroRomPager;
		
		private void updatePosition() throws CancelledException
		{
			try
			{
				// Publishing position and duration lets the player recompute its extrapolation
				// offset.
				UpnpAVTransportService.PositionResult result = avTransportService.getPositionInfo(0);
				position = result.getPosition();
				duration = result.getDuration();
				getMediaPlayer().setPosition(position, duration);
				

				if (duration > 0)
				{
					// The end tolerance is 1% of the duration, but at least 25 s. For 180000 ms it
					// is 25000, so any nonzero position of 155000 or more counts as the end; for a
					// one-hour track it is 36000. A position of 0 leaves the flag unchanged, and
					// the repeater flag also treats a window around the midpoint as the end.
					long m = duration / 100; // 1%

					if (m < 25000)
						m = 25000;	// minimum tolerance for the end of track.
					
					if (position != 0)
					{
						if (position + m >= duration)
						{
							seenEndOfTrack = true;
						}
						else if (isFritzRepeater)
						{
							long halfDuration = duration / 2;
							seenEndOfTrack = position > halfDuration - m && position < halfDuration + m;
						}
						else
						{
							seenEndOfTrack = false;
						}
					}
				}
				
				String metadata = result.getMetadata();
				String trackUri = result.getTrackUri();

				// When the renderer reports no track metadata, our own URI and DIDL are
				// substituted. The track is also treated as at its end, so a STOPPED report from
				// state 7 maps to 10 rather than 9 while focused.
				if("NOT_IMPLEMENTED".equals(result.getMetadata()))
				{
					seenEndOfTrack = true;
					
					metadata = currentDidlMetadata;
					trackUri = currentUri;
				}
				
				boolean update = false;

				String mediaType = "";

				if(!Utility.compareStrings(lastMetadata, metadata))
				{
					update = true;
				}
				
				// With empty metadata, the play medium from GetMediaInfo stands in, so a change of
				// medium, such as to NONE, still triggers an update with placeholder artwork.
				if(Utility.isNullOrEmpty(metadata))
				{
					try
					{
						if (!isAllegroRomPager)
						{
							UpnpAVTransportService.MediaInfo mediaInfo = avTransportService.getMediaInfo(0);
							mediaType = mediaInfo.getPlayMedium();
						}
					}
					catch(Exception err)
					{
					}
					if(!Utility.compareStrings(mediaType, lastMediaType))
					{
						update = true;
					}
				}
				
				// With the quirk flag set, updates are held back until the renderer reports a
				// positive duration.
				if (isAllegroRomPager && duration <= 0)
				{
					update = false;
				}
				
				if(update)
				{
					lastMetadata = metadata;
					lastMediaType = mediaType;
					updateMetadata(trackUri, metadata, mediaType);
				}
			}
			catch(UpnpException err)
			{
				Log.warning("Upnp position update failed.", err);
			}
		}

		/**
		 * The last values passed to updateMetadata. It runs only when the reported metadata, or
		 * the play medium when metadata is empty, differs from these.
		 */
		String lastMetadata = "", lastMediaType = "", lastTransportStatus = "OK";
		
		/**
		 * Maps the renderer's transport state onto player states. PLAYING gives 8 while images are
		 * paused and 7 otherwise. Both PAUSED states give 8 and TRANSITIONING gives 14.
		 * NO_MEDIA_PRESENT gives 10 from state 7 and 2 otherwise. Unlisted strings leave the state
		 * unchanged.
		 */
		private void updateTransportState(boolean canLoseFocus) throws UpnpException, CancelledException
		{
			UpnpAVTransportService.TransportState transportState = avTransportService.getTransportInfo(0);

			// STOPPED depends on the current state. From 7 it becomes 10 when focused and at the
			// end of track (or with the repeater flag), and 9 otherwise. States 2, 9 and 10 are
			// left alone, 8 becomes 9, and anything else becomes 2. While an image is showing,
			// STOPPED keeps 7 or 8 unless the state is already 9.
			if("STOPPED".equals(transportState.getCurrentTransportState()))
			{
				if(isImagePlaying)
				{
					if(this.state != 9)
					{
						if(this.imagesPaused)
						{
							setMediaPlayerState(8);
						}
						else
						{
							setMediaPlayerState(7);
						}
					}
				}
				else switch(this.state)
				{
					case 7:
						if(hasFocus && (seenEndOfTrack | isFritzRepeater))
						{
							setMediaPlayerState(10);
						}
						else
						{
							setMediaPlayerState(9);
						}
						break;
					case 2:
					case 9:
					case 10:
						break;
					case 8:
						setMediaPlayerState(9);
						break;
					default:						
						setMediaPlayerState(2);
						break;						
				}
			}
			else if("PLAYING".equals(transportState.getCurrentTransportState()))
			{
				if(imagesPaused)
				{
					setMediaPlayerState(8);
				}
				else
				{
					setMediaPlayerState(7);
				}
			}
			else if("PAUSED_PLAYBACK".equals(transportState.getCurrentTransportState()))
			{
				setMediaPlayerState(8);
			}
			else if("PAUSED_RECORDING".equals(transportState.getCurrentTransportState()))
			{
				setMediaPlayerState(8);
			}
			else if("TRANSITIONING".equals(transportState.getCurrentTransportState()))
			{
				setMediaPlayerState(14);
			}
			else if("NO_MEDIA_PRESENT".equals(transportState.getCurrentTransportState()))
			{
				if(this.state == 7)
				{
					setMediaPlayerState(10);
				}
				else
				{
					setMediaPlayerState(2);
				}
			}
		}

		/**
		 * Decides whether the renderer is still playing what this player sent. A match with the
		 * pending next URI means the renderer advanced gaplessly. A match with currentUri, or a
		 * parsed item carrying our URI or node ID, means nothing changed. Any other item is
		 * converted to TrackMetadata and published, and an absent item gets empty placeholder
		 * metadata.
		 */
		private void updateMetadata(String trackUri, String metadata, String mediaType) throws CancelledException
		{
			// A reported URI starting with unknown is replaced by the URL of the single res
			// element in the DIDL, when there is exactly one.
			if(trackUri != null && trackUri.startsWith("unknown"))
			{
				trackUri = parseMetadataForUri(trackUri, metadata);
			}
			
			// The queued next track has started. It becomes current, and the pending fields are
			// cleared so it cannot be matched twice.
			if(nextAVTransportURI != null && nextAVTransportURI.equals(trackUri))
			{
				this.currentUri = nextAVTransportURI;
				TrackMetadata t = nextAVTransportMetadata;
				nextAVTransportURI = null;
				nextAVTransportMetadata = null;
				seenOurMetadata = true;
				onNextTrackStarted(t, currentUri);
				return;
			}
			else if(Utility.compareStrings(this.currentUri, trackUri))
			{
				seenOurMetadata = true;				
				return;
			}
			
			try
			{
				DidlItem item = null;
				
				if (metadata != null)
				{
					try
					{
						if(trackUri.length() != 0)
						{
							Didl didl = Didl.parse(metadata);
							ArrayList<DidlObject> items = didl.getItems();
							
							if(items.size() < 1)
							{
								// Early returns inside this try still run the finally block below,
								// so focus loss is checked on every path.
								return;
							}
							DidlObject object = items.get(0);

							if(!(object instanceof DidlItem))
							{
								return;
							}
							else
							{
								item = (DidlItem)object;
								
								if(isAllegroRomPager && Utility.isNullOrEmpty(item.getTitle()))
								{
									//
									// No meta data available.
									//
									return;
								}
							}							
						}
					}
					catch (SAXException err)
					{
						Log.error("Invalid track metadata.", err);
						return;
					}				
				}

				if (item == null)
				{
					setMetadata(makeEmptyMetadata(mediaType));
				}
				else
				{
					String nodeID = item.getID();

					TrackMetadata metadata2 = getMetadata();
					
					boolean ourMetadata = false;

					if(item.hasResourceForUri(this.currentUri))
					{
						ourMetadata = true;
					}
					else if(metadata2 != null && metadata2.getNodeID() != null 
							&& metadata2.getNodeID().equals(nodeID))
					{
						ourMetadata = true;
					}
					
					
					if(ourMetadata)
					{
						// Setting trackUri to our URI before returning makes the finally check see
						// a match, so recognising our own item by resource or node ID never drops
						// focus.
						trackUri = this.currentUri;
						seenOurMetadata = true;				
						return;
					}

					TrackMetadata result = UpnpMediaProvider.getTrackMetadata(getMediaPlayer().deviceInfo, item);
					setMetadata(result);
				}
				
				return;
			}
			finally
			{
				//
				// Focus is lost when the device reports another uri, or an empty uri
				// before the end of our track.
				//
				if(seenOurMetadata && ((trackUri != null && trackUri.length() != 0) ||
						seenEndOfTrack == false)
						&& !Utility.compareStrings(trackUri, this.currentUri) && this.seenOurMetadata)
				{
					// Example: after our track at URI A has been seen, a report of URI B drops
					// focus. An empty URI drops focus only if the end of track has not been seen,
					// so a renderer that clears its URI after finishing our track keeps focus.
					Log.debug("Lost UPNP focus.");
					setHasFocus(false);
					this.seenOurMetadata = false;
					setMediaPlayerState(state);
				}
			}
		}

		private static final String [] videoMediaTypes;  
		static
		{
			videoMediaTypes = new String[] {"VHS","W-VHS","S-VHS","D-VHS","VHSC","VIDEO8","HI8","VIDEO-CD","DVD-VIDEO"};
		}
		
		/**
		 * Exact comparison against GetMediaInfo play-medium names; it only decides which blank
		 * artwork makeEmptyMetadata uses.
		 */
		private boolean isVideoMediaType(String mediaType)
		{
			boolean result = false;
			for(String comp : videoMediaTypes)
			{
				if(Utility.compareStrings(mediaType, comp))
				{
					result = true;
					break;
				}
			}
			return result;
		}
		/**
		 * Placeholder metadata for content this player did not send: empty text, a generic class,
		 * and artwork chosen by play medium. NONE gets the no-media icon, video media the blank
		 * video icon, and anything else the blank album icon.
		 */
		private TrackMetadata makeEmptyMetadata(String mediaType) throws CancelledException
		{
			TrackMetadata result = new TrackMetadata();
			result.setDeviceID(getMediaPlayer().deviceInfo.getDeviceID());
			result.setTitle("");
			result.setAlbum("");
			result.setAlbumArtist("");
			result.setUpnpClass("object.item");

			if("NONE".equals(mediaType))
			{
				result.setIconURL("res:" + R.drawable.ic_no_media);
				result.setArtworkURL("res:" + R.drawable.ic_no_media);
				result.setArtworkCacheID(2130837657L);
			}
			else if(isVideoMediaType(mediaType))
			{
				result.setIconURL(LocalMediaItemProvider.BLANK_VIDEO_ICON_URL);
				result.setArtworkURL(LocalMediaItemProvider.BLANK_VIDEO_ICON_URL);
				result.setArtworkCacheID(2130837700L);
			}
			else
			{
				result.setIconURL(LocalMediaItemProvider.BLANK_ALBUM_ICON_URL);
				result.setArtworkURL(LocalMediaItemProvider.BLANK_ALBUM_ICON_URL);
				result.setArtworkCacheID(2130837580L);
			}
			return result;
		}

		
		/**
		 * Claims focus before sending Play. On failure the state goes to 9 and the error is
		 * reported; position and seek ability are refreshed either way.
		 */
		private void start() throws InterruptedException, CancelledException
		{
			try
			{
				setHasFocus(true);
				avTransportService.play(0, "1");
				waitForTransition();

				if (isImagePlaying)
					startSlideshowTimer();
				
				this.imagesPaused = false;				
				setMediaPlayerState(7);
			}
			catch(UpnpException err)
			{
				setMediaPlayerState(9);				
				onError(err);
			}
			updatePosition();
			updateCanSeek();
		}
		
		/**
		 * Reports 14 while the Pause request is in flight and 8 once the renderer leaves
		 * TRANSITIONING. Images are marked paused, so later PLAYING reports still map to 8. On
		 * error the state stays 14 and the error is reported.
		 */
		private void pause() throws InterruptedException, CancelledException
		{
			try
			{
				stopSlideshowTimer();
				if(isImagePlaying)
				{
					imagesPaused = true;
				}
				setMediaPlayerState(14);
				avTransportService.pause(0);
				waitForTransition();
			}
			catch(Exception err)
			{
				onError(err);
				return;
			}
			setMediaPlayerState(8);
			updatePosition();
		}

		/**
		 * Used on shutdown paths. It sends Stop only if this thread had focus and swallows
		 * failures.
		 */
		private void finalStop()
		{
			try
			{
				if(hasFocus)
				{
					avTransportService.stop(0);
				}
				setHasFocus(false);
			}
			catch(UpnpException err)
			{
			}
		}
		/**
		 * Gives up focus before Stop, so the STOPPED report that follows is read while unfocused.
		 * For images, imagesPaused is set so that transport polling then reports 8. Errors are
		 * ignored.
		 */
		private void stop() throws InterruptedException, CancelledException
		{
			try
			{
				setHasFocus(false);
				
				if(isImagePlaying)
				{
					stopSlideshowTimer();
					this.imagesPaused = true;
				}
				avTransportService.stop(0);
				waitForTransition();
			}
			catch(UpnpException err)
			{
			}
		}

		/**
		 * Polls GetCurrentTransportActions every 100 ms until the action bit appears; a timeout of
		 * 3000 allows 30 polls. Returns true when the bit appears or the query fails, and false
		 * only after the time runs out.
		 */
		public boolean waitForTransportActionEnabled(int action, int timeout) throws InterruptedException
		{
			boolean result = true;
			
			for(int i = 0; i < timeout; i += 100)
			{
				try
				{
					int actions = avTransportService.getCurrentTransportActions(0);
					if((actions & action) != 0)
					{
						return result;					
					}
				}
				catch(UpnpException err)
				{
					return result;
				}
				Thread.sleep(100);
			}
			return false;
		}

		private void onNextTrackStarted(final TrackMetadata trackMetadata, final String uri) throws CancelledException
		{
			getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						getMediaPlayer().onNextTrackStarted(trackMetadata, uri);
					}
					catch (CancelledException e)
					{
					}
				}
			});
		}

		/**
		 * Only real changes are posted. The runnable reads hasFocus when it runs on the handler
		 * thread, not the value at posting time.
		 */
		private void setHasFocus(boolean value)
		{
			if(this.hasFocus != value)
			{
				this.hasFocus = value;
				try
				{
					getHandler().post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								getMediaPlayer().setFocus(hasFocus);
							}
							catch (CancelledException e)
							{
							}
						}
					});
				}
				catch (CancelledException e)
				{
				}
			}
		}

		TrackMetadata nextAVTransportMetadata;
		String nextAVTransportURI;
		int state;
		boolean isMuted;
		boolean hasSupportedMimeTypes;
		MimeTypeList supportedMimeTypes;
		boolean cancelled;
		UpnpAVTransportService avTransportService;
		private UpnpRenderingControlService renderingControlService;
		/**
		 * Queues the following track with SetNextAVTransportURI for gapless playback. A renderer
		 * whose description lacks that action disables the feature for the rest of this thread's
		 * life. The pending next track is cleared first, so a null p[0] only cancels it. Nothing
		 * is queued while currentUri is null, or when one of the next track's resources is the
		 * current URI.
		 */
		public void setNextDatasource(Object params) throws CancelledException, InterruptedException
		{
			if(!supportsSetNextAVTransportUri)
			{
				return;
			}
			
			if(avTransportService.getAction("SetNextAVTransportURI") == null)
			{
				supportsSetNextAVTransportUri = false;
				return;
			}
			
			nextAVTransportMetadata = null;
			nextAVTransportURI = null;
			Object [] p = (Object[])params;
			TrackMetadata next = (TrackMetadata)p[0];
			if(next != null)
			{
				List<MediaResource> resources = next.getResources();
				resources = sortResources(resources);
				if(this.currentUri != null)
				{
					for(int i = 0; i < resources.size(); i++)
					{
						if(currentUri.equals(resources.get(i).getUrl()))
						{
							return;
						}
					}

					int startingResource = 0;
					int currentResource = startingResource;

					// Tries resources in ranked order. Error 714 moves to the next one, wrapping
					// to 0, and any other error gives up. With three resources all rejected, the
					// index goes 1, 2, then wraps to 0, which equals the start, so the loop
					// returns.
					while(true)
					{
						MediaResource resource = resources.get(currentResource);
						String didlMetadata = makeMetadata(next, resource);
						String trackUri = getMediaPlayer().convertLocalToExternalUrl(resource.getUrl());

						try
						{
							avTransportService.setNextAVTransportURI(0, trackUri, didlMetadata);
							this.nextAVTransportMetadata = next;							
							this.nextAVTransportURI = trackUri;
							break;
						}
						catch(CodedUpnpException err)
						{
							switch(err.getCode())
							{
								case 714:
									currentResource++;
									if(currentResource >= resources.size())
									{
										currentResource = 0;
									}
									if(currentResource == startingResource)
									{
										return;
									}
									break;
								default:
									return;
							}
						}
						catch(Exception err)
						{
							return;
						}
					}					
				}
			}
		}
		
		String currentUri;
		/**
		 * Loads a track onto the renderer. p holds the metadata, an initial resource, a start
		 * position in ms and the desired state. Each sorted resource is sent with
		 * SetAVTransportURI in turn, and a 714 or a non-coded UPnP error moves on to the next. For
		 * tracks from the local device, a transcoded L16 stream is the last resort. Success sets
		 * the desired state and publishes the metadata; other coded errors lead to state 9 and an
		 * error report.
		 */
		private void prepare(Object params) throws CancelledException
		{
			nextAVTransportMetadata = null;
			nextAVTransportURI = null;

			Log.debug("Playback: Preparing");
			
			setHasFocus(true);
			this.seenOurMetadata = false;
			setMediaPlayerState(4);

			try
			{
				stopSlideshowTimer();
				Object [] p = (Object[])params;
				
				TrackMetadata metadata = (TrackMetadata)p[0];
				// A one-entry playlist holding an image turns off slide advance.
				isSingleImage = (metadata.getPlaylistCount() == 1 && MediaItem.getMediaItemTypeFromContentType(metadata.getUpnpClass()) == MediaItem.IMAGE_ITEM_TYPE); 
				
				int position = (Integer)p[2];
				int desiredState = (Integer)p[3];

				List<MediaResource> availableResources = metadata.getResources();
				availableResources = sortResources(availableResources);

				if(availableResources.size() == 0)
				{
					onFormatNotSupported();
					return;
				}				

				// Waits out any transition left by an earlier command before the URI changes.
				waitForTransition();
				
				try
				{
					UpnpAVTransportService.TransportSettings settings = avTransportService.getTransportSettings(0);
					// Any play mode other than NORMAL or NOT_IMPLEMENTED is set back to NORMAL.
					// Failures are only logged.
					if(!"NORMAL".equals(settings.getPlayMode()) && !"NOT_IMPLEMENTED".equals(settings.getPlayMode()))
						avTransportService.setPlayMode(0, "NORMAL");
				}
				catch(Throwable err)
				{
					Log.debug("setPlayMode error.", err);
				}
					
				
				Log.debug("Playback: Transition Complete");
				
                // An already playing renderer is paused first only when a seek will follow or
                // playback is not wanted; pause errors are ignored.
                if(position != 0 || desiredState != 7)
                {
                	UpnpAVTransportService.TransportState state = avTransportService.getTransportInfo(0);
                	
                	if("PLAYING".equals(state.getCurrentTransportState()))
                	{
                		Log.debug("Playback: pre-Pausing");
                		try
                		{
                			avTransportService.pause(0);
                			waitForTransition();
                		}
                		catch(UpnpException pauseError)
                		{
                		}
                		Log.debug("Playback: pre-Pause complete");
					}                	
                }
				int nextResource = 0;				
				boolean succeeded = false;
				boolean triedL16 = false;				

				while(!succeeded)
				{
					try
					{					
						MediaResource resource;

						// Every listed resource has been tried.
						if(nextResource >= availableResources.size())
						{
							//
							// If this is a local track, perhaps we can convert it to uncompressed format.
							//
							if("$localDevice$".equals(metadata.getDeviceID()) && !triedL16)
							{
								triedL16 = true;

								resource = makeL16Resource(metadata);
								if(resource == null)
								{
									onFormatNotSupported();
									return;
								}
							}
							else
							{
								onFormatNotSupported();
								return;
							}
						}
						else
						{
							resource = availableResources.get(nextResource++);
						}

						Log.debug("Playback: Resource " + nextResource);

						String didlMetadata = makeMetadata(metadata, resource);
						
						String trackUri = getMediaPlayer().convertLocalToExternalUrl(resource.getUrl());
						this.currentUri = trackUri;
						this.currentDidlMetadata = didlMetadata;
						// Reset for each attempt, so an end-of-track flag left from the previous
						// track cannot affect how this one's STOPPED report is mapped.
						this.seenEndOfTrack = false;
						
						try
						{
							avTransportService.setAVTransportURI(0, trackUri, didlMetadata);
							Log.debug("Playback: setAVTransport complete");
						}
						catch(CodedUpnpException err)
						{
							switch(err.getCode())
							{
								// Code 705 leads to one Stop and a single retry. A second failure
								// propagates to the handlers of this attempt.
								case 705:
									Log.debug("Playback: setAVTransport failed with code 705");
									try
									{
										avTransportService.stop(0);
									}
									catch(Exception err2)
									{
										Log.debug("Stop failed.", err2);
									}
									avTransportService.setAVTransportURI(0, trackUri, didlMetadata);
									Log.debug("Playback: setAVTransport retry complete");
									break;
								default:
									throw err;
							}						
						}

						// waitForPlayTransition turns an ERROR_OCCURRED status into code 714. A
						// renderer that accepts the URI but then reports an error therefore also
						// falls through to the next resource.
						waitForPlayTransition();
						Log.debug("Playback: Transition complete.");
						
						waitForUri(trackUri);
						Log.debug("Playback: URI Visible.");
						
						boolean didSeek = false;

						// If the seek action is enabled within 3 s, the seek is sent directly.
						// Otherwise Play is sent, the seek follows once the action appears within
						// 10 s, and playback is paused again unless the desired state is 7. A 714
						// from that Play moves to the next resource.
						if(position > 0)
						{
							try
							{
								if(this.waitForTransportActionEnabled(1, 3000))
								{
									Log.debug("Playback: Seeking (case 1).");
									
									avTransportService.seek(0, "REL_TIME", Utility.millisecondsToDuration(position));
									waitForPlayTransition();
									
									Log.debug("Playback: Seek complete");
									didSeek = true;
								}
							}
							catch(Exception seekError)
							{
								Log.debug("Playback: seek(1) failed.", seekError);
							}

							if(!didSeek)
							{
								try
								{
									avTransportService.play(0, "1");
									Log.debug("Playback: Play complete (seek case 2)");
									waitForPlayTransition();
								}
								catch(CodedUpnpException playError)
								{
									switch(playError.getCode())
									{
										case 714:
											Log.debug("Playback: Play (case 2) failed.", playError);
											// next resource.
											throw playError;
										default:
											Log.debug("Playback: Play (case 2) failed.", playError);
											setMediaPlayerState(9);
											onError(playError);
											return;
									}
								}
								
								if(this.waitForTransportActionEnabled(1, 10000))
								{
									avTransportService.seek(0, "REL_TIME", Utility.millisecondsToDuration(position));
									waitForTransition();                                	
								}
								if(desiredState != 7)
								{
									avTransportService.pause(0);
									waitForTransition();
								}
							}
						}
						
						// For images, a desired state of 8 marks the slideshow paused. A STOPPED
						// renderer is sent Play, and a failure of that Play is only logged.
						if(metadata.getUpnpClass().startsWith("object.item.image"))
						{
							isImagePlaying = true;
							

							if(desiredState == 8)
							{
								imagesPaused = true;
								stopSlideshowTimer();
							}
							else
							{
								imagesPaused = false;
							}
							UpnpAVTransportService.TransportState transportState = avTransportService.getTransportInfo(0);
							Log.debug("Image Playback: TransportState: " + transportState.getCurrentTransportState());
							if("STOPPED".equals(transportState.getCurrentTransportState()))
							{
								try
								{
									avTransportService.play(0, "1");
								}
								catch(Throwable err)
								{
									Log.debug("Image playback play transition failed: ", err);
								}								
							}
						}
						else
						{
							// Non-image tracks are brought to the desired state: paused if playing
							// but not wanted, started if not playing but wanted.
							imagesPaused = false;
							isImagePlaying = false;
							
							UpnpAVTransportService.TransportState transportState = avTransportService.getTransportInfo(0);
							Log.debug("Playback: TransportState: " + transportState.getCurrentTransportState());
							if("PLAYING".equals(transportState.getCurrentTransportState()))
							{
								if(desiredState != 7)
								{
									Log.debug("Playback: Pausing");
									avTransportService.pause(0);
									waitForTransition();
									Log.debug("Playback: Paused");
								}
							}
							else if(desiredState == 7)
							{
								Log.debug("Playback: start Playing");
								avTransportService.play(0, "1");
								waitForPlayTransition();
								Log.debug("Playback: Playing");
							}
						}

						// Paused images report 8 whatever the desired state.
						if(imagesPaused)
							setMediaPlayerState(8);
						else
							setMediaPlayerState(desiredState);
						
						setMetadata(metadata);
						succeeded = true;
					}
					catch(CodedUpnpException err)
					{
						switch(err.getCode())
						{
							case 714:								
								Log.warning("Format not supported. Trying next format.", err);
								continue;
							default:
								Log.warning("Playback failed.", err);
								setMetadata(metadata);
								setMediaPlayerState(9);
								onError(err);
								return;
						}
					}
					catch(UpnpException err)
					{
						// A non-coded UPnP error leaves succeeded false, so the loop tries the
						// next resource.
						Log.warning("setAVTransport failed.", err);
					}
				}
			}			
			catch(Exception err)
			{
				// Any other failure, including a failed parameter cast, ends preparation in state
				// 9.
				Log.error(err);
				setMediaPlayerState(9);				
				onError(err);
			}
			// Runs after success and after failure, so the polled position and metadata check
			// reflect the new URI.
			updatePosition();
		}

		/**
		 * Builds a last-resort uncompressed stream for a local audio track. It needs API 16 and a
		 * node ID of the form audio/<id>, and looks up the file path, MIME type and duration in
		 * MediaStore. An L16Stream opened on the file supplies the sample rate and channel count.
		 * The URL is the first resource's external URL with format=L16 appended; a 44100 Hz stereo
		 * file yields audio/L16;rate=44100;channels=2 before fixMimeType. Returns null when a
		 * check fails, the row is missing or the stream cannot be opened.
		 */
		private MediaResource makeL16Resource(TrackMetadata metadata) throws CancelledException
		{
			if(Build.VERSION.SDK_INT < 16)
				return null;
			
			MediaResource result = null;
			String nodeID = metadata.getNodeID();
			if(!nodeID.startsWith("audio/"))
			{
				return null;
			}

			if(metadata.getResources() == null || metadata.getResources().size() == 0)
				return null;

			MediaResource baseResource = metadata.getResources().get(0);
			
			int pos = nodeID.indexOf('/');
			if(pos == -1)
			{
				return null;
			}
			long id = Long.parseLong(nodeID.substring(pos + 1));
			
			Context context = this.getMediaPlayer().getContext();
			ContentResolver contentResolver = context.getContentResolver();
			Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
			Cursor cursor = contentResolver.query(
					trackUri,
					new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION },
					null,
					null,
					null);

			try
			{
				if(cursor.moveToNext())
				{
					String path = cursor.getString(0);
					String mimeType = cursor.getString(1);
					int duration= cursor.getInt(2);

					L16Stream stream = new L16Stream(context);

					try
					{
						stream.open(path, mimeType, 0);
						int sampleRate = stream.getSampleRate();
						int channels = stream.getChannelCount();

						String mimeType2 = "audio/L16;rate=" + sampleRate + ";channels=" + channels;

						String uri = getMediaPlayer().convertLocalToExternalUrl(baseResource.getUrl());
						uri = Uri.parse(uri).buildUpon().appendQueryParameter("format", "L16").build().toString();
								
						return new MediaResource(uri, Utility.fixMimeType(mimeType2), duration);
					}
					catch(Exception err)
					{
						Log.error("Failed to transcode file.", err);
					}
					finally
					{
						stream.close();
					}
				}
			}
			finally
			{
				Utility.safeClose(cursor);
			}
			
			return result;
		}		
		
		/**
		 * The score weights nest: support tier outranks type priority (0 to 9, below 10), which
		 * outranks height (below 4000), which outranks list position.
		 */
		static final private int MAX_FORMAT_FLAG = 2 * 5;
			
		static final private int PRI_UNSUPPORTED_FORMAT = 0;
		static final private int PRI_SUPPORTED_FORMAT_NO_SEEK = 1;
		static final private int PRI_TRANSCODED_FORMAT = 2;
		static final private int PRI_ORIGINAL_FORMAT = 3;		
		
		static final private int PRI_MISC_FORMAT_TRANSCODING = 1;
		static final private int PRI_MP3_FORMAT_TRANSCODING = 2;
		static final private int PRI_FLAC_FORMAT_TRANSCODING = 3;
		static final private int PRI_INEXACT_L16_FORMAT_TRANSCODING = 4;
		static final private int PRI_INEXACT_STEREO_L16_FORMAT_TRANSCODING = 5;
		static final private int PRI_EXACT_L16_FORMAT_TRANSCODING = 6;
		static final private int PRI_EXACT_STEREO_L16_FORMAT_TRANSCODING = 7;
		static final private int PRI_JPG_FORMAT_TRANSCODING_ = 8;
		static final private int PRI_SUPPORTED_ORIGINAL_FORMAT = 9;
		
		
		
		static final private int MAX_SUPPORT_FLAGx = 3;
		
		static final private int MAX_DIMENSION = 4000;	// maximum web display dimension
		
		boolean supportsSetNextAVTransportUri = true;
		
		/**
		 * Ranks one resource for sortResources as ((support * 10 + type) * 4000 + height) * 30 +
		 * position. Take the second of two resources at height 0, supported, seekable and
		 * untranscoded: support 3 and type 9 give (39 * 4000) * 30 + 1 = 4680001. The same MP3 on
		 * a renderer without MP3 support has support 0 and type 2, giving (2 * 4000) * 30 + 1 =
		 * 240001.
		 */
		int scoreResource(MediaResource resource, int position)
		{
			int typePriority = 0;
			int supportPriority = 0;
			int size = MAX_DIMENSION;

			boolean formatSupported = false;
			boolean inexactL16Format = false;

			String mimeType = resource.getMimeType();

			if(mimeType != null && supportedMimeTypes != null)
			{
				formatSupported = supportedMimeTypes.containsMimeType(mimeType);
				
				if(!formatSupported)
				{
					// audio/mp3 and audio/mpeg are treated as aliases in either direction.
					if(mimeType.equals("audio/mp3"))
					{
						formatSupported = supportedMimeTypes.containsMimeType("audio/mpeg");
					}
					else if(mimeType.equals("audio/mpeg"))
					{
						formatSupported = supportedMimeTypes.containsMimeType("audio/mp3");
					}
				}
				
				if(!formatSupported)
				{
					// Any L16 variant counts as supported when the renderer accepts L16 at all,
					// but is flagged inexact so exact matches outrank it. Every video type is
					// taken as playable.
					if(mimeType.startsWith("audio/L16"))
					{
						if(supportedMimeTypes.isL16Supported())
						{
							formatSupported = true;
							inexactL16Format = true;
						}
					}
					else if (mimeType.startsWith("video"))
					{
						formatSupported = true;
					}
				}
			}
			
			size = resource.getHeight();
			
			// A resource taller or wider than 4000 pixels is ranked unsupported and gets no size
			// credit.
			if(size > MAX_DIMENSION || resource.getWidth() > MAX_DIMENSION)
			{
				size = 0;
				formatSupported = false;
			}

			if(mimeType != null)
			{
				if(mimeType.startsWith("audio/L16"))
				{
					if(resource.getChannels() == 2)
					{
						if(inexactL16Format)
							typePriority = PRI_INEXACT_STEREO_L16_FORMAT_TRANSCODING;
						else
							typePriority = PRI_EXACT_STEREO_L16_FORMAT_TRANSCODING;
					}
					else
					{
						if(inexactL16Format)
							typePriority = PRI_INEXACT_L16_FORMAT_TRANSCODING;
						else
							typePriority = PRI_EXACT_L16_FORMAT_TRANSCODING;
					}
				}
				else if(mimeType.equals("audio/x-flac") || mimeType.equals("audio/flac"))
				{
					typePriority = PRI_FLAC_FORMAT_TRANSCODING;
				}
				else if(mimeType.equals("audio/mpeg"))
				{
					typePriority = PRI_MP3_FORMAT_TRANSCODING;
				}
				else if(mimeType.equals("image/jpeg"))
				{
					typePriority = PRI_JPG_FORMAT_TRANSCODING_;
				}
				
				String flags = resource.getDlnaFlags();

				boolean supportsSeek = true;

				if(flags != null)
				{
					// An OP value of 0 in the DLNA flags marks the resource as not seekable, which
					// drops a supported format to tier 1. A resource without DLNA flags is assumed
					// seekable.
					protocolInfo.parseDlnaProperties(flags);
					supportsSeek = protocolInfo.getOP() != 0;
				}
				
				if(formatSupported)
				{
					if(!resource.isTranscoded())
					{
						if(supportsSeek)
							supportPriority = PRI_ORIGINAL_FORMAT;
						else
							supportPriority = PRI_SUPPORTED_FORMAT_NO_SEEK;
					}
					else
					{
						if (supportsSeek)
							supportPriority = PRI_TRANSCODED_FORMAT;
						else
							supportPriority = PRI_SUPPORTED_FORMAT_NO_SEEK;
					}
					// A supported, seekable, untranscoded resource gets the top type priority,
					// replacing the format-specific value.
					if(supportPriority == PRI_ORIGINAL_FORMAT)
						typePriority = PRI_SUPPORTED_ORIGINAL_FORMAT;
				}				
				if (size > MAX_DIMENSION)
				{
					supportPriority = PRI_UNSUPPORTED_FORMAT;
					size = 0;
				}				
			}

			return (((supportPriority * MAX_FORMAT_FLAG + typePriority) * MAX_DIMENSION + size) * 30 + position);
		}

		static class MediaResourceCarrier
		{
			public MediaResourceCarrier(int score, MediaResource r)
			{
				this.score = score;
				this.resource = r;
			}
			public int score;
			public MediaResource resource;
		}
		
		DlnaProtocolInfo protocolInfo = new DlnaProtocolInfo();

		private String correctMp4Resource(String mimeType)
		{
			if(mimeType != null)
			{
				if(mimeType.equals("audio/x-mp4"))
					mimeType = "audio/mp4";
			}
			return mimeType;
		}
		/**
		 * Sorts by descending score. The position term n - i gives earlier resources the higher
		 * score when all else is equal, so ties keep the original order.
		 */
		private List<MediaResource> sortResources(List<MediaResource> resources)
		{
			List<MediaResourceCarrier> t = new Vector<MediaResourceCarrier>(resources.size());
			int n = resources.size();
			for(int i = 0; i < resources.size(); i++)
			{
				MediaResource r = resources.get(i);
				int score = scoreResource(r, n - i);
				if(score != 0)
					t.add(new MediaResourceCarrier(score, r));
			}
			
			Collections.sort(t, new Comparator<MediaResourceCarrier>()
			{				
				@Override
				public int compare(MediaResourceCarrier lhs, MediaResourceCarrier rhs)
				{
					int scoreLeft = lhs.score;
					int scoreRight = rhs.score;
					return scoreLeft == scoreRight ? 0 : (scoreLeft < scoreRight ? 1 : -1);
				}

			});
			
			List<MediaResource> result = new Vector<MediaResource>(t.size());
			for(MediaResourceCarrier item : t)
			{
				result.add(item.resource);
			}
			return result;
		}
		long duration;
		long position;
		boolean imagesPaused;
		boolean isImagePlaying;

		/**
		 * Timer calls are posted because the timer lives on the player's handler; a cancelled
		 * player drops them.
		 */
		private void startSlideshowTimer()
		{
			try
			{
				getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							getMediaPlayer().startSlideshowTimer();
						}
						catch (CancelledException err)
						{
						}						
					}
				});
			}
			catch(CancelledException err)
			{
			}
		}
		
		private void stopSlideshowTimer()
		{
			try
			{
				getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							getMediaPlayer().stopSlideshowTimer();
						}
						catch (CancelledException err)
						{
						}						
					}
				});
			}
			catch(CancelledException err)
			{
			}
		}
		
		
		private void onSeekComplete() throws CancelledException
		{
			getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						getMediaPlayer().onSeekComplete();
					}
					catch (CancelledException e)
					{
					}
				}
			});
		}
		
		/**
		 * The thread keeps its own copy for the node-ID comparison in updateMetadata, then
		 * forwards the metadata to the listener.
		 */
		private void setMetadata(final TrackMetadata metadata) throws CancelledException
		{
			this.currentMetadata = metadata;
			getHandler().post(new Runnable()
			{				
				@Override
				public void run()
				{
					try
					{
						getMediaPlayer().setMetadata(metadata);
					}
					catch (CancelledException e)
					{
					}
				}
			});
		}		

		private TrackMetadata getMetadata()
		{
			return currentMetadata;
		}
			
		/**
		 * Works like waitForTransition, but an ERROR_OCCURRED status becomes CodedUpnpException
		 * 714, which prepare treats as a rejected format. Polls every 100 ms for up to 30 s.
		 */
		private void waitForPlayTransition() throws UpnpException, InterruptedException, CancelledException
		{
			long timeout = SystemClock.uptimeMillis() + 30000;

			while(true)
			{
				UpnpAVTransportService.TransportState state = avTransportService.getTransportInfo(0);
				
				if(!isDenonAVR && "ERROR_OCCURRED".equals(state.getCurrentTransportStatus()))
				{
					throw new CodedUpnpException(getMediaPlayer().getContext(), 714);
				}
				else if(!"TRANSITIONING".equals(state.currentTransportState))
				{
					break;
				}
				Thread.sleep(100);

				if(SystemClock.uptimeMillis() > timeout)
				{
					throw new UpnpException(context.getString(R.string.device_not_responding_error));					
				}
			}			
		}
		
		/**
		 * Polls GetTransportInfo every 100 ms until the state is anything but TRANSITIONING, and
		 * fails with a device-not-responding error after 30 s.
		 */
		private void waitForTransition() throws UpnpException, InterruptedException
		{
			long timeout = SystemClock.uptimeMillis() + 30000;

			while(true)
			{
				UpnpAVTransportService.TransportState state = avTransportService.getTransportInfo(0);
				
				if(!"TRANSITIONING".equals(state.currentTransportState))
				{
					break;
				}
				Thread.sleep(100);

				if(SystemClock.uptimeMillis() > timeout)
				{
					throw new UpnpException(context.getString(R.string.device_not_responding_error));					
				}
			}			
		}

		/**
		 * Polls GetMediaInfo every 300 ms for up to 20 s until it shows the URI just set. A URI
		 * beginning with unknown, or NOT_IMPLEMENTED metadata, is accepted too. The wait is
		 * skipped entirely when the quirk flag is set.
		 */
		private void waitForUri(String desiredUri) throws UpnpException, InterruptedException, CancelledException
		{
			long timeout = SystemClock.uptimeMillis() + 20000;

			if (!isAllegroRomPager)
			{
				while (true)
				{
					UpnpAVTransportService.MediaInfo info = avTransportService.getMediaInfo(0);
					String actualUri = info.getCurrentUri();

					if (desiredUri.equals(actualUri) ||
							(actualUri != null && actualUri.startsWith("unknown")) ||
							"NOT_IMPLEMENTED".equals(info.getCurrentUriMetadata()))
					{
						break;
					}
					else if (!isDenonAVR && "ERROR_OCCURRED".equals(avTransportService
							.getTransportInfo(0).getCurrentTransportStatus()))
					{
						throw new UpnpException(context.getString(R.string.transition_failed_error));
					}
					else if (SystemClock.uptimeMillis() > timeout)
					{
						throw new UpnpException(context.getString(R.string.transition_failed_error));
					}
					Thread.sleep(300);
				}
			}
		}
		
		/**
		 * Waits for PLAYING. On PAUSED or STOPPED it sends Play and waits again for PLAYING.
		 * ERROR_OCCURRED becomes a format error, and each wait has its own 30 s limit.
		 */
		private void waitForPlayingOrStopped() throws UpnpException, InterruptedException
		{
			long timeout = SystemClock.uptimeMillis() + 30000;
			boolean sendPlay = false;
			while(true)
			{
				UpnpAVTransportService.TransportState state = avTransportService.getTransportInfo(0);
				
				if("ERROR_OCCURRED".equals(state.getCurrentTransportStatus()))
				{
					throw new UpnpException(context.getString(R.string.format_not_supported_error));
				}
				else if("PLAYING".equals(state.getCurrentTransportState()))
				{
					break;
				}
				else if("PAUSED".equals(state.getCurrentTransportState()))
				{
					sendPlay = true;
					break;
				}
				else if("STOPPED".equals(state.getCurrentTransportState()))
				{
					sendPlay = true;
					break;
				}
				Thread.sleep(100);
				if(SystemClock.uptimeMillis() > timeout)
				{
					throw new UpnpException(context.getString(R.string.transition_failed_error));
				}
			}
			
			if(sendPlay)
			{
				avTransportService.play(0, "1");
				waitForTransition();
				
				timeout = SystemClock.uptimeMillis() + 30000;

				while(true)
				{
					UpnpAVTransportService.TransportState state = avTransportService.getTransportInfo(0);
					
					if("ERROR_OCCURRED".equals(state.getCurrentTransportStatus()))
					{
						throw new UpnpException(context.getString(R.string.format_not_supported_error));
					}
					else if("PLAYING".equals(state.getCurrentTransportState()))
					{
						break;
					}
					Thread.sleep(100);

					if(SystemClock.uptimeMillis() > timeout)
					{
						throw new UpnpException(context.getString(R.string.device_not_responding_error));					
					}
				}
			}
		}
		/**
		 * Builds the DIDL-Lite document sent with SetAVTransportURI and SetNextAVTransportURI,
		 * describing one item with the chosen resource. protocolInfo is protocol:*:mime:flags,
		 * with * when there are no DLNA flags; protocol http-get with type audio/x-mp4 yields
		 * http-get:*:audio/mp4:*. URLs pass through convertLocalToExternalUrl.
		 */
		private String makeMetadata(TrackMetadata metadata, MediaResource selectedResource) throws CancelledException
		{
			StringBuilder sb = new StringBuilder(1024);
			
			sb.append("<DIDL-Lite");
			sb.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
			sb.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"");
			sb.append(" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"");
			sb.append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"");
			sb.append(">");

			sb.append("<item ");
			sb.append("id=");
			sb.append(XmlHelpers.encodeXmlAttribute(metadata.getNodeID()));					
			sb.append(" restricted=\"1\">\r\n");
			
			appendElement(sb, "dc:title", metadata.getTitle());
			if(!Utility.isNullOrEmpty(metadata.getAlbumArtist()))
				appendElement(sb, "dc:creator", metadata.getAlbumArtist());						
			
			sb.append("<res");

			// A duration of 0 leaves the attribute out.
			if(selectedResource.getDuration() != 0)
			{
				sb.append(" ");
				appendAttribute(sb, "duration", Utility.millisecondsToDuration(selectedResource.getDuration()));
			}

			sb.append(" ");
			
			String flags = selectedResource.getDlnaFlags();
			if(flags == null)
				flags = "*";

			String protocol = selectedResource.getDlnaProtocol() + ":*:" + correctMp4Resource(selectedResource.getMimeType()) + ":" + flags;

			appendAttribute(sb, "protocolInfo", protocol);

			sb.append(">");

			XmlHelpers.encodeXmlText(sb, getMediaPlayer().convertLocalToExternalUrl(selectedResource.getUrl()));

			sb.append("</res>\r\n");

			appendElement(sb, "upnp:class", metadata.getUpnpClass());

			if(!Utility.isNullOrEmpty(metadata.getTrackArtist()))
				appendElement(sb, "upnp:artist", "role=\"Performer\"", metadata.getTrackArtist());

			if(!Utility.isNullOrEmpty(metadata.getAlbumArtist()))
				appendElement(sb, "upnp:artist", "role=\"AlbumArtist\"", metadata.getAlbumArtist());
			
			if(!Utility.isNullOrEmpty(metadata.getComposer()))
				appendElement(sb, "upnp:author", "role=\"Composer\"", metadata.getComposer());
			
			if(!Utility.isNullOrEmpty(metadata.getAlbum()))
				appendElement(sb, "upnp:album", metadata.getAlbum());
			
			if(!Utility.isNullOrEmpty(metadata.getDate()))
				appendElement(sb, "dc:date", metadata.getDate());
			
			if(!Utility.isNullOrEmpty(metadata.getGenre()))
				appendElement(sb, "upnp:genre", metadata.getGenre());
			
			if(metadata.getOriginalTrackNumber() != 0)
				appendElement(sb, "upnp:originalTrackNumber", String.valueOf(metadata.getOriginalTrackNumber()));
			
			if(metadata.getArtwork() != null)
			{
				for(ArtworkResource resource : metadata.getArtwork())
				{
					String resourceUrl = getMediaPlayer().convertLocalToExternalUrl(resource.getUrl());
					// Artwork whose URL converts to null cannot be served to the renderer and is
					// left out.
					if(resourceUrl != null)
					{
						sb.append("<upnp:albumArtURI");
						if(resource.getProfileID() != null)
						{
							sb.append(" ");
							UpnpMediaPlayer.appendAttribute(sb, "dlna:profileID", resource.getProfileID());					
							sb.append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\"");					
						}
						sb.append(">");
						XmlHelpers.encodeXmlText(sb, getMediaPlayer().convertLocalToExternalUrl(resourceUrl));
						sb.append("</upnp:albumArtURI>");					
					}
				}
			}
			
			sb.append("</item>");
			sb.append("</DIDL-Lite>");
			return sb.toString();
		}


		/**
		 * Thrown by getMediaPlayer after cancel() to unwind the service thread; the posted
		 * runnables catch it and do nothing.
		 */
		static class CancelledException extends Exception
		{
			private static final long serialVersionUID = 1L;
			
			public CancelledException()
			{
				super("Cancelled.");
			}
		}

	}
	
	/**
	 * Returns the URL of the only res in the only item of the DIDL. The given URI comes back
	 * instead when the metadata is empty or unparsable, or does not hold exactly one item with one
	 * resource.
	 */
	public static String parseMetadataForUri(String trackUri, final String metadata)
	{
		if(Utility.isNullOrEmpty(metadata))
			return trackUri;
		
		try
		{
			Didl didl = Didl.parse(metadata);
			ArrayList<DidlObject> items = didl.getItems();
			
			if(items.size() != 1)
			{
				return trackUri;				
			}
			
			DidlObject object = items.get(0);

			if(!(object instanceof DidlItem))
			{
				return trackUri;
			}
			else
			{
				DidlItem item = (DidlItem)object;
				
				ArrayList<DidlResource> resources = item.getResources();
				if(resources == null || resources.size() != 1)
				{
					return trackUri;
				}
				
				DidlResource resource = resources.get(0);
				
				String url = resource.getURL();
				
				if(!Utility.isNullOrEmpty(url))
				{
					return url;
				}
			}							
		}
		catch(Exception err)
		{
		}
		
		return trackUri;		
	}
	
	/**
	 * Any pending tick is cancelled first under the lock, so at most one advance is ever
	 * scheduled. Nothing is scheduled after release().
	 */
	protected void startSlideshowTimer()
	{
		synchronized(timerSync)
		{
			if(!released)
			{
				stopSlideshowTimer();
				this.slideShowTimerStarted = true;				
				this.handler.postDelayed(slideShowTimer, imagePlayerDelay);	
			}
		}
	}

	final void stopSlideshowTimer()
	{
		synchronized(timerSync)
		{
			if(slideShowTimerStarted)
				this.handler.removeCallbacks(slideShowTimer);
			slideShowTimerStarted = false;
		}
	}
	
	public String convertLocalToExternalUrl(String url)
	{
		if(url.startsWith("res:"))
		{
			url = null;
		}
		else if(url.startsWith("content:"))
		{
			int pos = url.lastIndexOf('/');
			if(pos == -1)
			{
				url = null;
			}
			else
			{
				String idString = url.substring(pos + 1);
				if(url.startsWith("content://media/external/audio/albumart"))
				{
					String formatString = idString;
					int pos2 = url.lastIndexOf('/', pos - 1);
					if(pos2 == -1)
					{
						url = null;
					}
					else
					{
						idString = url.substring(pos2 + 1, pos);
						url = localServerBaseAddress + "/albumArt/" + idString + "?format=" + formatString;
					}
				}
				else if(url.startsWith(LocalMediaItemProvider.AUDIO_CONTENT_URI_STRING))
				{
					url = localServerBaseAddress + "/audio/" + idString;
				}
				else if(url.startsWith(LocalMediaItemProvider.VIDEO_CONTENT_URI_STRING))
				{
					url = localServerBaseAddress + "/video/" + idString;
				}
				else if(url.startsWith(LocalMediaItemProvider.IMAGE_CONTENT_URI_STRING))
				{
					url = localServerBaseAddress + "/image/" + idString;
				}
				else if(url.startsWith(LocalMediaItemProvider.IMAGE_THUMBNAIL_URI_STRING))
				{
					url = localServerBaseAddress + "/imageThumbnail/" + idString;
				}
				else
				{
					url = null;
				}
			}
		}
		return url;
	}
	

	/**
	 * Sets released so postCommand ignores all later commands, then cancels the thread, which
	 * stops the renderer if it had focus.
	 */
	@Override
	public void release()
	{
		this.released = true;
		stopSlideshowTimer();
		if(serviceThread != null)
		{
			serviceThread.cancel();
			serviceThread = null;
		}
	}

	/**
	 * Unlike release(), the next command starts a new service thread, which reloads the services
	 * and the volume.
	 */
	@Override
	public void reset()
	{
		stopSlideshowTimer();
		if(serviceThread != null)
		{
			serviceThread.cancel();
			serviceThread = null;
		}
	}

	/**
	 * The listener sees 14 and then 9 at once, before the queued command has reached the renderer.
	 */
	@Override
	public void stopIfHasFocus()
	{
		stopSlideshowTimer();
		this.setState(14);
		postCommand(new ServiceCommand(MSG_STOP_IF_HAS_FOCUS, null));
		this.setState(9);
	}
	
	/**
	 * Same reporting as stopIfHasFocus, but the renderer is stopped regardless of focus.
	 */
	@Override
	public void stop()
	{
		stopSlideshowTimer();
		this.setState(14);
		postCommand(new ServiceCommand(MSG_STOP, null));
		this.setState(9);
	}
	/**
	 * Stops without reporting a state change; the service thread leaves a running image slideshow
	 * alone.
	 */
	@Override
	public void stopNoStatusChange()
	{
		stopSlideshowTimer();
		postCommand(new ServiceCommand(MSG_STOP_NO_STATUS_CHANGE, null));
	}
	@Override
	public void start()
	{
		this.setState(14);
		postCommand(new ServiceCommand(MSG_START, null));
	}


	/**
	 * Reports 14 at once; resource choice and transport setup happen in prepare on the service
	 * thread, which unboxes position and desiredState from the array.
	 */
	@Override
	public void setDataSource(Context context, TrackMetadata trackMetaData,
			MediaResource initialResource, int position,
			int desiredState, boolean isActiveMediaSource)
			throws IllegalArgumentException, SecurityException, IllegalStateException,
			IOException
	{
		this.setState(14);
		
		stopSlideshowTimer();
		this.metadata = trackMetaData;
		this.resource = initialResource;
		
		postCommand(new ServiceCommand(MSG_PREPARE,
				new Object[] { trackMetaData, initialResource, Integer.valueOf(position), Integer.valueOf(desiredState) }));
	}

	

	private long playingPositionOffset;
	/**
	 * Records the latest request under seekLock and queues it; the service thread performs each
	 * queued seek in turn.
	 */
	@Override
	public void seekTo(int msec)
	{
		synchronized(seekLock)
		{
			this.mostRecentSeek = msec;
		}
		mostRecentSeek = msec;
		
		postCommand(new ServiceCommand(MSG_SEEK, Long.valueOf(msec)));
	}

	Object seekLock = new Object();
	int mostRecentSeek = -1;
	
	private boolean isSeekValid(long msec)
	{
		synchronized(seekLock)
		{
			return msec == mostRecentSeek;
		}
	}

	@Override
	public void pause()
	{
		this.setState(14);
		postCommand(new ServiceCommand(MSG_PAUSE, null));
	}
	

	private long position;
	private long duration;
	private Object positionSyncLock = new Object();

	/**
	 * Keeps an offset between the renderer position and uptime for extrapolation. The offset is
	 * replaced only when the new one differs by more than 1 s, so polling jitter does not make the
	 * position jump. Example: 60000 at uptime 1000000 gives -940000; 62100 at uptime 1002000 gives
	 * -939900, only 100 ms apart, so the old offset stays.
	 */
	private void setPosition(long position, long duration)
	{
		long offset = position - SystemClock.uptimeMillis();
		synchronized(this.positionSyncLock)
		{
			long delta = this.playingPositionOffset - offset;
			if(delta < 0)
				delta = -delta;
			
			if(delta > 1000)
			{
				this.playingPositionOffset = offset;				
			}
			
			this.position = position;
			this.duration = duration;
		}
	}

	/**
	 * In states 7 and 15 the position advances with the clock: with offset -940000 at uptime
	 * 1010000 it returns 70000, capped at the duration. Other states return the last polled value.
	 * Negative values become 0.
	 */
	@Override
	public int getCurrentPosition()
	{
		synchronized(positionSyncLock)
		{
			long position;
			if (this.state == 7 || this.state == 15)
			{
				position = SystemClock.uptimeMillis() + playingPositionOffset;
				if(position > this.duration)
				{
					position = this.duration;
				}
			}
			else
			{
				position = this.position;
				
			}
			
			if(position < 0)
			{
				position = 0;				
			}
			
			return (int) position;
		}
	}

	@Override
	public int getDuration()
	{
		synchronized(positionSyncLock)
		{
			int duration = (int) this.duration;
			if (duration < 0)
				duration = 0;
			return duration;
		}
	}

	IMediaPlayer.StateChangedListener stateChangedListener;
	boolean released;

	/**
	 * A new listener immediately gets the last reported state and, once a volume has been
	 * received, the volume.
	 */
	@Override
	public void setOnStateChangedListener(IMediaPlayer.StateChangedListener l)
	{
		this.stateChangedListener = l;
		if (stateChangedListener != null)
		{
			stateChangedListener.onStateChanged(visibleState);
			if (hasVolume)
			{
				stateChangedListener.onVolumeChanged(AudioManager.STREAM_MUSIC, isMuted, volume, maxVolume);
			}
		}
	}

	@Override
	public void setDatasourceListener(IDatasourceListener datasourceListener)
	{
	}

	@Override
	public void updateForegroundPlayerPosition(long position, long duration)
	{
		
	}

	/**
	 * Tests bit 1 of the last GetCurrentTransportActions result; updateCanSeek stores 1 when that
	 * query fails.
	 */
	@Override
	public boolean canSeek()
	{
		return (actionFlags & 1) != 0;
	}

	int actionFlags;
	boolean canSeek = true;
	
	public void setActionFlags(int actionFlags)
	{
		this.actionFlags = actionFlags;
	}
	
	@Override
	public void setForegroundState(int state)
	{
	}

	@Override
	public int getVolume()
	{
		return volume;
	}

	@Override
	public int getMaxVolume()
	{
		return maxVolume;
	}

	private void setMaxVolume(int maxLevel)
	{
		this.maxVolume = maxLevel;
	}
	
	int volume = -1;
	int maxVolume = 0;
	boolean hasVolume = false;
	private boolean isMuted;
	
	/**
	 * Only real changes reach the listener. hasVolume records that a volume is known, so
	 * setOnStateChangedListener can replay it.
	 */
	final void onVolumeUpdated(boolean muted, int volume, int maxVolume)
	{
		if(this.isMuted != muted || this.volume != volume || this.maxVolume != maxVolume)
		{
			hasVolume = true;
			this.volume = volume;
			this.isMuted = muted;
			this.maxVolume = maxVolume;
			if (stateChangedListener != null)
			{
				stateChangedListener.onVolumeChanged(AudioManager.STREAM_MUSIC, muted, volume, maxVolume);
			}
		}
	}

	/**
	 * The listener is called even when the state is unchanged. While unfocused, 7 is reported as
	 * 15, but visibleState keeps the unmapped value.
	 */
	final void setState(int state)
	{
		if(this.state != state)
		{
			this.state = state;
		}

		if(stateChangedListener != null)
		{
			int stateToFire = state;
			if(!this.hasFocus)
			{
				switch(stateToFire)
				{
					case 7:
						stateToFire = 15;
						break;
				}
			}
			this.visibleState = state;
			stateChangedListener.onStateChanged(stateToFire);
		}
	}

	private int visibleState;
	private int state;
	
	@Override
	public boolean hasFocus()
	{
		return hasFocus;
	}
	/**
	 * Re-fires the current state so the 7-to-15 mapping follows the new focus.
	 */
	protected void setFocus(boolean value)
	{
		this.hasFocus = value;
		this.setState(this.state);
	}
	
	protected void onSeekComplete()
	{
		if (stateChangedListener != null)
		{
			stateChangedListener.onSeekComplete();
		}
	}

	/**
	 * The listener may switch to another format; if it does not, the state becomes 6.
	 */
	protected void tryNextFormat()
	{
		boolean handled = false;
		if(this.stateChangedListener != null)
		{
			handled = stateChangedListener.tryNextAudioFormat();
		}
		
		if(!handled)
		{
			this.setState(6);
		}		
	}

	protected void onFormatNotSupported()
	{
		String message = this.getContext().getString(R.string.format_not_supported_error);
		onError(message);
		this.setState(6);
	}

	protected void onError(String error)
	{
		if (stateChangedListener != null)
		{
			stateChangedListener.onError(error);
		}
	}

	public String currentUri;

	/**
	 * Focus returns because the renderer moved onto the track this player queued. The stored
	 * metadata and URI change only when a listener is set.
	 */
	protected void onNextTrackStarted(TrackMetadata trackMetadata, String uri)
	{
		setFocus(true);
		if (stateChangedListener != null)
		{
			metadata = trackMetadata;
			currentUri = uri;			
			stateChangedListener.onMetadataChanged(trackMetadata);
			stateChangedListener.onNextTrackStarted(trackMetadata);
		}
	}
	protected void setMetadata(TrackMetadata trackMetadata)
	{
		if(stateChangedListener != null)
		{
			stateChangedListener.onMetadataChanged(trackMetadata);
		}
	}
	
	/**
	 * Assumes focus without contacting the renderer and reports state 2.
	 */
	@Override
	public void gotoIdleState()
	{
		stopNoStatusChange();
		this.hasFocus = true;
		this.setState(2);
	}
	
	/**
	 * Only audio items are queued for gapless playback, and only they return true. A null track
	 * queues an empty array, which clears the thread's pending next track without sending anything
	 * to the renderer.
	 */
	@Override
	public boolean setNextDatasource(Context context, TrackMetadata trackMetadata,
			MediaResource initialResource,
			boolean isActiveMediaSource)
	{
		if(trackMetadata == null)
		{
			postCommand(new ServiceCommand(MSG_SET_NEXT_DATASOURCE, new Object [2]));
		}
		else if(MediaItem.getMediaItemTypeFromContentType(trackMetadata.getUpnpClass()) == MediaItem.AUDIO_ITEM_TYPE)
		{
			postCommand(new ServiceCommand(MSG_SET_NEXT_DATASOURCE,
					new Object [] { trackMetadata, trackMetadata.getResources() }));
			return true;
		}
		return false;
	}
	
	/**
	 * The listener sees the new value at once (with a maximum of 100, 40 becomes 41). The thread
	 * then writes whatever volume is current when it reaches the command.
	 */
	@Override
	public void volumeUp(Context context)
	{
		if(volume < maxVolume)
		{
			onVolumeUpdated(isMuted, volume + 1, maxVolume);
			postCommand(new ServiceCommand(MSG_WRITE_CURRENT_VOLUME, null));
		}
	}
	
	@Override
	public void volumeDown(Context context)
	{
		if(volume > 0)
		{
			onVolumeUpdated(isMuted, volume - 1, maxVolume);
			postCommand(new ServiceCommand(MSG_WRITE_CURRENT_VOLUME, null));
		}
	}
	
	@Override
	public void setVolume(int volume)
	{
		if(volume != this.volume)
		{
			onVolumeUpdated(isMuted, volume, maxVolume);
			postCommand(new ServiceCommand(MSG_WRITE_CURRENT_VOLUME, null));
		}
	}

	/**
	 * Toggling uses the service thread's mute flag, which holds the value last read from or sent
	 * to the renderer.
	 */
	@Override
	public void toggleMute(Context context)
	{
		postCommand(new ServiceCommand(MSG_TOGGLE_MUTE, null));
	}

	@Override
	public void setMute(Context context, boolean isMuted)
	{
		postCommand(new ServiceCommand(MSG_SET_MUTE, Boolean.valueOf(isMuted)));
	}

	@Override
	public void joystickChange(float pitch, float roll)
	{
	}
}
