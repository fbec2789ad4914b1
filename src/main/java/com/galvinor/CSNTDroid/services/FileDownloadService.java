/*
 * Abstract Android Service that downloads a list of files one after another in an AsyncTask,
 * showing progress notifications and sending progress broadcasts. Subclasses supply the
 * URL-to-path map, notification icon, flags and target activity, and a completion callback.
 * onCreate starts the task at most once, guarded by the static isRunning flag, and onDestroy
 * cancels it and clears the flag. The task reads the targets in onPreExecute and downloads them in
 * doInBackground. onPostExecute then calls onFinishDownload, reports success or failure and
 * deletes the files listed as failed. All notifications share SERVICE_ID, so each one replaces the
 * one before.
 */
package com.galvinor.CSNTDroid.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.galvinor.CSNTDroid.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class FileDownloadService extends Service {
    /**
     * Sent by SendProgressUpdate as broadcast actions, each with an int extra "progressPercent".
     */
    public static final String DOWNLOAD_FAILED_ACTION = "DOWNLOAD_FAILED_ACTION";
    public static final String DOWNLOAD_COMPLETED_ACTION = "DOWNLOAD_COMPLETED_ACTION";
    public static final String UPDATE_PROGRESS_ACTION = "UPDATE_PROGRESS_ACTION";

    /**
     * The id used by both showNotification overloads, so each notification replaces the previous
     * one.
     */
    public static final int SERVICE_ID = 1052932;
    public static final int BYTES_BUFFER_SIZE = 64 * 1024;

    /**
     * Static, so it is shared by every instance in the process. It is set in onCreate and cleared
     * in onDestroy.
     */
    protected static boolean isRunning = false;

    private NotificationManager notificationManager;
    private final IBinder binder = new FileDownloadBinder();
    private AsyncDownloadTask task = null;

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        // While the flag is set, a later onCreate leaves task null and starts no second download.
        if (!isRunning) {
            isRunning = true;
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            task = new AsyncDownloadTask();
            // execute runs onPreExecute at once on this thread, so getTargetFiles is called before
            // the background work begins.
            task.execute();
        }
    }

    @Override
    /**
     * Called every time the service is started. The download itself is started once in onCreate().
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after killing it. The recreated
        // instance passes through onCreate and starts the list again from the beginning.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (task != null && !task.isCancelled()) {
            // cancel(true) also interrupts the worker thread. The download loop checks isCancelled
            // before each read.
            task.cancel(true);
        }
        isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called before the download starts to obtain the files which need to be downloaded
     *
     * @return key - URL of the file which you want to download.
     *         value - absolute path where downloaded file must be stored
     */
    protected abstract HashMap<String, String> getTargetFiles();

    /**
     * Called when all downloads have finished.
     *
     * @param successCount - total number of successful downloads
     * @param failedFiles - map of failed downloads
     */
    protected abstract void onFinishDownload(int successCount, HashMap<String, String> failedFiles);

    /**
     * Provide service specific RemoteView. If returned view is null, then 'simple' notification
     * interface will be used instead (see: @showNotification(String, String, String)).
     *
     * @param currentNumFile - number of currently downloading file
     * @param totalNumFiles - total number of files to download
     * @param currentReceivedBytes - number of currently downloaded bytes
     * @param totalNumBytes - number of total bytes of currently downloading file
     *
     * @return provide RemoteViews instance to show your own notification options.<br>
     *         return null instead to use 'simple' notification interface
     *
     * @see {@code showNotification(String, String, String)}
     */
    protected RemoteViews getProgressView(int currentNumFile, int totalNumFiles, int currentReceivedBytes, int totalNumBytes){
        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.progress);
        contentView.setImageViewResource(R.id.image, com.galvinor.CSNTDroid.R.drawable.icon);
        contentView.setTextViewText(R.id.text,
                String.format(getString(R.string.downloadProgressPercperc), currentNumFile, totalNumFiles));

        // progress status
        int progress = Math.round(100 * ((float) currentReceivedBytes / totalNumBytes));
        SendProgressUpdate(UPDATE_PROGRESS_ACTION, progress);
        contentView.setProgressBar(R.id.progress, 100, progress, false);

        return contentView;
    }

    protected void showNotification(String ticker, String title, String details) {
        Intent notificationIntent = new Intent(FileDownloadService.this, getIntentForLatestInfo());
        // Tapping the notification opens the activity class from getIntentForLatestInfo, using
        // request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(this.getNotificationIcon())
                .setTicker(ticker).setContentTitle(title).setContentText(details).setContentIntent(contentIntent).build();
        // Assigning the flags replaces any flags the builder set.
        notification.flags = getNotificationFlag();

        notificationManager.notify(SERVICE_ID, notification);
    }

    protected void showNotification(RemoteViews contentView, String ticker) {
        // Uses the older Notification constructor and contentView field to show the custom layout.
        Notification notification = new Notification(this.getNotificationIcon(), ticker, System.currentTimeMillis());
        notification.contentView = contentView;

        Intent notificationIntent = new Intent(FileDownloadService.this, getIntentForLatestInfo());
        notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.flags = getNotificationFlag();

        notificationManager.notify(SERVICE_ID, notification);
    }

    protected int getConnectTimeout() {
        // Applies only to the download connection. The size probe in getFileSizeAtURL uses a
        // connection with no timeout set.
        return 1000; // set default connection timeout
    }

    protected int getReadTimeout() {
        return 0; // assume as 'infinity'
    }

    protected abstract Class<?> getIntentForLatestInfo();

    protected abstract int getNotificationIcon();

    protected abstract int getNotificationFlag();

    /*
     * Formats a byte count for the progress information
     *
     */
    protected String getStringByteSize(int size) {
        // Both thresholds are strict. 1536 gives "1.5 KB", 1024 gives "1024 B" and 1048576 gives
        // "1024.0 KB". The default locale's format is used, so the decimal separator can be a
        // comma.
        return size > 1048576 ? String.format("%.1f MB", (float) size / 1048576) :
            size > 1024 ? String.format("%.1f KB", (float) size / 1024) :
            String.format("%d B", size);
    }
    
    protected void SendProgressUpdate(String action, int progress)
    {
      // An implicit broadcast that names only the action, with no target package or permission.
      Intent intent = new Intent();
      Bundle b = new Bundle();
      b.putInt("progressPercent", progress);
      intent.putExtras(b);
      intent.setAction( action );
      sendBroadcast(intent);
    }    

    private class AsyncDownloadTask extends AsyncTask<Void, Void, Void> {
        HashMap<String, String> targetFiles = null;
        HashMap<String, String> failedFiles = null;
        /**
         * Counts only files that finished, and successCount + 1 is shown as the current file
         * number. If the second file fails, the third is shown as file 2.
         */
        private int successCount;
        private int numTotalFiles;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            successCount = 0;
            // Called on the UI thread. A null map would throw at size().
            targetFiles = getTargetFiles();
            numTotalFiles = targetFiles.size();
            failedFiles = new HashMap<String, String>();
        }

        /**
         * Makes a separate request before the download. getContentLength returns -1 when the
         * length is unknown or does not fit an int, and any exception here also leaves -1.
         */
        public int getFileSizeAtURL(URL url) {
            int filesize = -1;
            try {
            	HttpURLConnection http = (HttpURLConnection)url.openConnection();
                filesize = http.getContentLength();
                http.disconnect();
            } catch (Exception e) {
                // size stays unknown (-1)
            }
            return filesize;
        }

        @Override protected Void doInBackground(Void... params) {
            Iterator<Map.Entry<String, String>> it = targetFiles.entrySet().iterator();
            String localFilepath;
            String remoteFilepath;

            while (it.hasNext()) {
                Map.Entry<String, String> fileEntry = it.next();
                remoteFilepath = fileEntry.getKey();
                localFilepath = fileEntry.getValue();

                try{
                    if (isCancelled()) {
                        break;
                    }

                    int totalBytesRead = 0;
                    URL url = new URL(remoteFilepath);
                    int filesize = this.getFileSizeAtURL(url);

                    // A size of -1 does not skip the file: it is downloaded anyway, and the
                    // progress shown is a fixed text with no percentage.
                    if(filesize <= -2) {
                        failedFiles.put(remoteFilepath, localFilepath);
                        continue;
                    }

                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout( getConnectTimeout() );
                    connection.setReadTimeout( getReadTimeout() );

                    BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                    // Creates or truncates the target file. Its parent directory must already
                    // exist, or this throws and the catch records the file as failed.
                    FileOutputStream fos = new FileOutputStream(new File(localFilepath));

                    int bytesRead = 0;
                    byte[] bytes = new byte[BYTES_BUFFER_SIZE];

                    // start downloading the file
                    int loopCount = 0;
                    while (!isCancelled() && (bytesRead = bis.read(bytes)) != -1) {
                        totalBytesRead += bytesRead;
                        fos.write(bytes, 0, bytesRead);

                        // loopCount starts at 0, so the notification is updated on reads 0, 20, 40
                        // and so on. A read may return fewer than 64 KB, so the byte distance
                        // between updates varies.
                        if (!isCancelled() && loopCount++ % 20 == 0) { // update every 20th read

                            if(filesize != -1) {
                                RemoteViews contentView = getProgressView(
                                        (successCount + 1), numTotalFiles, totalBytesRead, filesize);
                                // 'simple' notification flow
                                if(contentView == null) {
                                    // This path is reached only when a subclass's getProgressView
                                    // returns null.
                                    String progress = String.format(getString(com.galvinor.CSNTDroid.R.string.downloadProgressPercperc),
                                        successCount + 1, numTotalFiles);
                                    String info = String.format("%s / %s",
                                        getStringByteSize(totalBytesRead),
                                        getStringByteSize(filesize));
                                    if (!isCancelled()) {
                                       showNotification(getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadingFiles), progress, info);
                                    }
                                }
                                // show custom progress view
                                else if (!isCancelled()) {
                                    showNotification(contentView, getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadingFiles));
                                }
                            }
                            else if (!isCancelled()) { // if filesize == -1
                                showNotification(getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadingFiles),
                                    "Lejupielāde", "");
                            }
                        }
                    }
                    fos.close();
                    bis.close();

                    // A file cancelled midway is neither counted nor added to failedFiles.
                    // onCancelled runs instead of onPostExecute, so the partial file is not
                    // deleted.
                    if (isCancelled()) {
                        break;
                    }
                    successCount++;
                } catch (Exception e) {
                        // Any exception, such as a bad URL or an I/O or HTTP error, records this
                        // file as failed and moves on to the next entry.
                        showNotification(
                           getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadUnsuccessfull),
                               getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadProgress), "Failed: "+ new File(remoteFilepath).getName());
                        failedFiles.put(remoteFilepath, localFilepath);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled () {
            super.onCancelled ();
            showNotification(
                    getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadCancelled),
                            getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadProgress), "Atcelts");

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The subclass gets the same failedFiles map that DeleteFailedFiles empties a few
            // lines later, so a kept reference ends up empty. A stopSelf here still lets the rest
            // of this method run first.
            onFinishDownload(successCount, failedFiles);

            String info = "";
            if(successCount != numTotalFiles) { // not all files were downloaded
                // The count is the number of files that did not finish; for 3 targets with 2
                // successes it is 1.
                info = String.format(getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadFailedXFilesNotDownloaded), numTotalFiles - successCount);

                showNotification(
                   getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadFailed),
                   getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadProgress), info);
                SendProgressUpdate(DOWNLOAD_FAILED_ACTION, 0);
                DeleteFailedFiles();
            }
            else {
                info = "Pabeigta";

                showNotification(
                        getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadComplete),
                        getBaseContext().getString(com.galvinor.CSNTDroid.R.string.downloadProgress), info);
                SendProgressUpdate(DOWNLOAD_COMPLETED_ACTION, 100);
            }
        }

       /**
        * Removes each entry through the iterator before deleting its local file if it exists, so
        * failedFiles is empty afterwards.
        */
       protected void DeleteFailedFiles() {

            Iterator<Map.Entry<String, String>> it = failedFiles.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> fileEntry = it.next();
                Log.i("APPLOG","Deleting incompletely downloaded file = " + fileEntry.getValue());
                it.remove();

                File file = new File(fileEntry.getValue());
                if (file.exists()) {
                    if (file.delete()) {
                        Log.i("APPLOG","Deleted  downloaded file = " + fileEntry.getValue());
                    }
                }
            }
        }

    }

    public class FileDownloadBinder extends Binder {
        /**
         * getService is package-private, so only clients in this package can reach the service
         * object through the binder.
         */
        FileDownloadService getService() {
            return FileDownloadService.this;
        }
    }
}
