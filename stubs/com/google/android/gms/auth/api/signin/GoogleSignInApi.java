// Stand-in for Google Sign-In; sign-in is not rebuilt here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;

public class GoogleSignInApi {
    /** Null when the screen gave back no data, as when sign-in is cancelled. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        try {
            return new GoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class), null);
        } catch (ApiException e) {
            return new GoogleSignInResult(null, e.getStatus());
        }
    }
}
