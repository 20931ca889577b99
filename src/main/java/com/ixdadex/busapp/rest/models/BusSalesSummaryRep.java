/*
 * One sales summary row; departureDate and bookingDate are strings here, not Date objects, so this
 * class imposes no date format.
 */
package com.ixdadex.busapp.rest.models;

public class BusSalesSummaryRep {
    public RouteRep routeRep;
    public String departureDate;
    public double totalAmount;
    public int totalTicketSold;
    public double totalDiscount;
    public BusTypeRep busTypeRep;
    public String bookingDate;
    public String busId;
}
