// Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry serves:
// the whole tree is one JSON document, firebase-database.json in the app's files folder, which the
// browser extension's side reads.
package com.google.firebase.database;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseDatabase {

    static final String FILE_NAME = "firebase-database.json";

    private static Context appContext;
    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    /**
     * Gives the stand-in the application context. Call it from Application.onCreate; without it
     * the context of the default FirebaseApp is used, when that is initialised.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The one instance. Without a context from init() or from the default FirebaseApp it throws
     * IllegalStateException.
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

    private static synchronized Context findContext() {
        if (appContext != null) {
            return appContext;
        }
        try {
            return FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException e) {
            throw new IllegalStateException(
                    "FirebaseDatabase.init(Context) was not called and the default FirebaseApp is not initialized", e);
        }
    }
}
