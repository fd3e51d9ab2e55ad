// Stands in for Firebase Realtime Database (in-memory, in-process): an error handed to onCancelled.
// The in-memory database itself never fails; errors come only from fromStatus.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromStatus(String status, String reason, String details) {
        return new DatabaseError(reason != null ? reason : status);
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
