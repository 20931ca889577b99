/*
 * Departure, arrival and sub-route departure times as three nullable Date fields.
 */
package com.ixdadex.busapp.rest.models;

import java.util.Date;

public class ScheduleRep {
    public Date departureDateTime;
    public Date arrivalDateTime;
    public Date subRouteDepartureDateTime;
}
