// Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry serves:
// the whole tree is one JSON document, firebase-database.json in the app's files folder, which the
// browser extension's side reads.
package com.google.firebase.database;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseDatabase {

    static final String FILE_NAME = "firebase-database.json";

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    /**
     * The one instance. It works in the context of the default FirebaseApp, and throws
     * IllegalStateException while that is not initialised.
     */
    public static synchronized FirebaseDatabase getInstance() {
        findContext();
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * The root of the tree.
     */
    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    // Found on every call, so that a new Application (as in each Robolectric test) is followed.
    static File databaseFile() {
        return new File(findContext().getFilesDir(), FILE_NAME);
    }

    private static Context findContext() {
        return FirebaseApp.getInstance().getApplicationContext();
    }
}
