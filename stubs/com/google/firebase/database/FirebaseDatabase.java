// Stands in for Firebase Realtime Database (in-memory, in-process): the one database of the process, its tree,
// and its listeners, which are called on the main looper when attached and after each change of what they see.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** The data is kept in memory either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** A new key that sorts after every key made before it: the time in ms, then a count, in ordered characters. */
    String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    private static String encode(long n, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--, n >>>= 6) {
            chars[i] = PUSH_CHARS.charAt((int) (n & 63));
        }
        return new String(chars);
    }

    /** Stores each value (a Java value, null to remove) at its path, then tells the listeners once. */
    void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            root = Node.set(root, Node.segments(value.getKey()), Node.from(value.getValue()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.update(false);
        }
    }

    void listen(Query query, Object listener, boolean child) {
        Registration registration = new Registration(query, listener, child);
        registrations.add(registration);
        registration.update(true);
    }

    void unlisten(String path, Object listener, boolean child) {
        registrations.removeIf(r -> r.listener == listener && r.child == child && r.query.path.equals(path));
    }

    private class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        Object last;

        Registration(Query query, Object listener, boolean child) {
            this.query = query;
            this.listener = listener;
            this.child = child;
        }

        /** Posts the events that take the listener from what it saw last to what the query shows now. */
        void update(boolean first) {
            Object view = query.view(root);
            if (!first && Objects.equals(view, last)) {
                return;
            }
            Object before = last;
            last = view;
            if (!child) {
                DataSnapshot snapshot = query.snapshot(view);
                deliver(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            } else {
                childEvents((ChildEventListener) listener, entries(before), entries(view));
            }
        }

        /** Removed children, then the new order from the first child: each added, changed or moved one
         *  with the key of the child before it. Changed children in the way of the next child are moved
         *  when their own place comes, so that a change moves only the child that changed. */
        private void childEvents(ChildEventListener l, Map<String, Object> before, Map<String, Object> after) {
            List<String> shown = new ArrayList<>(before.keySet());
            for (Map.Entry<String, Object> old : before.entrySet()) {
                if (!after.containsKey(old.getKey())) {
                    shown.remove(old.getKey());
                    DataSnapshot snapshot = snapshot(old);
                    deliver(() -> l.onChildRemoved(snapshot));
                }
            }
            int i = 0;
            for (Map.Entry<String, Object> now : after.entrySet()) {
                String key = now.getKey();
                while (i < shown.size() && !shown.get(i).equals(key)
                        && !Objects.equals(before.get(shown.get(i)), after.get(shown.get(i)))) {
                    shown.remove(i);
                }
                DataSnapshot snapshot = snapshot(now);
                String prev = i == 0 ? null : shown.get(i - 1);
                if (!before.containsKey(key)) {
                    deliver(() -> l.onChildAdded(snapshot, prev));
                } else {
                    if (!Objects.equals(before.get(key), now.getValue())) {
                        deliver(() -> l.onChildChanged(snapshot, prev));
                    }
                    if (i >= shown.size() || !shown.get(i).equals(key)) {
                        deliver(() -> l.onChildMoved(snapshot, prev));
                    }
                }
                shown.remove(key);
                shown.add(i++, key);
            }
        }

        private Map<String, Object> entries(Object view) {
            Map<String, Object> entries = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : query.children(view)) {
                entries.put(e.getKey(), e.getValue());
            }
            return entries;
        }

        private DataSnapshot snapshot(Map.Entry<String, Object> child) {
            return new DataSnapshot(query.getRef().child(child.getKey()), child.getValue(), null);
        }

        /** Posts an event that reaches the listener unless it is removed before the event runs. */
        private void deliver(Runnable event) {
            post(() -> {
                if (registrations.contains(this)) {
                    event.run();
                }
            });
        }
    }
}
