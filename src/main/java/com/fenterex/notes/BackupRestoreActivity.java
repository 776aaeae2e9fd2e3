/*
 * Copies the live notes database to and from one fixed file on external storage. onCreate resolves
 * that file and the DBManager. backUp creates the folders and copies the live file out. restore
 * first checks the backup by opening it read-only and querying both tables, then copies it over
 * the live file, broadcasts QUIT and finishes with RESULT_OK. Every outcome is reported with a
 * toast.
 */
package com.fenterex.notes;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.fenterex.notes.activity.BaseActivity;

import java.io.File;
import java.io.IOException;

/**
 * Backs the notes database up to Notes/backup/noteit on external storage, the file MainActivity
 * refreshes on exit and DBManager imports into a fresh database, and restores from it.
 */
public class BackupRestoreActivity extends BaseActivity implements View.OnClickListener {

    DBManager mDbManager;
    File mBackupFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_restore);
        mDbManager = DBManager.getIntance(this);
        // Resolved once in onCreate; backUp and restore both use this field, so restore looks
        // exactly where backUp wrote.
        mBackupFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "Notes/backup/" + DBManager.DATABASE_NAME);
        findViewById(R.id.backup).setOnClickListener(this);
        findViewById(R.id.restore).setOnClickListener(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backup:
                backUp();
                break;
            case R.id.restore:
                restore();
                break;
        }
    }

    private void backUp() {
        try {
            // The folders must exist before copyFile can create the file; folders that already
            // exist are left as they are.
            mBackupFile.getParentFile().mkdirs();
            Utils.copyFile(getDBPath(), mBackupFile.getAbsolutePath());
            Utils.showToast(this, R.string.sd_backup_done);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.sd_backup_failed) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void restore() {
        if (!mBackupFile.exists()) {
            Utils.showToast(this, R.string.sd_backup_not_found);
            return;
        }
        try {
            // A file without the notes and folders tables is refused, as the Dropbox restore does.
            SQLiteDatabase backup = SQLiteDatabase.openDatabase(mBackupFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            // Each query throws if its table is missing, and the catch below turns that into the
            // backup_corrupt toast. The cursors are closed at once because only the presence of
            // the tables matters.
            backup.rawQuery("select * from notes", null).close();
            backup.rawQuery("select * from folders", null).close();
            backup.close();
        } catch (Exception e) {
            Utils.showToast(this, R.string.backup_corrupt);
            return;
        }
        try {
            // Copied over the live database file, as the Dropbox Replace does.
            Utils.copyFile(mBackupFile.getAbsolutePath(), getDBPath());
            Utils.showToast(this, R.string.import_successful);
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.import_failed) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Reached after the copy succeeds or fails. A missing or refused backup returned earlier
        // and leaves this screen open without the broadcast.
        sendBroadcast(new Intent("com.fenterex.notes.QUIT"));
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Opens the database only to learn its file path and closes it again, so the copy runs while
     * this screen holds no open handle on that file.
     */
    private String getDBPath() {
        SQLiteDatabase db = mDbManager.getReadableDatabase();
        String path = db.getPath();
        db.close();
        return path;
    }
}
