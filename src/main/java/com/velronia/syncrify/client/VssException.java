package com.velronia.syncrify.client;

/**
 * A shadow copy (Volume Shadow Copy Service) could not be used: VSS is not available here, or
 * making or releasing a shadow copy failed.
 */
public class VssException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public VssException(String message) {
		super(message);
	}
	
	/**
	 * Used where an IOException or InterruptedException lies under the failure; it stays reachable
	 * as the cause.
	 */
	public VssException(String message, Throwable cause) {
		super(message, cause);
	}
}
