/*
 * The five payment methods a PaymentInfoRep can record.
 */
package com.ixdadex.busapp.rest.models;

public enum  PaymentType{
    VISA,MASTER,DEPOSIT,CB_DD,CASH;
}
