/*
 * Feeds a list of labels to a list view as one tag_item row per Label, showing its name and note
 * count. The label whose mId equals mCurrentSelection is drawn in mSelectedFont, and all others in
 * mFont.
 */
package com.fenterex.notes;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TagAdapter extends BaseAdapter {
    /**
     * No constructor sets these package-private fields, so the inflater, fonts and tags must be
     * assigned before the list asks for rows.
     */
    LayoutInflater mLayoutInflater;
    ArrayList<Label> mTags;
    Integer mCurrentSelection = 0;

    Typeface mFont;
    Typeface mSelectedFont;

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return mTags == null ? 0 : mTags.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a font is set on every call to replace the previous label's
        // styling.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tag_item, null);
        }

        Label tag = mTags.get(position);
        
        if( mCurrentSelection == tag.mId){
            ((TextView) convertView.findViewById(R.id.label_name)).setTypeface(mSelectedFont);
            ((TextView) convertView.findViewById(R.id.label_count)).setTypeface(mSelectedFont);
        }
        else{
            ((TextView) convertView.findViewById(R.id.label_name)).setTypeface(mFont);
            ((TextView) convertView.findViewById(R.id.label_count)).setTypeface(mFont);
        }
        
        ((TextView) convertView.findViewById(R.id.label_name)).setText(tag.mName);
        ((TextView) convertView.findViewById(R.id.label_count)).setText(tag.mNoteCount + "");
        return convertView;
    }
}
