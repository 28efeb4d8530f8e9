package com.daltevo.saxhelpers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Document parser that hands the root element, whatever its name, to rootParser and takes its
 * result.
 */
public class StructuredSaxDocumentParser extends StructuredSaxParser
{
	private StructuredSaxParser rootParser;

	public StructuredSaxDocumentParser(StructuredSaxParser rootParser)
	{
		this.rootParser = rootParser;
	}

	@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		push(rootParser);
		return true;
	}

	@Override
	public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
	{
		setResult(result);
	}
}
