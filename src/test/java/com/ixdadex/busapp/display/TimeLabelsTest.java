/*
 * Checks TimeLabels on a table of clock times that bracket each boundary, comparing its
 * time-of-day label, bus label and icon with the app's resources. The rows show night running from
 * 16:00 to 0:59, morning from 1:00 to 11:59 and afternoon from 12:00 to 15:59.
 */
package com.ixdadex.busapp.display;

import android.content.Context;

import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeLabelsTest {
    @Test
    public void hoursSplitIntoNightAtMidnightMorningAfternoonFromNoonAndNightFromFour() {
        Context context = RuntimeEnvironment.getApplication();
        // The afternoon rows reuse label_afternoon as the expected bus label, so afternoon has no
        // bus string of its own.
        int night = R.string.label_night, morning = R.string.label_morning, afternoon = R.string.label_afternoon;
        // hour, minute, time-of-day label, bus label, icon
        int[][] cases = {
                {0, 0, night, R.string.label_night_bus, R.drawable.ic_action_moon},
                {0, 59, night, R.string.label_night_bus, R.drawable.ic_action_moon},
                {1, 0, morning, R.string.label_morning_bus, R.drawable.ic_action_sun},
                {11, 59, morning, R.string.label_morning_bus, R.drawable.ic_action_sun},
                {12, 0, afternoon, afternoon, R.drawable.ic_action_sun},
                {15, 59, afternoon, afternoon, R.drawable.ic_action_sun},
                {16, 0, night, R.string.label_night_bus, R.drawable.ic_action_moon},
                {23, 59, night, R.string.label_night_bus, R.drawable.ic_action_moon}};
        for (int[] c : cases) {
            Calendar calendar = Calendar.getInstance();
            // The date is fixed and seconds are zeroed, and the milliseconds left from getInstance
            // stay under one second, so no row crosses its boundary.
            calendar.set(2024, Calendar.MARCH, 5, c[0], c[1], 0);
            Date time = calendar.getTime();
            // This is the failure message that names the row; minutes are not padded, so 16:00
            // prints as "16:0".
            String at = c[0] + ":" + c[1];
            assertEquals(at, context.getString(c[2]), TimeLabels.getTimeOfDayLabel(context, time));
            assertEquals(at, context.getString(c[3]), TimeLabels.getBusTimeLabel(context, time));
            assertEquals(at, c[4], TimeLabels.getTimeOfDayIcon(context, time));
        }
    }
}
