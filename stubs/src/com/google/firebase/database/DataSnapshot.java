// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of a subtree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object data, String orderBy) { this.ref = ref; this.data = data; this.orderBy = orderBy; }

    public String getKey() { return ref.getKey(); }

    public DatabaseReference getRef() { return ref; }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(data, FirebaseDatabase.split(path), 0), null);
    }

    public boolean hasChild(String path) { return FirebaseDatabase.get(data, FirebaseDatabase.split(path), 0) != null; }

    /** Long, Double, String, Boolean, a HashMap of the children, or null. */
    public Object getValue() { return FirebaseDatabase.copy(data); }

    public long getChildrenCount() { return data instanceof Map ? ((Map<?, ?>) data).size() : 0; }

    /** In key order, or by the orderByChild value when the snapshot came from such a query. */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<DataSnapshot>();
        if (data instanceof Map)
            for (String k : FirebaseDatabase.sortedKeys((Map<String, Object>) data, orderBy)) out.add(child(k));
        return out;
    }

    @Override public String toString() { return "DataSnapshot { key = " + getKey() + ", value = " + data + " }"; }
}
