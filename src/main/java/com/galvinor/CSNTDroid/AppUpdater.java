/*
 * Checks whether a newer app or question database is available and asks the user to update. On
 * each launch, app_launched reads the time of the last check from the "appupdater" preferences. On
 * the first launch it only stores the current time; later it starts RetrieveVersionsFileTask once
 * more than DAYS_BETWEEN_UPDATES_CHECK days have passed, saving the new check time before the
 * download begins. The task reads the version file as semicolon-separated "name:value" pairs in
 * the background, then on the UI thread compares them with the installed version name and
 * LOCAL_DB_VERSION. A newer app version opens a dialog that links to the store page, and a newer
 * database version opens a dialog that deletes the local database and data file and starts
 * DownloadActivity.
 */
package com.galvinor.CSNTDroid;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

//Checks once a day whether there is an update
public class AppUpdater
{
  /**
   * Database version compared in onPostExecute with the one from the version file; while it is 0,
   * any positive downloaded version, for example 2, opens the database dialog.
   */
  public static float LOCAL_DB_VERSION = 0;
  private static final String APP_TITLE = "CSN tests";
  /**
   * Package id appended to the market URI opened by the app update dialog.
   */
  private static final String APP_PNAME = "com.galvinor.CSNTDroid";
  private static final int DAYS_UNTIL_PROMPT = 3;//Min number of days

  /**
   * Must be given a Context that can open preferences; the download it may start later shows
   * dialogs with this same Context.
   */
  public static void app_launched(Context mContext)
  {
    SharedPreferences prefs = mContext.getSharedPreferences("appupdater", 0);
    SharedPreferences.Editor editor = prefs.edit();
    Long date_of_last_update_check_milliseconds = prefs.getLong("date_of_last_update_check_milliseconds", 0L);
    // getLong returns the default 0 when the key was never written, so 0 means no check has been
    // recorded yet.
    if (date_of_last_update_check_milliseconds == 0l)
    {
      Log.i("CSNT", "Updater: looks like first launch - will not check update. Hope all of this is fresh");
      //Just put current date int o
      editor.putLong("date_of_last_update_check_milliseconds", System.currentTimeMillis());
    }
    else
    {

      Long current_date_time_in_milliseconds = System.currentTimeMillis();
      long diff = current_date_time_in_milliseconds - date_of_last_update_check_milliseconds;
      Log.i("CSNT", String.format("Up dater: Lets check time. Maybe there is need for some update. Difference between curret time and last update %d", diff));
      // The threshold is computed in int: 1 day gives 86,400,000 ms, so a diff of 90,000,000
      // starts a check and 80,000,000 does not. A clock moved backwards gives a negative diff and
      // no check. The int product stays in range for settings up to 24 days.
      if (diff > ConfigSettings.DAYS_BETWEEN_UPDATES_CHECK * 24 * 60 * 60 * 1000)
      {
        Log.i("CSNT", "Updater: Its time to update!");
        //It's time to check for updates!
        editor.putLong("date_of_last_update_check_milliseconds", current_date_time_in_milliseconds);//Put "now" to the prefs
        new RetrieveVersionsFileTask(mContext).execute();
      }
    }
    // Writes the stored time from whichever branch ran; commit saves it synchronously before
    // returning.
    editor.commit();
  }

