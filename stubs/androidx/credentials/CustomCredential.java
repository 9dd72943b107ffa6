// Stand-in for the sign-in service (Credential Manager); sign-in is not rebuilt here.
package androidx.credentials;

import android.os.Bundle;

/** A credential of a type that a library (here Google ID) defines, read from its data. */
public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
