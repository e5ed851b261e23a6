// Stand-in for Firebase's DataSnapshot (needs Google's servers): the value at one place in the tree.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(value instanceof Map ? ((Map<?, ?>) value).get(key) : null);
    }

    // As in Firebase, a whole number can be read as Integer; a missing value reads as null.
    public <T> T getValue(Class<T> valueType) {
        if (valueType == Integer.class && value instanceof Number) {
            return valueType.cast(((Number) value).intValue());
        }
        // A mismatched type throws ClassCastException here, whereas Firebase throws
        // DatabaseException.
        return valueType.cast(value);
    }
}
