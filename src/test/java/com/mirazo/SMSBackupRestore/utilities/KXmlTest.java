package com.mirazo.SMSBackupRestore.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.iharder.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A backup-shaped file written by KXmlSerializer and read back by KXmlParser in every mode the
 * app uses.
 */
public class KXmlTest {

	private static final String BODY = "Hi \uD83D\uDE00 & <b>\"x\"\nline\ttab \u0001end \uD83D";

	private enum Mode { NORMAL, IGNORE, DEFER_TO_STREAM, DEFER_TO_WRITER, DEFER_UNREAD }

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void backupRoundTripsInEveryMode() throws Exception {
		byte[] partBytes = new byte[3 * 1024 * 1024 + 1];
		new Random(6).nextBytes(partBytes);
		File file = mFolder.newFile("backup.xml");
		writeBackup(file, partBytes);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		List<String> expected = read(file, Mode.NORMAL, data);
		assertArrayEquals(partBytes, data.toByteArray());
		assertEquals("sms address=+1555 body=" + BODY, expected.get(1));
		assertEquals("part ct=image/jpeg cl=photo.jpg data seq=0", expected.get(5));
		assertEquals("part ct=text/plain text=hello", expected.get(7));
		assertEquals("call number=+1666 duration=42", expected.get(15));

		for (Mode mode : new Mode[] {Mode.DEFER_TO_STREAM, Mode.DEFER_TO_WRITER}) {
			data.reset();
			assertEquals(expected, read(file, mode, data));
			assertArrayEquals(partBytes, data.toByteArray());
			data.reset();
		}
		assertEquals(expected, read(file, Mode.IGNORE, data));
		// A deferred value nobody reads is skipped by next(); the attribute written after it is
		// then never seen.
		List<String> unread = read(file, Mode.DEFER_UNREAD, data);
		assertEquals("part ct=image/jpeg cl=photo.jpg data", unread.remove(5));
		expected.remove(5);
		assertEquals(expected, unread);
		assertEquals(0, data.size());

		// The file header alone, as BackupFileHelper reads it: the root tag is reached, and
		// reading on into the cut-off document fails.
		char[] header = new char[301];
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			reader.read(header);
		}
		KXmlParser parser = new KXmlParser();
		parser.setInput(new StringReader(new String(header)));
		assertEquals(XmlPullParser.START_TAG, parser.next());
		assertEquals("smses", parser.getName());
		assertEquals("set-1", parser.getAttributeValue("", "backup_set"));
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
			}
			fail("a truncated document must not parse");
		} catch (XmlPullParserException expectedException) {
		}
	}

	@Test
	public void invalidCharactersAreStoredAsReferencesOrLeftOut() throws Exception {
		assertEquals("<sms body=\"Hi &#55357;&#56832; &amp; &lt;b&gt;&quot;x&quot;&#10;line&#9;tab &#1;end &#55357;\"/>",
				writeSms(true));
		String withoutInvalid = writeSms(false);
		assertEquals("<sms body=\"Hi  &amp; &lt;b&gt;&quot;x&quot;&#10;line&#9;tab end \"/>", withoutInvalid);

		KXmlParser parser = new KXmlParser();
		parser.setInput(new StringReader(withoutInvalid));
		parser.next();
		assertEquals("Hi  & <b>\"x\"\nline\ttab end ", parser.getAttributeValue(null, "body"));

		parser.setInput(new StringReader("<a v=\"&#x1F600;&apos;\">t&#x41;&#66;</a>"));
		parser.next();
		assertEquals("\uD83D\uDE00'", parser.getAttributeValue(0));
		assertEquals(XmlPullParser.TEXT, parser.next());
		assertNull(parser.getName());
		assertEquals("tAB", parser.getText());
	}

	private static String writeSms(boolean storeInvalidCharacters) throws Exception {
		StringWriter writer = new StringWriter();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setStoreInvalidCharacters(storeInvalidCharacters);
		serializer.setOutput(writer);
		serializer.startTag("", "sms");
		serializer.attribute("", "body", BODY);
		serializer.endTag("", "sms");
		serializer.flush();
		return writer.toString();
	}

	private static void writeBackup(File file, byte[] partBytes) throws Exception {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setStoreInvalidCharacters(true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.comment("File Created By a test");
			serializer.processingInstruction("xml-stylesheet type=\"text/xsl\" href=\"sms.xsl\"");
			serializer.startTag("", "smses");
			serializer.attribute("", "count", "2");
			serializer.attribute("", "backup_set", "set-1");
			serializer.startTag("", "sms");
			serializer.attribute("", "address", "+1555");
			serializer.attribute("", "body", BODY);
			serializer.endTag("", "sms");

			serializer.startTag("", "mms");
			serializer.attribute("", "date", "1700000000000");
			serializer.startTag("", "parts");
			serializer.startTag("", "part");
			serializer.attribute("", "ct", "image/jpeg");
			serializer.attribute("", "cl", "photo.jpg");
			// Streamed as PartsHelper.exportPartBinaryData does.
			serializer.startAttribute("data");
			Writer dataWriter = serializer.getWriter();
			CharBuffer chars = CharBuffer.allocate(40000);
			for (int offset = 0; offset < partBytes.length; offset += 30000) {
				chars.clear();
				Base64.encode(ByteBuffer.wrap(partBytes, offset, Math.min(30000, partBytes.length - offset)), chars);
				chars.flip();
				dataWriter.write(chars.toString());
				dataWriter.flush();
			}
			serializer.endAttribute();
			serializer.attribute("", "seq", "0");
			serializer.endTag("", "part");
			serializer.startTag("", "part");
			serializer.attribute("", "ct", "text/plain");
			serializer.attribute("", "text", "hello");
			// A part without data: PartsHelper's finally still calls endAttribute.
			serializer.endAttribute();
			serializer.endTag("", "part");
			serializer.endTag("", "parts");
			serializer.startTag("", "addrs");
			serializer.startTag("", "addr");
			serializer.attribute("", "address", "+1555");
			serializer.endTag("", "addr");
			serializer.endTag("", "addrs");
			serializer.endTag("", "mms");

			serializer.startTag("", "call");
			serializer.attribute("", "number", "+1666");
			serializer.attribute("", "duration", "42");
			serializer.endTag("", "call");
			serializer.endTag("", "smses");
			serializer.endDocument();
		}
	}

	/**
	 * Lists the start tags with their attributes and the end tags. The part's data value is left
	 * out of the list and its decoded bytes go to data instead.
	 */
	private static List<String> read(File file, Mode mode, ByteArrayOutputStream data) throws Exception {
		List<String> events = new ArrayList<>();
		KXmlParser parser = new KXmlParser();
		parser.setIgnoreBinaryData(mode == Mode.IGNORE);
		parser.setDeferBinaryDataProcessing(mode != Mode.NORMAL && mode != Mode.IGNORE);
		try (InputStream inputStream = new FileInputStream(file)) {
			parser.setInput(inputStream, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.END_TAG) {
					events.add("/" + parser.getName());
				} else if (event == XmlPullParser.START_TAG) {
					String data64 = parser.getAttributeValue("", "data");
					if (data64 != null) {
						if (mode == Mode.NORMAL) {
							data.write(Base64.decode(data64));
						} else {
							assertEquals("", data64);
						}
						if (mode == Mode.DEFER_TO_STREAM) {
							Base64.OutputStream decoder = new Base64.OutputStream(data, Base64.DECODE);
							parser.readAndAppendBinaryDataToStream(decoder);
							decoder.close();
						} else if (mode == Mode.DEFER_TO_WRITER) {
							StringWriter writer = new StringWriter();
							parser.readAndAppendBinaryDataToWriter(writer);
							data.write(Base64.decode(writer.toString()));
						}
					}
					StringBuilder line = new StringBuilder(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String name = parser.getAttributeName(i);
						line.append(' ').append(name);
						if (!name.equals("data")) {
							line.append('=').append(parser.getAttributeValue(i));
						}
					}
					events.add(line.toString());
				}
			}
		}
		return events;
	}
}
