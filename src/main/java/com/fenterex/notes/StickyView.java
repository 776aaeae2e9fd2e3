package com.fenterex.notes;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Note editor of layout new_note. It starts in the mode for a new note (editor and save shown);
 * updateNote switches it to an existing note, shown read-only until edit is tapped. User actions
 * go to mHandler as Message codes: 1 save an existing note, 2 save and quit a new note, 4 share,
 * 5 reminder, 7 text changed, 8 options, 9 speak, 10 labels; obj carries the editor text.
 */
public class StickyView extends LinearLayout {

	public EditText mNoteEditContent;
	public TextView mNoteView, mTags, mLockIndicator;
	public View mButtonHolder, mNoteViewHolder;
	public Handler mHandler;

	View mAlarmIndicator, mSave, mEdit, mShare;

	boolean mExistingNote = false;

	public StickyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mNoteEditContent = (EditText) findViewById(R.id.note_content);
		mNoteView = (TextView) findViewById(R.id.note_display);
		mNoteViewHolder = findViewById(R.id.note_display_holder);
		mTags = (TextView) findViewById(R.id.tags);
		mLockIndicator = (TextView) findViewById(R.id.lock_indicator);
		mAlarmIndicator = findViewById(R.id.alarm_indicator);
		mButtonHolder = findViewById(R.id.button_holder);
		mSave = findViewById(R.id.save);
		mEdit = findViewById(R.id.edit);
		mShare = findViewById(R.id.share);

		mNoteEditContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				sendToHandler(7, s.toString());
			}
		});
		mSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = getText();
				if (mExistingNote) {
					sendToHandler(1, text);
					mNoteView.setText(text);
					showDisplay();
				} else {
					sendToHandler(2, text);
				}
			}
		});
		mEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mNoteViewHolder.setVisibility(View.GONE);
				mNoteEditContent.setVisibility(View.VISIBLE);
				mEdit.setVisibility(View.GONE);
				mSave.setVisibility(View.VISIBLE);
				mNoteEditContent.requestFocus();
			}
		});
		mShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToHandler(4, getText());
			}
		});
		findViewById(R.id.options).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToHandler(8, null);
			}
		});
		findViewById(R.id.speak).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToHandler(9, getText());
			}
		});
		mAlarmIndicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToHandler(5, null);
			}
		});
		mTags.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToHandler(10, null);
			}
		});
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Colour ids 0 to 7 index MainActivity.COLOR_PICK_BG, as in the rest of the app.
	 */
	public void updateColor(int colorId) {
		setBackgroundColor(getResources().getColor(MainActivity.COLOR_PICK_BG[colorId]));
	}

	public void setAlarmIndicator(boolean enabled) {
		mAlarmIndicator.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows a stored note in the display view and the editor, scrolled to (scrollX, scrollY), in
	 * the mode for an existing note.
	 */
	public void updateNote(Note note, int scrollX, int scrollY) {
		mExistingNote = true;
		mNoteView.setText(note.mContent);
		mNoteEditContent.setText(note.mContent);
		setAlarmIndicator(note.mReminderEnabled == 1);
		mLockIndicator.setVisibility(note.mLocked ? View.VISIBLE : View.GONE);
		mShare.setVisibility(View.VISIBLE);
		showDisplay();
		mNoteViewHolder.scrollTo(scrollX, scrollY);
	}

	void showDisplay() {
		mNoteEditContent.setVisibility(View.GONE);
		mNoteViewHolder.setVisibility(View.VISIBLE);
		mSave.setVisibility(View.GONE);
		mEdit.setVisibility(View.VISIBLE);
	}

	String getText() {
		return mNoteEditContent.getText().toString();
	}

	/**
	 * Nothing is sent once the activity has cleared mHandler in onDestroy.
	 */
	void sendToHandler(int what, Object obj) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
