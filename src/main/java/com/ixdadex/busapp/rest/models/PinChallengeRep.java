/*
 * Groups a contact type and contact detail with a pin number and a pin hash.
 */
package com.ixdadex.busapp.rest.models;

public class PinChallengeRep {
    public String contactType;
    public String contactDetail;
    public String pinNumber;
    public String pinHash;
}
