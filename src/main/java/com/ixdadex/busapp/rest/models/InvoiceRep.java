/*
 * One invoice: reference, customer, status, line items, totals, payment details, type and the
 * bookings it covers.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;
import java.util.List;

public class InvoiceRep {
    public String invoiceId;
    public String invoiceRefNumber;
    public String description;
    /**
     * Despite the name, this field and paidDateInString are Date fields, not strings.
     */
    public Date invoiceDateInString;
    public String customerName;
    public String customerId;
    public String invoiceStatus;
    public List<InvoiceLineItemRep> invoiceItemRepList;
    public MoneyRep totalAmount;
    public MoneyRep discountAmount;
    public MoneyRep totalNetAmount;
    public PaymentInfoRep paymentInfoRep;
    public Date paidDateInString;
    public String paymentReference;
    public MoneyRep paymentFee;
    public InvoiceType invoiceType;
    public List<String> bookingIdList;
}
