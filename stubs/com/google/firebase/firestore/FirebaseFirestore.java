// Stand-in for Cloud Firestore (not served here): documents are read from the JSON file named by the
// system property "firestore.json", shaped {"collection": {"document": {"field": value}}}.
package com.google.firebase.firestore;

public final class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
