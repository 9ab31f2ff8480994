/*
 * Checks Messages lookups. getFormatted fills {0} with the argument, while getString leaves it in
 * place. A missing key comes back as the key plus " ResourceNotFound", and getErrorKey maps code 2
 * to its key name.
 */
package com.velronia.syncrify.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void backtickBecomesQuoteAfterFormatting() {
		assertEquals("Can't connect to the server at http://localhost:1",
				Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_TO_SERVER", "http://localhost:1"));
		assertEquals("Can't connect to the server at {0}", Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_TO_SERVER"));
	}

	@Test
	void missingKeyIsNamed() {
		assertEquals("NO_SUCH_KEY ResourceNotFound", Messages.getInstance().getString("NO_SUCH_KEY"));
		assertEquals("ERROR_NO_REG_YET", Messages.getErrorKey(2));
	}
}
