package com.velronia.syncrify.client;

import startup.SystemInit;

/**
 * Start-up of the client's desktop windows: the same one-time start-up as every client process.
 */
public final class ClientInit {

	private ClientInit() {
	}

	/**
	 * Only delegates to SystemInit, so the desktop windows get exactly the start-up every client
	 * process gets.
	 */
	public static void init() {
		SystemInit.init();
	}
}
