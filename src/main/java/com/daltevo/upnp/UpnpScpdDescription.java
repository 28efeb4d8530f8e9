/*
 * Loads an SCPD service description from a URL, a stream or a string and parses it with a stack of
 * SAX handlers. SaxDocumentParser expects an scpd root, whose SaxParser hands specVersion,
 * actionList and serviceStateTable to their own parsers and stores the results. Every Load
 * overload calls prepare before returning, which builds a PreparedScpdDescription once.
 * getStateVariable and supportsAction rely on it, so an instance must be prepared before they are
 * called. Any failure while loading is reported as an UpnpException.
 */
package com.daltevo.upnp;

import com.daltevo.common.Log;
import com.daltevo.common.TwoPlayerHttpClient;
import com.daltevo.common.Utility;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdDescription {

	UpnpSpecVersion specVersion;
	UpnpScpdAction[] actions;
	UpnpScpdStateVariable[] stateVariables;
	
	/**
	 * Null until prepare runs; Load sets it, but an instance made directly by SaxParser has none.
	 */
	private PreparedScpdDescription preparedScpdDescription;

	public static UpnpScpdDescription Load(URL location) throws UpnpException {
		HttpClient httpClient = null;
		try {
			StructuredSaxParserDriver saxParser = new StructuredSaxParserDriver();

			StructuredSaxParser docParser = new SaxDocumentParser();

			// The client is shut down in the finally block whether or not the fetch succeeds.
			httpClient = TwoPlayerHttpClient.create(3000, 15000);
			Log.debug("Fetching service description for %1$s", location.toString());
			HttpGet request = new HttpGet( location.toString() );
			request.addHeader( "USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString() );
			HttpResponse response = httpClient.execute(request);
			// Any status other than 200 is turned into an exception and reported below as an
			// invalid description.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception (String.format("Http error %d - %s"
						, response.getStatusLine().getStatusCode()
						, response.getStatusLine().getReasonPhrase() ));
			}
			HttpEntity entity = response.getEntity();
			InputStream inStream = entity.getContent();
			String info;
			try {
				// The body is read fully into a string before parsing, so the stream is closed
				// even if parsing later fails.
				info = Utility.StreamToString(inStream);
			}
			finally {
				inStream.close();
			}
			if (Log.getIsLogWriterEnabled() ) {
				Log.io("serviceDescription", location.toString(), info);
			}

			// An XML declaration must be the very first text of a document, so a body starting
			// with a space is trimmed; other leading characters such as a newline or tab are left
			// in place.
			if (info.length() != 0 && info.charAt(0) == ' ')
				info = info.trim();
			try {
				UpnpScpdDescription result =  (UpnpScpdDescription) saxParser.parse(info, docParser);
				Log.debug("Service description parsed: " + location.toString());
				result.prepare();
				return result;
			} catch (Exception e) {
				// Parse errors are logged here and rethrown so the outer handler wraps them with
				// the URL.
				Log.error( "Unexpected error parsing device description.", e );
				throw e;
			}
		}
		catch (Exception e) {
			// Every failure, from the HTTP request to parsing, leaves as an UpnpException naming
			// the location.
			throw new UpnpException("Invalid service description:  " + location.toString() + ' ' + Utility.getExceptionMessage(e) );
		}
		finally {
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

	}

	public static UpnpScpdDescription Load(InputStream inStream ) throws UpnpException  {
		try {
			StructuredSaxParserDriver saxParser = new StructuredSaxParserDriver();

			StructuredSaxParser docParser = new SaxDocumentParser();

			// Unlike the URL overload, no leading-space trim happens before parsing.
			UpnpScpdDescription result = (UpnpScpdDescription) saxParser.parse(inStream, docParser);
			result.prepare();
			return result;
		}
		catch (Exception e) {
			throw new UpnpException("Invalid service description. " + Utility.getExceptionMessage( e) );
		}
	}


	public static UpnpScpdDescription Load(String info) throws UpnpException {
		try {
			StructuredSaxParserDriver saxParser = new StructuredSaxParserDriver();

			StructuredSaxParser docParser = new SaxDocumentParser();

			UpnpScpdDescription r = (UpnpScpdDescription) saxParser.parse(info, docParser);
			r.prepare();
			return r;
		}
		catch (Exception e) {
			throw new UpnpException("Invalid service description. " + Utility.getExceptionMessage(e) );
		}
	}

	/**
	 * Only an scpd element is handled at the root; its parsed result becomes the document result.
	 */
	public static class SaxDocumentParser extends StructuredSaxParser {

		@Override
		public boolean startChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName,
				Attributes attributes) throws SAXException {
			boolean handled = false;
			if( localName.equals("scpd") ) {
				handled = true;
				this.push(new SaxParser());
			}
			return handled;
		}

		@Override
		public void endChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName, java.lang.Object result)
				throws SAXException {
			if (localName.equals("scpd")) {
				this.setResult(result);
			} 
		}
	}
	public static class SaxParser extends StructuredSaxParser {
		UpnpScpdDescription myResult = new UpnpScpdDescription();

		public SaxParser() {
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName,
				Attributes attributes) throws SAXException {
			// Other children return false; a description without an actionList or
			// serviceStateTable leaves that array null.
			boolean handled = true;
			if (localName.equals("specVersion")) {
				push(new UpnpSpecVersion.SaxParser());
			} else if (localName.equals("actionList")) {
				this.push(new UpnpScpdAction.SaxArrayParser());
			} else if (localName.equals("serviceStateTable")) {
				this.push(new UpnpScpdStateVariable.SaxArrayParser());
			}
			else
				handled = false;
			return handled;
		}

		@Override
		public void endChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName, java.lang.Object result)
				throws SAXException {
			if (localName.equals("specVersion")) {
				myResult.specVersion = (com.daltevo.upnp.UpnpSpecVersion) result;
			} else if (localName.equals("actionList")) {
				myResult.actions = (com.daltevo.upnp.UpnpScpdAction[]) result;
			} else if (localName.equals("serviceStateTable")) {
				myResult.stateVariables = (UpnpScpdStateVariable[]) result;
			}
		}
	}
	
	/**
	 * Idempotent: a second call keeps the existing prepared description.
	 */
	public void prepare() {
		if (this.preparedScpdDescription == null)
			this.preparedScpdDescription = new PreparedScpdDescription( this);
	}

	public UpnpSpecVersion getSpecVersion() {
		return specVersion;
	}

	/**
	 * Searches the raw actions array by exact name and returns null when there is no action list
	 * or no match; it works without prepare.
	 */
	public UpnpScpdAction getAction(String soapActionName) {
		if (actions == null)
			return null;
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].name.equals(soapActionName)) {
				return actions[i];
			}
		}
		return null;
	}

	/**
	 * Depends on prepare having run; it does not check for null.
	 */
	public UpnpScpdStateVariable getStateVariable(String name) {
		return preparedScpdDescription.getStateVariable( name );
	}

	/**
	 * Unlike getStateVariable and supportsAction, returns null when the description has not been
	 * prepared.
	 */
	public PreparedScpdAction getPreparedAction(String actionName) {
		return this.preparedScpdDescription == null ? null : this.preparedScpdDescription.getAction( actionName);
	}

	public boolean supportsAction(String actionName) {
		return this.preparedScpdDescription.supportsAction( actionName);
	}
}
