/*
 * Loads font files by path and keeps each loaded Typeface in a static Hashtable, so later calls
 * for the same path reuse it.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceLoader {
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface loadTypeface(String filePath) {
        Typeface typeface = typefaceCache.get(filePath);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromFile(filePath);
                typefaceCache.put(filePath, typeface);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }
}
