/*
 * Uploads one file from the import directory to the server over a client-authenticated TLS socket,
 * then acts on the single result code the server sends back. A missing file ends the thread before
 * any connection is made. After the version check and the operation byte, the file is streamed in
 * packets, and the reply decides its fate. On code 0 it moves to EXDIR, and on code 4 it moves to
 * CORDIR along with the validation detail. A log line is written for every known code. If
 * XMLRESULTDIR is set, the code and log message are also written as a small XML file named after
 * the upload.
 */
package de.ralbedex.hismv.client;

import de.ralbedex.hismv.lib.LogFile;
import de.ralbedex.hismv.lib.TransferLib;
import de.ralbedex.hismv.lib.TransferLib.Operation;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class ImportThread extends Thread {

	private String SERVER = new String();
	private int PORT = 5555;
	private int PACKETSIZE = 500;
	private String KEYSTORE = new String();
	private String STOREPASS = new String();
	private String CERTPASS = new String();
	private String fileName = new String();
	private LogFile logFile = null;
	private String EXDIR = new String();
	private String CORDIR = new String();
	private Operation op = Operation.SendFile;
	private String VERSION = new String();
	private String XMLRESULTDIR = new String();

	public ImportThread(Operation op, String filename, String server, int port, int packetSize, String keystore, String storepass, String certpass, LogFile logFile, String exdir,
		String cordir, String version, String xmlresdir) {
		super("ImportThread");
		this.fileName = filename;
		this.SERVER = server;
		this.PORT = port;
		this.PACKETSIZE = packetSize;
		this.KEYSTORE = keystore;
		this.STOREPASS = storepass;
		this.CERTPASS = certpass;
		this.logFile = logFile;
		this.EXDIR = exdir;
		this.CORDIR = cordir;
		this.op = op;
		this.VERSION = version;
		this.XMLRESULTDIR = xmlresdir;
	}

	public void run() {
		submitFile();
	}

	/** Escapes text for use as XML element content */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// "&" must be replaced first, or the "&" inside "&lt;" would become "&amp;lt;". A null
		// text gives null, which the caller's concatenation prints as "null".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * size stays 0 unless a file is actually sent. result starts at 2, so an exception before any
	 * reply is treated as a connection error only in the sense that no other code is set.
	 */
	private void submitFile() {
		SSLSocket socket = null;
		int size = 0;
		int result = 2;
		String resultmsg = "";
		try {

			/** Do File still exist ? */
			File file = new File(this.fileName);
			// Only SendFile needs a local file; other operations connect even when the name does
			// not exist.
			if (!file.exists() && this.op == Operation.SendFile) {
				return;
			}

			SSLSocketFactory sslFact = TransferLib.getSocketFactory(this.KEYSTORE, this.STOREPASS, this.CERTPASS);
			socket = (SSLSocket) sslFact.createSocket(this.SERVER, this.PORT);
			socket.setNeedClientAuth(true);
			socket.setUseClientMode(true);
			socket.startHandshake();

			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();

			/** first: Version Test! */
			byte[] versionAr = this.VERSION.getBytes();
			out.write(versionAr.length);
			out.write(versionAr);
			byte versTestResult = (byte) in.read();
			if (versTestResult == 0) {

				/** write operation to socket-outputstream */
				out.write(this.op.ordinal());

				if (this.op == Operation.SendFile) {
					size = TransferLib.sendFileBytes(this.fileName, out, this.PACKETSIZE, this.logFile);
				}

				/** get result */
				// GOOD:0 //ERROR:1 //TIMEOUT:2 //OK:3 //VALIDATIONERROR:4
				// //DUPLICATE:5 //TERMINATEOK:6 //VERSIONMISMATCH: 7
				result = in.read();

				// The validation detail comes length-prefixed twice: one byte gives the number of
				// digits, then those ASCII digits give the message length. For example, bytes 3,
				// "120", then 120 bytes of text. readFully blocks until every byte has arrived.
				if (result == 4) {
					int len = in.read();
					byte[] lenAr = new byte[len];
					new DataInputStream(in).readFully(lenAr);
					String lenStr = new String(lenAr);
					len = Integer.parseInt(lenStr);
					byte[] resAr = new byte[len];
					new DataInputStream(in).readFully(resAr);
					resultmsg = new String(resAr);
				}
			} else
				result = 7; // Wrong Version

			/** process result */
			String msg = "";
			// The base name is the text after the last separator. If there is no separator,
			// lastIndexOf gives -1, and -1 + 1 = 0 keeps the whole name. A result of -1 (stream
			// ended) falls to default and leaves msg empty.
			switch (result) {
			case 0:
				msg = this.logFile.write(this.fileName.substring(this.fileName.lastIndexOf(File.separator) + 1) + "(" + TransferLib.getHRSize(size) + ")" + " - Transfer successful", true);

				/** Move file */
				File exFile = new File(this.EXDIR + fileName.substring(fileName.lastIndexOf(File.separator) + 1));
				// An existing file of the same name in EXDIR is removed first, so the move
				// replaces it. The return value of renameTo is not checked.
				if (exFile.exists())
					exFile.delete();
				file.renameTo(exFile);
				break;
			case 1:
				msg = this.logFile.write(this.fileName.substring(this.fileName.lastIndexOf(File.separator) + 1) + "(" + size + ")" + " - Transfer error, please check connection and resend",
					true);
				break;
			case 2:
				msg = this.logFile.write(this.fileName.substring(this.fileName.lastIndexOf(File.separator) + 1) + "(" + size + ")" + " - Connection error, please check connection and resend", true);
				break;
			case 3:
				msg = this.logFile.write("Server up and running", true);
				break;
			case 4:
				msg = this.logFile.write(this.fileName.substring(this.fileName.lastIndexOf(File.separator) + 1) + "(" + size + ")" + " - XML file doesnt fit Schema", true);
				this.logFile.write(resultmsg, true);

				/** Move file */
				File corFile = new File(this.CORDIR + this.fileName.substring(this.fileName.lastIndexOf(File.separator) + 1));
				if (corFile.exists())
					corFile.delete();
				file.renameTo(corFile);
				break;
			case 5:
				msg = this.logFile.write(this.fileName.substring(this.fileName.lastIndexOf(File.separator) + 1) + "(" + size + ")" + " - File already sent, please rename", true);

				break;
			case 6:
				msg = this.logFile.write("Server successfully terminated", true);
				break;
			case 7:
				msg = this.logFile.write("wrong Version of XML file", true);
				break;
			default:
				break;

			}

			/** Write xml result */
			if (!this.XMLRESULTDIR.equals("")) {

				String xmlname = this.XMLRESULTDIR + this.fileName.substring(this.fileName.lastIndexOf(File.separator) + 1) + ".result.xml";

				String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator");
				xmlString = xmlString + "<result><code>" + result + "</code><message>" + escapeXml(msg) + "</message>";
				if (result == 4) {
					// The detail element appears only for validation errors, the one case where
					// resultmsg is filled.
					xmlString = xmlString + "<detail>" + escapeXml(resultmsg) + "</detail>";
				}
				xmlString = xmlString + "</result>";

				// An error writing the result file is logged on its own and does not affect the
				// move already done.
				try {
					FileWriter aWriter = new FileWriter(xmlname, false);
					aWriter.write(xmlString);
					aWriter.flush();
					aWriter.close();
				} catch (IOException e) {
					this.logFile.write("Error writing xml result: " + e.getMessage(), true);
				}
			}

		} catch (UnknownHostException uhe) {
			this.logFile.write(uhe.getMessage(), true);
		} catch (ConnectException ce) {
			this.logFile.write(ce.getMessage(), true);
		} catch (Exception ex) {
			this.logFile.write(ex.getMessage(), true);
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
