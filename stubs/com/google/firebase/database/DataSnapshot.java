// Stand-in for com.google.firebase:firebase-database: the value read at one path of the JSON tree.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** Map, List, String, Boolean, Long or Double; null when nothing is stored at the path. */
    public Object getValue() {
        return value;
    }
}
