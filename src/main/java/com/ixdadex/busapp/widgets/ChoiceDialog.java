/*
 * Shows a list dialog that cannot be dismissed by the back key or an outside tap, then reports the
 * picked entry's code and label, or a cancel, to a ChoiceListener. showFromMap and showItems both
 * turn their input into parallel label and code arrays and hand them to showChoices, which builds
 * a new AlertDialog.Builder on each call and shows it at once.
 */
package com.ixdadex.busapp.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;

public class ChoiceDialog
{
    Context context;
    AlertDialog.Builder builder;
    String title;

    public static interface ChoiceListener {
        public void onSelected(String code, String label);
        public void onCancel();
    }

    public ChoiceDialog(Context context, String title){
        this.context = context;
        this.title = title;
    }

    /**
     * Each key becomes a code and its value the label at the same index, so order follows the
     * HashMap's key iteration, which is not fixed; an empty map gives a dialog with only the
     * Cancel button.
     */
    public ChoiceDialog showFromMap(HashMap hashmap, final ChoiceListener listener) {
        int count = 0;
        String[] choices = new String[hashmap.size()];
        String[] itemCodes = new String[hashmap.size()];
        for (Object key : hashmap.keySet()) {
            itemCodes[count] = key.toString();
            choices[count] = hashmap.get(key).toString();
            count++;
        }

        return showChoices(choices, itemCodes, listener);
    }

    /**
     * Each item serves as both code and label, so onSelected receives the same string twice.
     */
    public ChoiceDialog showItems(String[] items, final ChoiceListener listener) {
        return showChoices(items, items, listener);
    }

    public ChoiceDialog showChoices(final String[] choices, final String[] itemCodes, final ChoiceListener listener) {
        this.builder = new AlertDialog.Builder(this.context);
        this.builder.setCancelable(false);
        this.builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // The tapped index is used in both arrays, so itemCodes must be at least as long
                // as choices.
                listener.onSelected(itemCodes[which], choices[which]);
            }
        });

        this.builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                listener.onCancel();
            }
        });


        this.builder.setTitle(this.title);
        this.builder.show();
        return this;
    }

}
