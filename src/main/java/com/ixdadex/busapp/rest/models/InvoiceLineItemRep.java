/*
 * One invoice line: item description and count with gross, discount and net amounts.
 */
package com.ixdadex.busapp.rest.models;

public class InvoiceLineItemRep {
    public MoneyRep amount;
    public MoneyRep discountAmount;
    public String itemDescription;
    public int numberOfItem;
    public MoneyRep netAmount;
}
