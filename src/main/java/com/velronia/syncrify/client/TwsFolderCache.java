package com.velronia.syncrify.client;

import app.error.MessageException;
import logging.Logger2;
import util.Tokenizer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Folder cache kept in .TWScache files. It compares the entries of the cache
 * file with the folder on the client and records the entries that were
 * deleted on the client side.
 *
 */
public final class TwsFolderCache extends FolderCache {

  /**
   * 
   * Constructor.
   *  
   * @param vssFolderName folder whose entries are cached
   * @param folderNameForReporting folder used to name the central cache file and to report differences
   */
  public TwsFolderCache(String profileName, String serverPath, String vssFolderName, 
      String folderNameForReporting, String selectionFilter) {
    super(profileName, serverPath, vssFolderName, folderNameForReporting, selectionFilter);
  }          
  
  @Override
  protected String getCacheFileSuffix(){
    return ".TWScache";
  }

  @Override
  public String getCacheFolderName(){
    return "TWSCacheDir";
  }
  
  @Override
  public int getCacheType(){
    return 2;
  }
  
  /**
   * Only appended to; the list itself is returned, so callers see later additions.
   */
  private List<CacheEntry> deletedEntries = new ArrayList<CacheEntry>();

  public final List<CacheEntry> getDeletedEntries() {
    return deletedEntries;
  }
 
  
  /**
   * The TWS cache never expires.
   */
  @Override
  protected boolean isCacheExpired(final File localCacheFile) {
    // A .TWScache file is never deleted for its age.
    return false;
  }

  @Override
  protected boolean recordsEntryNames() {
    // Names are stored so each line can be turned back into a path under the report folder.
    return true;
  }

  @Override
  public void purgeDeletedEntries(Set<String> recentlyDeletedFolderFromClient) {
    // Unlike loadAndValidate, a missing or unreadable file simply records nothing.
    if ( !enabled  || !valid) return;
    
    switch(getCacheType()){
      case 2:
        break;
      default:
        throw new RuntimeException("Code is not supposed to go here when CacheType is NOT CT_CACHE_4TWS");
    }
    
    File localCacheFile;
    localCacheFile = getCacheFile(true);
    
    if ( !localCacheFile.exists() )
      return;
    
    FileInputStream fis;
    InputStreamReader isr;
    
    try {
      fis = new FileInputStream(localCacheFile);
      isr = new InputStreamReader(fis, "UTF-8");
    } catch (Exception ex) {
      Logger2.log(40000, this, ex.getMessage(), ex);
      return;
    }
    
    try {
      LineNumberReader lnr = new LineNumberReader(isr);
      String line = lnr.readLine();
      if ( line == null ){
        lnr.close();
        return;
      }

      Tokenizer tokens = new Tokenizer(line, "|");
      
      // A malformed header deletes the file; a header for another folder leaves it in place.
      if ( tokens.countTokens() != 3){
        Logger2.log(30000, this, "Folder cache file " + localCacheFile.getAbsolutePath() 
            + " is not in expected format.");
        lnr.close();
        localCacheFile.delete();
        return;
      }
      
      String reportFolderInfoFromCache = tokens.getToken(2);
      if ( !reportFolderInfoFromCache.equals(reportFolder.getAbsolutePath()) ){
        Logger2.log(30000, this, "Folder cache file " + localCacheFile.getAbsolutePath()
            + " does not contain cache for expected folder: " + tokens.getToken(2));
        return;
      }
        
      while ( ( line = lnr.readLine()) != null ){
        try{
          // A bad line stops reading; entries collected before it are kept.
          CacheEntry holder = new CacheEntry(line);
          // Paths are resolved against the report folder, not the cached folder.
          File fileOnDisk = new File(reportFolder , holder.getRelativePath());
          // If the cache entry is present on disk, it was not deleted on the client.
          // .. so allowing cache to carry the entry
          if ( !fileOnDisk.exists() && !recentlyDeletedFolderFromClient.contains(fileOnDisk.getAbsolutePath()) ){
            Logger2.log(10000, "LocalFolderStatus", fileOnDisk.getAbsolutePath() + " was deleted from the client.");
            deletedEntries.add(holder);
          }
        }catch (MessageException ex ){
          // one of the holders is invalid; stop reading the cache
          break;
        }
      }

      // We could read all lines and capture the data.
      lnr.close();
    } catch (Exception e) {
      Logger2.log(40000, this, e.getMessage(), e);
      return;
    } finally {
      try {
        isr.close();
      } catch (IOException e) {
      }
    }
  }
}
