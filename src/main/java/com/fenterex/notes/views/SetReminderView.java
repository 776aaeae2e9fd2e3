/*
 * Base layout for editing a reminder's date and time, with the on/off state supplied by a
 * subclass. updateDisplay splits a millisecond timestamp into year, month, day, hour and minute
 * fields and renders them, while onDateSet and onTimeSet update those fields from picker callbacks
 * and render again. Each render rebuilds a Calendar from the fields, and isDatePassed compares the
 * result with the current time to toggle the past-date warning. getTime converts the fields back
 * into milliseconds with the seconds set to zero.
 */
package com.fenterex.notes.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenterex.notes.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class SetReminderView extends RelativeLayout {

    public TextView mTime;
    public TextView mDate;
    public TextView mDatePassedAlert;

    public View mSave;
    public View mCancel;

    public int mYear;
    /**
     * Zero-based month as Calendar uses it, so January is 0.
     */
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mMinute;

    public SetReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // super runs first so the child views are attached before init looks them up by id.
        init();
    }

    void init(){
        mTime = (TextView) findViewById(R.id.time);
        mDate = (TextView) findViewById(R.id.date);

        mDatePassedAlert = (TextView) findViewById(R.id.date_passed);

        mSave = findViewById(R.id.save);
        mCancel = findViewById(R.id.cancel);
    }

    /**
     * Works only after inflation, because it uses the views found in init; the save and cancel
     * listeners are attached again on every call.
     */
    public void updateDisplay(long alarmTime, boolean enabled){

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarmTime);

        mDay = c.get(Calendar.DAY_OF_MONTH);
        mMonth = c.get(Calendar.MONTH);
        mYear = c.get(Calendar.YEAR);

        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                returnResult();
            }
        });
        mCancel.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
            }
        });

        updateDate();
        updateTime();

    }

    void returnResult(){

        Calendar c = Calendar.getInstance();

        c.set(mYear, mMonth, mDay, mHour, mMinute);
        c.set(Calendar.SECOND, 0);

        long time = c.getTimeInMillis();

        Intent intent = new Intent();
        intent.putExtra("enabled", isReminderEnabled());
        intent.putExtra("time", time);

    }

    public long getTime(){
        Calendar c = Calendar.getInstance();
        // Example: year Y, month 0, day 15, hour 9, minute 30 gives 9:30:00 on January 15 of Y in
        // the default time zone.
        c.set(mYear, mMonth, mDay, mHour, mMinute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Matches the DatePickerDialog callback signature; monthOfYear arrives zero-based and is
     * stored unchanged.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        updateDate();
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mHour = hourOfDay;
        mMinute = minute;
        updateTime();
        // updateDate also runs this check, so changing either the date or the time refreshes the
        // warning.
        if(isDatePassed()){
            mDatePassedAlert.setVisibility(View.VISIBLE);
        } else{
            mDatePassedAlert.setVisibility(View.GONE);
        }
    }

    private void updateDate(){

        Calendar c = Calendar.getInstance();
        c.set(mYear, mMonth, mDay, mHour, mMinute);
        Date date = c.getTime();

        SimpleDateFormat format = new SimpleDateFormat("MMM dd");
        // The year is appended after the "MMM dd" pattern; for example, month 0 and day 5 show
        // "Jan 05" followed by the year.
        mDate.setText(format.format(date)+" "+mYear);

        if(isDatePassed()){
            mDatePassedAlert.setVisibility(View.VISIBLE);
        } else{
            mDatePassedAlert.setVisibility(View.GONE);
        }

    }

    private void updateTime(){

        Calendar c = Calendar.getInstance();
        c.set(mYear, mMonth, mDay, mHour, mMinute);
        Date time = c.getTime();
        // 12-hour pattern with an AM/PM marker; for example, hour 14 and minute 5 show "2:05 PM".
        SimpleDateFormat format = new SimpleDateFormat("h:mm a");
        mTime.setText(format.format(time));

    }

    private boolean isDatePassed(){

        Calendar c = Calendar.getInstance();
        c.set(mYear, mMonth, mDay, mHour, mMinute);
        long time = c.getTimeInMillis();

        // Any moment before the current clock counts as passed, including an earlier time on the
        // same day.
        if(time < System.currentTimeMillis()){
            return true;
        }
        return false;

    }

    /**
     * Each subclass answers from its own on/off control.
     */
    public abstract boolean isReminderEnabled();

}
