/*
 * Holds one page of AgentRep entries together with int counters for the listing.
 */
package com.ixdadex.busapp.rest.models;

import java.util.List;

public class AgentListRep {
    public List<AgentRep> agentUserProfileRepList;
    public int index;
    public int totalRowCount;
    public int totalRowReturn;
}
