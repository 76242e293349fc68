/*
 * Builds a .msg file from scratch and checks that MsgParser reads every field back. The test
 * writes each stream of a message as a file in a temporary folder: property streams, Unicode and
 * binary substreams, and recipient and attachment folders. The external gsf createole command then
 * packs these into an OLE compound file. A second test checks that a plain text file is reported
 * as not valid.
 */
package harmon.ie.cordova.plugins.msgreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harmon.ie.msgparser.MsgParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads messages through the native library (the stand-in of stubs/), loaded from java.library.path. */
public class MsgParserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(File dir, String name, byte[] data) throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), data);
	}

	private static void string(File dir, int id, String value) throws Exception {
		// Unicode string streams are named by the property id and type 001F, and hold UTF-16LE
		// text.
		write(dir, String.format("__substg1.0_%04X001F", id), value.getBytes("UTF-16LE"));
	}

	/** A __properties_version1.0 stream: the header, then one fixed-size property. */
	private static void property(File dir, int header, int id, int type, long value) throws Exception {
		// The header is 32 bytes at the message level and 8 bytes in recipient and attachment
		// folders. It is left zeroed, followed by one 16-byte entry: the tag (id << 16 | type),
		// flags 6 and an 8-byte value.
		ByteBuffer props = ByteBuffer.allocate(header + 16).order(ByteOrder.LITTLE_ENDIAN);
		props.position(header);
		props.putInt(id << 16 | type).putInt(6).putLong(value);
		write(dir, "__properties_version1.0", props.array());
	}

	private static void recipient(File message, int index, int type, String name, String email) throws Exception {
		// Recipient folders are numbered in eight hex digits, e.g. index 1 gives
		// __recip_version1.0_#00000001.
		File dir = new File(message, String.format("__recip_version1.0_#%08X", index));
		// Recipient type 1 puts Bob in To and 2 puts Carol in CC, so BCC stays empty.
		property(dir, 8, 0x0C15, 0x0003, type);
		string(dir, 0x3001, name);
		string(dir, 0x39FE, email);
	}

	@Test
	public void readsAMessageWhole() throws Exception {
		File message = folder.newFolder("message");
		long seconds = Instant.parse("2024-01-02T03:04:05Z").getEpochSecond();
		// Converts Unix seconds to a FILETIME, in 100 ns ticks since 1601: add the 11644473600
		// seconds between 1601 and 1970, then multiply by 10^7.
		property(message, 32, 0x0039, 0x0040, (seconds + 11644473600L) * 10000000L);
		string(message, 0x0037, "Quarterly report");
		// Binary stream 1013 holds the HTML body as bytes, which the parser must return as
		// "<p>Hello</p>" with body type 1.
		write(message, "__substg1.0_10130102", "<p>Hello</p>".getBytes("UTF-8"));
		string(message, 0x0C1A, "Ann Smith");
		string(message, 0x5D01, "ann@example.com");
		recipient(message, 0, 1, "Bob", "bob@example.com");
		recipient(message, 1, 2, "Carol", "carol@example.com");
		File attachment = new File(message, "__attach_version1.0_#00000000");
		// Attachment size is set to 3 to match the three data bytes written below.
		property(attachment, 8, 0x0E20, 0x0003, 3);
		string(attachment, 0x3707, "notes.txt");
		string(attachment, 0x370E, "text/plain");
		write(attachment, "__substg1.0_37010102", new byte[] { 'a', 'b', 'c' });

		File msg = new File(folder.getRoot(), "report.msg");
		List<String> command = new ArrayList<>(Arrays.asList("gsf", "createole", msg.getPath()));
		// Runs in the message folder so the top-level names from message.list() resolve, and
		// expects exit code 0.
		command.addAll(Arrays.asList(message.list()));
		Process gsf = new ProcessBuilder(command).directory(message).start();
		assertEquals(0, gsf.waitFor());

		MsgParser parser = new MsgParser(msg.getPath());
		assertTrue(parser._isValid);
		assertEquals("Quarterly report", parser._subject);
		assertEquals("<p>Hello</p>", parser._body);
		assertEquals(1, parser._bodyType);
		assertEquals("2024-01-02T03:04:05Z", parser._date);
		assertEquals("Ann Smith ann@example.com", ((BaseParser.BaseRecipient) parser._from)._name + " " + ((BaseParser.BaseRecipient) parser._from)._email);
		assertEquals("bob@example.com", ((BaseParser.BaseRecipient) parser._toArray[0])._email);
		assertEquals("Carol", ((BaseParser.BaseRecipient) parser._ccArray[0])._name);
		assertEquals(0, parser._bccArray.length);
		BaseParser.BaseAttachment att = (BaseParser.BaseAttachment) parser._attachments[0];
		assertEquals("notes.txt text/plain 3", att._fileName + " " + att._mimeType + " " + att._size);
		assertArrayEquals(new byte[] { 'a', 'b', 'c' }, att._data);
		parser.close();
	}

	@Test
	public void aFileThatIsNotAMessageIsNotValid() throws Exception {
		File text = folder.newFile("notes.msg");
		Files.write(text.toPath(), "just text".getBytes("UTF-8"));
		assertFalse(new MsgParser(text.getPath())._isValid);
	}
}
