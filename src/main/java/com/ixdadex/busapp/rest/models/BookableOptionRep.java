/*
 * Describes one bookable trip option: operator, source and destination, schedule, route, gate, bus
 * details and unit and total prices.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class BookableOptionRep {
    public OperatorRep operatorRep;
    public LocationRep source;
    public LocationRep destination;
    public ScheduleRep scheduleRep;
    public String tripId;
    public List<LocationRep> mainRoute;
    public String mainRouteInString;
    public String subRouteId;
    public MoneyRep unitprice;
    public MoneyRep totalprice;
    /**
     * A boxed Integer rather than an int, so it stays null, not zero, when no ticket count was
     * set.
     */
    public Integer numberOfTicket;
    public String routeNameEN;
    public String routeNameMM;
    public GateRep departureGate;
    public String busNo;
    public String busType;
    public String busTypeMM;
}
