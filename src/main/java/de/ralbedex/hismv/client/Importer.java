/*
 * Runs the client side of the transfer. A key=value config file is read, and then the import
 * directory is scanned. For each file there, an ImportThread upload is started, and for the answer
 * directory an AnswerThread is started to fetch answers. main resolves the config and log paths,
 * from arguments or by prompting, and builds one Importer. It then either runs a single round or
 * repeats rounds every INTERVAL minutes. Threads are started without waiting, so uploads and the
 * answer fetch of one round run in parallel, and a long transfer can still be running when the
 * next round starts.
 */
package de.ralbedex.hismv.client;

import de.ralbedex.hismv.lib.LogFile;
import de.ralbedex.hismv.lib.TransferLib;
import de.ralbedex.hismv.lib.TransferLib.Operation;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;

public class Importer {

	private String SERVER = new String();
	private int PORT = 5555;
	private int PACKETSIZE = 500;
	private String KEYSTORE = new String();
	private String STOREPASS = new String();
	private String CERTPASS = new String();
	private String IMPDIR = new String();
	private String EXDIR = new String();
	private String CORDIR = new String();
	private String VERSION = new String();
	private String XMLRESULTDIR = new String();
	private String ANSWERDIR = new String();

	private int INTERVAL = 10;
	private boolean runOnce = false;

	private LogFile logFile = null;
	private String[] curFiles = new String[1];

	/**
	 * Config errors are only logged, so the object still exists with default field values; the
	 * first file list is read here, and once mode uses only this list.
	 */
	public Importer(String cfg, LogFile logFile) {
		try {
			this.logFile = logFile;
			this.readConf(cfg);
			this.curFiles = TransferLib.readFiles(this.IMPDIR);
		} catch (Exception e) {
			logFile.write(e.getMessage(), true);
		}
	}

