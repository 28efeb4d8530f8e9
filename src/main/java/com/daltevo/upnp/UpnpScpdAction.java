/*
 * Holds one SCPD action, its name and argument list, and supplies the SAX handlers that build it.
 * SaxArrayParser pushes a SaxParser for each action element and gathers the finished objects into
 * an array when the list ends. SaxParser takes the name from a text child and the arguments from
 * UpnpScpdActionArgument.SaxArrayParser.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdAction {
	public String name;
	public UpnpScpdActionArgument[] arguments;

	/**
	 * Linear search by exact, case-sensitive name; returns null when there is no argument list or
	 * no match.
	 */
	public  UpnpScpdActionArgument getArgument(String name) {
		if (arguments == null)
			return null;
		for( UpnpScpdActionArgument arg : arguments) {
			if (arg.name.equals(name))
				return arg;
		}
		return null;
	}

	public static class SaxArrayParser extends StructuredSaxParser {
		ArrayList<UpnpScpdAction> listResult = new ArrayList<UpnpScpdAction>(40) ;

		@Override
		public boolean startChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName,
				Attributes attributes) throws SAXException {
			boolean handled = false;
			if( localName.equals("action") ) {
				handled = true;
				this.push(new SaxParser());
			}
			return handled;
		}

		@Override
		public void endChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName, Object result) throws SAXException {
			if( localName.equals("action") ) {
				listResult.add((UpnpScpdAction)result);
			}
		}
		@Override
		public void endElement() {
			// With no action children the result is an empty array, not null.
			UpnpScpdAction[] a = new UpnpScpdAction[ listResult.size()];
			a = listResult.toArray( a );
			this.setResult( a );
		}
	}

	public static class SaxParser extends StructuredSaxParser {
		private UpnpScpdAction myResult;

		public SaxParser() {
			myResult = new UpnpScpdAction();
			// The result object is registered up front and then filled in place as its child
			// elements end.
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName,
				Attributes attributes) throws SAXException {
			boolean handled = true;
			if (localName.equals("name")) {
				push(new StructuredSaxTextParser());
			}
			else if (localName.equals("argumentList")) {
				this.push(new UpnpScpdActionArgument.SaxArrayParser());
			}
			else
				handled = false;
			// Children other than name and argumentList return false and are not parsed by this
			// handler.
			return handled;
		}

		@Override
		public void endChildElement(java.lang.String uri,
				java.lang.String localName, java.lang.String qName, java.lang.Object result)
				throws SAXException {
			if (localName.equals("name")) {
				myResult.name = (String) result;
			}
			else if( localName.equals("argumentList") ) {
				myResult.arguments = (UpnpScpdActionArgument[])result;
			}
		}
	}
}
