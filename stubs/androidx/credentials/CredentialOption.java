// Stand-in for the sign-in service (Credential Manager); sign-in is not rebuilt here.
package androidx.credentials;

/** An option that a credential request asks for. */
public abstract class CredentialOption {
}
