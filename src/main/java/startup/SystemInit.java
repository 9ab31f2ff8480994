package startup;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.velronia.syncrify.client.ClientRuntimeManager;
import com.velronia.syncrify.client.ClientState;

/**
 * One-time start-up of a client process: loads client.properties into the system properties and
 * makes sure the config folder exists. When log4j has not been set up by the host, the log level
 * becomes INFO, so that debug output is written only for the loggers turned on one by one.
 */
public final class SystemInit {

	private static boolean done = false;

	private SystemInit() {
	}

	public static synchronized void init() {
		if (done) {
			return;
		}
		// Set before the work, so a call that throws is not repeated by later calls.
		done = true;
		ClientRuntimeManager.getInstance().getConfigFolder();
		// The process's start time, which the status console and the ping report
		ClientState.getInstance();
		// No appenders on the root logger is taken as log4j not being set up.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}
}
