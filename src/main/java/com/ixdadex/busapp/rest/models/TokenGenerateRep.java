/*
 * Holds access token, operator, gate, booking, amount, payment type, merchant and invoice values
 * behind getters and setters. Unlike the other models its fields are private and are reached only
 * through these accessors, which store and return each value with no checks. Every field starts as
 * null until its setter is called, so a caller must set each value it needs before reading it.
 */
package com.ixdadex.busapp.rest.models;

import java.math.BigDecimal;

public class TokenGenerateRep {
    private String accessToken;
    private String operatorId;
    private String gateName;
    private String bookingId;
    /**
     * A BigDecimal, unlike the double amounts in MoneyRep, so a decimal value such as 0.10 can be
     * held exactly.
     */
    private BigDecimal amount;
    /**
     * A String here, while PaymentInfoRep types the payment method as the PaymentType enum.
     */
    private String paymentType;
    private String merchantId;
    private String merchantKey;
    private String paymentUrl;
    private String invoiceId;
    /**
     * Also a String, not the InvoiceType enum that InvoiceRep uses.
     */
    private String invoiceType;
    private String invoiceNumber;

    public String getAccessToken() {
        return accessToken;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getGateName() {
        return gateName;
    }

    public String getBookingId() {
        return bookingId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setGateName(String gateName) {
        this.gateName = gateName;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    /**
     * Stores the reference as given; null is accepted and later returned by getAmount.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }
}
