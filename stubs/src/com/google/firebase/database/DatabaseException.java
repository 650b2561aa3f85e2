// Stand-in for Firebase Realtime Database's DatabaseException (unsupported value, DatabaseError.toException).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) { super(message); }
}
