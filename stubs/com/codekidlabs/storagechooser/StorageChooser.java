// Stand-in for the StorageChooser library (com.codekidlabs.storagechooser), which no registry
// serves: an AlertDialog lists the folders under the external storage directory; tapping a folder
// opens it and "Choose" hands the open folder's path to the OnSelectListener.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageChooser {

    private static final String PARENT_FOLDER = "..";

    private final Activity activity;
    private final File root;
    private OnSelectListener onSelectListener;

    private StorageChooser(Activity activity) {
        this.activity = activity;
        this.root = Environment.getExternalStorageDirectory();
    }

    public void show() {
        showFolder(root);
    }

    /**
     * The listener may be set after show(); it is read when the user chooses.
     */
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    private void showFolder(final File folder) {
        final List<String> names = new ArrayList<>();
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                names.add(child.getName());
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        // Below the root, the first entry goes back up.
        final boolean belowRoot = !folder.equals(root);
        if (belowRoot) {
            names.add(0, PARENT_FOLDER);
        }

        new AlertDialog.Builder(activity)
                .setTitle(folder.getAbsolutePath())
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    if (belowRoot && which == 0) {
                        showFolder(folder.getParentFile());
                    } else {
                        showFolder(new File(folder, names.get(which)));
                    }
                })
                .setPositiveButton("Choose", (dialog, which) -> {
                    if (onSelectListener != null) {
                        onSelectListener.onSelect(folder.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface OnSelectListener {
        void onSelect(String path);
    }

    public static class Builder {

        private Activity activity;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * The chooser is a plain dialog of the activity; the fragment manager is not needed.
         */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        /**
         * No memory bar is drawn here.
         */
        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        /**
         * The chooser always walks the folders under the external storage directory.
         */
        public Builder allowCustomPath(boolean allowCustomPath) {
            return this;
        }

        /**
         * Only folders are listed and chosen, which is the "dir" type the callers ask for.
         */
        public Builder setType(String type) {
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(activity);
        }
    }
}
