/*
 * Shows the themechange_info screen under Theme_2 and closes on the first touch. The theme is
 * applied before the content view is set so that the layout inflates with it.
 */
package com.fenterex.notes;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

public class ThemeChangeIndicator extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme();
        setContentView(R.layout.themechange_info);
        super.onCreate(savedInstanceState);
    }
    
    private void setTheme() {
        setTheme(R.style.Theme_2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        
        return super.onTouchEvent(event);
    }
}
