package examples;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.velronia.syncrify.client.SchedulePanelBuilder;

import app.dragdrop.FileDropTree;

/**
 * A window with a FileDropTree (files dropped on it reach its FileHandler, which prints each one
 * and adds it to the tree) and the weekly schedule panel of SchedulePanelBuilder. An argument
 * closes the window after that many seconds (for a run under Xvfb).
 */
public final class SwingExample {

	public static void main(String[] args) {
		// The components are built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(() -> {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("Drop files here");
			DefaultTreeModel model = new DefaultTreeModel(root);
			FileDropTree tree = new FileDropTree(model, file -> {
				System.out.println("Dropped: " + file.getAbsolutePath());
				// Inserting at getChildCount appends the node after the earlier drops, and the
				// model notifies the tree, so it shows without a reload.
				model.insertNodeInto(new DefaultMutableTreeNode(file.getName()), root, root.getChildCount());
			});

			JCheckBox[] days = new JCheckBox[7];
			// DayOfWeek numbers Monday 1 to Sunday 7. Index 0 therefore takes 7, and indexes 1 to
			// 6 keep their own number.
			for (int i = 0; i < 7; i++) {
				// Sunday first, as the panel lays them out
				days[i] = new JCheckBox(DayOfWeek.of(i == 0 ? 7 : i).getDisplayName(TextStyle.FULL, Locale.getDefault()));
			}
			// These are left empty here. The counts printed after buildPanel show what the builder
			// put into them.
			JComboBox<String> hour = new JComboBox<String>();
			JComboBox<String> minute = new JComboBox<String>();
			JFrame frame = new JFrame("FileDropTree and SchedulePanelBuilder");
			// Closing the window, or the timer, only disposes the frame. With no window left the
			// JVM can end without System.exit.
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.add(new JScrollPane(tree), BorderLayout.CENTER);
			frame.add(new SchedulePanelBuilder().buildPanel(days[0], days[1], days[2], days[3], days[4], days[5], days[6], hour, minute,
					new Dimension(320, 160), true), BorderLayout.EAST);
			frame.setSize(600, 240);
			frame.setVisible(true);
			System.out.println("Schedule panel: 7 days, " + hour.getItemCount() + " hours, " + minute.getItemCount() + " minutes");
			if (args.length > 0) {
				// The argument is in seconds, so 5 gives 5000 ms. Text that is not a number throws
				// NumberFormatException on the event thread.
				Timer timer = new Timer(Integer.parseInt(args[0]) * 1000, e -> frame.dispose());
				timer.setRepeats(false);
				timer.start();
			}
		});
	}
}
