/*
 * Reminder editor that uses a Switch as its on/off control; updateDisplay sets its checked state
 * from the stored flag and isReminderEnabled reports it back.
 */
package com.fenterex.notes.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.fenterex.notes.R;

public class SetReminderSwitch extends SetReminderView {

    public Switch mOnOff;

    public SetReminderSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        // Assigned before super.onFinishInflate so the control exists before the base class init
        // and any call to updateDisplay.
        mOnOff = (Switch) findViewById(R.id.on_off);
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
