/*
 * A gate with an id, a description and two name fields.
 */
package com.ixdadex.busapp.rest.models;

public class GateRep {
    public String id;
    public String description;
    public String nameEN;
    public String nameMM;
}
