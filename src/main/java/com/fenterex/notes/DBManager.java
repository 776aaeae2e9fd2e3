/*
 * Keeps the notes, trashed notes and labels of a notes app in one SQLite database, and mirrors
 * them in shared in-memory lists. A single instance from getIntance owns the helper. onCreate
 * builds three tables and can import rows from a backup file on external storage, while onUpgrade
 * adds columns one statement at a time. Reads and writes run in synchronized blocks on mLock,
 * update mNotesList, mLockedList or mTagsList next to the rows, re-sort through sortNotes, and
 * send broadcast intents so screens can refresh. The label ids of a note are stored as one
 * pipe-terminated string, built by joinIds and parsed by splitIds.
 */
package com.fenterex.notes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Pattern;

public class DBManager extends SQLiteOpenHelper {
	/**
	 * Also the file name that onCreate looks for under Notes/backup on external storage when it
	 * imports a backup.
	 */
	public static final String DATABASE_NAME = "noteit";
	public static final String TABLE_NOTES 	= "notes";
	/**
	 * onCreate gives the trash table the same columns as the notes table, so importBackup and
	 * deleteNote can move rows between them column for column.
	 */
	public static final String TABLE_TRASH 	= "trash";
	public static final String TABLE_FOLDERS = "folders";
	
	/**
	 * "_id" is the primary key of all three tables. In notes and trash it is a plain INTEGER
	 * PRIMARY KEY, so an insert without it gets a new rowid from SQLite.
	 */
	public static final String COLUMN_NOTE_ID 	= "_id";
	public static final String COLUMN_NOTE_CONTENT = "content";
	/**
	 * Times are milliseconds from System.currentTimeMillis(). On a Note, a value of -1 tells
	 * addNote to use the current time instead.
	 */
	public static final String COLUMN_NOTE_MODIFIED = "lastmodified"; //LONG
	public static final String COLUMN_NOTE_CREATED = "createdtime"; //LONG
	public static final String COLUMN_NOTE_REMINDER_TIME = "remindertime"; //LONG
	/**
	 * A value of 1 means the reminder is on; updateReminders tests for exactly 1, and
	 * disableReminder writes 0.
	 */
	public static final String COLUMN_NOTE_REMINDER_ENABLED = "reminderenabled"; //INTEGER
	public static final String COLUMN_NOTE_COLOR_ID = "colorid"; //INTEGER
	/**
	 * Written from a boolean through ContentValues and read back with getInt, where only a value
	 * of 1 makes Note.mLocked true.
	 */
	public static final String COLUMN_NOTE_LOCKED = "locked";
	
	/**
	 * Holds the pipe-joined list of label ids (for example "3|7|"), which splitIds turns into
	 * Note.mTagIds. The labels themselves are rows of the folders table.
	 */
	public static final String COLUMN_REAL_FOLDER_ID	= "folderid";
	
	/**
	 * Uses the same column name, "content", as the note text. In the folders table it holds the
	 * label name.
	 */
	public static final String COLUMN_FOLDER_NAME = "content";
	/**
	 * Declared INTEGER in onCreate, and copied to and from Note.mFolderId.
	 */
	public static final String COLUMN_FOLDER_ID = "customiconfilename";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to decide whether
	 * onCreate or onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 1;
    
    /**
     * LOADED is sent by loadNotes, and by updateReminders when it turned a reminder off. ADDED is
     * sent by addNote, updateNote and undeleteNote. DELETED is sent by deleteNote. CHANGED is not
     * sent by any method in this class.
     */
    public static final String ACTION_NOTES_LOADED = "com.gs.note.NOTES_LOADED";
    public static final String ACTION_NOTES_CHANGED = "com.gs.note.NOTES_CHANGED";
    public static final String ACTION_NOTES_DELETED = "com.gs.note.NOTES_DELETED";
    public static final String ACTION_NOTES_ADDED = "com.gs.note.NOTES_ADDED";
    
	/**
	 * Unlocked notes, in the order set by the sort preference. flush sets this to null, so most
	 * methods check for null before they use it.
	 */
	public ArrayList<Note> mNotesList = new ArrayList<Note>();
	/**
	 * Notes whose locked flag is set. loadNotes and addNote put them here instead of into
	 * mNotesList.
	 */
	public ArrayList<Note> mLockedList = new ArrayList<Note>();
	/**
	 * Only deleteTrashNote removes entries from this list. loadTrash returns a new list and does
	 * not fill this one.
	 */
	public ArrayList<Note> mTrashList = new ArrayList<Note>();
	/**
	 * Labels read from the folders table, kept sorted by name with TagComparator.
	 */
	public ArrayList<Label> mTagsList = new ArrayList<Label>();
	
	/**
	 * Used to read the sort preference and to send broadcasts. It is null after flush until
	 * getIntance sets it again.
	 */
	private Context mContext;
	/**
	 * The shared instance. flush clears it, so the next getIntance call builds a fresh helper.
	 */
	static DBManager mDBManager;
	/**
	 * Guards both the shared lists and each open/close cycle of the database. Java monitors are
	 * reentrant, so methods that call each other while holding it do not deadlock.
	 */
	private Object mLock = new Object();
	
	private DBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	/**
	 * This constructor leaves mContext null.
	 */
	private DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * The instance is created on the first call. Later calls ignore their context unless mContext
	 * has become null. The method is not synchronized itself.
	 */
	public static DBManager getIntance(Context context) {
		if (mDBManager == null) {
			mDBManager = new DBManager(context);
		}
		
		if (mDBManager.mNotesList == null) {
			mDBManager.mNotesList = new ArrayList<Note>();
		}
		
		if (mDBManager.mContext == null) {
			mDBManager.mContext = context;
		}
		return mDBManager;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NOTES + "(" 
                  + COLUMN_NOTE_ID + " INTEGER PRIMARY KEY,"
                  + COLUMN_NOTE_CONTENT + " TEXT,"
                  + COLUMN_REAL_FOLDER_ID + " TEXT,"
                  + COLUMN_NOTE_MODIFIED + " LONG,"
                  + COLUMN_NOTE_CREATED + " LONG,"
                  + COLUMN_NOTE_REMINDER_TIME + " LONG,"
                  + COLUMN_NOTE_REMINDER_ENABLED + " INTEGER,"
                  + COLUMN_NOTE_COLOR_ID + " INTEGER,"
                  + COLUMN_NOTE_LOCKED + " INTEGER,"
                  + COLUMN_FOLDER_ID + " INTEGER )"
                  );

