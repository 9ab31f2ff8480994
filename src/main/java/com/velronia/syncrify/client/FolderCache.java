package com.velronia.syncrify.client;

import app.error.MessageException;
import logging.Logger2;
import util.FileFilterBuilder;
import util.FileUtils2;
import util.Tokenizer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

/***
 * This class is responsible for maintaining cache for a given folder. Cache is maintained 
 * as a text file a number of records. Each record is a CacheEntry. The only exception being the
 * first line of the cache file. First line is always in the following format:<br>
 * <code>filecount|foldercount|path</code><br>
 * This record is used to validate the cache.
 *
 */
public class FolderCache {
  private File localFolder;
  protected File reportFolder;
  private String profileName;
  // Part of the path of the central cache folder
  private String serverPath;
  protected boolean enabled = true;
  private StringBuffer contentBuffer = new StringBuffer(32*1024); // 32K initial size
  protected boolean valid = true;
  private int fileCount = 0;
  private int folderCount = 0;
  private String selectionFilter;
  private int matchedFileCount = 0;
 
  /**
   * Finds the cache for given file/folder and deletes it.
   */
  static public void deleteCacheFor(File folderPath, String profileName, String serverPath){
    if ( !folderPath.exists() )
      Logger2.log(30000, "LocalFolderStatus", "Wanted to remove cache but candidate " +
          "file is either null or does not exist.");
    // A file path is mapped to its parent folder, because caches are kept per folder.
    File file = folderPath.isDirectory() ? folderPath : folderPath.getParentFile();
    // The same path fills both folder roles, so getCacheFile finds it whether caches sit in the
    // folder or in the central folder.
    FolderCache cache = new FolderCache(profileName, serverPath, file.getAbsolutePath(), 
        file.getAbsolutePath(), "");
    File cacheFile = cache.getCacheFile(true);
    Logger2.log(10000, "LocalFolderStatus", "Deleting " + cacheFile.getAbsolutePath());
    cacheFile.delete();
  }
  
  /**
   * Constructor.
   *  
   *  @param vssFolderName folder whose entries are cached. The cache file is kept in this folder
   *      when the cache is stored in the folder itself.
   *  @param folderNameForReporting folder used to name the central cache file and to report differences
   */
  public FolderCache(String profileName, String serverPath,  String vssFolderName, 
        String folderNameForReporting, String selectionFilter) {
    if ( vssFolderName == null ||  folderNameForReporting == null){
      // With either folder null the cache stays invalid: loadAndValidate reports changes and
      // addToCache and writeCacheFile do nothing.
      valid = false;
      return;
    }
      
    this.localFolder = new File(vssFolderName);
    this.reportFolder = new File(folderNameForReporting);
    this.profileName = profileName;
    this.serverPath = serverPath;
    this.selectionFilter = selectionFilter;
  }

  /**
   * Appends to content
   * 
   * Does NOT automatically write content to the disk
   */
  public final void addToCache(File file){
    if ( !enabled || !valid ) return;
    
    CacheEntry holder = new CacheEntry(file, recordsEntryNames());
    contentBuffer.append(holder.toCacheLine()).append("\r\n");
    // Anything that is not a regular file counts as a folder, as in listMatchingFiles.
    if ( file.isFile() )
      ++fileCount;
    else
      ++folderCount;
  }

  /**
   * Lists all files within the /localFolder/ folder and applies the filter, if any.
   * If the given counts do not match the number of files and folders found,
   * directory appears to have changed. null is returned.
   * 
   * @return returns all entries (files+folders) under the given folder.
   */
  private Set<CacheEntry> listMatchingFiles(FilenameFilter filter, int expectedFileCount, int expectedFolderCount){
    File[] files;
    if ( filter != null )
      files = localFolder.listFiles(filter);
    else
      files = localFolder.listFiles();
    
    // listFiles returns null when the path is not a directory or cannot be read; this is treated
    // like a changed folder.
    if ( files == null ) return null;
    
    // If the # of files in a given folder does not match to the number
    // reported by the cache, chances are, some one else has modified it.
    // So there is no point in continuing into this chunk
    int tempFileCount = 0;
    int tempFolderCount = 0;
    Set<CacheEntry> set = new HashSet<CacheEntry>();
    for (int i = 0; i < files.length; i++) {
      if ( files[i].isFile() )
        ++tempFileCount;
      else
        ++tempFolderCount;
      set.add(new CacheEntry(files[i], recordsEntryNames()));
    }

    // Both counts must match exactly; one added or removed entry rejects the whole cache.
    if ( tempFileCount == expectedFileCount && tempFolderCount == expectedFolderCount ) {
      return set;
    }
    
    return null;
  }

