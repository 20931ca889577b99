/*
 * One trip: operator, source, destination and gate, route, schedule, check-in and sub-route
 * departure times, bus type and price.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class TripRep {
    public String tripId;
    public OperatorRep operatorRep;
    public LocationRep source;
    public GateRep departureGate;
    public LocationRep destination;
    public RouteRep routeRep;
    public ScheduleRep scheduleRep;
    public Date subRouteDepartureDateTime;
    public Date checkInTime;
    public String busType;
    public String busTypeId;
    public MoneyRep price;
}
