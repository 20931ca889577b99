/*
 * A sub-route of a route: its ids, source and destination, and departure time.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class SubRouteRep {
    public String id;
    public String routeId;
    public LocationRep source;
    public LocationRep destination;
    public Date subRouteDepartureDateTime;
}
