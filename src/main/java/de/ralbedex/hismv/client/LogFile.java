package de.ralbedex.hismv.client;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Modul zur Protokollierung von Nachrichten
 */
public class LogFile {
    
    // Name Logdatei

    private final String fileName; 
    
    // Konstruktor

    public LogFile(String fileName) {
	this.fileName = fileName;
    }
    
    // Einzelne Nachricht protokollieren, optional mit aktuellem Datum und Uhrzeit

    public String write(String message, boolean incTimeStamp) {
       return (write(this.fileName, message, incTimeStamp));
    }

    // Einzelne Nachricht in angegebene Datei protokollieren, optional mit aktuellem Datum und Uhrzeit

    public String write(String file, String message, boolean incTimeStamp) {
	// System-Datum  und Uhrzeit in Datum umwandeln
        String   currentTime = "" ;
	if (incTimeStamp) {
            Date now = new Date();
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss ");
            currentTime = df.format(now);
        }
	// Daten schreiben
	try (FileWriter aWriter = new FileWriter(file, true)) { //true: Anhaengen
	    // Without a timestamp the line still begins with one space, because the empty prefix is
	    // joined to the message with a blank.
	    aWriter.write(currentTime + " " + message + System.getProperty("line.separator"));
	    aWriter.flush();
	}
	catch (IOException e) {}
	
	// The message is returned unchanged even when opening or writing the file failed, because the
	// IOException is dropped above.
	return(message);
    }

   
}
