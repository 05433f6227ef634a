/*
 * Runs Importer.main end to end against the ImportServer from stubs/, which is launched once for
 * the whole class as a child JVM on a free local port with its own inbox, outbox and log. Each
 * test gets fresh imp, ex, cor, res and ans folders and a client config written by config(). It
 * then checks the moved files, the result files or the client log. The server's inbox and outbox
 * are shared by all tests, so each test uses file names of its own.
 */
package de.ralbedex.hismv.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Each job through Importer.main, against the stand-in import server from stubs/ started as the README starts it. */
public class ImporterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Process server;
	private static File inbox;
	private static File outbox;
	private static int port;

	private File dir;
	private File log;

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
		// can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		inbox = tmp.newFolder("inbox");
		outbox = tmp.newFolder("outbox");
		File serverLog = new File(tmp.getRoot(), "server.log");
		// The server config names the same keystore and passwords as the client config below, and
		// VERSION=1.0, which the client config must match for any file to be accepted.
		File cfg = write(new File(tmp.getRoot(), "server.cfg"), "PORT=" + port + "\nVERSION=1.0\nKEYSTORE=stubs/keystore.jks\nSTOREPASS=hismvstub\nCERTPASS=hismvstub\nPACKETSIZE=20000\nINBOX="
			+ inbox + "\nOUTBOX=" + outbox + "\nLOG=" + serverLog + "\n");
		// Uses the single-source launcher with target/classes on the classpath, so the project
		// must be compiled first; output is discarded and readiness is read from the server's log
		// instead.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "stubs/ImportServer.java", cfg.getPath()).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		await(30, () -> read(serverLog).contains("listening"));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void folders() throws IOException {
		// A new folder per test keeps client-side files and client.log apart between tests.
		this.dir = tmp.newFolder();
		for (String name : new String[] { "imp", "ex", "cor", "res", "ans" })
			new File(this.dir, name).mkdir();
		this.log = new File(this.dir, "client.log");
	}

	@Test
	public void sendMovesFilesByReplyCodeAndWritesResults() throws Exception {
		// The body is 3 + 250 + 4 = 257 bytes, the size later expected in the log and the result
		// message as "257 B".
		write(file("imp/good&more.xml"), "<a>" + "x".repeat(250) + "</a>");
		// Seven bytes that are not well-formed, so the server answers code 4 followed by its
		// parser's message.
		write(file("imp/bad.xml"), "<a></b>");
		// Only .xml files are sent, so this file must stay in imp and get no result file.
		write(file("imp/note.txt"), "<a/>");
		start("XMLRESULTDIR=" + file("res"));
		// Waiting for the closing tag avoids parsing a result that is still being written.
		await(30, () -> read(file("res/good&more.xml.result.xml")).endsWith("</result>") && read(file("res/bad.xml.result.xml")).endsWith("</result>"));

		assertTrue(file("ex/good&more.xml").exists());
		assertTrue(file("cor/bad.xml").exists());
		assertTrue(file("imp/note.txt").exists());
		assertFalse(file("res/note.txt.result.xml").exists());
		// The server runs on the same java.home as the test, so its parser reports this same
		// message for the same input.
		String detail = parserMessage("<a></b>");
		assertTrue(read(this.log).contains("good&more.xml(257 B) - Transfer successful"));
		assertTrue(read(this.log).contains(detail));

		// Both results parse only when "&" in the name and "</a>" in the detail are escaped.
		Document good = parse(file("res/good&more.xml.result.xml"));
		assertEquals("0", text(good, "code"));
		assertEquals("good&more.xml(257 B) - Transfer successful", text(good, "message"));
		Document bad = parse(file("res/bad.xml.result.xml"));
		assertEquals("4", text(bad, "code"));
		assertEquals("bad.xml(7) - XML file doesnt fit Schema", text(bad, "message"));
		assertEquals(detail, text(bad, "detail"));
	}

	@Test
	public void fileSentBeforeStaysInImpdir() throws Exception {
		// Putting the file into the server's inbox first makes the server reply 5 (received
		// before), so the client keeps the file in imp.
		write(new File(inbox, "dup.xml"), "<a/>");
		write(file("imp/dup.xml"), "<a/>");
		start();
		await(30, () -> read(this.log).contains("dup.xml(4) - File already sent, please rename"));
		assertTrue(file("imp/dup.xml").exists());
	}

	@Test
	public void wrongVersionMovesNothing() throws Exception {
		write(file("imp/v.xml"), "<a/>");
		// VERSION=0.9 overrides the default 1.0 and fails the server's version check, so no file
		// is read or stored.
		start("VERSION=0.9");
		await(30, () -> read(this.log).contains("wrong Version of XML file"));
		assertTrue(file("imp/v.xml").exists());
		assertFalse(new File(inbox, "v.xml").exists());
	}

	@Test
	public void answersArriveByteForByteAndLeaveTheOutbox() throws Exception {
		// The stand-in sends tiles of 20000 bytes, more than one TLS record holds, so a read returns a part of one.
		byte[] bytes = new byte[20050];
		// 20050 bytes are one full 20000-byte tile plus a 50-byte one; the fixed seed gives the
		// same data on each run.
		new Random(1).nextBytes(bytes);
		Files.write(new File(outbox, "answer.bin").toPath(), bytes);
		// Open sockets are counted before the run so the final wait can check that the client
		// closes its connections again.
		int before = sockets();
		start("ANSWERDIR=" + file("ans"));
		// The server deletes an answer only after the client confirms it with 2, so the file
		// leaving the outbox means it was received and confirmed.
		await(30, () -> !new File(outbox, "answer.bin").exists());
		assertArrayEquals(bytes, Files.readAllBytes(file("ans/answer.bin").toPath()));
		await(10, () -> sockets() <= before);
	}

	@Test
	public void periodicModeSendsAFilePlacedDuringTheSleep() throws Exception {
		String cfg = config("MODE=PERIODIC", "INTERVAL=1");
		// In PERIODIC mode main runs on its own daemon thread, so the test is not blocked and the
		// JVM can still exit when the tests end.
		Thread main = new Thread(() -> Importer.main(new String[] { "-cfg=" + cfg, "-log=" + this.log }));
		main.setDaemon(true);
		main.start();
		// The first pass finds imp empty; the file is written only after that, during the INTERVAL
		// sleep.
		await(30, () -> read(this.log).contains("No files to send"));
		Thread.sleep(1000);
		write(file("imp/later.xml"), "<a/>");
		await(90, () -> file("ex/later.xml").exists());
	}

	@Test
	public void configLackingARequiredKeyIsCorrupt() throws Exception {
		// The SERVER line is commented out, and PORT, EXDIR and the passwords are absent; the log
		// is read without polling, so main must have logged the complaint by the time it returns.
		File cfg = write(file("client.cfg"), "# SERVER=localhost\nKEYSTORE=stubs/keystore.jks\nIMPDIR=" + file("imp") + "\nCORDIR=" + file("cor") + "\nVERSION=1.0\nMODE=ONCE\n");
		Importer.main(new String[] { "-cfg=" + cfg, "-log=" + this.log });
		assertTrue(read(this.log).contains("Config file corrupt"));
	}

	@Test
	public void missingConfigAsksForItsPath() throws Exception {
		String cfg = config();
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// The path of a valid config is typed in through stdin and console output is captured;
		// both streams are restored in finally so later tests are unaffected.
		System.setIn(new ByteArrayInputStream((cfg + "\n").getBytes()));
		System.setOut(new PrintStream(shown, true));
		try {
			Importer.main(new String[] { "-cfg=" + file("missing.cfg"), "-log=" + this.log });
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		assertTrue(shown.toString().contains("Usage:"));
		assertTrue(shown.toString().contains("Insert Path of configfile:"));
		// Only the config typed in names IMPDIR, which is empty.
		assertTrue(read(this.log).contains("No files to send"));
	}

	/** Writes a client config for this test's folders; given lines come last, and a later line wins. */
	private String config(String... lines) throws IOException {
		// PACKETSIZE=100 is smaller than the 257-byte test file; MODE=ONCE is the default here and
		// the periodic test overrides it.
		String cfg = "# client config of this test\nSERVER=localhost\nPORT=" + port + "\nPACKETSIZE=100\nKEYSTORE=stubs/keystore.jks\nSTOREPASS=hismvstub\nCERTPASS=hismvstub\nVERSION=1.0\nMODE=ONCE\nIMPDIR="
			+ file("imp") + "\nEXDIR=" + file("ex") + "\nCORDIR=" + file("cor") + "\n" + String.join("\n", lines) + "\n";
		return write(file("client.cfg"), cfg).getPath();
	}

	private void start(String... lines) throws IOException {
		Importer.main(new String[] { "-cfg=" + config(lines), "-log=" + this.log });
	}

	/** Sockets this JVM holds open, counted in /proc/self/fd. */
	private static int sockets() {
		int n = 0;
		// Reads /proc/self/fd, which exists on Linux; each entry is a symlink whose target starts
		// with "socket:" for a socket.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// A descriptor can close between the listing and this read, so such an IOException
				// just leaves it uncounted.
				n += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
			} catch (IOException e) {
			}
		}
		return n;
	}

	private File file(String name) {
		return new File(this.dir, name);
	}

	private static File write(File file, String text) throws IOException {
		Files.writeString(file.toPath(), text);
		return file;
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			// Returning an empty string for a missing file lets await predicates run before the
			// file exists.
			return "";
		}
	}

	/** Importer.main starts threads and returns, so results are polled for. */
	private static void await(int seconds, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			// The condition is checked again after each 100 ms sleep, and the test fails only once
			// the deadline has passed with it still false.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	private static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static String parserMessage(String xml) throws Exception {
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
		} catch (SAXException e) {
			return e.getMessage();
		}
		// Reached only if the input parses, so callers always get a real parser message.
		throw new AssertionError("well-formed: " + xml);
	}
}
