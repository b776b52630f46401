/*
 * Reads and writes files in the activity's private files directory and reads any given File,
 * reporting failure through return values instead of exceptions. Write and private-read failures
 * give false or null, while readExternalFileAsString returns a localized message string in place
 * of the content. Each method opens and closes its own stream, and the only shared state is the
 * Activity, which supplies the directory, the streams and the string resources. extract picks one
 * numbered line out of a char array.
 */
package com.minelix.authservice.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.minelix.authservice.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class InternalStorageHelper {

    private Activity activity;

    public InternalStorageHelper(Activity activity) {
        this.activity = activity;
    }

    public String getAbsoluteInternalPath() {
        return activity.getFilesDir().getAbsolutePath();
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name instead of appending to it, and the
     * writer uses the platform default charset. Any exception, including a null argument, yields
     * false.
     */
    public boolean writePrivateFile(String filename, String data) {

        boolean result = true;
        try {
            FileOutputStream fos = null;
            fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(data);
            osw.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public boolean writeExternalFile() {
        return true;
    }

    /**
     * Returns null on any failure, including a file that does not exist, so callers must check for
     * null before using the text.
     */
    public String readLocalFileAsString(String fileName) {

        String result;

        try {
            FileInputStream fis = activity.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            char[] inputBuffer = new char[1000];
            StringBuilder sb = new StringBuilder();
            int count;
            while ((count = isr.read(inputBuffer)) != -1) {
                // A read may fill only part of the 1000-char buffer, so only the first count chars
                // are appended.
                sb.append(inputBuffer, 0, count);
            }
            isr.close();
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Each line gets System.lineSeparator() appended, so the result ends with a separator even
     * when the file did not. A missing file or read error returns a message string, which callers
     * cannot tell apart from file content by its type.
     */
    public String readExternalFileAsString(File file) {
        String result;
        String line;
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();

            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(System.lineSeparator());
            }

            result = sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = activity.getString(R.string.message_file_not_found);
        } catch (IOException e) {
            e.printStackTrace();
            result = activity.getString(R.string.message_io_exception);
        } finally {
            // Runs whether reading succeeded or failed, so the reader is closed on both paths. A
            // failing close is only printed.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Lines come back without their terminators. If the file cannot be opened the result is null,
     * but an error partway through reading keeps the lines read so far.
     */
    public ArrayList<String> readPrivateFileAsList(String fileName) {

        ArrayList<String> arrayList = new ArrayList<>();

        try {
            FileInputStream fis = activity.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;

            try {
                while ((line = bufferedReader.readLine()) != null) {
                    arrayList.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bufferedReader.close();
        } catch (Exception e) {
            Log.i("ReadNWrite, readFile()", "Exception e = " + e);
            return null;
        }
        return arrayList;
    }

    public File getFileFromFileName(String fileName) {
        File file;
        try {
            // getFileStreamPath only builds the path inside the files directory and does not check
            // that the file exists, so a non-null result does not mean the file is there.
            file = activity.getFileStreamPath(fileName);
            file.getAbsolutePath();
        } catch (Exception e) {
            file = null;
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Returns the position-th line (1-based) of newline-terminated text. It returns null if that
     * line does not start before index 200 or the array's end.
     */
    public String extract(char[] charArray, int position) {

        int i;
        int indexCount = 0;

        for (i = 0; i < 200 && i < charArray.length; i++) {

            StringBuilder stringBuilder = new StringBuilder();

            // The inner loop moves i to the newline, and the for loop's i++ then steps past it.
            // For "ab\ncd\n" and position 2, the first pass builds "ab" and leaves i at 2, then i
            // becomes 3, the second pass builds "cd", and it is returned.
            while (charArray[i] != '\n') {
                char entryTemp = charArray[i];
                stringBuilder.append(entryTemp);
                i++;
            }

            String fullCodeString = stringBuilder.toString();
            indexCount = indexCount + 1;

            if (indexCount == position) {
                return fullCodeString;
            }
        }
        return null;
    }
}
