package com.fenterex.notes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenterex.notes.activity.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app under Robolectric as a new user would, and reads what its screens show. */
public final class AppRunner {
	private AppRunner() {
	}

	/**
	 * A new user who has accepted the terms and granted storage access; the app's shared state of
	 * an earlier test is dropped.
	 */
	public static void newUser(Application app) {
		DBManager.mDBManager = null;
		MainActivity.mDbManager = null;
		MainActivity.sUnlocked = false;
		app.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE).edit()
				.putBoolean(WebViewActivity.PREFS_TOS_ACCEPTED, true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs the main looper until the condition holds (at most ten seconds). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Lets the main screen's one-second ad timer fire and runs what it posts while this test's
	 * app still stands, so that nothing reaches the next test's start.
	 */
	public static void drainTimers() {
		try {
			Thread.sleep(1100);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the main screen and waits until its notes are loaded and shown. */
	public static MainActivity startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		waitFor(() -> main.mDbManager != null && main.mDbManager.mNotesList != null
				&& !gridTexts(main).isEmpty());
		return main;
	}

	/** Lays out the activity's window so that lists and grids bind their rows. */
	public static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the notes that the main grid shows. */
	public static List<String> gridTexts(MainActivity main) {
		layout(main);
		RecyclerView grid = main.findViewById(R.id.note_grid);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.body)).getText().toString());
		}
		return texts;
	}

	/** The drawer's rows as "name count". */
	public static List<String> drawerLabels(MainActivity main) {
		layout(main);
		ListView list = main.findViewById(R.id.tags_list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.label_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.label_count)).getText());
		}
		return rows;
	}
}
