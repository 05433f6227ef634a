/*
 * Stand-in for the import server, a separate program that this project does not hold. It answers
 * the client's side of the protocol (ImportThread, AnswerThread) on localhost only, built on the
 * project's own lib: received files are kept in INBOX, the files of OUTBOX are handed out as
 * answers. Settings come from a KEY=VALUE file (stubs/server.cfg). From the project root, after
 * "mvn compile":
 *   java -cp target/classes stubs/ImportServer.java stubs/server.cfg
 */
import de.ralbedex.hismv.lib.FileInfo;
import de.ralbedex.hismv.lib.LogFile;
import de.ralbedex.hismv.lib.TransferLib;
import de.ralbedex.hismv.lib.TransferLib.Operation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXException;

public class ImportServer {

	private final Properties cfg = new Properties();
	private final LogFile logFile;
	private final File inbox;
	private final File outbox;

	ImportServer(String cfgFile) throws IOException {
		try (FileInputStream in = new FileInputStream(cfgFile)) {
			this.cfg.load(in);
		}
		this.logFile = new LogFile(this.cfg.getProperty("LOG"));
		this.inbox = new File(this.cfg.getProperty("INBOX"));
		this.outbox = new File(this.cfg.getProperty("OUTBOX"));
	}

	public static void main(String[] args) throws Exception {
		new ImportServer(args.length > 0 ? args[0] : "stubs/server.cfg").serve();
	}

	/** Each connection is served on a thread of its own, as the client sends its files at once. */
	private void serve() throws Exception {
		String keystore = this.cfg.getProperty("KEYSTORE");
		String storepass = this.cfg.getProperty("STOREPASS");
		int port = Integer.parseInt(this.cfg.getProperty("PORT"));
		SSLServerSocket server = (SSLServerSocket) TransferLib.getServerSocketFactory(keystore, storepass, keystore, storepass, this.cfg.getProperty("CERTPASS"))
			.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server.setNeedClientAuth(true);
		this.logFile.write("Server listening on localhost:" + port, true);
		while (true) {
			SSLSocket socket = (SSLSocket) server.accept();
			new Thread(() -> {
				try (socket) {
					socket.setSoTimeout(30000);
					handle(socket);
				} catch (Exception e) {
					this.logFile.write("Connection failed: " + e.getMessage(), true);
				}
			}).start();
		}
	}

	private void handle(SSLSocket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		byte[] cert = socket.getSession().getPeerCertificates()[0].getEncoded();
		this.logFile.write("Client connected, certificate SHA-1: " + TransferLib.getThumbPrint(cert), true);

		String version = new String(in.readNBytes(in.read()));
		if (!version.equals(this.cfg.getProperty("VERSION"))) {
			this.logFile.write("Wrong version: " + version, true);
			out.write(1);
			return;
		}
		out.write(0);

		int op = in.read();
		if (op == Operation.SendFile.ordinal())
			receive(TransferLib.getFileBytes(in, this.logFile), out);
		else if (op == Operation.GetAnswers.ordinal())
			sendAnswers(in, out);
	}

	/** Replies 5 for a name received before, 4 and the parser's message for bad XML, 1 when it can't be stored, else 0. */
	private synchronized void receive(FileInfo file, OutputStream out) throws Exception {
		File target = new File(this.inbox, file.fileName);
		if (target.exists()) {
			this.logFile.write(file.fileName + " - received before", true);
			out.write(5);
			return;
		}
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(file.bytes));
		} catch (SAXException e) {
			this.logFile.write(file.fileName + " - not well-formed: " + e.getMessage(), true);
			byte[] msg = e.getMessage().getBytes();
			byte[] len = String.valueOf(msg.length).getBytes();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			reply.write(4);
			reply.write(len.length);
			reply.write(len);
			reply.write(msg);
			out.write(reply.toByteArray());
			return;
		}
		try (FileOutputStream writer = new FileOutputStream(target)) {
			writer.write(file.bytes);
		} catch (IOException e) {
			this.logFile.write(file.fileName + " - can't be stored: " + e.getMessage(), true);
			out.write(1);
			return;
		}
		this.logFile.write(file.fileName + " - stored", true);
		out.write(0);
	}

	/** Each file goes out behind a 0; a confirmation of 2 removes it from OUTBOX. A 1 ends the list. */
	private void sendAnswers(InputStream in, OutputStream out) throws IOException {
		File[] files = this.outbox.listFiles(File::isFile);
		for (File f : files == null ? new File[0] : files) {
			out.write(0);
			TransferLib.sendFileBytes(f.getPath(), out, Integer.parseInt(this.cfg.getProperty("PACKETSIZE")), this.logFile);
			if (in.read() == 2 && f.delete())
				this.logFile.write(f.getName() + " - answer delivered", true);
			else
				this.logFile.write(f.getName() + " - answer kept for the next run", true);
		}
		out.write(1);
	}
}
