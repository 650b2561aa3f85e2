// Stand-in for Firebase Realtime Database's Query: a location plus an optional orderByChild.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase db;
    final String[] path;
    final String orderBy;

    Query(FirebaseDatabase db, String[] path, String orderBy) { this.db = db; this.path = path; this.orderBy = orderBy; }

    /** Snapshots of the result iterate their children ascending by this child's value. */
    public Query orderByChild(String child) { return new Query(db, path, child); }

    public DatabaseReference getRef() { return new DatabaseReference(db, path); }

    /** Posts the current value now, then one event after every change of the value here. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { db.listen(this, listener, true); }

    /** Stops delivery (including already posted events) to this listener at this location. */
    public void removeEventListener(ValueEventListener listener) { db.unlisten(this, listener); }
}
