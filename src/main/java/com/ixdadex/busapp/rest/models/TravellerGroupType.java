/*
 * Traveller group kinds: MALE_ONLY, FEMALE_ONLY or MIXED.
 */
package com.ixdadex.busapp.rest.models;

public enum  TravellerGroupType {
    MALE_ONLY,FEMALE_ONLY,MIXED;
}
