// Stand-in for Google Identity authorization; sign-in is not rebuilt here.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.SignInScreen;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Until the user consents in this run, answers with a PendingIntent to the consent screen;
 * afterwards with a fresh access token for each request.
 */
public class AuthorizationClient {
    private final Context context;

    AuthorizationClient(Context context) {
        this.context = context;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        if (SignInScreen.consented) {
            return Tasks.forResult(new AuthorizationResult(SignInScreen.newToken("access"), null));
        }
        Intent consent = new Intent(SignInScreen.ACTION_CONSENT).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forResult(new AuthorizationResult(null, pendingIntent));
    }
}
