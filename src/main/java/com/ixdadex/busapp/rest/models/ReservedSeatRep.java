/*
 * A seat reservation: agent, sub-route, seat ids and promotion code, plus foreign and unblock
 * flags that default to false.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class ReservedSeatRep {
    public String id;

    public String agentId;

    public List<String> reservedSeatIdList;

    public String subRouteId;

    public boolean foreign;

    public String promotionCode;

    public boolean unblock;
}
