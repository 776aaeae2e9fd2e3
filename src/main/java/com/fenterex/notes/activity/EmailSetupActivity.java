package com.fenterex.notes.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;


import com.fenterex.notes.R;
import com.fenterex.notes.Utils;

/**
 * Sets up the PIN that locks notes. It is stored under "pin" in the "sticky_prefs" preferences; an
 * empty entry is refused and nothing is stored.
 */
public class EmailSetupActivity extends BaseActivity {

    EditText mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_setup);
        mPin = (EditText) findViewById(R.id.pin);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePin();
            }
        });
    }

    private void savePin() {
        String pin = mPin.getText().toString();
        if (TextUtils.isEmpty(pin)) {
            Utils.showToast(this, R.string.pin_empty);
            return;
        }
        getSharedPreferences("sticky_prefs", MODE_PRIVATE).edit().putString("pin", pin).commit();
        setResult(RESULT_OK);
        finish();
    }
}
