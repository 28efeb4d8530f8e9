/*
 * Pull-parses XML from a Reader one start tag at a time, with no tree. The caller calls
 * readStartElement to step into the next child element and reads its attributes from the returned
 * ElementDescription. It can then read text with readText or a TextReader, and calls
 * readEndElement to skip whatever is left and pop back to the parent. Open elements sit on a stack
 * of reused ElementDescription objects, and namespace prefixes are resolved by searching xmlns
 * declarations from the innermost element outward. All input passes through getc and peek with a
 * two-character pushback, and names are canonicalized by intern so they can be compared with ==.
 * Token and text buffers are shared scratch space, so a returned CharSequence holds only until the
 * next read.
 */
package com.daltevo.upnp;

import com.daltevo.common.CharSequencePool;
import com.daltevo.common.PooledCharSequence;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.Hashtable;

/**
 * FastXmlReader exploits the way XML is typically used. Typically you know
 * the schema for a given XML document, so you know which elements to expect and
 * their attributes. Hence, the FastXmlReader has no DOM. You simply loop over
 * the current element for every expected child element, and then skip to the
 * end of that element (and all of its children) if you don't want that child
 * element. You also don't have to do this in a particular order (although it
 * certainly simplifies things), hence the schema doesn't have to be formalized.
 */
@SuppressWarnings("serial")
public class FastXmlReader
{
	// Fields
	//
	private Reader mReader;
	/**
	 * The innermost open element, or null at document level; readStartElement treats null as
	 * outside any element.
	 */
	private ElementDescription mCurrentElement;
	/**
	 * Entries above mElementStackPointer are kept so their ElementDescription objects can be
	 * reused by later pushes.
	 */
	private ElementDescription[] mElementStack;
	/**
	 * Count of open elements; mCurrentElement is the entry at mElementStackPointer - 1.
	 */
	private int mElementStackPointer;
	private CharSequencePool mCharSequencePool;
	/**
	 * Next character getc will return. -1 means the slot is empty, so an end-of-stream result is
	 * not remembered and the next peek calls the Reader again.
	 */
	private int mUngetc = -1;
	/**
	 * Second pushback slot, moved into mUngetc when getc consumes the first.
	 */
	private int mUngetc2 = -1;
	private Hashtable<String, String> namespaceTable;
	private TextCharBuilder  textBuffer;
	/**
	 * isWhitespace uses indexOf on this string; -1 (end of stream) is not found, so whitespace
	 * loops stop at end of input.
	 */
	private final static String sWhitespaceChars = " \t\r\n";

	/**
	 * Every constructor turns namespace handling on by default.
	 */
	public FastXmlReader(Reader stream)
	{
		mCharSequencePool = new CharSequencePool();
		namespaceTable = new Hashtable<String, String>();
		mReader = stream;
		mUseNamespaces = true;
	}

    public boolean useNamespaces()
    {
    	return mUseNamespaces;
    }

    public void setUseNamespaces(boolean value)
    {
		mUseNamespaces = value;
    }
	
