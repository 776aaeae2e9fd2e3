/*
 * Shows the swipe_info screen and finishes on the first touch event the activity receives, so any
 * tap dismisses it.
 */
package com.fenterex.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

public class SwipeIndicator extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.swipe_info);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        
        return super.onTouchEvent(event);
    }

}
