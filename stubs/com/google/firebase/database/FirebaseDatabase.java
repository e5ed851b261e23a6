// Stand-in for Firebase Realtime Database (needs Google's servers): one small in-memory database. Whoever
// runs the app fills it through DatabaseReference.setValue, as the Firebase console would.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    // The whole tree: maps of children down to plain values. Never changed in place, so a snapshot
    // keeps the value that it was taken of.
    Object root;

    /**
     * Firebase's getInstance throws unless a FirebaseApp has been initialized; this one never
     * does.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }
}
