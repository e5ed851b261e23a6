// Stand-in for Firebase's DatabaseReference (needs Google's servers): a path into the in-memory
// FirebaseDatabase; reads and writes are logged under the tag Firebase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static final String TAG = "Firebase";
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    /**
     * The write lands at once in the shared tree, tells no listener and returns nothing. Firebase
     * writes asynchronously and returns a Task.
     */
    public void setValue(Object value) {
        Log.i(TAG, "set /" + String.join("/", path) + " = " + value);
        database.root = with(database.root, 0, value);
    }

    // A copy of node with value at path from depth on; empty maps go, as in Firebase.
    private Object with(Object node, int depth, Object value) {
        if (depth == path.size()) return value;
        String key = path.get(depth);
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = with(copy.get(key), depth + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Log.i(TAG, "read /" + String.join("/", path));
        DataSnapshot snapshot = new DataSnapshot(database.root);
        for (String key : path) snapshot = snapshot.child(key);
        DataSnapshot current = snapshot;
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(current));
    }
}
