package com.velronia.syncrify.client.service;

/**
 * Start and stop class of the client's service: start runs the service until stop is called.
 * The service wrapper calls both in one JVM, either as start/stop or as main with the argument
 * "stop" for stopping; from the command line, main starts the service.
 */
public final class Loader {

	private static final ServiceLauncher launcher = new ServiceLauncherImpl();

	private Loader() {
	}

	/** Runs the service; returns once stop has been called. */
	public static void start(String[] args) {
		// This blocks until stopService is called.
		launcher.startService();
	}

	public static void stop(String[] args) {
		launcher.stopService();
	}

	/**
	 * Starts the service and ends the JVM when it has stopped, or with "stop" as the first
	 * argument stops the running service.
	 */
	public static void main(String[] args) {
		// Only "stop" as the first argument stops the service; any other arguments start it.
		if (args.length > 0 && args[0].equals("stop")) {
			stop(args);
			return;
		}
		start(args);
		// The JVM exits once the service has stopped, so threads still running cannot keep it
		// alive.
		System.exit(0);
	}
}
