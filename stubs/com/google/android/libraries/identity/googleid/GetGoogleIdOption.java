// Stand-in for the Google ID sign-in library; sign-in is not rebuilt here.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/** Asks Credential Manager for a Google ID token. */
public class GetGoogleIdOption extends CredentialOption {
    private GetGoogleIdOption() {
    }

    public static class Builder {
        public Builder setServerClientId(String serverClientId) {
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            return this;
        }

        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption();
        }
    }
}
