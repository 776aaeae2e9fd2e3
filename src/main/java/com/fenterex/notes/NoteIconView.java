/*
 * Displays a note tile whose text goes into both a tiny and a regular snippet view, with reminder
 * and lock indicator views exposed to callers. The child views are bound in onFinishInflate, so
 * setText and setBackgroundResource need inflation to have finished. The entry animation dims the
 * tile once and then clears its background, so later calls do nothing until a background is set
 * again.
 */
package com.fenterex.notes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NoteIconView extends RelativeLayout {

	public View mReminderIndicator, mLockIndicator;
	
	TextView mSnippet, mTinySnippet;
	
	/**
	 * Fades in over one second and makes the view visible when it ends.
	 */
	AlphaAnimation mAlphaAnim = new AlphaAnimation(0, 1);
	
	/**
	 * Fades from full to half opacity and then removes the background when it ends.
	 */
	AlphaAnimation mDimAnim = new AlphaAnimation(1, 0.5f);

	public NoteIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		mTinySnippet = (TextView) findViewById(R.id.tiny_snippet);
		mSnippet = (TextView) findViewById(R.id.note_snippet);
		mReminderIndicator = findViewById(R.id.reminder_indicator);
		mLockIndicator = findViewById(R.id.lock_indicator);
		
		mAlphaAnim.setDuration(1000);
		mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.VISIBLE);
			}
		});
		
		mDimAnim.setDuration(600);
		mDimAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setBackgroundDrawable(null);
			}
		});
		
		super.onFinishInflate();
	}
	
	public void startEntryAnimation(){
		// Plays only while a background exists, and because mDimAnim clears the background when it
		// ends, it plays at most once per background.
		if(getBackground() != null)startAnimation(mDimAnim);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void setText(String content){
		mTinySnippet.setText(content);
		mSnippet.setText(content);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		mTinySnippet.setBackgroundResource(resid);
	}
	
}
