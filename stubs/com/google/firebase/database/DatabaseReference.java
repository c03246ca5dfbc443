// Stand-in for a Firebase Realtime Database reference (not served here): a path.
package com.google.firebase.database;

public final class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }
}
