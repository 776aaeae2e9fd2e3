/*
 * An Android screen that logs the user in to Dropbox with OAuth2, uploads the app's SQLite
 * database file as a backup, and downloads it back to restore it. onResume takes the token from a
 * just-finished login or from the "sticky_prefs" preferences and builds one static DbxClientV2,
 * which getClient, loaduserName and the three AsyncTasks use. The Backup and Restore buttons open
 * confirmation dialogs. Backup runs DropboxUploadTask on the live database file. Restore runs
 * DropboxDownloadTask into a cache directory, checks the file, then offers Replace (copy the file
 * over the live one) or Merge (insert its notes and labels through DBManager). The error dialog
 * shows mMessage, so that field is set before the dialog is rebuilt.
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

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenterex.notes.DBManager;
import com.fenterex.notes.Label;
import com.fenterex.notes.MainActivity;
import com.fenterex.notes.Note;
import com.fenterex.notes.R;
import com.fenterex.notes.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

/*
 * Session - to keep track of valid keys
 * AppKeyPair - to specify the app's key and secret
 * AccessTokenPair - pair of keys returned by dropbox after user logs in
 */
public class NewDropboxBackupActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * mAuthorize switches between login and logout. mBackup and mRestore start the two flows and
     * are disabled on logout, and in onResume when no token is found.
     */
    Button mAuthorize, mBackup, mRestore;
    /**
     * Shared manager from DBManager.getIntance. Its database path is both the upload source and
     * the Replace target.
     */
    DBManager mDbManager;

    /**
     * Preference key in "sticky_prefs" for the OAuth2 token. onClick checks whether it is empty to
     * choose between login and logout.
     */
    final static public String ACCESS_TOKEN = "ACCESS_TOKEN";

    /**
     * Preference keys for the token pair that getKeys reads for buildSession. getKeys returns null
     * unless both are present, and clearKeys leaves them in place.
     */
    final static public String ACCESS_KEY_NAME = "ACCESS_KEY";
    final static public String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * Cached account display name. When it is present, loaduserName skips the account request.
     */
    final static public String ACCOUNT_USER_NAME = "USER_NAME";

    /**
     * Preference key holding the time in epoch milliseconds, written only after an upload
     * succeeds.
     */
    public final static String LAST_BACKUP = "LAST_BACKUP";
    /**
     * Access type passed to both AndroidAuthSession constructors in buildSession.
     */
    final static public Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

    ProgressDialog mDialog;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog. DropboxDownloadTask also returns
     * DIALOG_CONFIRM_RESTORE or DIALOG_UNKNOWN_ERROR as its result.
     */
    private static final int DIALOG_CONFIRM_RESTORE = 2;
    private static final int DIALOG_BACKUP_NOTFOUND = 5;
    private static final int DIALOG_UNKNOWN_ERROR = 6;
    private static final int DIALOG_CONFIRM_PROCEED = 9;
    private static final int DIALOG_CONFIRM_BACKUP = 10;
    private static final int DIALOG_INSERT_SDCARD = 3;
    // temp destination directory for backup & restore
    private String mTempDBPath = "";

    /**
     * Text for DIALOG_UNKNOWN_ERROR. onCreateDialog reads it only when it builds that dialog, so
     * each caller sets it and then calls removeDialog before showDialog.
     */
    String mMessage;
    /**
     * Row count of the notes table, set by verifyDB and startMerge.
     */
    int mBackupCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the window and the inflated
        // layout pick it up.
        setTheme(R.style.Theme_2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropboxbackup);
        init();
    }

    @Override
    protected void onDestroy() {
        // mInterstitial is assigned only in loadAdMobInterstitial, so it stays null here unless
        // that was called.
        if (mInterstitial != null) {
            if (mInterstitial.isLoaded()) {
                mInterstitial.show();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow closes the screen. The item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The framework calls this on the first showDialog for an id and then reuses the dialog it
     * built. Content that changes per call therefore needs removeDialog before showDialog, as done
     * for DIALOG_UNKNOWN_ERROR.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            // Shown after a downloaded backup passes verifyDB. Both Replace and Merge read the
            // same copy at mTempDBPath/noteit, which DropboxDownloadTask wrote there.
            case DIALOG_CONFIRM_RESTORE:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.confirm_restore_title);
                builder.setMessage(getString(R.string.confirm_restore_action));
                builder.setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startReplace();
                    }
                });
                builder.setNeutralButton(R.string.merge, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMerge(mTempDBPath + "/" + "noteit");
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                return (builder.create());

            // Confirming starts the download. Nothing on the local database changes until the user
            // picks Replace or Merge later.
            case DIALOG_CONFIRM_PROCEED:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_proceed);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreFromDropbox();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                return (builder.create());

            // The message is fixed when the dialog is built, which is why callers remove it first.
            case DIALOG_UNKNOWN_ERROR:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok, null);
                return (builder.create());

            // Confirming uploads the current local database file.
            case DIALOG_CONFIRM_BACKUP:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.confirm_backup_title);
                builder.setMessage(R.string.confirm_backup);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backToDropBox();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return (builder.create());
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called once from onCreate, so the buttons exist before onResume enables or disables them. It
     * also prepares mTempDBPath for restores.
     */
    void init() {
        mDbManager = DBManager.getIntance(this);
        mBackup = (Button) findViewById(R.id.backup);
        mRestore = (Button) findViewById(R.id.restore);
        mAuthorize = (Button) findViewById(R.id.authorize);
        mBackup.setTypeface(MainActivity.mTypeface);
        mRestore.setTypeface(MainActivity.mTypeface);
        mAuthorize.setTypeface(MainActivity.mTypeface);
        mAuthorize.setOnClickListener(this);
        mBackup.setOnClickListener(this);
        mRestore.setOnClickListener(this);
        getTempDBPath();
    }

    private void setTheme(SharedPreferences prefs) {
        setTheme(R.style.Theme_2);
        setTheme(R.style.PreferenceScreen);
    }

    /**
     * Uses the cached name when there is one. Otherwise it shows a plain logout label and asks
     * Dropbox for the account in the background, and GetCurrentAccountTask later sets the full
     * label and caches the name. It needs sDbxClient, so onResume calls it right after
     * initDropBoxClient.
     */
    private void loaduserName() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        String userName = prefs.getString(ACCOUNT_USER_NAME, null);
        if (!TextUtils.isEmpty(userName)) {
            mAuthorize.setText(userName + " - " + getString(R.string.logout));
        } else {
            mAuthorize.setText(R.string.logout);
            new GetCurrentAccountTask(sDbxClient).execute();
        }
    }

    /**
     * Backup and Restore only open confirmations here. Authorize logs in when no token is stored
     * and logs out when one is.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backup:
                showDialog(DIALOG_CONFIRM_BACKUP);
                break;
            case R.id.restore:
                showDialog(DIALOG_CONFIRM_PROCEED);
                break;
            case R.id.authorize:
                if (TextUtils.isEmpty(getKey(ACCESS_TOKEN))) {
                    reqAuthToDropbox();
                } else {
                    // Logout removes the token, the cached name and the client, and the login's
                    // result that Auth.getOAuth2Token keeps for the process, so the next resume
                    // disables backup and restore and a later login builds a client for its token.
                    clearKeys();
                    sDbxClient = null;
                    AuthActivity.result = null;
                    mAuthorize.setText(R.string.login);
                    mRestore.setEnabled(false);
                    mBackup.setEnabled(false);
                }
                break;
        }
    }

    /**
     * Opens the Dropbox OAuth2 flow in another activity. When the user returns, onResume reads the
     * result through Auth.getOAuth2Token.
     */
    private void reqAuthToDropbox() {
        Auth.startOAuth2Authentication(NewDropboxBackupActivity.this, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * For example, on the first login Auth returns a token, which is saved, a client is built and
     * both buttons are enabled. On a later launch Auth has nothing, so the stored token is used
     * instead. With neither, both buttons are disabled.
     */
    @Override
    protected void onResume() {
        // A non-empty value means a login has finished in this process, which Auth keeps until
        // logout clears it. It is saved so later launches can use the stored token.
        String accessToken = Auth.getOAuth2Token();
        if (!TextUtils.isEmpty(accessToken)) {
            storeKeys(ACCESS_TOKEN, accessToken);
            initDropBoxClient(accessToken);
            loaduserName();
            mBackup.setEnabled(true);
            mRestore.setEnabled(true);
        } else {
            String oauth2AccessToken = getKey(ACCESS_TOKEN);
            if (!TextUtils.isEmpty(oauth2AccessToken)) {
                initDropBoxClient(oauth2AccessToken);
                loaduserName();
            } else {
                mBackup.setEnabled(false);
                mRestore.setEnabled(false);
            }
        }
        super.onResume();
    }

    /**
     * Checks the downloaded file before overwriting anything. If it fails verifyDB, the
     * corrupt-backup message is shown and the local file is left as is.
     */
    private void startReplace() {
        SQLiteDatabase db = mDbManager.getReadableDatabase();
        // The path is taken before close because only the File is needed afterwards.
        File file = new File(db.getPath());
        // The shared connection is closed, so the copy below doesn't replace a file it has open.
        db.close();
        if (verifyDB(mTempDBPath + "/" + "noteit")) {
            try {
                Utils.copyFile(mTempDBPath + "/" + "noteit", file.getAbsolutePath());
                Toast.makeText(this, getString(R.string.import_successful), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(NewDropboxBackupActivity.this, "IOException during restore " + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                // On a copy error the activity stays open with the restore dialog still up, so the
                // user can choose again.
                return;
            }
            dismissDialog(DIALOG_CONFIRM_RESTORE);
            // The QUIT broadcast comes after a successful copy, so other screens close instead of
            // keeping data read from the old file.
            sendBroadcast((new Intent("com.fenterex.notes.QUIT")));
            setResult(RESULT_OK);
            finish();
        } else {
            mMessage = getString(R.string.backup_corrupt);
            removeDialog(DIALOG_UNKNOWN_ERROR);
            showDialog(DIALOG_UNKNOWN_ERROR);
        }
    }

    /**
     * Adds every row of the backup's notes table to the local database as a new note, then imports
     * its folders table as labels. Failures in the notes pass or in opening the file jump to the
     * outer catch. The activity finishes in every case.
     */
    private void startMerge(String dbPath) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            if (db.isOpen()) {
                //first copy notes, make sure new ids are generated for each notes
                Cursor cursor = db.rawQuery("select * from notes", null);
                mBackupCount = cursor.getCount();
                // Only checks that the column exists. A missing column throws, which the outer
                // catch reports as an import failure.
                cursor.getColumnIndexOrThrow("_id");
                int contentIndex = cursor.getColumnIndexOrThrow("content");
                // mFolderId is filled from the customiconfilename column, while mTagIds comes from
                // the folderid column below.
                int folderIdIndex = cursor.getColumnIndexOrThrow("customiconfilename");
                int lastMIndex = cursor.getColumnIndexOrThrow("lastmodified");
                int reminderIndex = cursor.getColumnIndexOrThrow("remindertime");
                int reminderEnabledIndex = cursor.getColumnIndexOrThrow("reminderenabled");
                int noteColorIndex = cursor.getColumnIndexOrThrow("colorid");
                int createTimeIndex = cursor.getColumnIndexOrThrow("createdtime");
                // Label ids and the lock are copied as the Replace import copies them.
                int labelsIndex = cursor.getColumnIndex("folderid");
                int lockedIndex = cursor.getColumnIndex("locked");

                Random r = new Random(System.currentTimeMillis());
                long newId;
                if (cursor.moveToFirst()) {
                    do {
                        Note note = new Note();
                        // The time plus a random long is cast to int, which keeps the low 32 bits.
                        // For example, 0x1_00000005 becomes 5.
                        newId = (System.currentTimeMillis() + r.nextLong());
                        note.mNoteId = (int) newId;
                        note.mContent = cursor.getString(contentIndex);
                        note.mFolderId = cursor.getInt(folderIdIndex);
                        note.mLastModified = cursor.getLong(lastMIndex);
                        note.mReminderTime = cursor.getLong(reminderIndex);
                        note.mReminderEnabled = cursor.getInt(reminderEnabledIndex);
                        note.mColorId = cursor.getInt(noteColorIndex);
                        note.mCreatedTime = cursor.getLong(createTimeIndex);
                        if (labelsIndex != -1)
                            note.mTagIds = DBManager.splitIds(cursor.getString(labelsIndex));
                        if (lockedIndex != -1)
                            note.mLocked = cursor.getInt(lockedIndex) == 1;
                        // Each row is inserted as it is read, so notes added before a later
                        // exception stay in the local database.
                        mDbManager.addNote(note);

                    } while (cursor.moveToNext());
                }
                cursor.close();

                // label import failures must not abort the merge
                try {
                    cursor = db.query("folders", null, null, null, null, null, null);
                    int idIndex = cursor.getColumnIndexOrThrow("_id");
                    int nameIndex = cursor.getColumnIndexOrThrow("content");
                    Utils.Log("labels in backup : " + cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            // The label keeps the backup's id and name. The inner catch lets one
                            // failing label skip without stopping the rest.
                            Label label = new Label(cursor.getInt(idIndex), cursor.getString(nameIndex));
                            try {
                                Utils.Log("imported tag: " + mDbManager.importTag(label));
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

                // The temp copy is closed and deleted only after both passes. QUIT then tells
                // other screens to close, since the local data has changed.
                db.close();
                //delete the temp database
                File file = new File(dbPath);
                file.delete();
                setResult(RESULT_OK);
                sendBroadcast((new Intent("com.fenterex.notes.QUIT")));
                Toast.makeText(NewDropboxBackupActivity.this, getString(R.string.import_successful), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (db != null && db.isOpen()) db.close();
            Toast.makeText(NewDropboxBackupActivity.this, getString(R.string.import_failed) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Opens the shared database only to read its file path and closes it again.
     */
    public String getDBPath() {
        SQLiteDatabase db = mDbManager.getReadableDatabase();
        String path = db.getPath();
        db.close();
        return path;
    }

    /**
     * Uses cache/temp_dropbox as the download target. File.delete removes only a file or an empty
     * directory, and mkdir leaves an existing directory in place, so the path is a directory
     * either way.
     */
    public void getTempDBPath() {
        Environment.getExternalStorageState();

        File cacheDir = getCacheDir();
        File file = new File(cacheDir.getAbsolutePath() + "/temp_dropbox");
        if (file.exists()) {
            file.delete();
        }
        file.mkdir();
        mTempDBPath = file.getAbsolutePath();

    }

    /**
     * A file counts as valid when both the notes and folders tables can be queried. Any exception,
     * such as a missing table in the empty file that openOrCreateDatabase creates for a missing
     * path, gives false.
     */
    private boolean verifyDB(String path) {
        boolean isValidDB = false;
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
            if (db.isOpen()) {
                Cursor cursor = db.rawQuery("select * from notes", null);
                mBackupCount = cursor.getCount();
                cursor.close();
                cursor = db.rawQuery("select * from folders", null);
                cursor.close();
                db.close();
                isValidDB = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidDB;
    }

    /**
     * With an empty remote folder, the upload path is "/" plus the local file name. getClient
     * throws if no client has been built.
     */
    private void backToDropBox() {
        //upload local db to dropbox
        new DropboxUploadTask(getClient(), "", new File(getDBPath())).execute();
    }

    /**
     * Looks for a root entry named exactly "noteit" and writes it to mTempDBPath/noteit, the path
     * the restore dialog reads.
     */
    private void restoreFromDropbox() {
        //restore dropbox db to local
        new DropboxDownloadTask(getClient(), "noteit", mTempDBPath).execute();
    }

    /**
     * Builds a session from the app key pair, adding the stored token pair only when getKeys finds
     * both halves.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_KEY");
        AndroidAuthSession session;
        String[] stored = getKeys(NewDropboxBackupActivity.this);
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }
        return session;
    }

    /**
     * Returns {key, secret} only when both are stored, and null otherwise.
     */
    public static String[] getKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * commit writes synchronously, so the value can be read back as soon as this returns.
     */
    private void storeKeys(String key, String value) {
        // Save to SharedPreferences
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Removes only the token and the cached name, so the next login fetches and caches a name
     * again.
     */
    private void clearKeys() {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(ACCESS_TOKEN);
        edit.remove(ACCOUNT_USER_NAME);
        edit.commit();
    }

    /**
     * Returns "" for a missing key, which the TextUtils.isEmpty checks treat as logged out.
     */
    private String getKey(String key) {
        SharedPreferences prefs = getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. A null stream writes nothing,
     * I/O errors are only printed, and the input stream is left open for the caller.
     */
    private void convertStreamToFile(InputStream is, String outPath) {
        if (is != null) {
            try {
                FileOutputStream outStream = new FileOutputStream(new File(outPath));
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    outStream.write(buf, 0, len);
                }
                outStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The ad is created and loaded on the UI thread. onDestroy shows it if loading has finished by
     * then.
     */
    public void loadAdMobInterstitial() {
        runOnUiThread(new Runnable() {
            public void run() {
                mInterstitial = new InterstitialAd(NewDropboxBackupActivity.this);
                mInterstitial.setAdUnitId(Utils.getInterstitialId(NewDropboxBackupActivity.this));
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mInterstitial.loadAd(adRequest);
            }
        });
    }

    /**
     * Static, so it outlives each activity instance. It is set by initDropBoxClient, set to null
     * on logout, and read by getClient and loaduserName.
     */
    private static DbxClientV2 sDbxClient;

    private void initDropBoxClient(String accessToken) {
        // The client is built once per login. Later calls keep the existing client until logout
        // drops it.
        if (sDbxClient == null) {
            // The request config uses OkHttp3 for HTTP. The client sends the given token with each
            // request.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    private InterstitialAd mInterstitial;

    /**
     * The constructor shows a progress dialog on the calling thread, so the task must be created
     * on the UI thread. The background step returns a dialog id, and onPostExecute shows that
     * dialog.
     */
    public class DropboxDownloadTask extends AsyncTask<Void, String, Integer> {
        private final DbxClientV2 mDbxClient;
        private ProgressDialog mDialog;
        private String mDbxPath;
        private String mErrorMsg;
        private String mDestPath;

        public DropboxDownloadTask(DbxClientV2 client, String dbxPath, String destPath) {
            mDbxClient = client;
            mDbxPath = dbxPath;
            mDestPath = destPath;
            mDialog = new ProgressDialog(NewDropboxBackupActivity.this);
            mDialog.setMessage(getString(R.string.download_progress));
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Utils.Log("abt to download");
                // Only the entries in this first listFolder result of the root are searched for
                // the backup.
                ListFolderResult listFolderResult = mDbxClient.files().listFolder("");
                List<Metadata> entries = listFolderResult.getEntries();
                Metadata backupEntry = null;
                for (Metadata data : entries) {
                    Utils.Log("file name : " + data.getName());
                    // The match is an exact, case-sensitive equals on the entry name.
                    if(mDbxPath.equals(data.getName())){
                        backupEntry = data;
                        break;
                    }
                }
                if(backupEntry != null) {
                    // The file is written to mDestPath/mDbxPath, the same path verifyDB checks
                    // next.
                    File outFile = new File(mDestPath, mDbxPath);
                    FileOutputStream outStream = new FileOutputStream(outFile);
                    mDbxClient.files().download(backupEntry.getPathLower()).download(outStream);
                    outStream.close();
                    //make sure it is a valid db
                    if (verifyDB(mDestPath + "/" + mDbxPath)) {
                        return DIALOG_CONFIRM_RESTORE;
                    } else {
                        // mMessage is set on the worker thread and read on the UI thread when
                        // onPostExecute rebuilds the error dialog.
                        mMessage = getString(R.string.backup_corrupt);
                        return DIALOG_UNKNOWN_ERROR;
                    }
                } else {
                    // This falls through to the final return, so a missing backup also shows
                    // DIALOG_UNKNOWN_ERROR with this message.
                    mMessage = getString(R.string.backup_not_found_generic);
                }
            } catch (DbxException e) {
                mMessage = mErrorMsg = e.getMessage();
            } catch (IOException e) {
                mMessage = mErrorMsg = e.getMessage();
            }
            return DIALOG_UNKNOWN_ERROR;
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.setMessage(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // result is always one of the dialog ids handled in onCreateDialog. The error dialog is
            // built anew, so it shows this task's mMessage.
            removeDialog(DIALOG_UNKNOWN_ERROR);
            showDialog(result);
        }
    }

    /**
     * Deletes any remote file of the same name, then uploads the local file with OVERWRITE. The
     * progress dialog can't be cancelled, so the user waits for the result.
     */
    class DropboxUploadTask extends AsyncTask<Void, String, Boolean> {
        private final ProgressDialog mDialog;
        private final DbxClientV2 mDbxClient;
        private String mErrorMsg, mPath;
        private File mFile;

        public DropboxUploadTask(DbxClientV2 client, String path, File file) {
            mDbxClient = client;
            mPath = path;
            mFile = file;
            mDialog = new ProgressDialog(NewDropboxBackupActivity.this);
            mDialog.setCancelable(false);
            mDialog.setMessage(getString(R.string.dropbox_progress));
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isOk = false;
            File file = mFile;
            Utils.Log(file.getAbsolutePath() + "");
            if (file != null) {
                String path = mPath;
                FileInputStream fis;
                String name = file.getName();
                try {
                    // A delete failure, such as no earlier backup on the first run, is only
                    // printed, and the upload still runs.
                    mDbxClient.files().delete(path + "/" + name);
                } catch (DeleteErrorException e) {
                    e.printStackTrace();
                } catch (DbxException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    fis = new FileInputStream(file);
                    // isOk becomes true only after uploadAndFinish returns. A failure leaves it
                    // false and keeps the message for the toast.
                    mDbxClient.files().uploadBuilder(path + "/" + name)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(fis);
                    isOk = true;
                    fis.close();
                } catch (DbxException | IOException e) {
                    mErrorMsg = e.getMessage();
                    Utils.Log("exception - " + mErrorMsg);
                }
            }
            return isOk;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            String file = progress[0];
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.setMessage("Uploading attachments: " + file);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Only a successful upload records LAST_BACKUP. A failure shows mErrorMsg instead.
            if (result) {
                SharedPreferences prefs = getSharedPreferences(
                        "sticky_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong(LAST_BACKUP, System.currentTimeMillis());
                edit.commit();
                Toast.makeText(NewDropboxBackupActivity.this, "Success", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(NewDropboxBackupActivity.this, "Fail: " + mErrorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the logged-in account in the background. A DbxException yields null, and
     * onPostExecute then leaves the button text and the cache unchanged.
     */
    class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {
        private final DbxClientV2 mDbxClient;
        private Exception mException;

        GetCurrentAccountTask(DbxClientV2 dbxClient) {
            mDbxClient = dbxClient;
        }

        @Override
        protected void onPostExecute(FullAccount account) {
            super.onPostExecute(account);
            if (account == null) {
                return;
            }
            // The display name goes on the button and is cached, so loaduserName skips this
            // request next time.
            String userName = account.getName().getDisplayName();
            mAuthorize.setText(userName + " - " + getString(R.string.logout));
            storeKeys(ACCOUNT_USER_NAME, userName);
        }

        @Override
        protected FullAccount doInBackground(Void... params) {
            try {
                return mDbxClient.users().getCurrentAccount();
            } catch (DbxException e) {
                mException = e;
            }

            return null;
        }
    }

    /**
     * Throws IllegalStateException until initDropBoxClient has run, and again after logout sets
     * the client to null.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
}
