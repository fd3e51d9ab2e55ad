// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase.auth): the signed-in user, made by FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    /** E-mail sign-in gives no photo. */
    @Override
    public Uri getPhotoUrl() {
        return null;
    }

    /** The one provider here, e-mail, knows what the user itself knows. */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }
}
