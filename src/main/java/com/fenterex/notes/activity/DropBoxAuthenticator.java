/*
 * Activity with no UI that obtains a Dropbox access token pair and returns it to its caller as the
 * ACCESS_KEY and ACCESS_SECRET extras. The first onResume builds a session, using stored keys when
 * DropboxBackupActivity.getKeys has any. A linked session returns its tokens at once; otherwise
 * the Dropbox authentication flow starts and leaves this activity. When the user comes back,
 * onResume runs again with mDropBoxApi already set and finishes authentication, returning
 * RESULT_OK with the tokens or RESULT_CANCELED.
 */
package com.fenterex.notes.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

public class DropBoxAuthenticator extends Activity {

	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

    /**
     * Null until the first onResume; whether it is set decides whether onResume starts
     * authentication or reads its outcome.
     */
    DropboxAPI<AndroidAuthSession> mDropBoxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
        if(mDropBoxApi != null) {
            final AndroidAuthSession session = mDropBoxApi.getSession();
            // This check belongs in onResume() of the activity that called
            // session.startAuthentication(), which is this one, so that
            // Dropbox authentication completes properly.
            if (session.authenticationSuccessful()) {
                try {
                    // Mandatory call to complete the auth
                    session.finishAuthentication();
                    // Return the tokens to the caller
                    TokenPair tokens = session.getAccessTokenPair();
                    final Intent intent = new Intent();
                    intent.putExtra("ACCESS_KEY", tokens.key);
                    intent.putExtra("ACCESS_SECRET", tokens.secret);
                    setResult(RESULT_OK, intent);
                    finish();

                } catch (IllegalStateException e) {
                    // If completing authentication fails, the caller gets RESULT_CANCELED and the
                    // user sees the exception's message in a toast.
                    setResult(RESULT_CANCELED);
                    finish();
                    Toast.makeText(
                            DropBoxAuthenticator.this,
                            "Couldn't authenticate with Dropbox:"
                                    + e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                // Reached when the user comes back from the Dropbox flow without having approved
                // access.
                Toast.makeText(DropBoxAuthenticator.this, "Cancelled",
                        Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            reqAuthToDropbox();
        }
	}

	private void reqAuthToDropbox() {
        final AndroidAuthSession session = buildSession();
        mDropBoxApi = new DropboxAPI<>(session);
        // When the session is linked, as one built from stored keys is, no login screen is shown
        // and those same keys are returned to the caller.
        if (!session.isLinked()) {
            mDropBoxApi.getSession().startAuthentication(this);
        } else {
            AccessTokenPair tokens = session.getAccessTokenPair();
            final Intent intent = new Intent();
            intent.putExtra("ACCESS_KEY", tokens.key);
            intent.putExtra("ACCESS_SECRET", tokens.secret);
            setResult(RESULT_OK, intent);
            finish();
        }
	}

	private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        // When keys are returned, auth[0] is the token key and auth[1] its secret; null means none
        // are stored, so a session without a token is built.
        final String[] auth = DropboxBackupActivity.getKeys(this);
        if (auth != null) {
            AccessTokenPair accessToken = new AccessTokenPair(auth[0], auth[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);

        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }
        return session;
    }
}
