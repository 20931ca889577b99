/*
 * Seat counts and route names for one bus departure; it carries both a Date departureDateTime and
 * a separate string date.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class BusSummaryRep {
    public Date departureDateTime;
    public int numberOfAllotmentSeat;
    public int numberOfSoldSeat;
    public String routeNameEN;
    public String routeNameMM;
    public String busNo;
    public String description;
    public String busId;
    public int totalSeat;
    public String date;
    public String routeId;
}
