/*
 * Downloads the URL passed to execute into the public Downloads directory. While the copy runs in
 * the background, a horizontal progress dialog is shown on the UI thread. The file name is not an
 * argument; it is read from the default shared preference "downloadedfilename", which the caller
 * must write before executing. doInBackground publishes whole percentages and onProgressUpdate
 * moves the bar. onPostExecute reads the bar's last value to choose a success or failure toast, so
 * the dialog also records the outcome.
 */
package com.syrorex.lib.ui.control.webview.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, Integer, String> {
    public Activity mActivity;
    /**
     * Starts as the default shared preferences; doInBackground replaces it with the activity's
     * private preferences before saving the path.
     */
    public SharedPreferences preferences;
    public ProgressDialog mProgressDialog;
    public DownloadFile(Activity mActivity) {
        this.mActivity = mActivity;
        preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }
    @Override
    public void onPreExecute () {
        super.onPreExecute();
        String filename = preferences.getString("downloadedfilename","");
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setTitle("Download in Progress");
        mProgressDialog.setMessage("Downloading "+filename);
        mProgressDialog.setIndeterminate(false);
        // Back presses and outside taps cannot dismiss the dialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Hide only dismisses the dialog. The task keeps running, and onPostExecute still reads
        // the progress held by the hidden dialog.
        mProgressDialog.setButton("Hide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mProgressDialog.dismiss();
            }
        });
        mProgressDialog.show();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Only the first value is used; doInBackground always publishes exactly one.
        mProgressDialog.setProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    public String doInBackground(String... aurl) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(aurl[0]);
            URLConnection connexion = url.openConnection();
            connexion.connect();
            // the file length drives the 0-100% progress bar
            int lenghtOfFile = connexion.getContentLength();
            // Sets the progress step to 2% of the content length, at least one byte. For example, a
            // length of 1,000,000 gives a factor of 20,000, so progress is published about every
            // 20,000 bytes; with no length (-1) or under 50 bytes, it is published on every read.
            int factor = Math.max(1, lenghtOfFile*2 / 100);
            int next = factor;
            Log.d("ANDRO_ASYNC","Lenght of file: " + lenghtOfFile);
            // Opens a second connection for the body; the first one is used only for its length.
            input = new BufferedInputStream(url.openStream());
            String filename = preferences.getString("downloadedfilename","");
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File myDir = new File(String.valueOf(path));
            // If the directory cannot be created, opening the output stream throws and the
            // download ends as failed.
            myDir.mkdirs();

            if (filename != null) {
                File file = new File(myDir, filename);
                String dirPath = myDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Rejects names that resolve outside the Downloads directory. For a name such as
                // "../x", the canonical path leaves the directory and the prefix test fails. The
                // IOException then lands in the catch below, no 100 is published, and the toast
                // reports failure. The separator is appended so that a sibling directory sharing
                // the prefix does not pass.
                if (!filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
                    input.close();
                    throw new IOException("Invalid file name: " + filename);
                }
                /* save full path */
                preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
                // Saves the full target path in the activity's private preferences under
                // "downloadedfilepath".
                preferences.edit().putString("downloadedfilepath", path+"/"+filename).apply();
                output = new FileOutputStream(file);
            } else {
                throw new AssertionError();
            }

           // Reads up to 1 MiB per call.
           byte data[] = new byte[1024*1024];
           long total = 0;
           while ((count = input.read(data)) != -1){
                total+=count;
                //publishing the progress
                if(total >= next){
                    // Moves the threshold to the next multiple of factor above total, skipping any
                    // thresholds crossed in one read. With a length of 1,000,000, factor is
                    // 20,000; at a total of 45,000, next becomes 60,000 and the bar shows
                    // 45,000*100/1,000,000 = 4.
                    next = (int) (((total/factor)+1)*factor);
                    publishProgress((int)((total*100)/lenghtOfFile));
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            // the whole file is in: the last step is 100 even when the last read crossed no threshold
            if (total >= lenghtOfFile) publishProgress(100);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Covers the exception path, where the closes inside the try were skipped.
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result is unused; onPostExecute decides success from the dialog's progress.
        return null;
    }

    @Override
    public void onPostExecute(String unused) {
        // A download whose last published step is below 100 is reported as failed; a complete one
        // always publishes 100 last.
        if (mProgressDialog.getProgress() == 100) { // 100 means the download completed
            Toast.makeText(mActivity, "Download finished", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, "Download failed! (storage permission or network error)", Toast.LENGTH_SHORT).show();
        }
        mProgressDialog.dismiss();
    }
}
