// Stand-in for the sign-in service (Credential Manager); sign-in is not rebuilt here.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
