/*
 * Picks the Typeface for text views. In the Zawgyi locale it returns either the system default or
 * a bundled Zawgyi face; elsewhere it returns the bundled regular or bold face, chosen by style.
 * Faces are read from the fonts/ asset folder once per file name and kept in a static cache shared
 * across calls.
 */
package com.ixdadex.busapp.display;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.ixdadex.busapp.MainApplication;

import java.util.Hashtable;

public class FontLoader {

    public static String regularFontFile = "NotoSansMyanmar-Regular.ttf";
    public static String boldFontFile = "NotoSansMyanmar-Bold.ttf";
    public static String zawgyiFontFile = "Zawgyi-One_V3.1.otf";

    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();


    public static Typeface getTypeface(Context context, int style) {

        boolean isZawgyiLocale = false;
        boolean isUseSystemZawgyiFont = false;

        // Only an Activity gives access to the application settings. Any other Context keeps both
        // flags false, so it gets the non-Zawgyi faces.
        if (context instanceof Activity) {
            Application app = ((Activity) context).getApplication();
            isZawgyiLocale = ((MainApplication) app).isZawgyiLocale();
            isUseSystemZawgyiFont = ((MainApplication) app).isUseSystemZawgyiFont();
        }

        // In the Zawgyi locale, the system default is used when the user asked for the system font,
        // and the bundled Zawgyi face otherwise.
        if (isZawgyiLocale) {
            if (isUseSystemZawgyiFont) {
                return Typeface.DEFAULT;
            } else {
                return getZawgyiTypeface(context, style);
            }
        } else {
            return style == Typeface.BOLD ? loadTypeface(boldFontFile, context) : loadTypeface(regularFontFile, context);
        }
    }

    private static Typeface loadTypeface(String fontFile, Context context) {
        Typeface typeface = typefaceCache.get(fontFile);
        if (typeface != null) {
            return typeface;
        }
        // If createFromAsset throws, nothing is cached and null is returned, so the next call
        // tries the asset again.
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
            typefaceCache.put(fontFile, typeface); //cache it for future
        } catch (Exception e) {
        }
        return typeface;
    }

    /**
     * The style argument is not consulted; one Zawgyi face serves every style.
     */
    public static Typeface getZawgyiTypeface(Context context, int style) {
        return loadTypeface(zawgyiFontFile, context);
    }
}