	private void readConf(String cfg) throws IOException {
		BufferedReader cfgFile = new BufferedReader(new FileReader(cfg));
		String currentLine = "";

		try {
			// Each line is matched by prefix, and its value is the trimmed text after the first
			// "=". Lines beginning with "#" are skipped. The loop exits through the break once
			// readLine returns null.
			while ((currentLine = cfgFile.readLine()) != null || currentLine == null) {
				if (currentLine != null && !currentLine.startsWith("#")) {
					if (currentLine.startsWith("SERVER"))
						this.SERVER = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("KEYSTORE"))
						this.KEYSTORE = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("STOREPASS"))
						this.STOREPASS = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("CERTPASS"))
						this.CERTPASS = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("IMPDIR"))
						this.IMPDIR = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("EXDIR"))
						this.EXDIR = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("CORDIR"))
						this.CORDIR = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("PORT"))
						this.PORT = Integer.parseInt(currentLine.substring(currentLine.indexOf("=") + 1).trim());
					if (currentLine.startsWith("PACKETSIZE"))
						this.PACKETSIZE = Integer.parseInt(currentLine.substring(currentLine.indexOf("=") + 1).trim());
					if (currentLine.startsWith("INTERVAL"))
						this.INTERVAL = Integer.parseInt(currentLine.substring(currentLine.indexOf("=") + 1).trim());
					if (currentLine.startsWith("MODE")) {
						String mode = currentLine.substring(currentLine.indexOf("=") + 1).trim();
						this.runOnce = mode.equalsIgnoreCase("ONCE");
					}
					if (currentLine.startsWith("VERSION"))
						this.VERSION = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("XMLRESULTDIR"))
						this.XMLRESULTDIR = currentLine.substring(currentLine.indexOf("=") + 1).trim();
					if (currentLine.startsWith("ANSWERDIR"))
						this.ANSWERDIR = currentLine.substring(currentLine.indexOf("=") + 1).trim();
				}
				if (currentLine == null)
					break;
			}
		} catch (EOFException eof) {
		} finally {
			cfgFile.close();
		}
		// Directory values get a trailing separator so that file names can be appended by plain
		// concatenation. An empty IMPDIR, EXDIR or CORDIR therefore becomes just the separator.
		if (!this.IMPDIR.endsWith(File.separator)) {
			this.IMPDIR += File.separator;
		}
		if (!this.EXDIR.endsWith(File.separator)) {
			this.EXDIR += File.separator;
		}
		if (!this.CORDIR.endsWith(File.separator)) {
			this.CORDIR += File.separator;
		}
		// empty means "not configured" and must stay empty
		if (!this.XMLRESULTDIR.equals("") && !this.XMLRESULTDIR.endsWith(File.separator)) {
			this.XMLRESULTDIR += File.separator;
		}
		if (!this.ANSWERDIR.equals("") && !this.ANSWERDIR.endsWith(File.separator)) {
			this.ANSWERDIR += File.separator;
		}
		// This check runs after the separators are appended. The exception reaches the
		// constructor, which logs "Config file corrupt".
		if (this.SERVER.equals("") || this.KEYSTORE.equals("") || this.IMPDIR.equals("") || this.CORDIR.equals("") || this.VERSION.equals(""))
			throw new IOException("Config file corrupt");
	}

	private void sendFiles() {
		if (this.curFiles.length != 0) {
			for (int i = 0; i < this.curFiles.length; i++) {
				String filename = this.IMPDIR + this.curFiles[i];
				// Existence is checked again because a file listed earlier may since have been
				// moved by a finished upload.
				if (new File(filename).exists()) {
					// Each existing file gets its own thread, so transfers run concurrently and
					// there is no limit on how many are open at once.
					new ImportThread(Operation.SendFile, filename, this.SERVER, this.PORT, this.PACKETSIZE, this.KEYSTORE, this.STOREPASS, this.CERTPASS, this.logFile, this.EXDIR, this.CORDIR,
						this.VERSION, this.XMLRESULTDIR).start();
				}
			}
		} else {
			this.logFile.write("No files to send", true);
		}
	}

	private void getAnswers() {
		new AnswerThread(Operation.GetAnswers, this.SERVER, this.PORT, this.KEYSTORE, this.STOREPASS, this.CERTPASS, this.logFile, this.VERSION, this.ANSWERDIR).start();

	}

	public static void main(String[] args) {
		String cfgerror = "Usage:\n\t-cfg=CONFIGFILE\n\t-log=LOGFILE\nno whitespace...";
		boolean cfgOk = false;
		boolean logOk = false;
		String cfgFile = "";
		String logFile = "";
		// Arguments are used only when exactly two are given. A log path from the arguments is
		// accepted without an existence check, but a typed one must already exist.
		if (args.length == 2) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-cfg=")) {
					cfgFile = args[i].substring(args[i].indexOf("=") + 1);
					if (new File(cfgFile).exists()) {
						cfgOk = true;
					}
				}
				if (args[i].startsWith("-log=")) {
					logFile = args[i].substring(args[i].indexOf("=") + 1);
					logOk = true;
				}
			}
		} else {
			cfgOk = false;
			logOk = false;
		}
		// The prompt repeats until both paths name existing files, and only the missing one is
		// asked for again.
		while (!cfgOk || !logOk) {
			System.out.println(cfgerror);
			if (!cfgOk) {
				System.out.println("Insert Path of configfile:");
				cfgFile = new Scanner(System.in).next();
			}
			if (!logOk) {
				System.out.println("insert path of logfile:");
				logFile = new Scanner(System.in).next();
			}
			if (new File(cfgFile).exists())
				cfgOk = true;
			if (new File(logFile).exists())
				logOk = true;
		}
		LogFile logFileClient = new LogFile(logFile);
		Importer imp = new Importer(cfgFile, logFileClient);
		logFileClient.write("-----------------------------", false);
		logFileClient.write("Client started", true);
		logFileClient.write("-----------------------------", false);
		try {
			if (!imp.runOnce) {
				while (true) {
					// length() > 1 skips a directory that is empty or just the appended separator,
					// so an unset IMPDIR or ANSWERDIR starts no threads.
					if (imp.IMPDIR != null && imp.IMPDIR.length() > 1) {
						// Each round sends what IMPDIR holds when it starts, so a file placed there
						// during the sleep goes out in the next round.
						imp.curFiles = TransferLib.readFiles(imp.IMPDIR);
						imp.sendFiles();
					}
					if (imp.ANSWERDIR != null && imp.ANSWERDIR.length() > 1) {
						imp.getAnswers();
					}
					// INTERVAL is in minutes: the default 10 gives 10 * 60000 = 600000 ms. An
					// interrupt ends the loop through the catch below.
					Thread.sleep(imp.INTERVAL * 60000);
				}
			} else {
				// Once mode does not rescan the directory; it sends the list read by the
				// constructor. The started threads keep the JVM alive after main returns until
				// they finish.
				if (imp.IMPDIR != null && imp.IMPDIR.length() > 1) {
					imp.sendFiles();
				}
				if (imp.ANSWERDIR != null && imp.ANSWERDIR.length() > 1) {
					imp.getAnswers();
				}
			}
		} catch (Exception e) {
			logFileClient.write(e.getMessage(), true);
		}
	}

}
