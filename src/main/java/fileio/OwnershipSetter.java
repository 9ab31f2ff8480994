package fileio;

import java.io.File;
import java.io.IOException;

/**
 * Gives a file the ownership of another (platform.ByteEncoder.getOwnershipSetter()).
 */
public interface OwnershipSetter {
	
	/**
	 * @param target the file whose owner is set
	 * @param template the file whose owner is copied
	 */
	void setOwnership(File target, File template) throws IOException;
}
