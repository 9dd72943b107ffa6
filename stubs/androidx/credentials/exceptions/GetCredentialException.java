// Stand-in for the sign-in service (Credential Manager); sign-in is not rebuilt here.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
