/*
 * Shows a titled message dialog with one OK button. The message goes into its own TextView rather
 * than the dialog's message field, so it is drawn in the typeface from FontLoader.
 */
package com.ixdadex.busapp.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.TextView;

import com.ixdadex.busapp.display.FontLoader;

public class AlertDialogHelper {
    /**
     * Passes a listener that does nothing, so OK only closes the dialog.
     */
    public static void showMessage(Context context, String title, String message) {
        showMessageWithListener(context, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
    }

    public static void showMessageWithListener(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);

        TextView messageView = new TextView(context);
        // These padding values are raw pixels, not density-independent units.
        messageView.setPadding(20,20,20,20);
        messageView.setTypeface(FontLoader.getTypeface(context, Typeface.NORMAL));
        alertDialog.setView(messageView);
        messageView.setText(message);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", listener);

        alertDialog.show();
    }
}
