/*
 * One payment: gross, net and fee amounts, its type, method and status enums, transaction ids,
 * merchant fields, a URL and the invoice id.
 */
package com.ixdadex.busapp.rest.models;

public class PaymentInfoRep {
    public String id;
    public MoneyRep amount;
    public MoneyRep netAmount;
    public String paymentLog;
    public MoneyRep paymentFee;
    public PaymentInfoType paymentInfoType;
    public PaymentType paymentType;
    public String transactionId;
    public PaymentStatus paymentStatus;
    public String paymentInfoId;
    public String merchantId;
    public String merchantKey;
    public String paymentUrl;
    public String invoiceId;
}
