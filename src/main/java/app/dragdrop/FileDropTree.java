/*
 * A Swing tree that accepts files dragged onto it and hands each dropped file, in list order, to
 * the FileHandler given at construction. The tree registers itself both as drop target listener
 * and as drag gesture listener. Only the drop path does any work; a recognized drag gesture starts
 * nothing.
 */
package app.dragdrop;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public final class FileDropTree extends JTree implements DragGestureListener, DropTargetListener {
	private DragSource dragSource;
	private FileHandler acceptor;
	
	public FileDropTree(final TreeModel newModel, final FileHandler acceptor) {
		super(newModel);
		// The DropTarget attaches itself to this component, so no reference to it is kept.
		new DropTarget(this, this);
		this.dragSource = DragSource.getDefaultDragSource();
		this.acceptor = acceptor;
		this.dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	public final void dragEnter(final DropTargetDragEvent dtde) {
		// Copy or move is accepted for any data on entry; the data flavor is checked only in drop.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}
	
	public final void dragExit(final DropTargetEvent dte) {
	}
	
	public final void dragOver(final DropTargetDragEvent dtde) {
	}
	
	public final void drop(final DropTargetDropEvent dropTargetDropEvent) {
		try {
			final Transferable tr = dropTargetDropEvent.getTransferable();
			// Only a file list is handled; any other flavor is rejected before acceptDrop is
			// called.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				final List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				final Iterator<File> iterator = fileList.iterator();
				while (iterator.hasNext()) {
					final File file = iterator.next();
					this.acceptor.acceptFile(file);
				}
				// Completion is reported only after every file has reached the handler.
				dropTargetDropEvent.getDropTargetContext().dropComplete(true);
			} else {
				dropTargetDropEvent.rejectDrop();
			}
		} catch (IOException e) {
			// Both caught exceptions can only come from getTransferData, so no file has reached
			// the handler when the drop is rejected.
			e.printStackTrace();
			dropTargetDropEvent.rejectDrop();
		} catch (UnsupportedFlavorException e2) {
			e2.printStackTrace();
			dropTargetDropEvent.rejectDrop();
		}
	}
	
	public final void dropActionChanged(final DropTargetDragEvent dtde) {
	}
	
	public final void dragGestureRecognized(final DragGestureEvent dge) {
	}
}
