/*
 * One ticket: traveller, bus, seat template, status, bookable option, booking detail link and
 * terms text.
 */
package com.ixdadex.busapp.rest.models;

public class TicketRep {
    public String id;
    public String description;
    public TravellerRep traveller;
    public String busLicenseNo;
    public String busId;
    public SeatTemplateRep seatTemplate;
    /**
     * Either CONFIRMED or CANCELLED from TicketStatusType, and null when unset.
     */
    public TicketStatusType ticketStatusType;
    public BookableOptionRep bookableOptionRep;
    public String bookingDetailId;
    public String busNo;
    public String termsAndConditions;
}
