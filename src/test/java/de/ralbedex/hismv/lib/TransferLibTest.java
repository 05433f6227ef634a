/*
 * Checks TransferLib without a network: the file framing round trip through in-memory streams, the
 * refusal of a frame with a wrong tile count, getHRSize's units, and readFiles' filter on a folder
 * listing.
 */
package de.ralbedex.hismv.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferLibTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileFramingRoundTripsAndRefusesAWrongTileCount() throws Exception {
		LogFile log = new LogFile(new File(tmp.getRoot(), "log").getPath());
		byte[] bytes = new byte[1234];
		new Random(7).nextBytes(bytes);
		File file = tmp.newFile("data.bin");
		Files.write(file.toPath(), bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The return value is the file's byte count, 1234, not the size of the whole frame, which
		// also carries the name.
		assertEquals(1234, TransferLib.sendFileBytes(file.getPath(), out, 500, log));

		FileInfo back = TransferLib.getFileBytes(new ByteArrayInputStream(out.toByteArray()), log);
		assertEquals("data.bin", back.fileName);
		assertEquals(1234, back.length);
		assertArrayEquals(bytes, back.bytes);

		// name "a", 10 bytes in packets of 5, announced as 3 tiles
		byte[] frame = { 1, 'a', 2, '1', '0', 1, '5', 1, '3' };
		// Each field is a one-byte length followed by ASCII digits; 10 bytes in packets of 5 need
		// 2 tiles, so 3 is refused before any tile bytes are read.
		IOException e = assertThrows(IOException.class, () -> TransferLib.getFileBytes(new ByteArrayInputStream(frame), log));
		assertEquals("Invalid tile count: 3", e.getMessage());
	}

	@Test
	public void hrSizeSwitchesUnitsAbove1024() {
		assertEquals("500 B", TransferLib.getHRSize(500));
		// 2048 / 1024 = 2 gives "2 kB", while 500 stays in bytes.
		assertEquals("2 kB", TransferLib.getHRSize(2048));
		assertEquals("3 MB", TransferLib.getHRSize(3 * 1024 * 1024));
	}

	@Test
	public void readFilesKeepsXmlFilesOnly() throws Exception {
		tmp.newFile("a.xml");
		// B.XML is kept, so the extension matches in any case; c.txt and the folder d.xml are
		// dropped.
		tmp.newFile("B.XML");
		tmp.newFile("c.txt");
		tmp.newFolder("d.xml");
		String[] files = TransferLib.readFiles(tmp.getRoot() + File.separator);
		// Sorted because listing order isn't fixed; uppercase "B.XML" sorts before "a.xml".
		Arrays.sort(files);
		assertArrayEquals(new String[] { "B.XML", "a.xml" }, files);
		assertNull(TransferLib.readFiles(new File(tmp.getRoot(), "missing") + File.separator));
	}
}
