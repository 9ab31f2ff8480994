/*
 * Lays out a weekly schedule panel by absolute coordinates: seven caller-supplied day checkboxes
 * in a left column, and to their right a weekday hint, a time-of-day heading, and hour and minute
 * combo boxes filled with two-digit labels. buildPanel sizes, positions and adds the components it
 * is given, and fills the combos' models itself. The caller keeps its own references to read the
 * user's choices back.
 */
package com.velronia.syncrify.client;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class SchedulePanelBuilder {

	public SchedulePanelBuilder() {
		super();
	}

	/**
	 * Returns "00" to "23" at indices equal to their values, so a combo's selected index is the
	 * hour; 7 becomes "07" and 15 stays "15".
	 */
	private static String[] hourLabels() {

		String[] hour = new String[24];
		for (int i = 0; i <= 23; i++) {
			if (i >= 0 && i <= 9) {
				hour[i] = "0" + i;
			} else {
				hour[i] = "" + i;
			}
		}
		return hour;
	}

	/**
	 * Same zero-padding for 0 to 59, giving "00" to "59".
	 */
	private static String[] minuteLabels() {

		String minute[] = new String[60];
		for (int i = 0; i <= 59; i++) {
			if (i >= 0 && i <= 9) {
				minute[i] = "0" + i;
			} else {
				minute[i] = "" + i;
			}
		}
		return minute;
	}

	public final JPanel buildPanel(JCheckBox chkSunday, JComponent chkMonday, JCheckBox chkTuesday, JCheckBox chkWednesday,
			JCheckBox chkThursday, JComponent chkFriday, JComponent chkSaturday, JComboBox<String> selDayOfWeekHour, JComboBox<String> selDayOfWeekMinute,
			Dimension dimension, boolean generalServiceButtonIsVisible) {

		JPanel pnlSchedule = new JPanel();
		// With no layout manager each child needs an explicit size and location, which is why
		// every checkbox gets its preferred size before it is placed.
		pnlSchedule.setLayout(null);
		pnlSchedule.setPreferredSize(dimension);

		JLabel label;

		if (generalServiceButtonIsVisible) {
			label = new JLabel("<html><b>" + Messages.getInstance().getString("LBL_SCHEDULER_SETTINGS") + "</b></html>", SwingConstants.LEFT);
			label.setSize(label.getPreferredSize());
			label.setLocation(0, 0);
			pnlSchedule.add(label);
		}

		// Without the heading the column moves up 20 px: the first checkbox lands at y 18 with the
		// heading or y -2 without, and each later day 18 px lower, ending at 126 or 106.
		int gap = (generalServiceButtonIsVisible) ? 0 : 20;

		int y1 = 0;

		chkSunday.setSize(chkSunday.getPreferredSize());
		y1 += 18 - gap;
		chkSunday.setLocation(0, y1);
		chkMonday.setSize(chkMonday.getPreferredSize());
		y1 += 18;
		chkMonday.setLocation(0, y1);
		chkTuesday.setSize(chkTuesday.getPreferredSize());
		y1 += 18;
		chkTuesday.setLocation(0, y1);
		chkWednesday.setSize(chkWednesday.getPreferredSize());
		y1 += 18;
		chkWednesday.setLocation(0, y1);
		chkThursday.setSize(chkThursday.getPreferredSize());
		y1 += 18;
		chkThursday.setLocation(0, y1);
		chkFriday.setSize(chkFriday.getPreferredSize());
		y1 += 18;
		chkFriday.setLocation(0, y1);
		chkSaturday.setSize(chkSaturday.getPreferredSize());
		y1 += 18;
		chkSaturday.setLocation(0, y1);

		pnlSchedule.add(chkSunday);
		pnlSchedule.add(chkMonday);
		pnlSchedule.add(chkTuesday);
		pnlSchedule.add(chkWednesday);
		pnlSchedule.add(chkThursday);
		pnlSchedule.add(chkFriday);
		pnlSchedule.add(chkSaturday);

		int offset = (generalServiceButtonIsVisible) ? 5 : 0;
		JLabel lblChooseDay = new JLabel("<html>" + Messages.getInstance().getString("LBL_CHOOSE_WEEKDAY") + "</html>");
		lblChooseDay.setBounds(140, offset, 190, 75);

		// The time block starts at y 90 with the heading or 55 without; after the +45 below, the
		// combos sit at 135 or 100, with their Hour and Min labels 20 px above at 115 or 80.
		offset = (generalServiceButtonIsVisible) ? 90 : 73 - 18;
		JLabel lblTimeOfDay = new JLabel("<html><u><b>" + Messages.getInstance().getString("LBL_TIME_OF_DAY") + ":</b></u></html>");
		lblTimeOfDay.setBounds(140, offset, 140, 25);

		String hour[] = hourLabels();
		String minute[] = minuteLabels();

		offset += 45;
		JLabel lblHour = new JLabel("Hour");
		lblHour.setBounds(140, offset - 20, 45, 20);
		// Appends to whatever the models already hold, so a second call with the same combos
		// leaves duplicate entries; a model that is not a DefaultComboBoxModel throws
		// ClassCastException here.
		for (int i = 0; i < 24; i++) {
			((DefaultComboBoxModel) selDayOfWeekHour.getModel()).addElement(hour[i]);
		}
		selDayOfWeekHour.setBounds(140, offset, 75, 20);

		JLabel lblMin = new JLabel("Min.");
		lblMin.setBounds(230, offset - 20, 45, 20);
		for (int i = 0; i < 60; i++) {
			((DefaultComboBoxModel) selDayOfWeekMinute.getModel()).addElement(minute[i]);
		}
		selDayOfWeekMinute.setBounds(230, offset, 75, 20);

		pnlSchedule.add(lblChooseDay);

		pnlSchedule.add(selDayOfWeekHour);
		pnlSchedule.add(selDayOfWeekMinute);

		pnlSchedule.add(lblTimeOfDay);
		pnlSchedule.add(lblHour);
		pnlSchedule.add(lblMin);

		return pnlSchedule;
	}
}
