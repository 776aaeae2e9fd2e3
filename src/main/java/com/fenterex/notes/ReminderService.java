package com.fenterex.notes;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.fenterex.notes.activity.AlarmNoteActivity;


/**
 * Rings a reminder started by ReminderReceiver: posts the note's notification in the foreground,
 * plays the alarm tone and stops on REMINDER_STOP. The notification stays until the note is
 * opened.
 */
public class ReminderService extends Service {

	MediaPlayer mMediaPlayer;

	BroadcastReceiver mStopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			stopReminder();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mStopReceiver, new IntentFilter("com.fenterex.notes.REMINDER_STOP"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int id = intent.getIntExtra("id", 0);
		String content = intent.getStringExtra("content");

		// The notification id is the note id; AlarmNoteActivity cancels it by that id.
		startForeground(id, buildNotification(id, content));
		playTone();
		sendBroadcast(new Intent("com.fenterex.notes.REMINDER_PLAYING"));
		return START_NOT_STICKY;
	}

	private Notification buildNotification(int id, String content) {
		// The channel MainActivity creates, made here too when MainActivity has not run.
		MainActivity.createNotificationChannel(this);

		Intent i = new Intent(this, AlarmNoteActivity.class);
		i.putExtra("id", id);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Builder(this, "sticky_notes")
				.setSmallIcon(R.drawable.ic_lock_idle_alarm_saver)
				.setContentTitle(getString(R.string.reminder))
				.setContentText(content)
				.setContentIntent(pendingIntent)
				.build();
	}

	/**
	 * Plays the tone the way the settings' preview does, through SettingsFragment.playTone.
	 */
	void playTone() {
		try {
			releasePlayer();
			mMediaPlayer = new MediaPlayer();
			SettingsFragment.playTone(this, mMediaPlayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void stopReminder() {
		releasePlayer();
		// false keeps the notification up after the service ends.
		stopForeground(false);
		stopSelf();
	}

	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mStopReceiver);
		releasePlayer();
		super.onDestroy();
	}
}
