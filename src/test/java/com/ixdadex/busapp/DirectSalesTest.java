/*
 * Tests the direct-sales side of the app, which signs in with an emailed PIN and books through the
 * wrapper API instead of the agent's booking API. Static helpers request a PIN hash, answer the
 * challenge with the PIN the test server last issued, and return the bearer token;
 * directSalesSignedIn stores that token with the email, as the PIN screens would. book and
 * elevenBookings create bookings straight through the wrapper API, so the list and details screens
 * have data. withText, type and assertOpens drive the screens and check which screen each action
 * starts. The list helpers bookingIds, tapRow, menu and exported come from
 * AgentAccountScreensTest.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.stubs.StubServer;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static com.ixdadex.busapp.AgentAccountScreensTest.bookingIds;
import static com.ixdadex.busapp.AgentAccountScreensTest.exported;
import static com.ixdadex.busapp.AgentAccountScreensTest.menu;
import static com.ixdadex.busapp.AgentAccountScreensTest.tapRow;
import static com.ixdadex.busapp.BookingFixtures.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Direct-sales jobs: PIN sign-in, the home menu, booking through the wrapper API, my bookings. */
public class DirectSalesTest extends AppTestBase {
    static final String EMAIL = "rider@example.com";

    /** Asks the wrapper API for a PIN; returns its hash. */
    static String pinHash(MainApplication app, String email) throws IOException {
        PinRequestRep request = new PinRequestRep();
        request.contactType = "email";
        request.contactDetail = email;
        // The request names an email contact; the hash returned here goes back with the PIN in the
        // challenge.
        return ok(app.getWrapperApi().requestPin(request)).pinHash;
    }

    /** Requests a PIN and answers its challenge through the wrapper API; returns the bearer token. */
    static String pinToken(MainApplication app, String email) throws IOException {
        PinChallengeRep challenge = new PinChallengeRep();
        challenge.contactType = "email";
        challenge.contactDetail = email;
        // The hash is requested first, so lastPin then reads the PIN issued by that same request.
        challenge.pinHash = pinHash(app, email);
        challenge.pinNumber = StubServer.lastPin(email);
        AuthenticationTokenRep token = ok(app.getWrapperApi().submitPinChallenge(challenge));
        // A successful response that is not marked authenticated still fails the test.
        assertTrue(token.authenticated);
        return token.authenticationToken;
    }

    /** The direct-sales sign-in as the PIN screens leave it. */
    void directSalesSignedIn() throws IOException {
        // Stores both the token and the email, which is what the sign-in test checks the PIN
        // screens leave behind.
        app.setDirectSalesAuthToken(pinToken(app, EMAIL));
        app.setDirectSalesUserEmail(EMAIL);
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    /** Today's Yangon to Naypyitaw options for one seat, soonest first: the 08:00 VIP bus, then the 20:00 one. */
    List<BookableOptionRep> todaysOptions() throws IOException {
        return ok(app.getWrapperApi().listBookableOptions("YGN", "NPT", today(), 1, false));
    }

    /** Holds one seat of the option and books it for a traveller through the wrapper API. */
    String book(BookableOptionRep option, String seatNo) throws IOException {
        ReservedSeatRep hold = new ReservedSeatRep();
        hold.subRouteId = option.subRouteId;
        // Seat ids are the trip id, a dot and the seat number, so holding a seat that is already
        // taken fails the test through ok.
        hold.reservedSeatIdList = Collections.singletonList(option.tripId + "." + seatNo);
        BookingInfoRep booking = new BookingInfoRep();
        booking.reservedSeatId = ok(app.getWrapperApi().reserveSeat(hold)).id;
        booking.primaryTraveller = new TravellerRep();
        booking.primaryTraveller.name = "Traveller " + seatNo;
        booking.primaryTraveller.primaryPhone = "0912345678";
        // The wrapper API's id is turned into a string to match ids read from screens and extras.
        return String.valueOf(ok(app.getWrapperApi().createBooking(booking)).id);
    }

    /**
     * Searches the view tree depth-first for a TextView whose whole text equals the given string,
     * and returns the first match in child order, or null. Children are searched only when root is
     * a ViewGroup, because the instanceof check is part of the loop condition.
     */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        // The null check comes first, so a click that started nothing fails with a readable
        // message rather than a NullPointerException.
        assertNotNull("nothing started, " + screen.getSimpleName() + " expected", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Eleven bookings: the first on the 20:00 bus, then ten on the 08:00 one; ids in booking order. */
    private List<String> elevenBookings() throws IOException {
        // Index 1 is the 20:00 bus and index 0 the 08:00 one. Booking the later bus first makes
        // booking order differ from departure order, which the sort check relies on.
        List<BookableOptionRep> options = todaysOptions();
        List<String> ids = new ArrayList<>();
        ids.add(book(options.get(1), "A1"));
        // Ten seats on the 08:00 bus, booked in order, become ids 1 to 10.
        for (String seat : "A1 A2 A3 B1 B2 B3 C1 C2 C3 D1".split(" ")) ids.add(book(options.get(0), seat));
        return ids;
    }

    @Test
    public void pinSignInStoresTheTokenAndEmailAndOpensTheDirectSalesHome() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.skipLoginButton).getVisibility());
        click(login, R.id.skipLoginButton);
        Intent request = nextStarted(login);
        assertOpens(DirectSalesPinRequestActivity.class, request);

