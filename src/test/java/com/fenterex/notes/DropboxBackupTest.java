/*
 * Robolectric tests of the Dropbox backup screens and AutoBackupTask. Each test starts from a new
 * user with the main screen loaded. NewDropboxBackupActivity's static client is replaced, through
 * reflection, by a DbxClientV2 whose HTTP goes to FakeDropbox, an in-memory server that keeps one
 * uploaded file. Tests click buttons and run the main looper until the next dialog or toast
 * appears. They then compare the database on disk, the preferences and the fake server's bytes.
 * The old v1 screen gets a proxy HttpClient that answers every request with a 404 error.
 */
package com.fenterex.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.fenterex.notes.activity.DropboxBackupActivity;
import com.fenterex.notes.activity.NewDropboxBackupActivity;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest {
	private Context mApp;
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own server and no
	 * uploaded file carries over between tests.
	 */
	private FakeDropbox mServer = new FakeDropbox();

	/** Answers for the Dropbox server, which holds at most the one file "noteit". */
	static class FakeDropbox extends HttpRequestor {
		/**
		 * The same metadata answers every upload, appears as the only list entry, and goes in the
		 * download's result header, whatever bytes are stored.
		 */
		static final String META = "{\".tag\":\"file\",\"name\":\"noteit\",\"id\":\"id:1\",\"client_modified\":"
				+ "\"2020-01-01T00:00:00Z\",\"server_modified\":\"2020-01-01T00:00:00Z\",\"rev\":\"0123456789\","
				+ "\"size\":1,\"path_lower\":\"/noteit\",\"path_display\":\"/noteit\"}";
		/**
		 * volatile because uploads run on AsyncTask threads while the test thread sets and reads
		 * these fields.
		 */
		volatile byte[] mFile;
		/**
		 * When non-null, every POST fails at its start with an IOException carrying this text,
		 * which the screens show or the task logs.
		 */
		volatile String mFailure;

		/**
		 * Any GET or PUT fails with its URL in the message, so a test that reaches one fails and
		 * shows where.
		 */
		@Override
		public Response doGet(String url, Iterable<Header> headers) throws IOException {
			throw new IOException("unexpected GET " + url);
		}

		@Override
		public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
			throw new IOException("unexpected PUT " + url);
		}

		@Override
		public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
			if (mFailure != null) throw new IOException(mFailure);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			return new Uploader() {
				public OutputStream getBody() {
					return body;
				}

				public void close() {
				}

				public void abort() {
				}

				// Acts on the endpoint once the body is complete. Upload stores the body bytes.
				// list_folder lists the file only once one is stored. Download returns the stored
				// bytes, with the metadata in the dropbox-api-result header. Any other call gets
				// the metadata JSON.
				public Response finish() {
					Map<String, List<String>> headers = new HashMap<>();
					String json = META;
					if (url.endsWith("/files/upload")) {
						mFile = body.toByteArray();
					} else if (url.endsWith("/files/list_folder")) {
						json = "{\"entries\":[" + (mFile == null ? "" : META) + "],\"cursor\":\"c\",\"has_more\":false}";
					} else if (url.endsWith("/files/download")) {
						headers.put("dropbox-api-result", Collections.singletonList(META));
						return new Response(200, new ByteArrayInputStream(mFile), headers);
					}
					return new Response(200, new ByteArrayInputStream(json.getBytes()), headers);
				}
			};
		}
	}

	@After
	public void drainTimers() {
		// Lets the main screen's timer fire while this test's app still stands.
		AppRunner.drainTimers();
	}

	@Before
	public void setUp() throws Exception {
		// Cleared before the app starts, so a client set by an earlier test never reaches this
		// test's screens.
		setClient(null);
		mApp = RuntimeEnvironment.getApplication();
		AppRunner.newUser(RuntimeEnvironment.getApplication());
		// startMain waits until DBManager holds the notes shown on the main grid, which are the
		// notes the tests back up and compare.
		AppRunner.startMain();
	}

	/**
	 * sDbxClient is a private static field, so it is set through reflection; null leaves the
	 * screen with no client.
	 */
	private static void setClient(DbxClientV2 client) throws Exception {
		Field field = NewDropboxBackupActivity.class.getDeclaredField("sDbxClient");
		field.setAccessible(true);
		field.set(null, client);
	}

	private DbxClientV2 client() {
		// The request config sends all of this client's HTTP to mServer; the fake never checks the
		// token.
		return new DbxClientV2(DbxRequestConfig.newBuilder("test").withHttpRequestor(mServer).build(), "token");
	}

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("sticky_prefs", Context.MODE_PRIVATE);
	}

	/** The backup screen of a user who has linked Dropbox; its client talks to the fake server. */
	private NewDropboxBackupActivity linkedScreen() throws Exception {
		// A stored token and user name give the linked state.
		// withoutTokenBackupAndRestoreAreOffAndLoginOpensDropbox covers the unlinked case.
		prefs().edit().putString(NewDropboxBackupActivity.ACCESS_TOKEN, "token")
				.putString(NewDropboxBackupActivity.ACCOUNT_USER_NAME, "Ann").commit();
		setClient(client());
		return Robolectric.buildActivity(NewDropboxBackupActivity.class).setup().get();
	}

	private static AlertDialog nextDialog(Dialog previous) {
		// Waits for a showing dialog that is not the given one and not a progress dialog, which
		// skips the spinner shown during a transfer. With null, any showing dialog of another kind
		// qualifies.
		AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != previous
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static File database() {
		// The path of the live database file, whose bytes the backups upload and the restores
		// replace.
		return new File(DBManager.getIntance(RuntimeEnvironment.getApplication()).getReadableDatabase().getPath());
	}

	private static List<String> storedNotes() {
		List<String> notes = new ArrayList<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(database().getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Rows are sorted by content so two lists can be compared whatever the row order. Each row
		// reads as content, then "labels" with the folderid, then "locked" with 0 or 1.
		Cursor cursor = db.rawQuery("select content, folderid, locked from notes order by content", null);
		while (cursor.moveToNext()) notes.add(cursor.getString(0) + " labels " + cursor.getString(1) + " locked " + cursor.getInt(2));
		cursor.close();
		db.close();
		return notes;
	}

	/** Backs up, adds a note, then restores until the Replace / Merge question shows. */
	private AlertDialog restoreAfterAddingNote(NewDropboxBackupActivity screen) throws Exception {
		// Puts the current database on the server directly, as a finished backup would. It then
		// adds a note so the local notes differ from the backup.
		mServer.mFile = Files.readAllBytes(database().toPath());
		Note note = new Note();
		note.mContent = "Added after the backup";
		DBManager.getIntance(mApp).addNote(note);
		screen.findViewById(R.id.restore).performClick();
		// The first dialog asks to proceed. Its positive button starts the download, after which
		// the Replace / Merge question comes as a new dialog.
		nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The latest dialog here is still the proceed dialog, so nextDialog waits for the one
		// after it.
		AlertDialog question = nextDialog(ShadowDialog.getLatestDialog());
		assertEquals(mApp.getString(R.string.confirm_restore_action), shadowOf(question).getMessage());
		return question;
	}

	@Test
	public void withoutTokenBackupAndRestoreAreOffAndLoginOpensDropbox() {
		NewDropboxBackupActivity screen = Robolectric.buildActivity(NewDropboxBackupActivity.class).setup().get();
		assertFalse(screen.findViewById(R.id.backup).isEnabled());
		assertFalse(screen.findViewById(R.id.restore).isEnabled());
		screen.findViewById(R.id.authorize).performClick();
		assertEquals(AuthActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backupUploadsTheDatabaseFile() throws Exception {
		NewDropboxBackupActivity screen = linkedScreen();
		screen.findViewById(R.id.backup).performClick();
		nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The upload runs off the main thread. Waiting for the Success toast makes sure
		// mServer.mFile is written before it is compared.
		AppRunner.waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(Files.readAllBytes(database().toPath()), mServer.mFile);
		// Any positive stored time shows that the screen recorded the backup.
		assertTrue(prefs().getLong(NewDropboxBackupActivity.LAST_BACKUP, 0) > 0);
	}

	@Test
	public void restoreReplaceTakesBackTheBackedUpNotes() throws Exception {
		// Read before the note is added, so it matches what the server copy holds.
		List<String> backedUp = storedNotes();
		NewDropboxBackupActivity screen = linkedScreen();
		// The positive button is Replace: afterwards the notes on disk equal the backup, so the
		// added note is gone.
		restoreAfterAddingNote(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(backedUp, storedNotes());
	}

	@Test
	public void restoreMergeAddsTheBackedUpNotesToTheLocalOnes() throws Exception {
		// The sample notes carry a label each; one of them is locked too.
		Note secret = DBManager.getIntance(mApp).mNotesList.get(0);
		// Locking a note before the backup checks that Merge keeps the locked flag of imported
		// notes.
		secret.mLocked = true;
		DBManager.getIntance(mApp).updateNote(mApp, secret);
		List<String> expected = storedNotes();
		// Merge keeps the local notes and adds every backed-up note again, so each backed-up row
		// appears twice.
		expected.addAll(storedNotes());
		assertTrue(expected.toString().contains("locked 1"));
		// The note added after the backup has an empty folderid, which gives the two spaces, and
		// is unlocked.
		expected.add("Added after the backup labels  locked 0");
		Collections.sort(expected);
		NewDropboxBackupActivity screen = linkedScreen();
		// The neutral button is Merge.
		restoreAfterAddingNote(screen).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRunner.waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(expected, storedNotes());
	}

	@Test
	public void failedDownloadShowsItsReason() throws Exception {
		NewDropboxBackupActivity screen = linkedScreen();
		// Set after the screen is built, so only the download fails; the error dialog must contain
		// this text.
		mServer.mFailure = "Dropbox cannot be reached";
		screen.findViewById(R.id.restore).performClick();
		nextDialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog error = nextDialog(ShadowDialog.getLatestDialog());
		assertTrue(String.valueOf(shadowOf(error).getMessage()).contains("Dropbox cannot be reached"));
	}

	@Test
	public void logoutDropsTheAccountsClientAndHoldsOnResume() throws Exception {
		// Dropbox's login has just returned this token.
		AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
				.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token").putExtra(AuthActivity.EXTRA_UID, "1");
		prefs().edit().putString(NewDropboxBackupActivity.ACCOUNT_USER_NAME, "Ann").commit();
		setClient(client());
		ActivityController<NewDropboxBackupActivity> controller =
				Robolectric.buildActivity(NewDropboxBackupActivity.class).setup();
		NewDropboxBackupActivity screen = controller.get();
		assertTrue(screen.findViewById(R.id.backup).isEnabled());
		// With a linked account the authorize button logs out, after which getClient throws
		// IllegalStateException because no client is left.
		screen.findViewById(R.id.authorize).performClick();
		assertThrows(IllegalStateException.class, NewDropboxBackupActivity::getClient);
		// A pause and resume must not log in again from the AuthActivity.result set above. The
		// buttons stay off and no token gets stored.
		controller.pause().resume();
		assertFalse(screen.findViewById(R.id.backup).isEnabled());
		assertFalse(prefs().contains(NewDropboxBackupActivity.ACCESS_TOKEN));
	}

	/** The old (v1) screen: each failed restore shows its own server's reason. */
	@Test
	public void oldScreenShowsTheReasonOfEachFailedRestore() throws Exception {
		// The v1 key, secret and user name, under that screen's own preference names, give the old
		// screen its linked state.
		prefs().edit().putString(DropboxBackupActivity.ACCESS_KEY_NAME, "key")
				.putString(DropboxBackupActivity.ACCESS_SECRET_NAME, "secret")
				.putString(DropboxBackupActivity.ACCOUNT_USER_NAME, "Ann").commit();
		DropboxBackupActivity screen = Robolectric.buildActivity(DropboxBackupActivity.class).setup().get();
		String[] reason = new String[1];
		HttpParams params = new BasicHttpParams();
		// The proxy returns real params for getParams. Every other HttpClient call, including each
		// request, gets a 404 whose JSON error is the current reason[0].
		HttpClient server = (HttpClient) Proxy.newProxyInstance(HttpClient.class.getClassLoader(),
				new Class<?>[] {HttpClient.class}, (proxy, method, args) -> {
					if (method.getName().equals("getParams")) return params;
					BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found");
					response.setEntity(new StringEntity("{\"error\": \"" + reason[0] + "\"}"));
					return response;
				});
		Field api = DropboxBackupActivity.class.getDeclaredField("mDropBoxApi");
		api.setAccessible(true);
		// Replaces the screen's private mDropBoxApi with one whose session hands out the proxy
		// client, so no request leaves the test.
		api.set(screen, new DropboxAPI<>(new AndroidAuthSession(new AppKeyPair("app", "app"),
				DropboxBackupActivity.ACCESS_TYPE, new AccessTokenPair("key", "secret")) {
			@Override
			public synchronized HttpClient getHttpClient() {
				return server;
			}
		}));
		for (String message : new String[] {"File not found", "Service unavailable"}) {
			// Two different reasons in a row check that the second error dialog shows its own
			// message, not the first one's.
			reason[0] = message;
			screen.findViewById(R.id.restore).performClick();
			AlertDialog proceed = nextDialog(null);
			proceed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AlertDialog error = nextDialog(proceed);
			assertEquals(message, shadowOf(error).getMessage());
			// Once dismissed, the error dialog is no longer showing, so the next nextDialog(null)
			// waits for the new proceed dialog.
			error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
	}

	@Test
	public void autoBackupStoresLastBackupOnlyAfterASuccessfulUpload() throws Exception {
		// With the failure set, the POST throws before any byte is sent, so the task returns
		// false.
		mServer.mFailure = "offline";
		AutoBackupTask failing = new AutoBackupTask(client(), "", RuntimeEnvironment.getApplication(), database());
		failing.execute();
		// AsyncTask marks the task FINISHED only after onPostExecute has run, so the preference
		// check below sees its outcome.
		AppRunner.waitFor(() -> failing.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(prefs().contains(NewDropboxBackupActivity.LAST_BACKUP));

		mServer.mFailure = null;
		new AutoBackupTask(client(), "", RuntimeEnvironment.getApplication(), database()).execute();
		// The stored time appears only after a successful upload, and the uploaded bytes must then
		// equal the database file.
		AppRunner.waitFor(() -> prefs().contains(NewDropboxBackupActivity.LAST_BACKUP));
		assertArrayEquals(Files.readAllBytes(database().toPath()), mServer.mFile);
	}
}
