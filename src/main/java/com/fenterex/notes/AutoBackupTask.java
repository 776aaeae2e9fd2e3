/*
 * Uploads a given file to a Dropbox path off the main thread and reports the outcome as a Boolean.
 * doInBackground does the upload and returns that Boolean, and onPostExecute reads it on the main
 * thread. A Dropbox or I/O failure is logged and yields false, which leaves the saved time as it
 * was.
 */
package com.fenterex.notes;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.fenterex.notes.activity.NewDropboxBackupActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads the database file to Dropbox without any UI, and records the time of a successful
 * upload as "LAST_BACKUP".
 */
public class AutoBackupTask extends AsyncTask<Void, Void, Boolean> {
    private final DbxClientV2 mDbxClient;
    private String mPath;
    private Application mApplication;
    private File mFile;

    public AutoBackupTask(DbxClientV2 client, String path, Application application, File file) {
        mDbxClient = client;
        mPath = path;
        mApplication = application;
        mFile = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            FileInputStream fis = new FileInputStream(mFile);
            // The remote name is mPath, a slash and the local file's name, so an empty mPath with
            // a file named noteit gives /noteit. OVERWRITE replaces an existing file of that name
            // rather than failing on it.
            mDbxClient.files().uploadBuilder(mPath + "/" + mFile.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(fis);
            fis.close();
            return true;
        } catch (DbxException | IOException e) {
            Utils.Log("exception - " + e.getMessage());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground has finished. Only a true result writes the
        // current time, so a failed upload keeps any earlier LAST_BACKUP value.
        if (result) {
            mApplication.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
                    .putLong(NewDropboxBackupActivity.LAST_BACKUP, System.currentTimeMillis())
                    .commit();
        }
    }
}
