/*
 * Supplies the rows of a single-choice font list, with one CheckedTextView for each entry of
 * Constants.FONTS. Utils.isStoreValid decides how many rows appear, and mPaid decides which rows
 * can be picked. A non-null entry previews its font by drawing sample text in a typeface loaded
 * from the app's assets, and a null entry stands for the system default. No item objects or ids
 * are exposed and observers are not kept, so the list never refreshes itself.
 */
package com.fenterex.notes;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

public class FontStyleAdapter implements ListAdapter {
	
	public boolean mPaid = true;
	
	Context mContext;
	
	public FontStyleAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		// When the store check fails, a fixed six rows are shown.
		if(Utils.isStoreValid(mContext))return Constants.FONTS.length;
		return 6;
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
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CheckedTextView text;
		if(convertView == null){
			// The platform's single-choice dialog row draws the radio check, and a recycled
			// convertView is reused instead of being inflated again.
			text = (CheckedTextView) inflater.inflate(android.R.layout.select_dialog_singlechoice, null);
		}
		else{
			text =  (CheckedTextView) convertView;
		}
		
		text.setTextColor(Color.BLACK);
		
		if(Constants.FONTS[position] != null){
			
			text.setText("Sticky Notes");
			Typeface inTypeface = Typeface.createFromAsset(mContext.getAssets(), Constants.FONTS[position]);
			text.setTypeface(inTypeface);
		}
		else{
			text.setText("Default");
			text.setTypeface(null);
		}
		return text;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return mPaid;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// With mPaid false, only positions 0 through 6 are selectable, so position 7 is disabled.
		if(mPaid || position <= 6)return true;
		return false;
	}

}
