/*
 * A contact type and contact detail with a pin hash and a success flag that defaults to false.
 */
package com.ixdadex.busapp.rest.models;

public class PinRequestRep {
    public String contactType;
    public String contactDetail;
    public String pinHash;
    public boolean isSuccess;
}
