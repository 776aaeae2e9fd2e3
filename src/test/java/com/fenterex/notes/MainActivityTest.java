/*
 * Tests the main screen's own work as a user would drive it: the terms page and the storage
 * permission prompt on first start, the first-start sample notes and labels, the grid's marks and
 * sorting, drawer filtering, long-press options, the popup menu, the backup reminder, and the
 * local backup on exit. setUp nulls the static database manager fields and the unlocked flag,
 * because static fields outlive a single test. Most tests go through start(), which makes a new
 * user and opens the main screen. The terms and permission tests build MainActivity without
 * newUser, so they see the first-start prompts. Helpers find cells by text prefix and drive
 * dialogs and menus through Robolectric shadows.
 */
package com.fenterex.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenterex.notes.activity.AboutActivity;
import com.fenterex.notes.activity.NewDropboxBackupActivity;
import com.fenterex.notes.activity.NewNoteActivity;
import com.fenterex.notes.activity.NewSettingsActivity;
import com.fenterex.notes.activity.TrashActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The main screen's own jobs, driven as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Opening text of the features sample note; cells are matched by prefix because the full text
	 * goes on.
	 */
	static final String FEATURES = "Welcome to Sticky Notes!";
	/**
	 * Opening text of the other sample note.
	 */
	static final String SAMPLE = "This is a sample note.";

	Application app;
	SharedPreferences prefs;

	@After
	public void drainTimers() {
		AppRunner.drainTimers();
	}

	@Before
	public void setUp() {
		// With both statics nulled, the next getIntance builds a new manager over the current
		// database.
		MainActivity.mDbManager = null;
		DBManager.mDBManager = null;
		// Clears any unlock state left over from an earlier test.
		MainActivity.sUnlocked = false;
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
		// Marks external storage as mounted so the backup and export paths can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// ---- first start

	@Test
	public void termsPageAcceptStoresIt() {
		AppRunner.newUser(app);
		// The terms flag is removed after newUser, so the main screen opens the terms page first.
		prefs.edit().remove(WebViewActivity.PREFS_TOS_ACCEPTED).commit();
		MainActivity main = AppRunner.startMain();
		Intent tos = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), tos.getComponent().getClassName());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, tos).setup().get();
		page.findViewById(R.id.i_accept).performClick();
		assertTrue(WebViewActivity.isTOSAccepted(app));
		assertTrue(page.isFinishing());
		// Accepting closes only the terms page; the main screen stays.
		assertFalse(main.isFinishing());
	}

	@Test
	public void termsAcceptedAtLaunchOpenTheMainScreen() {
		// The fromlaunch extra makes accepting start the main screen, as the next assertion
		// expects.
		Intent tos = new Intent(app, WebViewActivity.class).putExtra("url", "file:///android_asset/tos_sticky.html")
				.putExtra("tos", true).putExtra("fromlaunch", true);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, tos).setup().get();
		page.findViewById(R.id.i_accept).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void decliningTermsClosesTheApp() {
		// Without newUser the terms are not accepted, so the main screen starts the terms page.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent tos = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), tos.getComponent().getClassName());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, tos).setup().get();
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Backing out of the terms finishes the main screen later, so the test polls for it.
		AppRunner.waitFor(main::isFinishing);
		assertFalse(WebViewActivity.isTOSAccepted(app));
	}

	@Test
	public void decliningStoragePermissionClosesTheAppWithItsToast() {
		// The terms are accepted, but without newUser the storage permission has not been granted,
		// so the prompt appears.
		prefs.edit().putBoolean(WebViewActivity.PREFS_TOS_ACCEPTED, true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_request), shadowOf(dialog).getMessage().toString());
		clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.provide_permission_bye), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void storagePromptSurvivesARecreate() {
		prefs.edit().putBoolean(WebViewActivity.PREFS_TOS_ACCEPTED, true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// After a recreate the prompt must show again and not be lost with the old activity.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_request), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void grantingStoragePermissionLoadsTheSamples() {
		prefs.edit().putBoolean(WebViewActivity.PREFS_TOS_ACCEPTED, true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		clickButton(DialogInterface.BUTTON_POSITIVE);
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).grantPermissions(asked);
		// Each result is 0, the platform's granted code, one per requested permission.
		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
				new int[] {0, 0});
		// Pausing and resuming makes the screen load, now that the permission is granted.
		controller.pause().resume();
		AppRunner.waitFor(() -> AppRunner.gridTexts(main).size() == 2);
	}

	@Test
	public void firstStartAddsTwoSampleNotesAndFourLabels() {
		MainActivity main = start();
		assertEquals(2, AppRunner.gridTexts(main).size());
		assertTrue(cell(main, SAMPLE) != null && cell(main, FEATURES) != null);
		// The sample notes carry one Personal and one Work label; All counts both.
		assertEquals(Arrays.asList("All 2", "Inspiration 0", "Personal 1", "ToDo 0", "Work 1"),
				AppRunner.drawerLabels(main));
		assertEquals(2, main.mDbManager.query(null).size());
		// The first-launch flag is cleared, so the samples are added only once.
		assertFalse(prefs.getBoolean("firstlaunch", true));
	}

	// ---- the grid

	@Test
	public void gridShowsColoursCountAndReminderAndLockMarks() {
		// With first launch marked done, no samples are added and the grid holds only the two
		// notes below.
		prefs.edit().putBoolean("firstlaunch", false).commit();
		DBManager db = DBManager.getIntance(app);
		Note alarm = note("alarm", 3, 1, 1);
		alarm.mReminderEnabled = 1;
		// The reminder is set one hour ahead so it counts as pending.
		alarm.mReminderTime = System.currentTimeMillis() + 3600000;
		db.addNote(alarm);
		Note locked = note("secret", 5, 2, 2);
		locked.mLocked = true;
		db.addNote(locked);
		MainActivity main = start();
		assertEquals("2", ((TextView) main.findViewById(R.id.count)).getText().toString());
		RecyclerView grid = main.findViewById(R.id.note_grid);
		// The note created at 2 sorts before the one created at 1, because the default order is
		// newest created first.
		View secret = grid.getChildAt(0), withAlarm = grid.getChildAt(1);
		// A locked note shows blank text and the lock mark, but no reminder mark.
		assertEquals("", text(secret));
		assertEquals(View.VISIBLE, secret.findViewById(R.id.lock_indicator).getVisibility());
		assertEquals(View.INVISIBLE, secret.findViewById(R.id.reminder_indicator).getVisibility());
		// Colour id 5 is expected to draw as color_pick_round_6, and id 3 as color_pick_round_4.
		assertEquals(R.drawable.color_pick_round_6, colour(secret));
		assertEquals("alarm", text(withAlarm));
		assertEquals(View.VISIBLE, withAlarm.findViewById(R.id.reminder_indicator).getVisibility());
		assertEquals(View.GONE, withAlarm.findViewById(R.id.lock_indicator).getVisibility());
		assertEquals(R.drawable.color_pick_round_4, colour(withAlarm));
	}

	@Test
	public void sortingByEachOptionPersists() {
		prefs.edit().putBoolean("firstlaunch", false).commit();
		DBManager db = DBManager.getIntance(app);
		// The arguments are text, colour, created and modified; for example x has colour 2,
		// created 3000 and modified 2000.
		db.addNote(note("x", 2, 3000, 2000));
		db.addNote(note("z", 0, 2000, 1000));
		db.addNote(note("y", 1, 1000, 3000));
		MainActivity main = start();
		// The default order is by creation time, newest first: 3000, 2000, 1000.
		assertEquals(Arrays.asList("x", "z", "y"), AppRunner.gridTexts(main));
		// For these values, option 0 matches colour id ascending (0, 1, 2), 1 creation time newest
		// first, 2 last modified newest first (3000, 2000, 1000), and 3 text order.
		String[][] expected = {{"z", "y", "x"}, {"x", "z", "y"}, {"y", "x", "z"}, {"x", "y", "z"}};
		for (int option = 0; option < 4; option++) {
			main.findViewById(R.id.sort_note).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
			assertEquals(Arrays.asList(expected[option]), AppRunner.gridTexts(main));
		}
		// After a restart the last choice, option 3, still applies and is checked in the dialog.
		MainActivity again = AppRunner.startMain();
		assertEquals(Arrays.asList(expected[3]), AppRunner.gridTexts(again));
		again.findViewById(R.id.sort_note).performClick();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	// ---- the drawer

	@Test
	public void drawerFiltersByLabelAndSetsTheTitle() {
		MainActivity main = start();
		assertEquals("All", title(main));
		ListView labels = main.findViewById(R.id.tags_list);
		// Row 4 is Work, which holds only the features sample.
		labels.performItemClick(labels.getChildAt(4), 4, 0);
		assertEquals("Work", title(main));
		List<String> texts = AppRunner.gridTexts(main);
		assertEquals(1, texts.size());
		assertTrue(texts.get(0).startsWith(FEATURES));
		assertEquals("1", ((TextView) main.findViewById(R.id.count)).getText().toString());
		// A restarted screen keeps the chosen label and its filtered list.
		MainActivity again = AppRunner.startMain();
		assertEquals("Work", title(again));
		assertEquals(texts, AppRunner.gridTexts(again));
		labels = again.findViewById(R.id.tags_list);
		labels.performItemClick(labels.getChildAt(0), 0, 0);
		assertEquals("All", title(again));
		assertEquals(2, AppRunner.gridTexts(again).size());
	}

	// ---- long-press options

	@Test
	public void copyPutsTheNoteOnTheClipboard() {
		MainActivity main = start();
		option(main, SAMPLE, R.id.copy);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the prefix is compared because the sample text goes on past it.
		assertTrue(clip.getText().toString().startsWith(SAMPLE));
		assertEquals(app.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheNoteText() {
		MainActivity main = start();
		option(main, FEATURES, R.id.share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent that carries the note text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(FEATURES));
	}

	@Test
	public void reminderIsScheduledAndRemoved() {
		MainActivity main = start();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		option(main, SAMPLE, R.id.alarm);
		// The reminder is set for tomorrow at 9:30:00; milliseconds are left as they were.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, 1);
		at.set(Calendar.HOUR_OF_DAY, 9);
		at.set(Calendar.MINUTE, 30);
		at.set(Calendar.SECOND, 0);
		main.mRemindersView.mDate.performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(at.get(Calendar.YEAR),
				at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		clickButton(DialogInterface.BUTTON_POSITIVE);
		main.mRemindersView.mTime.performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
		clickButton(DialogInterface.BUTTON_POSITIVE);
		// The switch is turned on before saving, so the reminder is scheduled.
		main.mRemindersView.findViewById(R.id.on_off).performClick();
		main.mRemindersView.mSave.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		long time = shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs();
		// The times are compared in whole seconds, because the expected Calendar keeps the current
		// milliseconds.
		assertEquals(at.getTimeInMillis() / 1000, time / 1000);
		Note stored = stored(main, SAMPLE);
		assertEquals(1, (int) stored.mReminderEnabled);
		// The stored reminder time must equal the scheduled trigger exactly.
		assertEquals(time, stored.mReminderTime);
		assertEquals(View.VISIBLE, cell(main, SAMPLE).findViewById(R.id.reminder_indicator).getVisibility());

		option(main, SAMPLE, R.id.alarm);
		// Pressing the switch again turns the reminder off, so saving cancels the alarm and clears
		// the stored flag.
		main.mRemindersView.findViewById(R.id.on_off).performClick();
		main.mRemindersView.mSave.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, (int) main.mDbManager.getNote(stored.mNoteId).mReminderEnabled);
	}

	@Test
	public void colourIsSavedAndUsedForTheNextNewNote() {
		MainActivity main = start();
		option(main, SAMPLE, R.id.color);
		// The color3 swatch is expected to store colour id 2 and draw as color_pick_round_3.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.color3).performClick();
		assertEquals(2, (int) stored(main, SAMPLE).mColorId);
		assertEquals(R.drawable.color_pick_round_3, colour(cell(main, SAMPLE)));
		main.findViewById(R.id.add_note).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NewNoteActivity.class.getName(), next.getComponent().getClassName());
		// The picked colour is also saved as the default for the next new note.
		assertEquals(2, prefs.getInt("colorid", 0));
	}

	@Test
	public void deleteMovesTheNoteToTrashAndTheGridFollowsItBack() {
		MainActivity main = start();
		option(main, SAMPLE, R.id.delete);
		// Idling for a second lets the cell's fade-out end before the grid is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> texts = AppRunner.gridTexts(main);
		assertEquals(1, texts.size());
		assertTrue(texts.get(0).startsWith(FEATURES));
		assertEquals(app.getString(R.string.notes_moved_to_trash), ShadowToast.getTextOfLatestToast());
		Note trashed = main.mDbManager.loadTrash().get(0);
		assertTrue(trashed.mContent.startsWith(SAMPLE));
		assertEquals("All 1", AppRunner.drawerLabels(main).get(0));

		menu(main, R.id.menu_trash);
		Intent trash = shadowOf(main).getNextStartedActivity();
		assertEquals(TrashActivity.class.getName(), trash.getComponent().getClassName());
		// The note is restored straight through the database, in place of driving the trash
		// screen.
		main.mDbManager.undeleteNote(trashed);
		// An OK result from the trash makes the main screen reload its grid and counts.
		shadowOf(main).receiveResult(trash, Activity.RESULT_OK, null);
		assertEquals(2, AppRunner.gridTexts(main).size());
		assertEquals("All 2", AppRunner.drawerLabels(main).get(0));
	}

	// ---- the popup menu

	@Test
	public void popupMenuOpensSettingsAboutAndAppLock() {
		MainActivity main = start();
		menu(main, R.id.menu_settings);
		assertEquals(NewSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu(main, R.id.about_menu);
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu(main, R.id.menu_lock);
		// The app lock item opens a store page link and not an activity inside the app.
		assertEquals("https://play.google.com/store/apps/details?id=app.lock.security",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void rateUsOpensTheMarketWithThePackage() {
		MainActivity main = start();
		menu(main, R.id.menu_rate_us);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.fenterex.notes", market.getDataString());
		// Choosing rate us also records that the user rated.
		assertTrue(prefs.getBoolean("rated", false));
	}

	@Test
	public void upgradeDialogOpensTheMarket() {
		MainActivity main = start();
		menu(main, R.id.menu_upgrade);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.go_adfree_msg), shadowOf(dialog).getMessage().toString());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		// Accepting the upgrade dialog opens the market page of a different package.
		assertEquals("market://details?id=com.gs.stickitpaid", shadowOf(main).getNextStartedActivity().getDataString());
	}

	// ---- Dropbox reminder and local backup

	@Test
	public void dropboxReminderAfterTwoDaysWithoutToken() {
		AppRunner.newUser(app);
		long day = 24 * 3600 * 1000L;
		// With the install one day ago, no backup reminder shows yet.
		prefs.edit().putLong(MainActivity.PREFS_INSTALL, System.currentTimeMillis() - day).commit();
		AppRunner.startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Three days after install with no token stored, the reminder shows and its preference key
		// is written.
		prefs.edit().putLong(MainActivity.PREFS_INSTALL, System.currentTimeMillis() - 3 * day).commit();
		MainActivity main = AppRunner.startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.take_backup), shadowOf(dialog).getMessage().toString());
		assertTrue(prefs.contains(MainActivity.PREFS_DROPBOX_REMINDER));
		clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(NewDropboxBackupActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		AppRunner.startMain();
		// The latest dialog is unchanged after a further start, so the reminder shows only once.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void exitTakesLocalBackupThatANewInstallRestores() {
		AppRunner.newUser(app);
		// newUser is run without start(), so the controller can be kept and the activity destroyed
		// later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppRunner.waitFor(() -> !AppRunner.gridTexts(controller.get()).isEmpty());
		List<Integer> ids = ids(controller.get());
		// Destroying the main screen starts the local backup of the noteit database.
		controller.pause().stop().destroy();
		File backup = new File(Environment.getExternalStorageDirectory(), "Notes/backup/noteit");
		long size = app.getDatabasePath("noteit").length();
		// The copy finishes after destroy, so the test waits until the backup is as large as the
		// database.
		AppRunner.waitFor(() -> backup.length() == size);
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor notes = copy.rawQuery("select * from notes", null);
		assertEquals(2, notes.getCount());
		notes.close();
		copy.close();

		// Deleting the database and clearing the preferences, then running setUp again, acts like
		// a new install over the old backup.
		assertTrue(app.deleteDatabase("noteit"));
		prefs.edit().clear().commit();
		setUp();
		MainActivity again = start();
		// The new install is expected to show the same note ids and labels as before the exit.
		assertEquals(ids, ids(again));
		assertEquals(Arrays.asList("All 2", "Inspiration 0", "Personal 1", "ToDo 0", "Work 1"),
				AppRunner.drawerLabels(again));
	}

	// ---- helpers

	private static void clickButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// A button press can post work, so the looper is idled before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity start() {
		AppRunner.newUser(app);
		return AppRunner.startMain();
	}

	/** Opens the popup menu from its button and clicks the item with the id. */
	private static void menu(MainActivity main, int id) {
		main.findViewById(R.id.menu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The popup menu is a separate window; the newest window added to the window manager is
		// taken as the popup.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The popup's item list is found by a depth-first search of that window.
		ListView list = find(windows.get(windows.size() - 1), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The item is clicked by adapter position, with no row view, because only its id is
			// matched.
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) list.performItemClick(null, i, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T> T find(View view, Class<T> type) {
		// The view itself counts as a match, and the search is depth first; null means nothing of
		// the type was found.
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static Note note(String text, int colour, long created, long modified) {
		Note note = new Note();
		note.mContent = text;
		note.mColorId = colour;
		note.mCreatedTime = created;
		note.mLastModified = modified;
		// The id is taken from the created time, so notes with different created times get
		// different ids.
		note.mNoteId = (int) created;
		return note;
	}

	private static Note stored(MainActivity main, String prefix) {
		// Returns the first stored note whose text starts with the prefix, or null when none does.
		for (Note note : main.mDbManager.query(null)) if (note.mContent.startsWith(prefix)) return note;
		return null;
	}

	private static List<Integer> ids(MainActivity main) {
		List<Integer> ids = new ArrayList<>();
		for (Note note : main.mDbManager.query(null)) ids.add(note.mNoteId);
		// The ids are sorted so that comparing two screens does not depend on query order.
		Collections.sort(ids);
		return ids;
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.title)).getText().toString();
	}

	private static String text(View cell) {
		return ((TextView) cell.findViewById(R.id.body)).getText().toString();
	}

	private static int colour(View cell) {
		// Returns the resource id the colour image's background was inflated from, which is
		// compared with drawable ids.
		return shadowOf(cell.findViewById(R.id.image).getBackground()).getCreatedFromResId();
	}

	/** The grid's cell whose text starts with the prefix. */
	private static View cell(MainActivity main, String prefix) {
		AppRunner.layout(main);
		RecyclerView grid = main.findViewById(R.id.note_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (text(grid.getChildAt(i)).startsWith(prefix)) return grid.getChildAt(i);
		}
		// Unlike the helpers in the other tests this returns null, so a missing cell fails later
		// at the caller.
		return null;
	}

	/** Long-presses the note's cell and picks an option of the options dialog. */
	private static void option(MainActivity main, String prefix, int id) {
		cell(main, prefix).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The option is looked up in the screen's options view, not in the latest dialog.
		main.mOptionsView.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
