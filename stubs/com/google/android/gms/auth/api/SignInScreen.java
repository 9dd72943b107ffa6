// Stand-in for the device's Google account and its sign-in and consent screens; sign-in is not
// rebuilt here. The start (README) and the tests answer the screens' intents through answer().
package com.google.android.gms.auth.api;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.UUID;

public final class SignInScreen {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_EMAIL = "email";
    /** The one account on the device. */
    public static final String EMAIL = "rider@example.com";
    public static final String DISPLAY_NAME = "Rider";
    /** When set, sign-in and consent are refused from then on. */
    public static volatile boolean refuse;
    /** Set once the user consented to Drive access in this run. */
    public static volatile boolean consented;

    private SignInScreen() {
    }

    public static boolean handles(Intent intent) {
        return ACTION_SIGN_IN.equals(intent.getAction()) || ACTION_CONSENT.equals(intent.getAction());
    }

    /** What the sign-in or consent screen returns for the intent that started it. */
    public static Instrumentation.ActivityResult answer(Intent intent) {
        if (refuse) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        if (ACTION_CONSENT.equals(intent.getAction())) {
            consented = true;
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent());
        }
        ArrayList<String> scopes = intent.getStringArrayListExtra(EXTRA_SCOPES);
        GoogleSignIn.signIn(new GoogleSignInAccount(EMAIL, DISPLAY_NAME, scopes));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, EMAIL).putStringArrayListExtra(EXTRA_SCOPES, scopes));
    }

    /** A token made for one request. */
    public static String newToken(String kind) {
        return kind + "." + UUID.randomUUID();
    }

    /** Back to a device where nobody has signed in or consented. */
    public static void reset() {
        refuse = false;
        consented = false;
        GoogleSignIn.signIn(null);
    }
}
