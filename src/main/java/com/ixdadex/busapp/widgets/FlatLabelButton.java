/*
 * A compound button built on a LinearLayout. The constructor reads a label string and an icon
 * drawable from XML attributes, inflates a layout with a text view and an image view into itself,
 * and fills both in. Click listeners are set on the whole view and on its label.
 */
package com.ixdadex.busapp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdadex.busapp.yeaunglan.R;

public class FlatLabelButton extends LinearLayout {
    private TextView labelText;

    public FlatLabelButton(Context context) {
        this(context, null);
    }

    public FlatLabelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes come from the com.ixdadex.busapp styleable while the layout and ids come
        // from the yeaunglan R, so both must keep matching names.
        TypedArray layoutAttributes = context.obtainStyledAttributes(attrs, com.ixdadex.busapp.R.styleable.FlatLabelButton, 0, 0);

        final String label = layoutAttributes.getString(com.ixdadex.busapp.R.styleable.FlatLabelButton_flatLabel);
        final Drawable icon = layoutAttributes.getDrawable(com.ixdadex.busapp.R.styleable.FlatLabelButton_flatIcon);

        // Recycle only after both values are read; the TypedArray must not be used after this.
        layoutAttributes.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this layout, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.custom_flat_label_button, this, true);

        labelText = (TextView) findViewById(R.id.buttonText);
        // With no flatLabel attribute the label is null, and the text view shows empty text.
        labelText.setText(label);
        ImageView imageView = (ImageView) findViewById(R.id.buttonImage);
        // Without flatIcon, the image view keeps whatever the layout sets.
        if (icon != null) {
            imageView.setImageDrawable(icon);
        }
    }

    /**
     * The label gets the same listener, so taps that land on the label fire it too.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);

        labelText.setOnClickListener(onClickListener);
    }
}
