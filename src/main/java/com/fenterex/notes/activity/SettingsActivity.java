/*
 * Hosts the app's preference screen, wiring each preference to a click or change handler. Tone
 * choice, the default-tone flag and the alarm volume are kept in the private "sticky_prefs" store,
 * which other screens read. The volume dialog's slider writes the volume live and plays a sample
 * through one MediaPlayer field. playSample replaces that player and stopPlayBack releases it, on
 * dialog dismissal and in onDestroy. Results from the ringtone picker and the backup and restore
 * screens return through onActivityResult, keyed by request codes 0, 1 and 2.
 */
package com.fenterex.notes.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenterex.notes.BackupRestoreActivity;
import com.fenterex.notes.CreditsActivity;
import com.fenterex.notes.MainActivity;
import com.fenterex.notes.R;
import com.fenterex.notes.Utils;

import java.io.IOException;

public class SettingsActivity extends PreferenceActivity implements
		OnSeekBarChangeListener {

	/**
	 * This id goes to showDialog, and onCreateDialog matches it to build the volume dialog.
	 */
	public static final int DIALOG_OPTION = 101;

	public static final String PREFERENCES_BACKUP_KEY = "prefs_backup";
	public static final String PREFERENCES_HELP = "prefs_help";
	public static final String PREFERENCES_TOS = "prefs_tos";
	public static final String PREFERENCES_CREDITS = "prefs_credits";
	public static final String PREFERENCES_TONE_KEY = "prefs_tone";
	public static final String PREFERENCES_VOLUME_KEY = "prefs_volume";
	public static final String PREFERENCES_DEFAULT_TONE = "prefs_default_tone";
	public static final String PREFERENCES_SD_CARD_RESTORE = "prefs_sd_card_backup";
	public static final String PREFERENCES_USAGE_STATS = "prefs_usage_stats";
	public static final String PREFERENCES_TTS = "prefs_tts";

	Preference mBackup;
	Preference mTone;
	Preference mVolume;
	Preference mUseDefault;
	Preference mSDRestore;
	Preference mUsageStas;

	SeekBar mVolumeSlider;
	TextView mVolumeIndicator;

	/**
	 * Holds the current sample player, or null when none exists. playSample and stopPlayBack each
	 * release it before it is dropped.
	 */
	MediaPlayer mMediaPlayer;

	private InterstitialAd mInterstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme();

		setContentView(R.layout.settings);

		addPreferencesFromResource(R.xml.preferences);

		setUpViews();
	}

	@Override
	protected void onDestroy() {
		// The interstitial shows only if one was built by loadAdMobInterstitial and has finished
		// loading.
		if (mInterstitial != null && mInterstitial.isLoaded()) {
			mInterstitial.show();
		}
		stopPlayBack();
		super.onDestroy();
	}

	private void setTheme() {
		int currentTheme = Utils.getTheme(getSharedPreferences(
				"sticky_prefs", Activity.MODE_PRIVATE)
				.getInt("theme", 0));
		setTheme(currentTheme);
	}

	OnPreferenceClickListener backupPreferenceClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent dropboxIntent = new Intent(SettingsActivity.this,
					DropboxBackupActivity.class);
			// Request code 1 is checked in onActivityResult, which closes settings when the backup
			// screen returns RESULT_OK.
			startActivityForResult(dropboxIntent, 1);
			return false;
		}
	};

	OnPreferenceClickListener sdRestoreClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent restore = new Intent(SettingsActivity.this,
					BackupRestoreActivity.class);
			// Request code 2 is handled like code 1: an OK result from the restore screen finishes
			// settings.
			startActivityForResult(restore, 2);
			return false;
		}
	};

	OnPreferenceClickListener tonePreferenceClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_ALL);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			SharedPreferences stickyPrefs = getSharedPreferences(
					"sticky_prefs", Activity.MODE_PRIVATE);
			String stringRingtone = stickyPrefs.getString(
					"tone", null);
			// A stored tone URI preselects that tone in the picker. An absent or empty value opens
			// the picker with nothing preselected.
			if (!TextUtils.isEmpty(stringRingtone)) {
				Uri ringtone = Uri.parse(stringRingtone);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						ringtone);
			}
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
					getString(R.string.alarm_tone));
			// Request code 0 routes the picked URI to onActivityResult.
			startActivityForResult(intent, 0);
			return true;
		}
	};

	OnPreferenceClickListener defaultToneVolumePreferenceClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The checkbox has already toggled when this runs, so isChecked gives the new state.
			// That state is copied into "sticky_prefs" and disables the tone picker while the
			// default tone is in use.
			CheckBoxPreference cbp = ((CheckBoxPreference) preference);
			SharedPreferences preferences = getSharedPreferences(
					"sticky_prefs", Activity.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putBoolean("usedefaulttone", cbp.isChecked())
					.commit();
			if (cbp.isChecked()) {
				mTone.setEnabled(false);
			} else {
				mTone.setEnabled(true);
			}
			return true;
		}
	};

	OnPreferenceClickListener toneVolumePreferenceClick = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The first call builds the dialog through onCreateDialog, and later calls reuse it.
			showDialog(DIALOG_OPTION);
			return true;
		}
	};

	void setUpViews() {
		mBackup = findPreference(PREFERENCES_BACKUP_KEY);
		mBackup.setOnPreferenceClickListener(backupPreferenceClick);
		mTone = findPreference(PREFERENCES_TONE_KEY);
		mTone.setOnPreferenceClickListener(tonePreferenceClick);
		mVolume = findPreference(PREFERENCES_VOLUME_KEY);
		mVolume.setOnPreferenceClickListener(toneVolumePreferenceClick);
		mUseDefault = findPreference(PREFERENCES_DEFAULT_TONE);
		mUseDefault
				.setOnPreferenceClickListener(defaultToneVolumePreferenceClick);
		mSDRestore = findPreference(PREFERENCES_SD_CARD_RESTORE);
		mSDRestore.setOnPreferenceClickListener(sdRestoreClick);
		Preference help = findPreference(PREFERENCES_HELP);
		help.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent faq = new Intent(SettingsActivity.this,
						WebViewActivity.class);
				faq.putExtra("loadad", true);
				faq.putExtra("url", "file:///android_asset/faq_sticky.html");
				faq.putExtra("title", getString(R.string.help_faq));
				startActivity(faq);
				return false;
			}
		});

		Preference tos = findPreference(PREFERENCES_TOS);
		tos.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent tosIntent = new Intent(SettingsActivity.this,
						WebViewActivity.class);
				tosIntent.putExtra("url", "file:///android_asset/tos_sticky.html");
				tosIntent.putExtra("title", getString(R.string.tos_title));
				tosIntent.putExtra("tos", true);
				startActivity(tosIntent);
				return false;
			}
		});
		
		CheckBoxPreference ups = (CheckBoxPreference) findPreference(PREFERENCES_USAGE_STATS);
		ups.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					if ((Boolean) newValue) {
						// The static flag is shared with MainActivity, so turning tracking on or
						// off here applies app-wide.
						MainActivity.USAGE_TRACKING = true;
						FlurryAgent.setLogEnabled(false);
						// Analytics start only with an API key; an empty key throws.
						if (!TextUtils.isEmpty(Utils.MY_FLURRY_APIKEY))
							new FlurryAgent.Builder().build(SettingsActivity.this, Utils.MY_FLURRY_APIKEY);
					} else {
						MainActivity.USAGE_TRACKING = false;
					}
				}
				// Returning true lets the preference store newValue, so the checkbox shows it.
				return true;
			}
		});

		Intent creditsIntent = new Intent(this, CreditsActivity.class);
		Preference credits = findPreference(PREFERENCES_CREDITS);
		credits.setIntent(creditsIntent);

		SharedPreferences stickyPrefs = getSharedPreferences(
				"sticky_prefs", Activity.MODE_PRIVATE);
		String stringRingtone = stickyPrefs.getString(
				"tone", null);
		Ringtone ringtoneObj = null;
		if (!TextUtils.isEmpty(stringRingtone)) {
			Uri ringtone = Uri.parse(stringRingtone);
			ringtoneObj = RingtoneManager.getRingtone(this, ringtone);
		}

		// Without a stored, resolvable tone, the summary shows the system default alarm title. If
		// there is no resolvable system default either, the summary is left as it is.
		if (ringtoneObj != null) {
			mTone.setSummary(ringtoneObj.getTitle(this));
		} else {
			Uri fallbackRing = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (fallbackRing != null) {
				Ringtone defaultRingtone = RingtoneManager.getRingtone(this,
						fallbackRing);
				if (defaultRingtone != null)
					mTone.setSummary(defaultRingtone.getTitle(this));
			}
		}

		// The stored volume is a slider step. The default of 4 displays as (4 + 1) * 10 = 50%.
		int volume = getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE).getInt("tonevolume", 4);
		volume = volume + 1;
		mVolume.setSummary(volume * 10 + "%");

		// This reads the checkbox's own value from the default preference store, not
		// "sticky_prefs". When unset it counts as true, so the tone picker starts disabled.
		if (getPreferenceManager().getSharedPreferences().getBoolean(
				PREFERENCES_DEFAULT_TONE, true)) {
			mTone.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A null picked URI stores an empty tone string and shows the default label. playSample
		// then falls back to the system default alarm URI.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Uri ringtone = intent
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (ringtone != null) {
				Ringtone ringtoneObj = RingtoneManager.getRingtone(this,
						ringtone);
				if (ringtoneObj != null) {
					mTone.setSummary(ringtoneObj.getTitle(this));
					getSharedPreferences("sticky_prefs",
							Activity.MODE_PRIVATE).edit()
							.putString("tone", ringtone.toString())
							.commit();
				} else {
					Toast.makeText(this, getString(R.string.invalid_rt),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				getSharedPreferences("sticky_prefs",
						Activity.MODE_PRIVATE).edit()
						.putString("tone", "").commit();
				mTone.setSummary(R.string.alarm_tone_default);
			}
		} else if ((requestCode == 1 || requestCode == 2)
				&& resultCode == Activity.RESULT_OK) {
			finish();
		}
		// Request codes other than 0, 1 and 2, and results other than OK, are only passed on to
		// the superclass.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_OPTION: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The OK button does nothing, because each slider movement is already saved in
			// onProgressChanged.
			builder.setTitle(R.string.alarm_volume).setPositiveButton(
					R.string.ok, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			int volume = getSharedPreferences("sticky_prefs",
					Activity.MODE_PRIVATE).getInt("tonevolume", 4);
			View layout = getLayoutInflater().inflate(R.layout.volume_slider,
					null);
			mVolumeIndicator = (TextView) layout
					.findViewById(R.id.volume_value);
			mVolumeSlider = (SeekBar) layout.findViewById(R.id.volume_slider);
			// The label and slider start from the stored step, for example 4 gives 50%, so
			// reopening the dialog shows the last saved value.
			mVolumeIndicator.setText((volume + 1) * 10 + "%");
			mVolumeSlider.setProgress(volume);
			mVolumeSlider.setOnSeekBarChangeListener(this);
			builder.setView(layout);

			Dialog dialog = builder.create();
			// Closing the dialog in any way stops the sample through stopPlayBack.
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					stopPlayBack();
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Each step is written to "sticky_prefs" at once, so the stored volume always matches the
		// slider.
		mVolumeIndicator.setText((progress + 1) * 10 + "%");
		mVolume.setSummary((progress + 1) * 10 + "%");
		getSharedPreferences("sticky_prefs", Activity.MODE_PRIVATE)
				.edit().putInt("tonevolume", progress).commit();
		// A sample starts only when none is playing. A move during playback just rescales the
		// running player instead of restarting it.
		if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
			playSample();
		}
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			// The step maps to a player gain of (step + 1) / 10, for example step 6 gives 0.7.
			float volume = (progress + 1f) / 10;
			mMediaPlayer.setVolume(volume, volume);
			Log.d("Sticky", "Vol: " + volume);
		}
	}

	void playSample() {
		try {
			if (mMediaPlayer != null) {
				// Any earlier player is released first, so at most one sample player is held.
				mMediaPlayer.release();
			}

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The alarm stream is raised to its maximum, so loudness is set by the per-player gain
			// applied in startAlarm.
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

			// With the default-tone flag set, or never set, the bundled raw tone is used.
			// Otherwise the stored tone URI is used, or the system default alarm URI when none is
			// stored.
			if (getSharedPreferences(
					"sticky_prefs",
					Activity.MODE_PRIVATE).getBoolean("usedefaulttone", true)) {
				setDataSourceFromResource(getResources(), mMediaPlayer,
						R.raw.fallbackring);
			} else {
				SharedPreferences preferences = getSharedPreferences(
						"sticky_prefs", Activity.MODE_PRIVATE);
				String stringRingtone = preferences.getString(
						"tone", null);
				try {
					Uri ringtone = null;
					if (!TextUtils.isEmpty(stringRingtone)) {
						ringtone = Uri.parse(stringRingtone);
					} else {
						ringtone = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_ALARM);
					}
					mMediaPlayer.setDataSource(getApplicationContext(),
							ringtone);
				} catch (Exception e) {
					setDataSourceFromResource(getResources(), mMediaPlayer,
							R.raw.fallbackring);
				}
			}
			startAlarm(mMediaPlayer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setDataSourceFromResource(Resources resources,
			MediaPlayer player, int res) throws IOException {
		// The descriptor is closed once the player has its data source, so it is not held open.
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	private void startAlarm(MediaPlayer player) throws IOException,
			IllegalArgumentException, IllegalStateException {
		player.setAudioStreamType(AudioManager.STREAM_ALARM);
		// The volume is reread from "sticky_prefs". The change handler has already saved it before
		// playSample runs, so the sample starts at the slider's level.
		int toneVolume = getSharedPreferences("sticky_prefs",
				Activity.MODE_PRIVATE).getInt("tonevolume", 5);

		float volume = (toneVolume + 1f) / 10;
		player.setVolume(volume, volume);
		player.setLooping(false);
		// prepare runs synchronously, so start is called only once the player is ready. With
		// looping off, the sample plays once.
		player.prepare();
		player.start();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	void stopPlayBack() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		// The field is cleared even when nothing was playing, so onProgressChanged's null check
		// leads to a new player next time.
		mMediaPlayer = null;
	}

	public void loadAdMobInterstitial() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The ad is created and loaded on the UI thread. onDestroy shows it only if
				// loading has finished by then.
				mInterstitial = new InterstitialAd(SettingsActivity.this);
				mInterstitial.setAdUnitId(Utils.getInterstitialId(SettingsActivity.this));
				AdRequest adRequest = new AdRequest.Builder().build();
				mInterstitial.loadAd(adRequest);
			}
		});
	}
}