  public final boolean cacheFileExists(){
    File file = getCacheFile(true);
    return file.exists();
  }
  
  /**
   * 
   * @return the suffix of the cache file name
   */
  protected String getCacheFileSuffix(){
    return ".cache";
  }
  
  public String getCacheFolderName(){
    return "FolderCache";
  }
  
  public int getCacheType(){
    return 1;
  }
  
  protected final File getCacheFile(boolean newStyle) {
    File file;
    
    // Stored in the folder, the file is named only by the suffix, e.g. "<folder>/.cache";
    // otherwise FileUtils2 names it after the report folder inside the central folder.
    file = ClientConfig.getInstance().isStoreInFolder() ? new File(localFolder, getCacheFileSuffix()) : new File(getCentralCacheFolder(), FileUtils2.getCacheFileName(reportFolder, newStyle, getCacheFileSuffix()));
    return file;
  }

  private File getCentralCacheFolder() {
    // Put it in
    //   <cache root folder>\<cache folder name>\<profile name>\<server path>
    String configFolder = ClientConfig.getInstance().getCacheRootFolder();
    
    // A blank cache root falls back to the client config folder.
    if (configFolder == null || configFolder.trim().length() == 0)
      configFolder = ClientRuntimeManager.getInstance().getConfigFolder();
    
    File configDir = new File(configFolder , getCacheFolderName() + FileUtils2.SEPARATOR + profileName + 
        FileUtils2.SEPARATOR + serverPath );
    
    // Created on lookup, so even a read-only check leaves the directory behind.
    if ( !configDir.exists() )
      configDir.mkdirs();

    return configDir;
  }
  
  /**
   * 
   * @return the number of files recorded in the cache, set when loadAndValidate() finds a valid cache
   */
  final public int getMatchedFileCount(){
    return matchedFileCount;
  }
  
