/*
 * Robolectric tests of the settings screens reached from the main screen's popup menu, of the
 * values they store, and of the screens their entries open. setUp gives each test a new user and a
 * started main screen, with a media player that can prepare any tone. fromMainMenu and tap click
 * an entry by id or preference key, and started then returns the last activity that click
 * launched, emptying the queue so the next check sees only new starts. Stored choices are read
 * back from the "sticky_prefs" preferences file.
 */
package com.fenterex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenterex.notes.activity.AboutActivity;
import com.fenterex.notes.activity.DropBoxAuthenticator;
import com.fenterex.notes.activity.DropboxBackupActivity;
import com.fenterex.notes.activity.EmailSetupActivity;
import com.fenterex.notes.activity.NewSettingsActivity;
import com.fenterex.notes.activity.SettingsActivity;
import com.fenterex.notes.activity.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private Context mApp;
	private MainActivity mMain;

	@After
	public void drainTimers() {
		AppRunner.drainTimers();
	}

	@Before
	public void setUp() {
		// Robolectric's player knows no sound; a device plays its alarm tones (settings read the
		// default tone's title, and the volume slider plays a sample).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		mApp = RuntimeEnvironment.getApplication();
		AppRunner.newUser(RuntimeEnvironment.getApplication());
		mMain = AppRunner.startMain();
	}

	/** Opens the main screen's popup menu with its button and taps the entry with this id. */
	private static Intent fromMainMenu(MainActivity main, int itemId) {
		main.findViewById(R.id.menu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The popup menu is its own window; the last view added to the window manager is searched
		// for the menu's list.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		ListView menu = findList(windows.get(windows.size() - 1));
		for (int i = 0; i < menu.getCount(); i++) {
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
				// Each entry whose id matches is clicked; the child at index i is passed as its
				// view, which holds while the list's first shown entry is at position 0.
				menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the last activity the menu entry started, or null when it started none.
		return started(main);
	}

	/**
	 * Depth-first search that returns the first ListView at or below view, or null when there is
	 * none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) return list;
		}
		return null;
	}

	/** The activity that was started last; forgets all started ones. */
	private static Intent started(Activity from) {
		List<Intent> all = new ArrayList<>();
		// Drains the queue of started activities, then clears it, so a later call sees only what
		// starts after this one.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) all.add(i);
		shadowOf(from).clearNextStartedActivities();
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails unless the intent targets the expected class; the activity is then built from that
		// intent and taken through setup.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private NewSettingsActivity openSettings() {
		return open(NewSettingsActivity.class, fromMainMenu(mMain, R.id.menu_settings));
	}

	private static ListView list(Activity settings) {
		AppRunner.layout(settings);
		// Preference screens show their rows in the list with android.R.id.list.
		return settings.findViewById(android.R.id.list);
	}

	/** Taps the settings row of the preference with this key. */
	private static void tap(Activity settings, String key) {
		ListView list = list(settings);
		for (int i = 0; i < list.getCount(); i++) {
			// Every row's item is read as a Preference, and each row whose key matches is clicked.
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void settingsFromMainMenuShowEveryEntry() {
		ListView list = list(openSettings());
		List<String> rows = new ArrayList<>();
		// Only laid-out rows are read, so all 11 expected titles must fit on the screen and appear
		// in this order.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		List<String> expected = new ArrayList<>();
		for (int id : new int[] {R.string.prefs_backup, R.string.prefs_sd_card_backup, R.string.prefs_email_pin,
				R.string.prefs_default_tone, R.string.alarm_tone, R.string.alarm_volume, R.string.prefs_tts,
				R.string.prefs_usage_stats, R.string.help_faq, R.string.tos_title, R.string.prefs_credits}) {
			expected.add(mApp.getString(id));
		}
		assertEquals(expected, rows);
	}

	@Test
	public void toneVolumeAndDefaultToneStoreTheirValues() {
		ActivityController<NewSettingsActivity> c =
				Robolectric.buildActivity(NewSettingsActivity.class, fromMainMenu(mMain, R.id.menu_settings)).setup();
		NewSettingsActivity settings = c.get();
		tap(settings, SettingsFragment.PREFERENCES_TONE_KEY);
		// With the default tone in use, tapping the tone entry starts no picker.
		assertEquals(null, started(settings));

		tap(settings, SettingsFragment.PREFERENCES_DEFAULT_TONE);
		// Tapping the default-tone entry stores false under "usedefaulttone", after which the tone
		// entry opens the system ringtone picker.
		assertFalse(prefs().getBoolean("usedefaulttone", true));

		tap(settings, SettingsFragment.PREFERENCES_TONE_KEY);
		Intent picker = started(settings);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Settings.System.DEFAULT_ALARM_ALERT_URI;
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The picked tone is stored as its URI string under "tone".
		assertEquals(tone.toString(), prefs().getString("tone", null));

		tap(settings, SettingsFragment.PREFERENCES_VOLUME_KEY);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.volume_slider)).setProgress(7);
		// Each slider move is stored at once under "tonevolume", and the label shows the
		// percentage for that step.
		assertEquals(7, prefs().getInt("tonevolume", -1));
		assertEquals("80%", ((TextView) dialog.findViewById(R.id.volume_value)).getText().toString());
		// Turning the device remakes the screen and the volume dialog with its value.
		c.recreate();
		Dialog remade = ShadowDialog.getLatestDialog();
		assertEquals("80%", ((TextView) remade.findViewById(R.id.volume_value)).getText().toString());
		((SeekBar) remade.findViewById(R.id.volume_slider)).setProgress(3);
		assertEquals(3, prefs().getInt("tonevolume", -1));
	}

	@Test
	public void settingsOpenWithoutAPlayableDefaultToneAndKeepTheStatsChoice() {
		// With no media info for any source, the default tone has no title and the tone entry's
		// summary stays null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(null, settings.findPreference(SettingsActivity.PREFERENCES_TONE_KEY).getSummary());
		tap(settings, SettingsActivity.PREFERENCES_USAGE_STATS);
		assertFalse(((CheckBoxPreference) settings.findPreference(SettingsActivity.PREFERENCES_USAGE_STATS)).isChecked());
		// The static flag is set back to true as in a new process; starting the main screen must
		// take it from the stored unchecked choice.
		MainActivity.USAGE_TRACKING = true; // as a new process starts
		AppRunner.startMain();
		assertFalse(MainActivity.USAGE_TRACKING);
		tap(settings, SettingsActivity.PREFERENCES_USAGE_STATS);
		assertTrue(((CheckBoxPreference) settings.findPreference(SettingsActivity.PREFERENCES_USAGE_STATS)).isChecked());
	}

	@Test
	public void helpAndTermsOpenTheirPages() throws Exception {
		NewSettingsActivity settings = openSettings();
		for (String key : new String[] {SettingsFragment.PREFERENCES_HELP, SettingsFragment.PREFERENCES_TOS}) {
			tap(settings, key);
			WebViewActivity page = open(WebViewActivity.class, started(settings));
			// Each page must load a URL inside the app's assets, and that asset must open, or the
			// test fails with an exception.
			String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.tos_web_view)).getLastLoadedUrl();
			assertTrue(url.startsWith("file:///android_asset/"));
			page.getAssets().open(url.substring("file:///android_asset/".length())).close();
		}
	}

	@Test
	public void pinEntryOpensPinSetup() {
		NewSettingsActivity settings = openSettings();
		tap(settings, SettingsFragment.PREFERENCES_PIN);
		open(EmailSetupActivity.class, started(settings));
	}

	@Test
	public void sdCardEntryOpensDeviceBackupAndItsResultClosesSettings() {
		NewSettingsActivity settings = openSettings();
		tap(settings, SettingsFragment.PREFERENCES_SD_CARD_RESTORE);
		Intent intent = started(settings);
		open(BackupRestoreActivity.class, intent);
		// An OK result from the device backup screen makes settings finish.
		shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void deviceBackupThenRestoreBringsBackTheBackedUpNotes() {
		// The grid's texts are taken before the backup, so the note added after it must be gone
		// once restoring ends.
		List<String> backedUp = AppRunner.gridTexts(mMain);
		BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		screen.findViewById(R.id.backup).performClick();

		Note note = new Note();
		note.mContent = "Added after the backup";
		MainActivity.mDbManager.addNote(note);

		screen.findViewById(R.id.restore).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// Restoring finishes both this screen and the main screen, and a new main screen shows the
		// backed-up notes.
		assertTrue(mMain.isFinishing());
		assertEquals(backedUp, AppRunner.gridTexts(AppRunner.startMain()));
	}

	@Test
	public void deviceRestoreWithoutBackupSaysSo() {
		BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		screen.findViewById(R.id.restore).performClick();
		// Restoring with no backup only shows a toast and keeps the screen open.
		assertEquals(mApp.getString(R.string.sd_backup_not_found), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aboutAndCreditsShowTheirText() {
		AboutActivity about = open(AboutActivity.class, fromMainMenu(mMain, R.id.about_menu));
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tap(settings, SettingsActivity.PREFERENCES_CREDITS);
		CreditsActivity credits = open(CreditsActivity.class, started(settings));
		AppRunner.layout(credits);
		// The credits text is read from the laid-out window's view tree.
		assertTrue(shadowOf(credits.getWindow().getDecorView()).innerText().contains("Dropbox"));
		// The newer settings screen must open the same credits screen for the same key.
		NewSettingsActivity newSettings = openSettings();
		tap(newSettings, SettingsActivity.PREFERENCES_CREDITS);
		open(CreditsActivity.class, started(newSettings));
	}

	@Test
	public void oldDropboxScreensOpenAndTakeTheirFailurePaths() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tap(settings, SettingsActivity.PREFERENCES_BACKUP_KEY);
		DropboxBackupActivity backup = open(DropboxBackupActivity.class,
				started(settings));
		// Backup and restore start disabled before any login.
		assertFalse(backup.findViewById(R.id.backup).isEnabled());
		assertFalse(backup.findViewById(R.id.restore).isEnabled());

		backup.findViewById(R.id.authorize).performClick();
		Intent login = started(backup);
		ActivityController<DropBoxAuthenticator> auth = Robolectric.buildActivity(DropBoxAuthenticator.class, login).setup();
		assertFalse(auth.get().isFinishing());
		// Resuming after a pause with no login finishes the login screen as canceled and shows a
		// "Cancelled" toast.
		auth.pause().resume();
		assertTrue(auth.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth.get()).getResultCode());
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

		// A canceled login leaves backup disabled and does not close settings.
		shadowOf(backup).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertFalse(backup.findViewById(R.id.backup).isEnabled());
		assertFalse(settings.isFinishing());
	}
}
