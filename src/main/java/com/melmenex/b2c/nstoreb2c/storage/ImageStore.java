package com.melmenex.b2c.nstoreb2c.storage;

import android.content.Context;

import java.io.File;

/**
 * The one store of attached pictures: a folder in the app's own files.
 */
public class ImageStore {
    private static ImageStore instance;
    private final File folder;

    private ImageStore(Context context) {
        folder = new File(context.getFilesDir(), "images");
    }

    /** Makes the store on the first call, from the context given then; later calls return it. */
    public static synchronized ImageStore getInstance(Context context) {
        if (instance == null) {
            instance = new ImageStore(context.getApplicationContext());
        }
        return instance;
    }

    public File getFolder() {
        return folder;
    }
}
