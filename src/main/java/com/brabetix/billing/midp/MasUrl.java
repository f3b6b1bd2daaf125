package com.brabetix.billing.midp;

/**
 * Every field is public, static and non-final, so its value is shared and any class can overwrite
 * it.
 */
public class MasUrl {
  /*
   *  Connect to web server to execute billing transaction
   *
   */
  public static String MAS_PACKET_BASE_BILLING_URL           = null;
  /*
   *  Connect to web server to execute subscription transaction
   * 
   */
  public static String MAS_SUBSCRIPTION_BASE_BILLING_URL     = null; 
  /*  
   *  Connect to web server to execute billing transaction 
   *  after a successful retry download transaction. 
   **/ 
  public static String MAS_PRELOAD_APP_BASE_BILLING_URL      = null; 
  /*  
   * Retry times for downloading the application 
   **/ 
  public static int MAS_PRELOAD_APP_TRY_TIMES               = -1; 

   
   /* 
   * If app has download and retry fail with given times, 
   * device will connect to server with MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL 
   **/
  public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null; 
  
   /* 
   * Try-times for downloading the application 
   **/
  public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES= -1; 

  /* 
   * RecordStore and URL for login notification.
   **/
  public static String OTA_NOTIFICATION_RECORD_STORE              = null;
  public static String OTA_NOTIFICATION_URL              = null;
  
  /* 
   *  Indicates date when jad expire 
   **/
  public static long MAS_EXPIRATION_DATE                     = -1;   
  /* 
   *  Indicates launches when jad expire 
   **/
  public static int MAS_EXPIRATION_LAUNCHES = 1;
  /* 
   *  The expiration notification message to display before exiting MIDlet application.  
   **/ 
  public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";
  /* 
   *  Indicate the default client timed response message.  
   **/ 
  public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null; 
  
  
  /* 
   *  The url to execute for retrieving the message for the client timed.  
   **/ 
  public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;   
  /* 
   *  The purchase button to display on the billing interface.  
   **/ 
  public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;


  /* 
   *  The decline button to display on the billing interface.  
   **/ 
  public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
  
  /**
   * This is the only URL with a non-null default. Its url parameter is percent-encoded, so the
   * encoded '&' and '=' stay inside that parameter.
   */
  public static String MAS_PERMITRUN_URL ="http://mbox.monternet.com/4g/w?d=MotorolaE398&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_APP_KEY";
  

}
