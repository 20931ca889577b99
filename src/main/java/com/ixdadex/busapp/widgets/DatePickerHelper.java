/*
 * Ties a date picker dialog to a date label and a weekday label. Tapping either label, or an
 * optional extra view, opens the dialog. Picking a date writes it into the caller's Calendar,
 * refreshes both labels and then notifies the listener. The two formats are static and shared by
 * every call.
 */
package com.ixdadex.busapp.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerHelper {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
    private static SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.ENGLISH);

    public static void setupDatePicker(Context context, final Calendar calendar, final TextView dateText, final TextView dayText, TextView clickableText, final OnDateChangedListener listener) {
        DatePickerDialog.OnDateSetListener onSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Picker months are zero-based like Calendar's, so they pass straight through. The
                // caller's Calendar changes in place and keeps its time-of-day fields.
                calendar.set(year, month, day);
                dateText.setText(dateFormat.format(calendar.getTime()));
                dayText.setText("("+ dayFormat.format(calendar.getTime()) +")");
                // The listener must be non-null; it runs only after both labels show the new date.
                listener.onDateChanged();
            }
        };

        // The dialog is created once per setup, seeded from the calendar's current date, and every
        // open reuses it.
        final DatePickerDialog dialog = new DatePickerDialog(context, onSetListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Used as the picker's minimum, so days before the current day cannot be chosen.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.HOUR, 0);
        minDate.set(Calendar.MINUTE, 0);

        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        dialog.getDatePicker().setCalendarViewShown(false);

        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        };

        // Labels show the calendar's date before any pick: the month abbreviation with day, and
        // the weekday in parentheses.
        dateText.setText(dateFormat.format(calendar.getTime()));
        dayText.setText("("+ dayFormat.format(calendar.getTime()) +")");
        dateText.setOnClickListener(openListener);
        dayText.setOnClickListener(openListener);
        if (clickableText != null) {
            clickableText.setOnClickListener(openListener);
        }
    }

    public interface OnDateChangedListener {
        void onDateChanged();
    }
}
