/*
 * One line of a booking's details: a ticket, its price and two MoneyRep fee values.
 */
package com.ixdadex.busapp.rest.models;

public class BookingDetailsItemRep {
    public String id;
    public String comment;
    public TicketRep ticketRep;
    public MoneyRep price;
    public MoneyRep ticketFee;
    public MoneyRep originalTicketFee;
}
