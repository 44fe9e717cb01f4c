// Stand-in for the Realtime Database's OnDisconnect: writes kept until the client goes offline.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class OnDisconnect {
    private final FirebaseDatabase db;
    private final String path;

    OnDisconnect(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        return db.onDisconnect(path, value);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
