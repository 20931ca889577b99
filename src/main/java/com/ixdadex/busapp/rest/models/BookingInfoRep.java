/*
 * Full record of one booking: tickets, traveller, payment and invoice, money totals, trip and
 * sub-route, bus, agent and the user who created it.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;
import java.util.List;

public class BookingInfoRep {
    public String id;
    public String description;
    /**
     * A boxed Integer, so it can be null as well as zero.
     */
    public Integer numberOfTicket;
    public TravellerRep primaryTraveller;
    public TravellerGroupType travellerGroupType;
    public PaymentInfoRep paymentInfoRep;
    public MoneyRep totalAmount;
    public MoneyRep totalDiscountAmount;
    public MoneyRep totalNetAmount;
    public String userEmail;
    public String bookingReferenceNumber;
    public Date bookingDate;
    public Date cancellationDateTime;
    public String cancelBy;
    public TripRep tripRep;
    public SubRouteRep subRouteRep;
    public String deviceNumber;
    public String devicePhoneNumber;
    public String busNo;
    public String reservedSeatId;
    public String createdByUserId;
    /**
     * Typed as the BookingStatus enum, whereas BookingDetailsRep keeps its status as a String.
     */
    public BookingStatus bookingStatus;
    public InvoiceRep invoiceRep;
    public MoneyRep paymentFeeAmount;
    public MoneyRep totalAgentCommissionAmount;
    public String createdByUserName;
    /**
     * A primitive boolean, so an unset value reads as false.
     */
    public boolean paid;
    public String specialRequest;
    public String campaignCode;
    public String busId;
    public String busType;
    public String busTypeMM;
    public List<TicketRep> ticketRepList;
    public AgentRep agentUserProfileRep;
    public String busRegistrationNo;
}
