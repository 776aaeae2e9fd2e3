package com.fenterex.notes.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;


import com.fenterex.notes.R;

/**
 * Asks for the PIN and returns RESULT_OK when it matches the stored "pin". Any other entry, or
 * leaving the screen, returns RESULT_CANCELED and the caller reports the failure.
 */
public class AuthenticationActivity extends BaseActivity {

    EditText mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        mPin = (EditText) findViewById(R.id.pin);
        findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = getSharedPreferences("sticky_prefs", MODE_PRIVATE).getString("pin", null);
                setResult(mPin.getText().toString().equals(pin) ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
    }
}
