/*
 * Checks that FileDropTree passes each file of a file-list drop to its handler and accepts the
 * drop, and that it rejects a drop that carries no file list. Each test feeds one Transferable
 * through drop(). The event that drop() builds records the tree's accept or reject answer in
 * answers, and the handler collects the files it is given in accepted.
 */
package app.dragdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;

/**
 * Drops as the drag-and-drop system delivers them: a DropTargetDropEvent on the tree's drop
 * target context, carrying the dragged data.
 */
class FileDropTreeTest {
	final List<File> accepted = new ArrayList<File>();
	final FileDropTree tree = new FileDropTree(new DefaultTreeModel(null), accepted::add);
	final List<String> answers = new ArrayList<String>();

	void drop(Transferable data) {
		tree.drop(new DropTargetDropEvent(tree.getDropTarget().getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY_OR_MOVE) {
			@Override
			public Transferable getTransferable() {
				return data;
			}

			@Override
			public void acceptDrop(int action) {
				answers.add("accept " + action);
			}

			@Override
			public void rejectDrop() {
				answers.add("reject");
			}
		});
	}

	@Test
	void eachDroppedFileReachesTheHandler() {
		List<File> files = List.of(new File("/tmp/a.txt"), new File("/tmp/b"));
		drop(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return files;
			}
		});
		assertEquals(files, accepted);
		// The drop is accepted with 3, which is DnDConstants.ACTION_COPY_OR_MOVE, the source
		// actions given to the event, and not with its user action ACTION_COPY (1).
		assertEquals(List.of("accept 3"), answers);
	}

	@Test
	void dataWithoutFilesIsRejected() {
		// A StringSelection offers only string flavors, not javaFileListFlavor, so a path given as
		// text is not taken as a file.
		drop(new StringSelection("/tmp/a.txt"));
		assertTrue(accepted.isEmpty());
		assertEquals(List.of("reject"), answers);
	}
}
