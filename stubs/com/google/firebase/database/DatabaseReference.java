// Stands in for Firebase Realtime Database (in-memory, in-process): a location in the tree, written in place.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(Node.join(this.path, path));
    }

    /** A child with a new key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores the value here, replacing what was here; null removes it. */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.getInstance().write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Stores each value at its key, which may be a path below this location; listeners hear of it once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        update.forEach((key, value) -> values.put(Node.join(path, key), value));
        FirebaseDatabase.getInstance().write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
