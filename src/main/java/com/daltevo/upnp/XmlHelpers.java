/*
 * Escapes text for XML content and attribute values, with String, StringBuilder and Writer entry
 * points that all end in the same character loop.
 */
package com.daltevo.upnp;

import java.io.IOException;
import java.io.Writer;

/**
 * XML escaping. The attribute forms add the surrounding double quotes; null is written as "".
 */
public class XmlHelpers
{
	public static String encodeXmlText(String value)
	{
		StringBuilder sb = new StringBuilder();
		encodeXmlText(sb, value);
		return sb.toString();
	}

	public static void encodeXmlText(StringBuilder sb, CharSequence value)
	{
		if (value == null)
			return;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Only the ampersand, angle brackets and double quote are replaced; the apostrophe
			// passes through unchanged, and the attribute forms always use double quotes.
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
	}

	public static String encodeXmlAttribute(String value)
	{
		StringBuilder sb = new StringBuilder();
		encodeXmlAttribute(sb, value);
		return sb.toString();
	}

	public static void encodeXmlAttribute(StringBuilder sb, String value)
	{
		sb.append('"');
		encodeXmlText(sb, value);
		sb.append('"');
	}

	public static void encodeXmlAttribute(Writer writer, String value) throws IOException
	{
		// Builds the whole quoted value in memory, then writes it in one call.
		writer.write(encodeXmlAttribute(value));
	}
}
