/*
 * Tests exporting a note as an image and sharing it. The first test goes from a long-press on a
 * grid row, through the export option, into the export activity built from the intent the main
 * screen started. It then checks the PNG written under the shared temp folder and the share
 * chooser the activity starts. The second test starts the export activity directly with empty text
 * and checks that it refuses. Each test begins with a fresh user from AppRunner, and pending
 * timers are drained after it.
 */
package com.fenterex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenterex.notes.activity.ExportStickyToImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A note exported as an image and offered to share. */
@RunWith(RobolectricTestRunner.class)
public class ExportImageTest {

	private Application app;
	/**
	 * The folder the export writes into; the refusal test expects it not to exist at all.
	 */
	private File temp;

	@After
	public void drainTimers() {
		AppRunner.drainTimers();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppRunner.newUser(app);
		temp = new File(Environment.getExternalStorageDirectory(), "StickyNotes/temp");
	}

	@Test
	public void exportOfATwoLineNoteWritesAPngOfItsColourAndSharesIt() throws Exception {
		Note note = new Note();
		note.mContent = "Milk\nBread";
		note.mColorId = 3;
		// The note is stored before the main screen starts, so it is loaded into the grid.
		DBManager.getIntance(app).addNote(note);
		MainActivity main = AppRunner.startMain();

		row(main, "Milk\nBread").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.export).performClick();
		// Robolectric only records the started intent, so the export activity is built from it by
		// hand.
		Intent start = shadowOf(main).getNextStartedActivity();
		ExportStickyToImageActivity export = Robolectric.buildActivity(ExportStickyToImageActivity.class, start)
				.setup().get();

		File[] files = temp.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".png"));
		Bitmap image = BitmapFactory.decodeFile(files[0].getPath());
		// Pixel (2, 2) is expected to be the note's background colour: colour id 3 is expected to
		// show as color_4.
		assertEquals(app.getColor(R.color.color_4), image.getPixel(2, 2));

		Intent chooser = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The content URI joins the file provider authority, the temp path segment and the written
		// file's name.
		assertEquals("content://com.fenterex.notes.fileprovider/temp/" + files[0].getName(), stream.toString());
	}

	@Test
	public void emptyNoteIsRefusedAndWritesNothing() {
		// The note text and colour are passed as the extras the main screen would send, skipping
		// the grid.
		Intent start = new Intent(app, ExportStickyToImageActivity.class).putExtra("data", "").putExtra("colorid", 3);
		ExportStickyToImageActivity export = Robolectric.buildActivity(ExportStickyToImageActivity.class, start)
				.setup().get();

		assertEquals(app.getString(R.string.empty_text), ShadowToast.getTextOfLatestToast());
		assertTrue(export.isFinishing());
		assertFalse(temp.exists());
		assertNull(shadowOf(export).getNextStartedActivity());
	}

	/** The main grid's row that shows the text. */
	private static View row(MainActivity main, String text) {
		// Laying out first gives the RecyclerView child views; only rows attached as children are
		// searched.
		AppRunner.layout(main);
		RecyclerView grid = main.findViewById(R.id.note_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			// The match is exact, newline included, so a partial text finds no row.
			if (text.equals(((TextView) row.findViewById(R.id.body)).getText().toString())) return row;
		}
		throw new AssertionError("no row " + text);
	}
}
