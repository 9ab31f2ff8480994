/*
 * Checks that SchedulePanelBuilder.buildPanel fills the hour and minute boxes with zero-padded
 * values and places the seven day boxes in one column of the returned panel, with the requested
 * preferred size.
 */
package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class SchedulePanelBuilderTest {

	@Test
	void panelHoldsTheSevenDaysAndTheHourAndMinuteChoices() {
		JCheckBox[] days = new JCheckBox[7];
		for (int i = 0; i < 7; i++) {
			days[i] = new JCheckBox("day" + i);
		}
		JComboBox<String> hour = new JComboBox<String>();
		JComboBox<String> minute = new JComboBox<String>();
		JPanel panel = new SchedulePanelBuilder().buildPanel(days[0], days[1], days[2], days[3], days[4], days[5], days[6], hour, minute,
				new Dimension(320, 160), false);

		// There are 24 hours, 00 to 23, and 60 minutes, 00 to 59, each padded to two digits.
		assertEquals(24, hour.getItemCount());
		assertEquals("00", hour.getItemAt(0));
		assertEquals("23", hour.getItemAt(23));
		assertEquals(60, minute.getItemCount());
		assertEquals("07", minute.getItemAt(7));
		assertEquals("59", minute.getItemAt(59));
		for (int i = 0; i < 7; i++) {
			// One below the other, Sunday first; without the heading the column starts 2 px higher
			assertEquals(panel, days[i].getParent());
			assertEquals(0, days[i].getX());
			// The boxes are 18 px apart and, with false passed as the last argument, the first
			// starts at y = -2, so the seventh sits at -2 + 18*6 = 106.
			assertEquals(-2 + 18 * i, days[i].getY());
		}
		assertEquals(new Dimension(320, 160), panel.getPreferredSize());
	}
}
