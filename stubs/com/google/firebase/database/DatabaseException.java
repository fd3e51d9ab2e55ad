// Stands in for Firebase Realtime Database (in-memory, in-process): a database error as an exception.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
