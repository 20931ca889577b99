/*
 * A route's id and names with a list of locations.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class RouteRep {
    public String id;
    public String routeNameEN;
    public String routeNameMM;
    public List<LocationRep> locationRepList;
}
