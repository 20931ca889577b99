/*
 * Exercises AuthHttpCallAsyncTask, which runs a Retrofit call with the application's token and
 * signs in from the saved login when no token is held or the server refuses it. Each test builds
 * calls from the app's BookingApi and runs them through run, which sets the callback, executes and
 * idles so the outcome is in before any assertion. result and error wrap outcome to require either
 * success or an ErrorCodeException. Later tests cover the retry after a stale token, the mapping
 * of server error codes to string resources, and a network failure, including the No Connection
 * alert from the dialog callback.
 */
package com.ixdadex.busapp.async;

import android.app.Activity;
import android.app.AlertDialog;

import com.ixdadex.busapp.AppTestBase;
import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.rest.services.BookingApi;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthHttpCallAsyncTaskTest extends AppTestBase {
    /** What a task handed its callback. */
    static final class Outcome<T> implements AuthHttpCallAsyncTask.AuthCallback<T> {
        T result;
        Exception error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    }

    private <T> void run(Call<T> call, AuthHttpCallAsyncTask.AuthCallback<T> callback) {
        AuthHttpCallAsyncTask<T> task = new AuthHttpCallAsyncTask<>(app, app, call);
        task.setCallback(callback);
        task.execute();
        // idle runs the pending work so the callback has fired before run returns.
        idle();
    }

    private <T> Outcome<T> outcome(Call<T> call) {
        Outcome<T> outcome = new Outcome<>();
        run(call, outcome);
        return outcome;
    }

    private <T> T result(Call<T> call) {
        Outcome<T> outcome = outcome(call);
        // The error's text is the failure message, so an unexpected error shows its cause.
        assertNull(String.valueOf(outcome.error), outcome.error);
        return outcome.result;
    }

    /** The message the task reports for a call that fails with a 4xx. */
    private String error(Call<?> call) {
        Exception error = outcome(call).error;
        // Any other exception type fails here and names the actual error.
        assertTrue(String.valueOf(error), error instanceof ErrorCodeException);
        return ((ErrorCodeException) error).getErrorMessage();
    }

    private void signedInAs(String id, String name, String password) {
        // Clearing the token forces the next call to sign in as this user instead of reusing the
        // previous agent's token.
        app.clearAuthToken();
        app.saveLastLoggedInUser(new SavedLogin(id, name, password, "YGN"));
    }

    private static BookingInfoRep booking(String reservationId) {
        BookingInfoRep booking = new BookingInfoRep();
        booking.reservedSeatId = reservationId;
        booking.primaryTraveller = new TravellerRep();
        booking.primaryTraveller.name = "Kyaw Kyaw";
        booking.primaryTraveller.primaryPhone = "0912345678";
        return booking;
    }

    @Test
    public void aTokenIsFetchedWhenNoneIsHeld() {
        signedIn();
        // The stub lists three locations, and hasAuthToken shows that a token was fetched and kept
        // along the way.
        assertEquals(3, result(app.getBookingApi().listLocations()).size());
        assertTrue(app.hasAuthToken());
    }

    @Test
    public void aRefusedTokenSignsInAgainAndRetriesOnce() {
        signedIn();
        // A stale token is refused, so the task signs in, retries, and keeps the new token in its
        // place.
        app.setAuthToken("stale");
        assertEquals(3, result(app.getBookingApi().listLocations()).size());
        assertNotEquals("stale", app.getAuthToken());

        app.setAuthToken("stale");
        // Even with a fresh token this agent is refused AG2's record, so the retry gets a second
        // 403 and reports it.
        assertEquals("403", outcome(app.getBookingApi().getAgent("AG2")).error.getMessage()); // the retry's refusal is final
    }

    @Test
    public void errorCodesMapToTheirMessagesAndOthersToTheServerMessage() {
        BookingApi api = app.getBookingApi();
        signedInAs("AG2", "agent2@example.com", "secret2");
        // Today's date as yyyy-MM-dd in English digits, so the search returns trips departing
        // today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        BookableOptionRep option = result(api.listBookableOptions("YGN", "MDY", today, 2, false)).get(0);
        ReservedSeatRep seats = new ReservedSeatRep();
        seats.subRouteId = option.subRouteId;
        // Seat ids are the trip id plus a seat suffix; reserving two seats on the first option
        // gives a reservation held by AG2.
        seats.reservedSeatIdList = Arrays.asList(option.tripId + ".A1", option.tripId + ".A2");
        String held = result(api.reserveSeat(seats)).id;
        CreditPaymentInfoRep credit = new CreditPaymentInfoRep();
        // Booking on that reservation gives the booking id the credit payment needs.
        credit.bookingId = result(api.createBooking(booking(held))).id;

        assertEquals(app.getString(R.string.PS_BS_00001), error(api.createCreditPayment(credit))); // 34,200 due, 20,000 available
        // Booking the same reservation again is refused with its own code, and an unknown
        // reservation with another.
        assertEquals(app.getString(R.string.TK_BS_00010), error(api.createBooking(booking(held))));
        assertEquals(app.getString(R.string.TK_BS_00013), error(api.createBooking(booking("RS-none"))));
        assertEquals(app.getString(R.string.TK_BS_00001), error(api.getBooking("none")));
        // The sort error has no mapped code, so the server's own text comes through.
        assertEquals("sortby must be departuredate or bookingdate", error(api.listBookings(null, null, 0, 10, "price")));
        signedInAs(AGENT_ID, AGENT_NAME, AGENT_PASSWORD);
        assertEquals(app.getString(R.string.TK_RS_00002), error(api.reserveSeat(seats))); // AG2 holds them
    }

    @Test
    public void aNetworkFailureShowsNoConnection() {
        // Holding any token skips the sign-in, so the call goes straight to the unreachable
        // address.
        app.setAuthToken("any");
        // Port 1 on localhost has nothing to answer, so the call fails with an IOException instead
        // of an HTTP status.
        Call<List<LocationRep>> unreachable = new Retrofit.Builder().baseUrl("http://localhost:1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(BookingApi.class).listLocations();
        // A Retrofit Call runs only once, so a clone is used here and the original is kept for the
        // dialog run below.
        assertTrue(outcome(unreachable.clone()).error instanceof IOException);

        // AuthDialogCallback needs a live activity to show its alert.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        run(unreachable, new AuthHttpCallAsyncTask.AuthDialogCallback<List<LocationRep>>(screen) {
            @Override
            public void onSuccess(List<LocationRep> result) {
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Connection", shadowOf(dialog).getTitle().toString());
    }
}
