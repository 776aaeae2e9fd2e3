/*
 * Tests the PIN lock, label management and the trash, each reached from the main screen. Every
 * flow follows the same order: an action on one activity, open() to build the activity it started,
 * some input there, then giveBack() to return the result to the starter. The PIN lives under "pin"
 * in the "sticky_prefs" preferences, which each test reads or seeds after AppRunner.newUser.
 * Locked notes stay in the grid as blank cells, so cell(main, "") finds them. Several checks wait
 * on the database because its writes finish after the UI has updated.
 */
package com.fenterex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenterex.notes.activity.AlarmNoteActivity;
import com.fenterex.notes.activity.AuthenticationActivity;
import com.fenterex.notes.activity.EmailSetupActivity;
import com.fenterex.notes.activity.ManageLabelsActivity;
import com.fenterex.notes.activity.TrashActivity;
import com.fenterex.notes.activity.TrashNoteViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PIN lock, managing labels, and the trash, each driven from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LocksLabelsTrashTest {
	/**
	 * The app's preferences, used to seed or read the stored PIN.
	 */
	private SharedPreferences mPrefs;

	@After
	public void drainTimers() {
		AppRunner.drainTimers();
	}

	@Before
	public void newUser() {
		AppRunner.newUser(RuntimeEnvironment.getApplication());
		mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
	}

	/** The activity that `from` started last, checked to be `type` and brought up. */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// This takes the started intent off the shadow's queue; if nothing was started it is null
		// and the next line throws.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the finished activity's result back to the one that started it. */
	private static void giveBack(Activity to, Activity done) {
		assertTrue(done.isFinishing());
		// The finished activity's own starting intent is passed so the shadow can match it to the
		// original request.
		shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Idling runs whatever onActivityResult posted to the main looper before the test checks
		// the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Enters the PIN on the authentication screen that `from` opened, and returns the result. */
	private static void authenticate(Activity from, String pin) {
		AuthenticationActivity auth = open(from, AuthenticationActivity.class);
		((EditText) auth.findViewById(R.id.pin)).setText(pin);
		// Unlock finishes the authentication screen with a result, which giveBack then delivers.
		auth.findViewById(R.id.unlock).performClick();
		giveBack(from, auth);
	}

	/** The grid's cell showing `text`. */
	private static View cell(MainActivity main, String text) {
		AppRunner.layout(main);
		RecyclerView grid = main.findViewById(R.id.note_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			// The match is exact; a locked note shows empty text, so "" selects it.
			if (((TextView) cell.findViewById(R.id.body)).getText().toString().equals(text)) return cell;
		}
		throw new AssertionError("no note " + text);
	}

	/** Long-presses the grid's note showing `text` and clicks `option` in its options dialog. */
	private static void option(MainActivity main, String text, int option) {
		cell(main, text).performLongClick();
		// The long-press posts the dialog, so the looper is idled before its button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the note showing `text` from the grid and leaves it unchanged. */
	private static void viewAndLeave(MainActivity main, String text) {
		cell(main, text).performClick();
		AlarmNoteActivity view = open(main, AlarmNoteActivity.class);
		// The note text fills in after the activity starts, so the test waits for it before
		// finishing the activity.
		AppRunner.waitFor(() -> ((TextView) view.findViewById(R.id.note_display)).getText().length() > 0);
		view.finish();
		giveBack(main, view);
	}

	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tapRow(AbsListView list, int position) {
		// The position is used both as the child index and as the adapter position, which only
		// agree while the first row is at the top.
		list.performItemClick(list.getChildAt(position), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lockButtonWithoutPinSetsUpPin() {
		MainActivity main = AppRunner.startMain();
		main.findViewById(R.id.lock).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button of the prompt that asks to set a PIN leads to the setup screen.
		click(DialogInterface.BUTTON_POSITIVE);
		EmailSetupActivity setup = open(main, EmailSetupActivity.class);

		setup.findViewById(R.id.save).performClick();
		// Saving an empty PIN only shows a toast: the screen stays open and nothing is stored.
		assertEquals(setup.getString(R.string.pin_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(setup.isFinishing());
		assertNull(mPrefs.getString("pin", null));

		((EditText) setup.findViewById(R.id.pin)).setText("1234");
		setup.findViewById(R.id.save).performClick();
		giveBack(main, setup);
		assertEquals("1234", mPrefs.getString("pin", null));
	}

	@Test
	public void lockedNoteStaysHiddenUntilRightPinAndUnlocksFromOptions() {
		// commit() writes synchronously, so the PIN exists before the main screen reads it.
		mPrefs.edit().putString("pin", "1234").commit();
		MainActivity main = AppRunner.startMain();
		String text = AppRunner.gridTexts(main).get(0);
		viewAndLeave(main, text);
		option(main, text, R.id.lock);
		// The locked note keeps its cell, but with blank text, so the count stays at two.
		assertEquals(2, AppRunner.gridTexts(main).size());
		assertFalse(AppRunner.gridTexts(main).contains(text));

		main.findViewById(R.id.lock).performClick();
		authenticate(main, "0000");
		// A wrong PIN leaves the note hidden and shows the failure toast.
		assertEquals(main.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(AppRunner.gridTexts(main).contains(text));
		main.findViewById(R.id.lock).performClick();
		authenticate(main, "1234");
		assertTrue(AppRunner.gridTexts(main).contains(text));
		main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));

		// A second press on the lock button hides the text again, without asking for the PIN.
		main.findViewById(R.id.lock).performClick();
		assertFalse(AppRunner.gridTexts(main).contains(text));
		cell(main, "").performLongClick(); // the options dialog doesn't show the locked text either
		assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		// Choosing lock on a note that is already locked asks for the PIN and then unlocks it for
		// good.
		option(main, "", R.id.lock);
		authenticate(main, "1234");
		assertTrue(AppRunner.gridTexts(main).contains(text));
		int id = main.mDbManager.mNotesList.stream().filter(n -> text.equals(n.mContent)).findFirst().get().mNoteId;
		assertTrue(main.mDbManager.mLockedList.isEmpty());
		// The database write is asynchronous, so the test polls until the stored lock flag clears.
		AppRunner.waitFor(() -> !main.mDbManager.findNote(id).mLocked);
	}

	@Test
	public void noteViewShowsLockedMessageUntilPinGiven() {
		mPrefs.edit().putString("pin", "1234").commit();
		MainActivity main = AppRunner.startMain();
		String text = AppRunner.gridTexts(main).get(0);
		option(main, text, R.id.lock);
		// The note just locked is the only entry in the locked list.
		int id = main.mDbManager.mLockedList.get(0).mNoteId;
		AppRunner.waitFor(() -> main.mDbManager.findNote(id).mLocked);

		cell(main, "").performClick();
		AlarmNoteActivity view = open(main, AlarmNoteActivity.class);
		StickyView sticky = view.findViewById(R.id.note_view);
		// The indicator text starts with the locked message, while the body holder stays hidden.
		AppRunner.waitFor(() -> sticky.mLockIndicator.getText().toString().startsWith(view.getString(R.string.locked_note)));
		assertEquals(View.GONE, sticky.mNoteViewHolder.getVisibility());

		sticky.mLockIndicator.performClick();
		// The note view itself starts authentication, so the result goes back to it and not to the
		// main screen.
		authenticate(view, "1234");
		AppRunner.waitFor(() -> sticky.mNoteViewHolder.getVisibility() == View.VISIBLE);
		assertEquals(text, sticky.mNoteView.getText().toString());
	}

	@Test
	public void manageLabelsAddsRenamesAndDeletesForTheDrawer() {
		mPrefs.edit().putString("pin", "1234").commit();
		MainActivity main = AppRunner.startMain();
		// A copy is iterated because updating tags may change the manager's list.
		for (Note note : new ArrayList<>(main.mDbManager.mNotesList)) {
			note.mTagIds.add(3); // ToDo
			main.mDbManager.updateNoteTag(main, note);
		}
		String locked = AppRunner.gridTexts(main).get(0);
		// One note is locked so that the label deletion later is also checked against the locked
		// list.
		option(main, locked, R.id.lock);
		AppRunner.waitFor(() -> main.mDbManager.findNote(main.mDbManager.mLockedList.get(0).mNoteId).mLocked);

		main.findViewById(R.id.manage_tags).performClick();
		ManageLabelsActivity labels = open(main, ManageLabelsActivity.class);
		ListView list = labels.findViewById(R.id.labels_list);
		labels.findViewById(R.id.add_label).performClick();
		// Adding with an empty name is refused with a toast.
		assertEquals(labels.getString(R.string.label_empty), ShadowToast.getTextOfLatestToast());
		((EditText) labels.findViewById(R.id.new_label)).setText("Groceries");
		labels.findViewById(R.id.add_label).performClick();
		AppRunner.layout(labels);
		// The rows are sorted by name, so after adding Groceries, row 4 is Work, which is renamed
		// to Office.
		tapRow(list, 4); // Groceries, Inspiration, Personal, ToDo, Work
		((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Office");
		click(DialogInterface.BUTTON_POSITIVE);
		AppRunner.layout(labels);
		tapRow(list, 4); // Groceries, Inspiration, Office, Personal, ToDo
		click(DialogInterface.BUTTON_NEUTRAL);
		labels.finish();
		giveBack(main, labels);

		assertEquals(Arrays.asList("All 2", "Groceries 0", "Inspiration 0", "Office 1", "Personal 1"),
				AppRunner.drawerLabels(main));
		// Row 3 of the drawer is Office, whose only note is the features sample.
		tapRow((ListView) main.findViewById(R.id.tags_list), 3);
		assertEquals(Arrays.asList(main.getString(R.string.sample_sticky_features)), AppRunner.gridTexts(main));
		List<Note> all = new ArrayList<>(main.mDbManager.mNotesList);
		all.addAll(main.mDbManager.mLockedList);
		// Both the in-memory notes and their stored copies must have lost tag 3, the locked note
		// included.
		for (Note note : all) {
			assertFalse(note.mTagIds.contains(3));
			assertFalse(main.mDbManager.findNote(note.mNoteId).mTagIds.contains(3));
		}
	}

	@Test
	public void drawerLabelFiltersTheGridAndAllShowsEveryNote() {
		MainActivity main = AppRunner.startMain();
		List<String> texts = AppRunner.gridTexts(main);
		ListView drawer = main.findViewById(R.id.tags_list);
		AppRunner.layout(main);
		// Row 4 is Work, and the title switches to the label's name.
		tapRow(drawer, 4); // All, Inspiration, Personal, ToDo, Work
		assertEquals(Arrays.asList(main.getString(R.string.sample_sticky_features)), AppRunner.gridTexts(main));
		assertEquals("Work", ((TextView) main.findViewById(R.id.title)).getText().toString());
		tapRow(drawer, 0);
		// Choosing All brings back the original list, in the same order.
		assertEquals(texts, AppRunner.gridTexts(main));
	}

	@Test
	public void trashRestoresOneNoteToTheMainScreenAndDeletesTheOtherForGood() {
		MainActivity main = AppRunner.startMain();
		List<String> texts = AppRunner.gridTexts(main);
		viewAndLeave(main, texts.get(0));
		option(main, texts.get(0), R.id.delete);
		option(main, texts.get(1), R.id.delete);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the fade-outs end
		assertTrue(AppRunner.gridTexts(main).isEmpty());

		main.findViewById(R.id.menu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The overflow menu shows in a popup window whose content is a ListView of menu items.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.menu_trash) tapRow(menu, i);
		}
		TrashActivity trash = open(main, TrashActivity.class);
		AbsListView grid = trash.findViewById(R.id.grid);
		// The trash loads asynchronously, so the test waits for its adapter to hold both deleted
		// notes.
		AppRunner.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		AppRunner.layout(trash);

		tapRow(grid, 0);
		TrashNoteViewActivity view = open(trash, TrashNoteViewActivity.class);
		// The body text is kept to check later that this is the note back on the main screen.
		String restored = ((TextView) view.findViewById(R.id.body)).getText().toString();
		view.findViewById(R.id.restore).performClick();
		giveBack(trash, view);
		AppRunner.waitFor(() -> grid.getAdapter().getCount() == 1);
		AppRunner.layout(trash);

		tapRow(grid, 0);
		view = open(trash, TrashNoteViewActivity.class);
		// The id extra names the note, so the test can check afterwards that it is gone from the
		// database.
		int gone = view.getIntent().getIntExtra("id", 0);
		view.findViewById(R.id.delete).performClick();
		giveBack(trash, view);
		AppRunner.waitFor(() -> grid.getAdapter().getCount() == 0);
		// After deletion the trash is empty and the note can no longer be found at all.
		assertTrue(main.mDbManager.loadTrash().isEmpty());
		assertNull(main.mDbManager.findNote(gone));

		trash.finish();
		giveBack(main, trash);
		// Returning from the trash refreshes the grid with the restored note only.
		assertEquals(Arrays.asList(restored), AppRunner.gridTexts(main));
		assertEquals(restored, main.mDbManager.findNote(main.mDbManager.mNotesList.get(0).mNoteId).mContent);
	}
}
