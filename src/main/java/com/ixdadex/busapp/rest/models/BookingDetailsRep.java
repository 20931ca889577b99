/*
 * Details of one booking: its trip, reference number, status string, primary traveller and item
 * lines.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class BookingDetailsRep {
    public TripRep tripRep;
    public String bookingDetailId;
    public Date bookingDate;
    public String bookingRefNumber;
    public String bookingStatus;
    public TravellerRep primaryTravellerRep;
    /**
     * A plain array, unlike the List fields elsewhere in these models, and null when unset.
     */
    public BookingDetailsItemRep[] bookingDetailItemRepList;
    public int numberOfTickets;
    public String description;
    public String comment;
    public String busType;
}
