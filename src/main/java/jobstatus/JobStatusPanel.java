/*
 * Lays out the popup's contents at fixed pixel positions on a 370 by 100 panel and shows one job
 * at a time: its profile name, message and percent done, along with the number of jobs. updateJobs
 * is called from the dialog's poller thread. It recomputes totalJobs and the shown index, then
 * fills the labels on the event dispatch thread. The next button only advances the index, which
 * takes effect at the next update. The exit button and dragging are handed to the
 * JobStatusHandler, which hides or moves the window.
 */
package jobstatus;

import com.velronia.syncrify.client.JobMessage;
import com.velronia.syncrify.client.Messages;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import logging.Logger2;
import util.Tokenizer;

public final class JobStatusPanel extends JPanel {

	int totalJobs = 0;
	/**
	 * Index of the shown job, or -1 when there are none; the next button can push it past the last
	 * job, and updateJobs then wraps it back to 0.
	 */
	int activeJobIndex = 0;

	private JobStatusHandler handler;
	
	private JButton exitButton;
	JButton nextButton;
	Icon nextIcon;
	Icon nextDisabledIcon;
	
	JProgressBar progressBar;
	private int reserved = 0;

	private JLabel   activeJobsCountTitleLabel;
	private JLabel   profileNameTitleLabel;
	private JLabel   statusTitleLabel;

	JLabel   activeJobsCountLabel;
	JLabel   profileNameLabel;
	JLabel   statusLabel;
	JLabel   messageLabel;
	
