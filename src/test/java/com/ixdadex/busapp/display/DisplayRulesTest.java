/*
 * Checks three display rules that depend on the application's locale and font setting: conversion
 * between Unicode and Zawgyi text, the unescaping and conversion done by toDisplayText, and the
 * typeface FontLoader returns. Each test changes the locale on one MainApplication with setLocale,
 * so every assertion depends on the settings made by the lines before it.
 */
package com.ixdadex.busapp.display;

import android.app.Activity;
import android.graphics.Typeface;

import com.ixdadex.busapp.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Myanmar text and fonts: ZawgyiConverter, MainApplication.toDisplayText and FontLoader per locale. */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {
    private static final String UNICODE = "မြန်မာ";
    private static final String ZAWGYI = "\u103b\u1019\u1014\u1039\u1019\u102c"; // ျမန္မာ

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Test
    public void zawgyiConverterConvertsBothWaysAndKeepsNull() {
        assertEquals(ZAWGYI, ZawgyiConverter.convert(UNICODE));
        assertEquals(UNICODE, ZawgyiConverter.zawgyiToUnicode(ZAWGYI));
        assertNull(ZawgyiConverter.convert(null));
        assertNull(ZawgyiConverter.zawgyiToUnicode(null));
    }

    @Test
    public void displayTextIsUnescapedAndInZawgyiOnlyForTheZawgyiLanguage() {
        // my_MM is a Myanmar region, yet its text stays Unicode and only the HTML entity is
        // decoded.
        assertTrue(app.isMyanmarRegion()); // the default my_MM
        assertEquals(UNICODE + " & Co", app.toDisplayText(UNICODE + " &amp; Co"));
        app.setLocale(new Locale("en"));
        assertFalse(app.isMyanmarRegion());
        // Plain en is not a Myanmar region, but entities are still decoded.
        assertEquals(UNICODE + " <", app.toDisplayText(UNICODE + " &lt;"));
        app.setLocale(new Locale("en", "ZA"));
        assertTrue(app.isMyanmarRegion());
        // en_ZA counts as a Myanmar region and is the only locale here where the text is also
        // converted to Zawgyi.
        assertEquals(ZAWGYI + " & Co", app.toDisplayText(UNICODE + " &amp; Co"));
        assertNull(app.toDisplayText(null));
    }

    @Test
    public void fontLoaderPicksNotoZawgyiOrTheSystemFontPerLanguageAndFontSetting() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Typeface bold = FontLoader.getTypeface(activity, Typeface.BOLD);
        Typeface regular = FontLoader.getTypeface(activity, Typeface.NORMAL);
        assertNotNull(bold);
        assertNotNull(regular);
        // Bold and regular are separate typefaces, and the bold Zawgyi face differs from the
        // regular one.
        assertNotSame(bold, regular);
        Typeface zawgyi = FontLoader.getZawgyiTypeface(activity, Typeface.BOLD);
        assertNotNull(zawgyi);
        assertNotSame(regular, zawgyi);

        app.setLocale(new Locale("en", "ZA"));
        // Under en_ZA an activity gets the Zawgyi face whatever style it asks for: NORMAL returns
        // the very instance fetched for BOLD.
        assertSame(zawgyi, FontLoader.getTypeface(activity, Typeface.NORMAL));
        assertSame(bold, FontLoader.getTypeface(app, Typeface.BOLD)); // no Activity, no locale check
        app.setUseSystemZawgyiFont(true);
        // With the system font setting on, the Zawgyi language falls back to Typeface.DEFAULT.
        assertSame(Typeface.DEFAULT, FontLoader.getTypeface(activity, Typeface.BOLD));
        app.setLocale(new Locale("en", "MM"));
        // en_MM goes back to the normal faces even though the system font setting is still on.
        assertSame(regular, FontLoader.getTypeface(activity, Typeface.NORMAL));
    }
}
