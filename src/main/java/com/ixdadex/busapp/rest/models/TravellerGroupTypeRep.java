/*
 * Empty class; the group values themselves are in the TravellerGroupType enum.
 */
package com.ixdadex.busapp.rest.models;

public class TravellerGroupTypeRep {
}
