/*
 * Parses XML from a Reader through one 8192-char buffer, which peek, read and fillBuffer advance
 * and which every parsing step shares. Each next or nextToken call runs nextEvent, which gathers
 * text until '<' and then hands off to the readers for start tags, end tags, comments, processing
 * instructions or DOCTYPE. mText is reused as scratch for text, token contents and attribute
 * values, so it is cleared between uses. Open element names sit on a stack that each end tag must
 * match, and an empty-element tag yields its END_TAG from saved state on the following call.
 * setInput must come before the first event.
 */
package com.mirazo.SMSBackupRestore.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the backup files. Namespace processing is off, so names are read as written.
 * <p>
 * Character references are decoded one UTF-16 unit at a time, so {@code &#55357;&#56832;} reads
 * back as one emoji and a lone surrogate or control character stays a single char.
 * <p>
 * The {@code data} attribute of a {@code part} element holds the part's payload in base64 and
 * can be many megabytes. With {@link #setIgnoreBinaryData(boolean)} its value is skipped and
 * reads as "". With {@link #setDeferBinaryDataProcessing(boolean)} the parser stops at it and
 * reports the start tag with {@code data} present as ""; the readAndAppendBinaryData methods then
 * copy the raw value from the input and read the rest of the start tag, so attributes written
 * after {@code data} are added to the list only then. A value the caller does not read is
 * skipped by the next call to next() or nextToken(). Both settings are kept across setInput.
 */
public class KXmlParser implements XmlPullParser {

	/**
	 * The element name is matched ignoring case and the attribute name exactly, in
	 * parseAttributes.
	 */
	private static final String BINARY_ELEMENT_NAME = "part";
	private static final String BINARY_ATTRIBUTE_NAME = "data";

	private Reader mReader;
	private String mInputEncoding;
	/**
	 * mBufferPosition is the next unread char and mBufferLimit the number of chars filled; peek
	 * refills when they meet.
	 */
	private final char[] mBuffer = new char[8192];
	private int mBufferPosition;
	private int mBufferLimit;
	/**
	 * Created on the first byte copy, with the same size as mBuffer, so one chunk of chars always
	 * fits.
	 */
	private byte[] mByteBuffer;

	private int mEventType;
	private String mName;
	private final StringBuilder mText = new StringBuilder();
	/**
	 * Names of the open elements, with mDepth of them in use; the array doubles when full.
	 */
	private String[] mElementStack = new String[16];
	private int mDepth;
	/**
	 * Set by an empty-element tag such as <a/>; the next call returns its END_TAG without reading
	 * input.
	 */
	private boolean mDegenerated;

	private String[] mAttributeNames = new String[16];
	private String[] mAttributeValues = new String[16];
	/**
	 * -1 outside a start tag, so getAttributeCount reports -1 for every other event.
	 */
	private int mAttributeCount;

	private boolean mIgnoreBinaryData;
	private boolean mDeferBinaryDataProcessing;
	/**
	 * True from a deferred data value until it is copied or skipped; mBinaryDataQuote keeps the
	 * quote char that ends it.
	 */
	private boolean mBinaryDataPending;
	private int mBinaryDataQuote;

	/**
	 * When both settings are on, ignoring wins: the value is skipped and never deferred.
	 */
	public void setIgnoreBinaryData(boolean ignoreBinaryData) {
		mIgnoreBinaryData = ignoreBinaryData;
	}

	public void setDeferBinaryDataProcessing(boolean deferBinaryDataProcessing) {
		mDeferBinaryDataProcessing = deferBinaryDataProcessing;
	}

	/**
	 * Copies the deferred data value, as written in the file, to the writer and finishes the
	 * start tag. Does nothing when no value is pending. The writer is neither flushed nor closed.
	 */
	public void readAndAppendBinaryDataToWriter(Writer writer) throws IOException, XmlPullParserException {
		transferBinaryData(writer, null);
	}

	/**
	 * Like readAndAppendBinaryDataToWriter, but writes each char of the value as one byte, which
	 * keeps base64 text unchanged.
	 */
	public void readAndAppendBinaryDataToStream(OutputStream outputStream) throws IOException, XmlPullParserException {
		transferBinaryData(null, outputStream);
	}

	@Override
	public void setInput(Reader reader) throws XmlPullParserException {
		mReader = reader;
		// A Reader has already decoded its chars, so no encoding is known; the InputStream
		// overload sets one after this call.
		mInputEncoding = null;
		mBufferPosition = 0;
		mBufferLimit = 0;
		mEventType = START_DOCUMENT;
		mName = null;
		mText.setLength(0);
		mDepth = 0;
		mDegenerated = false;
		mAttributeCount = -1;
		// A value pending from an earlier input is dropped rather than skipped, since it belongs
		// to the old reader.
		mBinaryDataPending = false;
	}

	/**
	 * Without an encoding the input is read as UTF-8, the encoding the backup files declare.
	 */
	@Override
	public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
		if (inputStream == null) {
			throw new IllegalArgumentException("inputStream is null");
		}
		String encoding = inputEncoding == null ? "UTF-8" : inputEncoding;
		try {
			setInput(new InputStreamReader(inputStream, encoding));
		} catch (IOException e) {
			throw new XmlPullParserException("Unsupported encoding: " + encoding, this, e);
		}
		mInputEncoding = encoding;
	}

	@Override
	public String getInputEncoding() {
		return mInputEncoding;
	}

	@Override
	public int getEventType() throws XmlPullParserException {
		return mEventType;
	}

	@Override
	public int next() throws XmlPullParserException, IOException {
		return nextEvent(false);
	}

	/**
	 * Also reports comments, processing instructions, the document type declaration and
	 * whitespace outside the root element. Entity and character references are already replaced
	 * in the TEXT they belong to.
	 */
	@Override
	public int nextToken() throws XmlPullParserException, IOException {
		return nextEvent(true);
	}

	/**
	 * Shared by next and nextToken; when reportAllTokens is false, comments, processing
	 * instructions, DOCTYPE and text outside the root are consumed, and the loop goes on to the
	 * next event.
	 */
	private int nextEvent(boolean reportAllTokens) throws XmlPullParserException, IOException {
		// Skipping the value also parses the rest of its start tag, so reading resumes after its
		// '>'.
		if (mBinaryDataPending) {
			transferBinaryData(null, null);
		}
		// A byte order mark, decoded as U+FEFF, is skipped only before the first event.
		if (mEventType == START_DOCUMENT && peek() == '\uFEFF') {
			mBufferPosition++;
		}
		// Depth drops only when moving past an END_TAG, so getDepth still counts the closed
		// element while END_TAG is current.
		if (mEventType == END_TAG) {
			mDepth--;
		}
		mName = null;
		mText.setLength(0);
		mAttributeCount = -1;
		if (mDegenerated) {
			mDegenerated = false;
			// The entry stays on the stack until the decrement at the next call.
			mName = mElementStack[mDepth - 1];
			return mEventType = END_TAG;
		}
		while (true) {
			int c = peek();
			if (c == -1) {
				// Reaching the end with open elements fails; any text left outside the root is
				// reported only by nextToken.
				if (mDepth > 0) {
					throw new XmlPullParserException("Unexpected end of document", this, null);
				}
				if (reportAllTokens && mText.length() > 0) {
					return mEventType = IGNORABLE_WHITESPACE;
				}
				mText.setLength(0);
				return mEventType = END_DOCUMENT;
			}
			// One TEXT event may span several buffer fills, since readText returns at each buffer
			// end and at each reference.
			if (c != '<') {
				readText();
				continue;
			}
			// Text is reported before the tag that ends it, leaving '<' unread for the next call.
			if (mText.length() > 0) {
				if (mDepth > 0) {
					return mEventType = TEXT;
				}
				if (reportAllTokens) {
					return mEventType = IGNORABLE_WHITESPACE;
				}
				mText.setLength(0);
			}
			mBufferPosition++;
			c = peek();
			if (c == '/') {
				mBufferPosition++;
				parseEndTag();
				return mEventType = END_TAG;
			} else if (c == '?') {
				mBufferPosition++;
				readUntil("?>");
				// mText holds the target and content, e.g. "xml version='1.0'" has a space at
				// index 3 and is the declaration, while "xml-stylesheet ..." is not; the
				// declaration is never reported, even by nextToken.
				boolean isDeclaration = mText.length() >= 3 && mText.substring(0, 3).equals("xml")
						&& (mText.length() == 3 || isXmlWhitespace(mText.charAt(3)));
				if (reportAllTokens && !isDeclaration) {
					return mEventType = PROCESSING_INSTRUCTION;
				}
			} else if (c == '!') {
				mBufferPosition++;
				int eventType;
				// Only a comment has '-' after "<!"; anything else must spell DOCTYPE or expect
				// throws.
				if (peek() == '-') {
					expect("--");
					readUntil("-->");
					eventType = COMMENT;
				} else {
					expect("DOCTYPE");
					readDocumentTypeDeclaration();
					eventType = DOCDECL;
				}
				if (reportAllTokens) {
					return mEventType = eventType;
				}
			} else {
				parseStartTag();
				return mEventType = START_TAG;
			}
			// The skipped token's content is cleared so the following text starts empty.
			mText.setLength(0);
		}
	}

	private void parseStartTag() throws XmlPullParserException, IOException {
		mName = readName();
		if (mDepth == mElementStack.length) {
			mElementStack = Arrays.copyOf(mElementStack, mDepth * 2);
		}
		mElementStack[mDepth++] = mName;
		// Set here so a start tag without attributes reports 0 instead of -1.
		mAttributeCount = 0;
		parseAttributes();
	}

	/**
	 * Reads attributes up to the end of the start tag, or up to a deferred data value.
	 */
	private void parseAttributes() throws XmlPullParserException, IOException {
		while (true) {
			skipWhitespace();
			int c = read();
			if (c == '>') {
				return;
			}
			if (c == '/') {
				expect(">");
				mDegenerated = true;
				return;
			}
			if (c == -1) {
				throw new XmlPullParserException("Unexpected end of document in a start tag", this, null);
			}
			// Since read just consumed this char from the current buffer, the position is at least
			// 1 and the step back stays in the buffer.
			mBufferPosition--;
			String attributeName = readName();
			skipWhitespace();
			expect("=");
			skipWhitespace();
			int quote = read();
			if (quote != '"' && quote != '\'') {
				throw new XmlPullParserException("Attribute value must be quoted: " + attributeName, this, null);
			}
			if ((mIgnoreBinaryData || mDeferBinaryDataProcessing)
					&& attributeName.equals(BINARY_ATTRIBUTE_NAME)
					&& mName.equalsIgnoreCase(BINARY_ELEMENT_NAME)) {
				// The "" placeholder keeps data at its place in the attribute list.
				addAttribute(attributeName, "");
				if (mIgnoreBinaryData) {
					copyValue(quote, null, null);
					continue;
				}
				mBinaryDataPending = true;
				mBinaryDataQuote = quote;
				// Leaves the read position on the value's first char; START_TAG is returned
				// holding only the attributes read so far.
				return;
			}
			// Whitespace in the value is kept as written, and '<' is accepted as a plain char.
			mText.setLength(0);
			while (true) {
				c = read();
				if (c == quote) {
					break;
				} else if (c == '&') {
					readReference();
				} else if (c == -1) {
					throw new XmlPullParserException("Unexpected end of document in an attribute value", this, null);
				} else {
					mText.append((char) c);
				}
			}
			addAttribute(attributeName, mText.toString());
			mText.setLength(0);
		}
	}

	private void transferBinaryData(Writer writer, OutputStream outputStream) throws XmlPullParserException, IOException {
		if (!mBinaryDataPending) {
			return;
		}
		copyValue(mBinaryDataQuote, writer, outputStream);
		// Cleared before parseAttributes, so a further deferred data attribute in the same tag can
		// set it again.
		mBinaryDataPending = false;
		parseAttributes();
	}

	/**
	 * Copies the raw chars up to the closing quote to the writer or stream, or drops them when
	 * both are null, and consumes the quote.
	 */
	private void copyValue(int quote, Writer writer, OutputStream outputStream) throws XmlPullParserException, IOException {
		// Works on mBuffer a chunk at a time, so a value of many megabytes never goes through
		// mText; references such as &amp; are copied undecoded.
		while (true) {
			if (mBufferPosition == mBufferLimit && !fillBuffer()) {
				throw new XmlPullParserException("Unexpected end of document in binary data", this, null);
			}
			int end = mBufferPosition;
			while (end < mBufferLimit && mBuffer[end] != quote) {
				end++;
			}
			int length = end - mBufferPosition;
			if (writer != null) {
				writer.write(mBuffer, mBufferPosition, length);
			} else if (outputStream != null) {
				if (mByteBuffer == null) {
					mByteBuffer = new byte[mBuffer.length];
				}
				for (int i = 0; i < length; i++) {
					// The cast keeps only the low 8 bits of each char, which holds base64's ASCII
					// alphabet as written.
					mByteBuffer[i] = (byte) mBuffer[mBufferPosition + i];
				}
				outputStream.write(mByteBuffer, 0, length);
			}
			mBufferPosition = end;
			// E.g. with position 8000, limit 8192 and no quote, 192 chars are written, position
			// becomes 8192 and the next pass refills.
			if (end < mBufferLimit) {
				mBufferPosition++;
				return;
			}
		}
	}

	private void addAttribute(String name, String value) {
		// Both arrays grow together, e.g. from 16 to 32 entries.
		if (mAttributeCount == mAttributeNames.length) {
			mAttributeNames = Arrays.copyOf(mAttributeNames, mAttributeCount * 2);
			mAttributeValues = Arrays.copyOf(mAttributeValues, mAttributeCount * 2);
		}
		mAttributeNames[mAttributeCount] = name;
		mAttributeValues[mAttributeCount] = value;
		mAttributeCount++;
	}

	private void parseEndTag() throws XmlPullParserException, IOException {
		String name = readName();
		skipWhitespace();
		expect(">");
		// The name must equal the innermost open element exactly, so "<sms></SMS>" throws.
		if (mDepth == 0 || !mElementStack[mDepth - 1].equals(name)) {
			throw new XmlPullParserException("Unexpected end tag: " + name, this, null);
		}
		mName = name;
	}

	/**
	 * Appends text up to the next '<' to mText, replacing references.
	 */
	private void readText() throws XmlPullParserException, IOException {
		int start = mBufferPosition;
		int end = start;
		// Scans only chars already in the buffer; when reaching mBufferLimit, nextEvent calls
		// again after peek refills.
		while (end < mBufferLimit && mBuffer[end] != '<' && mBuffer[end] != '&') {
			end++;
		}
		mText.append(mBuffer, start, end - start);
		mBufferPosition = end;
		if (peek() == '&') {
			mBufferPosition++;
			readReference();
		}
	}

	/**
	 * Reads the rest of a reference after '&' and appends the character it stands for to mText.
	 */
	private void readReference() throws XmlPullParserException, IOException {
		StringBuilder reference = new StringBuilder();
		int c;
		while ((c = read()) != ';') {
			// A name longer than 11 chars counts as unterminated, which bounds the scan; "#x1F600"
			// has 7.
			if (c == -1 || c == '<' || reference.length() > 10) {
				throw new XmlPullParserException("Unterminated reference: &" + reference, this, null);
			}
			reference.append((char) c);
		}
		String name = reference.toString();
		if (name.startsWith("#")) {
			int codePoint;
			try {
				// "#x41" and "#65" both give 65; "#X41" goes to the decimal branch and fails, and
				// overflowing digits fail the same way.
				codePoint = name.startsWith("#x")
						? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
			} catch (NumberFormatException e) {
				throw new XmlPullParserException("Invalid character reference: &" + name + ";", this, e);
			}
			if (!Character.isValidCodePoint(codePoint)) {
				throw new XmlPullParserException("Invalid character reference: &" + name + ";", this, null);
			}
			// Values up to 0xFFFF, surrogates and controls included, go in as one char; higher
			// ones as a surrogate pair.
			mText.appendCodePoint(codePoint);
		} else if (name.equals("amp")) {
			mText.append('&');
		} else if (name.equals("lt")) {
			mText.append('<');
		} else if (name.equals("gt")) {
			mText.append('>');
		} else if (name.equals("quot")) {
			mText.append('"');
		} else if (name.equals("apos")) {
			mText.append('\'');
		} else {
			// Only the five predefined entities are known, so entities declared in a DOCTYPE are
			// not expanded.
			throw new XmlPullParserException("Unknown entity: &" + name + ";", this, null);
		}
	}

	/**
	 * Reads into mText everything up to the terminator, and consumes the terminator.
	 */
	private void readUntil(String terminator) throws XmlPullParserException, IOException {
		while (true) {
			int c = read();
			if (c == -1) {
				throw new XmlPullParserException("Unexpected end of document, expected " + terminator, this, null);
			}
			mText.append((char) c);
			int length = mText.length() - terminator.length();
			// Checks after each char whether mText ends with the terminator; e.g. "a -->" has
			// length 5, the terminator starts at 2, and "a " remains.
			if (length >= 0 && mText.indexOf(terminator, length) == length) {
				mText.setLength(length);
				return;
			}
		}
	}

	private void readDocumentTypeDeclaration() throws XmlPullParserException, IOException {
		int nesting = 0;
		while (true) {
			int c = read();
			if (c == -1) {
				throw new XmlPullParserException("Unexpected end of document in DOCTYPE", this, null);
			}
			// Brackets track the internal subset, so in "smses [<!ENTITY x 'y'>]" the inner '>' is
			// kept; the brackets themselves are appended too.
			if (c == '[') {
				nesting++;
			} else if (c == ']') {
				nesting--;
			} else if (c == '>' && nesting == 0) {
				return;
			}
			mText.append((char) c);
		}
	}

	private String readName() throws XmlPullParserException, IOException {
		StringBuilder name = new StringBuilder();
		while (true) {
			int c = peek();
			// Any char other than these delimiters is taken into the name; "< a>" fails with "Name
			// expected".
			if (c == -1 || c == '=' || c == '>' || c == '/' || c == '?' || c == '<' || isXmlWhitespace(c)) {
				break;
			}
			name.append((char) c);
			mBufferPosition++;
		}
		if (name.length() == 0) {
			throw new XmlPullParserException("Name expected", this, null);
		}
		return name.toString();
	}

	private void expect(String expected) throws XmlPullParserException, IOException {
		for (int i = 0; i < expected.length(); i++) {
			// Chars are consumed while compared, so on a mismatch the position is already past the
			// failing char.
			if (read() != expected.charAt(i)) {
				throw new XmlPullParserException("Expected " + expected, this, null);
			}
		}
	}

	private void skipWhitespace() throws IOException {
		int c;
		while ((c = peek()) != -1 && isXmlWhitespace(c)) {
			mBufferPosition++;
		}
	}

	private static boolean isXmlWhitespace(int c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	/**
	 * A char read as int ranges from 0 to 65535, so -1 never collides with input.
	 */
	private int peek() throws IOException {
		if (mBufferPosition == mBufferLimit && !fillBuffer()) {
			return -1;
		}
		return mBuffer[mBufferPosition];
	}

	private int read() throws IOException {
		int c = peek();
		if (c != -1) {
			mBufferPosition++;
		}
		return c;
	}

	/**
	 * Called only when position equals limit, so no unread char is overwritten; any count below 1
	 * counts as end of input.
	 */
	private boolean fillBuffer() throws IOException {
		int count = mReader.read(mBuffer, 0, mBuffer.length);
		if (count <= 0) {
			return false;
		}
		mBufferPosition = 0;
		mBufferLimit = count;
		return true;
	}

	@Override
	public String getName() {
		return mEventType == START_TAG || mEventType == END_TAG ? mName : null;
	}

	@Override
	public String getText() {
		// Comments, processing instructions and DOCTYPE return their contents without the
		// delimiters.
		return mEventType == START_TAG || mEventType == END_TAG || mEventType == START_DOCUMENT
				|| mEventType == END_DOCUMENT ? null : mText.toString();
	}

	@Override
	public char[] getTextCharacters(int[] holderForStartAndLength) {
		// A new array is made on each call, and its start is always 0.
		String text = getText();
		if (text == null) {
			holderForStartAndLength[0] = -1;
			holderForStartAndLength[1] = -1;
			return null;
		}
		holderForStartAndLength[0] = 0;
		holderForStartAndLength[1] = text.length();
		return text.toCharArray();
	}

	@Override
	public boolean isWhitespace() throws XmlPullParserException {
		if (mEventType != TEXT && mEventType != IGNORABLE_WHITESPACE) {
			throw new XmlPullParserException("Not a text event", this, null);
		}
		for (int i = 0; i < mText.length(); i++) {
			if (!isXmlWhitespace(mText.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEmptyElementTag() throws XmlPullParserException {
		// True only during the START_TAG of <a/>, as the next call clears the flag.
		return mEventType == START_TAG && mDegenerated;
	}

	@Override
	public int getDepth() {
		return mDepth;
	}

	@Override
	public int getAttributeCount() {
		return mAttributeCount;
	}

	@Override
	public String getAttributeName(int index) {
		checkAttributeIndex(index);
		return mAttributeNames[index];
	}

	@Override
	public String getAttributeValue(int index) {
		checkAttributeIndex(index);
		return mAttributeValues[index];
	}

	/**
	 * The namespace is not looked at, since namespace processing is off. Returns null when the
	 * start tag has no such attribute.
	 */
	@Override
	public String getAttributeValue(String namespace, String name) {
		// On duplicate names the first wins; a deferred data value reads "" even after its
		// transfer.
		for (int i = 0; i < mAttributeCount; i++) {
			if (mAttributeNames[i].equals(name)) {
				return mAttributeValues[i];
			}
		}
		return null;
	}

	private void checkAttributeIndex(int index) {
		if (index < 0 || index >= mAttributeCount) {
			throw new IndexOutOfBoundsException("Attribute index: " + index);
		}
	}

	/**
	 * With namespaces and DTDs not processed, these answers are fixed once the index is valid.
	 */
	@Override
	public String getAttributeNamespace(int index) {
		checkAttributeIndex(index);
		return "";
	}

	@Override
	public String getAttributePrefix(int index) {
		checkAttributeIndex(index);
		return null;
	}

	@Override
	public String getAttributeType(int index) {
		checkAttributeIndex(index);
		return "CDATA";
	}

	@Override
	public boolean isAttributeDefault(int index) {
		checkAttributeIndex(index);
		return false;
	}

	@Override
	public String getNamespace() {
		return mEventType == START_TAG || mEventType == END_TAG ? "" : null;
	}

	@Override
	public String getPrefix() {
		return null;
	}

	@Override
	public String getNamespace(String prefix) {
		return null;
	}

	@Override
	public int getNamespaceCount(int depth) throws XmlPullParserException {
		return 0;
	}

	@Override
	public String getNamespacePrefix(int position) throws XmlPullParserException {
		throw new IndexOutOfBoundsException("No namespaces");
	}

	@Override
	public String getNamespaceUri(int position) throws XmlPullParserException {
		throw new IndexOutOfBoundsException("No namespaces");
	}

	@Override
	public int getLineNumber() {
		// Positions are not tracked, so line and column are unknown.
		return -1;
	}

	@Override
	public int getColumnNumber() {
		return -1;
	}

	@Override
	public String getPositionDescription() {
		// E.g. "START_TAG part"; TYPES comes from XmlPullParser.
		String description = mEventType < TYPES.length ? TYPES[mEventType] : String.valueOf(mEventType);
		return mName == null ? description : description + " " + mName;
	}

	@Override
	public void setFeature(String name, boolean state) throws XmlPullParserException {
		// Any feature may be turned off but none turned on, so asking for namespace processing
		// throws.
		if (state) {
			throw new XmlPullParserException("Unsupported feature: " + name);
		}
	}

	@Override
	public boolean getFeature(String name) {
		return false;
	}

	@Override
	public void setProperty(String name, Object value) throws XmlPullParserException {
		throw new XmlPullParserException("Unsupported property: " + name);
	}

	@Override
	public Object getProperty(String name) {
		return null;
	}

	@Override
	public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
		// Callers must check event types themselves and loop with next.
		throw new UnsupportedOperationException();
	}

	@Override
	public String nextText() throws XmlPullParserException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int nextTag() throws XmlPullParserException, IOException {
		throw new UnsupportedOperationException();
	}
}
