/*
 * Creates bookings and invoices on the server with synchronous Retrofit calls, for tests that need
 * data before a screen opens. The constructor signs in and stores the token on the app, so every
 * later call through the same app carries it. book holds the first free seat on the first option
 * for the day and books it. confirmed pays for such a booking from the agent's account and reads
 * it back, and invoice bills the given bookings. Every call goes through ok, which fails the test
 * on any unsuccessful response.
 */
package com.ixdadex.busapp;

import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.PaymentInfoType;
import com.ixdadex.busapp.rest.models.PaymentType;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.rest.models.SeatStatusRep;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.rest.services.BookingApi;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

import static org.junit.Assert.assertTrue;

/** Builds bookings and invoices through the app's own Retrofit API, signed in as the test agent. */
final class BookingFixtures {
    private final BookingApi api;
    /** The route's stops that {@link #book} books between. */
    String source = "YGN", destination = "NPT";

    BookingFixtures(MainApplication app) throws IOException {
        api = app.getBookingApi();
        CredentialsRep credentials = new CredentialsRep();
        credentials.username = AppTestBase.AGENT_NAME;
        credentials.password = AppTestBase.AGENT_PASSWORD;
        // Storing the token on the app is what authorises the later calls; a failed sign-in fails
        // the test here through ok.
        app.setAuthToken(ok(api.authenticate(credentials)).authenticationToken);
    }

    /**
     * Adds calendar days to the current moment, so the time of day is kept and month and year
     * boundaries roll over.
     */
    static Calendar daysFromNow(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }

    /** A one-seat booking from source to destination departing that many days from today, awaiting payment. */
    BookingInfoRep book(int daysAhead) throws IOException {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(daysFromNow(daysAhead).getTime());
        // Takes the first option offered for one seat; an empty list throws
        // IndexOutOfBoundsException.
        BookableOptionRep option = ok(api.listBookableOptions(source, destination, day, 1, false)).get(0);
        ReservedSeatRep hold = new ReservedSeatRep();
        hold.subRouteId = option.subRouteId;
        for (SeatRep seat : ok(api.listBuses(option.tripId, 1)).get(0).seatRepList) {
            // The null check keeps only the first entry that is a seat and is available, and later
            // matches are ignored. If nothing matches, the list stays null when the hold is sent.
            if (hold.reservedSeatIdList == null && seat.isSeat && seat.seatStatusType == SeatStatusRep.AVAILABLE) {
                hold.reservedSeatIdList = Collections.singletonList(seat.id);
            }
        }
        BookingInfoRep booking = new BookingInfoRep();
        booking.reservedSeatId = ok(api.reserveSeat(hold)).id;
        booking.primaryTraveller = new TravellerRep();
        // The traveller's name includes daysAhead, so bookings made for different days can be told
        // apart.
        booking.primaryTraveller.name = "Traveller " + daysAhead;
        booking.primaryTraveller.primaryPhone = "0912345678";
        return ok(api.createBooking(booking));
    }

    /** Booked and paid from the agent's account: confirmed, and outstanding until settled. */
    BookingInfoRep confirmed(int daysAhead) throws IOException {
        CreditPaymentInfoRep payment = new CreditPaymentInfoRep();
        payment.bookingId = book(daysAhead).id;
        payment.paymentInfoType = PaymentInfoType.PAY_LATER;
        ok(api.createCreditPayment(payment));
        // The booking is fetched again after the payment, so the returned status reflects it.
        return ok(api.getBooking(payment.bookingId));
    }

    /** A direct-debit invoice for these bookings. */
    InvoiceRep invoice(String... bookingIds) throws IOException {
        InvoiceRep invoice = new InvoiceRep();
        invoice.bookingIdList = Arrays.asList(bookingIds);
        invoice.paymentInfoRep = new PaymentInfoRep();
        invoice.paymentInfoRep.paymentType = PaymentType.CB_DD;
        return ok(api.createInvoice(invoice));
    }

    static <T> T ok(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        // The failure message carries the status code and the server's errorMessage header, so a
        // failing call says why.
        assertTrue(response.code() + " " + response.headers().get("errorMessage"), response.isSuccessful());
        return response.body();
    }
}
