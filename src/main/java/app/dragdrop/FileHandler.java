/*
 * Callback that receives each file dropped onto a FileDropTree, one call per file.
 */
package app.dragdrop;

import java.io.File;

public interface FileHandler {
	void acceptFile(final File file);
}
