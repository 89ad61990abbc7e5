package com.melmenex.b2c.nstoreb2c.utils;

import android.graphics.Bitmap;

import com.melmenex.b2c.nstoreb2c.storage.ImageStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    /**
     * Writes the bitmap as a JPEG under fileName into ImageStore's folder, replacing a file of
     * that name. The store is already made: the screen that saves makes it when it starts.
     */
    public static void saveBitmap(Bitmap bitmap, String fileName) {
        File folder = ImageStore.getInstance(null).getFolder();
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            // Quality 70, the same that the attach screen's size check measures.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
