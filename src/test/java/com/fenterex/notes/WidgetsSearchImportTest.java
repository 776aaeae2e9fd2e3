/*
 * Robolectric tests for four areas: the home-screen widgets, search suggestions, importing notes
 * from an older app's content provider, and the main screen's popup menu. Every test starts from a
 * new user (AppRunner.newUser in the @Before method, which then registers StickyProvider again),
 * and AppRunner.drainTimers runs after it. Notes are seeded through notes(), which writes rows
 * straight into DBManager and then clears DBManager.mDBManager. Widget checks wrap each action in
 * settle(), which idles the main looper and joins the threads the action started, and only then
 * read the widget view through shown().
 */
package com.fenterex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenterex.notes.activity.AlarmNoteActivity;
import com.fenterex.notes.activity.AuthenticationActivity;
import com.fenterex.notes.activity.NewNoteActivity;
import com.fenterex.notes.activity.SearchResultsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The widgets' paging, tap and add; search suggestions; import from the old app; the popup menu. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsSearchImportTest {
	/**
	 * XML namespace for reading android:* attributes from the searchable metadata with
	 * getAttributeValue.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private Application mApp;

	/** The old app's provider, holding the notes given to it. */
	public static class OldAppProvider extends android.content.ContentProvider {
		/**
		 * Static so a test can set it before registering the provider with setupContentProvider.
		 * query reads it on every call, so a later change shows in the next query. The default
		 * empty array gives an empty cursor.
		 */
		static String[] sNotes = {};

		/**
		 * Ignores the uri, projection, selection and sort, and returns one row per entry of
		 * sNotes. For {"old one", "old two"} the rows are (1, "old one", ..., lastmodified 1000)
		 * and (2, "old two", ..., 999), so the first entry is the newest. Every row has
		 * reminderenabled 0, remindertime -1 and colorid 1.
		 */
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "content", "customiconfilename", "lastmodified",
					"remindertime", "reminderenabled", "colorid", "createdtime"});
			for (int i = 0; i < sNotes.length; i++) c.addRow(new Object[] {i + 1, sNotes[i], 0, 1000 - i, -1, 0, 1, 1000 - i});
			return c;
		}

		/**
		 * The tests only read from this provider, so the other operations are no-op stubs.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Runs after every test so that timers started by the app do not run on into the next test.
	 */
	@After
	public void drainTimers() {
		AppRunner.drainTimers();
	}

	@Before
	public void newUser() {
		// Kept in a field because the tests use it to reach shadows, preferences, the package
		// manager and the content resolver.
		mApp = RuntimeEnvironment.getApplication();
		AppRunner.newUser(mApp);
		// The manifest's provider was made before newUser reset the singleton.
		Robolectric.setupContentProvider(StickyProvider.class);
	}

	/** Stores notes with ids 1.. and the given texts, first newest, and drops the cached list. */
	private static void notes(String... texts) {
		// Each note gets id i+1 and the times 1000-i. For ("one", "two", "three") that gives ids
		// 1, 2, 3 and times 1000, 999, 998, so the first text sorts as newest.
		DBManager db = DBManager.getIntance(RuntimeEnvironment.getApplication());
		for (int i = 0; i < texts.length; i++) {
			Note note = new Note();
			note.mNoteId = i + 1;
			note.mContent = texts[i];
			note.mCreatedTime = note.mLastModified = 1000L - i;
			db.addNote(note);
		}
		// Cleared only after the loop, so every addNote above goes through the same DBManager
		// instance.
		DBManager.mDBManager = null;
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** What a widget shows: "content n / total". */
	private static String shown(ShadowAppWidgetManager widgets, int id) {
		// Joins content and number with one space. A widget on the second of three notes reads
		// "two 2 / 3".
		View v = widgets.getViewFor(id);
		return text(v, R.id.widget_content) + " " + text(v, R.id.widget_number);
	}

	/**
	 * Runs the action and the main looper, then waits for the threads started meanwhile: the widgets
	 * draw on threads of their own, and a widget's view may be half redrawn until they end.
	 */
	private static void settle(Runnable action) {
		// A snapshot taken before the action, so that only threads started during the action or
		// the idle are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			try {
				// Waits at most 10 seconds per thread. If a thread is still running after that,
				// the wait ends without an error and the caller may read a half-drawn view.
				if (!before.contains(t)) t.join(10000);
			} catch (InterruptedException e) {
				// An interrupted wait fails the test instead of being ignored.
				throw new AssertionError(e);
			}
		}
	}

	/** Taps a view of the widget and returns what the widget then shows. */
	private static String tap(ShadowAppWidgetManager widgets, int id, int view) {
		// The click runs inside settle, so the widget has been fully redrawn before shown() reads
		// it.
		settle(() -> widgets.getViewFor(id).findViewById(view).performClick());
		return shown(widgets, id);
	}

	/** Two widgets of `provider` over three notes: each pages on its own, with no wrap at the ends. */
	private void pages(Class<? extends AppWidgetProvider> provider, int layout) {
		notes("one", "two", "three");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
		// A one-slot holder, because the lambda cannot assign a local variable. createWidgets
		// makes 2 widgets inside settle, since they draw on their own threads.
		int[][] ids = new int[1][];
		settle(() -> ids[0] = widgets.createWidgets(provider, layout, 2));
		int a = ids[0][0], b = ids[0][1];
		assertEquals("one 1 / 3", shown(widgets, a));
		assertEquals("one 1 / 3", shown(widgets, b));
		// Widget a goes from note 1 to 2 to 3. A third next leaves it on 3, because it does not
		// wrap. Prev then takes it back to 2.
		assertEquals("two 2 / 3", tap(widgets, a, R.id.next_note));
		assertEquals("three 3 / 3", tap(widgets, a, R.id.next_note));
		assertEquals("three 3 / 3", tap(widgets, a, R.id.next_note));
		assertEquals("two 2 / 3", tap(widgets, a, R.id.prev_note));
		// Widget b is still on note 1 after a moved, so each widget keeps its own position.
		assertEquals("one 1 / 3", shown(widgets, b));
		// Prev on the first note stays on note 1, and b's next to note 2 leaves a on note 2 as
		// well.
		assertEquals("one 1 / 3", tap(widgets, b, R.id.prev_note));
		assertEquals("two 2 / 3", tap(widgets, b, R.id.next_note));
		assertEquals("two 2 / 3", shown(widgets, a));
	}

	@Test
	public void smallWidgetsPageEachOnItsOwn() {
		pages(StickyWidgetProvider.class, R.layout.sticky_widget);
	}

	@Test
	public void largeWidgetsPageEachOnItsOwn() {
		pages(LargeStickyWidgetProvider.class, R.layout.large_sticky_widget);
	}

	/** The note that the activity started last opens on, once loaded. */
	private String opened() {
		// Takes the start intent off the application's queue, so each call reads a different
		// started activity.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(AlarmNoteActivity.class.getName(), started.getComponent().getClassName());
		AlarmNoteActivity note = Robolectric.buildActivity(AlarmNoteActivity.class, started).setup().get();
		// The note text appears after the activity is set up, so the test waits until the display
		// is no longer empty.
		AppRunner.waitFor(() -> !text(note.getWindow().getDecorView(), R.id.note_display).isEmpty());
		return text(note.getWindow().getDecorView(), R.id.note_display);
	}

	@Test
	public void smallWidgetOpensItsNoteAndAddsANoteItShows() {
		notes("one", "two");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
		int[] id = new int[1];
		settle(() -> id[0] = widgets.createWidget(StickyWidgetProvider.class, R.layout.sticky_widget));
		// After one next the widget is on "two". Tapping its content must then open that note, not
		// the first one.
		assertEquals("two 2 / 2", tap(widgets, id[0], R.id.next_note));
		// No settle here: the tap only has to record the started activity, which opened() reads.
		widgets.getViewFor(id[0]).findViewById(R.id.widget_content).performClick();
		assertEquals("two", opened());

		widgets.getViewFor(id[0]).findViewById(R.id.add_note_sticky).performClick();
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(NewNoteActivity.class.getName(), started.getComponent().getClassName());
		NewNoteActivity add = Robolectric.buildActivity(NewNoteActivity.class, started).setup().get();
		((EditText) add.findViewById(R.id.note_content)).setText("new one");
		add.onBackPressed();
		// Lets the dialog that Back posts appear before getLatestDialog reads it. Its positive
		// button keeps the note.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The widget shows the added note once its redraw thread finishes. Its position text after
		// the space is not checked.
		AppRunner.waitFor(() -> shown(widgets, id[0]).startsWith("new one "));
	}

	@Test
	public void searchSuggestsTheNotesWithTheWordAndOpensTheChosenOne() throws Exception {
		notes("green apple", "banana", "apple pie");
		PackageManager pm = mApp.getPackageManager();
		// MainActivity's default_searchable metadata must name SearchResultsActivity, or the
		// system search would not use its searchable config.
		assertEquals(".activity.SearchResultsActivity", pm.getActivityInfo(new ComponentName(mApp, MainActivity.class),
				PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
		ActivityInfo results = pm.getActivityInfo(new ComponentName(mApp, SearchResultsActivity.class), PackageManager.GET_META_DATA);
		XmlResourceParser searchable = results.loadXmlMetaData(pm, "android.app.searchable");
		while (searchable.getName() == null || !searchable.getName().equals("searchable")) searchable.next();
		String selection = searchable.getAttributeValue(ANDROID, "searchSuggestSelection");
		// As SearchManager asks for suggestions.
		Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(searchable.getAttributeValue(ANDROID, "searchSuggestAuthority"))
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendQueryParameter("limit", "50").build();
		// The word "apple" fills the selection's argument, as a query typed into search would.
		Cursor c = mApp.getContentResolver().query(uri, null, selection, new String[] {"apple"}, null);
		List<String> texts = new ArrayList<>();
		List<String> data = new ArrayList<>();
		while (c.moveToNext()) {
			texts.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			data.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		}
		c.close();
		// "banana" has no "apple", so it is left out. The two matches come back in the order they
		// were stored, newest first: times 1000 and 998.
		assertEquals(Arrays.asList("green apple", "apple pie"), texts);

		// data.get(1) is the intent data of "apple pie", the second suggestion, which the note
		// screen must end up showing.
		Intent chosen = new Intent(searchable.getAttributeValue(ANDROID, "searchSuggestIntentAction"), Uri.parse(data.get(1)));
		chosen.setComponent(new ComponentName(mApp, SearchResultsActivity.class));
		SearchResultsActivity search = Robolectric.buildActivity(SearchResultsActivity.class, chosen).setup().get();
		// SearchResultsActivity starts the note screen itself during setup. The test opens that
		// started activity and waits for the chosen note's text.
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals(AlarmNoteActivity.class.getName(), started.getComponent().getClassName());
		AlarmNoteActivity note = Robolectric.buildActivity(AlarmNoteActivity.class, started).setup().get();
		AppRunner.waitFor(() -> "apple pie".equals(text(note.getWindow().getDecorView(), R.id.note_display)));
	}

	/** Opens the main screen's popup menu and returns its list. */
	private static ListView popup(MainActivity main) {
		// The popup is shown after the main looper idles, and it is then the application's latest
		// popup window.
		main.findViewById(R.id.menu_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static int position(ListView list, int id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The popup's adapter holds MenuItems, so rows are matched by menu id, not by position
			// or title.
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) return i;
		}
		// Fails the test when the popup has no item with that id.
		throw new AssertionError("no menu item " + id);
	}

	private static MenuItem item(ListView list, int id) {
		return (MenuItem) list.getAdapter().getItem(position(list, id));
	}

	/** Picks Import in the popup and continues; returns the dialog that follows. */
	private static AlertDialog startImport(MainActivity main) {
		ListView list = popup(main);
		// The view argument is null: the tap is handled through the list's item click with only
		// the position.
		list.performItemClick(null, position(list, R.id.menu_import), 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog d) {
		// Reads the AlertDialog's standard message view.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void importReplacesTheNotesWithTheOldAppsNotes() {
		// Registered under the authority that the import reads, with two notes in it.
		OldAppProvider.sNotes = new String[] {"old one", "old two"};
		Robolectric.setupContentProvider(OldAppProvider.class, "com.gs.stickit.stickyprovider");
		// A locked note of the user's own, with id 9, added before the import. The check below
		// expects only the two imported texts on the grid.
		Note locked = new Note();
		locked.mNoteId = 9;
		locked.mContent = "mine";
		locked.mLocked = true;
		DBManager.getIntance(mApp).addNote(locked);
		MainActivity main = AppRunner.startMain();
		AlertDialog confirm = startImport(main);
		// The count in the message, 2, is the number of rows the old provider returned.
		assertEquals("Found 2 notes. Import them now?", message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// In memory the imported notes take the import time, so their order is the list's own.
		AppRunner.waitFor(() -> new TreeSet<>(AppRunner.gridTexts(main)).equals(new TreeSet<>(Arrays.asList("old one", "old two")))
				&& AppRunner.gridTexts(main).size() == 2);
		// The old app's notes replace the labels too.
		assertEquals(Arrays.asList("All 2"), AppRunner.drawerLabels(main));
	}

	@Test
	public void importWithoutTheOldAppOrItsNotesSaysSo() {
		// At this point no old provider is registered in this test, so the import reports the
		// upgrade message.
		MainActivity main = AppRunner.startMain();
		assertEquals(main.getString(R.string.upgrade_old_sticky), message(startImport(main)));
		// Reset, because sNotes is static and another test may have filled it. An empty provider
		// gives the no-notes message.
		OldAppProvider.sNotes = new String[] {};
		Robolectric.setupContentProvider(OldAppProvider.class, "com.gs.stickit.stickyprovider");
		assertEquals(main.getString(R.string.no_stickies_found), message(startImport(main)));
	}

	@Test
	public void popupOffersUpgradeAndAppLockAndShowsTheOpenLockOnceUnlocked() {
		// With a PIN in sticky_prefs, the lock entries have a lock to act on.
		mApp.getSharedPreferences("sticky_prefs", 0).edit().putString("pin", "1234").commit();
		MainActivity main = AppRunner.startMain();
		ListView list = popup(main);
		assertEquals(main.getString(R.string.upgrade), item(list, R.id.menu_upgrade).getTitle().toString());
		assertEquals(main.getString(R.string.menu_lock), item(list, R.id.menu_lock).getTitle().toString());
		// Before unlocking, the lock-note item has no icon.
		assertNull(item(list, R.id.menu_lock_note).getIcon());

		main.findViewById(R.id.lock).performClick();
		Intent auth = shadowOf(main).getNextStartedActivity();
		AuthenticationActivity pin = Robolectric.buildActivity(AuthenticationActivity.class, auth).setup().get();
		((EditText) pin.findViewById(R.id.pin)).setText("1234");
		pin.findViewById(R.id.unlock).performClick();
		// The activities are built separately, so the result of the PIN screen is handed to the
		// main screen by hand with receiveResult.
		shadowOf(main).receiveResult(auth, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The popup is opened again, so its items are rebuilt after the unlock. The icon must now
		// be the open lock.
		assertEquals(R.drawable.ic_lock_open_white_24dp,
				shadowOf(item(popup(main), R.id.menu_lock_note).getIcon()).getCreatedFromResId());
	}
}
