/*
 * Keeps registered pid files looking alive: every 30 seconds it sets each file's last-modified
 * time to now, so they stay newer than the one-minute staleness limit.
 */
package com.velronia.syncrify.client;

import java.io.File;

import util.FileUtils2;

final class PidMonitor implements Runnable {
	private ClientRuntimeManager manager;

	PidMonitor(ClientRuntimeManager manager) {
		this.manager = manager;
	}


	@Override
	public final void run() {
		Thread.currentThread().setName("PID-Monitor");

		// The loop has no exit, so this thread keeps refreshing for as long as it runs.
		while (true) {
			FileUtils2.sleep(30 * 1000);
			for (int i = 0; i < manager.pidFiles.size(); i++) {
				File lockFile = manager.pidFiles.get(i);
				lockFile.setLastModified(System.currentTimeMillis());
			}
		}
	}
}
