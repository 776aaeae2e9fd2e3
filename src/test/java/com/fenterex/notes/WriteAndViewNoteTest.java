/*
 * Robolectric tests for writing a note in NewNoteActivity and for viewing, editing, colouring,
 * labelling, deleting, locking, copying and sharing it in AlarmNoteActivity, each one starting
 * from a new user with MainActivity started in setUp. The helpers chain together. newNote taps Add
 * and builds the activity that was started. open saves a note and then calls view, which taps it
 * on the grid and waits for its text. back finishes a note screen and hands its result to the main
 * screen. started() only peeks at the main screen's request, so back() can later take that same
 * request off the queue and pair the result with it.
 */
package com.fenterex.notes;

import static com.fenterex.notes.AppRunner.drawerLabels;
import static com.fenterex.notes.AppRunner.gridTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenterex.notes.activity.AlarmNoteActivity;
import com.fenterex.notes.activity.NewNoteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Writing a note (NewNoteActivity) and opening it from the grid (AlarmNoteActivity), as a new user. */
@RunWith(RobolectricTestRunner.class)
public class WriteAndViewNoteTest {
	/**
	 * Kept so that every helper works on the one main screen that setUp started.
	 */
	private Application app;
	private MainActivity main;

	@After
	public void drainTimers() {
		AppRunner.drainTimers();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppRunner.newUser(app);
		main = AppRunner.startMain();
	}

	@Test
	public void newNoteIsSavedWithItsColourLabelAndReminder() {
		// Two lines of text, to check that the line break is stored as typed.
		ActivityController<NewNoteActivity> c = newNote("Buy milk\nCall Ann");
		NewNoteActivity a = c.get();
		option(a, R.id.color);
		// Picking the color3 swatch stores mColorId 2, as asserted below.
		ShadowDialog.getLatestDialog().findViewById(R.id.color3).performClick();
		option(a, R.id.labels);
		tick("Work");
		option(a, R.id.alarm);
		((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.on_off)).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		// Taken after the reminder is saved. The check below allows 120000 ms, two minutes, either
		// way around now plus one hour.
		long hourAhead = System.currentTimeMillis() + 3600000;
		a.findViewById(R.id.save).performClick();
		idle();
		assertEquals(app.getString(R.string.note_added), ShadowToast.getTextOfLatestToast());
		// The note screen returns the new id under "addednoteid". -1 means the extra is missing,
		// and findNote is then given -1.
		int id = shadowOf(a).getResultIntent().getIntExtra("addednoteid", -1);
		back(c);

		Note row = DBManager.getIntance(app).findNote(id);
		assertEquals("Buy milk\nCall Ann", row.mContent);
		assertEquals(2, (int) row.mColorId);
		assertEquals(Arrays.asList(labelId("Work")), row.mTagIds);
		assertEquals(1, (int) row.mReminderEnabled);
		assertTrue(Math.abs(row.mReminderTime - hourAhead) < 120000);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The scheduled alarm must fire at exactly the stored reminder time.
		assertEquals(row.mReminderTime, alarms.getNextScheduledAlarm().getTriggerAtMs());
		assertTrue(gridTexts(main).contains("Buy milk\nCall Ann"));
	}

	@Test
	public void savedTextSizeAndPickedFontStyleShowInTheNewNote() {
		app.getSharedPreferences("sticky_prefs", 0).edit().putInt("fontsizevalue", 30).commit();
		NewNoteActivity a = newNote("Big text").get();
		EditText text = a.findViewById(R.id.note_content);
		// The saved 30 is multiplied by the screen density, so it would be 60 px at density 2. The
		// tolerance covers float rounding.
		assertEquals(30 * app.getResources().getDisplayMetrics().density, text.getTextSize(), 0.01);
		Typeface before = text.getTypeface();
		option(a, R.id.font);
		// Picks the sixth entry of the font list. The only check is that the field's typeface
		// object changes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertNotSame(before, text.getTypeface());
	}

	@Test
	public void storagePromptOfTheNewNoteSurvivesARecreate() {
		// With storage permission denied, the new note screen asks for it. The prompt must be
		// shown again after recreate.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<NewNoteActivity> c = newNote("");
		idle();
		c.recreate();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permission_request), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void emptyNoteIsDiscardedWithItsToast() {
		ArrayList<String> before = new ArrayList<>(gridTexts(main));
		// The row count is read before the screen opens, so an empty save must leave it unchanged.
		int rows = DBManager.getIntance(app).mNotesList.size();
		ActivityController<NewNoteActivity> c = newNote("");
		c.get().findViewById(R.id.save).performClick();
		idle();
		assertEquals(app.getString(R.string.empty_note_discarded), ShadowToast.getTextOfLatestToast());
		// An empty save finishes the screen by itself, so back() skips the Back press.
		assertTrue(c.get().isFinishing());
		back(c);
		assertEquals(rows, DBManager.getIntance(app).mNotesList.size());
		assertEquals(before, gridTexts(main));
	}

