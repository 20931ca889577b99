/*
 * Seat totals for one departure day, with the day kept both as a Date and as a string.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class DaySummaryRep {
    public Date departureDate;
    public int numberOfAllotmentSeat;
    public int numberOfSoldSeat;
    public int totalSeat;
    public String date;
}