		db.execSQL("create table " + TABLE_TRASH + "(" 
                + COLUMN_NOTE_ID + " INTEGER PRIMARY KEY,"
                + COLUMN_NOTE_CONTENT + " TEXT,"
                + COLUMN_REAL_FOLDER_ID + " TEXT,"
                + COLUMN_NOTE_MODIFIED + " LONG,"
                + COLUMN_NOTE_CREATED + " LONG,"
                + COLUMN_NOTE_REMINDER_TIME + " LONG,"
                + COLUMN_NOTE_REMINDER_ENABLED + " INTEGER,"
                + COLUMN_NOTE_COLOR_ID + " INTEGER,"
                + COLUMN_NOTE_LOCKED + " INTEGER,"
                + COLUMN_FOLDER_ID + " INTEGER )"
                );

		// The folders table uses AUTOINCREMENT, which addTag relies on when it reads back the
		// highest _id as the id of the new label.
		db.execSQL("create table " + TABLE_FOLDERS + "(" 
                  + COLUMN_NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"   
		          + COLUMN_FOLDER_NAME + " TEXT )"
		          );
		
		// The backup is read only when external storage reports MEDIA_MOUNTED and the file exists.
		// Any exception is printed, and the new empty tables stay as they are.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Notes/backup/" + DATABASE_NAME);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if(file.exists()) {
	            try
				{
					// Opened read-only. importBackup closes it on both its success path and its
					// failure path.
					SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
					importBackup(oldDb, db);
				} catch(Exception e) {
					e.printStackTrace();
				}
	        }	
		}
	}
	
	/**
	 * Imports any previous backups from the old DB.
	 * @param oldDb Database to read from.
	 * @param db Database to write to.
	 */
	public void importBackup(SQLiteDatabase oldDb, SQLiteDatabase db) {
		try {
            // The ids are copied explicitly, so the DESC order of this query does not change which
            // id each row ends up with.
            Cursor cursor = oldDb.query(TABLE_NOTES, null,
            		null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
 
            // These columns are required. If the backup lacks one, the exception goes to the outer
            // catch, and the trash and folders are not imported.
            int showIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
            int contentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
            int showFolderIdIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
            int modifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
            int showAlarmIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
            int showAlarmEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
            int colorIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
            int createIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
            // These two columns are optional: getColumnIndex returns -1 when a column is absent,
            // and the puts below are then skipped, so the new columns stay null.
            int folderIdx = cursor.getColumnIndex(COLUMN_REAL_FOLDER_ID);
            int lockIndex =  cursor.getColumnIndex(COLUMN_NOTE_LOCKED);
            
            Log.d("987", " note count: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_NOTE_ID, cursor.getInt(showIdIndex));
                    values.put(COLUMN_NOTE_CONTENT, cursor.getString(contentIndex));
                    values.put(COLUMN_FOLDER_ID, cursor.getInt(showFolderIdIndex));
                    values.put(COLUMN_NOTE_MODIFIED, cursor.getLong(modifiedIndex));
                    values.put(COLUMN_NOTE_REMINDER_TIME, cursor.getLong(showAlarmIndex));
                    values.put(COLUMN_NOTE_REMINDER_ENABLED, cursor.getInt(showAlarmEnabledIndex));
                    values.put(COLUMN_NOTE_COLOR_ID, cursor.getInt(colorIndex));
                    values.put(COLUMN_NOTE_CREATED, cursor.getLong(createIndex));
                    
                    if (folderIdx != -1)
                    	values.put(COLUMN_REAL_FOLDER_ID, cursor.getString(folderIdx));
                    
                    if (lockIndex != -1)
                    	values.put(COLUMN_NOTE_LOCKED, cursor.getString(lockIndex));
        
                    	
                    // Each insert gets its own try, so one bad row does not stop the loop.
                    // SQLiteDatabase.insert reports most errors, such as a duplicate _id, by
                    // returning -1 instead of throwing.
                    try {
                    	db.insert(TABLE_NOTES, null, values);	
                    } catch(Exception e) {
                    	e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            try {
                cursor = oldDb.query(TABLE_TRASH, null,
                		null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
     
                showIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
                contentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
                showFolderIdIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
                modifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
                showAlarmIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
                showAlarmEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
                colorIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
                createIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
                folderIdx = cursor.getColumnIndex(COLUMN_REAL_FOLDER_ID);
                lockIndex =  cursor.getColumnIndex(COLUMN_NOTE_LOCKED);
                
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_NOTE_ID, cursor.getInt(showIdIndex));
                        values.put(COLUMN_NOTE_CONTENT, cursor.getString(contentIndex));
                        values.put(COLUMN_FOLDER_ID, cursor.getInt(showFolderIdIndex));
                        values.put(COLUMN_NOTE_MODIFIED, cursor.getLong(modifiedIndex));
                        values.put(COLUMN_NOTE_REMINDER_TIME, cursor.getLong(showAlarmIndex));
                        values.put(COLUMN_NOTE_REMINDER_ENABLED, cursor.getInt(showAlarmEnabledIndex));
                        values.put(COLUMN_NOTE_COLOR_ID, cursor.getInt(colorIndex));
                        values.put(COLUMN_NOTE_CREATED, cursor.getLong(createIndex));
                        if (folderIdx != -1)
                        	values.put(COLUMN_REAL_FOLDER_ID, cursor.getString(folderIdx));
                        
                        if (lockIndex != -1)
                        	values.put(COLUMN_NOTE_LOCKED, cursor.getString(lockIndex));
                    	
            
                        try {
                        	db.insert(TABLE_TRASH, null, values);
                    	} catch(Exception e) {
                    		e.printStackTrace();
                    	}
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch(Exception e) {
            	Utils.Log(e.getMessage());
            	e.printStackTrace();
            }
            // Folder rows carry only an id and the "content" name column.
            try {
                cursor = oldDb.query(TABLE_FOLDERS, null,
                		null, null, null, null, null);
     
                showIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
                contentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_NOTE_ID, cursor.getInt(showIdIndex));
                        values.put(COLUMN_NOTE_CONTENT, cursor.getString(contentIndex));
            
                        try {
                        	db.insert(TABLE_FOLDERS, null, values);
                    	} catch(Exception e) {
                    		e.printStackTrace();
                    	}
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch(Exception e) {
            	Utils.Log(e.getMessage());
            	e.printStackTrace();
            }
            
            // oldDb is closed here when the notes section succeeds, and in the outer catch
            // otherwise.
            oldDb.close();
        } catch(Exception e) {
			Utils.Log(e.getMessage());
			e.printStackTrace();
			oldDb.close();
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// copyModifiedDates shares this try with the ALTER, so it runs only when the created
			// column was just added. Each existing note then starts with created equal to
			// modified.
			db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_CREATED + " LONG");	
			copyModifiedDates(db);
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_REMINDER_TIME + " LONG");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_REMINDER_ENABLED + " INTEGER");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_COLOR_ID + " INTEGER");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			// This trash layout has no folder-id or locked columns. The two ALTERs further down
			// add them. If the trash table already exists, this statement fails and is skipped.
			db.execSQL("create table " + TABLE_TRASH + "(" 
                    + COLUMN_NOTE_ID + " INTEGER PRIMARY KEY,"
                    + COLUMN_NOTE_CONTENT + " TEXT,"
                    + COLUMN_NOTE_MODIFIED + " LONG,"
                    + COLUMN_NOTE_CREATED + " LONG,"
                    + COLUMN_NOTE_REMINDER_TIME + " LONG,"
                    + COLUMN_NOTE_REMINDER_ENABLED + " INTEGER,"
                    + COLUMN_NOTE_COLOR_ID + " INTEGER,"
                    + COLUMN_FOLDER_ID + " INTEGER )"
		    );
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_REAL_FOLDER_ID + " TEXT");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("alter table " + TABLE_TRASH + " add column " + COLUMN_REAL_FOLDER_ID + " TEXT");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		//handles version 4 upgrade
		if (oldVersion == 4) {
			try {
				db.execSQL("drop table " + TABLE_FOLDERS);
				db.execSQL("create table folders(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,content TEXT)");
				ContentValues cv = new ContentValues();
				cv.put("content","Work");
				db.insert(TABLE_FOLDERS,null,cv);
				cv.put("content","Personal");
				db.insert(TABLE_FOLDERS,null,cv);
				cv.put("content","ToDo");
				db.insert(TABLE_FOLDERS,null,cv);
				cv.put("content","Inspiration");
				db.insert(TABLE_FOLDERS,null,cv);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			db.execSQL("alter table " + TABLE_NOTES + " add column " + COLUMN_NOTE_LOCKED + " INTEGER");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("alter table " + TABLE_TRASH + " add column " + COLUMN_NOTE_LOCKED + " INTEGER");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads notes in background thread.
	 */
	public void startLoading() {
		if (mNotesList == null) {
			mNotesList = new ArrayList<Note>();
		}
			
		//load in background thread so we don't affect UI thread
		new Thread(new Runnable() {
            public void run() {
            	synchronized(mLock) {
	            	if (mNotesList != null)
	            		mNotesList.clear();
	            	
	            	loadNotes();
            	}
            }
		}).start();
	}
	
	/**
	 * Loads a list of all notes and creates list of notes.
	 * If notes are already in memory (from a previous call), then don't load again.
	 */
	public void loadSynchronous() {
		if (mNotesList == null) {
			mNotesList = new ArrayList<Note>();
		}
		
        synchronized(mLock) {
        	if (mNotesList == null || mNotesList.size() == 0)
        		loadNotes();
        }
	}
	
	/**
	 * Copies the modified date of every note into its creation date.
	 * @param db Database to update.
	 */
	public void copyModifiedDates(SQLiteDatabase db) {
		Cursor cursor = db.query(TABLE_NOTES, null,
				null, null, null, null, COLUMN_NOTE_MODIFIED + " DESC");

		int showIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		int showModifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		Log.d("", " note count: " + cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				int id = cursor.getInt(showIdIndex);
				ContentValues values = new ContentValues();
				// Putting the id back into the values rewrites the same key, so the update changes
				// only the created time.
				values.put(COLUMN_NOTE_ID, id);
				values.put(COLUMN_NOTE_CREATED, cursor.getLong(showModifiedIndex));

				// updating Row
				db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + id });
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * Reads a single note from the database.
	 * @param noteId ID of the note to find.
	 * @return The note, or null if there is no note with that ID.
	 */
	public Note findNote(int noteId) {
		Note note = null;
		synchronized(mLock) {
			Cursor cursor = this.getReadableDatabase().query(TABLE_NOTES, null,
					COLUMN_NOTE_ID + " = ?", new String[] { "" + noteId }, null, null, null);

			int contentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
			int showFolderIdIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
			int tagIdsIndex = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
			int modifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
			int showAlarmIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
			int showAlarmEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
			int colorIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
			int createIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
			int lockIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);

			if (cursor.moveToFirst()) {
				note = new Note();
				do {
					note.mNoteId = noteId;
					note.mContent = cursor.getString(contentIndex);
					note.mFolderId = cursor.getInt(showFolderIdIndex);
					note.mLastModified = cursor.getLong(modifiedIndex);
					note.mReminderTime = cursor.getLong(showAlarmIndex);
					note.mReminderEnabled = cursor.getInt(showAlarmEnabledIndex);
					note.mColorId = cursor.getInt(colorIndex);
					note.mCreatedTime = cursor.getLong(createIndex);
					note.mLocked = cursor.getInt(lockIndex) == 1;
					note.mTagIds = splitIds(cursor.getString(tagIdsIndex));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return note;
	}
	
	/**
	 * Loads the values of the notes from the database into memory as objects.
	 */
	public void loadNotes() {
		// Measures the load time for the Utils.Log line at the end.
		long time = System.currentTimeMillis();
		synchronized(mLock) {
		
			// The same database handle serves both queries below and is closed at the end of the
			// method.
			SQLiteDatabase db = this.getReadableDatabase();
	
			if (mNotesList == null) {
				mNotesList = new ArrayList<Note>();
			} else {
				mNotesList.clear();
			}
			
			if (mLockedList == null) {
				mLockedList = new ArrayList<Note>();
			} else {
				mLockedList.clear();
			}
			
			String order = null;
				
			if (mContext != null) {
				// The default is 1, meaning newest created first. A value outside 0 to 3 leaves
				// order null, so SQLite returns rows in no guaranteed order. When mContext is
				// null, order also stays null, while sortNotes falls back to option 0 in that
				// case.
				int sortOption = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getInt("sort_option", 1);
				if (sortOption == 0) { //color
					order = COLUMN_NOTE_COLOR_ID + " ASC";
				} else if (sortOption == 1) { //creation
					order = COLUMN_NOTE_CREATED + " DESC";
				} else if (sortOption == 2) { //modified
					order = COLUMN_NOTE_MODIFIED + " DESC";
				} else if (sortOption == 3) { //alphabetically
					order = COLUMN_NOTE_CONTENT + " ASC";
				}
			}
			Cursor cursor = db.query(TABLE_NOTES, null,
	            	null, null, null, null, order);

	        int showIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	        int contentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	        int showFolderIdIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	        // Required here, unlike in importBackup and loadTrash, so the notes table must have
	        // the label-id column.
	        int folderIdx = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
	        int modifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	        int showAlarmIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	        int showAlarmEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	        int colorIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	        int createIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	        int lockIndex =  cursor.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
            Log.d("ABCD", " note count: " + cursor.getCount());
	        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	        	do {
	                Note note = new Note();
	                note.mNoteId = cursor.getInt(showIdIndex);
	                note.mContent = cursor.getString(contentIndex);
	                note.mFolderId = cursor.getInt(showFolderIdIndex);
	                note.mLastModified = cursor.getLong(modifiedIndex);
	                note.mReminderTime = cursor.getLong(showAlarmIndex);
	                note.mReminderEnabled = cursor.getInt(showAlarmEnabledIndex);
	                note.mColorId = cursor.getInt(colorIndex);
	                note.mCreatedTime = cursor.getLong(createIndex);
	                
	                note.mLocked = cursor.getInt(lockIndex) == 1;

	                
	                note.mTagIds = splitIds(cursor.getString(folderIdx));
	                
	        		// Each row goes to exactly one of the two lists, based on its locked flag.
	        		if (note.mLocked) {
	        			mLockedList.add(note);
	        		} else {
	        			mNotesList.add(note); //list of notes
	        		}
	        	} while (cursor.moveToNext());
	        }
	        cursor.close();

	        if (mTagsList == null) {
	        	mTagsList = new ArrayList<Label>();
	        }
	        // The label list is rebuilt from scratch on each load. The query sorts it by name,
	        // which matches what TagComparator gives later for the same names.
	        mTagsList.clear();
	       
	        String table = TABLE_FOLDERS;
	        String order2 = COLUMN_FOLDER_NAME + " ASC";
	        
	        Cursor cursor2 = db.query(table, null,
	            	null, null, null, null, order2);
	        
	        int showIdIndex2 = cursor2.getColumnIndex(COLUMN_NOTE_ID);
	        int nameIndex2 = cursor2.getColumnIndex(COLUMN_FOLDER_NAME);
	        
            Log.d("ABCD", " tag count: " + cursor2.getCount());
	        // If the folders table lacks an _id or content column, it is dropped and recreated
	        // empty. Labels stored in the old layout are then not loaded.
	        if (showIdIndex2 != -1 && nameIndex2 != -1)
	        {
	    	        if (cursor2.moveToFirst()) {
	    	            do {
	    	                Label label = new Label(cursor2.getInt(showIdIndex2),cursor2.getString(nameIndex2));
	    	                mTagsList.add(label);
	    	            } while (cursor2.moveToNext());
	    	        }
    	        cursor2.close();
	        }
	        else
	        {
	        	try {
	    			 db.execSQL("drop table " + TABLE_FOLDERS);
	    			 db.execSQL("create table folders(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,content TEXT)");
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	        }
	        
	        // Every operation here opens and closes the database. The next getReadableDatabase or
	        // getWritableDatabase call reopens it.
	        db.close(); // Closing database connection
	        
	        // Sent while mLock is still held, after both lists and the labels are filled.
	        if (mContext != null)
	        	mContext.sendBroadcast(new Intent(ACTION_NOTES_LOADED));
		}
        
        Utils.Log("time to load : " + (System.currentTimeMillis() - time));
	}
	
	/**
	 * Adds a new note to the database.
	 * @param note A note object representing the new note to add.
	 */
	public void addNote(Note note)
	{
		synchronized(mLock) {
	        ContentValues values = new ContentValues();
	        
	        if (note.mNoteId != 0) {
	        	values.put(COLUMN_NOTE_ID, note.mNoteId);
	        }
	        values.put(COLUMN_NOTE_CONTENT, note.mContent);
	        values.put(COLUMN_FOLDER_ID, note.mFolderId);
	        values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
	        values.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
	        values.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
	        values.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
	        values.put(COLUMN_NOTE_LOCKED, note.mLocked);
	        
	        long time = System.currentTimeMillis();
	        
	        //set time if not already set
	        values.put(COLUMN_NOTE_MODIFIED, (note.mLastModified == -1 ? time : note.mLastModified));
	        values.put(COLUMN_NOTE_CREATED, (note.mCreatedTime == -1 ? time : note.mCreatedTime));
	        
	        // The in-memory note gets the same times as the stored row.
	        note.mLastModified = values.getAsLong(COLUMN_NOTE_MODIFIED);
	        note.mCreatedTime = values.getAsLong(COLUMN_NOTE_CREATED);
	        
	        // Inserting Row
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        // insert returns the new rowid, or -1 when the insert fails. The value is cast to int
	        // and stored on the note.
	        int id = (int) db.insert(TABLE_NOTES, null, values);
	
	        // Closing database connection
	        db.close();
	        
	        note.mNoteId = id;
	        
	        //add to beginning of list
	        if (note.mLocked && mLockedList != null) {
	        	mLockedList.add(0, note);
	        } else if (mNotesList != null) {
	        	mNotesList.add(0,note);
	        	sortNotes(mNotesList);
	        }
	    }		
	        // Sent after the lock is released, and only when a context is set.
	        if (mContext != null)
	        	mContext.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
	}
	
	/**
	 * Adds a new sticky label to the database.
	 * @param label A label object representing the new label to add.
	 * @return Returns the ID of the label.
	 */
	public int addTag(Label label)
	{
		synchronized(mLock) {
			ContentValues values = new ContentValues();
		    SQLiteDatabase db = this.getWritableDatabase();
	
		    values.put(COLUMN_FOLDER_NAME, label.mName);
	
		    // Inserting Row
		    db.insert(TABLE_FOLDERS, null, values);
	
		    //the highest ID is the one just inserted
		    String table = TABLE_FOLDERS;
	        String order = COLUMN_NOTE_ID+" DESC";
	        String[] projection = new String[]{COLUMN_NOTE_ID};
	    	Cursor cursor = db.query(table, projection, null, null, null, null, order);
	        int showIdIndex = cursor.getColumnIndex(COLUMN_NOTE_ID);
	        if (cursor.moveToFirst()) {
	        	label.mId = cursor.getInt(showIdIndex);
	        }
	        cursor.close();
	        
	        // Closing database connection
	        db.close();
	        
			// The label joins the in-memory list and is re-sorted by name, without a reload of the
			// table.
			mTagsList.add(label);
			Collections.sort(mTagsList, new TagComparator());
		}
        return label.mId;
	}
	
	/**
	 * Adds a sticky label with its existing ID to the database.
	 * @param label A label object representing the new label to add.
	 * @return Returns the ID of the label.
	 */
	public int importTag(Label label)
	{
		synchronized(mLock) {
			ContentValues values = new ContentValues();
		    SQLiteDatabase db = this.getWritableDatabase();
	
		    values.put(COLUMN_NOTE_ID, label.mId);
		    values.put(COLUMN_FOLDER_NAME, label.mName);
	
		    // Inserting Row
		    db.insert(TABLE_FOLDERS, null, values);
	        
	        // Closing database connection
	        db.close();
	        
			mTagsList.add(label);
			Collections.sort(mTagsList, new TagComparator());
		}
        return label.mId;
	}
	
	/**
	 * Updates the label in the database to contain the new values.
	 * @param label The label to update.
	 */
	public void updateTag(Label label) {
		synchronized(mLock) {
			ContentValues values = new ContentValues();
		    SQLiteDatabase db = this.getWritableDatabase();
	
		    values.put(COLUMN_FOLDER_NAME, label.mName);
	
		    // update Row
		    db.update(TABLE_FOLDERS, values, COLUMN_NOTE_ID + " = ?", new String[] { "" + label.mId });
	
	        // Closing database connection
	        db.close();
	        
	        for (Label tag : mTagsList) {
	        	if (tag.mId == label.mId) {
	        		tag.mName = label.mName;
	        		break;
	        	}
	        }
	        Collections.sort(mTagsList, new TagComparator());
		}
	}
	
	/**
	 * Deletes the label with the matching ID.
	 * @param label The label to be deleted.
	 * @return The database rows affected.
	 */
	public int deleteTag(Label label) {
		int deleted;
		synchronized(mLock) {
	        SQLiteDatabase db = this.getWritableDatabase();
	        // Delete from Row
	        deleted = db.delete(TABLE_FOLDERS, COLUMN_NOTE_ID +" =? ", new String[] { "" + label.mId });
	
	        //update notes
	        cleanLabelId(label, db);
	        
	        // Closing database connection
	        db.close();
	        
        for (Label tag : mTagsList) {
        	if (tag.mId == label.mId) {
        		mTagsList.remove(tag);
        		break;
        	}
        }
		}
        
        return deleted;
	}
	
	/**
	 * Removes the ID of a label from all notes (in the note lists or the DB) and from the trashed notes.
	 * @param label Label to clean from notes.
	 * @param db Database to update.
	 */
	private void cleanLabelId(Label label, SQLiteDatabase db) {

        if (mNotesList != null) {
	        // The loop runs over a copy of both lists, so the shared lists are not iterated while
	        // they are changed.
	        ArrayList<Note> all = new ArrayList<Note>(mNotesList);
	        all.addAll(mLockedList);
	        for (Note copy : all) {
		        // Integer.valueOf makes this remove(Object), which removes the id value.
		        // remove(int) would treat the id as a list position.
		        if (copy.mTagIds.remove(Integer.valueOf(label.mId))) {
		            ContentValues values = new ContentValues();
	
		            values.put(COLUMN_REAL_FOLDER_ID, joinIds(copy.mTagIds));
		            // Only this path bumps the modified time. The table-only path below changes
		            // the label ids alone.
		            values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
		            copy.mLastModified = System.currentTimeMillis();
	
		            // Row update
		            db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + copy.mNoteId });
		        }
	        }
        } else {
	        String table = TABLE_NOTES;

	        Cursor cursor = db.query(table, null,
	            	null, null, null, null, null);
	
	        int showIdIndex2 = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	        int tagIdsIndex2 = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
	        
	        ArrayList<Note> notes = new ArrayList<Note>();
	        
	        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	        	do {
	                Note note = new Note();
	                note.mNoteId = cursor.getInt(showIdIndex2);
	                note.mTagIds = splitIds(cursor.getString(tagIdsIndex2));
	                notes.add(note);
	        	} while (cursor.moveToNext());
	        }
	        cursor.close();
	        
	        for (Note copy : notes) {
		        if (copy.mTagIds.remove(Integer.valueOf(label.mId))) {
		            ContentValues values = new ContentValues();
	
		            values.put(COLUMN_REAL_FOLDER_ID, joinIds(copy.mTagIds));
	
		            // Row update
		            db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + copy.mNoteId });
		        }
	        }
        }
        
        ArrayList<Note> notes2 = new ArrayList<Note>();
        
        String table2 = TABLE_TRASH;

        Cursor cursor2 = db.query(table2, null,
        		null, null, null, null, COLUMN_NOTE_CREATED+" DESC");
        
        int showIdIndex3 = cursor2.getColumnIndexOrThrow(COLUMN_NOTE_ID);
        int tagIdsIndex3 = cursor2.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
        if (cursor2.moveToFirst()) {
            do {
                Note note = new Note();
                note.mNoteId = cursor2.getInt(showIdIndex3);
                note.mTagIds = splitIds(cursor2.getString(tagIdsIndex3));
                notes2.add(note);
            } while (cursor2.moveToNext());
        }
        cursor2.close();
        
        for(Note copy: notes2)
        {
	        if (copy.mTagIds.remove(Integer.valueOf(label.mId))) {
	            ContentValues values = new ContentValues();

	            values.put(COLUMN_REAL_FOLDER_ID, joinIds(copy.mTagIds));

	            // updating Row
	            db.update(TABLE_TRASH, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + copy.mNoteId });
	        }
        }
	}
	
	/**
	 * Joins a list of IDs into one united string with a | after each ID.
	 * @param ids List of IDs to join.
	 * @return A String which contains each ID from the array joined with a |.
	 */
	public static String joinIds(ArrayList<Integer> ids)
	{
		String delim = "|";
		
		String result = "";
		for (Integer id : ids) {
			result = result + id + delim;
		}
		return result;
	}
	
	/**
	 * For example, "3|7|" splits into "3" and "7", because String.split drops trailing empty
	 * strings, which gives [3, 7]. A null input gives an empty list. A piece that is not a number
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static ArrayList<Integer> splitIds(String ids)
	{
		String delim = "|";
		ArrayList<Integer> intList = new ArrayList<Integer> ();
		
		if (ids != null)
		{
			// Pattern.quote is needed because split takes a regex, and a bare "|" is an empty
			// alternation that would split between every character.
			String[] strings = ids.split(Pattern.quote(delim));
			for (int i = 0; i < strings.length; i++) {
				// Empty pieces come from input such as "|3" or "3||7" and are skipped.
				if (TextUtils.isEmpty(strings[i]) || strings[i].equals(delim)) {
					continue;
				} else {
					intList.add(Integer.parseInt(strings[i]));
				}
			}
		}
		
		return intList;
	}

	/**
	 * Purges old trash rows, then reads the rest, newest created first. The result is a new list
	 * with mDeleted set on each note; mTrashList is not changed.
	 */
	public ArrayList<Note> loadTrash() {
		ArrayList<Note> notes = new ArrayList<Note>();
		synchronized(mLock) {
	        String table = TABLE_TRASH;
	        
	        SQLiteDatabase db = this.getReadableDatabase();
	        
	        //remove old ones
	        db.delete(table, COLUMN_NOTE_MODIFIED + " < ?", new String[] { "" + (System.currentTimeMillis() - 889032704L) }) ;
	
	        Cursor cursor = db.query(table, null,
	            	null, null, null, null, COLUMN_NOTE_CREATED + " DESC");
	
	        int showIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	        int contentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
	        int showFolderIdIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
	        int modifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
	        int showAlarmIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
	        int showAlarmEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
	        int colorIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
	        int createIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
	        int folderIdx = cursor.getColumnIndex(COLUMN_REAL_FOLDER_ID);
	        int lockIdx = cursor.getColumnIndex(COLUMN_NOTE_LOCKED);

            Log.d("", " note count: " + cursor.getCount());
	        if (cursor.moveToFirst()) {
	            do {
	                Note note = new Note();
	                note.mNoteId = cursor.getInt(showIdIndex);
	                note.mContent = cursor.getString(contentIndex);
	                note.mFolderId = cursor.getInt(showFolderIdIndex);
	                note.mLastModified = cursor.getLong(modifiedIndex);
	                note.mReminderTime = cursor.getLong(showAlarmIndex);
	                note.mReminderEnabled = cursor.getInt(showAlarmEnabledIndex);
	                note.mColorId = cursor.getInt(colorIndex);
	                note.mLocked = (cursor.getInt(lockIdx) == 1);
	                note.mCreatedTime = cursor.getLong(createIndex);
	                // The label-id column is optional here; without it, the note gets an empty
	                // list.
	                note.mTagIds = (folderIdx != -1) ? splitIds(cursor.getString(folderIdx)) : new ArrayList<Integer>();
	                note.mDeleted = true;
	                
	                notes.add(note);
	            } while (cursor.moveToNext());
	        }
	        cursor.close();
	        db.close(); // Closing database connection
		}
        return notes;
	}
    
    /**
     * The delay argument is stored as the new reminder time as given, with no addition. The note's
     * enabled flag is written as it stands. Neither the lists nor the screens are updated.
     */
    public void snoozeNote(Note note, long delay) {
		synchronized(mLock) {
	        ContentValues values = new ContentValues();
	
	        values.put(COLUMN_NOTE_REMINDER_TIME, delay);
	        values.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
	
	        // updating Row
	        SQLiteDatabase db = this.getWritableDatabase();
	
	        int rows = db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + note.mNoteId });
	        Utils.Log("snooze notes: " + rows);
	
	        // Closing database connection
	        db.close();
		}
    }
	
	/**
	 * Works on a copy of both lists, so it sees only notes that are already loaded in memory.
	 * disableReminder takes mLock again, which is allowed because the monitor is reentrant. The
	 * broadcast uses the context passed in, not mContext.
	 */
	public void updateReminders(Context context) {
		boolean changed = false;
		synchronized(mLock) {
			ArrayList<Note> notes = new ArrayList<Note>(mLockedList);
			if (mNotesList != null)
				notes.addAll(mNotesList);
			// A reminder whose time has passed is turned off in the row and in memory.
			for (Note note : notes) {
				if (note.mReminderEnabled == 1 && !ReminderHelper.isFuture(note.mReminderTime)) {
					note.mReminderEnabled = 0;
					disableReminder(note);
					changed = true;
				}
			}
		}
		// The main screen redraws its grid on this broadcast.
		if (changed)
			context.sendBroadcast(new Intent(ACTION_NOTES_LOADED));
	}
	
	/**
	 * Changes only the enabled flag of the row with this id. In-memory notes keep their old value.
	 */
	public void updateNoteReminder(int id, int enabled) {
		synchronized(mLock) {
	        ContentValues values = new ContentValues();
	
	        values.put(COLUMN_NOTE_REMINDER_ENABLED, enabled);
	
	        // updating Row
	        SQLiteDatabase db = this.getWritableDatabase();
	
	        db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + id });
	
	        // Closing database connection
	        db.close();
		}
    }
	
	/**
	 * Update a single note.
	 * @param context A context to use for broadcasts.
	 * @param note The note to update.
	 */
    public void updateNote(final Context context, final Note note) {
    	Utils.Log("updating note...");
    	synchronized(mLock) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTE_CONTENT, note.mContent);
        values.put(COLUMN_FOLDER_ID, note.mFolderId);
        values.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
        values.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
        values.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
        values.put(COLUMN_NOTE_LOCKED, note.mLocked);
        values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
        values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
        note.mLastModified = System.currentTimeMillis();

        // updating Row
        SQLiteDatabase db = this.getWritableDatabase();

        int un = db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + note.mNoteId });
        Utils.Log("UN: " + un);

        // Closing database connection
        db.close();
        
        if (note.mLocked)
        	sortNotes(mLockedList);
        else
        	sortNotes(mNotesList);
    	}
        
        // The broadcast goes through the context argument, so it works even when mContext is null.
        context.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
    }

    /**
     * Writes only the label-id string and a new modified time. It does not re-sort and sends no
     * broadcast.
     */
    public void updateNoteTag(Context context, Note note) {
    	synchronized(mLock) {
	        ContentValues values = new ContentValues();
	        values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
	        values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
	        note.mLastModified = System.currentTimeMillis();
	
	        // updating Row
	        SQLiteDatabase db = this.getWritableDatabase();
	        db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + note.mNoteId });
	
	        // Closing database connection
	        db.close();
    	}
    }
    
    /**
     * Writes 0 to the enabled column only. Callers such as updateReminders set the in-memory flag
     * themselves.
     */
    public void disableReminder(Note note) {
		synchronized(mLock) {
	        ContentValues values = new ContentValues();
	
	        values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
	
	        // updating Row
	        SQLiteDatabase db = this.getWritableDatabase();
	
	        db.update(TABLE_NOTES, values, COLUMN_NOTE_ID + " = ? ", new String[] { "" + note.mNoteId });
	
	        // Closing database connection
	        db.close();
		}
    }
	
	/**
     * Delete a note and add it to trash.
     * @param note Note to delete.
     * @return The database rows affected.
     */
	public int deleteNote(Note note) {
		int cNum;
		synchronized(mLock) {
	        
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        cNum = db.delete(TABLE_NOTES, COLUMN_NOTE_ID+" =? ", new String[] { "" + note.mNoteId });
	        
	        //from list
	        if (mNotesList != null) {
	        	if (note.mLocked) {
		        	for (int i = 0; i < mLockedList.size(); i++) {
		        		// equals compares the boxed ids by value. == on two Integer objects would
		        		// compare references.
		        		if (mLockedList.get(i).mNoteId.equals(note.mNoteId)) {
		        			mLockedList.remove(i);
		           			break;
		        		}
		        	}
	        	} else {
		        	for (int i = 0; i < mNotesList.size(); i++) {
		        		if (mNotesList.get(i).mNoteId.equals(note.mNoteId)) {
		        			mNotesList.remove(i);
		           			break;
		        		}
		        	}
	        	}
	        }
	        
	        ContentValues values = new ContentValues();
	        
	        values.put(COLUMN_NOTE_ID, note.mNoteId);
	        values.put(COLUMN_NOTE_CONTENT, note.mContent);
	        values.put(COLUMN_FOLDER_ID, note.mFolderId);
	        values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
	        values.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
	        values.put(COLUMN_NOTE_REMINDER_ENABLED, 0);
	        values.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
	        values.put(COLUMN_NOTE_MODIFIED, System.currentTimeMillis());
	        values.put(COLUMN_NOTE_CREATED, note.mCreatedTime);
	        values.put(COLUMN_NOTE_LOCKED, false);
	        
	        // Inserting Row
	        db.insert(TABLE_TRASH, null, values);
	        
	        db.close();
		}
		
		if (mContext != null)
        	mContext.sendBroadcast(new Intent(ACTION_NOTES_DELETED));
		
		return cNum;
	}
	
	/**
	 * Removes the trash row for good, with no copy kept anywhere. It returns the number of rows
	 * deleted.
	 */
	public int deleteTrashNote(Note note) {
		synchronized(mLock) {
	        //delete from DB
			SQLiteDatabase db = this.getWritableDatabase();
	        int cNum = db.delete(TABLE_TRASH, COLUMN_NOTE_ID+" = ? ", new String[] { "" + note.mNoteId });
	        
	        //from list
	        for (int i = 0; i < mTrashList.size(); i++) {
	        	if (mTrashList.get(i).mNoteId == note.mNoteId) {
	        		mTrashList.remove(i);
           			break;
	        	}
	        }
	        
	        // Closing database connection
	        db.close();
	        
	        return cNum;
		}
	}
	
	
	
	/*
	 * Turns a note from the trash back into a normal note (undo delete).
	 * Moves the note from the trash table to the normal notes table.
	 * @param note The note to restore.
	 */
	public void undeleteNote(Note note) {
		synchronized(mLock) {
			ContentValues values = new ContentValues();
	        
	        if (note.mNoteId != 0) {
	        	values.put(COLUMN_NOTE_ID, note.mNoteId);
	        }
	        values.put(COLUMN_NOTE_CONTENT, note.mContent);
	        values.put(COLUMN_FOLDER_ID, note.mFolderId);
	        values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
	        values.put(COLUMN_NOTE_REMINDER_TIME, note.mReminderTime);
	        values.put(COLUMN_NOTE_REMINDER_ENABLED, note.mReminderEnabled);
	        values.put(COLUMN_NOTE_COLOR_ID, note.mColorId);
	        values.put(COLUMN_NOTE_MODIFIED, note.mLastModified);
	        values.put(COLUMN_NOTE_CREATED, note.mCreatedTime);
	        
	        // This repeats the put a few lines above with the same value.
	        values.put(COLUMN_REAL_FOLDER_ID, joinIds(note.mTagIds));
	        
	        // Inserting Row
	        SQLiteDatabase db = this.getWritableDatabase();

	        db.insert(TABLE_NOTES, null, values);
	        db.delete(TABLE_TRASH, COLUMN_NOTE_ID + " = ? ", new String[] { "" + note.mNoteId });
	        
	        // Closing database connection
	        db.close();
	        
	        mNotesList.add(0, note);
	        sortNotes(mNotesList);
		}
        mContext.sendBroadcast(new Intent(ACTION_NOTES_ADDED));
	}
	
	/**
	 * Clears the lists and nullifies the context.
	 */
	public void flush() {
		synchronized(mLock) {
			if (mNotesList != null)
				mNotesList.clear();
			mContext = null;
			
			mNotesList = null;
			mDBManager = null;
		}
	}
	

	/**
	 * Searches for notes in the database by a query string, and returns
	 * the found notes in an ArrayList.
	 * @param query A String with which to search for.
	 * @return An ArrayList of notes, containing the notes that matched the string.
	 */
	public ArrayList<Note> query(String query) {
		ArrayList<Note> notes = new ArrayList<Note>();
		synchronized(mLock) {
			SQLiteDatabase db = this.getReadableDatabase();
			
			String selection = null;
			String[] selectionArgs = null;
			
			if (query != null) {
				selectionArgs = new String[] { "%" + query + "%" };
				selection = COLUMN_NOTE_CONTENT + " like ?";
			}
			
			Cursor cursor = db.query(TABLE_NOTES, null,
		            	selection, selectionArgs, null, null, COLUMN_NOTE_CREATED+" DESC");
			
		    int showIdIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_ID);
		    int contentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
		    int showFolderIdIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
		    int modifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		    int showAlarmIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
		    int showAlarmEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
		    int colorIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
		    int createIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
		    int lockIndex =  cursor.getColumnIndex(COLUMN_NOTE_LOCKED);
		    
		    if (cursor.moveToFirst()) {
		        do {
		            Note note = new Note();
		            note.mNoteId = cursor.getInt(showIdIndex);
		            note.mContent = cursor.getString(contentIndex);
		            note.mFolderId = cursor.getInt(showFolderIdIndex);
		            note.mLastModified = cursor.getLong(modifiedIndex);
		            note.mReminderTime = cursor.getLong(showAlarmIndex);
		            note.mReminderEnabled = cursor.getInt(showAlarmEnabledIndex);
		            note.mColorId = cursor.getInt(colorIndex);
		            note.mCreatedTime = cursor.getLong(createIndex);
		            note.mLocked = cursor.getInt(lockIndex) == 1;
		            
		            // Locked notes are returned only while MainActivity.sUnlocked is true.
		            if (note.mLocked) {
		            	if (MainActivity.sUnlocked)
		            		notes.add(note);
		            } else {
		            	notes.add(note);
		            }
		        } while (cursor.moveToNext());
		    }
		    cursor.close();
		    
		    db.close();
		}
		return notes;
	}
	
	/**
	 * Re-sorts the labels as well. Without a context, the option stays 0, which is color order.
	 * Option 0 sorts by created time first and then by color. Collections.sort is stable, so notes
	 * of the same color stay newest first. For example, (color 2, t 5), (color 1, t 3), (color 2,
	 * t 9) become (1, 3), (2, 9), (2, 5).
	 */
	public void sortNotes(ArrayList<Note> notes) {
		
		long time = System.currentTimeMillis();
		
		if (notes == null)
			return;
		
		if (mTagsList != null) {
			Collections.sort(mTagsList, new TagComparator());
		}
		
		int sortOption = 0;
			
		if (mContext != null) {
			sortOption = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getInt("sort_option", 1);
		}
		
		if (sortOption == 0) {
			Collections.sort(notes, new CreationDateComparator());
			Collections.sort(notes, new ColorComparator());
		} else if (sortOption == 1) {
			Collections.sort(notes, new CreationDateComparator());
		} else if (sortOption == 2) {
			Collections.sort(notes, new ModifiedDateComparator());
		} else if (sortOption == 3) {
			Collections.sort(notes, new AlphaComparator());
		}
		
		Utils.Log("time to sort : " + (System.currentTimeMillis() - time));
	}

	/**
	 * Larger created times sort first, so the newest note leads. Explicit comparisons avoid the
	 * overflow that subtracting two longs and casting to int could cause.
	 */
	class CreationDateComparator implements Comparator<Note> {
	    public int compare(Note left, Note right) {
	    	if (left.mCreatedTime < right.mCreatedTime) {
	    		return 1;
	    	} else if (left.mCreatedTime > right.mCreatedTime) {
	    		return -1;
	    	} else {
	    		return 0;
	    	}
	    }
	}
	
	/**
	 * Most recently modified first, with the same comparison scheme.
	 */
	class ModifiedDateComparator implements Comparator<Note> {
	    public int compare(Note left, Note right) {
	    	if (left.mLastModified < right.mLastModified) {
	    		return 1;
	    	} else if (left.mLastModified > right.mLastModified) {
	    		return -1;
	    	} else {
	    		return 0;
	    	}
	    }
	}
	
	/**
	 * Ascending color id, so color 0 comes before color 1.
	 */
	class ColorComparator implements Comparator<Note> {
	    public int compare(Note left, Note right) {
	    	if (left.mColorId < right.mColorId) {
	    		return -1;
	    	} else if (left.mColorId > right.mColorId) {
	    		return 1;
	    	} else {
	    		return 0;
	    	}
	    }
	}
	
	/**
	 * String.compareTo compares UTF-16 code units, so uppercase letters sort before lowercase, for
	 * example "Zebra" before "apple". A null content throws NullPointerException.
	 */
	class AlphaComparator implements Comparator<Note> {
	    public int compare(Note left, Note right) {
	    	return left.mContent.compareTo(right.mContent);
	    }
	}
	
	/**
	 * Same code-unit ordering, applied to label names.
	 */
	class TagComparator implements Comparator<Label> {
	    public int compare(Label left, Label right) {
	    	return left.mName.compareTo(right.mName);
	    }
	}

	/**
	 * Reads a single note and reloads the label list.
	 * Should be used synchronously.
	 * @param noteId ID of the note to read.
	 * @return The note, or null if there is no note with that ID.
	 */
	public Note getNote(int noteId) {
		Note note = null;
		synchronized(mLock) {
			SQLiteDatabase db = this.getReadableDatabase();
		
			String selection = COLUMN_NOTE_ID + " = ?";
			String[] selectionArgs = new String[] { "" + noteId };
			
			Cursor cursor = db.query(TABLE_NOTES, null,
		            	selection, selectionArgs, null, null, null);
			
		    int contentIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CONTENT);
		    int showFolderIdIndex = cursor.getColumnIndexOrThrow(COLUMN_FOLDER_ID);
		    int tagIdsIndex = cursor.getColumnIndexOrThrow(COLUMN_REAL_FOLDER_ID);
		    int modifiedIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_MODIFIED);
		    int showAlarmIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_TIME);
		    int showAlarmEnabledIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_REMINDER_ENABLED);
		    int colorIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_COLOR_ID);
		    int createIndex = cursor.getColumnIndexOrThrow(COLUMN_NOTE_CREATED);
		    int lockIndex =  cursor.getColumnIndexOrThrow(COLUMN_NOTE_LOCKED);
		    
		    if (cursor.moveToFirst()) {
			        note = new Note();
			        note.mNoteId = noteId;
			        note.mContent = cursor.getString(contentIndex);
			        note.mFolderId = cursor.getInt(showFolderIdIndex);
			        note.mLastModified = cursor.getLong(modifiedIndex);
			        note.mReminderTime = cursor.getLong(showAlarmIndex);
			        note.mReminderEnabled = cursor.getInt(showAlarmEnabledIndex);
			        note.mColorId = cursor.getInt(colorIndex);
			        note.mLocked = cursor.getInt(lockIndex) == 1;
			        note.mCreatedTime = cursor.getLong(createIndex);
			        
			        note.mTagIds = splitIds(cursor.getString(tagIdsIndex));
		    }
		    cursor.close();
		    
		    if (mTagsList == null) {
		        mTagsList = new ArrayList<Label>();
		    }
		    mTagsList.clear();
		    
		    //create tag ArrayList synchronously
		    String table = TABLE_FOLDERS;
	        String order2 = COLUMN_FOLDER_NAME + " ASC";
	        
	        Cursor cursor2 = db.query(table, null,
	            	null, null, null, null, order2);
	        
	        int showIdIndex2 = cursor2.getColumnIndexOrThrow(COLUMN_NOTE_ID);
	        int nameIndex2 = cursor2.getColumnIndexOrThrow(COLUMN_FOLDER_NAME);
	        
            Log.d("ABCD", " tag count: " + cursor2.getCount());
	        
	        if (cursor2.moveToFirst()) {
	            do {
	                Label label = new Label(cursor2.getInt(showIdIndex2),cursor2.getString(nameIndex2));
	                mTagsList.add(label);
	            } while (cursor2.moveToNext());
	        }
	        cursor2.close();
		    
		    db.close();
		}
        return note;
	}
	
	/**
	 * Deletes every note and every label.
	 * There is no undoing.
	 */
	public void deleteAllAnotes() {
		synchronized(mLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_NOTES, null, null);
			db.delete(TABLE_FOLDERS, null, null);
			if (mNotesList != null)
		    	mNotesList.clear();
		    mLockedList.clear();
		    mTagsList.clear();
	    
		    // Closing database connection
		    db.close();
		}
	}
}
