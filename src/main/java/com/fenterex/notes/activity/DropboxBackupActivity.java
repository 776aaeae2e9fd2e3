/*
 * Drives backing up the app's SQLite notes database to a Dropbox app folder and restoring it
 * again, from one screen with login, backup and restore buttons. Dropbox access tokens and the
 * account display name are kept in the "sticky_prefs" SharedPreferences, and a session is rebuilt
 * from them at startup and after the authenticator activity returns. Backup uploads the live
 * database file on a background task. Restore downloads the file into a cache directory, checks
 * that it opens as a database with notes and folders tables, then asks the user to replace the
 * live file or merge its rows. Dialogs are managed by integer id through showDialog and
 * onCreateDialog, and the shared mMessage field carries the text for the error dialog.
 */
package com.fenterex.notes.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenterex.notes.DBManager;
import com.fenterex.notes.Label;
import com.fenterex.notes.Note;
import com.fenterex.notes.R;
import com.fenterex.notes.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Dropbox Backup Activity
 */
public class DropboxBackupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * SharedPreferences key for the cached Dropbox display name. DropBoxUserName writes it,
     * loaduserName reads it and clearKeys removes it on logout.
     */
    final static public String ACCOUNT_USER_NAME = "USER_NAME";

    /**
     * main button to logout/login to Dropbox
     */
    Button mAuthorize;

    /**
     * Button to start backup
     */
    Button mBackup;

    /**
     * Button to start restore
     */
    Button mRestore;

    /**
     * Instance of Database
     */
    DBManager mDbManager;

    /**
     * Interstitial View
     */
    private InterstitialAd mInterstitial;

    /**
     * dialog for progress
     */
    ProgressDialog mDialog;

    /**
     * temporary DB path
     */
    private String mTempDBPath = "";

    /**
     * Request code for the authenticator activity
     */
    private static final int ACTIVITY_DB_AUTHENTICATOR = 123;

    /**
     * Dialog to confirm Restore
     */
    private static final int DIALOG_CONFIRM_RESTORE = 2;

    /**
     * Dialog to insert SDCard
     */
    private static final int DIALOG_INSERT_SDCARD = 3;

    /**
     * Dialog to show alert if no backup is found
     */
    private static final int DIALOG_BACKUP_NOTFOUND = 5;

    /**
     * Dialog to show Unknown error
     */
    private static final int DIALOG_UNKNOWN_ERROR = 6;

    /**
     * Dialog to confirm before proceed
     */
    private static final int DIALOG_CONFIRM_PROCEED = 9;

    /**
     * Dialog to confirm Backup
     */
    private static final int DIALOG_CONFIRM_BACKUP = 10;

    /**
     * number of notes found in the backup last opened
     */
    int mBackupCount = 0;

    /**
     * Message for alert dialogs
     */
    String mMessage;

    /**
     * Used both as intent extra names in the authenticator's result and as SharedPreferences keys,
     * so the same strings must match on both sides.
     */
    final static public String ACCESS_KEY_NAME = "ACCESS_KEY";
    final static public String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    /**
     * Dropbox API instance
     */
    DropboxAPI<AndroidAuthSession> mDropBoxApi;

    /**
     * Oauth access type
     */
    final static public Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

    /**
     * Activity onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        setTheme(prefs);
        super.onCreate(savedInstance);

        setContentView(R.layout.dropboxbackup);
        // init looks up buttons by id, so it must run after setContentView has inflated the
        // layout.
        init();
    }

    /**
     * mInterstitial stays null until loadAdMobInterstitial has run, and the ad only shows once it
     * has finished loading.
     */
    @Override
    protected void onDestroy() {
        if (mInterstitial != null && mInterstitial.isLoaded())
            mInterstitial.show();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up button closes this screen instead of going to a parent activity.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the dialogs for both flows. Restore goes from PROCEED through the download task to
     * CONFIRM_RESTORE, then to replace or merge. Backup goes from CONFIRM_BACKUP to the upload
     * task. The framework builds each id once per activity instance and reuses it after that, but
     * the error dialog is removed before each showing so it is built with the current mMessage.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_CONFIRM_PROCEED:
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
                confirmBuilder.setMessage(R.string.confirm_proceed);
                confirmBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Starts the download. The next dialog to show is chosen in
                        // DropboxDownloadTask.onPostExecute.
                        restoreFromDropbox();
                    }
                });
                confirmBuilder.setNegativeButton(R.string.cancel, null);
                return confirmBuilder.create();

            case DIALOG_CONFIRM_BACKUP:
                AlertDialog.Builder backupBuilder = new AlertDialog.Builder(this);
                backupBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                backupBuilder.setTitle(R.string.confirm_backup_title);
                backupBuilder.setMessage(R.string.confirm_backup);
                backupBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        backToDropBox();
                    }
                });
                backupBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return backupBuilder.create();

            case DIALOG_UNKNOWN_ERROR:
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
                // mMessage is read only when the dialog is built, so each error removes the old
                // dialog before showDialog(DIALOG_UNKNOWN_ERROR).
                errorBuilder.setMessage(mMessage);
                errorBuilder.setPositiveButton(R.string.ok, null);
                return errorBuilder.create();

            case DIALOG_CONFIRM_RESTORE:
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setIcon(android.R.drawable.ic_dialog_alert);
                builder3.setTitle(R.string.confirm_restore_title);
                builder3.setMessage(getString(R.string.confirm_restore_action));
                builder3.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Replace overwrites the live database file with the downloaded copy.
                        startReplace();
                    }
                });
                builder3.setNeutralButton(R.string.merge, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // This is the same path the download task writes to: mTempDBPath plus "/"
                        // plus the remote name "noteit".
                        startMerge(mTempDBPath + "/" + "noteit");
                    }
                });
                builder3.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return builder3.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * initializes
     */
    void init() {

        // Collects the views and the database helper, then sets the buttons from the stored
        // session. Without stored tokens mDropBoxApi stays null, and backup and restore are
        // disabled so neither can run against a null API.
        mDbManager = DBManager.getIntance(this);
        mBackup = (Button) findViewById(R.id.backup);
        mRestore = (Button) findViewById(R.id.restore);
        mAuthorize = (Button) findViewById(R.id.authorize);

        mAuthorize.setOnClickListener(this);
        mBackup.setOnClickListener(this);
        mRestore.setOnClickListener(this);

        AndroidAuthSession session = buildSession();
        if (session.isLinked()) {

            mDropBoxApi = new DropboxAPI<>(session);
            // A linked session only means tokens are stored. The account name is fetched from the
            // network if it isn't cached.
            loaduserName();
        } else {
            mBackup.setEnabled(false);
            mRestore.setEnabled(false);
        }
        // Picks the download directory now, so mTempDBPath is set before any restore starts.
        getTempDBPath();
    }

    private void setTheme(SharedPreferences prefs) {
        setTheme(R.style.Theme_2);
    }

    /**
     * Uses the cached name if there is one. Otherwise the button shows a plain logout label until
     * DropBoxUserName fetches the name and replaces the text.
     */
    private void loaduserName() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        String userName = prefs.getString(ACCOUNT_USER_NAME, null);
        if (!TextUtils.isEmpty(userName)) {
            mAuthorize.setText(userName + " - " + getString(R.string.logout));
        } else {
            mAuthorize.setText(R.string.logout);
            // The fetch calls mDropBoxApi in the background, so this branch needs the API to be
            // built first.
            new DropBoxUserName().execute();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.restore:
                showDialog(DIALOG_CONFIRM_PROCEED);
                break;
            case R.id.backup:
                showDialog(DIALOG_CONFIRM_BACKUP);
                break;
            case R.id.authorize:
                // The logout branch keeps mDropBoxApi but unlinks its session, so the next tap
                // fails isLinked and starts the login flow.
                if (mDropBoxApi != null && mDropBoxApi.getSession().isLinked()) {
                    //logout activity
                    clearKeys();
                    mDropBoxApi.getSession().unlink();
                    mAuthorize.setText(R.string.login);
                    mRestore.setEnabled(false);
                    mBackup.setEnabled(false);

                } else {
                    reqAuthToDropbox();
                }
                break;
        }
    }

    private void reqAuthToDropbox() {
        // The result comes back in onActivityResult under ACTIVITY_DB_AUTHENTICATOR.
        startActivityForResult(new Intent(this, DropBoxAuthenticator.class),
                ACTIVITY_DB_AUTHENTICATOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the presence of a result intent is checked, not resultCode. A result without an
        // intent leaves the state unchanged.
        if (requestCode == ACTIVITY_DB_AUTHENTICATOR) {
            if (intent != null) {
                String key = intent.getStringExtra(ACCESS_KEY_NAME);
                String secret = intent.getStringExtra(ACCESS_SECRET_NAME);
                // SharedPreferences treats a null string value as a removal, so missing extras
                // leave getKeys returning null and the session unlinked.
                storeKeys(key, secret);
                // The session is rebuilt from the keys just stored, which is why storeKeys commits
                // synchronously.
                AndroidAuthSession session = buildSession();
                if (session.isLinked()) {
                    mDropBoxApi = new DropboxAPI<>(session);
                    mBackup.setEnabled(true);
                    mRestore.setEnabled(true);
                }
                loaduserName();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * replaces DB
     */
    private void startReplace() {

        //replace db
        SQLiteDatabase destDB = mDbManager.getReadableDatabase();
        // Only the live database's file path is needed here, as the copy target.
        File mainDbFile = new File(destDB.getPath());
        // The shared connection is closed, so the copy below doesn't replace a file it has open.
        destDB.close();

        // The downloaded file is checked again right before it overwrites the live database. A
        // failed check shows the error dialog and leaves the live file untouched.
        if (verifyDB(mTempDBPath + "/" + "noteit")) {
            try {
                // Copies the file on the UI thread. A copy failure shows a toast and keeps the
                // screen open.
                Utils.copyFile(mTempDBPath + "/" + "noteit", mainDbFile.getAbsolutePath());
                Toast.makeText(this, getString(R.string.import_successful), Toast.LENGTH_SHORT)
                        .show();
            } catch (IOException e) {
                Toast.makeText(this, "IOException during restore " + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
            dismissDialog(DIALOG_CONFIRM_RESTORE);
            // Broadcasts the QUIT action and finishes with RESULT_OK once the copy has succeeded.
            sendBroadcast(new Intent("com.fenterex.notes.QUIT"));
            setResult(RESULT_OK);
            finish();

        } else {
            mMessage = getString(R.string.backup_corrupt);
            removeDialog(DIALOG_UNKNOWN_ERROR);
            showDialog(DIALOG_UNKNOWN_ERROR);
        }
    }

    /**
     * Adds every note and folder from the backup to the live database instead of replacing it. The
     * screen finishes whatever happens, and the result and success toast are set only when the
     * notes pass completes.
     */
    private void startMerge(String path) {
        Utils.Log("starting merge....");
        try {
            SQLiteDatabase sourceDb = SQLiteDatabase.openOrCreateDatabase(path, null);
            if (sourceDb.isOpen()) {
                // A backup without a notes table throws here, and the outer catch skips straight
                // to finish.
                Cursor cursor = sourceDb.rawQuery("select * from notes", null);

                mBackupCount = cursor.getCount();

                // fails early if the backup has no id column
                cursor.getColumnIndexOrThrow("_id");
                // All columns are resolved before any insert, so a missing column aborts the merge
                // with no notes added. The folder id is read from the customiconfilename column.
                int content = cursor.getColumnIndexOrThrow("content");
                int folderid = cursor.getColumnIndexOrThrow("customiconfilename");
                int lastmodified = cursor.getColumnIndexOrThrow("lastmodified");
                int remindertime = cursor.getColumnIndexOrThrow("remindertime");
                int reminderenabled = cursor.getColumnIndexOrThrow("reminderenabled");
                int colorId = cursor.getColumnIndexOrThrow("colorid");
                int createdTime = cursor.getColumnIndexOrThrow("createdtime");

                // The generator is seeded from the clock and drawn once per row.
                Random rand = new Random(System.currentTimeMillis());
                if (cursor.moveToFirst()) {
                    do {
                        Note note = new Note();
                        // The long sum may wrap, and the cast keeps only its low 32 bits, so ids
                        // can be negative. For example, 5_000_000_000 becomes 705_032_704.
                        // Original ids are dropped, so merged notes never replace existing ones.
                        note.mNoteId = (int) (System.currentTimeMillis() + rand.nextLong());
                        note.mContent = cursor.getString(content);
                        note.mFolderId = cursor.getInt(folderid);
                        note.mLastModified = cursor.getLong(lastmodified);
                        note.mReminderTime = cursor.getLong(remindertime);
                        note.mReminderEnabled = cursor.getInt(reminderenabled);
                        note.mColorId = cursor.getInt(colorId);
                        note.mCreatedTime = cursor.getLong(createdTime);
                        // If an insert throws partway through, the notes already added stay in the
                        // live database and the remaining rows are skipped.
                        mDbManager.addNote(note);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                try {
                    // Folders are imported in their own try, so a backup without a usable folders
                    // table still counts as a successful merge.
                    cursor = sourceDb.query("folders", null, null, null, null, null, null);

                    int folderIdIndex = cursor.getColumnIndexOrThrow("_id");
                    int folderNameIndex = cursor.getColumnIndexOrThrow("content");

                    Utils.Log("labels in backup : " + cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            // Unlike notes, labels keep their backup _id, which is the id the
                            // merged notes' folder ids point to.
                            Label label = new Label(cursor.getInt(folderIdIndex),
                                    cursor.getString(folderNameIndex));
                            try {
                                // Each label is imported on its own try, so one failure is logged
                                // and the loop moves on to the next.
                                long result = mDbManager.importTag(label);
                                Utils.Log("imported tag: " + result);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.Log("tag import exception 1 : " + e.getMessage());
                            }

                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                } catch (Exception e) {
                    Utils.Log("tag import exception : " + e.getMessage());
                    e.printStackTrace();
                }

                sourceDb.close();

                // The downloaded copy is deleted after a completed merge. The replace path leaves
                // it in place.
                new File(path).delete();

                // Same completion signals as the replace path: RESULT_OK, the QUIT broadcast and a
                // success toast.
                setResult(RESULT_OK);
                sendBroadcast(new Intent("com.fenterex.notes.QUIT"));
                Toast.makeText(this, getString(R.string.import_successful), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            Utils.Log("tag import main exception : ");
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.import_failed) + " " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }

        // Runs for both success and failure, so a failed merge also closes the screen, only
        // without RESULT_OK and with the failure's toast.
        finish();
    }

    public String getDBPath() {
        // Opens the helper's database only to read its file path, then closes it.
        SQLiteDatabase destDB = mDbManager.getReadableDatabase();
        String path = destDB.getPath();
        destDB.close();
        return path;
    }

    public void getTempDBPath() {
        // Uses external cache storage when it is mounted and internal cache otherwise.
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            cacheDir = getExternalCacheDir();
        else
            cacheDir = getCacheDir();
        File temp = new File(cacheDir.getAbsolutePath() + "/" + "temp_dropbox");
        // File.delete on a directory that still holds files returns false, and the existing
        // directory is then reused as it is.
        if (temp.exists()) {
            temp.delete();
        }
        // mkdir returns false if the directory already exists, and the path is still used.
        temp.mkdir();
        // Restore writes here, and replace and merge read from here.
        mTempDBPath = temp.getAbsolutePath();
    }

    /**
     * checks for proper database structure
     */
    private boolean verifyDB(String database) {
        // Returns true only if the file opens and both the notes and folders tables can be
        // queried. Any exception, such as a missing table or a file that isn't a database, gives
        // false.
        boolean result = false;
        try {
            // openOrCreateDatabase creates an empty database for a missing path, which then fails
            // the notes query and gives false.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
            if (db.isOpen()) {
                Cursor c = db.rawQuery("select * from notes", null);

                // As a side effect, records the backup's note count in the shared mBackupCount
                // field.
                mBackupCount = c.getCount();
                c.close();
                String tagQuery = "select * from folders";
                // The folders query only proves the table exists, and its cursor is closed at
                // once.
                db.rawQuery(tagQuery, null).close();
                db.close();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void backToDropBox() {
        // An empty remote prefix puts the file at the app-folder root under the local database
        // file's name. Restore asks for "noteit", so the two only pair up when the database file
        // carries that name.
        new DropboxUploadTask(mDropBoxApi, "", new File(getDBPath())).execute();
    }

    private void restoreFromDropbox() {
        // Downloads the remote "noteit" into mTempDBPath/noteit.
        new DropboxDownloadTask(mDropBoxApi, "noteit", mTempDBPath).execute();
    }

    /**
     * Dropbox Oauth session initialization
     */
    private AndroidAuthSession buildSession() {
        // The app key pair identifies the app to Dropbox. The stored user tokens are what make the
        // session linked.
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY",
                "YOUR_DROPBOX_APP_KEY");

        AndroidAuthSession session;

        // With both stored tokens the session is linked at once. Otherwise it is unlinked and
        // login has to run.
        String[] stored = getKeys(this);
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }
        return session;
    }

    /**
     * Returns {key, secret} only when both are stored, and null if either is missing.
     */
    public static String[] getKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);

        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        }
        return null;
    }

    private void storeKeys(String key, String secret) {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACCESS_KEY_NAME, key);
        editor.putString(ACCESS_SECRET_NAME, secret);
        // commit writes synchronously, so a buildSession right after sees the new tokens.
        editor.commit();
    }

    private void clearKeys() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ACCESS_KEY_NAME);
        editor.remove(ACCESS_SECRET_NAME);
        // The cached display name is removed too, so the next login fetches the new account's
        // name.
        editor.remove(ACCOUNT_USER_NAME);
        editor.commit();
    }

    /**
     * Copies the stream to path in 1 KB chunks and overwrites any file already there. It doesn't
     * close the input stream, which is left to the caller. Errors are only printed, and the
     * verifyDB call that follows catches a partial or empty file.
     */
    private void convertStreamToFile(InputStream in, String path) {
        File destFile = null;
        if (in != null) {
            try {
                destFile = new File(path);
                FileOutputStream outputStream = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];
                int size = -1;
                while ((size = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, size);
                }
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Downloads a remote file to local storage, checks it, and returns the id of the dialog to
     * show next.
     */
    public class DropboxDownloadTask extends AsyncTask<Void, String, Integer> {

        private ProgressDialog mDialog;
        private DropboxAPI<?> mApi;
        private String mDestPath;
        private String mErrorMsg;
        private DropboxAPI.UploadRequest mRequest;
        private String mDbxPath;

        /**
         * The progress dialog is shown from the constructor, so the task must be created on the UI
         * thread.
         */
        public DropboxDownloadTask(DropboxAPI<?> api, String dbxPath, String destPath) {
            mApi = api;
            mDbxPath = dbxPath;
            mDestPath = destPath;

            mDialog = new ProgressDialog(DropboxBackupActivity.this);
            mDialog.setMessage(getString(R.string.download_progress));
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Runs off the UI thread. Network and server failures land in the catch blocks
                // below.
                DropboxAPI.DropboxInputStream fis = mApi.getFileStream(mDbxPath, "");
                if (fis != null) {
                    // The local name matches the remote name, which gives mTempDBPath/noteit for
                    // restore.
                    convertStreamToFile(fis, mDestPath + "/" + mDbxPath);
                    fis.close();
                    if (verifyDB(mDestPath + "/" + mDbxPath)) {

                        // Returning a dialog id lets onPostExecute show it on the UI thread with a
                        // single showDialog call.
                        return DIALOG_CONFIRM_RESTORE;
                    } else {
                        mMessage = getString(R.string.backup_corrupt);
                        return DIALOG_UNKNOWN_ERROR;
                    }
                } else {
                    mMessage = getString(R.string.backup_not_found);
                    return DIALOG_UNKNOWN_ERROR;
                }


            } catch (DropboxServerException e) {
                // Dropbox error, translated into the user's language
                mErrorMsg = e.body.userError;
                // Falls back to the server's raw error text when there is no user-facing message.
                if (mErrorMsg == null) {
                    mErrorMsg = e.body.error;
                }
            } catch (DropboxIOException e) {
                // A network error keeps the stored tokens, as in the upload task.
                mErrorMsg = "Network error.  Try again.";
            } catch (DropboxException e) {
                // Server and network errors are caught above, so any other Dropbox failure clears
                // the stored tokens and reports an authentication problem.
                clearKeys();
                e.printStackTrace();
                mErrorMsg = "This app wasn't authenticated properly.";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mErrorMsg = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                mErrorMsg = e.getMessage();
            }
            // Every failure path ends here with mErrorMsg moved into mMessage for the error
            // dialog.
            mMessage = mErrorMsg;
            return DIALOG_UNKNOWN_ERROR;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Updates the dialog text with the first value while the dialog is still visible.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // result is always DIALOG_CONFIRM_RESTORE or DIALOG_UNKNOWN_ERROR, both handled in
            // onCreateDialog. The error dialog is built anew, so it shows this task's mMessage.
            removeDialog(DIALOG_UNKNOWN_ERROR);
            showDialog(result);
        }
    }

    /**
     * Uploads one local file to Dropbox and reports the outcome as a toast.
     */
    public class DropboxUploadTask extends AsyncTask<Void, String, Boolean> {

        private DropboxAPI<?> mApi;
        private String mPath;
        private File mFile;

        private long mFileLen;
        private DropboxAPI.UploadRequest mRequest;

        private final ProgressDialog mDialog;

        private String mErrorMsg;

        public DropboxUploadTask(DropboxAPI<?> api, String dropboxPath, File file) {

            // The file length is read when the task is created, before the upload starts.
            mFileLen = file.length();

            mApi = api;
            mPath = dropboxPath;
            mFile = file;

            mDialog = new ProgressDialog(DropboxBackupActivity.this);

            // The dialog can't be cancelled, so it stays up until onPostExecute dismisses it.
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.dropbox_progress));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // overwrites any existing backup with the same name
                FileInputStream fis = new FileInputStream(mFile);
                // The remote path is mPath joined directly to the file name, with no separator
                // added.
                String path = mPath + mFile.getName();
                // An overwrite request replaces any remote file at the same path, so each backup
                // replaces the last one.
                mRequest = mApi.putFileOverwriteRequest(path, fis, mFile.length(), null);

                if (mRequest != null) {
                    // upload blocks until the transfer finishes or throws, so true means the whole
                    // file was sent.
                    mRequest.upload();
                    fis.close();
                    return true;
                }

            } catch (DropboxUnlinkedException e) {
                // tells the user and forces them to re-authenticate.
                clearKeys();
                // Clearing the keys means the next start builds an unlinked session and asks for
                // login again.
                mErrorMsg = "This app wasn't authenticated properly.";
            } catch (DropboxFileSizeException e) {
                // tells the user and don't retry the upload.
                mErrorMsg = "This file is too big to upload";
            } catch (DropboxPartialFileException e) {
                mErrorMsg = "Upload canceled";
            } catch (DropboxServerException e) {
                // Server-side exception; no special handling for any status.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized
                } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                    // Not allowed to access this
                } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                    // path not found
                } else {
                    // Something else
                }
                // This gets the Dropbox error, translated into the user's language
                mErrorMsg = e.body.userError;
                // The same fallback to the raw server error as in the download task.
                if (mErrorMsg == null) {
                    mErrorMsg = e.body.error;
                }
            } catch (DropboxIOException e) {
                // The subclass catches sit before DropboxException, so each one gets its own
                // message.
                mErrorMsg = "Network error.  Try again.";
            } catch (DropboxParseException e) {
                mErrorMsg = "Dropbox error.  Try again.";
            } catch (DropboxException e) {
                // Unknown error
                mErrorMsg = "Unknown error.  Try again.";
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after any caught failure or a null request, and onPostExecute turns it into
            // a failure toast.
            return false;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            String length = progress[0];
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.setMessage("Uploading attachments: " + length);
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Success and failure are both reported only as a short toast, with mErrorMsg appended
            // on failure.
            if (result) {
                Toast.makeText(DropboxBackupActivity.this, "Success", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DropboxBackupActivity.this, "Fail: " + mErrorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the account display name once and caches it in SharedPreferences for later launches.
     */
    public class DropBoxUserName extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Stays null if the call fails, so the label is left unchanged.
            String name = null;
            try {
                DropboxAPI.Account account = mDropBoxApi.accountInfo();
                name = account.displayName;
                // The name is saved before it is returned, so later launches skip the network
                // call.
                getSharedPreferences("sticky_prefs", MODE_PRIVATE)
                        .edit()
                        .putString(ACCOUNT_USER_NAME, account.displayName)
                        .commit();
            } catch (DropboxException e) {
                e.printStackTrace();
            }
            return name;
        }

        @Override
        protected void onPostExecute(String s) {
            // Only a non-empty name replaces the plain logout label.
            if (!TextUtils.isEmpty(s)) {
                mAuthorize.setText(s + " - " + getString(R.string.logout));
            }
            super.onPostExecute(s);
        }
    }

    public void loadAdMobInterstitial() {
        // The ad object is created and loaded on the UI thread whatever thread calls this.
        // onDestroy shows it once it has loaded.
        runOnUiThread(new Runnable() {
            public void run() {
                mInterstitial = new InterstitialAd(DropboxBackupActivity.this);
                mInterstitial.setAdUnitId(Utils.getInterstitialId(DropboxBackupActivity.this));
                // Load ads into Interstitial Ads
                AdRequest adRequestInterstitial = new AdRequest.Builder().build();
                mInterstitial.loadAd(adRequestInterstitial);
            }
        });
    }
}
