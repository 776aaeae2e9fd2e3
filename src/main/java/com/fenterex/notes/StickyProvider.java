/*
 * Read-only content provider over the app's database. query returns rows from the folders or notes
 * table, or note suggestions for the system search box; insert, update, delete and getType do
 * nothing.
 */
package com.fenterex.notes;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class StickyProvider extends ContentProvider {

	private DBManager mOpenHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Takes the shared DBManager instance; the database itself is opened on each query.
		mOpenHelper = DBManager.getIntance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The matcher is built anew on every call. Code 1 is folders, 2 is notes, and 3 is search
		// suggestions with or without a trailing query segment.
		UriMatcher uriMatcher = new UriMatcher(1);
		int FOLDERS = 1;
		int NOTES = 2;
		uriMatcher.addURI("com.fenterex.notes.stickyprovider", "folders", FOLDERS);
		uriMatcher.addURI("com.fenterex.notes.stickyprovider", "notes", NOTES);
		uriMatcher.addURI("com.fenterex.notes.stickyprovider", SearchManager.SUGGEST_URI_PATH_QUERY, 3);
		uriMatcher.addURI("com.fenterex.notes.stickyprovider", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 3);
		
		Cursor cursor = null;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {
		case 1:
			cursor = db.query("folders", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case 2:
			cursor = db.query("notes", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case 3:
			// Each suggestion row carries the note id as both _id and intent data, with the note
			// content as its text. The search term is selectionArgs[0] when given, otherwise the
			// last path segment.
			MatrixCursor suggestions = new MatrixCursor(new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA});
			for (Note note : mOpenHelper.query(selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment())) {
				suggestions.addRow(new Object[] {note.mNoteId, note.mContent, note.mNoteId});
			}
			return suggestions;
		// Unmatched URIs return a null cursor.
		default:
			break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
