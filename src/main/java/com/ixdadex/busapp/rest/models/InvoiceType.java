/*
 * The two invoice kinds, DIRECT and SETTLEMENT, used by InvoiceRep.invoiceType.
 */
package com.ixdadex.busapp.rest.models;

public enum InvoiceType {
    DIRECT, SETTLEMENT
}
