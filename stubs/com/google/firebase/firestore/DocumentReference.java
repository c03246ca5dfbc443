// Stand-in for a Cloud Firestore document (not served here); see FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class DocumentReference {

    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    /** The document as the file holds it now; no file, or none of this name: it does not exist. */
    public Task<DocumentSnapshot> get() {
        String file = System.getProperty("firestore.json");
        Path path = file == null ? null : Paths.get(file);
        JSONObject data = null;
        if (path != null && Files.exists(path)) {
            try {
                JSONObject documents = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8))
                        .optJSONObject(collection);
                data = documents == null ? null : documents.optJSONObject(id);
            } catch (IOException | JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new DocumentSnapshot(data));
    }
}
