/*
 * Pairs a numeric id, a boxed Long that can be null, with an integrityHash string.
 */
package com.ixdadex.busapp.rest.models;

public class BookingAttemptDescriptorRep {
    public Long id;
    public String integrityHash;
}
