package com.minelix.authservice.helpers;

import android.content.Context;
import android.net.Uri;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads backup files written by ExportFileHelper or picked by the user.
 */
public class ImportFileHelper {

    private Context context;

    public ImportFileHelper(Context context) {
        this.context = context;
    }

    /**
     * The ".encrypt" files in the backup folder, newest first, keyed 0..n-1 in that order. Empty
     * when the folder is missing.
     */
    public TreeMap<Integer, File> getDefaultBackupFiles() {
        TreeMap<Integer, File> backupFiles = new TreeMap<>();
        File[] files = ExportFileHelper.getBackupFolder(context).listFiles((dir, name) -> name.endsWith(".encrypt"));
        if (files == null) {
            return backupFiles;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 0; i < list.size(); i++) {
            backupFiles.put(i, list.get(i));
        }
        return backupFiles;
    }

    /**
     * The whole text of the file, or null on failure.
     */
    public String readCustomPathData(String path) {
        try (InputStream inputStream = new FileInputStream(path)) {
            return readText(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The whole text of the document, or null on failure.
     */
    public String readCustomPathData(Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            return inputStream == null ? null : readText(inputStream);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String readText(InputStream inputStream) throws IOException {
        return new String(ByteStreams.toByteArray(inputStream), StandardCharsets.UTF_8);
    }
}
