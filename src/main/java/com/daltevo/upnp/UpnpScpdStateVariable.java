/*
 * Holds one SCPD state variable, and the SAX handlers that build these variables from a service
 * state table. SaxArrayParser pushes a SaxParser for each stateVariable child. That parser pushes
 * a text parser for name and dataType and a RangeParser for allowedValueRange, then stores each
 * child's result in endChildElement. Each handler registers its own result object with setResult,
 * and its children fill that object in place. Children not listed make startChildElement return
 * false.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A state variable parsed from an SCPD serviceStateTable element.
 */
public class UpnpScpdStateVariable
{
	public String name;
	public UpnpScpdDataType dataType = UpnpScpdDataType.UnknownType;
	public boolean sendEvents;
	public AllowedValueRange allowedValueRange;

	public static class AllowedValueRange
	{
		public String minimum;
		public String maximum;
		public String step;
	}

	/**
	 * Indexed in step with UpnpScpdDataType: the name at index i maps to the constant at ordinal i
	 * + 1, so inserting or reordering on either side shifts every later mapping.
	 */
	private static final String[] dataTypeNames = {
		"string", "ui1", "ui2", "ui4", "i1", "i2", "i4", "int", "r4", "r8", "number", "fixed.14.4", "float", "char",
		"date", "dateTime", "dateTime.tz", "time", "time.tz", "boolean", "bin.base64", "bin.hex", "uri", "uuid" };

	/**
	 * Names in the order of UpnpScpdDataType after UnknownType; any other name gives UnknownType.
	 */
	static UpnpScpdDataType parseDataType(String name)
	{
		// Exact, case-sensitive linear search, so a null name matches nothing. For example, "ui4"
		// sits at index 3 and yields values()[4].
		for (int i = 0; i < dataTypeNames.length; i++)
		{
			if (dataTypeNames[i].equals(name))
				return UpnpScpdDataType.values()[i + 1];
		}
		return UpnpScpdDataType.UnknownType;
	}

	/**
	 * Gathers every stateVariable child into an array, which is empty when there are none.
	 */
	public static class SaxArrayParser extends StructuredSaxParser
	{
		/**
		 * Collects the variables in document order until endElement turns them into the result
		 * array.
		 */
		ArrayList<UpnpScpdStateVariable> listResult = new ArrayList<UpnpScpdStateVariable>();

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (!localName.equals("stateVariable"))
				return false;
			push(new SaxParser(attributes));
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
		{
			// Only stateVariable children are pushed, each with a SaxParser whose result is an
			// UpnpScpdStateVariable, hence the cast.
			listResult.add((UpnpScpdStateVariable) result);
		}

		@Override
		public void endElement()
		{
			// A sized copy of the list, so the result is typed UpnpScpdStateVariable[] rather than
			// Object[].
			setResult(listResult.toArray(new UpnpScpdStateVariable[listResult.size()]));
		}
	}

	static class SaxParser extends StructuredSaxParser
	{
		UpnpScpdStateVariable myResult = new UpnpScpdStateVariable();

		/**
		 * sendEvents defaults to "yes", as in UPnP 1.0.
		 */
		public SaxParser(Attributes attributes)
		{
			// The object is registered before any child is parsed; the name, dataType and range
			// results are then written into it.
			setResult(myResult);
			// Any attribute value other than exactly "no" leaves sendEvents true, and so does
			// whatever getStringAttribute returns when the attribute is absent.
			myResult.sendEvents = !"no".equals(getStringAttribute(attributes, "", "sendEvents"));
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (localName.equals("name") || localName.equals("dataType"))
				push(new StructuredSaxTextParser());
			else if (localName.equals("allowedValueRange"))
				push(new RangeParser());
			else
				return false;
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
		{
			// Text is trimmed before use. The final branch can only be allowedValueRange, the one
			// other child that startChildElement accepts.
			if (localName.equals("name"))
				myResult.name = ((String) result).trim();
			else if (localName.equals("dataType"))
				myResult.dataType = parseDataType(((String) result).trim());
			else
				myResult.allowedValueRange = (AllowedValueRange) result;
		}
	}

	static class RangeParser extends StructuredSaxParser
	{
		AllowedValueRange myResult = new AllowedValueRange();

		public RangeParser()
		{
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Every child of allowedValueRange is read as text, unknown ones included;
			// endChildElement then drops those that are not minimum, maximum or step.
			push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
		{
			// Values stay trimmed strings and are not parsed, so a range is kept as written
			// whatever the variable's data type.
			String value = ((String) result).trim();
			if (localName.equals("minimum"))
				myResult.minimum = value;
			else if (localName.equals("maximum"))
				myResult.maximum = value;
			else if (localName.equals("step"))
				myResult.step = value;
		}
	}
}