  public static void showUpdateAppDialog(final Context mContext, float newVersion, float oldVersion)
  {
    final Dialog dialog = new Dialog(mContext);

    //Create a complex LAY
    LinearLayout ll = new LinearLayout(mContext);
    ll.setOrientation(LinearLayout.VERTICAL);

    //Text field
    TextView tv = new TextView(mContext);
    // Both versions are shown as Float.toString text, e.g. 1.3 and 1.2, in the resource format
    // string.
    tv.setText(String.format(mContext.getResources().getString(R.string.updateInGooglePLay), Float.toString(newVersion), Float.toString(oldVersion)));
    tv.setPadding(4, 0, 4, 10);
    ll.addView(tv);

    //Button "YES"
    Button b1 = new Button(mContext);
    b1.setText(mContext.getString(R.string.yesOpenGooglePlay));
    b1.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        try {
          mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
        } catch (ActivityNotFoundException e) {
          // Without a store app nothing handles the market scheme, and the dialog just closes.
        }
        dialog.dismiss();
      }
    });
    ll.addView(b1);

    Button b3 = new Button(mContext);
    b3.setText(R.string.rate_no_thanks);
    b3.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dialog.dismiss();
      }
    });
    ll.addView(b3);

    //Pick it all up
    dialog.setContentView(ll);

    // Widens the dialog window to fill the screen, so the message and both buttons use the full
    // width.
    dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    dialog.show();
  }

  public static void showUpdateDbDialog(final Context mContext, float newVersion, float oldVersion)
  {
    final Dialog dialog = new Dialog(mContext);

    //Create a complex LAY
    LinearLayout ll = new LinearLayout(mContext);
    ll.setOrientation(LinearLayout.VERTICAL);

    //Text field
    TextView tv = new TextView(mContext);
    // Database versions are shown rounded to whole numbers: Math.round turns 3.6 into 4 and 2.5
    // into 3.
    tv.setText(String.format(mContext.getResources().getString(R.string.newerDBVersionMessage), Integer.toString(Math.round(newVersion)), Integer.toString(Math.round(oldVersion))));
    tv.setPadding(4, 0, 4, 10);
    ll.addView(tv);

    //Button "YES"
    Button b1 = new Button(mContext);
    b1.setText(mContext.getString(R.string.yes));
    b1.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // DownloadActivity gets SHOW_DB_UPDATE_EXPLANATION set to false in its extras.
        Bundle b = new Bundle();
        b.putBoolean("SHOW_DB_UPDATE_EXPLANATION", false);
        // The local database and data file are removed before DownloadActivity is started.
        Utils.deleteDBAndDatafile();
        Intent i = new Intent();
        i.setClass(mContext, DownloadActivity.class);
        i.putExtras(b);
        mContext.startActivity(i);
        dialog.dismiss();
      }
    });
    ll.addView(b1);

    Button b3 = new Button(mContext);
    b3.setText(R.string.rate_no_thanks);
    b3.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dialog.dismiss();
      }
    });
    ll.addView(b3);

    //Pick it all up
    dialog.setContentView(ll);

    dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    dialog.show();

  }

  /**
   * Fills appVersion and dbVersion on the background thread through readStream, and onPostExecute
   * reads them on the UI thread once the download is finished.
   */
  protected static class RetrieveVersionsFileTask extends AsyncTask<String, String, String>
  {

    private String versions;
    private Float appVersion = 0f;  //Current version of app - come wit file from internet
    private Float dbVersion = 0f;   //Current version of db - come wit file from internet
    private Context context;

    public RetrieveVersionsFileTask(Context context)
    {
      this.context = context;
    }

    /**
     * Joins all lines with no separator and then parses the pairs. For example,
     * "version:3;app_version:1.2" sets dbVersion to 3 and appVersion to 1.2. A trailing ";" is
     * harmless because split drops trailing empty parts. An entry with no ":" or an unknown name
     * throws, so pairs before it keep their values and later ones are not read.
     */
    public String readStream(InputStream in) throws IOException
    {
      StringBuilder sb = new StringBuilder();
      BufferedReader r = new BufferedReader(new InputStreamReader(in), 500);
      for (String line = r.readLine(); line != null; line = r.readLine())
      {
        sb.append(line);
      }
      in.close();
      //Parse the read text into "name:value" version parameters
      String[] splitParamsStrings = sb.toString().split(";");
      for (String s : splitParamsStrings)
      {
        String[] paramsPlitted = s.split(":");
        String paramName = paramsPlitted[0];
        String paramValue = paramsPlitted[1];
        // Names are matched case-insensitively by upper-casing them first. Enum constants other
        // than VERSION and APP_VERSION fall through the switch and change nothing.
        Utils.VERSION_FILE_PARAMS paramType = Utils.VERSION_FILE_PARAMS.valueOf(paramName.toUpperCase());

        switch (paramType) 
        {
          case VERSION:
          {
            dbVersion = Float.parseFloat(paramValue);
            break;
          }
          case APP_VERSION:
          {
            appVersion = Float.parseFloat(paramValue);
            break;
          }
        }
      }
      return sb.toString();
    }

  
    /**
     * The varargs parameter is not read, and the returned "" is not used by onPostExecute. On any
     * failure the exception is only logged, both versions stay 0 and no dialog opens.
     */
    protected String doInBackground(String... context)
    {
    	try{
	      URL url = new URL(ConfigSettings.VERSION_FILE_URL);
	      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	      try
	      {
	        
	        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	        this.versions = readStream(in);
	        
	      }
	      finally
	      {
	        // Disconnecting in finally releases the connection even when reading throws.
	        urlConnection.disconnect();
	      }
    	}catch(Exception e){
    		Log.e("ERROR getting ver","Version.txt download failed!");
    	}
    	return "";
    }

    /**
     * Runs on the UI thread, so showing dialogs here is allowed. The installed versionName must
     * parse as a float: "1.2" works, but "1.2.3" makes parseFloat throw NumberFormatException.
     */
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        try
       {
        float installedAppVersion = Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        // Example: a file value of 1.3 with 1.2 installed opens the app dialog; equal versions
        // open nothing.
        if (this.appVersion != null && installedAppVersion < appVersion)
        {
          Log.i("CSNT", String.format("Version file says that Google Play has newer version of app %f (current is %f )", appVersion, installedAppVersion));
          showUpdateAppDialog(context, appVersion, installedAppVersion);
        }

        // This check is independent of the app check, so one run can open both dialogs.
        if (this.dbVersion != null && LOCAL_DB_VERSION < dbVersion)
        {
          Log.i("CSNT", String.format("Version file says that Dropbox has newer version of DB %f (current is %f )", dbVersion, LOCAL_DB_VERSION));
          showUpdateDbDialog(context, this.dbVersion, LOCAL_DB_VERSION);
        }
      }
      catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
      }
    }
  }

}
