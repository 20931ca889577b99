/*
 * Declares the Retrofit endpoints for locations, bookable options, bookings, buses, seat
 * reservation and PIN-based authentication. Each method returns a Call that the caller executes or
 * enqueues. Paths are relative to the base URL given to BusApiFactory, whose client adds the
 * bearer header.
 */
package com.ixdadex.busapp.rest;

import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BusApi {

    @GET("locations")
    Call<List<LocationRep>> listLocations();

    /**
     * Retrofit turns each argument into a query parameter and sends the boolean as true or false.
     * A null sourceId or destinationId is left out of the URL.
     */
    @GET("bookableoption")
    Call<List<BookableOptionRep>> listBookableOptions(
            @Query("sourceid") String sourceId,
            @Query("destinationid") String destinationId,
            @Query("departuredate") String departureDate,
            @Query("numberofticket") int numberOfTickets,
            @Query("foreign") boolean forForeigner
    );

    @GET("bookingdetail")
    Call<BookingInfoListRep> listBookings(
            @Query("offset") int offset,
            @Query("numofrow") int numberOfRows,
            @Query("sortby") String sortBy);

    /**
     * tripId is URL-encoded into the path segment, and numberofticket is sent as a query
     * parameter.
     */
    @GET("trip/{trip_id}/bus")
    Call<List<BusRep>> listBuses(
            @Path("trip_id") String tripId,
            @Query("numberofticket") int numberOfTickets);

    @POST("bookingdetail")
    Call<BookingAttemptDescriptorRep> createBooking(@Body BookingInfoRep booking);

    @POST("auth/pinrequest")
    Call<PinRequestRep> requestPin(@Body PinRequestRep pinRequestRep);

    @POST("reservedseat")
    Call<ReservedSeatRep> reserveSeat(@Body ReservedSeatRep reservedSeatRep);

    /**
     * Exchanges a PinChallengeRep for an AuthenticationTokenRep.
     */
    @POST("auth/pinchallenge")
    Call<AuthenticationTokenRep> submitPinChallenge(@Body PinChallengeRep pinChallengeRep);
}
