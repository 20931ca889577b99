/*
 * Converts text between Unicode and Zawgyi through two converters that share one instance each for
 * all calls. A null input is returned as null, so callers can pass optional fields through
 * unchanged.
 */
package com.ixdadex.busapp.display;

import com.google.myanmartools.TransliterateU2Z;
import com.google.myanmartools.TransliterateZ2U;

/**
 * Converts Myanmar text between Unicode and Zawgyi. A null text is returned as null.
 */
public class ZawgyiConverter {
    /**
     * Built once when the class loads and then shared by every call, so each conversion reuses the
     * same converter.
     */
    private static final TransliterateU2Z unicodeToZawgyi = new TransliterateU2Z("Unicode to Zawgyi");
    private static final TransliterateZ2U zawgyiToUnicode = new TransliterateZ2U("Zawgyi to Unicode");

    /**
     * The method takes Unicode and returns Zawgyi, although its name does not say which way it
     * converts.
     */
    public static String convert(String unicodeText) {
        if (unicodeText == null) {
            return null;
        }
        return unicodeToZawgyi.convert(unicodeText);
    }

    public static String zawgyiToUnicode(String zawgyiText) {
        if (zawgyiText == null) {
            return null;
        }
        return zawgyiToUnicode.convert(zawgyiText);
    }
}
