// Stand-in for Google Sign-In; sign-in is not rebuilt here.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.SignInScreen;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Keeps the account that last signed in on this device. */
public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;
    private static volatile GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static void signIn(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }

    /**
     * The context is ignored here: one static account serves the whole process.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    /**
     * A null account throws here, where Google Sign-In returns false.
     */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        for (Scope scope : scopes) {
            if (!account.getGrantedScopes().contains(scope.getScopeUri())) {
                return false;
            }
        }
        return true;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = lastSignedInAccount;
        if (data == null || account == null || !account.getEmail().equals(data.getStringExtra(SignInScreen.EXTRA_EMAIL))) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(account);
    }
}
