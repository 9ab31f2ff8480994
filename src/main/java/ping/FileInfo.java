package ping;

import java.io.File;

import app.error.MessageException;
import util.FileUtils2;
import util.Tokenizer;

/**
 * Snapshot of a file's timestamp, size, directory flag and absolute path, with a pipe-delimited
 * text form for transport.
 */
public final class FileInfo {
	private long lastModified;	// In milliseconds
	private long length;	// in bytes
	private String path;
	private boolean isDirectory;
	
	/**
	 * A null file leaves every field at its default, including a null path. A missing file is
	 * marked with -1 for both lastModified and length, and isDirectory stays false.
	 */
	public FileInfo(File f) {
		if (f == null)
			return;
		
		this.path = f.getAbsolutePath();
		if (!f.exists()) {
			this.lastModified = -1;
			this.length = -1;
		} else {
			this.lastModified = f.lastModified();
			this.length = f.length();
			this.isDirectory = f.isDirectory();
		}
	}
	
	/** 
	 * Deserialize the string passed to this constructor and initialize
	 * FileInfo object. 
	 *  
	 * @param info Serialize string of FileInfo object 
	 * @throws MessageException if the string is not a valid serialized FileInfo
	 */
	public FileInfo(String info) throws MessageException {
		Tokenizer sp = new Tokenizer(info, "|");
		
		if (sp.countTokens() < 5)
			throw new MessageException("A deserialized file cannot have less than two tokens");
		
		/****************************************
		 * Initialize based on the version info *
		 ****************************************/
		if (sp.getToken(0).equals("1")) {
			try {
				this.lastModified = Long.parseLong(sp.getToken(1));
				this.length = Long.parseLong(sp.getToken(2));
				this.isDirectory = Integer.parseInt(sp.getToken(3)) == 1;
				// The path is taken as all text after the fourth token, so a path that contains
				// "|" survives the round trip.
				this.path = sp.remainderAfter(3); 
			} catch (NumberFormatException e) {
				throw new MessageException("Either LMD or length is invalid. " + info);
			} 
		} else {
			throw new MessageException("Invalid serialized string. " + info);
		}
	}
	
	/** 
	 * @return Returns the path of object
	 */
	public final String getPath() {
		return path;
	}
	
	/** 
	 * Serialize this object 
	 * 
	 * @return Serialized string 
	 */
	public final String serialize() {
		// Example: "1|1700000000000|2048|0|/tmp/a.txt". The field order must match the version "1"
		// parser.
		return "1|" + lastModified + "|" + length + "|" + (isDirectory ? "1" : "0") + "|" + path;
	}
	
	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		
		// Fixed-width columns: 22 characters for the date and 14 right-aligned characters for the
		// size or <DIR>.
		sb.append(FileUtils2.padRight(FileUtils2.formatDate(lastModified), 22, ' '));
		if (isDirectory) {
			sb.append(FileUtils2.padLeft("<DIR>", 14, ' '));
		} else {
			sb.append(FileUtils2.padLeft(FileUtils2.formatSize(length), 14, ' '));
		}
		sb.append("  ").append(path);
		
		return sb.toString();
	}
}
