// Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry serves:
// a path in the JSON document of FirebaseDatabase. Writing stores the value there, converted to
// JSON with Gson.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DatabaseReference {

    // One writer thread for the whole document, so that writes never overlap.
    private static final Executor WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseDatabase");
        thread.setDaemon(true);
        return thread;
    });
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String[] path;

    DatabaseReference(String[] path) {
        this.path = path;
    }

    /**
     * The reference one level down. A child name with slashes goes down several levels.
     */
    public DatabaseReference child(String pathString) {
        String[] childPath = Arrays.stream(pathString.split("/")).filter(part -> !part.isEmpty()).toArray(String[]::new);
        String[] newPath = Arrays.copyOf(path, path.length + childPath.length);
        System.arraycopy(childPath, 0, newPath, path.length, childPath.length);
        return new DatabaseReference(newPath);
    }

    /**
     * Stores the value (strings, numbers, booleans, maps, lists, beans) at this path, replacing
     * what was there; null removes it. The write runs in the background; the Task succeeds once
     * the document is saved, fails if it cannot be, and calls its listeners on the main thread.
     */
    public Task<Void> setValue(Object value) {
        final JsonElement element = value == null ? JsonNull.INSTANCE : GSON.toJsonTree(value);
        final File file = FirebaseDatabase.databaseFile();
        return Tasks.call(WRITER, () -> {
            write(file, element);
            return null;
        });
    }

    private void write(File file, JsonElement value) throws IOException {
        JsonObject root = file.exists()
                ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        if (path.length == 0) {
            root = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        } else {
            JsonObject parent = root;
            for (int i = 0; i < path.length - 1; i++) {
                JsonElement next = parent.get(path[i]);
                if (next == null || !next.isJsonObject()) {
                    next = new JsonObject();
                    parent.add(path[i], next);
                }
                parent = next.getAsJsonObject();
            }
            String key = path[path.length - 1];
            if (value.isJsonNull()) {
                parent.remove(key);
            } else {
                parent.add(key, value);
            }
        }

        // Written to a side file first, so a reader never sees half a document.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Could not save " + file);
        }
    }
}
