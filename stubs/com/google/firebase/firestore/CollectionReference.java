// Stand-in for a Cloud Firestore collection (not served here); see FirebaseFirestore.
package com.google.firebase.firestore;

public final class CollectionReference {

    private final String id;

    CollectionReference(String id) {
        this.id = id;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(id, documentPath);
    }
}