	public JobStatusPanel(JobStatusHandler handler) {
		this.handler = handler;
		
		// The dialog takes its size and its corner position from this preferred size.
		setPreferredSize(new Dimension(370, 100));

		setBorder(BorderFactory.createEtchedBorder());

		statusTitleLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_STATUS")+ ":</b></html>");
		statusLabel = new JLabel(Messages.getInstance().getString("LBL_STATUS_IDLE"));
		messageLabel = new JLabel();
		activeJobsCountTitleLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_ACTIVE_JOBS")+ ":</b></html>");
		activeJobsCountLabel = new JLabel("0");
		profileNameTitleLabel = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_PROFILE") + ":</b></html>");
		profileNameLabel = new JLabel("Test");
		
		progressBar = new JProgressBar();
		
		Icon exitIcon; 
		// Loaded from images/ on the class path; the disabled next icon stays in place until more
		// than one job is listed.
		nextIcon = new ImageIcon(this.getClass().getClassLoader().getResource("images/btnNext.gif"));
		nextDisabledIcon = new ImageIcon(this.getClass().getClassLoader().getResource("images/btnNextD.gif"));
		exitIcon = new ImageIcon(this.getClass().getClassLoader().getResource("images/btnExit.gif"));
		
		nextButton = new JButton (nextIcon);
		exitButton = new JButton (exitIcon);
		
		nextButton.setBorder(null);
		exitButton.setBorder(null);
		
        nextButton.setFocusPainted(false);
        nextButton.setMargin(new Insets(0, 0, 0, 0));
        nextButton.setContentAreaFilled(false);
        nextButton.setBorderPainted(false);
        nextButton.setOpaque(false);
		exitButton.setFocusPainted(false);
        exitButton.setMargin(new Insets(0, 0, 0, 0));
        exitButton.setContentAreaFilled(false);
        exitButton.setBorderPainted(false);
        exitButton.setOpaque(false);
        

		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setValue(0);
		
		profileNameTitleLabel.setHorizontalAlignment(JLabel.RIGHT);
		activeJobsCountTitleLabel.setHorizontalAlignment(JLabel.RIGHT);
		statusTitleLabel.setHorizontalAlignment(JLabel.RIGHT);

		// Component sizes and locations
		activeJobsCountTitleLabel.setBounds(10, 10, 90, 20);
		activeJobsCountLabel.setBounds(105, 10, 100, 20);
		nextButton.setBounds(320, 10, 20, 20);
		exitButton.setBounds(345, 10, 20, 20);
		profileNameTitleLabel.setBounds(10, 30, 90, 20);
		profileNameLabel.setBounds(105, 30, 100, 20);

		messageLabel.setBounds(10, 70, 350, 20);
		// The progress bar and the status row share the band at y 50; updateJobs shows one of them
		// and hides the other.
		progressBar.setBounds(10, 50, 350, 20);
		
		statusTitleLabel.setBounds(10, 50, 90, 20);
		statusLabel.setBounds(105, 50, 350, 20);
		setLayout(null);

		// The button only looks disabled here; the dialog's first updateJobs(null) also disables
		// it.
		nextButton.setIcon(nextDisabledIcon);
		
		// Adding components - so much for using layout managers ;)
		this.add (messageLabel);
		this.add (progressBar);
		this.add (nextButton);
		this.add (exitButton);
		this.add (activeJobsCountTitleLabel);
		this.add (activeJobsCountLabel);
		this.add (profileNameTitleLabel);
		this.add (profileNameLabel);
		this.add (statusTitleLabel);
		this.add (statusLabel);
		
		// Listeners of action events
		exitButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// In the dialog this hides the modal window, which ends the popup process.
				JobStatusPanel.this.handler.hideStatus();
			}
		});

		nextButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Only moves the index, and the labels change at the next poll. With three jobs,
				// an index of 2 becomes 3 and updateJobs resets it to 0, so stepping past the last
				// job wraps to the first.
				JobStatusPanel.this.activeJobIndex++;
			}
		});

		
		addMouseMotionListener(new MouseMotionListener() {
			@Override
			public final void mouseMoved(MouseEvent e) {
			}
			
			@Override
			public final void mouseDragged(MouseEvent e) {
				// Screen coordinates of the pointer, so the result does not depend on where inside
				// the panel the drag began.
				Point p = MouseInfo.getPointerInfo().getLocation();
				
				// Centres the window on the pointer: with the pointer at (800, 500), the 370 by
				// 100 panel is moved to (615, 450).
				JobStatusPanel.this.handler.moveAndShow((int)p.getX() - (JobStatusPanel.this.getWidth() / 2), (int)p.getY() - (JobStatusPanel.this.getHeight() / 2));
			}
		});
	}
	
	/** Updates the information on panel. The update itself runs on the event dispatch thread */
	public final void updateJobs(final List<JobMessage> jobs) {
		// Null and an empty list both mean no jobs and select the idle view.
		if (jobs == null || jobs.isEmpty()) {
			totalJobs = 0;
			activeJobIndex = -1;
		} else {
			totalJobs = jobs.size();
			// Keeps the chosen job while it still exists, and otherwise shows the first one. With
			// 2 jobs and index 3, 3 + 1 > 2 resets it to 0.
			if (activeJobIndex == -1 || activeJobIndex + 1 > totalJobs)
				activeJobIndex = 0; 
		}
		// the next button may move activeJobIndex before the update below runs
		final int index = activeJobIndex;

		Runnable r = new Runnable() {
			@Override
			public final void run() {
				// index is -1 only when no jobs arrived, so this branch has a job at index to
				// show.
				if (jobs != null && index != -1) {
					progressBar.setVisible(true);
					statusLabel.setVisible(false);
					statusTitleLabel.setVisible(false);
					
					Logger2.log(10000, "JobStatusPanel", "TotalJobs: " + totalJobs + ", activeJobIndex: " + index);
					// Next is usable only when there is another job to step to.
					nextButton.setIcon(totalJobs > 1 ? nextIcon : nextDisabledIcon);
					nextButton.setEnabled(totalJobs > 1);

					activeJobsCountLabel.setText(totalJobs + "");

					// profile name is packaged with the message string in JobMessage.getMessage()
					String theMessage = jobs.get(index).getMessage();
					// The message holds the profile name and the text separated by "|":
					// "Daily|Copying files" shows Daily as the profile and Copying files as the
					// message.
					Tokenizer tk = new Tokenizer(theMessage, "|");
					progressBar.setValue(jobs.get(index).getPercentComplete());

					profileNameLabel.setText(tk.getToken(0));
					messageLabel.setText(tk.getToken(1));
				} else {
					// Idle view: the status row, still holding the idle text set in the
					// constructor, takes the progress bar's place.
					nextButton.setIcon(nextDisabledIcon);
					nextButton.setEnabled(false);
					
					activeJobsCountLabel.setText("0");
					progressBar.setValue(0);
					progressBar.setVisible(false);
					statusLabel.setVisible(true);
					statusTitleLabel.setVisible(true);

					profileNameLabel.setText("");
					messageLabel.setText("");
				}
			}
		};
		
		// Event dispatcher thread
		if (SwingUtilities.isEventDispatchThread()) 
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
