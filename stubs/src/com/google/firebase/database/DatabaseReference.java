// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-process tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String[] path) { super(db, path, null); }

    public DatabaseReference child(String path) {
        String[] add = FirebaseDatabase.split(path), p = new String[this.path.length + add.length];
        System.arraycopy(this.path, 0, p, 0, this.path.length);
        System.arraycopy(add, 0, p, this.path.length, add.length);
        return new DatabaseReference(db, p);
    }

    /** Last path segment; null at the root. */
    public String getKey() { return path.length == 0 ? null : path[path.length - 1]; }

    /** Integers are stored as Long, fractions as Double, maps as child nodes; null removes. */
    public void setValue(Object value) { db.write(path, value); }

    public void removeValue() { db.write(path, null); }

    /** Posted to the main looper: doTransaction, store on success, then onComplete(null, committed, snapshot). */
    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.post(new Runnable() {
            public void run() {
                Transaction.Result r = handler.doTransaction(new MutableData(db.read(path)));
                if (r.isSuccess()) db.write(path, r.value);
                handler.onComplete(null, r.isSuccess(), new DataSnapshot(DatabaseReference.this, db.read(path), null));
            }
        });
    }

    @Override public String toString() { return "/" + String.join("/", path); }
}
