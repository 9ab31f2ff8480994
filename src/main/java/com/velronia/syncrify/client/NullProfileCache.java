/*
 * Implements ProfileCache without keeping any state: every lookup reports nothing cached and
 * caching disabled, gives a null path and a time of -1, and clearing or removing does nothing.
 */
package com.velronia.syncrify.client;

/**
 * This is a placeholder ProfileCache that caches nothing.
 *
 */
public final class NullProfileCache implements ProfileCache {
  @Override
  public final void clearCache(final String profileName) {
  }

  @Override
  public final String getCachePath(final String profileName) {
    return null;
  }

  @Override
  public final long getCacheTime(final String profileName) {
    // Every profile name gets -1, since no time is ever recorded.
    return -1;
  }

  @Override
  public final boolean hasCacheEntry(final String profileName) {
    return false;
  }

  @Override
  public final boolean isCached(final String profileName) {
    return false;
  }

  @Override
  public final boolean isEnabled() {
    return false;
  }

  @Override
  public final void removeCache(String profileName) {
    // nothing to do
  }
  
}
