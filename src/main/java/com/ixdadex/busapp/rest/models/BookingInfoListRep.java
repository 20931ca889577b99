/*
 * Holds a page of BookingInfoRep entries with double totals, int counters, a CreditSummaryRep and
 * a list of booking ids.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class BookingInfoListRep {
    public List<BookingInfoRep> bookingInfoRepList;
    public double totalAmount;
    public double totalDiscount;
    public int totalRowCount;
    public int totalRowReturn;
    public int index;
    public CreditSummaryRep depositAccountRep;
    public List<String> bookingInfoIdList;
}
