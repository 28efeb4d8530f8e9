/*
 * Two parse paths build the same list of DidlObjects from DIDL-Lite item and container elements.
 * parse runs the SAX driver with SaxParser as the root parser, and parseFast walks a
 * FastXmlReader. Other children of the root are skipped on both paths.
 */
package com.daltevo.twoplayer.didl;

import com.daltevo.saxhelpers.StructuredSaxDocumentParser;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.upnp.FastXmlReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A parsed DIDL-Lite document: its items and containers in document order.
 */
public class Didl
{
	/**
	 * The SAX path compares namespaces by exact string match.
	 */
	static final String DIDL_NAMESPACE = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";

	ArrayList<DidlObject> items = new ArrayList<DidlObject>();

	public ArrayList<DidlObject> getItems()
	{
		return items;
	}

	public static boolean isDidlNamespace(String uri)
	{
		return DIDL_NAMESPACE.equals(uri);
	}

	public static Didl parse(String xml) throws SAXException
	{
		return (Didl) new StructuredSaxParserDriver().parse(xml, new StructuredSaxDocumentParser(new SaxParser()));
	}

	/**
	 * Pull-parser path, used on a SOAP reply's Result text.
	 */
	public static Didl parseFast(Reader reader) throws IOException, FastXmlReader.FastXmlException
	{
		FastXmlReader xml = new FastXmlReader(reader);
		Didl result = new Didl();
		// Input with no start element gives an empty Didl.
		if (xml.readStartElement() == null)
			return result;
		for (;;)
		{
			FastXmlReader.ElementDescription child = xml.readStartElement();
			if (child == null)
				break;
			// Names are matched without their namespace here, unlike the SAX path, which also
			// requires the DIDL namespace.
			if (child.getElementName().equals("item"))
				result.items.add(DidlItem.parse(xml, child));
			else if (child.getElementName().equals("container"))
				result.items.add(DidlContainer.parse(xml, child));
			// Each child's end tag is read here, whether or not the child was parsed.
			xml.readEndElement();
		}
		// Reads the root element's end tag.
		xml.readEndElement();
		return result;
	}

	private static class SaxParser extends StructuredSaxParser
	{
		/**
		 * Set as the result in the constructor, so the document parser receives it at the root's
		 * end even though this class never calls setResult again.
		 */
		Didl myResult = new Didl();

		SaxParser()
		{
			setResult(myResult);
		}

		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			if (!isDidlNamespace(uri))
				return false;
			if (localName.equals("item"))
				push(new DidlItem.SaxParser(attributes));
			else if (localName.equals("container"))
				push(new DidlContainer.SaxParser(attributes));
			else
				return false;
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String name, Object parsedObject) throws SAXException
		{
			// Only item and container children are accepted, so only their results arrive here, in
			// document order.
			myResult.items.add((DidlObject) parsedObject);
		}
	}
}
