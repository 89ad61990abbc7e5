package com.melmenex.b2c.nstoreb2c.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The size limits that the app keeps in its SharedPreferences.
 */
public class SizeLimits {
    public static final String MAX_IMAGE_SIZE_MB = "maxImageSizeMb";
    private static final float DEFAULT_MAX_IMAGE_SIZE_MB = 5;
    private final SharedPreferences preferences;

    public SizeLimits(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The largest image, in MB, that the attach screen accepts; 5 when no value is set. */
    public float getMaxImageSizeMb() {
        return preferences.getFloat(MAX_IMAGE_SIZE_MB, DEFAULT_MAX_IMAGE_SIZE_MB);
    }
}
