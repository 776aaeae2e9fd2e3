/*
 * Schedules and cancels wake-up alarms that deliver a note's reminder to ReminderReceiver. Each
 * note's alarm is identified by a request code derived from its creation time. Because
 * PendingIntent matching ignores extras, checkReminder and removeReminder can find the alarm that
 * addReminder created by using a bare intent with the same code. The two-argument addReminder
 * follows the note's reminder flag, either replacing any existing alarm or cancelling it, and the
 * three-argument form does the scheduling.
 */
package com.fenterex.notes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReminderHelper {

	public static void addReminder(Context context, Note note){

		if(note.mReminderEnabled == 1){

			// Any alarm already registered under this request code is cancelled before
			// rescheduling.
			if(checkReminder(context, note)){
				removeReminder(context, note);
			}

			addReminder(context, note, note.mReminderTime);
		}

		else{
			removeReminder(context, note);
		}
	}

	public static void addReminder(Context context, Note note, long time){

		// Past or current times are skipped silently, so an elapsed reminder schedules nothing.
		if(isFuture(time)){
			//Proceed to schedule

			int requestCode = getRequestCode(note);

			Intent intent = new Intent(context, ReminderReceiver.class);
			intent.putExtra("id", note.mNoteId);
			intent.putExtra("colorid", note.mColorId);
			intent.putExtra("requestid", requestCode);
			intent.putExtra("content", note.mContent);
			// An earlier PendingIntent with the same request code is cancelled and replaced.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			//AlarmManager
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			// From KitKat on, set() may be delayed by alarm batching, so setExact keeps the
			// reminder on time.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
			else
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

			Date date=new Date(time);

			SimpleDateFormat df2 = new SimpleDateFormat("h:mm:ss a, MMM d");
			String dateText = df2.format(date);

			Utils.Log("added reminder.. : " + dateText);
		}
	}

	public static boolean isFuture(long time){

		try{
			Calendar cal = Calendar.getInstance();
			// True only when the time is strictly after now.
			if(time > cal.getTimeInMillis())return true;
		}
		catch(Exception e){
		}

		return false;
	}

	public static boolean checkReminder(Context context, Note note) {

		int requestCode = getRequestCode(note);
		Intent intent = new Intent(context, ReminderReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
		return pendingIntent != null;
	}

	/**
	 * Casts mCreatedTime to int, so 5000 gives request code 5000. Only a null mCreatedTime falls
	 * back to the current time in seconds.
	 */
	static int getRequestCode(Note note) {
		long insertedTime = Calendar.getInstance().getTimeInMillis()/1000;

		if(note.mCreatedTime != null)insertedTime = note.mCreatedTime;

		return (int) insertedTime;
	}

	public static void removeReminder(Context context, Note note){

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ReminderReceiver.class);

		// Flag 0 creates the PendingIntent if none exists, so cancel always has an object even
		// when nothing was scheduled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(note), intent, 0);

		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();
	}
}
