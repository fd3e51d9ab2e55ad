package com.telvorio.appointikg.utils;

import androidx.lifecycle.Lifecycle;

import com.firebase.ui.database.FirebaseListAdapter;

/**
 * A list screen builds a new lifecycle-bound adapter each time it sets up its list; the one built before must let go
 * of its query and of the lifecycle, or it keeps listening beside the new one.
 */
public class AdapterUtil {

    /** Stops the earlier adapter, if there is one, and takes it off the lifecycle that would restart it. */
    public static void release(FirebaseListAdapter<?> adapter, Lifecycle lifecycle) {
        if (adapter != null) {
            adapter.stopListening();
            lifecycle.removeObserver(adapter);
        }
    }
}
