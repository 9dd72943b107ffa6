// Stand-in for Google Sign-In; sign-in is not rebuilt here.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final List<String> grantedScopes;

    public GoogleSignInAccount(String email, String displayName, List<String> grantedScopes) {
        this.email = email;
        this.displayName = displayName;
        this.grantedScopes = grantedScopes == null ? new ArrayList<>() : grantedScopes;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Package-private list of scope URIs here, not Google Sign-In's public Set of Scope.
     */
    List<String> getGrantedScopes() {
        return grantedScopes;
    }
}
