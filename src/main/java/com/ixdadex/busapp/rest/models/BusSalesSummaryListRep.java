/*
 * Groups per-bus sales summaries with overall totals for ticket count, amount and discount, plus
 * the bus, route and bus type names and departure date.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;
import java.util.List;

public class BusSalesSummaryListRep {
    public List<BusSalesSummaryRep> busSaleSummaryRepList;
    public double totalAmount;
    public int totalNumberOfTicket;
    public double totalDiscountAmount;
    public String routeNameEN;
    public String routeNameMM;
    public String busTypeNameEN;
    public String busTypeNameMM;
    public String busNo;
    public String busRegistrationNo;
    public Date departureDate;
}
