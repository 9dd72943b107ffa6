// Stand-in for the Google ID sign-in library; sign-in is not rebuilt here.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

/** The Google ID token credential, read from a custom credential's data. */
public class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    public static final String BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";
    private final String id;
    private final String idToken;

    private GoogleIdTokenCredential(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String idToken = data.getString(BUNDLE_KEY_ID_TOKEN);
        if (idToken == null) {
            throw new IllegalArgumentException("Not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(data.getString(BUNDLE_KEY_ID), idToken);
    }

    public String getIdToken() {
        return idToken;
    }
}