  /**
   * Returns true when we know for sure that there are changes
   * Returns false when we have valid cache
   */
  public final boolean loadAndValidate() {
    final int line1Count = 3;
    
    // true means "assume changes", so a disabled or invalid cache always reports changes.
    if ( !enabled  || !valid) return true;
    
    switch(getCacheType()){
      case 1:
        break;
      default:
        throw new RuntimeException("Code is not supposed to go here when CacheType is NOT CT_LOCAL_FOLDER");
    }
    
    FilenameFilter filter = null;
    // Without a selection filter every entry in the folder is listed.
    if ( selectionFilter != null && selectionFilter.length() > 0)
      filter = new FileFilterBuilder().build(selectionFilter, 3);
    
    File localCacheFile;
    localCacheFile = getCacheFile(true);
    
    // An old-style file is renamed to the new-style name, so later calls find it directly.
    if ( !localCacheFile.exists() ){
      localCacheFile = getCacheFile(false);
      if ( !localCacheFile.exists() )
        return true;
      File newFile = getCacheFile(true);
      localCacheFile.renameTo(newFile);
      localCacheFile = newFile;
    }

    // Checked before reading: an expired file is deleted and counts as changed.
    if ( isCacheExpired(localCacheFile) ) return true;

    FileInputStream fis;
    InputStreamReader isr;
    
    try {
      fis = new FileInputStream(localCacheFile);
      isr = new InputStreamReader(fis, "UTF-8");
    } catch (Exception ex) {
      Logger2.log(40000, this, ex.getMessage(), ex);
      return true;
    }
    
    try {
      LineNumberReader lnr = new LineNumberReader(isr);
      String line = lnr.readLine();
      if ( line == null )
        return true;
      
      Tokenizer tokens = new Tokenizer(line, "|");
      
      // A header with the wrong field count deletes the file; a header for another folder only
      // rejects it.
      if ( tokens.countTokens() != line1Count ){
        Logger2.log(30000, this, "Folder cache file " + localCacheFile.getAbsolutePath() 
            + " is not in expected format.");
        lnr.close();
        localCacheFile.delete();
        return true;
      }
      
      String reportFolderInfoFromCache = tokens.getToken(2);
      if ( !reportFolderInfoFromCache.equals(reportFolder.getAbsolutePath()) ){
        Logger2.log(30000, this, "Folder cache file " + localCacheFile.getAbsolutePath()
            + " does not contain cache for expected folder: " + tokens.getToken(2));
        return true;
      }
        
      // A non-numeric count throws NumberFormatException, caught below as a change.
      int expectedFileCount = Integer.parseInt(tokens.getToken(0));
      int expectedFolderCount = Integer.parseInt(tokens.getToken(1));
      
      Set<CacheEntry> fileSetFromDisk = listMatchingFiles(filter, expectedFileCount, expectedFolderCount);
      
      if ( fileSetFromDisk == null )
        // If we could not find files, something is wrong. Most likely the listMatchingFiles()
        // method found something that is unexpected.
        return true;
      
      int countHoldersMatched = 0;
      
      // Each cached line must equal a listed entry; the first miss or unreadable line ends the
      // check as changed.
      while ( ( line = lnr.readLine()) != null ){
        try{
          CacheEntry holder = new CacheEntry(line);
          // If the file is not found in the set, this does not match.
          if ( fileSetFromDisk.contains(holder) )
            countHoldersMatched++;
          else
            return true;
        }catch (MessageException ex ){
          // one of the holders is invalid. That means we have to dump the cache
          return true;
        }
      }

      // Every entry from the cache was found on disk. The cache is valid only if
      // the disk holds no other entries (files and folders together).
      if ( fileSetFromDisk.size() != countHoldersMatched )
        return true;

      // We could read all lines and capture the data.
      matchedFileCount = expectedFileCount;
      lnr.close();
    } catch (Exception e) {
      Logger2.log(40000, this, e.getMessage(), e);
      return true;
    } finally {
      try {
        // Closing the reader also closes the underlying FileInputStream.
        isr.close();
      } catch (IOException e) {
      }
    }
    
    // We have a valid cache in our hands. 
    return false;
  }

  protected boolean isCacheExpired(final File localCacheFile) {
    // The age limit is days times 86,400,000 ms; with 7 days, a file last modified more than
    // 604,800,000 ms ago is deleted and treated as changed.
    if ( localCacheFile.lastModified() < ( System.currentTimeMillis() - (86400000L * ClientConfig.getInstance().getCacheExpiryDays())) ){
      localCacheFile.delete();
      return true;
    }
    return false;
  }

  /**
   * Not supported by the default FolderCache
   */
  public void purgeDeletedEntries(Set<String> recentlyDeletedFolderFromClient) {
    throw new RuntimeException("This method should not get called");
  }
  
  /**
   * This one generates new cache from scratch and writes it to the cache file
   */
  public final void rebuildCache() {
    FilenameFilter filter = new FileFilterBuilder().build(selectionFilter, 3);
    File[] files = localFolder.listFiles(filter);
    if ( files == null ) return;
    
    // Buffer and counters are reset so the header counts only the entries added below.
    contentBuffer.setLength(0);
    fileCount = 0;
    folderCount = 0;
    
    for (int i = 0; i < files.length; i++)
      addToCache(files[i]);
    writeCacheFile();
  }
  
  final public void deleteCacheFile(){
    File fc = getCacheFile(true);
    if ( fc.exists() )
      fc.delete();
  }
  
  /**
   * Writes the cache file
   */
  final public void writeCacheFile() {
    if ( !enabled  || !valid) return;
    
    File file = getCacheFile(true);
    
    // Header counts come from addToCache calls since the last reset, e.g. "3|1|/data/docs"; lines
    // end in CRLF like the entries.
    String headerLine = fileCount + "|" + folderCount + "|" + reportFolder.getAbsolutePath() + "\r\n";
    String body = headerLine + contentBuffer.toString();
    
    FileUtils2.writeText(file, body, "UTF-8");
  }
  
  final public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  /**
   * Whether names are stored in the Cache or not
   */
  protected boolean recordsEntryNames() {
    // When a subclass returns true, each CacheEntry stores its name.
    return false;
  }
}