	/**
	 * Create a FastXmlReader from an input stream. The stream is
	 * assumed to be UTF-8 encoded.
	 */
	public FastXmlReader(InputStream stream)
	{
		mCharSequencePool = new CharSequencePool();
		namespaceTable = new Hashtable<String, String>();
		try
		{
			// The stream is decoded as UTF-8 through a 4096-byte buffer; UTF-8 is a charset every
			// Java platform must support, so the catch only rewraps a checked exception.
			mReader = new InputStreamReader(new BufferedInputStream(stream,4096), "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		mUseNamespaces = true;
	}

	public FastXmlReader(String xml)
	{
		mCharSequencePool = new CharSequencePool();
		namespaceTable = new Hashtable<String, String>();
		mReader = new StringReader(xml);
		mUseNamespaces = true;
	}

	/**
	 * Clears the element stack and releases the whole char sequence pool; the Reader, the pushback
	 * slots and the intern pool are left as they are, so the input is not rewound.
	 */
	public void reset()
	{
		mElementStackPointer = 0;
		mCurrentElement = null;
		mCharSequencePool.reset();
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// Public methods
	//
	/**
	 * Does nothing; parsing happens on demand in readStartElement.
	 */
	public void parse()
	{

	}

	/**
	 * True if the current element has text.
	 */
	public boolean hasText() throws IOException
	{
		boolean result = false;
		// A self-closed element has no content, so the answer is false without reading. Skipping
		// whitespace consumes it, so whitespace-only content counts as no text and a later
		// readText starts at the first non-blank character.
		if (mCurrentElement != null && !mCurrentElement.mIsSelfClosed)
		{
			skipWhitespace();
			if ((peek()) != '<')
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Read the next text node as an interned string.
	 * 
	 * This is relatively slow (especially on the first read). If you can, use
	 * readText instead, which bypasses the intern pool.
	 */
	public String readInternedText() throws IOException
	{
		// Interning turns the reused buffer into a canonical String that outlives the next read
		// and can be compared by identity with other interned names.
		return intern(readText());
	}

	/**
	 * Read the next text node as a string.
	 * 
	 * @throws IOException
	 */
	public String readTextString() throws IOException
	{
		return readText().toString();
	}

	/**
	 * Created lazily by readText and reused; textReaderBuffer is shared by every TextReader this
	 * instance creates and backs their single-character read().
	 */
	private TextReader  textReader;
	private char[] textReaderBuffer = new char[1024];

	/**
	 * Read the next text node as a CharSequence. The underlying buffer is
	 * reused, so use CharSequence.toString() if you want to retain it.
	 * 
	 * @throws IOException
	 */
	public CharSequence readText() throws IOException
	{
		// Each call clears the builder and pulls decoded characters until the TextReader returns
		// -1 at the next '<' or end of stream. For input "a&amp;b</x>" the result is "a&b", and
		// "</x>" stays unread. The builder itself is returned, so the next readText overwrites it.
		if (textReader == null)
		{
			textReader = new TextReader(this);
			textBuffer = new TextCharBuilder();
		}
		textBuffer.setLength(0);
		textBuffer.append(textReader);
		return textBuffer;
	}

	/**
	 * If you have a large amount of text to read, you can get a reader that
	 * directly reads from the underlying source. If you use this, don't also
	 * use readText()!
	 * 
	 * @throws IOException
	 */
	public Reader getTextReader() throws IOException
	{
		// Unlike readText, leading whitespace is consumed before the reader is handed out.
		skipWhitespace();
		return new TextReader(this);
	}

	/**
	 * get the next character, advancing the stream.
	 * 
	 * @throws IOException
	 */
	private int getc() throws IOException
	{
		int result;
		// Pops the top pushback slot and shifts the second one down; the Reader is read only when
		// both slots are empty.
		if (mUngetc != -1)
		{
			result = mUngetc;
			mUngetc = mUngetc2;
			mUngetc2 = -1;
		} else
		{
			result = mReader.read();
		}
		return result;
	}

	/**
	 * Return the given character to the stream.
	 */
	private void ungetc(int c)
	{
		// The previous top moves to the second slot, so the pushback holds two characters.
		mUngetc2 = mUngetc;
		mUngetc = c;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Member functions
	//


	/**
	 * Close the underlying reader.
	 */
	public void close() throws IOException
	{
		mReader.close();
	}

	private String getNamespace(String prefix)
	{
		String result;
		// Searches from the innermost element outward, so the nearest declaration of a prefix
		// wins; the default namespace is stored under "". Returns null when no open element
		// declares the prefix.
		for (int i = mElementStackPointer - 1; i >= 0; --i)
		{
			result = mElementStack[i].getNamespace(prefix);
			if (result != null)
				return result;
		}
		return null;
	}

	private ElementDescription pushElement()
	{
		// The stack starts with 4 slots and doubles when full. The pool mark recorded here lets
		// popElement release everything allocated while this element was open.
		if (mElementStack == null)
		{
			mElementStack = new ElementDescription[4];
		}
		if (mElementStackPointer >= mElementStack.length)
		{
			growElementStack();
		}
		if (mElementStack[mElementStackPointer] == null)
		{
			mElementStack[mElementStackPointer] = new ElementDescription(this);
		}
		mCurrentElement = mElementStack[mElementStackPointer++];
		mCurrentElement.mCharSequencePoolMark = mCharSequencePool.mark();
		return mCurrentElement;
	}

	private void throwStateException() throws FastXmlException
	{
		throwParseError("Invalid state.");
	}

	private void popElement() throws FastXmlException
	{
		// Releasing back to the mark frees this element's attribute values; afterwards the parent
		// becomes current, or null at top level.
		if (mCurrentElement == null)
		{
			throwStateException();
		}
		mCharSequencePool.release(mCurrentElement.mCharSequencePoolMark);
		--mElementStackPointer;
		if (mElementStackPointer == 0)
		{
			mCurrentElement = null;
		} else
		{
			mCurrentElement = mElementStack[mElementStackPointer - 1];
		}
	}

	private void growElementStack()
	{
		// Only live entries are copied; the slots above them start as null and are re-created on
		// demand by pushElement.
		ElementDescription[] newStack = new ElementDescription[mElementStack.length * 2];
		for (int i = 0; i < mElementStackPointer; ++i)
		{
			newStack[i] = mElementStack[i];
		}
		mElementStack = newStack;
	}

	private void throwParseError(String reason) throws FastXmlException
	{
		throw new FastXmlException(reason);
	}

	public void skipWhitespace() throws IOException
	{
		// Reads straight into mUngetc, so the first non-whitespace character stays pushed back for
		// the next peek or getc.
		if (mUngetc == -1)
		{
			mUngetc = mReader.read();
		}
		while (isWhitespace(mUngetc))
		{
			mUngetc = mReader.read();
		}
	}

	private static boolean isWhitespace(int c)
	{
		return sWhitespaceChars.indexOf(c) != -1;
	}

	private static boolean isValidNamespaceCharacter(int c)
	{
		// ':' is excluded so a prefix token stops at the colon; every code point of 128 or more is
		// accepted.
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '_') || (c == '.') || (c == '-') || (c >= 128);
	}

	private static boolean isValidNameCharacter(int c)
	{
		// Unlike namespace characters, ':' is allowed, so after a prefix "a:b:c" the local name
		// read is "b:c".
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '_') || (c == '.') || (c == '-') || (c == ':') || (c >= 128);
	}

	private void skipText() throws IOException
	{
		// Stops with '<' still unread, or at end of stream.
		while (true)
		{
			int c = peek();
			if (c == -1 || c == '<')
			{
				break;
			}
			getc();
		}
	}

	/**
	 * Read the next start element in the XML file. This advances the reader
	 * past the start tag of the next child element.
	 * 
	 * @return An element descriptor for the element, or null
	 *         if the current element has no more children or the end of
	 *         file is reached.
	 */
	public ElementDescription readStartElement() throws IOException, FastXmlException
	{
		ElementDescription element = null;
		// A self-closed current element has no children, so null is returned without reading
		// anything.
		if (mCurrentElement == null || !mCurrentElement.isSelfClosed())
		{
			while (true)
			{
				// Text between child tags is discarded here.
				skipText();
				// "</" ends the current element's children; the stream stays at '<' so
				// readEndElement can consume the end tag.
				if (peek() == '<' && peek2() == '/')
				{
					break;
				}
				int c = peek();
				if (c == -1)
				{
					break;
				}
				c = getc();
				if (c != '<')
				{
					throwParseError("Expecting '<'.");
				}
				// Constructs starting with "<?" or "<!" are skipped up to their first '>' and the
				// search for a start tag continues.
				if ("?!".indexOf(peek()) != -1)
				{
					skipInstruction((char) getc());
				} else
				{
					element = pushElement();
					break;
				}
			}
		}
		if (element != null)
		{
			element.reset();
			// The token stops before any ':'. If a colon follows, the token was the prefix and
			// must be interned before readNameToken reuses the shared scratch builder.
			CharSequence s = readNamespaceToken();
			if (peek() == ':')
			{
				getc();
				// With namespaces off, the prefix is dropped and namespaceName stays "".
				element.namespaceName = "";
				if (mUseNamespaces)
				{
					element.namespaceName = intern(s);
				}
				s = readNameToken();
			} else
			{
				element.namespaceName = "";
			}
			element.elementName = intern(s);
			// Reads attributes until the tag ends with '/' or '>'.
			while (true)
			{
				skipWhitespace();
				if (peek() == '/' || peek() == '>')
				{
					break;
				}
				String namespaceName;
				CharSequence attribute = readNamespaceToken();
				if (attribute != null)
				{
					namespaceName = "";
					if (peek() == ':')
					{
						getc();
						if (mUseNamespaces)
						{
							namespaceName = intern(attribute);
						}
						attribute = readNameToken();
					}
					// Interned now because readAttributeValue overwrites the shared scratch
					// builder that holds this name.
					String attributeName = intern(attribute);
					if (peek() != '=')
					{
						throwParseError("Expecting '='.");
					}

					CharSequence value = readAttributeValue();
					if (mUseNamespaces)
					{
						// The == tests work because intern returns String.intern results and
						// string literals are interned. xmlns:s="urn:x" records prefix "s", and
						// xmlns="urn:y" records the default namespace under "".
						if (namespaceName == "xmlns")
						{
							element.addNamespace(attributeName, intern(value));
						} else if (attributeName == "xmlns" && namespaceName == "")
						{
							element.addNamespace("", intern(value));
						} else
						{
							// The value is passed through the pool's allocate, and that result is
							// what the element keeps rather than the shared scratch builder.
							element.addAttribute(namespaceName, attributeName, value);
						}
					} else
					{
						element.addAttribute(namespaceName, attributeName, value);
					}
				} else
				{
					break;
				}
			}
			skipWhitespace();
			// "/>" marks the element self-closed, so the next readStartElement returns null and
			// readEndElement reads nothing.
			if (peek() == '/')
			{
				getc();
				if (peek() != '>')
				{
					throwParseError("Expecting '>'.");
				}
				getc();
				element.mIsSelfClosed = true;
			} else if (peek() == '>')
			{
				getc();
			} else
			{
				throwParseError("Expecting '>'.");
			}
			// Resolution happens after the element is pushed and all its attributes are read, so
			// declarations on the same tag apply to its own prefix and attributes.
			if (mUseNamespaces)
			{
				resolveNamespaces(element);
			}
		}
		return element;
	}

	/**
	 * Unprefixed names carry "" and so resolve to a default namespace declaration if one is open;
	 * undeclared prefixes give a null namespace.
	 */
	private void resolveNamespaces(ElementDescription element)
	{
		if (mUseNamespaces)
		{
			element.namespace = getNamespace(element.namespaceName);
			for (int i = 0; i < element.mAttributeCount; ++i)
			{
				Attribute attribute = element.attributes[i];
				attribute.namespace = getNamespace(attribute.namespaceName);
			}
		}
	}

	/**
	 * namespaceName is the prefix as written, namespace the resolved URI, and value the
	 * pool-backed text.
	 */
	private static class Attribute
	{
		public String namespaceName;
		public String attribute;
		public String namespace;
		public CharSequence value;
	}

	private void throwEndOfFileException() throws FastXmlException
	{
		throwParseError("Unexpected end of file.");
	}

	private void skipInstruction(char startChar) throws FastXmlException, IOException
	{
		// The character argument is not used; skipping stops at the first '>', and end of stream
		// throws.
		while (true)
		{
			int c = getc();
			if (c == -1)
			{
				throwEndOfFileException();
			}
			if (c == '>')
			{
				break;
			}
		}
	}

	/**
	 * One table per reader; it gains an entry for each distinct string interned and reset does not
	 * clear it.
	 */
	Hashtable<PooledCharSequence, String>  sInternPool = new Hashtable<PooledCharSequence, String>();
	private boolean mUseNamespaces;

	/**
	 * null maps to null and empty to "". Any other sequence is looked up by content, and on a miss
	 * a fixed copy becomes the key of a new entry.
	 */
	public String intern(CharSequence s)
	{
		String t;
		if (s == null)
		{
			t = null;
		} else if (s.length() == 0)
		{
			t = "";
		} else
		{
			int hashCode = s.hashCode();
			t = sInternPool.get(s);
			if (t == null)
			{
				PooledCharSequence permanentCopy = PooledCharSequence.getFixedCopy(s);
				// Lookups compare hash codes, so the stored copy must hash like the source or the
				// entry could never be found again; a mismatch throws.
				if (hashCode != permanentCopy.hashCode())
				{
					throw new RuntimeException();
				}
				t = permanentCopy.toString().intern();
				sInternPool.put(permanentCopy, t);
			}
		}
		return t;
	}

	/**
	 * If you don't want to process an element at all, you can use this method
	 * to advance the stream to the end of the element.
	 */
	public void readEndElement() throws IOException, FastXmlException
	{
		// Call once for each element readStartElement returned, whether or not its children were
		// read; the rest of the element is skipped and then popped.
		fastSkipToEndOfElement();
		popElement();
	}

	/**
	 * Skip to the end of the current element, respecting the nesting of any
	 * child elements.
	 */
	@SuppressWarnings("unused")
	private void skipToEndOfElement() throws IOException, FastXmlException
	{
		// Same nesting walk as fastSkipToEndOfElement, but the end tag of the current element is
		// checked against its interned names by identity.
		if (mCurrentElement == null)
		{
			throwStateException();
		}
		if (!mCurrentElement.isSelfClosed())
		{
			int nesting = 1;
			while (true)
			{
				int c = getc();
				if (c == -1)
				{
					throwParseError("Unexpected end of file.");
				}
				if (c == '<')
				{
					if (peek() == '/')
					{
						getc();
						// Only the end tag at nesting 1, the current element's own, is
						// name-checked; inner end tags are only skipped.
						if (nesting == 1)
						{
							String namespaceName = "";
							if (mUseNamespaces)
							{
								String tagName = intern(readNamespaceToken());
								if (peek() == ':')
								{
									getc();
									namespaceName = tagName;
									tagName = intern(readNameToken());
								}
								if ((tagName != mCurrentElement.elementName) || (namespaceName != mCurrentElement.namespaceName))
								{
									throwParseError("Mis-nested tags.");
								}
							} else
							{
								CharSequence nameSequence = readNamespaceToken();
								if (peek() == ':')
								{
									getc();
									nameSequence = readNameToken();
								}
								String tagName = intern(nameSequence);
								if (tagName != mCurrentElement.elementName)
								{
									throwParseError("Mis-nested tags.");
								}
							}
						}
						// skip to end of tag.
						while (true)
						{
							c = getc();
							if (c == -1)
							{
								throwParseError("Invalid xml.");
							}
							if (c == '>')
							{
								break;
							}
						}
						--nesting;
						if (nesting == 0)
						{
							break;
						}
					} else
					{
						skipToEndOfTag();
						c = getc();
						if (c == '/')
						{
							if (getc() != '>')
							{
								throwParseError("Expected '>'.");
							}
							// self closing
						} else if (c == '>')
						{
							// advance nesting.
							++nesting;
						} else
						{
							throwParseError("Invalid xml.");
						}
					}
				}
			}
		}
	}

	/**
	 * Advance the stream to the matching end tag for the current element.
	 * Doesn't do any tag name checking. Use skipToEndOfElement if checking
	 * is preferred.
	 * 
	 * @throws IOException
	 * @throws FastXmlException
	 */
	private void fastSkipToEndOfElement() throws IOException, FastXmlException
	{
		// Counts nesting from 1. For "<b/><c>x</c></a>" after <a>, <b/> leaves it at 1, <c> raises
		// it to 2, </c> lowers it to 1 and </a> to 0, which ends the walk just past '>'.
		if (mCurrentElement == null)
		{
			throwStateException();
		}
		if (!mCurrentElement.isSelfClosed())
		{
			int nesting = 1;
			while (true)
			{
				int c = getc();
				if (c == -1)
				{
					throwParseError("Unexpected end of file.");
				}
				if (c == '<')
				{
					if (peek() == '/')
					{
						getc();
						// skip to end of tag.
						while (true)
						{
							c = getc();
							if (c == -1)
							{
								throwParseError("Invalid xml.");
							}
							if (c == '>')
							{
								break;
							}
						}
						--nesting;
						if (nesting == 0)
						{
							break;
						}
					} else
					{
						// Skips the tag name and attributes, including quoted values, and stops at
						// '/' or '>'.
						skipToEndOfTag();
						c = getc();
						// "/>" is a self-closing child, so nesting is unchanged.
						if (c == '/')
						{
							if (getc() != '>')
							{
								throwParseError("Expected '>'.");
							}
							// self closing
						} else if (c == '>')
						{
							// advance nesting.
							++nesting;
						} else
						{
							throwParseError("Invalid xml.");
						}
					}
				}
			}
		}
	}

	/**
	 * This method does not respect nesting!
	 */
	private void skipToEndOfTag() throws IOException, FastXmlException
	{
		// Quoted values are consumed whole, so in <a t="x>y"> the '>' inside the quotes does not
		// end the tag.
		while (true)
		{
			int c = peek();
			if (c == '\'')
			{
				getc();
				do
				{
					c = getc();
					if (c == -1)
					{
						throwParseError("Unexpected end of file.");
					}
				} while (c != '\'');
			} else if (c == '\"')
			{
				getc();
				do
				{
					c = getc();
					if (c == -1)
					{
						throwParseError("Unexpected end of file.");
					}
				} while (c != '\"');
			} else if (c == '/' || c == '>')
			{
				break;
			} else if (c == -1)
			{
				throwEndOfFileException();
			} else
			{
				getc();
			}
		}
	}

	public CharSequence readAttributeValue() throws IOException, FastXmlException
	{
		// The value ends at the same quote character that opened it, so the other quote may appear
		// inside. For title='say "hi" &amp; go' the result is say "hi" & go. The scratch builder
		// is returned and is overwritten by the next token read.
		if (getc() != '=')
		{
			throwParseError("Expecting '='.");
		}
		int firstChar = getc();
		if (firstChar != '\'' && firstChar != '\"')
		{
			throwParseError("Expecting an attribute value.");
		}
		CharSequence result;
		{
			TextCharBuilder sb = this.sb;
			sb.setLength(0);
			result = sb;
		}
		while (true)
		{
			TextCharBuilder sb;
			int c = getc();
			if (c == firstChar)
			{
				break;
			}
			if (c == -1)
			{
				throwParseError("Unexpected end of file.");
			}
			if (c == '&')
			{
				c = readEntity();
			}
			sb = this.sb;
			sb.append((char) c);
		}
		return result;
	}

	private char readEntity() throws IOException, FastXmlException
	{
		// Called after '&' has been consumed. For 'l', 'g' and 'q' the first letter is only
		// peeked, so the literal includes it; for 'a' the letter is consumed before the second
		// letter chooses between "apos;" and "amp;".
		char result = '\000';
		int c;
		switch (c = peek())
		{
		default:
			throwParseError("Invalid XML entity.");
			break;
		case '#':
			getc();
			c = peek();
			if (c == 'x' || c == 'X')
			{
				result = readHexNumericEntity();
			} else
			{
				result = readDecimalNumericEntity();
			}
			break;
		case 'a':
			getc();
			c = peek();
			if (c == 'p')
			{					
				readLiteralEntity("pos;");
				result = '\'';
				break;
			}
			else if (c == 'm')
			{
				readLiteralEntity("mp;");
				result = '&';
				break;
			}
			//$FALL-THROUGH$
		case 'l':
			readLiteralEntity("lt;");
			result = '<';
			break;
		case 'g':
			readLiteralEntity("gt;");
			result = '>';
			break;
		case 'q':
			readLiteralEntity("quot;");
			result = '\"';
			break;
		}
		return result;
	}

	private char readHexNumericEntity() throws FastXmlException, IOException
	{
		char result = 0;
		// Consumes the 'x' or 'X' that readEntity peeked.
		getc();
		int c;
		while (true)
		{
			c = getc();
			if (c == ';')
			{
				break;
			}
			int v;
			if (c >= '0' && c <= '9')
			{
				v = c - '0';
			} else if (c >= 'a' && c <= 'f')
			{
				v = 10 + c - 'a';
			} else if (c >= 'A' && c <= 'F')
			{
				v = 10 + c - 'A';
			} else
			{
				throwParseError("Invalid XML entity.");
				break;
			}
			// The value accumulates in a char, so values above 0xFFFF wrap modulo 65536. For
			// example, &#x41; yields 0x41, which is 'A'.
			result *= 16;
			result += v;
		}
		return result;
	}

	private char readDecimalNumericEntity() throws FastXmlException, IOException
	{
		// &#65; accumulates 6 then 6*10+5 = 65, which is 'A'; like the hex form, the char wraps
		// above 65535.
		char result = 0;
		int c;
		while (true)
		{
			c = getc();
			if (c == ';')
			{
				break;
			}
			int v;
			if (c >= '0' && c <= '9')
			{
				v = c - '0';
			} else
			{
				throwParseError("Invalid XML entity.");
				break;
			}
			result *= 10;
			result += v;
		}
		return result;
	}

	private void readLiteralEntity(String literal) throws IOException, FastXmlException
	{
		// Every character must match exactly, including the closing ';'.
		for (int i = 0; i < literal.length(); ++i)
		{
			int c = getc();
			if (c != literal.charAt(i))
			{
				throwParseError("Invalid XML Entity.");
			}
		}
	}

	int peek() throws IOException
	{
		// Fills mUngetc if empty and returns it without consuming.
		int result;
		if (mUngetc != -1)
		{
			result = mUngetc;
		} else
		{
			mUngetc = mReader.read();
			result = mUngetc;
		}
		return result;
	}

	int peek2() throws IOException
	{
		// Fills both pushback slots and returns the second without consuming; readStartElement
		// uses it to spot "</".
		if (mUngetc == -1)
		{
			mUngetc = mReader.read();
		}
		if (mUngetc2 == -1)
		{
			mUngetc2 = mReader.read();
		}
		return mUngetc2;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Inner classes
	//
	public static class ElementDescription
	{
		/**
		 * Prefix-to-URI declarations made on this element, "" for the default; created on first
		 * use.
		 */
		Hashtable<String, String> mNamespaces;
		/**
		 * Attribute slots are reused between elements; only the first mAttributeCount are valid.
		 */
		int mAttributeCount;
		private FastXmlReader parent;
		private Attribute[] attributes;
		private char[] mCharSequenceBuffer;
		/**
		 * Pool mark taken at push and released at pop.
		 */
		private int mCharSequencePoolMark;
		private boolean mIsSelfClosed;
		/**
		 * Prefix as written, or "" when absent or namespaces are off.
		 */
		String namespaceName;
		/**
		 * URI resolved from namespaceName, null if undeclared.
		 */
		String namespace;
		String elementName;

		private ElementDescription(FastXmlReader parent)
		{
			this.parent = parent;
		}

		public String getNamespace(String namespaceName)
		{
			return mNamespaces == null ? null : mNamespaces.get(namespaceName);
		}

		public String getNamespace()
		{
			return namespace;
		}

		public String getElementName()
		{
			return elementName;
		}

		public int getAttributeCount()
		{
			return mAttributeCount;
		}

		public String getAttributeName(int ix)
		{
			// Indexes at or past the attribute count give null.
			return ix >= mAttributeCount ? null : attributes[ix].attribute;
		}

		public String getAttributeNamespace(int ix)
		{
			return ix >= mAttributeCount ? null : attributes[ix].namespace;
		}

		public String getAttributeNamespaceName(int ix)
		{
			return ix >= mAttributeCount ? null : attributes[ix].namespaceName;
		}

		public CharSequence getAttributeValue(int ix)
		{
			return ix >= mAttributeCount ? null : attributes[ix].value;
		}

		public CharSequence getAttributeValue(String attributeName)
		{
			CharSequence value = null;
			// Matches the local name only, first match wins, and prefix and namespace are ignored;
			// equals is used, so the argument need not be interned.
			for (int i = 0; i < mAttributeCount; ++i)
			{
				if (attributes[i].attribute.equals(attributeName))
				{
					value = attributes[i].value;
					break;
				}
			}
			return value;
		}

		public CharSequence getAttributeValue(String namespace, String attributeName)
		{
			CharSequence value = null;
			// Compares the resolved URI, not the prefix; a null namespace matches any.
			for (int i = 0; i < mAttributeCount; ++i)
			{
				if (attributes[i].attribute.equals(attributeName))
				{
					if (namespace == null || namespace.equals(attributes[i].namespace))
					{
						value = attributes[i].value;
						break;
					}
				}
			}
			return value;
		}

		private void addAttribute(String namespaceName, String name, CharSequence value)
		{
			Attribute attribute = allocateAttribute();
			attribute.namespaceName = namespaceName;
			attribute.attribute = name;
			attribute.value = parent.mCharSequencePool.allocate(value);
		}

		private Attribute allocateAttribute()
		{
			// Starts with 8 slots and doubles; Attribute objects stay in place for reuse.
			if (attributes == null)
			{
				attributes = new Attribute[8];
			} else
			if (mAttributeCount >= attributes.length)
			{
				growAttributes();
			}
			Attribute attr = attributes[mAttributeCount];
			if (attr == null)
			{
				attr = new Attribute();
				attributes[mAttributeCount] = attr;
			}
			++mAttributeCount;
			return attr;
		}

		private void growAttributes()
		{
			Attribute[] newAttributes = new Attribute[attributes.length*2];
			for (int i = 0; i < attributes.length; ++i)
			{
				newAttributes[i] = attributes[i]; 
			}
			attributes = newAttributes;
		}

		void reset()
		{
			// Runs when readStartElement reuses this description; declarations and count are
			// cleared, but the Attribute objects are kept.
			mIsSelfClosed = false;
			mAttributeCount = 0;
			if (mNamespaces != null)
				mNamespaces.clear();
		}

		public void addNamespace(String namespaceName, String namespace)
		{
			if (mNamespaces == null)
			{
				mNamespaces = new Hashtable<String, String>();
			}
			// A later declaration of the same prefix on this element replaces the earlier one.
			mNamespaces.put(namespaceName, namespace);
		}

		public boolean isSelfClosed()
		{
			return mIsSelfClosed;
		}

		public int getIntAttributeValue(String attributeName, int defaultValue)
		{
			// Non-digits are skipped, so "-12" and "1a2" both give 12, and "abc" gives 0 rather
			// than the default; only a missing or empty value gives the default.
			CharSequence val = getAttributeValue(attributeName);
			int result;
			if (val == null || val.length() == 0)
			{
				result = defaultValue;
			} else
			{
				result = 0;
				for (int i = 0; i < val.length(); ++i)
				{
					char c = val.charAt(i);
					if (c >= '0' && c <= '9')
					{
						result *= 10;
						result += c - '0';
					}
				}
			}
			return result;
		}

		public String getStringAttributeValue(String name)
		{
			// A missing attribute gives "", the same as an empty value.
			CharSequence seq = getAttributeValue(name);
			return seq == null ? "" : seq.toString();
		}

		public long getLongAttribute(String attributeName, int defaultValue)
		{
			// Same digit rules as getIntAttributeValue, accumulated in a long; the int default is
			// widened.
			CharSequence val = getAttributeValue(attributeName);
			long result;
			if (val == null || val.length() == 0)
			{
				result = defaultValue;
			} else
			{
				result = 0;
				for (int i = 0; i < val.length(); ++i)
				{
					char c = val.charAt(i);
					if (c >= '0' && c <= '9')
					{
						result *= 10;
						result += c - '0';
					}
				}
			}
			return result;
		}

		public String getInternedAttributeValue(String attributeName)
		{
			CharSequence value = getAttributeValue(attributeName);
			// A missing attribute gives "".
			return value == null ? "" : parent.intern(value);
		}
	}

	/**
	 * throwParseError raises this for each format error, with the reason as its message.
	 */
	public static class FastXmlException extends Exception
	{
		private static final long serialVersionUID = -4850236055718194223L;

		public FastXmlException()
		{
			super();
		}

		public FastXmlException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}

		public FastXmlException(String detailMessage)
		{
			super(detailMessage);
		}

		public FastXmlException(Throwable throwable)
		{
			super(throwable);
		}

	}

	// Used for testing.
	//
	public static class TestInstrumentation
	{
		public static int getCharSequencePoolSize(FastXmlReader xmlReader)
		{
			// The pool's current mark serves as its size.
			return xmlReader.mCharSequencePool.mark();
		}
	}

	/**
	 * Scratch builder shared by readNamespaceToken, readNameToken and readAttributeValue; each
	 * result is overwritten by the next of these calls.
	 */
	TextCharBuilder sb = new TextCharBuilder();


	/**
	 * Used to stream text nodes directly, bypassing the underlying char
	 * sequence pool. This enables streaming very large amounts of data.
	 */
	private static class TextReader extends Reader
	{
		FastXmlReader parent;
		/**
		 * The parent's shared textReaderBuffer; readPosition and endOfReadBuffer track it for
		 * read() only.
		 */
		private char[] readBuffer;
		private int readPosition;
		private int endOfReadBuffer;

		public TextReader(FastXmlReader parent)
		{
			this.parent = parent;
			readBuffer = parent.textReaderBuffer;
		}

		/**
		 * Does nothing, so closing this reader leaves the parent's Reader open.
		 */
		@Override
		public void close() throws IOException
		{
		}

		@Override
		public int read(char[] buffer, int start, int count) throws IOException
		{
			// The text ends when the next character is '<' or end of stream.
			int n = parent.peek();
			if (n == '<' || n == -1)
			{
				return -1;
			}
			// Up to two characters go through getc because the pushback holds at most two; once
			// both slots are drained, the rest can be read straight from the Reader. A '<' is
			// pushed back so the parser still sees it.
			n = 2;
			if (count < 2)
			{
				n = count;
			}
			for (int i = 0; i < n; ++i)
			{
				if (count == 0)
				{
					return 0;
					}
				int c = parent.getc();
				if (c == '<')
				{
					parent.ungetc(c);
					return i;
				} else if (c == -1)
				{
					return i;
				} else if (c == '&')
				{
					try
					{
						c = parent.readEntity();
					} catch (FastXmlException e)
					{
						throw new CharacterCodingException();
					}
				}
				buffer[start++] = (char) c;
			}
			// Now read directly from the underlying reader, with getc inlined.
			Reader reader = parent.mReader;
			// i starts at 2 because two characters are already written, so returning i gives the
			// total. With count 10 and "hello<", "he" comes from getc, "llo" from the Reader, and
			// '<' at i = 5 returns 5.
			for (int i = 2; i < count; ++i)
			{
				int c = reader.read();
				if (c == '<')
				{
					parent.ungetc(c);
					return i;
				} else if (c == -1)
				{
					return i;
				} else if (c == '&')
				{
					try
					{
						// The pushback is empty here, so entities must also be read straight from
						// the Reader.
						c = localReadEntity();
					} catch (FastXmlException e)
					{
						throw new CharacterCodingException();
					}
				}
				buffer[start++] = (char) c;
			} 
			return count;
		}

		private char localReadEntity() throws IOException, FastXmlException
		{
			// The '&' and the entity's first letter are already consumed when matching starts, so
			// the literals omit that letter, as with "t;" for both lt and gt. Non-digit characters
			// inside numeric entities are skipped, and the value is cast to char.
			Reader reader = parent.mReader;
			char result = '\000';
			int c;
			switch (c = reader.read())
			{
			default:
				parent.throwParseError("Invalid XML entity.");
				break;
			case '#':
				c = reader.read();
				if (c == 'x' || c == 'X')
				{
					int value = 0;
					while (true)
					{
						c = reader.read();
						if (c == -1)
						{
							parent.throwEndOfFileException();
						}
						if (c == ';')
						{
							break;
						}
						if (c >= '0' && c <= '9')
						{
							value *= 16;
							value += c - '0';
						} else if (c >= 'a' && c <= 'f')
						{
							value *= 16;
							value += c - 'a' + 10;
						} else if (c >= 'A' && c <= 'F')
						{
							value *= 16;
							value += c - 'A' + 10;
						}
					}
					result = (char) value;
				} else
				{
					int value = 0;
					while (c != ';')
					{
						if (c == -1)
						{
							parent.throwEndOfFileException();
						}
						if (c >= '0' && c <= '9')
						{
							value *= 10;
							value += c - '0';
						}
						c = reader.read();
					}
					result = (char) value;
				}
				break;
			case 'a':
				c = reader.read();
				if (c == 'p')
				{
					readLiteralEntity(reader, "os;");
					result = '\'';
					break;
				} else if (c == 'm')
				{
					readLiteralEntity(reader, "p;");
					result = '&';
					break;
				}
				//$FALL-THROUGH$
			case 'l':
				readLiteralEntity(reader, "t;");
				result = '<';
				break;
			case 'g':
				readLiteralEntity(reader, "t;");
				result = '>';
				break;
			case 'q':
				readLiteralEntity(reader, "uot;");
				result = '\"';
				break;
			}
			return result;
		}

		private void readLiteralEntity(Reader reader, String string) throws IOException, FastXmlException
		{
			for (int i = 0; i < string.length(); ++i)
			{
				int c = reader.read();
				if (c != string.charAt(i))
				{
					parent.throwParseError("Invalid XML entity.");
				}
			}
		}

		@Override
		public int read() throws IOException
		{
			// The initial state of 0 and 0 forces a refill on the first call; once a block read
			// returns -1, endOfReadBuffer keeps returning -1 without reading again.
			if (readPosition >= endOfReadBuffer)
			{
				if (endOfReadBuffer == -1)
					return -1;
				endOfReadBuffer = read(readBuffer,0, readBuffer.length);
				readPosition = 0;
				if (endOfReadBuffer == -1)
					return -1;
			}
			return readBuffer[readPosition++];
		}
	}

	private CharSequence readNamespaceToken() throws IOException, FastXmlException
	{
		// At least one valid character is required or a parse error is thrown. The first invalid
		// character is pushed back, so "s:Envelope" returns "s" with ':' still unread.
		skipWhitespace();
		TextCharBuilder sb = this.sb; 
		sb.setLength(0);
		int c = getc();
		if (!isValidNamespaceCharacter(c))
		{
			throwParseError("Invalid name.");
		}
		do
		{
			sb.append ((char)c);
			c = getc();
		} while (isValidNamespaceCharacter(c));
		ungetc(c);
		return sb;
	}
	
	private CharSequence readNameToken() throws IOException, FastXmlException
	{
		// Like readNamespaceToken but ':' is part of the name.
		skipWhitespace();
		TextCharBuilder sb = this.sb; 
		sb.setLength(0);
		int c = getc();
		if (!isValidNameCharacter(c))
		{
			throwParseError("Invalid name.");
		}
		do
		{
			sb.append((char) c);
			c = getc();
		} while (isValidNameCharacter(c));
		CharSequence nameSequence = sb;
		ungetc(c);
		return nameSequence;
	}

	public boolean isEndOfFile() throws IOException
	{
		return peek() == -1;
	}
	
		
	/**
	 * Fast conversion of a text node to an integer. Non-digit characters
	 * are ignored.
	 * @throws IOException 
	 */
	public int readTextInt() throws IOException
	{
		// Digits are accumulated and everything else is ignored: "  42 " gives 42, "-7" gives 7,
		// and empty text gives 0.
		CharSequence seq = readText();
		int value = 0;
		for(int i=0;i<seq.length();i++)
		{
			char c = seq.charAt(i);
			if (c >= '0' && c <= '9')
			{
				value = 10 * value + (c - '0');
			}
		}
		return value;
	}

	/**
	 * Growable char array exposed as a CharSequence. mOffset is nonzero only for subSequence
	 * views, and mHash caches the hash with 0 meaning not yet computed.
	 */
	private static class TextCharBuilder implements CharSequence
	{
		char[] mBuffer;
		int mOffset;
		int mLength;
		private int mHash;

		public TextCharBuilder()
		{
			mBuffer = new char[128];
		}

		/**
		 * The view shares the source array, so later writes to the source show through it.
		 */
		private TextCharBuilder(TextCharBuilder other, int start, int end)
		{
			this.mBuffer = other.mBuffer;
			mOffset = other.mOffset + start;
			mLength = end - start;
		}

		public char charAt(int index)
		{
			return mBuffer[mOffset+index];
		}

		public int length()
		{
			return mLength;
		}

		public CharSequence subSequence(int start, int end)
		{
			return new TextCharBuilder(this, start, end);
		}

		/**
		 * Characters are not cleared; only the logical length changes and the cached hash is
		 * dropped.
		 */
		void setLength(int length)
		{
			mLength = length;
			mHash = 0;
		}

		public void append(TextReader textReader) throws IOException
		{
			// Grows when full and reads into the free space until the TextReader reports -1.
			while(true)
			{
				if (mLength == mBuffer.length)
				{
					grow();
				}
				int numberToRead = mBuffer.length - mLength;
				int nRead = textReader.read(mBuffer,mLength,numberToRead);
				if (nRead == -1)
				{
					mHash = 0;
					break;
				}
				mLength += nRead;
			}
		}

		public void append(char c) throws IOException
		{
			if (mLength == mBuffer.length)
			{
				grow();
			}
			mBuffer[mLength++] = c;
			mHash = 0;
		}

		private void grow()
		{
			// Doubles capacity and copies only the first mLength characters.
			char[] newBuffer = new char[mBuffer.length*2];
			System.arraycopy(mBuffer, 0, newBuffer, 0, mLength);
			mBuffer = newBuffer;
		}

		public String toString()
		{
			return new String(mBuffer,mOffset,mLength);
		}

		public int hashCode()
		{
			if (mHash == 0)
			{
				makeHash();
			}
			return mHash;
		}

		private void makeHash()
		{
			// Walks from the last character back with rising powers of 31, giving the same value
			// as String.hashCode: "ab" is 98*1 + 97*31 = 3105.
			int sum = 0;
			int exp = 1;
			int ix = mOffset + mLength - 1;
			for (int i=0;i<mLength;i++)
			{
				char c = mBuffer[ix--];
				sum += (c * exp);
				exp *= 31;
			}
			mHash = sum;
		}

		public boolean equals(Object o)
		{
			// Two builders must also have equal cached mHash fields; any other CharSequence is
			// compared by length and characters only.
			boolean result = false;
			if (o instanceof TextCharBuilder)
			{
				TextCharBuilder other = (TextCharBuilder)o;
				if (mHash == other.mHash && mLength == other.mLength)
				{
					int ix = mOffset;
					int otherIx = other.mOffset;
					char[] otherBuffer = other.mBuffer;
					for (int i=0;i<mLength;i++)
					{
						char c = mBuffer[ix++];
						if (c != otherBuffer[otherIx++])
						{
							return result;
						}
					}
					return true;
				}
			} else if (o instanceof CharSequence)
			{
				CharSequence other = (CharSequence)o;
				if (mLength == other.length())
				{
					int ix = mOffset;
					for (int i=0;i<mLength;i++)
					{
						if (mBuffer[ix++] != other.charAt(i))
						{
							return result;
						}
					}
					return true;
				}
			} 
			return result;
		}
	}
}
