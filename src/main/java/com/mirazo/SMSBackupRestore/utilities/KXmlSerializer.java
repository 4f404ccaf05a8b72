package com.mirazo.SMSBackupRestore.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the backup files. Output goes straight to the writer given to setOutput, with no buffer
 * of its own, so a caller can stream an attribute value into {@link #getWriter()} between
 * {@link #startAttribute(String)} and {@link #endAttribute()}.
 * <p>
 * Characters XML cannot hold (control characters other than tab, newline and carriage return,
 * every surrogate unit, so emoji too, and U+FFFE and U+FFFF) are written as {@code &#N;} per
 * UTF-16 unit when {@link #setStoreInvalidCharacters(boolean)} is on, and left out otherwise.
 */
public class KXmlSerializer implements XmlSerializer {

	private static final String FEATURE_INDENT_OUTPUT = "http://xmlpull.org/v1/doc/features.html#indent-output";

	private Writer mWriter;
	private boolean mIndent;
	private boolean mStoreInvalidCharacters;

	private String[] mElementStack = new String[16];
	// Per depth, with 0 the document level: whether text or child nodes were written there.
	private boolean[] mHasText = new boolean[17];
	private boolean[] mHasChildren = new boolean[17];
	private int mDepth;
	private boolean mStartTagOpen;
	private boolean mAttributeOpen;
	private boolean mOutputStarted;

	public void setStoreInvalidCharacters(boolean storeInvalidCharacters) {
		mStoreInvalidCharacters = storeInvalidCharacters;
	}

	/**
	 * Writes {@code name="} and leaves the value open for the caller to write to getWriter().
	 * Only allowed while a start tag is open.
	 */
	public void startAttribute(String name) throws IOException {
		checkStartTagOpen();
		mWriter.write(' ');
		mWriter.write(name);
		mWriter.write("=\"");
		mAttributeOpen = true;
	}

	public Writer getWriter() {
		return mWriter;
	}

	/**
	 * Closes the value opened by startAttribute. Writes nothing when no attribute is open.
	 */
	public void endAttribute() throws IOException {
		if (mAttributeOpen) {
			mWriter.write('"');
			mAttributeOpen = false;
		}
	}

	@Override
	public void setFeature(String name, boolean state) throws IllegalArgumentException, IllegalStateException {
		if (!FEATURE_INDENT_OUTPUT.equals(name)) {
			throw new IllegalStateException("Unsupported feature: " + name);
		}
		mIndent = state;
	}

	@Override
	public boolean getFeature(String name) {
		return FEATURE_INDENT_OUTPUT.equals(name) && mIndent;
	}

	@Override
	public void setProperty(String name, Object value) throws IllegalArgumentException, IllegalStateException {
		throw new IllegalStateException("Unsupported property: " + name);
	}

	@Override
	public Object getProperty(String name) {
		return null;
	}

	@Override
	public void setOutput(OutputStream outputStream, String encoding) throws IOException, IllegalArgumentException, IllegalStateException {
		setOutput(new OutputStreamWriter(outputStream, encoding == null ? "UTF-8" : encoding));
	}

	@Override
	public void setOutput(Writer writer) throws IOException, IllegalArgumentException, IllegalStateException {
		mWriter = writer;
		mDepth = 0;
		mHasText[0] = false;
		mHasChildren[0] = false;
		mStartTagOpen = false;
		mAttributeOpen = false;
		mOutputStarted = false;
	}

	@Override
	public void startDocument(String encoding, Boolean standalone) throws IOException, IllegalArgumentException, IllegalStateException {
		mWriter.write("<?xml version=\"1.0\"");
		if (encoding != null) {
			mWriter.write(" encoding=\"" + encoding + "\"");
		}
		if (standalone != null) {
			mWriter.write(standalone ? " standalone=\"yes\"" : " standalone=\"no\"");
		}
		mWriter.write("?>");
		mOutputStarted = true;
	}

	@Override
	public void endDocument() throws IOException, IllegalArgumentException, IllegalStateException {
		while (mDepth > 0) {
			endTag("", mElementStack[mDepth - 1]);
		}
		mWriter.flush();
	}

	@Override
	public XmlSerializer startTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
		startNode();
		mWriter.write('<');
		mWriter.write(name);
		if (mDepth == mElementStack.length) {
			mElementStack = Arrays.copyOf(mElementStack, mDepth * 2);
			mHasText = Arrays.copyOf(mHasText, mDepth * 2 + 1);
			mHasChildren = Arrays.copyOf(mHasChildren, mDepth * 2 + 1);
		}
		mElementStack[mDepth++] = name;
		mHasText[mDepth] = false;
		mHasChildren[mDepth] = false;
		mStartTagOpen = true;
		return this;
	}

	@Override
	public XmlSerializer attribute(String namespace, String name, String value) throws IOException, IllegalArgumentException, IllegalStateException {
		checkStartTagOpen();
		mWriter.write(' ');
		mWriter.write(name);
		mWriter.write("=\"");
		writeEscaped(value, true);
		mWriter.write('"');
		return this;
	}

	@Override
	public XmlSerializer endTag(String namespace, String name) throws IOException, IllegalArgumentException, IllegalStateException {
		if (mStartTagOpen) {
			mWriter.write("/>");
			mStartTagOpen = false;
		} else {
			if (mIndent && mHasChildren[mDepth] && !mHasText[mDepth]) {
				writeNewLine(mDepth - 1);
			}
			mWriter.write("</");
			mWriter.write(name);
			mWriter.write('>');
		}
		mDepth--;
		return this;
	}

	@Override
	public XmlSerializer text(String text) throws IOException, IllegalArgumentException, IllegalStateException {
		closeStartTag();
		writeEscaped(text, false);
		mHasText[mDepth] = true;
		return this;
	}

	@Override
	public XmlSerializer text(char[] buffer, int start, int length) throws IOException, IllegalArgumentException, IllegalStateException {
		return text(new String(buffer, start, length));
	}

	@Override
	public void comment(String text) throws IOException, IllegalArgumentException, IllegalStateException {
		startNode();
		mWriter.write("<!--");
		mWriter.write(text);
		mWriter.write("-->");
	}

	@Override
	public void processingInstruction(String text) throws IOException, IllegalArgumentException, IllegalStateException {
		startNode();
		mWriter.write("<?");
		mWriter.write(text);
		mWriter.write("?>");
	}

	@Override
	public void flush() throws IOException {
		mWriter.flush();
	}

	/**
	 * Closes an open start tag and, when indenting, starts a new line for the node that follows.
	 */
	private void startNode() throws IOException {
		closeStartTag();
		if (mIndent && mOutputStarted && !mHasText[mDepth]) {
			writeNewLine(mDepth);
		}
		mHasChildren[mDepth] = true;
		mOutputStarted = true;
	}

	private void writeNewLine(int depth) throws IOException {
		mWriter.write('\n');
		for (int i = 0; i < depth; i++) {
			mWriter.write("  ");
		}
	}

	private void closeStartTag() throws IOException {
		if (mStartTagOpen) {
			mWriter.write('>');
			mStartTagOpen = false;
		}
	}

	private void checkStartTagOpen() {
		if (!mStartTagOpen || mAttributeOpen) {
			throw new IllegalStateException("No start tag open for an attribute");
		}
	}

	private static boolean isInvalidCharacter(char c) {
		return (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
				|| (c >= 0xD800 && c <= 0xDFFF) || c == 0xFFFE || c == 0xFFFF;
	}

	/**
	 * Writes the value with markup characters escaped. In attribute values tab, newline and
	 * carriage return are written as character references so they are read back unchanged.
	 */
	private void writeEscaped(String value, boolean isAttribute) throws IOException {
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			String replacement;
			if (c == '&') {
				replacement = "&amp;";
			} else if (c == '<') {
				replacement = "&lt;";
			} else if (c == '>') {
				replacement = "&gt;";
			} else if (c == '"' && isAttribute) {
				replacement = "&quot;";
			} else if ((c == '\t' || c == '\n' || c == '\r') && isAttribute) {
				replacement = "&#" + (int) c + ";";
			} else if (isInvalidCharacter(c)) {
				replacement = mStoreInvalidCharacters ? "&#" + (int) c + ";" : "";
			} else {
				continue;
			}
			mWriter.write(value, start, i - start);
			mWriter.write(replacement);
			start = i + 1;
		}
		mWriter.write(value, start, value.length() - start);
	}

	@Override
	public int getDepth() {
		return mDepth;
	}

	@Override
	public String getNamespace() {
		return mDepth == 0 ? null : "";
	}

	@Override
	public String getName() {
		return mDepth == 0 ? null : mElementStack[mDepth - 1];
	}

	@Override
	public String getPrefix(String namespace, boolean generatePrefix) throws IllegalArgumentException {
		return null;
	}

	@Override
	public void setPrefix(String prefix, String namespace) throws IOException, IllegalArgumentException, IllegalStateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cdsect(String text) throws IOException, IllegalArgumentException, IllegalStateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void entityRef(String text) throws IOException, IllegalArgumentException, IllegalStateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void docdecl(String text) throws IOException, IllegalArgumentException, IllegalStateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void ignorableWhitespace(String text) throws IOException, IllegalArgumentException, IllegalStateException {
		throw new UnsupportedOperationException();
	}
}
