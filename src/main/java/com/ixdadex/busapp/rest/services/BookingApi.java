/*
 * Declares the Retrofit endpoints for the booking workflow: locations, bookable options, booking
 * lookup and creation, buses per trip, seat reservation, payments, outstanding bookings, agent
 * profiles, invoices, password change and login. Each method returns a Call for the caller to run.
 * Request bodies and responses are converted by the Gson setup in BookingApiFactory.
 */
package com.ixdadex.busapp.rest.services;

import com.ixdadex.busapp.rest.models.AccountRep;
import com.ixdadex.busapp.rest.models.AgentRep;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceListRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BookingApi {
    @GET("location")
    Call<List<LocationRep>> listLocations();

    @GET("bookableoption")
    Call<List<BookableOptionRep>> listBookableOptions(
            @Query("sourceid") String sourceId,
            @Query("destinationid") String destinationId,
            @Query("departuredate") String departureDate,
            @Query("numberofticket") int numberOfTickets,
            @Query("foreign") boolean forForeigner
    );

    /**
     * Retrofit leaves out query parameters whose value is null, so passing null for bookingStatus,
     * departureDate or sortBy drops that parameter. offset and numofrow are primitives and are
     * always sent.
     */
    @GET("bookingdetail")
    Call<BookingInfoListRep> listBookings(
            @Query("bookingstatus") String bookingStatus,
            @Query("departuredate") String departureDate,
            @Query("offset") int offset,
            @Query("numofrow") int numberOfRows,
            @Query("sortby") String sortBy);

    @GET("bookingdetail/{booking_id}")
    Call<BookingInfoRep> getBooking(@Path("booking_id") String bookingId);

    @GET("trip/{trip_id}/bus")
    Call<List<BusRep>> listBuses(
            @Path("trip_id") String tripId,
            @Query("numberofticket") int numberOfTickets);

    /**
     * Posts the new booking and receives a BookingInfoRep in reply.
     */
    @POST("bookingdetail")
    Call<BookingInfoRep> createBooking(@Body BookingInfoRep booking);

    @POST("reservedseat")
    Call<ReservedSeatRep> reserveSeat(@Body ReservedSeatRep reservedSeatRep);

    @POST("payment")
    Call<PaymentInfoRep> createPayment(@Body PaymentInfoRep payment);

    @POST("creditpayment")
    Call<CreditPaymentInfoRep> createCreditPayment(@Body CreditPaymentInfoRep creditPayment);

    /**
     * offset and numberOfRows are boxed Integers here, so passing null leaves those paging
     * parameters out of the URL entirely.
     */
    @GET("outstandingbooking")
    Call<BookingInfoListRep> listOutstandingBookings(
            @Query("agentid") String agentId,
            @Query("departuredate") String departureDate,
            @Query("offset") Integer offset,
            @Query("numofrow") Integer numberOfRows,
            @Query("sortby") String sortBy);

    /**
     * Calls the same endpoint as listOutstandingBookings but sends the bookingdate parameter
     * instead of departuredate.
     */
    @GET("outstandingbooking")
    Call<BookingInfoListRep> listOutstandingBookingsByBookingDate(
            @Query("agentid") String agentId,
            @Query("bookingdate") String createdDate,
            @Query("offset") Integer offset,
            @Query("numofrow") Integer numberOfRows,
            @Query("sortby") String sortBy);

    @GET("userprofile/agent/{agent_id}")
    Call<AgentRep> getAgent(@Path("agent_id") String agentId);

    @POST("invoice")
    Call<InvoiceRep> createInvoice(@Body InvoiceRep invoice);

    /**
     * paymentDateMonth is sent as the paymentdate query parameter, and offset and numofrow page
     * through the results.
     */
    @GET("invoice")
    Call<InvoiceListRep> listInvoices(@Query("agentid") String agentId,
                                      @Query("paymentdate") String paymentDateMonth,
                                      @Query("offset") int offset,
                                      @Query("numofrow") int numberOfRows);

    @POST("user/account/changepassword")
    Call<AccountRep> changePassword(@Body AccountRep account);

    /**
     * Posts the credentials and receives an AuthenticationTokenRep. This call also passes through
     * whatever interceptor the factory was given.
     */
    @POST("user/authentication")
    Call<AuthenticationTokenRep> authenticate(@Body CredentialsRep credentials);
}
