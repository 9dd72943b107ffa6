// Stand-in for Play services auth, as google-api-client-android's GoogleAccountCredential calls it; sign-in is not rebuilt here.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.SignInScreen;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Gives a fresh access token to the signed-in device account. */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        return SignInScreen.newToken("access");
    }

    public static void clearToken(Context context, String token) {
    }
}
