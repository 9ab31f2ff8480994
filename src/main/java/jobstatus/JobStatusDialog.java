package jobstatus;

import com.velronia.syncrify.client.ClientInit;
import com.velronia.syncrify.client.ClientRuntimeManager;
import com.velronia.syncrify.client.JobMessage;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import logging.Logger2;
import util.OsUtils;

/**
 * Borderless modal popup showing job progress, placed in a screen corner. It moves and hides
 * itself through the JobStatusHandler callbacks.
 */
public final class JobStatusDialog extends JDialog implements JobStatusHandler {

	/**
	 * The name depends on the user, so each OS user gets a separate pid file. A missing user.name
	 * yields "statV_.pid".
	 */
	public static final String statFileName = "statV"+System.getProperty("user.name", "_")+ ".pid";
	public static boolean isFirstInstance() {
		return !ClientRuntimeManager.getInstance().isClientPidStale(statFileName);
	}
	
	private JobStatusPanel theJobPanel;
	
	/**
	 * updateJobs(null) starts the panel in the idle state.
	 */
	public JobStatusDialog() {
		super();

		ClientInit.init();
		theJobPanel = new JobStatusPanel(this);
		add(theJobPanel);
		setSize(theJobPanel.getPreferredSize());
		setUndecorated(true);
		theJobPanel.updateJobs(null);
		setModal(true);
	}
	
	/** Takes care of EDT */
	public final void showAtCorner() {
		int xCoord = 0;
		int yCoord = 0;
		// On macOS the dialog is pinned to the top right, just below the top screen inset (the
		// menu bar). Elsewhere it sits bottom right, above the bottom inset (the taskbar).
		if (OsUtils.isMacOs()) {
			Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize(); 
			int yOffset = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration()).top; 
			xCoord = scrSize.width - (int) theJobPanel.getPreferredSize().getWidth();
			yCoord = yOffset + 5;
			this.setLocation(xCoord, yCoord);
		} else {
			Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize(); 
			int yOffset = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration()).bottom; 
			xCoord = scrSize.width - (int) theJobPanel.getPreferredSize().getWidth();
			yCoord = scrSize.height - ((int) theJobPanel.getPreferredSize().getHeight() + yOffset);
			this.setLocation(xCoord, yCoord);
			
			if (Logger2.isEnabled("JobStatusDialog")) {
				Logger2.log(10000, "JobStatusDialog", 
						"Location: X: " + (scrSize.width - (int) theJobPanel.getPreferredSize().getWidth()) + 
						", Y: " + (scrSize.height - ((int) theJobPanel.getPreferredSize().getHeight() + yOffset)) + 
						", theJobPanel.width: " + (int) theJobPanel.getPreferredSize().getWidth() +
						", theJobPanel.height: " + (int) theJobPanel.getPreferredSize().getHeight());
			}
		}
		this.setAlwaysOnTop(true);
		Runnable r = new Runnable() {
			@Override
			public final void run() {
				JobStatusDialog.this.setVisible(true);
			}
		};
		// Runs immediately on the event dispatch thread, and is queued there from any other
		// thread.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else 
			SwingUtilities.invokeLater(r);			
	}

	// JobStatusHandler methods
	
	@Override
	public final void hideStatus() {
		this.setVisible(false);
	}

	@Override
	public final void moveAndShow(final int x, final int y) {
		// Negative coordinates are ignored, so the dialog can never be dragged to the left of or
		// above the screen origin.
		if (x < 0 || y < 0)
			return;

		Runnable r = new Runnable() {
			@Override
			public final void run() {
				JobStatusDialog.this.setLocation(x, y);
				JobStatusDialog.this.setVisible(true);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else 
			SwingUtilities.invokeLater(r);
	}

	public final void updateJobs(List<JobMessage> jobs) {
		if (theJobPanel != null)
			theJobPanel.updateJobs(jobs);
	}
}
