/*
 * Describes one bus departure: its seats, sub-routes, bus type, route and source names, departure
 * time and sales figures.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;
import java.util.List;

public class BusRep {
    public List<SeatRep> seatRepList;
    public List<SubRouteRep> subRouteRepList;
    public BusTypeRep busTypeRep;
    /**
     * The four seat counters are plain ints and read 0 when not set; nothing here ties them to the
     * size of seatRepList.
     */
    public int totalSeat;
    public int numberOfAllotmentSeat;
    public int numberOfSoldSeat;
    public int numberOfBlockSeat;
    public String routeNameEN;
    public String routeNameMM;
    public String busNo;
    public Date departureDateTime;
    public double totalSaleAmount;
    public String description;
    public String busRegistrationNo;
    public String id;
    public String sourceId;
    public String routeId;
    public String sourceNameEN;
    public String sourceNameMM;
}
