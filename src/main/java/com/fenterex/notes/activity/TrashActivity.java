/*
 * Shows the notes held in the trash as a grid and opens a detail screen when a cell is tapped.
 * onCreate applies the theme before the superclass call, then init wires the grid and starts
 * Loader, an AsyncTask that fetches the trashed list off the main thread and hands it to a fresh
 * NoteAdapter. The fetched list is also stored on the DBManager instance as its trash list, so the
 * manager and this screen share one list object. A RESULT_OK from the detail screen triggers a
 * fresh load.
 */
package com.fenterex.notes.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenterex.notes.DBManager;
import com.fenterex.notes.MainActivity;
import com.fenterex.notes.Note;
import com.fenterex.notes.R;

import java.util.ArrayList;

public class TrashActivity extends AppCompatActivity {

    /**
     * Request code given to startActivityForResult so onActivityResult can recognise the detail
     * screen's result.
     */
    public static final int ACTIVITY_NOTE_VIEW = 100;
    DBManager mDBManager;

    GridView mGridView;
    NoteAdapter mAdapter;
    ArrayList<Note> mTrashNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views are
        // inflated with the default theme.
        setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);
        init();
    }

    private void init(){
        mDBManager = DBManager.getIntance(this);
        mGridView = (GridView) findViewById(R.id.grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent viewNoteActivity = new Intent(TrashActivity.this,TrashNoteViewActivity.class);
                // The cell's tag holds the note id set in getView, so the int cast relies on every
                // cell having been bound by NoteAdapter.
                viewNoteActivity.putExtra("id", (int) view.getTag());
                startActivityForResult(viewNoteActivity, ACTIVITY_NOTE_VIEW);
            }
        });
        loadTrash();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadTrash(){
        //use async task to load notes from the trash
        Loader loader = new Loader();
        loader.execute();
    }

    private void setTheme() {
        // the stored theme is read, but a single style is always applied
        getSharedPreferences("sticky_prefs", MODE_PRIVATE).getInt("theme", 0);
        setTheme(R.style.Theme_2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_NOTE_VIEW && resultCode == RESULT_OK) {
            loadTrash();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class Loader extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread and touches only data fields; views are updated later in
            // onPostExecute on the main thread.
            mTrashNotes = mDBManager.loadTrash();
            mDBManager.mTrashList = mTrashNotes;
            return null;
        }

        protected void onPostExecute(Void result){
            // A new adapter is built on every load, so a reload after returning from the detail
            // screen replaces the whole grid contents.
            mAdapter = new NoteAdapter();
            mAdapter.mLocalList = mTrashNotes;
            mGridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    class NoteAdapter extends BaseAdapter{

        ArrayList<Note> mLocalList;

        @Override
        public int getCount() {
            // Returns 0 while no list has been set, so the grid shows empty until loading
            // finishes.
            return mLocalList==null?0:mLocalList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLocalList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Note note = mLocalList.get(position);

            if (convertView == null) {
                // Recycled cells are reused as they are, and every field below is rebound so
                // nothing from a previous note remains.
                convertView = getLayoutInflater().inflate(R.layout.note, null);
            }

            convertView.setTag(note.mNoteId);

            TextView text = (TextView) convertView.findViewById(R.id.body);
            text.setMaxLines(3);
            text.setText(note.mContent);

            View reminderIndicator = convertView.findViewById(R.id.reminder_indicator);
            // INVISIBLE rather than GONE keeps each cell the same layout whether or not a reminder
            // is set.
            if (note.mReminderEnabled.intValue() == 1) {
                reminderIndicator.setVisibility(View.VISIBLE);
            } else {
                reminderIndicator.setVisibility(View.INVISIBLE);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            int colorId = note.mColorId;
            // colorId indexes the shared drawable table directly, so it must be a valid index of
            // COLOR_PICK_BG_DRAW; for example, 0 picks its first background.
            image.setBackgroundResource(MainActivity.COLOR_PICK_BG_DRAW[colorId]);

            return convertView;
        }

    }

}
