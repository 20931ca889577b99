/*
 * One seat on a bus: grid position, number and type, block and comment info, price, traveller
 * details, aisle flags and status.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class SeatRep {
    public String id;

    public Date lastBlockDate;
    public String comment;
    public int column;
    public int row;
    public int level;
    public String seatNo;
    public String seatType;
    public String lastBlockAccountName;
    /**
     * The price is held as a long, unlike the double MoneyRep amounts elsewhere.
     */
    public long ticketprice;
    public long commentTime;
    public String specialRequest;
    public String primaryTravellerName;
    public String primaryTravellerContactNumber;
    public String busId;
    public boolean isSeatOnAisle;
    public boolean isAisle;
    public boolean isSeat;
    public TravellerGroupType travellerGroupType;
    public SeatStatusRep seatStatusType;

}
