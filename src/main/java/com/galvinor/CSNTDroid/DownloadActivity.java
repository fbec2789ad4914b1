/*
 * Shows a form that downloads the app's data archive through ResDownloadService and follows the
 * download through broadcasts. Pressing the download button first checks for a connected Wi-Fi
 * network with background data allowed. Without one, a dialog offers to cancel, to open the Wi-Fi
 * settings or to download over the mobile network. Starting a download restarts the service,
 * registers MyReceiver and swaps the start layout for the progress layout. MyReceiver then moves
 * the progress bar, closes the form when the download completes, or brings back the start layout
 * when it fails. The recieverRegistered flag keeps every registration paired with exactly one
 * unregistration.
 */
package com.galvinor.CSNTDroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvinor.CSNTDroid.services.ResDownloadService;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;

public class DownloadActivity extends Activity implements OnClickListener {
	
	Button buttonDownload;
	ProgressBar progressBar;
	LinearLayout layoutBeforeStart;
	LinearLayout layoutInProgress;
	/**
	 * Set only by RegisterReciever and cleared only by UnregisterReciever. It stops
	 * unregisterReceiver from being called on a receiver that is not registered, which would throw
	 * IllegalArgumentException.
	 */
	boolean recieverRegistered = false;
	/**
	 * Intent extras captured in onCreate.
	 */
	private Bundle bundle;
	
	
	@Override
	public void onBackPressed(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("backButtonInDownloadFormPressed", true);
		// commit() writes synchronously, so the flag is stored before super.onBackPressed()
		// finishes the activity.
		editor.commit();
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Checked on every onStart, so the dialog appears again each time the activity becomes
		// visible.
		if(bundle.getBoolean("SHOW_DB_UPDATE_EXPLANATION")) {
			FlurryAgent.logEvent("DATABASE_UPGRADE_REQUESTED");
			ShowWhatsNewDialog();
		}
	}
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the receiver so it does not outlive the activity.
		UnregisterReciever();
	}

	/**
	 * Every call first detaches the receiver that is still registered, then creates a new one for
	 * all three actions and sets the flag that UnregisterReciever relies on.
	 */
	protected void RegisterReciever() {
        UnregisterReciever();
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_PROGRESS_ACTION");
        intentFilter.addAction("DOWNLOAD_COMPLETED_ACTION");
        intentFilter.addAction("DOWNLOAD_FAILED_ACTION");
        this.registerReceiver(myReceiver, intentFilter);
        recieverRegistered = true;
	}
	
	
	/**
	 * Can be called any number of times; once the flag is cleared, later calls do nothing.
	 */
	protected void UnregisterReciever() {
		if(recieverRegistered) {
			unregisterReceiver(myReceiver);
			recieverRegistered = false;
		}
	}
	
	
	
	
	/**
	 * The receiver currently in use; RegisterReciever replaces it with a new instance on each
	 * call.
	 */
	MyReceiver myReceiver;
	
	@Override
	protected void onResume() {
		super.onResume();		
		int version = Utils.CheckDataZipFileAndReturnVersion();		
		// A nonzero result closes the form straight away; zero keeps it open.
		if(version != 0) finish();
		else {									
			if(ResDownloadService.isRunning()) {
				Log.i("CSNTDroid", "Registering reciever under onResume!");
				// Reattaches to a download that is already running. RegisterReciever unregisters
				// first, so repeated resumes never register twice.
				RegisterReciever();				
			}
		}		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.downloadform);
		
		buttonDownload = (Button) findViewById(R.id.buttonDownload);
		buttonDownload.setOnClickListener(this);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		layoutBeforeStart = (LinearLayout) findViewById(R.id.layoutBeforeStart);
		// The form starts with the start layout shown and the progress layout gone.
		layoutBeforeStart.setVisibility(View.VISIBLE);
		layoutInProgress = (LinearLayout) findViewById(R.id.layoutInProgress);
		layoutInProgress.setVisibility(View.GONE);
		
		
		//handle bundle object for showing what’s new prompt
		// Kept for onStart, which reads SHOW_DB_UPDATE_EXPLANATION from it.
		bundle = getIntent().getExtras();
	}

	
	
	
	private void ShowWhatsNewDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setInverseBackgroundForced(true);
		
		View view = LayoutInflater.from(this).inflate(R.layout.whatsnewlayout, null);
		TextView tw = (TextView) view.findViewById(R.id.textViewContent);
		builder.setView(view);
		
		try (InputStream in_s = getResources().openRawResource(R.raw.whatsnew)) {
			// The buffer is sized from available() and filled by a single read, and the bytes are
			// decoded with the platform's default charset. Any exception shows the error text
			// instead.
			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			tw.setText(new String(b));					
		} catch (Exception e) {
			tw.setText("Error: can't show help.");					
		}
		
		
		builder.setPositiveButton(R.string.close,  new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int id) {
		    dialog.dismiss();
		  }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
 	
	
	/**
	 * Builds the dialog in code as a vertical list: the warning text followed by three buttons.
	 */
	public void showNoWiFiDialog(Context mContext) {		
	    final Context mCtx = mContext;
	    final Dialog dialog = new Dialog(mContext);
	    LinearLayout ll = new LinearLayout(mContext);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    TextView tv = new TextView(mContext);
	    tv.setText(R.string.noWiFiWarning);
	    
	    tv.setWidth(240);
	    tv.setPadding(4, 0, 4, 10);
	    ll.addView(tv);
	    
	    Button b1 = new Button(mContext);
	    b1.setText(mContext.getString(R.string.cancelDownload));
	    b1.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    	}
	    });
	    ll.addView(b1);

	    
	    Button b2 = new Button(mContext);
	    b2.setText(R.string.openWifiSettings);
	    b2.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		// Only opens the system Wi-Fi settings; no download starts, so the user must press
	    		// download again afterwards.
	    		mCtx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	    		dialog.dismiss();
	    	}
	    });
	    
	    ll.addView(b2);
	    
	    
	    Button b3 = new Button(mContext);
	    b3.setText(R.string.downloadWithMobileNetwork);
	    b3.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		// Starts the download without the Wi-Fi check.
	    		Download();
	    		dialog.dismiss();
	    	}
	    });
	    ll.addView(b3);	    
	    
	    dialog.setContentView(ll);
	    dialog.show();
	}
	
	public void Download() {
		if (ResDownloadService.isRunning()) {
			// Any running instance is stopped before startService is called again.
			stopService(new Intent(DownloadActivity.this, ResDownloadService.class));
		}				
		
		startService(new Intent(DownloadActivity.this, ResDownloadService.class));
		FlurryAgent.logEvent("DOWNLOAD_STARTED");

		Log.i("CSNTDroid", "Registering reciever under onClick R.id.buttonDownload:!");
		RegisterReciever();						
		layoutBeforeStart.setVisibility(View.GONE);
		layoutInProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.buttonDownload:
			// With no connected Wi-Fi network, the download is offered through the dialog instead.
			if(CheckWiFIAvailability()) {
				if (ResDownloadService.isRunning()) {
					stopService(new Intent(DownloadActivity.this, ResDownloadService.class));
				}				
				
				startService(new Intent(DownloadActivity.this, ResDownloadService.class));
				FlurryAgent.logEvent("DOWNLOAD_STARTED");

				Log.i("CSNTDroid", "Registering reciever under onClick R.id.buttonDownload:!");
				RegisterReciever();						
				layoutBeforeStart.setVisibility(View.GONE);
				layoutInProgress.setVisibility(View.VISIBLE);
			}
			else {
				showNoWiFiDialog(this);
			}
			break;
		default:
			break;
		}
	}
	
	protected boolean CheckWiFIAvailability() {
		boolean availability;
		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		// Returns true only if there is an active network, background data is allowed, the network
		// type is Wi-Fi and it is connected. For example, an active connected mobile network gives
		// false.
		if(info != null && mConnectivity.getBackgroundDataSetting()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				availability = info.isConnected();
			}
			else {				
				availability = false;
			}
		}
		else {
			availability = false;
		}
		return availability;
	}
	
	
	private class MyReceiver extends BroadcastReceiver{		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			String what_happened = intent.getAction();
			
			if (what_happened.equals("DOWNLOAD_COMPLETED_ACTION")) {
				if (ResDownloadService.isRunning()) {
					stopService(new Intent(DownloadActivity.this, ResDownloadService.class));
				}
				
				Log.i("CSNTDroid", "Unregistering reciever under DOWNLOAD_COMPLETED_ACTION!");
				UnregisterReciever();
				FlurryAgent.logEvent("DOWNLOAD_COMPLETED");

				// On completion the form closes.
				finish();
			}
			else if(what_happened.equals("UPDATE_PROGRESS_ACTION")) {
				// A progress broadcast without progressPercent moves the bar to 0.
				int progress = b.getInt("progressPercent", 0);
				progressBar.setProgress(progress);				
			}
			else if (what_happened.equals("DOWNLOAD_FAILED_ACTION")) {
				if (ResDownloadService.isRunning()) {
					stopService(new Intent(DownloadActivity.this, ResDownloadService.class));
				}
				
				Log.i("CSNTDroid", "Unregistering reciever under DOWNLOAD_FAILED_ACTION!");
				UnregisterReciever();
				// After a failure the button reads "download again", the start layout returns and
				// the bar is reset so that another try starts clean.
				buttonDownload.setText(getString(R.string.downloadAgain));				
				layoutBeforeStart.setVisibility(View.VISIBLE);
				layoutInProgress.setVisibility(View.GONE);
				progressBar.setProgress(0);
				FlurryAgent.logEvent("DOWNLOAD_FAILED");			
			}
		}		
	}
}
