/*
 * Robolectric tests that set a reminder through the app's own screens, then follow it through the
 * scheduled alarm, the service that alarm starts, the notification, and the note screen that
 * notification opens. Before each test, setUp makes a new user and keeps the alarm manager's
 * shadow, and afterwards AppRunner.drainTimers runs. saveNote walks the new-note screen and its
 * reminder, date and time dialogs, then hands the result back to the paused main screen. row finds
 * a note's grid row by its text, and idle runs queued main-looper work that several steps need
 * before their effects can be checked.
 */
package com.fenterex.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

/** Reminders that are scheduled, ring, open their note, and expire. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private Application app;
	/**
	 * Shadow of the application's AlarmManager, read to find scheduled alarms and to fire them by
	 * hand.
	 */
	private ShadowAlarmManager alarms;

	@After
	public void drainTimers() {
		AppRunner.drainTimers();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppRunner.newUser(app);
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
	}

	@Test
	public void reminderRingsAndItsNotificationOpensTheNote() throws Exception {
		// The fallback tone is known to the media player by the offset of its raw resource.
		AssetFileDescriptor tone = app.getResources().openRawResourceFd(R.raw.fallbackring);
		// Every file descriptor is turned into "raw@" plus its offset, so the tone's descriptor
		// matches the source registered on the next line and the player finds 5000 ms of media
		// with no preparation delay.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("raw@" + tone.getStartOffset()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));

		// The user saves the reminder and goes Home; the main screen stays in the background.
		long time = System.currentTimeMillis() + 120000;
		ActivityController<MainActivity> main = openMain();
		int id = saveNote(main, "Call the dentist", time);
		// Pausing and stopping the main screen stands for the user going Home with the reminder
		// saved.
		main.pause().stop();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Dividing by 60000 compares whole minutes since the epoch, because saveNote only sets the
		// date, hour and minute, so the seconds of time never reach the alarm.
		assertEquals(time / 60000, alarm.triggerAtTime / 60000);
		alarms.fireAlarm(alarm);
		idle();
		// Firing the alarm sends its pending intent, which after idle shows up here as a started
		// service.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ReminderService.class.getName(), start.getComponent().getClassName());

		// Robolectric only records started services, so the service is built from the recorded
		// intent and its command is run by hand.
		ReminderService service = Robolectric.buildService(ReminderService.class, start).create()
				.startCommand(0, 1).get();
		// The notification is looked up under the note's id, so the reminder posts it with that
		// id.
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
		assertEquals("Call the dentist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		MediaPlayer player = service.mMediaPlayer;
		assertEquals("com.fenterex.notes.REMINDER_PLAYING", shadowOf(app).getBroadcastIntents()
				.get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		// The player is started only after this idle, when queued work has run.
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		// The notification's tap target is the saved intent of its pending intent, which must open
		// the note screen for this id.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AlarmNoteActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getIntExtra("id", 0));
		Robolectric.buildActivity(AlarmNoteActivity.class, open).setup();
		// Opening the note must end the tone, stop the service by its own call and cancel the
		// notification.
		idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id));
	}

	@Test
	public void serviceMakesItsChannelWhenTheMainScreenHasNotRun() {
		// The service is started straight from an intent carrying an id and text, with no main
		// screen run first, so its notification channel must be made by the service itself.
		Intent start = new Intent(app, ReminderService.class).putExtra("id", 7).putExtra("content", "Gym");
		ReminderService service = Robolectric.buildService(ReminderService.class, start).create().startCommand(0, 1).get();

		// The service goes to the foreground under the note id passed in the intent.
		assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
	}

	@Test
	public void turningTheReminderOffInTheNoteRemovesItsAlarm() {
		ActivityController<MainActivity> main = openMain();
		saveNote(main, "Water the plants", System.currentTimeMillis() + 120000);
		// Saving the note with its reminder on schedules exactly one alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());

		row(main.get(), "Water the plants").performClick();
		// The intent the row's click started is used to build the note screen.
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		AlarmNoteActivity note = Robolectric.buildActivity(AlarmNoteActivity.class, open).setup().get();
		// The note's text loads after setup, so the test waits until it is shown before using the
		// options.
		AppRunner.waitFor(() -> "Water the plants".equals(((TextView) note.findViewById(R.id.note_display)).getText().toString()));
		note.findViewById(R.id.options).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.alarm).performClick();
		Dialog reminder = ShadowDialog.getLatestDialog();
		CompoundButton onOff = reminder.findViewById(R.id.on_off);
		// The switch starts checked because the note was saved with its reminder on.
		assertTrue(onOff.isChecked());
		onOff.setChecked(false);
		reminder.findViewById(R.id.save).performClick();

		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void passedReminderIsNoLongerPendingOnTheMainScreen() {
		// The first reminder's time has passed when the user comes back to the main screen.
		ActivityController<MainActivity> controller = openMain();
		// This reminder is set one minute in the past, the other two minutes ahead.
		int passed = saveNote(controller, "Passed", System.currentTimeMillis() - 60000);
		int pending = saveNote(controller, "Pending", System.currentTimeMillis() + 120000);
		idle();
		MainActivity main = controller.get();
		assertEquals(View.INVISIBLE, row(main, "Passed").findViewById(R.id.reminder_indicator).getVisibility());
		assertEquals(View.VISIBLE, row(main, "Pending").findViewById(R.id.reminder_indicator).getVisibility());
		// A passed reminder is cleared in the database too, not only hidden in the grid.
		assertEquals(0, (int) MainActivity.mDbManager.getNote(passed).mReminderEnabled);
		assertEquals(1, (int) MainActivity.mDbManager.getNote(pending).mReminderEnabled);
	}

	private static ActivityController<MainActivity> openMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until the grid shows at least one text, so later steps find a loaded list.
		AppRunner.waitFor(() -> !AppRunner.gridTexts(controller.get()).isEmpty());
		return controller;
	}

	/** Writes a new note from the main screen with a reminder set at the given time, and saves it. */
	private static int saveNote(ActivityController<MainActivity> controller, String text, long time) {
		MainActivity main = controller.get();
		main.findViewById(R.id.add_note).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		// The main screen is paused as it would be while the new-note screen covers it, and
		// resumed once the result is delivered.
		controller.pause();
		NewNoteActivity note = Robolectric.buildActivity(NewNoteActivity.class, start).setup().get();
		((EditText) note.findViewById(R.id.note_content)).setText(text);
		note.findViewById(R.id.options).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.alarm).performClick();
		Dialog reminder = ShadowDialog.getLatestDialog();
		((CompoundButton) reminder.findViewById(R.id.on_off)).setChecked(true);
		// The Calendar splits time into date and clock fields in the default time zone, matching
		// what the pickers take.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		reminder.findViewById(R.id.date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog takes a zero-based month, the same as Calendar.MONTH, so no shift is
		// needed.
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reminder.findViewById(R.id.time).performClick();
		TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
		clock.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reminder.findViewById(R.id.save).performClick();
		note.findViewById(R.id.save).performClick();
		idle();
		assertTrue(note.isFinishing());
		Intent result = shadowOf(note).getResultIntent();
		// Activities built one by one are not linked, so the note screen's result is passed to the
		// main screen by hand.
		shadowOf(main).receiveResult(start, shadowOf(note).getResultCode(), result);
		controller.resume();
		// Gives -1 when the result has no "addednoteid" extra.
		return result.getIntExtra("addednoteid", -1);
	}

	/** The main grid's row that shows the text. */
	private static View row(MainActivity main, String text) {
		// Laying out first gives the grid child views; only rows that are laid out are searched.
		AppRunner.layout(main);
		RecyclerView grid = main.findViewById(R.id.note_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(R.id.body)).getText().toString())) return row;
		}
		// Fails the test when no laid-out row shows this text.
		throw new AssertionError("no row " + text);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
