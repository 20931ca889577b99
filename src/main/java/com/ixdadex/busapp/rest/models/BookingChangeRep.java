/*
 * Carries a change type as free text plus the payment information tied to it.
 */
package com.ixdadex.busapp.rest.models;

public class BookingChangeRep {
    public String type;
    public PaymentInfoRep paymentInfoRep;
}
