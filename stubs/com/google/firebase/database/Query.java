// Stands in for Firebase Realtime Database (in-memory, in-process): a location's children in an order and range,
// and the listeners attached to it.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each order, range or limit call returns a changed copy and leaves this query as it was; the
 * settings take effect only when view reads the tree. No call is checked, unlike Firebase, which
 * throws when orderBy or a limit is set twice or a limit is not positive.
 */
public class Query {
    final String path;
    private String orderBy;
    private boolean hasStart;
    private Object start;
    private String startKey;
    private boolean hasEnd;
    private Object end;
    private int limit = Integer.MAX_VALUE;

    Query(String path) {
        this.path = path;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Query orderByChild(String path) {
        Query q = copy();
        q.orderBy = path;
        return q;
    }

    public Query startAt(double value) {
        return from(value, null);
    }

    public Query startAt(String value) {
        return from(value, null);
    }

    public Query startAt(String value, String key) {
        return from(value, key);
    }

    public Query endAt(double value) {
        return upTo(value);
    }

    public Query endAt(String value) {
        return upTo(value);
    }

    public Query equalTo(String value) {
        return from(value, null).upTo(value);
    }

    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().listen(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = snapshot(view(FirebaseDatabase.getInstance().root));
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    /** Detaches the listener from every query at this location. */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().unlisten(path, listener, true);
    }

    /**
     * Completes at once from the in-memory tree, unlike Firebase, whose task may finish later,
     * after the server answers.
     */
    public Task<DataSnapshot> get() {
        return Tasks.forResult(snapshot(view(FirebaseDatabase.getInstance().root)));
    }

    DataSnapshot snapshot(Object view) {
        return new DataSnapshot(getRef(), view, this);
    }

    /** What this query shows of the tree: the node at its location, or the children in its range, in order. */
    Object view(Object root) {
        Object node = Node.get(root, path);
        if (!hasStart && !hasEnd && limit == Integer.MAX_VALUE) {
            return node;
        }
        Map<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children(node)) {
            if (inRange(child) && view.size() < limit) {
                view.put(child.getKey(), child.getValue());
            }
        }
        return view.isEmpty() ? null : view;
    }

    /** The children of a node in this query's order: by the orderBy child's value, then by key. */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> children(Object node) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            children.addAll(((Map<String, Object>) node).entrySet());
        }
        children.sort((a, b) -> {
            int c = Node.compareValues(orderValue(a), orderValue(b));
            return c != 0 ? c : Node.compareKeys(a.getKey(), b.getKey());
        });
        return children;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        return orderBy == null ? null : Node.get(child.getValue(), orderBy);
    }

    private boolean inRange(Map.Entry<String, Object> child) {
        if (hasStart) {
            int c = Node.compareValues(orderValue(child), start);
            if (c < 0 || c == 0 && startKey != null && Node.compareKeys(child.getKey(), startKey) < 0) {
                return false;
            }
        }
        return !hasEnd || Node.compareValues(orderValue(child), end) <= 0;
    }

    private Query from(Object value, String key) {
        Query q = copy();
        q.hasStart = true;
        q.start = value;
        q.startKey = key;
        return q;
    }

    private Query upTo(Object value) {
        Query q = copy();
        q.hasEnd = true;
        q.end = value;
        return q;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.hasStart = hasStart;
        q.start = start;
        q.startKey = startKey;
        q.hasEnd = hasEnd;
        q.end = end;
        q.limit = limit;
        return q;
    }
}
