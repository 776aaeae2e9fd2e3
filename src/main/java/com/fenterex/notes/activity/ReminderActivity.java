/*
 * Lets the user choose a reminder date and time and an on/off state, then returns them to the
 * caller as an activity result. setupViews seeds the fields from the "reminder" and
 * "reminderenabled" extras, falling back to ten minutes from now. The fields mYear, mMonth, mDay,
 * mHour and mMinute are the shared state. The picker dialogs write them through onDateSet and
 * onTimeSet, the button labels and the past-time alert are refreshed from them, and the save path
 * turns them back into epoch milliseconds.
 */
package com.fenterex.notes.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fenterex.notes.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReminderActivity extends Activity implements OnDateSetListener,
		OnTimeSetListener, OnClickListener {

	private static final String TAG = "ReminderActivity";

	/**
	 * The date and time fields hold calendar values: the month is zero-based as in Calendar, and
	 * the hour is 0–23.
	 */
	private int mDay;
	private int mMonth;

	static final int TIME_DIALOG_ID = 2;
	private static final int DATE_DIALOG_ID = 1;
	private int mYear;
	private int mHour;
	private int mMinute;

	Button mTimePicker;
	Button mDatePicker;

	DatePickerDialog mDatePickerDialog;
	TimePickerDialog mTimePickerDialog;

	ToggleButton mOnOff;

	View mDatePassedAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.reminder);

		setupViews();

		super.onCreate(savedInstanceState);
	}

	public void setupViews() {
		mDatePassedAlert = findViewById(R.id.time_passed);

		mTimePicker = (Button) findViewById(R.id.time_picker);
		mDatePicker = (Button) findViewById(R.id.date_picker);
		mOnOff = (ToggleButton) findViewById(R.id.onoff);

		// Default reminder time is ten minutes from now
		Long reminder = System.currentTimeMillis() + 1000 * 60 * 10;
		int reminderEnabled = 0;
		// A missing "reminder" extra reads as -1 and is replaced by the ten-minute default. A
		// missing "reminderenabled" extra leaves the reminder off.
		if (getIntent().getExtras() != null) {
			reminder = getIntent().getExtras()
					.getLong("reminder", -1);
			if (reminder == -1) {
				reminder = System.currentTimeMillis() + 1000 * 60 * 10;
			}
			reminderEnabled = getIntent().getIntExtra(
					"reminderenabled", 0);
		} else {
			Log.d(TAG, " not received anything in extras ");
		}

		Log.d(TAG, " reminderenabled: " + reminderEnabled + " reminder: "
				+ reminder);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(reminder);
		calendar.getTime();
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mMonth = calendar.get(Calendar.MONTH);
		mYear = calendar.get(Calendar.YEAR);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);

		Log.d(TAG, " day: " + mDay + " month: " + mMonth + " year: " + mYear
				+ " hour: " + mHour + " minute: " + mMinute);
		updateDate();
		updateTime();

		if (reminderEnabled == 1) {
			mOnOff.setChecked(true);
		}

		// The constructor needs initial values, so placeholders are passed and then overwritten at
		// once with the fields.
		mDatePickerDialog = new DatePickerDialog(this, this, 2012, 1, 1);
		mDatePickerDialog.updateDate(mYear, mMonth, mDay);

		mTimePickerDialog = new TimePickerDialog(this, this, 1, 1, false);
		mTimePickerDialog.updateTime(mHour, mMinute);
		
		if (isDatePassed()) {
			mDatePassedAlert.setVisibility(View.VISIBLE);
		} else {
			mDatePassedAlert.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return mDatePickerDialog;
		case TIME_DIALOG_ID:
			return mTimePickerDialog;
		}
		return null;
	}

	private boolean isDatePassed() {
		Calendar calendar = Calendar.getInstance();
		// Only year through minute are set; seconds and milliseconds keep the current instant's
		// values.
		calendar.set(mYear, mMonth, mDay, mHour, mMinute);
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			// An enabled reminder in the past is refused: the alert shakes and the activity stays
			// open. A disabled reminder may be saved with any time.
			if (isDatePassed() && mOnOff.isChecked()) {
				Animation animationShake = AnimationUtils.loadAnimation(this,
						R.anim.shake);
				mDatePassedAlert.startAnimation(animationShake);
			} else {
				Intent reminderIntent = new Intent();
				Calendar c = Calendar.getInstance();
				c.set(mYear, mMonth, mDay, mHour, mMinute);
				// Seconds are zeroed so the saved time is on the minute; for example, 14:05 on the
				// chosen day becomes that day at 14:05:00.
				c.set(Calendar.SECOND, 0);
				reminderIntent.putExtra("reminder",
						c.getTimeInMillis());
				reminderIntent.putExtra("reminderenabled",
						mOnOff.isChecked() ? 1 : 0);
				setResult(RESULT_OK, reminderIntent);
				finish();
			}
			break;
		case R.id.discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.time_picker:
			showDialog(TIME_DIALOG_ID);
			break;
		case R.id.date_picker:
			showDialog(DATE_DIALOG_ID);
			break;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Log.d(TAG, "year: " + year + " month: " + monthOfYear + " day: "
				+ dayOfMonth);
		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
		updateDate();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinute = minute;
		updateTime();
		if (isDatePassed()) {
			mDatePassedAlert.setVisibility(View.VISIBLE);
		} else {
			mDatePassedAlert.setVisibility(View.INVISIBLE);
		}
	}

	private void updateDate() {
		Calendar c = Calendar.getInstance();
		c.set(mYear, mMonth, mDay, mHour, mMinute);
		Date date = c.getTime();

		// The year is appended separately after the "MMM dd" text, for example "Mar 07 2013".
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
		mDatePicker.setText(formatter.format(date) + " " + mYear);
		if (isDatePassed()) {
			mDatePassedAlert.setVisibility(View.VISIBLE);
		} else {
			mDatePassedAlert.setVisibility(View.INVISIBLE);
		}
	}

	private void updateTime() {
		Calendar c = Calendar.getInstance();
		c.set(mYear, mMonth, mDay, mHour, mMinute);
		Date date = c.getTime();

		SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
		mTimePicker.setText(formatter.format(date));
	}
}
