/*
 * onCreate matches the "id" extra against the notes in mTrashList and shows that note's text on
 * its colour. A click then calls undeleteNote or deleteTrashNote before finishing with RESULT_OK.
 */
package com.fenterex.notes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import com.fenterex.notes.DBManager;
import com.fenterex.notes.MainActivity;
import com.fenterex.notes.Note;
import com.fenterex.notes.R;

/**
 * Shows a trashed note, the one in DBManager.mTrashList with the "id" extra, and restores it or
 * deletes it for good. Either way RESULT_OK tells TrashActivity to reload.
 */
public class TrashNoteViewActivity extends BaseActivity implements View.OnClickListener {

    DBManager mDBManager;
    Note mNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash_note_view);
        mDBManager = DBManager.getIntance(this);
        // A missing extra gives -1. The loop keeps the first note whose mNoteId matches.
        int id = getIntent().getIntExtra("id", -1);
        for (Note note : mDBManager.mTrashList) {
            if (note.mNoteId == id) {
                mNote = note;
                break;
            }
        }
        TextView body = (TextView) findViewById(R.id.body);
        body.setText(mNote.mContent);
        // mColorId indexes MainActivity.COLOR_PICK_BG, the same table the note colours use
        // elsewhere.
        body.setBackgroundColor(getResources().getColor(MainActivity.COLOR_PICK_BG[mNote.mColorId]));
        findViewById(R.id.restore).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.restore) {
            mDBManager.undeleteNote(mNote);
        } else {
            mDBManager.deleteTrashNote(mNote);
        }
        setResult(RESULT_OK);
        finish();
    }
}
