package com.velronia.syncrify.client;

import util.FileUtils;
import util.FileUtils2;
import java.io.File;

/**
 * This is a convenience class. This class is used to removes all
 * cache entries for given profile.
 *
 */
final class FolderCacheRemover implements Runnable {
  /**
   * Only getCacheFolderName is read from it.
   */
  private FolderCache cache = null;
  
  /**
   * Only getCacheFolderName is used from the cache, so its class decides which tree is removed.
   */
  FolderCacheRemover( FolderCache cache, final String profileName) {
    this.cache = cache;
    this.profileName = profileName;
  }

  
  private final String profileName;

  @Override
  public final void run() {
    // Deletes
    //   <cache root folder>\<cache folder name>\<profile name>
    String configFolder = ClientConfig.getInstance().getCacheRootFolder();
    
    // A missing or blank root falls back to the config folder, so the path always has a root.
    if (configFolder == null || configFolder.trim().length() == 0)
      configFolder = ClientRuntimeManager.getInstance().getConfigFolder();
    
    // Removes the whole profile folder, every server path under it included, e.g.
    // <root>/FolderCache/<profile>.
    File folder = new File(configFolder + FileUtils2.SEPARATOR + cache.getCacheFolderName() + FileUtils2.SEPARATOR + this.profileName);
    // A missing folder is not an error: the profile may never have had a cache, and run has no way
    // to report one.
    if ( folder.exists() )
      FileUtils.deleteFolder(folder);  
  }
}
