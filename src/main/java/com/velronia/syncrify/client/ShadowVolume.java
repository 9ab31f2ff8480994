package com.velronia.syncrify.client;

import java.io.File;

/**
 * A shadow copy made by VSSAdapter.createVSSVolume for a folder: getPath() is the folder as it
 * stands in the shadow copy (read through a link to the shadow copy's device).
 */
public final class ShadowVolume {
	
	private final String shadowId;
	private final File link;
	private final String path;
	
	/**
	 * Package-private, so only code in this package makes one (VSSAdapter.createVSSVolume per the
	 * class comment).
	 */
	ShadowVolume(String shadowId, File link, String path) {
		this.shadowId = shadowId;
		this.link = link;
		this.path = path;
	}
	
	/**
	 * @return the folder's path in the shadow copy, without a trailing separator
	 */
	public String getPath() {
		return path;
	}
	
	String getShadowId() {
		return shadowId;
	}
	
	File getLink() {
		return link;
	}
}
