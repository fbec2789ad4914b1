/*
 * Concrete download service that gives the base class a single target, the data zip file under
 * ConfigSettings.BASE_DIR on external storage. Its notifications open StartActivity, and it calls
 * stopSelf whenever the task finishes.
 */
package com.galvinor.CSNTDroid.services;

import android.app.Notification;
import android.os.Environment;
import android.util.Log;

import com.galvinor.CSNTDroid.ConfigSettings;
import com.galvinor.CSNTDroid.R;
import com.galvinor.CSNTDroid.StartActivity;

import java.io.File;
import java.util.HashMap;

/**
 * Downloads one resource into the galvinor folder on external storage and stops once done.
 */
public class ResDownloadService extends FileDownloadService {

	protected Class<?> getIntentForLatestInfo() {
		return StartActivity.class;
	}

	protected int getNotificationFlag() {
		// FLAG_INSISTENT repeats the notification sound until the notification is cancelled.
		// FLAG_AUTO_CANCEL removes it when tapped.
		return Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
	}

	protected int getNotificationIcon() {
		return R.drawable.icon;
	}

	@Override
	protected HashMap<String, String> getTargetFiles() {
		String dataDir = Environment.getExternalStorageDirectory() + "/" + ConfigSettings.BASE_DIR;
		File   dir = new File(dataDir);
		if (dir.exists() && dir.isDirectory()) {
			Log.i("Dir exists!!",dataDir);
		} else {
            // The result of mkdirs is ignored. If it fails, the download's FileOutputStream throws
            // and the file is counted as failed.
            dir.mkdirs();
		}
		
		HashMap<String, String> myMap = new HashMap<String, String>();
        Log.i("APPLOG","Downloading file https://downloads.example/s/resources/dtd?dl=1");
        myMap.put("https://downloads.example/s/resources/dtd?dl=1", dataDir + "/" + ConfigSettings.DATA_ZIP_FILE_NAME);		
		return myMap;
	}

	@Override
	protected void onFinishDownload(int successCount, HashMap<String,String> failedFiles) {		
	    // Called whether or not the download succeeded. The resulting onDestroy clears isRunning.
	    stopSelf();
	}

}
