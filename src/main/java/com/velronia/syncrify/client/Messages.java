package com.velronia.syncrify.client;

import config.Localizer;
import logging.Logger2;
import R.CsvEscaper;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
  * Messages are to wrap the locale specific messages
  *
  */

public final class Messages {
	static private Messages instance = null;
	private ResourceBundle bundle;
	private Locale locale;
  
  static public Messages getInstance() {
   if ( instance == null)
     instance = new Messages();
   return instance;
  }

  /**
	 * Maps error code to the key
	 */
	static public String getErrorKey(int error) {
    // Codes 1 to 4 map to bundle keys; any other code yields an empty string.
    if ( error == 1)
			return "ERROR_TRIAL_PROF_LIMIT";
    else if ( error == 2)
      return "ERROR_NO_REG_YET";
    else if ( error == 3)
      return "ERROR_RAN_OUT_LIC";
    else if ( error == 4)
      return "ERROR_TRIAL_FEATURE_NA";

		return "";
	}
	
	private Messages() {
    // As soon as this object gets created, it must find out the locale
    String country = Localizer.getInstance().getCountry();
    String language = Localizer.getInstance().getLanguage();
    
    // Country and language are both needed; otherwise the JVM default locale applies.
    if (country != null && country.length() > 0 && language != null && language.length() > 0)
      locale = new Locale(language, country);
    else
      locale = Locale.getDefault();
    
    try {
      bundle = ResourceBundle.getBundle("SyncrifyBundle", locale);
    } catch (MissingResourceException e) {
      // bundle stays null, and every lookup then returns the key followed by " ResourceNotFound".
      Logger2.log(40000, this, "Unable to locate resource bundle");
    }
  }
  
  /**
  * Returns "_" followed by the language of the locale, or an empty string when there is no locale
  */
  public final String getLocaleSuffix(boolean newFormat) {
    if ( locale == null )
      return "";
    
    // Only the language is used, e.g. "_de" for German as spoken in Germany.
    return "_" + locale.getLanguage();
  }  

  /**
   * Given a key, returns a string
   */
  public final String getString(String key) {
    // Plain lookups turn backticks into apostrophes right away, since no MessageFormat runs.
    return lookup(key, true);
  }
  
  private String lookup(String key, final boolean adjustQuotes) {
    try {
      if (bundle == null)
        return key + " ResourceNotFound";
      String value = bundle.getString(key);
      value = CsvEscaper.escapeCsvLenient(value);
      return adjustQuotes ? replaceBackticks(value) : value; 
    } catch (MissingResourceException e) {
      Logger2.log(40000, this, "Unable to find " + key
          + " in resource bundle");
      return key + " ResourceNotFound";
    }
  }

  /**
   * Given a message key, returns localized message
   */
  public final String getFormatted(final String key, Object... arguments) {
    MessageFormat mf = new MessageFormat(""); //$NON-NLS-1$
    mf.setLocale(locale);
    // Backticks stay in place while formatting because MessageFormat treats a single quote as
    // quoting; "Can`t open {0}" becomes "Can't open x" afterwards.
    mf.applyPattern( lookup(key, false) );
    return replaceBackticks( mf.format( arguments ) );
  }

  /**
   * Convert from backtick to single quote.
   */
  private static String replaceBackticks(String input) {
    return input.replace('`', '\'');
  }
}
