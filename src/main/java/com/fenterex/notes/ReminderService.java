package com.fenterex.notes;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.fenterex.notes.activity.AlarmNoteActivity;

import java.io.IOException;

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
	 * Plays the tone the way the settings' preview does.
	 */
	void playTone() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}

			SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			if (prefs.getBoolean("usedefaulttone", true)) {
				setDataSourceFromResource(mMediaPlayer, R.raw.fallbackring);
			} else {
				String sound = prefs.getString("tone", null);
				Uri tone;
				try {
					if (!TextUtils.isEmpty(sound)) {
						tone = Uri.parse(sound);
					} else {
						tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					}
					mMediaPlayer.setDataSource(getApplicationContext(), tone);
				} catch (Exception e) {
					setDataSourceFromResource(mMediaPlayer, R.raw.fallbackring);
				}
			}

			float vol = (1f + (float) prefs.getInt("tonevolume", 5)) / 10f;
			mMediaPlayer.setVolume(vol, vol);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setDataSourceFromResource(MediaPlayer player, int res) throws IOException {
		AssetFileDescriptor afd = getResources().openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	void stopReminder() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// false keeps the notification up after the service ends.
		stopForeground(false);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mStopReceiver);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}
}
