/*
 * An operator's id, name, description, two hotline numbers and the imageUrl and operatorLogo
 * strings.
 */
package com.ixdadex.busapp.rest.models;

public class OperatorRep {
    public String id;
    public String description;
    public String name;
    public String hotLinePhone1;
    public String hotLinePhone2;
    public String imageUrl;
    public String operatorLogo;
}
