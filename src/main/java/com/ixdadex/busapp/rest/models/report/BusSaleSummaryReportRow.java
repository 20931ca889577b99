/*
 * One row of a bus sale summary: money totals, tickets sold, the booking date as a String beside a
 * departure Date, the bus id, and route and bus type models.
 */
package com.ixdadex.busapp.rest.models.report;

import com.ixdadex.busapp.rest.models.BusTypeRep;
import com.ixdadex.busapp.rest.models.RouteRep;

import java.util.Date;

public class BusSaleSummaryReportRow {
    public double totalAmount;
    public double totalDiscount;
    public int totalTicketSold;
    public String bookingDate;
    public Date departureDate;
    public String busId;
    public RouteRep routeRep;
    public BusTypeRep busTypeRep;
}
