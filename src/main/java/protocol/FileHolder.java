package protocol;

/**
 * One entry of the server's answer to a file list, as the line {@code <action>|<md5>|<name>}
 * (the md5 may be empty; the name is relative to the listed folder and ends with '/' for a
 * folder). Actions: 0 invalid name, 1 matched, 3 send without patching, 4 deleted, 5 renamed /
 * new folder, 6 deleted elsewhere; any other value: send the file.
 */
public class FileHolder {
	
	private int action;
	private String md5;
	private String name;
	
	public FileHolder() {
	}
	
	/**
	 * @return false when the line is not an entry (the holder is then left unchanged)
	 */
	public boolean parse(String line) {
		// The limit of 3 keeps any further '|' in the name: "1|abc|a|b" gives the name "a|b".
		// "1||x" still gives three parts, with an empty md5.
		String[] parts = line.split("\\|", 3);
		if (parts.length < 3)
			return false;
		try {
			// Spaces around the action are allowed; the md5 and the name are kept as sent.
			action = Integer.parseInt(parts[0].trim());
		} catch (NumberFormatException e) {
			return false;
		}
		md5 = parts[1];
		name = parts[2];
		return true;
	}
	
	public String getName() {
		return name;
	}
	
	public void setFileName(String name) {
		this.name = name;
	}
	
	public String getMd5() {
		return md5;
	}
	
	public int getAction() {
		return action;
	}
	
	@Override
	public String toString() {
		return action + "|" + md5 + "|" + name;
	}
}
