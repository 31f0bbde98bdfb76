/*
 * Wraps one Context for the app's package-named preferences and for UTF-8 text files under the
 * app's files directory. Read failures return null and write failures return false instead of
 * throwing; writeText goes through openFileOutput, which creates subdirectories named in the path.
 */
package app.courses;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class StorageHelper {

    private final String packageName;
    private Context context;

    public StorageHelper(Context context) {
        this.context = context;
        packageName = context.getPackageName();
    }

    public boolean closeQuietly(Closeable closeable) {
        try {
            closeable.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void deleteFile(String fileName) {
        context.deleteFile(fileName);
    }

    public boolean hasFile(String fileName) {
        File fileStreamPath = context.getFileStreamPath(fileName);
        return fileStreamPath != null && fileStreamPath.exists();
    }

    public boolean getBoolean2(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public SharedPreferences getPrefs() {
        // The preferences file is named after the package, so every caller shares one store.
        return context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    public String getString2(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public Set<String> getStringSet2(String key) {
        return getPrefs().getStringSet(key, new HashSet<String>());
    }

    public FileOutputStream openFileOutput(String name) {
        try {
            File file;
            // "cache/a.json" gives index 6, so the directory cache/ is created and a.json opened
            // in it; "/a.json" gives 1 and the leading slash is dropped; "a.json" gives 0 and the
            // file lands directly in the files directory.
            int index = name.lastIndexOf("/") + 1;
            if (index > 1) {
                File dir = new File(context.getFilesDir(), name.substring(0, index));
                dir.mkdirs();
                file = new File(dir, name.substring(index));
            } else {
                file = null;
                if (index == 1) {
                    name = name.substring(1);
                }
            }
            if (file == null) {
                file = new File(context.getFilesDir(), name);
            }
            return new FileOutputStream(file);
        } catch (IOException e) {
            // Also reached when the file cannot be opened, since FileNotFoundException is an
            // IOException.
            return null;
        }
    }

    public byte[] readBytes(File file) {
        InputStream inputStream;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
        try {
            // The buffer is sized from the file length and the loop repeats until it is full,
            // because one read may return fewer bytes; an empty file yields an empty array.
            byte[] buffer = new byte[((int) file.length())];
            int i = 0;
            do {
                i += inputStream.read(buffer, i, buffer.length - i);
            } while (i < buffer.length);
           return buffer;
        } catch (Exception e) {

            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    public String readText(String fileName) {
        // Paths are resolved against the files directory, matching openFileOutput for names
        // without a directory part.
        byte[] readBytes = readBytes(new File(context.getFilesDir(), fileName));
        if (readBytes != null) {
            try {
                return new String(readBytes, "UTF-8");
            } catch (Exception e) {

            }
        }
        return null;
    }

    public void setBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public void setInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public void setString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public void setStringSet(String key, Set<String> values) {
        getPrefs().edit().putStringSet(key, values).apply();
    }

    public boolean writeText(String fileName, String text) {
        FileOutputStream openFileOutput = openFileOutput(fileName);
        if (openFileOutput != null) {
            try {
                // The stream is closed in finally whether or not the write succeeds.
                openFileOutput.write(text.getBytes("UTF-8"));
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                closeQuietly(openFileOutput);
            }
        } else {
            return false;
        }
    }
}
