/*
 * The two ticket states, CONFIRMED and CANCELLED, used by TicketRep.
 */
package com.ixdadex.busapp.rest.models;

public enum TicketStatusType {
    CONFIRMED,CANCELLED
}
