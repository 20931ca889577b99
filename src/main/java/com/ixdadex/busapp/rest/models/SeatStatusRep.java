/*
 * Seat states; each constant carries a Gson SerializedName equal to its own name, so JSON reads
 * and writes exactly the constant's text.
 */
package com.ixdadex.busapp.rest.models;

import com.google.gson.annotations.SerializedName;

public enum SeatStatusRep {
    @SerializedName (value="AVAILABLE")
    AVAILABLE,@SerializedName (value="PENDING")
    PENDING,@SerializedName (value="DISABLE")
    DISABLE,@SerializedName (value="CONFIRMED")
    CONFIRMED,@SerializedName (value="NONE")
    NONE;
}
