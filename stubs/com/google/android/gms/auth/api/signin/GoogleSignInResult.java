// Stand-in for Google Sign-In; sign-in is not rebuilt here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = account != null ? Status.RESULT_SUCCESS : status;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public Status getStatus() {
        return status;
    }
}
