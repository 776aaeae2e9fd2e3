package com.fenterex.notes.activity;

import android.os.Bundle;


import com.fenterex.notes.SettingsFragment;

/**
 * Settings screen for API 11 and up; it hosts SettingsFragment in the framework fragment manager.
 */
public class NewSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen the system makes anew gets its fragment back from the fragment manager.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
