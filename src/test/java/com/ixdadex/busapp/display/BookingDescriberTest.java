/*
 * Checks the two-line trip summary BookingDescriber builds from a bookable option, switching the
 * application's locale between calls. The first call uses English names, a known bus number and no
 * seats. The second clears the bus number to get N/A and adds seats. The third, under my_MM, takes
 * the Myanmar location, route and bus type names. Labels such as Night bus, Bus No. and Total stay
 * English throughout, and the total is grouped with commas.
 */
package com.ixdadex.busapp.display;

import android.app.Activity;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.MoneyRep;
import com.ixdadex.busapp.rest.models.ScheduleRep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BookingDescriberTest {
    @Test
    public void describesTheTripInTheRegionsLanguageWithBusNumberAndSeatsWhenKnown() {
        // Only the application and its resources are needed, so the activity is built without
        // setup.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BookableOptionRep option = new BookableOptionRep();
        option.source = new LocationRep();
        option.source.nameEN = "Yangon";
        option.source.nameMM = "ရန်ကုန်";
        option.scheduleRep = new ScheduleRep();
        Calendar departure = Calendar.getInstance();
        // A 21:30 departure prints as 9:30 PM and is labelled Night bus.
        departure.set(2024, Calendar.MARCH, 5, 21, 30);
        option.scheduleRep.subRouteDepartureDateTime = departure.getTime();
        option.routeNameEN = "Yangon-Mandalay";
        option.routeNameMM = "ရန်ကုန်-မန္တလေး";
        option.busType = "VIP";
        // The empty Myanmar bus type does not matter in English, where the English type is shown.
        option.busTypeMM = "";
        option.busNo = "101";
        option.totalprice = new MoneyRep();
        option.totalprice.amount = 25000;

        ((MainApplication) activity.getApplication()).setLocale(Locale.ENGLISH);
        assertEquals("Mar 05, 9:30 PM (Yangon) - Night bus - VIP\nYangon-Mandalay | Bus No. 101 | Total: 25,000",
                BookingDescriber.describeBooking(activity, option, null));

        // An empty bus number prints as N/A.
        option.busNo = "";
        option.busTypeMM = "ဗွီအိုင်ပီ";
        ArrayList<String> seats = new ArrayList<>(Arrays.asList("A1", "B2"));
        assertEquals("Mar 05, 9:30 PM (Yangon) - Night bus - VIP\nYangon-Mandalay | Bus No. N/A | Seat Number: A1, B2 | Total: 25,000",
                BookingDescriber.describeBooking(activity, option, seats));

        ((MainApplication) activity.getApplication()).setLocale(new Locale("my", "MM"));
        // The expected total is formatted at run time with the same grouping pattern instead of
        // being written out.
        assertEquals("Mar 05, 9:30 PM (ရန်ကုန်) - Night bus - ဗွီအိုင်ပီ\nရန်ကုန်-မန္တလေး | Bus No. N/A | Seat Number: A1, B2 | Total: "
                        + new DecimalFormat("###,###").format(25000),
                BookingDescriber.describeBooking(activity, option, seats));
    }
}
