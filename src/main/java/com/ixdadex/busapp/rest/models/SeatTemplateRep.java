/*
 * A seat's place in a bus type's layout: level, row, column, number and type.
 */
package com.ixdadex.busapp.rest.models;

public class SeatTemplateRep {

    public String id;

    public String busTypeId;

    public int level;

    public int row;

    public int column;

    public String seatNo;

    public String seatType;

    /**
     * This field and isAisle are package-private, unlike the other fields, so only code in this
     * package can read them directly.
     */
    boolean isSeatOnAisle;

    boolean isAisle;

}
