/*
 * A route's id and names with a list of per-day seat summaries.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class TripSummary {
    public String tripId;
    public String routeNameMM;
    public String routeNameEN;
    public String routeId;
    public List<DaySummaryRep> daySummaryDTOList;

}
