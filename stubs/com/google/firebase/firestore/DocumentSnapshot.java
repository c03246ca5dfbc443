// Stand-in for a Cloud Firestore snapshot (not served here); see FirebaseFirestore.
package com.google.firebase.firestore;

import org.json.JSONObject;

public final class DocumentSnapshot {

    private final JSONObject data;

    DocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        return data.isNull(field) ? null : data.optString(field);
    }

    public Long getLong(String field) {
        return data.isNull(field) ? null : data.optLong(field);
    }
}
