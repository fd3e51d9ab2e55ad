// Stand-in for Firebase Auth's UserInfo (com.google.firebase.auth): what one sign-in provider knows of the user.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();
}
