// Stand-in for the Firebase Realtime Database (not served here): references to paths, no data.
package com.google.firebase.database;

public final class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
