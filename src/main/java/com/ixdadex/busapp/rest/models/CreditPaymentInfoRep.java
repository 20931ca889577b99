/*
 * Links a booking id and a transaction id to a PaymentInfoType choice.
 */
package com.ixdadex.busapp.rest.models;

public class CreditPaymentInfoRep {
    public PaymentInfoType paymentInfoType;
    public String bookingId;
    public String transactionId;
}
