/*
 * Holds a label's id and name, plus a note count starting at zero.
 */
package com.fenterex.notes;

public class Label {

	public Label(Integer id, String name) {
		this.mId = id;
		this.mName = name;
	}
	
	public Integer mId;
	
	public String mName;
	
	public Integer mNoteCount = 0;
	
}
