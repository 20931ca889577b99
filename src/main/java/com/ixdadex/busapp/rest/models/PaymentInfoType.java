/*
 * The two PaymentInfoType values, used by PaymentInfoRep and CreditPaymentInfoRep.
 */
package com.ixdadex.busapp.rest.models;

public enum PaymentInfoType {
    PAY_NOW,PAY_LATER;
}
