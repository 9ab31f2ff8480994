/*
 * Runs as its own process to show a small borderless, always-on-top popup with the jobs reported
 * by a job monitor on the same machine. main admits one popup per OS user through a pid file. It
 * then starts a daemon thread that every two seconds asks the monitor over UDP (fetchJobs and ask)
 * and passes the result through updateJobs to the JobStatusPanel. The modal dialog is shown from
 * the event dispatch thread, so main stays blocked until hideStatus hides it, and then the process
 * exits.
 */
package jobstatus;

import app.error.CodedException;

import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.ClientInit;
import com.velronia.syncrify.client.ClientRuntimeManager;
import com.velronia.syncrify.client.JobMessage;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import logging.Logger2;
import util.FileUtils2;
import util.OsUtils;
import util.Tokenizer;

public final class JobStatusDialog extends JDialog implements JobStatusHandler {

	/**
	 * Named per OS user, so each user on one machine gets their own popup: for user build it is
	 * statVbuild.pid, and when user.name is unset it is statV_.pid.
	 */
	public static final String statFileName = "statV"+System.getProperty("user.name", "_")+ ".pid";
	public static boolean isFirstInstance() {
		return ClientRuntimeManager.getInstance().isClientPidStale(statFileName);
	}
	
	private JobStatusPanel theJobPanel;
	
	public JobStatusDialog() {
		super();

		ClientInit.init();
		theJobPanel = new JobStatusPanel(this);
		add(theJobPanel);
		setSize(theJobPanel.getPreferredSize());
		setUndecorated(true);
		theJobPanel.updateJobs(null);
		// Being modal, setVisible(true) does not return until the dialog is hidden, and main
		// relies on that to know when to exit.
		setModal(true);
	}
	
	/** Takes care of EDT */
	public final void showAtCorner() {
		int xCoord = 0;
		int yCoord = 0;
		if (OsUtils.isMac()) {
			Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize(); 
			int yOffset = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration()).top; 
			// Top right, just under the top screen inset: with a 1920 wide screen, a top inset of
			// 25 and the 370 wide panel, the dialog goes to (1550, 30).
			xCoord = scrSize.width - (int) theJobPanel.getPreferredSize().getWidth();
			yCoord = yOffset + 5;
			this.setLocation(xCoord, yCoord);
		} else {
			Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize(); 
			int yOffset = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration()).bottom; 
			xCoord = scrSize.width - (int) theJobPanel.getPreferredSize().getWidth();
			// Bottom right, above the bottom inset: on a 1920 by 1080 screen with a 40 pixel
			// inset, the 370 by 100 panel goes to (1550, 940).
			yCoord = scrSize.height - ((int) theJobPanel.getPreferredSize().getHeight() + yOffset);
			this.setLocation(xCoord, yCoord);
			
			if (Logger2.isDebugEnabled("JobStatusDialog")) {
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
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else 
			SwingUtilities.invokeLater(r);			
	}

	// JobStatusHandler methods
	
	@Override
	public final void hideStatus() {
		// Releases the modal setVisible call made by showAtCorner, which lets main reach
		// System.exit.
		this.setVisible(false);
	}

	@Override
	public final void moveAndShow(final int x, final int y) {
		// Drag positions left of or above the screen origin are dropped, so the popup stops
		// following the pointer at the top and left edges.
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

	/** Milliseconds between two requests to the job monitor. */
	private static final int REFRESH_INTERVAL = 2000;

	/**
	 * Shows the popup of this OS user (one at a time, through its pid file) with the jobs of the
	 * job monitor on this machine, asked again every two seconds. The process ends when the popup
	 * is hidden.
	 */
	public static void main(String[] args) throws Exception {
		// A pid file that is not stale and a failed registration are both taken to mean that this
		// user's popup is already open.
		if (!isFirstInstance() || !ClientRuntimeManager.getInstance().registerPidFile(statFileName)) {
			Logger2.log(20000, "JobStatusDialog", "The job status popup is already open.");
			return;
		}
		final JobStatusDialog dialog = new JobStatusDialog();
		final int port = ClientConfig.getInstance().getJobMonitoringPort();
		Thread poller = new Thread("JobStatusPoller") {
			@Override
			public final void run() {
				for (;;) {
					// Each round can wait up to three seconds for every unanswered request before
					// the two second sleep, so refreshes may come further apart than
					// REFRESH_INTERVAL.
					dialog.updateJobs(fetchJobs(port));
					FileUtils2.sleep(REFRESH_INTERVAL);
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
		// On the event dispatch thread the modal popup blocks until it is hidden
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public final void run() {
				dialog.showAtCorner();
			}
		});
		System.exit(0);
	}

	/**
	 * Asks the job monitor on this machine for its list of jobs (LIST), then for the status of
	 * each job (STATUS).
	 * 
	 * @return the jobs, or null when the monitor is off or does not answer
	 */
	static List<JobMessage> fetchJobs(int port) {
		if (port <= 0)
			return null;
		try (DatagramSocket socket = new DatagramSocket()) {
			// Each receive waits at most three seconds; a timeout throws SocketTimeoutException,
			// an IOException, so the whole fetch returns null.
			socket.setSoTimeout(3000);
			JobMessage list = ask(socket, port, new JobMessage(5, 0));
			if (list == null || list.getRequestType() != 6)
				return null;
			List<JobMessage> jobs = new ArrayList<JobMessage>();
			Tokenizer numbers = new Tokenizer(list.getMessage(), ",");
			for (int i = 0; i < numbers.countTokens(); i++) {
				// The list ends with a comma; "-" stands for no job
				if (!FileUtils2.isNumeric(numbers.getToken(i)))
					continue;
				// One request per job number over the same socket; a timeout on any of them drops
				// the jobs already gathered and returns null.
				JobMessage job = ask(socket, port, new JobMessage(3, Integer.parseInt(numbers.getToken(i))));
				if (job != null && job.getRequestType() == 4)
					jobs.add(job);
			}
			return jobs;
		} catch (IOException e) {
			Logger2.log(10000, "JobStatusDialog", "No answer from the job monitor on port " + port + ". " + e.getMessage());
			return null;
		}
	}

	private static JobMessage ask(DatagramSocket socket, int port, JobMessage request) throws IOException {
		byte[] data = request.toBytes();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		// The socket cuts a longer reply to 512 bytes, and getLength below counts only the bytes
		// kept.
		byte[] buf = new byte[512];
		DatagramPacket reply = new DatagramPacket(buf, buf.length);
		socket.receive(reply);
		try {
			return new JobMessage(new String(reply.getData(), 0, reply.getLength()));
		} catch (CodedException e) {
			Logger2.log(30000, "JobStatusDialog", "Invalid reply from the job monitor. " + e.getMessage());
			return null;
		}
	}
}
