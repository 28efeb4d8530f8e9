/*
 * Parses a SOAP action body against a prepared action description. parse first copies the action's
 * In arguments, in order, into a parallel array. It then drives a chain of LevelParser instances
 * down through Envelope and Body to the first element inside the Body. Each child of that element
 * is read as text and converted by the matching argument's FromString into the same slot of
 * inputArguments. The action element's own name is not checked; soapAction always comes from the
 * description.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SOAP action request received by a hosted service: Envelope/Body/action, whose children are
 * the In arguments, matched by local name.
 */
public class UpnpSoapRequest
{
	private static final String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

	private String soapAction;
	private Object[] inputArguments;
	private PreparedScpdArgument[] inArguments;
	private boolean actionFound;

	public String getSoapAction()
	{
		return soapAction;
	}

	/**
	 * One value per In argument, in SCPD order, converted to its data type; null if absent.
	 */
	public Object[] getInputArguments()
	{
		return inputArguments;
	}

	public static UpnpSoapRequest parse(PreparedScpdAction action, String soapXml) throws SAXException
	{
		UpnpSoapRequest result = new UpnpSoapRequest();
		result.soapAction = action.getName();
		// Two passes: count the In arguments to size both arrays, then fill them, so index i in
		// inArguments and inputArguments refers to the same argument.
		int count = 0;
		for (PreparedScpdArgument argument : action.getArguments())
			if (argument.direction == UpnpScpdActionArgumentDirection.In)
				count++;
		result.inArguments = new PreparedScpdArgument[count];
		result.inputArguments = new Object[count];
		count = 0;
		for (PreparedScpdArgument argument : action.getArguments())
			if (argument.direction == UpnpScpdActionArgumentDirection.In)
				result.inArguments[count++] = argument;

		// LevelParser is an inner class, so every level, however deep, writes into this result's
		// fields.
		new StructuredSaxParserDriver().parse(soapXml, result.new LevelParser(0));
		// A document without an Envelope and Body in the SOAP namespace never reaches level 2, so
		// it also fails here.
		if (!result.actionFound)
			throw new SAXException("No action element in SOAP body.");
		return result;
	}

	/**
	 * Level 0 is the document, 1 the Envelope, 2 the Body and 3 the action element.
	 */
	private class LevelParser extends StructuredSaxParser
	{
		private int level;

		LevelParser(int level)
		{
			this.level = level;
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Both the namespace and the local name must match; at any level, an element that
			// fails the test is declined rather than descended into.
			if (level == 0 && !(localName.equals("Envelope") && uri.equals(SOAP_ENVELOPE_NAMESPACE)))
				return false;
			if (level == 1 && !(localName.equals("Body") && uri.equals(SOAP_ENVELOPE_NAMESPACE)))
				return false;
			if (level == 2)
			{
				// Only the first element inside Body is taken as the action; later siblings are
				// declined.
				if (actionFound)
					return false;
				actionFound = true;
			}
			// The action element's children are taken as text values.
			push(level == 3 ? new StructuredSaxTextParser() : new LevelParser(level + 1));
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
		{
			if (level != 3)
				return;
			for (int i = 0; i < inArguments.length; i++)
			{
				// Matched by exact local name. An element naming no In argument is ignored, and if
				// an argument appears twice the later value overwrites the earlier one.
				if (inArguments[i].name.equals(localName))
				{
					try
					{
						inputArguments[i] = inArguments[i].FromString((String) result);
					}
					catch (Exception e)
					{
						// Any conversion failure, checked or runtime, becomes a SAXException
						// naming the argument, which parse lets propagate.
						throw new SAXException("Invalid value for argument " + localName + ".", e);
					}
				}
			}
		}
	}
}
