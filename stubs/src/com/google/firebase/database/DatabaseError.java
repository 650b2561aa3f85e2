// Stand-in for Firebase Realtime Database's DatabaseError (the in-process database never raises one).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) { this.message = message; }

    public String getMessage() { return message; }

    public DatabaseException toException() { return new DatabaseException(message); }

    @Override public String toString() { return "DatabaseError: " + message; }
}
