/*
 * Maps a departure time to a time-of-day label or icon by reading the hour on its 12-hour clock
 * and its AM/PM marker. All three methods use the same split: morning covers 1 to 11 AM, and night
 * also covers 4 to 11 PM. They differ only in the strings or drawables they return.
 */
package com.ixdadex.busapp.display;

import android.content.Context;

import com.ixdadex.busapp.yeaunglan.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 12 AM counts as night, 12 PM to 3 PM as afternoon.
public class TimeLabels {
    /**
     * Locale.ENGLISH keeps the marker as "AM" or "PM", so the equals checks below hold whatever
     * the device language is. The "h" pattern yields 1 to 12, never 0.
     */
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("h", Locale.ENGLISH);
    private static final SimpleDateFormat amPmFormat = new SimpleDateFormat("a", Locale.ENGLISH);

    /**
     * Only the morning and night cases use bus-specific strings. The afternoon case returns the
     * same label_afternoon that getTimeOfDayLabel uses.
     */
    public static String getBusTimeLabel(Context context, Date departureDateTime) {
        int hour = Integer.parseInt(hourFormat.format(departureDateTime));
        String amPm = amPmFormat.format(departureDateTime);
        if ("AM".equals(amPm)) {
            if (hour != 12) {
                return context.getString(R.string.label_morning_bus);
            } else {
                return context.getString(R.string.label_night_bus);
            }
        } else {
            // For example, 15:30 formats as hour 3 with PM and gets the afternoon label, while
            // 16:00 formats as hour 4 and falls through to night.
            if (hour == 12 || hour == 1 || hour == 2 || hour == 3) {
                return context.getString(R.string.label_afternoon);
            } else {
                return context.getString(R.string.label_night_bus);
            }
        }
    }

    public static String getTimeOfDayLabel(Context context, Date departureDateTime) {
        int hour = Integer.parseInt(hourFormat.format(departureDateTime));
        String amPm = amPmFormat.format(departureDateTime);
        if ("AM".equals(amPm)) {
            if (hour != 12) {
                return context.getString(R.string.label_morning);
            } else {
                return context.getString(R.string.label_night);
            }
        } else {
            if (hour == 12 || hour == 1 || hour == 2 || hour == 3) {
                return context.getString(R.string.label_afternoon);
            } else {
                return context.getString(R.string.label_night);
            }
        }
    }

    public static int getTimeOfDayIcon(Context context, Date departureDateTime) {
        int hour = Integer.parseInt(hourFormat.format(departureDateTime));
        String amPm = amPmFormat.format(departureDateTime);
        if ("AM".equals(amPm)) {
            if (hour != 12) {
                return R.drawable.ic_action_sun;
            } else {
                return R.drawable.ic_action_moon;
            }
        } else {
            if (hour == 12 || hour == 1 || hour == 2 || hour == 3) {
                return R.drawable.ic_action_sun;
            } else {
                return R.drawable.ic_action_moon;
            }
        }
    }

}
