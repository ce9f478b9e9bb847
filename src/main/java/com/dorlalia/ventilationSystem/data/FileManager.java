/*
 * Stores and loads one object per file name in the app's private files directory, using Java
 * serialization; a write replaces the whole file.
 */
package com.dorlalia.ventilationSystem.data;

import com.dorlalia.ventilationSystem.modbus.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves objects with Java serialization, one file per name in the app's private files dir.
 */
public class FileManager {

    public static void writeObjectToFile(String name, Object obj) {
        // Needs MyApplication.mContext, which is set in the application's onCreate, before any
        // call.
        File file = new File(MyApplication.mContext.getFilesDir(), name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(obj);
        } catch (IOException e) {
            // A write error is only printed, so the caller gets no sign that the write failed.
            e.printStackTrace();
        }
    }

    /**
     * A missing file reads as null.
     */
    public static Object readObjectFromFile(String name) throws IOException {
        File file = new File(MyApplication.mContext.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so that callers catch a single exception type for a file that cannot be
            // read.
            throw new IOException(e);
        }
    }
}
