package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixdadex.busapp.display.FontLoader;

/**
 * TextView that always swaps its typeface for one from FontLoader, picked by the android:textStyle
 * attribute.
 */
public class CustomFontTextView extends TextView {
    public CustomFontTextView(final Context context) {
        super(context);

        applyTextStyle(context, null);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        applyTextStyle(context, attrs);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        applyTextStyle(context, attrs);
    }

    private Typeface loadFont(final Context context, final int style) {
        return FontLoader.getTypeface(context, style);
    }

    private void applyTextStyle(final Context context, AttributeSet attrs) {
        // Reads textStyle straight from the android namespace, so a style given only through a
        // theme or style resource is not seen and the normal style is used.
        final int style = attrs != null ? attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL) : Typeface.NORMAL;

        setTypeface(loadFont(context, style));
    }

    /**
     * Always reporting edit mode changes how this view behaves in the layout editor and at
     * runtime; check callers that branch on it before changing.
     */
    @Override
    public boolean isInEditMode() {
        return true;
    }
}
