/*
 * Reminder editor that uses a checkbox as its on/off control; updateDisplay writes the enabled
 * state into the checkbox and isReminderEnabled reads it back.
 */
package com.fenterex.notes.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.fenterex.notes.R;

public class SetReminderCheck extends SetReminderView {

    public CheckBox mOnOff;

    public SetReminderCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        // Looked up before the superclass call, which runs the base class init, so the checkbox
        // exists before updateDisplay can use it.
        mOnOff = (CheckBox) findViewById(R.id.on_off);
        super.onFinishInflate();
    }

    @Override public void updateDisplay(long alarmTime, boolean enabled){
        mOnOff.setChecked(enabled);
        super.updateDisplay(alarmTime, enabled);
    }

    @Override public boolean isReminderEnabled(){
        return mOnOff.isChecked();
    }

}