	@Test
	public void openedNoteShowsItsTextAndTheEditReachesTheGrid() {
		ActivityController<AlarmNoteActivity> c = open("Old text");
		AlarmNoteActivity a = c.get();
		assertEquals("Old text", ((TextView) a.findViewById(R.id.note_display)).getText().toString());
		// Edit swaps the display for an editable field. Save then shows the new text in the
		// display.
		a.findViewById(R.id.edit).performClick();
		((EditText) a.findViewById(R.id.note_content)).setText("New text");
		a.findViewById(R.id.save).performClick();
		idle();
		assertEquals("New text", ((TextView) a.findViewById(R.id.note_display)).getText().toString());
		back(c);
		assertTrue(gridTexts(main).contains("New text"));
		assertFalse(gridTexts(main).contains("Old text"));
		// An edit left with Back, without save, is kept and reaches the grid too.
		c = view("New text");
		c.get().findViewById(R.id.edit).performClick();
		((EditText) c.get().findViewById(R.id.note_content)).setText("Newer text");
		// Lets the work posted by the text change run before Back leaves the screen.
		idle();
		back(c);
		assertTrue(gridTexts(main).contains("Newer text"));
	}

	@Test
	public void saveAskedOnARecreatedNoteScreenKeepsOneNote() {
		ActivityController<AlarmNoteActivity> c = open("Keep once");
		// Counted after open has stored the note, so a second save of the same note would raise
		// the count.
		int rows = DBManager.getIntance(app).mNotesList.size();
		// Shows the unlock confirmation, and the activity is recreated while it is open. The
		// dialog's positive button is then pressed on the recreated screen.
		new AlarmNoteActivity.ConfirmUnLock().show(c.get().getSupportFragmentManager(), "");
		idle();
		c.recreate();
		TextView display = c.get().findViewById(R.id.note_display);
		AppRunner.waitFor(() -> display.getText().length() > 0);
		((EditText) c.get().findViewById(R.id.note_content)).setText("Kept once");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		back(c);
		// The count is unchanged, so the save updated the existing note and did not add another
		// one.
		assertEquals(rows, DBManager.getIntance(app).mNotesList.size());
		assertTrue(gridTexts(main).contains("Kept once"));
		assertFalse(gridTexts(main).contains("Keep once"));
	}

	@Test
	public void colourChangeReachesTheGrid() {
		ActivityController<AlarmNoteActivity> c = open("Paint me");
		option(c.get(), R.id.color);
		// The note8 swatch is expected to give the grid item the color_pick_round_8 background.
		c.get().findViewById(R.id.note8).performClick();
		back(c);
		View image = gridItem("Paint me").findViewById(R.id.image);
		assertEquals(R.drawable.color_pick_round_8, shadowOf(image.getBackground()).getCreatedFromResId());
	}

	@Test
	public void labelChangesShowOnTheMainScreen() {
		assertTrue(drawerLabels(main).contains("ToDo 0"));
		ActivityController<AlarmNoteActivity> c = open("Tag me");
		option(c.get(), R.id.labels);
		tick("ToDo");
		// The label line shows each ticked label with a leading # and a trailing space.
		assertEquals("#ToDo ", ((TextView) c.get().findViewById(R.id.tags)).getText().toString());
		back(c);
		assertTrue(drawerLabels(main).contains("ToDo 1"));
		// With the grid showing ToDo only, taking the label off the note takes it off the grid.
		shadowOf((ListView) main.findViewById(R.id.tags_list)).performItemClick(drawerLabels(main).indexOf("ToDo 1"));
		assertEquals(Arrays.asList("Tag me"), gridTexts(main));
		c = view("Tag me");
		option(c.get(), R.id.labels);
		// tick clicks the item again, so here it takes the label off the note.
		tick("ToDo");
		back(c);
		assertEquals(Arrays.asList(), gridTexts(main));
		assertTrue(drawerLabels(main).contains("ToDo 0"));
	}

	@Test
	public void deletedNoteLeavesTheGridForTheTrash() {
		ActivityController<AlarmNoteActivity> c = open("Bin me");
		option(c.get(), R.id.delete);
		back(c);
		assertFalse(gridTexts(main).contains("Bin me"));
		// The count view must match the number of notes left on the grid.
		assertEquals("" + gridTexts(main).size(), ((TextView) main.findViewById(R.id.count)).getText().toString());
		for (String text : gridTexts(main)) { // each note left opens itself, not its shifted neighbour
			gridItem(text).performClick();
			// The main screen starts the note for result with an "id" extra, which must resolve to
			// the tapped text.
			int id = shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("id", -1);
			assertEquals(text, DBManager.getIntance(app).findNote(id).mContent);
		}
		// The grid redrawn from the manager's lists (the drawer's "All" row) doesn't bring it back.
		shadowOf((ListView) main.findViewById(R.id.tags_list)).performItemClick(0);
		assertFalse(gridTexts(main).contains("Bin me"));
		boolean inTrash = false;
		for (Note n : DBManager.getIntance(app).loadTrash()) inTrash |= "Bin me".equals(n.mContent);
		assertTrue(inTrash);
	}

