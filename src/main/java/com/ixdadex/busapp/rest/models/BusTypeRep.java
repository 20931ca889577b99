/*
 * Describes a bus type: seat count, grid size in rows, columns and levels, aisle column, operator
 * and status.
 */
package com.ixdadex.busapp.rest.models;

public class BusTypeRep {
    public String id;

    public String name;

    public String description;

    public int numOfSeat;

    public String busTypeNameEN;
    public String busTypeNameMM;

    public int numOfRow;

    public int numOfColumn;

    public int numOfLevel;

    public int aisleColumn;

    public boolean isSeatOnAisle;

    /**
     * An int, while OperatorRep.id is a String.
     */
    public int operatorId;

    public String status;

    public String operatorName;
}
