/*
 * Fetches answer files from the server over a client-authenticated TLS socket and stores them
 * under the answer directory. A one-shot exchange runs in the thread: the configured version is
 * sent first, then, if the server accepts it, the operation code follows. For GetAnswers the
 * server announces each file with a status byte of 0, and the client writes every file to disk and
 * acknowledges it with 2 on success or 1 on failure. Any exception is logged, and the socket is
 * always closed in the finally block.
 */
package de.ralbedex.hismv.client;

import de.ralbedex.hismv.lib.FileInfo;
import de.ralbedex.hismv.lib.LogFile;
import de.ralbedex.hismv.lib.TransferLib;
import de.ralbedex.hismv.lib.TransferLib.Operation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AnswerThread extends Thread {

	private String SERVER = new String();
	private int PORT = 5555;
	private String KEYSTORE = new String();
	private String STOREPASS = new String();
	private String CERTPASS = new String();
	private LogFile logFile = null;
	private String ANSWERDIR = new String();
	private Operation op = Operation.GetAnswers;
	private String VERSION = new String();

	public AnswerThread(Operation op, String server, int port, String keystore, String storepass, String certpass, LogFile logFile, String version, String answerdir) {
		super("AnswerThread");
		this.SERVER = server;
		this.PORT = port;
		this.KEYSTORE = keystore;
		this.STOREPASS = storepass;
		this.CERTPASS = certpass;
		this.logFile = logFile;
		this.op = op;
		this.VERSION = version;
		this.ANSWERDIR = answerdir;
	}

	public void run() {
		getFiles();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a received name such as "../x" lands
	 * outside and is rejected. The separator is appended first so that base "/data/ans/" does not
	 * accept "/data/answers2/f". An empty ANSWERDIR means the working directory.
	 */
	private boolean isInAnswerDir(File f) throws IOException {
		String base = new File(this.ANSWERDIR.equals("") ? "." : this.ANSWERDIR).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	private void getFiles() {
		SSLSocket socket = null;
		int result = 2;
		try {
			SSLSocketFactory sslFact = TransferLib.getSocketFactory(this.KEYSTORE, this.STOREPASS, this.CERTPASS);
			socket = (SSLSocket) sslFact.createSocket(this.SERVER, this.PORT);
			socket.setNeedClientAuth(true);
			socket.setUseClientMode(true);
			socket.startHandshake();

			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();

			/** first: Version Test! */
			byte[] versionAr = this.VERSION.getBytes();
			// out.write(int) sends only the low eight bits, so the version length travels as a
			// single byte ahead of the version bytes.
			out.write(versionAr.length);
			out.write(versionAr);
			byte versTestResult = (byte) in.read();

			if (versTestResult == 0) { // Version OK !

				/** write operation to socket-outputstream */
				out.write(this.op.ordinal());

				if (this.op == Operation.GetAnswers) {

					byte filesAvailable = (byte) in.read();

					// in.read() returns -1 at end of stream; cast to byte it stays -1, not 0, so a
					// closed connection ends the loop.
					while (filesAvailable == 0) {
						// Reset per file, so a failure on one file does not mark the next one as
						// failed.
						result = 2;
						this.logFile.write("Getting Answers");
						FileInfo file = TransferLib.getFileBytes(in, this.logFile);

						/** save answer-file to answerdir */
						File outFile = new File(this.ANSWERDIR + file.fileName);
						// A rejected name still gets its acknowledgement byte and the next status
						// byte, keeping both sides in step.
						if (file.fileName == null || !isInAnswerDir(outFile)) {
							result = 1;
							out.write(result);
							this.logFile.write("Invalid answer file name: " + file.fileName);
							filesAvailable = (byte) in.read();
							continue;
						}
						if (outFile.exists()) {
							outFile.delete();
						}
						outFile.createNewFile();
						FileOutputStream writer = new FileOutputStream(outFile);
						writer.write(file.bytes);
						writer.close();

						// A size mismatch turns the acknowledgement into 1, and the partial file
						// is deleted just below so the server can send it again later.
						if (file.length != outFile.length()) {
							result = 1;
						}

						/** Confirm rec */
						out.write(result);
						if (result != 2) {
							outFile.delete();
							this.logFile.write("Transfer Error - retry on next run");
						}

						filesAvailable = (byte) in.read();
					}

					this.logFile.write("No more Answers");

				}
			} else {
				result = 7; // Wrong Version
			}
		} catch (Exception ex) {
			this.logFile.write(ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
