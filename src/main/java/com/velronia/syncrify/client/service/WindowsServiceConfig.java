package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.ClientRuntimeManager;

import app.error.CodedException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import logging.Logger2;

import util.AbstractServiceConfig;
import util.FileUtils2;

/**
 * Supplies the settings used to install the client as a service
 */
public final class WindowsServiceConfig extends AbstractServiceConfig {
	
	/**
	 * Copies the client jar template into the reqLibs folder if the jar is missing.
	 */
	@Override
	protected final void prepareFiles() {
		// The jar goes into reqLibs under the config folder; a jar already there is never
		// replaced.
		File f = new File(ClientRuntimeManager.getInstance().getConfigFolder() + "reqLibs", ServiceLauncher.CLIENT_JAR_NAME);
		if (f.exists()) {
			return;
		}
		// The template path is relative to the working directory; if it is absent nothing is
		// copied and nothing is logged, and a failed copy is only logged.
		File tempFile = new File(ServiceLauncher.CLIENT_JAR_TEMPLATE);
		if ( tempFile.exists() ) {
			try {
				FileUtils2.copyFile(tempFile, f);
			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to copy template file to reqLibs folder. " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the logging folder location
	 * 
	 * @return logging folder location
	 */
	@Override
	protected final String getLogFolder() {
		File f = new File(ClientRuntimeManager.getInstance().getConfigFolder() + "logs");
		return f.getAbsolutePath();
	}

	/**
	 * Returns the PID file name
	 * 
	 * @return PID file name
	 */
	@Override
	protected final String getPidFile() {
		return "BKServ.pid";
	}

	/**
	 * Returns the service description - to be shown in Service Manager
	 * 
	 * @return service description
	 */
	@Override
	protected final String getServiceDescription() {
		return ServiceLauncher.SERVICE_DESC;
	}

	/**
	 * Returns the executable file name 
	 * 
	 * @return executable file name
	 */
	@Override
	protected final String getServiceExecutable() {
		return ServiceLauncher.SERVICE_EXE;
	}

	/**
	 * Returns the service name
	 * 
	 * @return service name 
	 */
	@Override
	protected final String getServiceName() {
		return ServiceLauncher.SERVICE_NAME;
	}

	/**
	 * Returns the absolute path of the loader jar file
	 * 
	 * @return loader jar file path
	 */
	@Override
	protected final String getJarFile() throws CodedException {
		// Resolved against the working directory; if the file is missing the caller gets a
		// CodedException with code 3 instead of a path.
		File f = new File( ServiceLauncher.LOADER_JAR_NAME );
		if (!f.exists()) {
			throw new CodedException(ServiceLauncher.LOADER_JAR_NAME + " file not found.", 3);
		}
		return f.getAbsolutePath();
	}

	/**
	 * Returns the Java class to instantiate
	 * 
	 * @return java class name
	 */
	@Override
	protected final String getStartClass() {
		
		
		
		// The same class is returned here and by getStopClass, so one class handles both start and
		// stop.
		return "com.velronia.syncrify.client.service.Loader";
	}

	/**
	 * Returns the Java class used to stop the service
	 * 
	 * @return java class name
	 */
	@Override
	protected final String getStopClass() {
		
		
		
		return "com.velronia.syncrify.client.service.Loader";
	}
	
	/**
	 * Returns the default parameters read from service.properties, or an empty
	 * string if that file does not exist
	 * 
	 * @param separator
	 * @return default parameters
	 */
	@Override
	protected final String getDefaultParameters(String separator) {
		Properties p = new Properties();
		// Read from the working directory; without the file no default parameters are passed.
		File propertiesFile = new File("service.properties");
		if( !propertiesFile.exists() ) {
			return "";
		}
		System.out.println("service.properties found");
		FileReader reader = null;
		try {
			reader = new FileReader(propertiesFile);
			p.load(reader);
		} catch (IOException e) {
			Logger2.log(40000, this, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		return buildParameters(separator, p);
	}

}
