/*
 * Holds one SCPD action argument and the SAX handlers that build it, in the same shape as the
 * action parsers. SaxArrayParser collects one object per argument element into an array. SaxParser
 * reads the name, direction and relatedStateVariable text children into the fields.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdActionArgument {
	public String name;
	public UpnpScpdActionArgumentDirection direction;
	public String relatedStateVariable;
	public boolean isDidl;


	public static class SaxArrayParser extends StructuredSaxParser {
		ArrayList<UpnpScpdActionArgument> listResult = new ArrayList<UpnpScpdActionArgument>(10) ;

		@Override
		public boolean startChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName,
				Attributes attributes) throws SAXException {
			boolean handled = false;
			if( localName.equals("argument") ) {
				handled = true;
				this.push(new SaxParser());
			}
			return handled;
		}

		@Override
		public void endChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName, Object result) throws SAXException {
			if( localName.equals("argument") ) {
				listResult.add((UpnpScpdActionArgument)result);
			}
		}
		@Override
		public void endElement() {
			// As with actions, an empty argumentList gives an empty array rather than null.
			UpnpScpdActionArgument[] a = new UpnpScpdActionArgument[ listResult.size()];
			a = listResult.toArray( a );
			this.setResult( a );
		}
	}

	public static class SaxParser extends StructuredSaxParser {
		private UpnpScpdActionArgument myResult;

		public SaxParser() {
			myResult = new UpnpScpdActionArgument();
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName,
				Attributes attributes) throws SAXException {
			boolean handled = true;
			if (localName.equals("name")
					|| localName.equals("direction")
					|| localName.equals("relatedStateVariable")
					|| localName.equals("relatedStateVariable")
					) {
				push(new StructuredSaxTextParser());
			}
			else
				handled = false;
			return handled;
		}

		@Override
		public void endChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName, java.lang.Object result)
				throws SAXException {
			if (localName.equals("name")) {
				myResult.name = (String) result;
			}
			else if (localName.equals("direction")) {
				// Only the exact text "out" yields Out; anything else, such as "OUT" or "out" with
				// surrounding whitespace, becomes In, and a missing direction element leaves the
				// field null.
				myResult.direction = ((String)result).equals("out")
						? UpnpScpdActionArgumentDirection.Out
				        : UpnpScpdActionArgumentDirection.In;
			}
			else if (localName.equals("relatedStateVariable")) {
				// The state variable name is trimmed, while name is stored exactly as read.
				myResult.relatedStateVariable = ((String)result).trim();
			}
		}
	}
}
