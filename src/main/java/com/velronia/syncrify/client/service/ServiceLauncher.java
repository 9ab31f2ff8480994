package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.ClientRuntimeManager;

/**
 * Runs the client either interactively or as a service, and names the files and the service
 * entry that installing the service uses.
 */
public interface ServiceLauncher {

	/**
	 * Each value can be set by a system property. Those properties must be set before this
	 * interface is first used, because the constants are fixed when it initializes.
	 */
	String SERVICE_NAME = System.getProperty("control.panel.service.name", "BMService");

	String SERVICE_DESC = System.getProperty("control.panel.service.desc", "Backup Monitor Service");

	String SERVICE_EXE = System.getProperty("control.panel.service.exe", "BMService.exe");

	/**
	 * The jar names are read from ClientRuntimeManager once, when this interface initializes.
	 */
	String CLIENT_JAR_NAME = ClientRuntimeManager.clientJarName;

	String CLIENT_JAR_TEMPLATE = ClientRuntimeManager.clientTemplateName;

	String LOADER_JAR_NAME = System.getProperty("loader.jar.name", "Loader.jar");

	String hello();

	void runInteractively(String[] args);

	/** Starts the service's parts and blocks until stopService is called. */
	void startService();

	void stopService();
}
