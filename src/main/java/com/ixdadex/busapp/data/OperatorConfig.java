package com.ixdadex.busapp.data;

import java.util.Date;

/**
 * The search a user made: route, travel date, number of tickets and whether the travellers are
 * foreigners. Screens replace it rather than change it.
 */
public class OperatorConfig {
    private String sourceId;
    private String destinationId;
    private Date travelDate;
    private int ticketCount;
    private boolean foreign;

    /**
     * ticketCount is the number of seats asked for, and the search screen offers 1 to 9. To change
     * a search, build a new one and store it with setOperatorConfig.
     */
    public OperatorConfig(String sourceId, String destinationId, Date travelDate, int ticketCount, boolean foreign) {
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.travelDate = travelDate;
        this.ticketCount = ticketCount;
        this.foreign = foreign;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public Date getTravelDate() {
        return travelDate;
    }

    public int getTicketCount() {
        return ticketCount;
    }

    public boolean isForeign() {
        return foreign;
    }
}
