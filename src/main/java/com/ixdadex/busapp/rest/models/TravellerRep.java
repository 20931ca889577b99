/*
 * A traveller's id, name, primary phone and group type.
 */
package com.ixdadex.busapp.rest.models;

public class TravellerRep {
    public String id;
    public String name;
    public TravellerGroupType travellerGroupType;
    public String primaryPhone;
}
