/*
 * One route's sales on a departure date; departureDateInString holds a Date, and the weekday is
 * kept as text in day.
 */
package com.ixdadex.busapp.rest.models.report;

import java.util.Date;

public class DailySalesReportRow {
    public Date departureDateInString;
    public String day;
    public String routeId;
    public String routeNameEN;
    public String routeNameMM;
    public String currency;
    public double totalAmount;
    public int numberOfTicket;
}
