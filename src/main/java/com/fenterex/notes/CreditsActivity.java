/*
 * Shows the credits layout. BaseActivity's onCreate runs before the view is set.
 */
package com.fenterex.notes;

import android.os.Bundle;

import com.fenterex.notes.activity.BaseActivity;

/**
 * Lists the libraries the app uses.
 */
public class CreditsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits);
    }
}
