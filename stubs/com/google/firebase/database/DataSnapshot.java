// Stands in for Firebase Realtime Database (in-memory, in-process): the data at a location or of a query at one
// moment; it never changes afterwards.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final Query order;

    /** order gives the order of the children; null for key order. */
    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order != null ? order : ref;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    /** Maps (Lists for children 0, 1, 2, ...), Long, Double, String, Boolean, or null. */
    public Object getValue() {
        return Node.toJava(node);
    }

    /** The data as the given class, filled through its setters or public fields; unknown keys are skipped. */
    public <T> T getValue(Class<T> valueType) {
        return Node.MAPPER.convertValue(getValue(), valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Node.get(node, path), null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : order.children(node)) {
            children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue(), null));
        }
        return children;
    }
}
