package com.velronia.syncrify.client;

import app.error.CodedException;
import util.Tokenizer;

/**
 * Every job message follows the following format: request type (int) | job number (int) | % complete (int) | message (String)
 * START and STOP messages carry: request type (int) | job number (int) | user id | server URL | profile name
 */
final public class JobMessage {
  private int jobNumber;
  private int requestType;
  private String message;
  private int percentComplete;
  // the following 3 fields are only used in START and STOP requests
  private String userId;
  private String serverURL;
  private String profileName;
  
  /**
   * Zero until setMessage is called, so a message built by any constructor counts as expired by
   * isExpired().
   */
  private long lastUpdateTime = 0;
  
  public JobMessage(String data) throws CodedException{
    Tokenizer tokens;
    // Both layouts need at least four fields; START and STOP carry five.
    if ( (tokens = new Tokenizer(data, "|")).countTokens() < 4)
      throw new CodedException("Invalid data. Less than 4 tokens found. " + data);
    
    try {
      requestType = Integer.parseInt(tokens.getToken(0));
      // Request types 1 and 7 are START and STOP, as written by the boolean constructor; every
      // other type uses the progress layout.
      if ( requestType == 1 || requestType == 7 ){
        jobNumber = Integer.parseInt(tokens.getToken(1));
        userId = tokens.getToken(2);
        serverURL= tokens.getToken(3);
        profileName = tokens.getToken(4);
      }else{
        jobNumber = Integer.parseInt(tokens.getToken(1));
        percentComplete = Integer.parseInt(tokens.getToken(2));
        message = tokens.remainderAfter(2);
      }

    } catch (NumberFormatException e) {
      // Raised for a non-numeric request type, job number or percentage.
      throw new CodedException("Data not in expected format. " + data);
    }
  }
  
  public JobMessage(int requestType, int jobNumber, int percentComplete, String message){
    this.requestType = requestType;
    this.jobNumber = jobNumber;
    this.percentComplete = percentComplete;
    this.message = message;
  }
  
  public JobMessage(int jobNumber, int percentComplete, String message){
    this.requestType = 2;
    this.jobNumber = jobNumber;
    this.percentComplete = percentComplete;
    this.message = message;
  }

  // This constructor is to construct either START or STOP message
  public JobMessage(boolean start, int jobNumber, String userId, String serverURL, String profileName){
    this.requestType = start ? 1 : 7;
    this.userId = userId;
    this.serverURL = serverURL;
    this.profileName = profileName;
    this.jobNumber = jobNumber;
  }  
  
  public JobMessage(int requestType, int jobNumber){
    this.requestType = requestType;
    this.jobNumber = jobNumber;
    this.percentComplete = 0;
    // Same placeholder that serialize writes for an empty message.
    this.message = "-";
  }
  
  /**
   * Returns a copy of this message with the given request type.
   */
  public final JobMessage withRequestType(int requestType){
    JobMessage newMessage = new JobMessage( requestType, jobNumber, percentComplete, message );
    // The timestamp is copied too, so the copy expires at the same moment as this message.
    newMessage.lastUpdateTime = lastUpdateTime;
    newMessage.profileName = profileName;
    newMessage.serverURL = serverURL;
    newMessage.userId = userId;
    return newMessage;
  }
  
  final public boolean isExpired(){
    // Expired once more than 60 seconds (60,000 ms) pass without a setMessage call.
    return lastUpdateTime < System.currentTimeMillis() - (60 * 1000);
  }
  
  final public int getJobNumber() {
    return jobNumber;
  }
  final public String getMessage() {
    return message;
  }
  final public int getPercentComplete() {
    return percentComplete;
  }
  final public int getRequestType() {
    return requestType;
  }
  final public void setMessage(String message, boolean autoProgressCalculation) {
    this.message = message;
    
    // Every message update restarts the 60-second expiry window.
    lastUpdateTime = System.currentTimeMillis();
  }
  
  final public void setPercentComplete(int percentComplete) {
    this.percentComplete = percentComplete;
  }
  
  /**
   * @return the data for this JobMessage in the form of a byte[] 
   */
  final public byte[] toBytes(){
    // String.getBytes() with no argument uses the JVM's default charset.
    return serialize( requestType ).getBytes();
  }

  /**
   * Use this string to log this JobMessage.
   */
  @Override
  final public String toString(){
    return serialize( requestType );
  }
  
  private String serialize(int requestType){
    final char FIELD_SEPARATOR = '|';
    
    String _message;
    // A message over 500 characters keeps only its first 500; null or empty becomes "-", so the
    // last field always has text.
    if ( message == null )
      _message = "";
    else if ( message.length() > 500 )
      _message = message.substring(0, 500);
    else
      _message = message;

    if ( _message.length() == 0 )
      _message = "-";
    
    // START and STOP omit percent and message; a null userId, URL or profile name is written as
    // the text "null".
    if ( requestType == 1 || requestType == 7 )
      return requestType + "" + FIELD_SEPARATOR + jobNumber 
        + FIELD_SEPARATOR + userId 
        + FIELD_SEPARATOR + serverURL
        + FIELD_SEPARATOR + profileName;
    
    return requestType + "" + FIELD_SEPARATOR + jobNumber 
    + FIELD_SEPARATOR + percentComplete 
    + FIELD_SEPARATOR + _message;
  }
}
