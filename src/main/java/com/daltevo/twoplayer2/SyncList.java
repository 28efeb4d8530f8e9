/*
 * Holds the top-level device entries of a sync selection tree and turns it into, and back from, an
 * XML file in the app's private "Sync" directory. Loading runs a StructuredSaxParserDriver through
 * a chain of parsers: FilePickerListDocumentParser takes the root element, SyncListSaxParser
 * collects "device" elements, and SyncListEntry's parser builds the nested "entry" elements.
 * Saving writes only selected devices and, inside partly selected containers, only the children
 * that differ from the container's include-new setting.
 */
package com.daltevo.twoplayer2;

import android.content.Context;

import com.daltevo.common.Utility;
import com.daltevo.media.MediaItem;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.upnp.XmlHelpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SyncList {
	SyncList(ArrayList<SyncListEntry> rootNodes) {
		this.rootNodes = rootNodes;
	}
	
	private ArrayList<SyncListEntry> rootNodes;
	
	public ArrayList<SyncListEntry> getRootNodes() {
		return rootNodes;
	}
	
	/**
	 * Reads the main sync list file, not the temporary one.
	 */
	public static SyncList load(Context context) throws FileNotFoundException, SAXException {
		return load(getFile(context));
	}
	
	public static SyncList load(File file) throws FileNotFoundException, SAXException {
		InputStream inputStream = new FileInputStream(file);
		return load(inputStream);
	}
	
	public static SyncList load(InputStream inputStream) throws SAXException {
        StructuredSaxParserDriver parserDriver = new StructuredSaxParserDriver();
        FilePickerListDocumentParser parser = new FilePickerListDocumentParser();
        // The cast holds because the document parser's result is the list that SyncListSaxParser
        // sets as its result.
        ArrayList<SyncListEntry> result = (ArrayList<SyncListEntry>) parserDriver.parse(inputStream, parser);
        return new SyncList(result);
	}
	
	public void save(OutputStream outputStream) throws IOException {
		// Writes UTF-8 so the bytes match the encoding named in the XML declaration. Closing the
		// writer also closes the caller's stream.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Utility.getUtf8Charset()));
		writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		writer.write("<syncList xmlns='urn:schemas-daltevo-com:syncList-1-0'>\n");
		for (SyncListEntry rootNode : rootNodes) {
			// Devices with nothing selected are left out, so a reloaded list contains only
			// selected devices.
			if (rootNode.getSelectionState() != SyncListEntry.SELECTION_STATE_NONE) {
				writeSyncListEntry(writer, "device", rootNode);
			}
		}
		writer.write("</syncList>\n");
		writer.flush();
		writer.close();
	}
	
	/**
	 * Writes one element with the deviceID, contentType, nodeID, title and selection attributes,
	 * and recurses into children with the tag "entry". Message items are skipped entirely.
	 */
	private void writeSyncListEntry(Writer writer, String xmlTag, SyncListEntry entry) throws IOException {
		int mediaItemType = entry.getMediaItemType();
		if (mediaItemType == MediaItem.MESSAGE_ITEM_TYPE) return;
		writer.write("<");
		writer.write(xmlTag);
		writer.write(" deviceID=");
		XmlHelpers.encodeXmlAttribute(writer, entry.getDeviceID());
		writer.write(" contentType=");
		XmlHelpers.encodeXmlAttribute(writer, entry.getDidlContentType());
		writer.write(" nodeID=");
		XmlHelpers.encodeXmlAttribute(writer, entry.getNodeID());
		writer.write(" title=");
		XmlHelpers.encodeXmlAttribute(writer, entry.getText());
		boolean newItemsIncluded = false;
		// Only containers carry includeNew. For any other item, newItemsIncluded stays false.
		if (mediaItemType == MediaItem.CONTAINER_ITEM_TYPE) {
			newItemsIncluded = entry.isNewItemsIncluded();
			writer.write(" includeNew=");
			XmlHelpers.encodeXmlAttribute(writer, newItemsIncluded ? "true" : "false");
		}
		writer.write(" selection=");
		String selectionState = "none";
		switch (entry.getSelectionState()) {
		case SyncListEntry.SELECTION_STATE_ALL:
			selectionState = "all";
			break;
		case SyncListEntry.SELECTION_STATE_SOME:
			selectionState = "some";
			break;
		default:
			selectionState = "none";
			break;
		}
		XmlHelpers.encodeXmlAttribute(writer, selectionState);
		// Only a partly selected container gets child elements. Every other entry self-closes,
		// because "all" or "none" already describes its whole subtree.
		if (mediaItemType == MediaItem.CONTAINER_ITEM_TYPE && entry.getSelectionState() == SyncListEntry.SELECTION_STATE_SOME) {
			writer.write(" >\n");
			// A child is written when its state differs from what includeNew implies. For example,
			// with includeNew false and children A=all, B=none, C=some, A and C are written and B
			// is left out.
			for (SyncListEntry child : entry.children) {
				boolean writeChild = false;
				switch(child.getSelectionState()) {
				case SyncListEntry.SELECTION_STATE_SOME:
					writeChild = true;
					break;
				case SyncListEntry.SELECTION_STATE_NONE:
					writeChild = newItemsIncluded;
					break;
				case SyncListEntry.SELECTION_STATE_ALL:
					writeChild = !newItemsIncluded;
					break;
				}
				if (writeChild) {
					writeSyncListEntry(writer, "entry", child);
				}
			}
			writer.write("</");
			writer.write(xmlTag);
			writer.write(">\n");
		}
		else {
			writer.write(" />\n");
		}
	}
	
	/**
	 * Shares the private "Sync" directory with getFile but uses a separate file name.
	 */
	public static File getTemporaryFile(Context context) {
		File folder = context.getDir("Sync", Context.MODE_PRIVATE);
		return new File(folder, "temporarySyncList.xml");
	}
	
	public static File getFile(Context context) {
		File folder = context.getDir("Sync", Context.MODE_PRIVATE);
		return new File(folder, "syncList.xml");
	}
	
	/**
	 * Accepts the document's root element under any name and hands its content to a
	 * SyncListSaxParser. That parser's list becomes the document result.
	 */
	public static class FilePickerListDocumentParser extends StructuredSaxParser {

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			push(new SyncListSaxParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
			setResult(result);
		}
	}
	
	/**
	 * Collects top-level entries. Only "device" children are accepted, and other element names are
	 * rejected.
	 */
	public static class SyncListSaxParser extends StructuredSaxParser {

		ArrayList<SyncListEntry> result = new ArrayList<SyncListEntry>();

		public SyncListSaxParser() {
			setResult(result);
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			boolean result = false;
			if ("device".equals(localName)) {
				push(new SyncListEntry.SyncListEntrySaxParser(attributes));
				result = true;
			}
			return result;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
			if ("device".equals(localName)) {
				SyncListEntry entry = (SyncListEntry) result;
				// Resets the indent of the device to 0, and of each descendant to one more than
				// its parent.
				entry.updateIndentLevels(0);
				this.result.add(entry);
			}
		}
	}
}
