/*
 * Builds the settings screen from R.xml.preferences and wires its entries. Help and terms open
 * WebViewActivity. Backup, restore and PIN start activities for a result. The tone entry opens the
 * system alarm-tone picker, and the volume entry opens ToneDialog. Choices are kept in the private
 * "sticky_prefs" file, which playTone reads to pick and play the alarm sound. While ToneDialog is
 * shown, the fragment holds its slider and label and listens to the slider; each move saves the
 * level and plays a sample through mMediaPlayer, which stopPlayBack releases when the dialog
 * closes.
 */
package com.fenterex.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.fenterex.notes.activity.EmailSetupActivity;
import com.fenterex.notes.activity.NewDropboxBackupActivity;
import com.fenterex.notes.activity.WebViewActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SettingsFragment extends PreferenceFragment implements
        SeekBar.OnSeekBarChangeListener {

    public static final int DIALOG_OPTION = 101;
    /**
     * Slider and its percentage label inside the open ToneDialog; ToneDialog.onCreateDialog sets
     * them and onProgressChanged updates them.
     */
    TextView mVolumeIndicator;
    SeekBar mVolumeSlider;

    Preference mUsageStas;
    Preference mTone;
    Preference mBackup;
    Preference mUseDefault;
    Preference mSDRestore;
    Preference mVolume;
    Preference mPIN;
    /**
     * Application context taken in setUpViews and read by the tone and default-tone listeners;
     * onDetach clears it.
     */
    Context mContext;
    /**
     * Sample player for the volume slider; playSample replaces it and stopPlayBack releases it,
     * and it is null when nothing has been played.
     */
    MediaPlayer mMediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before setUpViews, since findPreference only finds
        // entries in this hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        setUpViews();
    }

    void setUpViews() {
        // Each key must exist in R.xml.preferences; otherwise findPreference gives null and the
        // listener call that follows throws.
        mBackup = findPreference(PREFERENCES_BACKUP_KEY);
        mBackup.setOnPreferenceClickListener(backupPreferenceClick);
        mTone = findPreference(PREFERENCES_TONE_KEY);
        mTone.setOnPreferenceClickListener(tonePreferenceClick);
        mVolume = findPreference(PREFERENCES_VOLUME_KEY);
        mVolume.setOnPreferenceClickListener(toneVolumePreferenceClick);
        mUseDefault = findPreference(PREFERENCES_DEFAULT_TONE);
        mUseDefault
                .setOnPreferenceClickListener(defaultToneVolumePreferenceClick);
        mPIN = findPreference(PREFERENCES_PIN);
        mPIN.setOnPreferenceClickListener(pinClick);
        mSDRestore = findPreference(PREFERENCES_SD_CARD_RESTORE);
        mSDRestore.setOnPreferenceClickListener(sdRestoreClick);

        Preference help = findPreference("prefs_help");
        help.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference arg0) {
                Intent webView = new Intent(getActivity(),
                        WebViewActivity.class);
                // WebViewActivity reads these extras; returning false lets the preference's own
                // click handling go on.
                webView.putExtra("loadad", true);
                webView.putExtra("url", "file:///android_asset/faq_sticky.html");
                webView.putExtra("title", getString(R.string.help_faq));
                startActivity(webView);
                return false;
            }

        });
        Preference tos = findPreference(PREFERENCES_TOS);
        tos.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference arg0) {
                Intent webView = new Intent(getActivity(),
                        WebViewActivity.class);
                webView.putExtra("url", "file:///android_asset/tos_sticky.html");
                webView.putExtra("title", getString(R.string.tos_title));
                webView.putExtra("tos", true);
                startActivity(webView);
                return false;
            }

        });

        // The application context outlives this fragment's activity, so the listeners can use it
        // until onDetach clears it.
        mContext = getActivity().getApplicationContext();
        SharedPreferences prefs = mContext.getSharedPreferences("sticky_prefs",
                Context.MODE_PRIVATE);
        Ringtone tone;
        // A missing or empty "tone" means no custom tone is stored; the summary then shows the
        // title of the system default alarm, if the device has one.
        String toneStr = prefs.getString("tone", null);
        if (!TextUtils.isEmpty(toneStr)) {
            Uri toneUri = Uri.parse(toneStr);
            tone = RingtoneManager.getRingtone(mContext, toneUri);
        } else {
            tone = null;
        }

        if (tone != null) {
            mTone.setSummary(tone.getTitle(mContext));
        } else {
            Uri defaultRingtone = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (defaultRingtone != null) {
                tone = RingtoneManager.getRingtone(mContext, defaultRingtone);
                mTone.setSummary(tone.getTitle(mContext));
            }
        }

        // The stored level is the slider position, not a percent: position p shows as 10 * (p + 1)
        // percent, so the default 4 shows 50%.
        int toneVoulme = mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
                .getInt("tonevolume", 4);
        toneVoulme += 1;
        mVolume.setSummary((toneVoulme * 10) + "%");
        // The checkbox value lives in the default shared preferences under its key, while playTone
        // reads its copy in "sticky_prefs"; both default to true, so the picker starts disabled
        // until the box is cleared.
        if (getPreferenceManager().getSharedPreferences().getBoolean(
                PREFERENCES_DEFAULT_TONE, true)) {
            mTone.setEnabled(false);
        }
    }

    /* Tone picker */
    Preference.OnPreferenceClickListener tonePreferenceClick = new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
            // The picker lists alarm tones only, with no silent entry, and preselects the stored
            // tone if there is one; request code 0 sends the answer to the first branch of
            // onActivityResult.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_ALARM);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            String selectedRingtone = mContext.getSharedPreferences(
                    "sticky_prefs", Context.MODE_PRIVATE).getString("tone", null);
            if (!TextUtils.isEmpty(selectedRingtone)) {
                Uri selectedUri = Uri.parse(selectedRingtone);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        selectedUri);
            }
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                    getString(R.string.alarm_tone));
            startActivityForResult(intent, 0);
            return true;
        }
    };

    /* Use-default-tone toggle */
    Preference.OnPreferenceClickListener defaultToneVolumePreferenceClick = new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
            // The checkbox has already toggled when this runs, so isChecked is the new state. It
            // is copied into "sticky_prefs" for playTone, and the picker is enabled only while the
            // default tone is off.
            CheckBoxPreference checkPerf = (CheckBoxPreference) preference;
            mContext.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("usedefaulttone", checkPerf.isChecked())
                    .commit();
            if (checkPerf.isChecked()) {
                mTone.setEnabled(false);
            } else {
                mTone.setEnabled(true);
            }
            return true;
        }
    };

    /* Reminder tone volume control */
    Preference.OnPreferenceClickListener toneVolumePreferenceClick = new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference preference) {
            DialogFragment newFragment = new ToneDialog();
            ToneDialog dialog = (ToneDialog) newFragment;
            // The dialog holds the fragment only weakly, so an open dialog does not keep the
            // settings reachable; the target fragment is the fallback after the dialog is
            // recreated.
            dialog.mSettingsReference = new WeakReference<SettingsFragment>(
                    SettingsFragment.this);
            dialog.setTargetFragment(SettingsFragment.this, 0);
            newFragment.show(getActivity().getFragmentManager(), "");
            return true;
        }
    };

    /**
     * Volume dialog with a slider; the owning SettingsFragment, reached through
     * mSettingsReference, saves and previews each position.
     */
    public static class ToneDialog extends DialogFragment {
        WeakReference<SettingsFragment> mSettingsReference;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // A dialog that the system made anew (e.g. on rotation) finds the settings through
            // its target fragment, which is restored with it.
            if (mSettingsReference == null) {
                mSettingsReference = new WeakReference<SettingsFragment>(
                        (SettingsFragment) getTargetFragment());
            }
            SettingsFragment fragment = mSettingsReference.get();
            Activity act = null;
            if (fragment != null) {
                act = fragment.getActivity();
            }

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(act,
                            R.style.NewAppTheme3));
            // OK has no action of its own: the button dismisses the dialog, and every slider move
            // is already saved.
            builder.setTitle(R.string.alarm_volume)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {

                                }
                            });
            // Opens at the saved position, labelled with the same formula as the preference
            // summary, so 4 gives 50%.
            int progress = act.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getInt(
                    "tonevolume", 4);

            LayoutInflater inflater = act.getLayoutInflater();
            View view = inflater.inflate(R.layout.volume_slider, null);
            // The views are stored in the fragment, not the dialog, because the fragment is the
            // slider listener and updates the label in onProgressChanged.
            fragment.mVolumeIndicator = (TextView) view
                    .findViewById(R.id.volume_value);
            fragment.mVolumeSlider = (SeekBar) view
                    .findViewById(R.id.volume_slider);

            fragment.mVolumeIndicator.setText((10 * (progress + 1)) + "%");
            fragment.mVolumeSlider.setProgress(progress);
            // The listener is attached after setProgress, so opening the dialog neither saves nor
            // plays anything.
            fragment.mVolumeSlider.setOnSeekBarChangeListener(fragment);

            builder.setView(view);
            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

            // Closing the dialog in any way stops a sample that is still playing.
            SettingsFragment frag = mSettingsReference.get();
            if (frag != null) {
                frag.stopPlayBack();
            }
            super.onDismiss(dialog);
        }

    }

    /**
     * Each step updates the label and summary and commits the position at once, before playSample,
     * so playTone reads the new level. A sample starts only when none is playing; a playing one is
     * just rescaled, e.g. position 7 sets both channels to 0.8.
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        mVolumeIndicator.setText((10 * (progress + 1)) + "%");
        mVolume.setSummary((10 * (progress + 1)) + "%");
        getActivity().getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
                .putInt("tonevolume", progress).commit();
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            playSample();
        }
        // Checked again because playSample may fail with its error only printed, leaving no
        // playing player.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            float volume = (1 + (float) progress) / 10f;
            mMediaPlayer.setVolume(volume, volume);
            Log.d("Sticky", "Vol: " + volume);
        }

    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity context = getActivity();
        // Code 0 is the ringtone picker. A picked tone that RingtoneManager cannot open is refused
        // with a toast and the old choice kept. A null pick stores an empty "tone", which playTone
        // and setUpViews treat as the system default alarm.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri ringtone = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtone != null) {
                Ringtone tone = RingtoneManager.getRingtone(context, ringtone);
                if (tone != null) {
                    mTone.setSummary(tone.getTitle(context));
                    context.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
                            .putString("tone", ringtone.toString()).commit();
                } else {
                    Toast.makeText(context, getString(R.string.invalid_rt),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                context.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
                        .putString("tone", "").commit();
                mTone.setSummary(R.string.alarm_tone_default);
            }
        } else if (requestCode == 1 || requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                context.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    Preference.OnPreferenceClickListener backupPreferenceClick = new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(),
                    NewDropboxBackupActivity.class);
            startActivityForResult(intent, 1);
            return false;
        }
    };

    Preference.OnPreferenceClickListener sdRestoreClick = new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(),
                    BackupRestoreActivity.class);
            startActivityForResult(intent, 2);
            return false;
        }
    };

    Preference.OnPreferenceClickListener pinClick = new OnPreferenceClickListener() {

        public boolean onPreferenceClick(Preference arg0) {
            Intent intent = new Intent(getActivity(), EmailSetupActivity.class);
            startActivityForResult(intent, 5);
            return false;
        }
    };

    void playSample() {
        try {

            // The old player is released before a new one is made, so at most one sample plays at
            // a time.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }

            mMediaPlayer = null;
            mMediaPlayer = new MediaPlayer();
            // playTone prepares synchronously and starts playback; on IOException the stack trace
            // is printed and mMediaPlayer stays unstarted.
            playTone(getActivity(), mMediaPlayer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the alarm tone that "usedefaulttone", "tone" and "tonevolume" in "sticky_prefs" choose,
     * on the alarm stream at its full volume. ReminderService rings reminders with it too.
     */
    static void playTone(Context context, MediaPlayer player) throws IOException {
        // The alarm stream level is device-wide, so this also changes how loud other alarms are;
        // flag 0 shows no volume UI.
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int maxAlarmVolumeSettings = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                maxAlarmVolumeSettings, 0);

        // The stream type must be set before prepare; startAlarm sets it again.
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        if (context
                .getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
                .getBoolean("usedefaulttone", true)) {
            setDataSourceFromResource(context.getResources(), player,
                    R.raw.fallbackring);
        } else {
            String sound = context.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE)
                    .getString("tone", null);
            Uri tone;
            try {
                // Any exception here, such as a stored tone that can no longer be opened, falls
                // back to the bundled fallbackring resource.
                if (!TextUtils.isEmpty(sound)) {
                    tone = Uri.parse(sound);
                } else {
                    tone = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_ALARM);
                }
                player.setDataSource(
                        context.getApplicationContext(), tone);
            } catch (Exception e) {
                setDataSourceFromResource(context.getResources(), player,
                        R.raw.fallbackring);
            }
        }
        startAlarm(context, player);
    }

    private static void setDataSourceFromResource(Resources resources,
            MediaPlayer player, int res) throws IOException {
        // A raw resource is a slice of the application package file, so the descriptor is passed
        // with its start offset and length. The player does not need the caller's descriptor after
        // setDataSource returns, so it is closed right away.
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();
        }
    }

    /**
     * Player volume is relative to the stream that playTone raised: saved position p gives (1 + p)
     * / 10, e.g. 4 gives 0.5; with nothing saved it uses 5, giving 0.6. The tone plays once, and
     * prepare blocks until the source is ready.
     */
    private static void startAlarm(Context context, MediaPlayer player) throws java.io.IOException,
            IllegalArgumentException, IllegalStateException {
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        int volume = context.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).getInt(
                "tonevolume", 5);
        float vol = (1f + volume) / 10f;
        player.setVolume(vol, vol);
        player.setLooping(false);
        player.prepare();
        player.start();
    }

    /**
     * Leaves mMediaPlayer null, so a later slider move starts a fresh sample and repeated calls do
     * nothing.
     */
    void stopPlayBack() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }

    @Override
    public void onDetach() {
        // Once the fragment leaves its activity, listeners that read mContext must not run.
        mContext = null;
        super.onDetach();
    }

    /**
     * Keys of entries in R.xml.preferences for findPreference; PREFERENCES_DEFAULT_TONE also names
     * the checkbox value in the default shared preferences.
     */
    public static final String PREFERENCES_TTS = "prefs_tts";
    public static final String PREFERENCES_BACKUP_KEY = "prefs_backup";
    public static final String PREFERENCES_HELP = "prefs_help";
    public static final String PREFERENCES_SD_CARD_RESTORE = "prefs_sd_card_backup";
    public static final String PREFERENCES_TOS = "prefs_tos";
    public static final String PREFERENCES_TONE_KEY = "prefs_tone";
    public static final String PREFERENCES_DEFAULT_TONE = "prefs_default_tone";
    public static final String PREFERENCES_VOLUME_KEY = "prefs_volume";
    public static final String PREFERENCES_PIN = "prefs_email_pin";
}
