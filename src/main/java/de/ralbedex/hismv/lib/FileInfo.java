/*
 * Holds one received file: its name, declared length and content bytes.
 */
package de.ralbedex.hismv.lib;

public class FileInfo {
	public String fileName=null;
	public int length;
	public byte[] bytes=null;
	
}
