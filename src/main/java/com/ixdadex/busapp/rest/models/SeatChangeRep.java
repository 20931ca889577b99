/*
 * A change type and comment applied to a list of seat ids.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class SeatChangeRep {
    public String type;
    public String comment;
    public List<String> seatIdList;
}
