/*
 * One page of InvoiceRep entries with int counters that default to 0.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class InvoiceListRep {
    public List<InvoiceRep> invoiceRepList;
    public int index;
    public int totalRowCount;
    public int totalRowReturn;
}
