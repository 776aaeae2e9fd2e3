/*
 * Plain data holder for one note. Ids and times default to -1, and mReminderEnabled counts as on
 * only when it is 1.
 */
package com.fenterex.notes;

import java.util.ArrayList;

public class Note {

	public Integer mNoteId = -1;
	public Integer mFolderId;
	public String mContent;
	public Long mLastModified = -1L;
	public Long mCreatedTime = -1L;
	public long mReminderTime = -1;
	public Integer mReminderEnabled = 0;
	public Integer mColorId = 0;
	public Integer mCheckList = 0;
	public boolean mDeleted = false;
	public boolean mLocked = false;
	public ArrayList<Integer> mTagIds = new ArrayList<Integer>();
}
