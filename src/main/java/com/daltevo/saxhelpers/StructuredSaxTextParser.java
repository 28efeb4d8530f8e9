package com.daltevo.saxhelpers;

import org.xml.sax.SAXException;

/**
 * Result is the element's text as a String ("" when empty). Child elements are skipped.
 */
public class StructuredSaxTextParser extends StructuredSaxParser
{
	public StructuredSaxTextParser()
	{
	}

	@Override
	public void endElement() throws SAXException
	{
		setResult(getText());
	}
}
