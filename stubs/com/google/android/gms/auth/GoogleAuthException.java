// Stand-in for Play services auth, as google-api-client-android's GoogleAccountCredential calls it; sign-in is not rebuilt here.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
