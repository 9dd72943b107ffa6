// Stand-in for the sign-in service (Credential Manager); sign-in is not rebuilt here.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.SignInScreen;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/** Answers a credential request with the device account's Google ID token, or refuses. */
public class CredentialManager {
    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Answers from a flag read at call time and ignores the request and cancellation signal,
        // where the library shows the user a sign-in prompt.
        boolean refused = SignInScreen.refuse;
        executor.execute(() -> {
            if (refused) {
                callback.onError(new GetCredentialException("The user canceled the sign-in."));
                return;
            }
            Bundle data = new Bundle();
            data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID, SignInScreen.EMAIL);
            data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, SignInScreen.newToken("id"));
            callback.onResult(new GetCredentialResponse(
                    new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
        });
    }
}
