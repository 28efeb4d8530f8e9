/*
 * parse resets the stack, pushes the document parser and runs a SAX parse with this object as
 * handler. startElement asks the top parser whether it takes the child. endElement pops the
 * finished parser, runs its endElement and hands its result to the parser below, and characters
 * feed the top parser's text. Elements no parser takes are counted in skipDepth instead of pushed,
 * so their subtrees and text are ignored. The stack and skipDepth are per-instance, so one driver
 * runs one parse at a time.
 */
package com.daltevo.saxhelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs a namespace-aware SAX parse over a stack of StructuredSaxParsers. The document parser
 * passed to parse sits at the bottom and gets the root element as its child.
 */
public class StructuredSaxParserDriver extends DefaultHandler
{
	/**
	 * The document parser sits at index 0, and each accepted element adds exactly one parser above
	 * it.
	 */
	private ArrayList<StructuredSaxParser> stack = new ArrayList<StructuredSaxParser>();
	// Depth inside a subtree that no parser handles.
	private int skipDepth;

	public Object parse(InputStream stream, StructuredSaxParser documentParser) throws SAXException
	{
		return parse(new InputSource(stream), documentParser);
	}

	public Object parse(String xml, StructuredSaxParser documentParser) throws SAXException
	{
		return parse(new InputSource(new StringReader(xml)), documentParser);
	}

	private Object parse(InputSource source, StructuredSaxParser documentParser) throws SAXException
	{
		// Reset so a driver reused after a failed parse starts clean.
		stack.clear();
		skipDepth = 0;
		push(documentParser);
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(source, this);
		}
		catch (IOException e)
		{
			// Wrapped so callers only have to handle SAXException.
			throw new SAXException(e);
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
		// The document parser sets this, for example from its root child's result.
		return documentParser.getResult();
	}

	void push(StructuredSaxParser parser)
	{
		// Setting the driver here lets parsers built without a parent still push children.
		parser.driver = this;
		stack.add(parser);
	}

	private StructuredSaxParser top()
	{
		return stack.get(stack.size() - 1);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Once skipping, nested starts are counted without asking anyone. Example: the top
		// declines <x><y/></x>, so x's start gives 1, y's start 2, y's end 1 and x's end 0.
		if (skipDepth > 0 || !top().startChildElement(uri, localName, qName, attributes))
			skipDepth++;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (skipDepth > 0)
		{
			skipDepth--;
			return;
		}
		// When not skipping, the top parser is the one pushed for this element, because a true
		// startChildElement must push exactly one.
		StructuredSaxParser child = top();
		child.endElement();
		stack.remove(stack.size() - 1);
		// After removal the top is the parent, which receives the child's result.
		top().endChildElement(uri, localName, qName, child.getResult());
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Text goes to the parser of the innermost accepted element, and text inside skipped
		// subtrees is dropped.
		if (skipDepth == 0)
			top().appendText(ch, start, length);
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
	{
		// External entities and DTDs are never loaded; they resolve to empty content.
		return new InputSource(new StringReader(""));
	}
}
