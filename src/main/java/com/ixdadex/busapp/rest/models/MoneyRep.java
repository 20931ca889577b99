/*
 * An amount held as a double, paired with a currency string.
 */
package com.ixdadex.busapp.rest.models;

public class MoneyRep {
    public double amount;
    public String currency;
}
