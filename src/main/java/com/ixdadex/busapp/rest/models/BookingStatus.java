/*
 * Booking states; CANCELLED and CANCELED are separate constants that never compare equal.
 */
package com.ixdadex.busapp.rest.models;

public enum  BookingStatus {
    PROCESSING,CONFIRMED,CANCELLED,CANCELED;
}
