/*
 * Checks the pipe-separated text form of JobMessage: messages built from fields turn into text and
 * parse back to the same fields, and malformed text raises CodedException.
 */
package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import app.error.CodedException;

class JobMessageTest {

	@Test
	void progressLayoutKeepsPipesInTheMessage() throws Exception {
		// The progress layout is type 2, job, percent, then the message. The message is the last
		// field, so its own pipe survives the parse. JobMessage(3, 5) prints percent 0 and "-" for
		// the message.
		JobMessage parsed = new JobMessage(new JobMessage(12, 40, "daily|Sending a.txt").toString());
		assertEquals(2, parsed.getRequestType());
		assertEquals(12, parsed.getJobNumber());
		assertEquals(40, parsed.getPercentComplete());
		assertEquals("daily|Sending a.txt", parsed.getMessage());
		assertEquals("3|5|0|-", new JobMessage(3, 5).toString());
	}

	@Test
	void startLayoutCarriesUserServerAndProfile() throws Exception {
		// The start layout is type 1, job, user, server URL and profile; toBytes carries the same
		// text. Type 7 text in that layout round-trips unchanged.
		String text = new String(new JobMessage(true, 9, "demo@example.com", "http://localhost:5800/syncrify", "daily").toBytes());
		assertEquals("1|9|demo@example.com|http://localhost:5800/syncrify|daily", text);
		assertEquals(text, new JobMessage(text).toString());
		assertEquals("7|9|u|s|p", new JobMessage("7|9|u|s|p").toString());
	}

	@Test
	void badInputIsRefused() {
		// Text with only three fields, or a job number that is not numeric, is refused.
		assertThrows(CodedException.class, () -> new JobMessage("2|5|10"));
		assertThrows(CodedException.class, () -> new JobMessage("2|x|10|text"));
	}
}
