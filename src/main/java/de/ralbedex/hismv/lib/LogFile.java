/*
 * Appends messages to the log file fixed at construction, optionally prefixed with a CET
 * timestamp, and echoes each line to standard output. Both public overloads delegate to one
 * private write that opens the file in append mode on every call.
 */
package de.ralbedex.hismv.lib;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogFile {
	
	
	private final String fileName;

	
	public LogFile(String fileName) {
		this.fileName = fileName;
	}

	public String write(String message)
	{
		return write(fileName, message, true);
	}
	
	public String write(String message, boolean incTimeStamp) {
		
		
		
		return write(fileName, message, incTimeStamp);
	}

	private String write(String file, String message, boolean incTimeStamp)
	{
		String currentTime="";
		if (incTimeStamp)
		{
			TimeZone tz = TimeZone.getTimeZone("CET");
			Date now = new Date();
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ");
			df.setTimeZone(tz);
			currentTime = df.format(now);
		}
		// The writer is opened and closed per message, so no handle is held between calls; an
		// IOException is caught and dropped, and the message is still returned.
		try (FileWriter aWriter = new FileWriter(file, true)) {
			aWriter.write(currentTime+" "+message+System.getProperty("line.separator"));
			System.out.println(currentTime+" "+message);
			aWriter.flush();
		} catch (IOException e) {

		}

		return message;
	
	}
}
