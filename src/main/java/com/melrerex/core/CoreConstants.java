/*
 * Loads the native library when the class initializes, then lazily fetches two values from it by
 * index, Base64-decodes each with the URL-safe alphabet and caches the resulting string.
 */
package com.melrerex.core;

import android.util.Base64;

public class CoreConstants {

    private static String primaryCache = null;
    private static String secondaryCache = null;

    public static String getSecondaryValue() {
        if(secondaryCache == null) secondaryCache = decodeValue(1);
        return secondaryCache;
    }

    public static String getPrimaryValue() {
        if(primaryCache == null) primaryCache = decodeValue(0);
        return primaryCache;
    }

    static {
        // Runs during class initialization, before any static method, so _getValue is linked
        // before its first use.
        System.loadLibrary("core");
    }

    // Decodes the URL-safe Base64 value supplied by the native library.
    private static String decodeValue(int index) {
        return new String(Base64.decode(_getValue(index), Base64.URL_SAFE));
    }

    private static native String _getValue(int index);
}
