// Stand-in for com.google.firebase:firebase-database (not served by a registry): the realtime
// database is a JSON file on this machine, named by the system property "firebase.database.file".
package com.google.firebase.database;

public class FirebaseDatabase {
    /** The system property that names the JSON file holding the database tree. */
    public static final String FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