        DirectSalesPinRequestActivity pinRequest = start(DirectSalesPinRequestActivity.class, request);
        type(pinRequest, R.id.email_edit_text, EMAIL);
        click(pinRequest, R.id.submitButton);
        Intent challenge = nextStarted(pinRequest);
        assertOpens(DirectSalesPinChallengeActivity.class, challenge);
        // The email and the PIN hash are passed to the challenge screen as extras.
        assertEquals(EMAIL, challenge.getStringExtra("INTENT_KEY_EMAIL"));
        assertNotNull(challenge.getStringExtra("INTENT_KEY_PIN_HASH"));

        DirectSalesPinChallengeActivity pin = start(DirectSalesPinChallengeActivity.class, challenge);
        // The PIN typed is the one the server issued for this email when the request screen
        // submitted it.
        type(pin, R.id.pin_edit_text, StubServer.lastPin(EMAIL));
        click(pin, R.id.submitButton);
        assertOpens(DirectSalesMainActivity.class, nextStarted(pin));
        // After a successful challenge the screen finishes itself, as well as opening the home
        // screen.
        assertTrue(pin.isFinishing());
        assertEquals(EMAIL, app.getDirectSalesUserEmail());
        ok(app.getWrapperApi().listLocations()); // the stored token is one the wrapper API takes
    }

    @Test
    public void pinSignInRefusesABadEmailAnEmptyPinAndAWrongPin() throws Exception {
        DirectSalesPinRequestActivity pinRequest = start(DirectSalesPinRequestActivity.class);
        // A malformed address starts no screen and shows an error toast.
        type(pinRequest, R.id.email_edit_text, "rider.example.com");
        click(pinRequest, R.id.submitButton);
        assertNull(nextStarted(pinRequest));
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());

        DirectSalesPinChallengeActivity pin = start(DirectSalesPinChallengeActivity.class,
                new Intent(app, DirectSalesPinChallengeActivity.class).putExtra("INTENT_KEY_EMAIL", EMAIL)
                        .putExtra("INTENT_KEY_PIN_HASH", pinHash(app, EMAIL)));
        // A PIN of only spaces counts as empty.
        type(pin, R.id.pin_edit_text, "  ");
        click(pin, R.id.submitButton);
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast()); // the screen's text for an empty PIN
        // Chooses a six-digit PIN that is sure to differ from the issued one: 111111 if the issued
        // PIN is 000000, and 000000 otherwise.
        type(pin, R.id.pin_edit_text, "000000".equals(StubServer.lastPin(EMAIL)) ? "111111" : "000000");
        click(pin, R.id.submitButton);
        assertEquals("PIN success: false", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(pin));
        // A refused PIN leaves no token stored.
        assertFalse(app.hasDirectSalesAuthToken());
    }

    @Test
    public void directSalesHomeButtonsOpenTheirScreens() throws Exception {
        // Signing in before the login screen starts is what makes the skip button go straight to
        // the home screen.
        directSalesSignedIn();
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.skipLoginButton);
        Intent home = nextStarted(login);
        assertOpens(DirectSalesMainActivity.class, home); // a held token skips the PIN screens

        DirectSalesMainActivity main = start(DirectSalesMainActivity.class, home);
        // Both invoice buttons are hidden on the direct-sales home screen.
        assertEquals(View.GONE, main.findViewById(R.id.viewOutstandingInvoicesButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewPaidInvoicesButton).getVisibility());
        int[] buttons = {R.id.searchBusButton, R.id.viewMyBookingsButton, R.id.viewContactButton, R.id.viewPhotosButton};
        Class<?>[] screens = {DirectSalesSearchTripActivity.class, DirectSalesMyBookingsActivity.class, HelpActivity.class, GalleryActivity.class};
        // Buttons and screens are paired by index, so the two arrays must keep the same length and
        // order; each click must start exactly its screen.
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertOpens(screens[i], nextStarted(main));
        }
        shadowOf(main).clickMenuItem(R.id.action_font_settings); // the screen answers false: menu() would refuse it
        assertOpens(SettingsActivity.class, nextStarted(main));
    }

    @Test
    public void bookingOpensThePaymentSelectionPageInACustomTab() throws Exception {
        directSalesSignedIn();
        DirectSalesSearchTripActivity search = start(DirectSalesSearchTripActivity.class);
        assertEquals("ရန်ကုန်", text(search, R.id.sourceName)); // the first two locations, named in Myanmar
        click(search, R.id.numberOfSeats);
        // Two seats are chosen, and the choice ends up in the operator config checked below.
        pick("2");
        click(search, R.id.searchButton);
        Intent results = nextStarted(search);
        assertOpens(DirectSalesTripResultsActivity.class, results);
        assertEquals("Naypyitaw", results.getStringExtra("INTENT_KEY_DESTINATION_NAME"));
        assertEquals(2, app.getOperatorConfig().getTicketCount());

        DirectSalesTripResultsActivity trips = start(DirectSalesTripResultsActivity.class, results);
        ListView options = (ListView) trips.findViewById(R.id.tripResultsListView);
        assertEquals(2, options.getAdapter().getCount());
        // Tapping the first row picks the 08:00 bus and stores that option on the app.
        options.performItemClick(null, 0, 0);
        Intent seats = nextStarted(trips);
        assertOpens(DirectSalesSeatAssignmentActivity.class, seats);
        assertEquals("101", app.getBookableOption().busNo); // the 08:00 bus comes first

        DirectSalesSeatAssignmentActivity seatMap = start(DirectSalesSeatAssignmentActivity.class, seats);
        View grid = seatMap.findViewById(R.id.seatsTableLayout);
        withText(grid, "A1").performClick();
        // With one seat chosen out of two, continue stays disabled.
        assertFalse(seatMap.findViewById(R.id.continue_button).isEnabled());
        withText(grid, "A2").performClick();
        withText(grid, "A3").performClick(); // a third seat is past the two asked for
        assertEquals("Selected: 2/2", text(seatMap, R.id.seat_selection_info));
        click(seatMap, R.id.continue_button);
        Intent traveller = nextStarted(seatMap);
        assertOpens(DirectSalesTravellerInfoActivity.class, traveller);
        // The seat numbers are compared as sets, so their order in the extra is not checked.
        assertEquals(new HashSet<>(Arrays.asList("A1", "A2")), new HashSet<>(traveller.getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS")));

        DirectSalesTravellerInfoActivity info = start(DirectSalesTravellerInfoActivity.class, traveller);
        type(info, R.id.primaryTravellerNameEditText, "Aung Aung");
        type(info, R.id.phoneEditText, "0912345678");
        click(info, R.id.travellerGroupTypeBoard);
        pick("Mixed");
        click(info, R.id.submitReservation);
        Intent payment = nextStarted(info);
        assertOpens(DirectSalesPaymentMethodActivity.class, payment);

        DirectSalesPaymentMethodActivity pay = start(DirectSalesPaymentMethodActivity.class, payment);
        // The payment screen starts the custom-tab intent as soon as it is set up, with no click.
        Intent tab = nextStarted(pay);
        long id = payment.getLongExtra("BOOKING_ATTEMPT_ID", 0);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The page address is built from the booking attempt id and the integrity hash carried by
        // the payment intent.
        assertEquals("http://localhost:18080/wrapper/web/paymentselection/" + id + "?integrity="
                + payment.getStringExtra("INTENT_KEY_BOOKING_INTEGRITY_HASH"), tab.getDataString());
        // The page at that address answers 200.
        assertEquals(200, ((HttpURLConnection) new URL(tab.getDataString()).openConnection()).getResponseCode());
        // The first booking by booking date must be the one this flow created, with its two
        // tickets and traveller.
        BookingInfoRep booked = ok(app.getWrapperApi().listBookings(0, 10, "bookingdate")).bookingInfoRepList.get(0);
        assertEquals(String.valueOf(id), booked.id);
        assertEquals(2, (int) booked.numberOfTicket);
        assertEquals("Aung Aung", booked.primaryTraveller.name);
    }

    @Test
    public void myBookingsListLoadMoreSortAndExport() throws Exception {
        directSalesSignedIn();
        List<String> ids = elevenBookings();
        DirectSalesMyBookingsActivity screen = start(DirectSalesMyBookingsActivity.class);
        List<String> listed = bookingIds(screen);
        assertEquals(11, listed.size()); // ten and "load more"
        assertEquals(ids.get(10), listed.get(0)); // newest booking first
        // Tapping row 10, the load-more row, loads the next page. The oldest booking then takes
        // row 10, and the list stays 11 rows long.
        tapRow(screen, R.id.myBookingListView, 10);
        assertEquals(ids.get(0), bookingIds(screen).get(10));
        assertEquals(11, bookingIds(screen).size());

        // The export runs through the menu helper shared with the agent screens.
        menu(screen, R.id.action_export);
        assertEquals(12, exported(screen).getRows()); // a header and eleven bookings

        // Sorting by departure reloads from the first page. The 08:00 bus's ten bookings fill that
        // page, earliest booked first, so row 10 is the load-more row again.
        menu(screen, R.id.action_sort);
        pick("By Departure Date");
        listed = bookingIds(screen);
        assertEquals(ids.get(1), listed.get(0)); // the 08:00 bus, first booked first
        assertEquals("LoadMoreItem", listed.get(10)); // reloaded from the first page
    }

    @Test
    public void bookingDetailsShowTheBookingAndShareAnImage() throws Exception {
        directSalesSignedIn();
        // One seat, A1, on the 08:00 bus.
        String id = book(todaysOptions().get(0), "A1");
        DirectSalesMyBookingsActivity list = start(DirectSalesMyBookingsActivity.class);
        tapRow(list, R.id.myBookingListView, 0);
        Intent details = nextStarted(list);
        assertOpens(DirectSalesBookingDetailsActivity.class, details);
        assertEquals(id, details.getStringExtra("BOOKING_ID"));

        DirectSalesBookingDetailsActivity screen = start(DirectSalesBookingDetailsActivity.class, details);
        // The reference is shown as BK followed by the booking id.
        assertEquals("Booking Ref# BK" + id, text(screen, R.id.bookingRefNumber));
        assertEquals("Traveller A1", text(screen, R.id.traveller));
        assertEquals("A1 (Window)", text(screen, R.id.seatDescription));
        assertEquals("101", text(screen, R.id.busNo));
        // Sharing goes through a chooser wrapping a VIEW intent for a PNG served by the app's file
        // provider, and the file's size is checked against the laid-out panel.
        menu(screen, R.id.action_print);
        Intent chooser = nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.ixdadex.busapp.yeaunglan.fileprovider", view.getData().getAuthority());
        assertEquals("image/png", view.getType());
        assertLaidOutForPrint(screen, new File(new File(screen.getCacheDir(), "images"), view.getData().getLastPathSegment()));
    }

    @Test
    public void inEnglishTheDetailsNameTheBookedStopsAndTheBoardingTime() throws Exception {
        directSalesSignedIn();
        // Books seat A1 on today's first Naypyitaw-to-Mandalay option, then reads it back from the
        // list, so the booking holds the server's trip data.
        book(ok(app.getWrapperApi().listBookableOptions("NPT", "MDY", today(), 1, false)).get(0), "A1");
        BookingInfoRep booking = ok(app.getWrapperApi().listBookings(0, 10, "bookingdate")).bookingInfoRepList.get(0);
        app.setBookingInfo(booking);
        app.setLocale(Locale.ENGLISH);
        DirectSalesBookingDetailsActivity screen = start(DirectSalesBookingDetailsActivity.class);
        assertNaypyitawToMandalayInEnglish(screen, booking);
    }

    @Test
    public void anExpiredTokenSendsTheUserToSignIn() throws Exception {
        // A token the server refuses makes the bookings screen send the user to login, finish
        // itself and clear the token.
        app.setDirectSalesAuthToken("expired-token");
        DirectSalesMyBookingsActivity bookings = start(DirectSalesMyBookingsActivity.class);
        assertOpens(LoginActivity.class, nextStarted(bookings));
        assertTrue(bookings.isFinishing());
        assertFalse(app.hasDirectSalesAuthToken());

        // The token is set again because the first screen cleared it; the search screen reacts to
        // a refused token in the same way.
        app.setDirectSalesAuthToken("expired-token");
        DirectSalesSearchTripActivity search = start(DirectSalesSearchTripActivity.class);
        assertOpens(LoginActivity.class, nextStarted(search));
        assertFalse(app.hasDirectSalesAuthToken());
    }
}
