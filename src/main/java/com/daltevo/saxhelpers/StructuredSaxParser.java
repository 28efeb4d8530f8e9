package com.daltevo.saxhelpers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses one element. The driver keeps a stack of these: a parser that handles a child pushes the
 * child's parser in startChildElement, and receives the child's result in endChildElement.
 */
public abstract class StructuredSaxParser
{
	StructuredSaxParserDriver driver;
	private Object result;
	private StringBuilder text;

	public StructuredSaxParser()
	{
	}

	public StructuredSaxParser(StructuredSaxParser parent)
	{
		this.driver = parent.driver;
	}

	/**
	 * Returns true when a child parser was pushed; false skips the child's whole subtree.
	 */
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		return false;
	}

	public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
	{
	}

	/**
	 * Called at the element's end tag, before the parent's endChildElement.
	 */
	public void endElement() throws SAXException
	{
	}

	protected void push(StructuredSaxParser child)
	{
		driver.push(child);
	}

	protected void setResult(Object value)
	{
		result = value;
	}

	public Object getResult()
	{
		return result;
	}

	void appendText(char[] ch, int start, int length)
	{
		if (text == null)
			text = new StringBuilder(length);
		text.append(ch, start, length);
	}

	/**
	 * The element's own character data, untrimmed; "" when there is none.
	 */
	protected String getText()
	{
		return text == null ? "" : text.toString();
	}

	protected String getAtom(String value)
	{
		return value == null ? null : value.intern();
	}

	/**
	 * An empty namespace means the attribute has no namespace. Returns null if it is absent.
	 */
	protected String getStringAttribute(Attributes attributes, String namespace, String localName)
	{
		return attributes.getValue(namespace, localName);
	}

	protected int getIntAttribute(Attributes attributes, String namespace, String localName, int defaultValue)
	{
		try
		{
			return Integer.parseInt(attributes.getValue(namespace, localName).trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	protected long getLongAttribute(Attributes attributes, String namespace, String localName, long defaultValue)
	{
		try
		{
			return Long.parseLong(attributes.getValue(namespace, localName).trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
}
