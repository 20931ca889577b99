/*
 * Builds the booking summary text for a bookable option. The first line holds the departure date,
 * the source location, the time-of-day label and the bus type. The second line holds the route,
 * the bus number, an optional seat list and the formatted total. In the Myanmar region the bus
 * type, source name and route name come from the MM fields passed through the application's
 * toDisplayText; otherwise the English fields are used.
 */
package com.ixdadex.busapp.display;

import android.app.Activity;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.rest.models.BookableOptionRep;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BookingDescriber {

    public static String describeBooking(Activity activity, BookableOptionRep option, ArrayList<String> seats) {

        DateFormat datetimeLabelFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);
        DecimalFormat priceFormatter = new DecimalFormat("###,###");

        MainApplication application = (MainApplication) activity.getApplication();
        boolean isShowMyanmarText = application.isMyanmarRegion();

        String busType = option.busType;
        String locationName = option.source.nameEN;

        if (isShowMyanmarText) {
            // The bus type falls back to the English value when the MM value is null or empty,
            // whereas the location and route use the MM fields unconditionally.
            if (option.busTypeMM != null && !option.busTypeMM.isEmpty()) {
                busType = application.toDisplayText(option.busTypeMM);
            }
            locationName = application.toDisplayText(option.source.nameMM);
        }

        Date departureDateTime = option.scheduleRep.subRouteDepartureDateTime;
        String header = datetimeLabelFormat.format(departureDateTime.getTime()) + " (" + locationName + ") - " + TimeLabels.getBusTimeLabel(activity, departureDateTime) + " - " + busType;

        String routeName = isShowMyanmarText ? application.toDisplayText(option.routeNameMM) : option.routeNameEN;
        String subHeader = routeName + " | " + (option.busNo != null && !option.busNo.isEmpty() ? "Bus No. " + option.busNo : "Bus No. N/A");
        String pageContent = header + "\n" + subHeader;
        // A null list leaves out the seat part. An empty list still appends the label with nothing
        // after it. Seats [A1, B2] give " | Seat Number: A1, B2".
        if (seats != null) {
            StringBuilder seatNumberChunk = new StringBuilder();
            for (String seat : seats) {
                if (seatNumberChunk.length() > 0) {
                    seatNumberChunk.append(", ");
                }
                seatNumberChunk.append(seat);
            }
            pageContent += " | Seat Number: " + seatNumberChunk;
        }

        // The pattern groups by thousands and prints no decimals, so 15000 appears as 15,000.
        String amountLabel = "Total: " + priceFormatter.format(option.totalprice.amount);

        return pageContent + " | " + amountLabel;
    }

}
