// Stand-in for Google Identity authorization; sign-in is not rebuilt here.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

/**
 * Requested scopes are kept but never read; this stub's authorization answers the same for any
 * scopes.
 */
public class AuthorizationRequest {
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<Scope> requestedScopes;

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            this.requestedScopes = requestedScopes;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(requestedScopes);
        }
    }
}
