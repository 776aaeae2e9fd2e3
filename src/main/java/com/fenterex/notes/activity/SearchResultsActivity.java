/*
 * Turns a search result's data string, which must be a decimal note id, into an "id" extra and
 * opens AlarmNoteActivity, then closes itself without showing any UI.
 */
package com.fenterex.notes.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SearchResultsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent().getData() != null) {
			int noteId = Integer.valueOf(getIntent().getDataString());
			Intent findInSearch = new Intent(this, AlarmNoteActivity.class);
			findInSearch.putExtra("id", noteId);
			startActivity(findInSearch);
		}
		super.onCreate(savedInstanceState);
		finish();
	}

}
