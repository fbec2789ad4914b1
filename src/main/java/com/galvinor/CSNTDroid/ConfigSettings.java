/*
 * Compile-time constants shared across the app: the directory and file names under external
 * storage, download URLs for the data archive and version file, question counts, preference keys,
 * rating-prompt settings and timing values.
 */
package com.galvinor.CSNTDroid;

public class ConfigSettings
{
  public static final String DATA_ZIP_FILE_NAME = "dtd";
  public static final boolean DEBUG_MODE = false;
  public static final String DATA_ZIP_FILE_URL = "https://downloads.example/dtd?dl=1";
  public static final String DB_FILE_NAME = "dte";
  public static final String BASE_DIR = "galvinor";
  public static final String FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";

  /*Database Settings*/
  public static final int DEFAULT_QUESTION_COUNT = 30;
  public final static int NEVER_ANSWERED_QUESTION_COUNT = 5;

  /*Preferences*/
  public static final String CSNTDROID_PREFERENCES = "CSNTDROID_PREFERENCES";
  /*Updates*/
  public static final String VERSION_FILE_URL = "https://downloads.example/version.txt?dl=1";
  /**
   * AppUpdater.app_launched turns this into milliseconds, with 1 giving 86,400,000, and checks
   * only when more time than that has passed since the last check.
   */
  public static final int DAYS_BETWEEN_UPDATES_CHECK = 1;

  /*Rating setup*/
  public static final int RATE_LAUNCHES_UNTIL_PROMPT = 5;
  public static final String RATE_APP_TITLE = "CSN tests";
  public static final String RATE_APP_PNAME = "com.galvinor.CSNTDroid";
  public static final int RATE_DAYS_UNTIL_PROMPT = 3;//Min number of days

  /*Other*/
  public static final int TIMER_UPDATE_INTERVAL = 1000;
  public static final String COMPLETED_TESTS_COUNT_PREFERENCE = "COMPLETED_TESTS_COUNT_PREFERENCE";

  public static final String SKIP_RIGHT_ANSWER_PREFERENCE = "SKIP_RIGHT_ANSWER_PREFERENCE";
}
