// Stand-in for Google Sign-In; sign-in is not rebuilt here.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.SignInScreen;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** Starts the sign-in screen, asking for the options' scopes. */
    public Intent getSignInIntent() {
        return new Intent(SignInScreen.ACTION_SIGN_IN).setPackage(activity.getPackageName())
                .putStringArrayListExtra(SignInScreen.EXTRA_SCOPES, options.scopes);
    }
}
