// Stand-in for the Dropbox v1 SDK's AndroidAuthSession, the one v1 class that no registry serves.
// A sign-in service is not rebuilt: sign-in can't happen here, so authenticationSuccessful() is
// false. Everything else comes from the served AbstractSession.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession extends AbstractSession {

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        super(appKeyPair, type);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    /** Sign-in needs Dropbox's own app or web page, which this machine doesn't have. */
    public void startAuthentication(Context context) {
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    /** Only called after a successful sign-in, which never happens here. */
    public String finishAuthentication() throws IllegalStateException {
        throw new IllegalStateException("No sign-in took place");
    }
}
