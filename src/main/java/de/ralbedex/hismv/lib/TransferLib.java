/*
 * Moves a file across a stream in a fixed layout. sendFileBytes loads a whole file into memory and
 * writes four header fields, each a length byte followed by text: name, size, packet size and tile
 * count. It then writes the data in packet-sized tiles. getFileBytes reads the same layout back
 * into a FileInfo and checks the tile count against size and packet size. Both log through a
 * LogFile using getHRSize, and further helpers build TLS socket factories from JKS stores, compute
 * a SHA-1 hex thumbprint and list XML files in a directory.
 */
package de.ralbedex.hismv.lib;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TransferLib {
	public enum Operation {
		SendFile(0), Status(1), KillServer(2), GetAnswers(3);
		/**
		 * wert holds the number given in each constant's declaration, which here matches its
		 * position, 0 to 3.
		 */
		public int wert;
		Operation(int ordnungswert) {
			wert = ordnungswert;
		}
	}

	
	/**
	 * Reads the layout written by sendFileBytes. Example: a 2500-byte file with packet size 1024
	 * arrives as tiles of 1024, 1024 and 452 bytes, after the header fields "2500", "1024" and
	 * "3".
	 */
	public static FileInfo getFileBytes(InputStream in, LogFile logFile) throws IOException 
	{
		FileInfo retFile = new FileInfo();
		// readFully keeps reading until the array is full, as a read may return fewer bytes
		DataInputStream din = new DataInputStream(in);
		
		// The prefix byte is taken from the raw stream and the body through din; DataInputStream
		// does not buffer, so both reads stay in step. The name is decoded with the platform
		// default charset, as on the sending side.
		byte[] nameAr = new byte[in.read()];
		din.readFully(nameAr);
		String name = new String(nameAr);
		retFile.fileName = name;
		logFile.write("Filename: "+name);
		//Länge einlesen und Datei erzeugen
		byte[] lenAr = new byte[in.read()];
		din.readFully(lenAr);
		String lenStr = new String(lenAr);
		// parseInt throws NumberFormatException if the received text is not a decimal integer.
		int len = Integer.parseInt(lenStr);
		logFile.write("Filesize: "+len+"("+TransferLib.getHRSize(len)+")");
		retFile.length = len;
		
		
		byte[] psAr = new byte[in.read()];
		din.readFully(psAr);
		String psStr = new String(psAr);
		logFile.write("PACKETSIZE: "+psStr);
		int packetSize = Integer.parseInt(psStr);
		
		byte[] tileAr = new byte[in.read()];
		din.readFully(tileAr);
		String tileStr = new String(tileAr);
		logFile.write("Tiles: "+tileStr);
		int tiles = Integer.parseInt(tileStr);
		
		if (len < 0)
			throw new IOException("Invalid file size: "+len);
		if (packetSize <= 0)
			throw new IOException("Invalid packet size: "+packetSize);
		// Ceiling of len / packetSize: 2500 and 1024 give 2 + 1 = 3, and a length of 0 expects 0
		// tiles and yields an empty array.
		int expectedTiles = len / packetSize + (len % packetSize != 0 ? 1 : 0);
		if (tiles != expectedTiles)
			throw new IOException("Invalid tile count: "+tiles);
		
		byte[] output = new byte[len];
		for (int i = 0; i < tiles; i++) {
			// Only the last tile is short, and only when len is not a multiple of packetSize; it
			// starts at i*packetSize, e.g. offset 2048 for the third tile.
			if (len % packetSize != 0 && i == tiles-1)
				din.readFully(output, i*packetSize, len % packetSize);
			else
				din.readFully(output, i*packetSize, packetSize);
			}
		
		retFile.bytes = output;
		return retFile;
		
	}
	
	/**
	 * Sends the header fields and then the tiles, logs name and size, and returns the number of
	 * content bytes sent.
	 */
	public static int sendFileBytes(String fileName, OutputStream out, int packetSize, LogFile logFile) throws IOException {
        byte[] fileArray = getBytesFromFile(new File(fileName));
        
        // Only the part after the last separator is sent; with no separator lastIndexOf gives -1,
        // so the whole string is used.
        byte[] nameAr = fileName.substring(fileName.lastIndexOf(File.separator)+1).getBytes();
		// OutputStream.write(int) sends only the low eight bits, so each length prefix takes one
		// byte, as the receiver reads it.
		out.write(nameAr.length);
		out.write(nameAr);
		
		byte[] fileSizeBytes = String.valueOf(fileArray.length).getBytes();
	    out.write(fileSizeBytes.length);
	    out.write(fileSizeBytes);
	    
		byte[] packetSizeBytes = String.valueOf(packetSize).getBytes();
	    out.write(packetSizeBytes.length);
	    out.write(packetSizeBytes);
	    
	    // Same ceiling as the receiver's check, e.g. 2500 bytes at 1024 per packet give 3 tiles.
	    int tiles = 0;
	    if (fileArray.length%packetSize!=0)
	    	tiles = fileArray.length/packetSize + 1;
	    else
	    	tiles = fileArray.length/packetSize ;
	    
    	byte[] tilesBytes = String.valueOf(tiles).getBytes();
    	out.write(tilesBytes.length);
    	out.write(tilesBytes);
	    
    	for (int i = 0; i < tiles; i++) {
    		if (fileArray.length%packetSize!=0 && i == tiles-1)
        		out.write(fileArray, i*packetSize, fileArray.length%packetSize);
    		else
    			out.write(fileArray, i*packetSize, packetSize);
    		// Flushing after each tile pushes it onto the stream before the next one is written.
    		out.flush();
			}
    	
    	
    	logFile.write("FileName: "+fileName);
    	logFile.write("FileSize: "+fileArray.length+"("+TransferLib.getHRSize(fileArray.length)+")");
    	logFile.write("-----------------------------", false);
    	return fileArray.length;
	}
	
	/**
	 * Divides by 1024 while the value exceeds 1024 and counts the steps: 1536 gives 1.5 with unit
	 * 1, shown as "1.5 kB" in an English locale. Exactly 1024 is not greater than 1024 and stays
	 * in bytes. An int tops out near 2 GB, so unit never passes 3 and every case is covered;
	 * negative input stays in bytes.
	 */
	public static String getHRSize(int bytes)
	{
		String retVal="";
		int unit =0;
		
		double newVal=bytes;
		while (newVal > 1024)
		{
			newVal=newVal/1024;
			unit++;
		}
		
		// The default locale sets the separators, e.g. a comma as the decimal mark in German.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		retVal = nf.format(newVal);
		
		switch (unit)
		{
		case 0: retVal+=" B"; 
			break;
		case 1: retVal+=" kB"; 
			break;
		case 2: retVal+=" MB"; 
			break;
		case 3: retVal+=" GB"; 
			break;
		}
		
		return retVal;
	}
	
	/**
	 * Reads until the array is full or read returns -1; the stream is closed before each throw and
	 * before the return.
	 */
	static byte[] getBytesFromFile(File file) throws IOException {
	    InputStream is = new FileInputStream(file);

	    // Get the size of the file
	    long length = file.length();

	    if (length > Integer.MAX_VALUE) {
	        // File is too large
	    	is.close();
	        throw new IOException("File " + file.getName() + " is too large");
	    }

	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int)length];

	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    try {
	    // A read may return fewer bytes than asked, so the offset advances by what arrived; an
	    // early end of file leaves offset short and is caught by the check below.
	    while (offset < bytes.length
	           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }
	    } catch (IOException e) {
	    	is.close();
	        throw e;
	    }

	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
	    	is.close();
	        throw new IOException("Could not completely read file "+file.getName());
	    }

	    // Close the input stream and return bytes
	    is.close();
	    return bytes;
	}
	
	/**
	 * Erzeugt die zum SSL-Zertifikat gehörige SocketFactory
	 * 
	 * @param keyStorePath	String mit Pfad zur Keystoredatei
	 * @param storePassword	String mit Passwort zur Keystoredatei
	 * @param certPassword	String mit Passwort zum Zertifikat in der Keystoredatei
	 * @return SSLSocketFactory
	 * @throws Exception
	 */
	public static SSLSocketFactory getSocketFactory(String keyStorePath, String storePassword, String certPassword ) throws Exception {
		// One JKS store supplies both the client's own key and the certificates it trusts.
		KeyStore keystoreClient = KeyStore.getInstance("JKS");
		
		keystoreClient.load(new FileInputStream(keyStorePath), storePassword.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

		kmf.init(keystoreClient, certPassword.toCharArray());

		SSLContext sslc = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(keystoreClient);

		// A null random source lets the provider use its default SecureRandom.
		sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		return sslc.getSocketFactory();
	}

/** Gibt eine ServerSocketFactory basierend auf den Zugangsdaten zurück
	 * 
	 * @param trustStorePath	String mit Pfad zur Truststoredatei
	 * @param trustPassword		String mit Passwort zur Truststoredatei
	 * @param keyStorePath		String mit Pfad zur Keystoredatei
	 * @param keyPassword		String mit Passwort zur Keystoredatei
	 * @param certPassword		String mit Passwort zum Zertifikat in der Keystoredatei
	 * @return SSLServerSocketFactory
	 * @throws Exception
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static SSLServerSocketFactory getServerSocketFactory(String trustStorePath, String trustPassword, String keyStorePath, String keyPassword, String certPassword) throws Exception, CertificateException, FileNotFoundException, IOException{
		// Unlike the client factory, trusted certificates come from a separate store, while this
		// keystore holds the server's key, unlocked with certPassword.
		KeyStore keystoreSrv = KeyStore.getInstance("JKS");
		KeyStore  keystoreTrust = KeyStore.getInstance("JKS");
		
		keystoreTrust.load(new FileInputStream(trustStorePath), trustPassword.toCharArray());
		keystoreSrv.load(new FileInputStream(keyStorePath), keyPassword.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

		kmf.init(keystoreSrv, certPassword.toCharArray());

		SSLContext sslc = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(keystoreTrust);

		sslc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		return sslc.getServerSocketFactory();
	}
	
	/**
	 * Returns the SHA-1 digest of the given bytes, such as a DER-encoded certificate, as 40
	 * lowercase hex characters.
	 */
	public static String getThumbPrint(byte[] der) throws NoSuchAlgorithmException
	{
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    md.update(der);
	    return hexify(md.digest());
	    
	}
	
	private static String hexify(byte[] bytes)
	{
		char[] hexDigits = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {
		// Masking before the shift keeps a negative byte's sign out of the index: byte 0xff gives
		// (0xf0 >> 4) = 15, 'f', then 0x0f = 15, 'f'.
		buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
		buf.append(hexDigits[bytes[i] & 0x0f]);
	}

	return buf.toString();
	}
	
	/**
	 * Returns the names, not paths, of entries ending in .xml in any letter case that are not
	 * directories, or null if dir is missing or not a directory.
	 */
	public static String[] readFiles(String dir)
	{
		File impDir = new File(dir);

		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String fileName)
			{
				if (fileName.toLowerCase().endsWith(".xml")) {
					return true;
				} else
					return false;
			}
		};

		if (impDir.exists() && impDir.isDirectory()) {
			String[] dirList = impDir.list(filter);
			List<String> files = new ArrayList<String>();

			for (int i = 0; i < dirList.length; i++) {
				// The path is built by plain concatenation, so dir needs a trailing separator for
				// this check to see the listed entry.
				File temp = new File(dir+dirList[i]);
				if (!temp.isDirectory()) {
					files.add(dirList[i]);
				}
			}
			return files.toArray(new String[files.size()]);

		}
		else
			return null;
	}

}
