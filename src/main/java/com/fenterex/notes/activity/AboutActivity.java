/*
 * Shows the about layout, with the installed version name filled into the about_version string.
 */
package com.fenterex.notes.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;


import com.fenterex.notes.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Looks up the app's own package. If that fails, the version view keeps its layout text
        // and only the stack trace is printed.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
