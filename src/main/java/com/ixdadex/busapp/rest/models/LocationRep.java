/*
 * A location with an id, names, a short name, a description and an int order.
 */
package com.ixdadex.busapp.rest.models;

public class LocationRep {
    public String id;
    public String nameEN;
    public String nameMM;
    public String shortName;
    public String description;
    public int order;
}