	@Test
	public void lockedNoteOpensUnhiddenFromAnUnlockedMainScreen() {
		app.getSharedPreferences("sticky_prefs", 0).edit().putString("pin", "1234").commit();
		ActivityController<AlarmNoteActivity> c = open("Secret");
		option(c.get(), R.id.lock);
		back(c);
		// A locked note leaves the grid while the main screen is locked.
		assertFalse(gridTexts(main).contains("Secret"));
		main.findViewById(R.id.lock).performClick();
		Intent auth = shadowOf(main).getNextStartedActivityForResult().intent;
		// The unlock result is handed to the main screen straight away with RESULT_OK and no data,
		// without building the PIN screen.
		shadowOf(main).receiveResult(auth, Activity.RESULT_OK, null);
		c = view("Secret");
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.note_display_holder).getVisibility());
	}

	@Test
	public void copyPutsTheTextOnTheClipboard() {
		ActivityController<AlarmNoteActivity> c = open("Copy me");
		option(c.get(), R.id.copy);
		ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
		assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void shareStartsAChooserWithTheText() {
		ActivityController<AlarmNoteActivity> c = open("Share me");
		c.get().findViewById(R.id.share).performClick();
		idle();
		// Share starts a chooser that wraps the real send intent in EXTRA_INTENT.
		Intent chooser = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Share me", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Taps the main screen's add button and types the text into the note screen it starts. */
	private ActivityController<NewNoteActivity> newNote(String text) {
		main.findViewById(R.id.add_note).performClick();
		// The main screen starts the note screen for result, and the activity is built from that
		// request's intent.
		ActivityController<NewNoteActivity> c = started(NewNoteActivity.class);
		((EditText) c.get().findViewById(R.id.note_content)).setText(text);
		return c;
	}

	/** Saves a new note with the text, then taps it on the grid and waits until the view shows it. */
	private ActivityController<AlarmNoteActivity> open(String text) {
		ActivityController<NewNoteActivity> n = newNote(text);
		n.get().findViewById(R.id.save).performClick();
		idle();
		back(n);
		// Waits for the note's text, since the note screen fills it after setup.
		return view(text);
	}

	/** Taps the note on the grid and waits until the note view shows it. */
	private ActivityController<AlarmNoteActivity> view(String text) {
		gridItem(text).performClick();
		ActivityController<AlarmNoteActivity> c = started(AlarmNoteActivity.class);
		TextView display = c.get().findViewById(R.id.note_display);
		AppRunner.waitFor(() -> display.getText().length() > 0);
		return c;
	}

	private <T extends Activity> ActivityController<T> started(Class<T> type) {
		// Only peeks at the request, so that back() can later take the same request off the queue
		// and pair the result with it.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Leaves the screen (back unless it finished itself) and hands the result it had when it
	 * finished to the main screen, after its pause as on a device.
	 */
	private void back(ActivityController<? extends Activity> c) {
		Activity a = c.get();
		if (!a.isFinishing()) a.onBackPressed();
		// The code and data are read before pause, so they are what the screen had when it
		// finished.
		int code = shadowOf(a).getResultCode();
		Intent data = shadowOf(a).getResultIntent();
		// The pause comes before the result reaches the main screen, in that order, as on a
		// device.
		c.pause();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(request, code, data);
		// The screen is ended, and the idle then lets the main screen's refresh run before the
		// grid is read.
		c.stop().destroy();
		idle();
	}

	private View gridItem(String text) {
		// Called only for its effect on the grid before the children are read. The list it returns
		// is not used here.
		gridTexts(main);
		RecyclerView grid = main.findViewById(R.id.note_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			// Only the child views the grid has attached are searched, and the body text must
			// match exactly.
			if (text.equals(((TextView) item.findViewById(R.id.body)).getText().toString())) return item;
		}
		throw new AssertionError("not on the grid: " + text);
	}

	/** Taps the options button of a note screen, then the row id in the sheet it shows. */
	private static void option(Activity a, int id) {
		a.findViewById(R.id.options).performClick();
		// Idles after each tap, so the sheet is shown before it is read and the row's action has
		// run.
		idle();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	/** Ticks the label in the labels dialog now shown, then taps its Done button. */
	private static void tick(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the label's position in the dialog's item list. A label that is already ticked is
		// unticked by this click.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(label));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Integer labelId(String name) {
		// Returns an Integer, so that Arrays.asList of it compares equal to the note's mTagIds.
		for (Label label : DBManager.getIntance(app).mTagsList) if (label.mName.equals(name)) return label.mId;
		throw new AssertionError("no label " + name);
	}

	private static void idle() {
		// Runs the work posted to the main looper, such as dialogs, toasts and list refreshes.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
