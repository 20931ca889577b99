/*
 * Two payment states, PENDING and PAID, used by PaymentInfoRep.paymentStatus.
 */
package com.ixdadex.busapp.rest.models;

public enum  PaymentStatus {
    PENDING,PAID;
}
