package com.velronia.syncrify.client.service;

import startup.ConfigApplier;
import startup.SystemInit;

import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.ServiceLogContext;
import com.velronia.syncrify.client.ClientRuntimeManager;
import com.velronia.syncrify.client.ClientConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import logging.LogPatternLayout;
import logging.Logger2;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

import util.FileUtils2;
import build.BuildInfo;

/**
 * An implementation of the ServiceLauncher interface that lets the client be
 * run either interactively or as a service.
 */
public class ServiceLauncherImpl implements ServiceLauncher {

	private volatile boolean stopRequested = false;

	/**
	 * Quick / simple test to see if the service is up and running
	 * 
	 * @return a string confirming that this class was launched successfully
	 */
	@Override
	public String hello() {
		return "Hello World";
	}

	public boolean isStopped() {
		return stopRequested;
	}

	@Override
	public void runInteractively(String[] args) {
		SyncrifyClient.main(args);
	}

	/**
	 * Sets up logging, starts the status server, the worker threads and the job
	 * monitor, then blocks until stopService is called.
	 */
	@Override
	public void startService() {

		// Configuration and system setup run before logging is set up, so their output does not
		// reach BKServ.log.
		new ConfigApplier().apply(ClientRuntimeManager.getInstance().getStrictSslFile());
		SystemInit.init();

		final ServiceLogContext context = new ServiceLogContext();

		File logFolder = new File(ClientRuntimeManager.getInstance().getConfigFolder() + "logs/");
		if (!logFolder.exists()) {
			logFolder.mkdirs();
		}

		File debugFile = new File(ClientRuntimeManager.getInstance().getConfigFolder() + "debug.txt");
		String logFile = logFolder.getAbsolutePath() + FileUtils2.SEPARATOR + "BKServ.log";

		try {
			LogPatternLayout ppl = new LogPatternLayout("%d {%-5p %t} [%c] $L - %m%n");
			RollingFileAppender rfa = new RollingFileAppender(ppl, logFile, true);

			// The size limit defaults to "5mb" and can be changed with the max.log.file.size
			// system property.
			rfa.setMaxFileSize(System.getProperty("max.log.file.size", "5mb"));
			Logger.getRootLogger().addAppender(rfa);

			/*
			 * Enable debug logging for the loggers listed in debug.txt, if
			 * that file is present.
			 */
			if (debugFile.exists()) {
				Set<String> list = new HashSet<String>();
				// Lines go into a set, so a logger named twice is handled once; empty lines are
				// skipped.
				if (FileUtils2.readLines(list, debugFile)) {
					for (String logger : list) {
						if (logger != null && logger.length() > 0) {
							Logger.getLogger(logger).setLevel(Level.DEBUG);
						}
					}
				}
			}

			Logger2.log(20000, context, "-------------- NEW SESSION - Build #: " + BuildInfo.getInstance().getBuildNumber() + " -----------");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		System.setProperty("velronia.http.user.agent", "SyncrifyClient-Service");
		Logger2.log(20000, "ServiceLauncherImpl", "Current Directory: " + System.getProperty("user.dir"));
		// Start the status server
		if (ClientConfig.getInstance().getStatusServerPort() > 0) {
			StatusServer.start(ClientConfig.getInstance().getStatusServerPort());
			Logger2.log(20000, this, "Status server for service started.");
		}

		ServiceTasks.getInstance().initialize();
		final ServiceTasksWorkerOne workerOne = new ServiceTasksWorkerOne(ServiceTasks.getInstance());
		new Thread(workerOne).start();

		final ServiceTasksWorkerTwo workerTwo = new ServiceTasksWorkerTwo(ServiceTasks.getInstance());
		new Thread(workerTwo).start();

		// The monitor thread is only started when its socket opened; a job monitoring port of zero
		// or less leaves it off.
		if (JobMonitorThread.getInstance().isRunning()) {
			JobMonitorThread.getInstance().start();
		}

		// stopRequested is checked once a second, so startService returns up to about a second
		// after stopService; interrupts do not end the loop.
		for (;;) {

			if (stopRequested) {
				Logger2.log(20000, this, "Stopping Service...");
				return;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void stopService() {
		// Tasks are flagged stopped and the monitor socket closed before the wait loop in
		// startService is released.
		ServiceTasks.getInstance().setStopped(true);
		JobMonitorThread.shutdown();
		stopRequested = true;
	}
}
