package com.velronia.syncrify.client;

/**
 * As synchronization process is started, this objects holds the # of success and error.
 *
 */
public final class SyncStats {
  private StringBuffer errors = new StringBuffer();
  private int errorCount;
  private int successCount;
  private int totalCount;
  
  /**
   * Starts with the given number of errors, so hasNoErrors() returns false for any positive count
   * even when nothing else is recorded.
   */
  public SyncStats(int failureCount){
    errorCount = failureCount;
    successCount = 0;
    totalCount = 0;
  }
  
  public SyncStats(){
    // -1 marks stats with nothing recorded; merge skips such holders and isValid() reports false.
    totalCount = -1;
  }
  
  public final void merge(SyncStats deeperHolder){
    if ( deeperHolder.totalCount == -1) return;
    if ( totalCount == -1 ) totalCount = 0;
    totalCount += deeperHolder.totalCount;
    errorCount += deeperHolder.errorCount;
    successCount += deeperHolder.successCount;
  }
  
  public final boolean isValid(){
    return totalCount >= 0;
  }
  
  public final int getSuccessCount() {
    return successCount;
  }
  
  public final int getTotalCount() {
    return totalCount;
  }
  
  public final void recordFile() {
    if ( totalCount < 0 ) totalCount = 0;
    ++totalCount;
    ++successCount;
  }
  
  public final void recordFolder() {
    if ( totalCount < 0) totalCount = 0;
    ++totalCount;
    ++successCount;
  }
  
  public final boolean hasNoErrors(){
    return errorCount == 0 && successCount == totalCount;
  }
  
}
