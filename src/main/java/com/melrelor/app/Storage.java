package com.melrelor.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Storage functions that are available to native c++ code
 */
public final class Storage {
    private static final String STORAGE_FILE_NAME = "MelreLorSettings";

    @DependsOnNative
    public static void save(String json) {
        // getPreferences is private to this activity. The whole JSON is kept under one key, and
        // each save overwrites it.
        SharedPreferences sharedPref = Domain.activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Json", json);
        // apply writes asynchronously; the in-memory value is visible to load at once.
        editor.apply();
    }

    @DependsOnNative
    public static String load() {
        SharedPreferences sharedPref = Domain.activity.getPreferences(Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been saved.
        return sharedPref.getString("Json", "");
    }

    public static void writeAsset(String path, byte[] data, int length) {
        // Writes the whole data array and replaces any existing file.
        try (FileOutputStream fos = Domain.activity.openFileOutput(path, Activity.MODE_PRIVATE)) {
            fos.write(data);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("File was not found (" + path + ")");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static long getAssetLength(String path) {
        // File.length returns 0 for a missing file.
        return new File(Domain.activity.getFilesDir().getAbsolutePath() + "/" + path).length();
    }

    @DependsOnNative
    public static byte[] getAsset(String path) {
        // The array is sized from the file's length, so a missing file gives an empty array, and
        // so does a failed read. The file is read with a single read call.
        byte[] byteArray = new byte[(int) getAssetLength(path)];
        try (FileInputStream fis = Domain.activity.openFileInput(path)) {
            fis.read(byteArray);
        } catch (FileNotFoundException e) {
            Log.e("Storage", "File was not found '" + path + "'");
        } catch (IOException e) {
            e.printStackTrace();
            byteArray = new byte[0];
        }
        return byteArray;
    }


}
