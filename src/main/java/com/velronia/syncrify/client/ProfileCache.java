package com.velronia.syncrify.client;

/**
 * A per-profile cache of data kept between runs (NullProfileCache keeps none).
 */
public interface ProfileCache {

	void clearCache(String profileName);

	String getCachePath(String profileName);

	/**
	 * Units, and the value returned when nothing is cached, are up to each implementation.
	 */
	long getCacheTime(String profileName);

	boolean hasCacheEntry(String profileName);

	boolean isCached(String profileName);

	boolean isEnabled();

	void removeCache(String profileName);
}
