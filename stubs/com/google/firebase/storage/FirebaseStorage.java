// Stand-in for Firebase Storage's FirebaseStorage (com.google.firebase.storage): the bucket is a folder on this
// machine, <java.io.tmpdir>/firebase-storage, holding each object as a file at its path.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
