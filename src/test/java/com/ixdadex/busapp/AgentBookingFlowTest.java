/*
 * Follows the signed-in agent from the home menu through search, trip results and the seat map.
 * Each test starts a screen, taps it and checks the intent it starts next. The helpers chain these
 * steps: search builds the results intent, pickTrip turns that into a seat-map intent, and
 * reserveSeats turns that into a traveller-form intent. The search screen stores its choice as the
 * app's OperatorConfig, and trip results read it from there. A tap inside a screen's own list or
 * dialog is followed by idle() before the next check.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixdadex.busapp.data.OperatorConfig;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agent's way from the home menu through search, trip results and seats (jobs 2-5). */
public class AgentBookingFlowTest extends AppTestBase {
    /**
     * The display names the search screen shows for the three stub locations. Tests compare them
     * with the on-screen text and the dialog items.
     */
    static final String YANGON = "ရန်ကုန်", NAYPYITAW = "နေပြည်တော်", MANDALAY = "မန္တလေး";

    @Before
    public void signIn() {
        // Runs before every test, so each test begins signed in as the agent.
        signedIn();
    }

    static String day(Date date) {
        // Formatted in English, so the digits are Latin no matter which locale the app is using.
        // This lets a date be compared with the stored travel date and with trip ids.
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(date);
    }

    /** An amount as the screens group it, in the default locale's digits (Myanmar unless changed). */
    static String amount(double value) {
        // No decimals are kept. For example, 24000 gives "24,000" with Latin digits.
        return new DecimalFormat("###,###").format(value);
    }

    /** Sets the open date picker to the given day and presses OK. */
    static void pickDate(Calendar day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<CharSequence> dialogItems() {
        // Reads the item labels of the most recent list dialog, such as a location or seat-count
        // picker, so a test can check what was offered before it picks.
        return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    /** Today's search from the default Yangon to Naypyitaw for this many seats: the results screen it opens. */
    static Intent search(String seats) {
        SearchTripActivity search = start(SearchTripActivity.class);
        click(search, R.id.numberOfSeats);
        // The seat count is picked by its label, so it is passed as a string.
        pick(seats);
        click(search, R.id.searchButton);
        return nextStarted(search);
    }

    /** Picks the trip at this position of today's results: the seat map it opens. */
    static Intent pickTrip(String seats, int position) {
        TripResultsActivity results = start(TripResultsActivity.class, search(seats));
        // performItemClick runs the list's item click handler and returns false if the list has no
        // listener. Position 0 is the morning trip.
        assertTrue(shadowOf((ListView) results.findViewById(R.id.tripResultsListView)).performItemClick(position));
        idle();
        return nextStarted(results);
    }

    /** The seat button at this row and column of the grid (0-based; column 2 is the VIP bus's aisle). */
    static Button seat(Activity map, int row, int column) {
        // Row r of the table is letter r counted from A. Column 2 is an invisible aisle, so the
        // columns after it are numbered one lower.
        TableRow tableRow = (TableRow) ((TableLayout) map.findViewById(R.id.seatsTableLayout)).getChildAt(row);
        return (Button) tableRow.getChildAt(column);
    }

    /** Reserves the first seats of the first row on the morning VIP bus: the traveller form it opens. */
    static Intent reserveSeats(int count) {
        SeatAssignmentActivity map = start(SeatAssignmentActivity.class, pickTrip("" + count, 0));
        // Takes columns 0 to count - 1 of the first row, and the search asks for the same number
        // of seats.
        for (int column = 0; column < count; column++) {
            assertTrue(seat(map, 0, column).performClick());
        }
        click(map, R.id.continue_button);
        return nextStarted(map);
    }

    @Test
    public void homeMenuOpensEachScreenAndTheLanguageSettings() {
        MainActivity home = start(MainActivity.class);
        int[] buttons = {R.id.searchBusButton, R.id.viewMyBookingsButton, R.id.viewOutstandingInvoicesButton,
                R.id.viewPaidInvoicesButton, R.id.viewContactButton, R.id.viewPhotosButton};
        Class<?>[] screens = {SearchTripActivity.class, MyBookingsActivity.class, OutstandingBookingsActivity.class,
                InvoicesActivity.class, HelpActivity.class, GalleryActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // isShown is true only if the view and all its parents are visible. This checks that
            // the invoice buttons really are shown for the agent.
            assertTrue(home.findViewById(buttons[i]).isShown()); // the agent sees the invoice buttons too
            click(home, buttons[i]);
            // nextStarted takes the intent this tap started, so each button is matched with
            // exactly one screen.
            assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
        }
        shadowOf(home).clickMenuItem(R.id.action_font_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void homeMenuRecreatesAfterALanguageChange() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity shown = controller.get();
        controller.pause();
        // Changes the locale while the screen is paused, as happens when the user returns from the
        // settings screen.
        app.setLocale(Locale.ENGLISH);
        controller.resume();
        // The recreate happens after resume, so the looper is run for a moment before checking for
        // a new instance.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        // A different activity object proves the screen was recreated rather than simply resumed.
        assertNotSame(shown, controller.get());
    }

    @Test
    public void searchOffersTheServerLocationsAndStoresTheChoice() {
        SearchTripActivity search = start(SearchTripActivity.class);
        assertEquals(YANGON, text(search, R.id.sourceName));
        assertEquals(NAYPYITAW, text(search, R.id.destinationName));

        click(search, R.id.sourceBoard);
        pick(NAYPYITAW);
        // Picking Naypyitaw as the source, while it is also the destination, makes Yangon the
        // destination, so the two ends are swapped.
        assertEquals(YANGON, text(search, R.id.destinationName));
        click(search, R.id.destinationBoard);
        // The destination picker leaves out the current source.
        assertFalse(dialogItems().contains(NAYPYITAW));
        pick(MANDALAY);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        click(search, R.id.dateMonthDay);
        pickDate(tomorrow);
        click(search, R.id.numberOfSeats);
        // The picker offers one to nine seats.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9"), dialogItems());
        pick("3");
        click(search, R.id.travellerType);
        pick(app.getString(R.string.label_traveller_foreigner));
        click(search, R.id.searchButton);

        Intent next = nextStarted(search);
        assertEquals(TripResultsActivity.class.getName(), next.getComponent().getClassName());
        // The extras carry the English location names, while the config stores the location ids.
        assertEquals("Naypyitaw", next.getStringExtra("INTENT_KEY_SOURCE_NAME"));
        assertEquals("Mandalay", next.getStringExtra("INTENT_KEY_DESTINATION_NAME"));
        OperatorConfig config = app.getOperatorConfig();
        assertEquals("NPT", config.getSourceId());
        assertEquals("MDY", config.getDestinationId());
        // Compared as yyyyMMdd strings, so only the day counts and the time of day is ignored.
        assertEquals(day(tomorrow.getTime()), day(config.getTravelDate()));
        assertEquals(3, config.getTicketCount());
        assertTrue(config.isForeign());
    }

    @Test
    public void tripResultsListByDepartureAndAPickOpensTheSeatMap() {
        TripResultsActivity results = start(TripResultsActivity.class, search("2"));
        ListView list = (ListView) results.findViewById(R.id.tripResultsListView);
        assertEquals(2, list.getAdapter().getCount());
        // Each row is a map of display strings. The morning trip is listed before the night trip.
        Map<?, ?> morning = (Map<?, ?>) list.getAdapter().getItem(0), night = (Map<?, ?>) list.getAdapter().getItem(1);
        assertTrue(morning.get("name").toString().startsWith("8:00 AM (Morning)"));
        assertTrue(night.get("name").toString().startsWith("8:00 PM (Night)"));
        assertEquals(amount(24000), night.get("price_amount"));
        // Two tickets at 12,000 each make the 24,000 total shown above.
        assertEquals(amount(12000) + " per ticket x 2", night.get("per_ticket"));

        assertTrue(shadowOf(list).performItemClick(1));
        idle();
        Intent next = nextStarted(results);
        // The trip id ends in today's date. The subroute id adds the source and destination ids to
        // it.
        String tripId = "S2." + day(new Date());
        assertEquals(SeatAssignmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tripId, next.getStringExtra("INTENT_TRIP_ID"));
        assertEquals(tripId + ".YGN.NPT", next.getStringExtra("INTENT_SUBROUTE_ID"));
        assertEquals(2, next.getIntExtra("INTENT_NUMBER_OF_TICKETS", 0));
        // Picking a trip also stores it on the application as the bookable option.
        assertEquals(tripId, app.getBookableOption().tripId);
    }

    @Test
    public void noTripFoundUntilAnotherDateIsPicked() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Yesterday has no trips in the stub data, so the results screen opens with its no-trip
        // message.
        app.setOperatorConfig(new OperatorConfig("YGN", "NPT", yesterday.getTime(), 1, false));
        TripResultsActivity results = start(TripResultsActivity.class);
        assertEquals(app.getString(R.string.label_no_trip_found), text(results, R.id.statusMessage));

        // Tapping the message opens a date picker. A new date reruns the search, which hides the
        // message and lists the two trips.
        click(results, R.id.statusMessage);
        pickDate(Calendar.getInstance());
        assertEquals(View.GONE, results.findViewById(R.id.statusMessageLayout).getVisibility());
        assertEquals(2, ((ListView) results.findViewById(R.id.tripResultsListView)).getAdapter().getCount());
    }

    @Test
    public void seatMapTakesExactlyTheSeatsAskedForAndReservesThem() {
        SeatAssignmentActivity map = start(SeatAssignmentActivity.class, pickTrip("2", 0));
        View next = map.findViewById(R.id.continue_button);
        assertEquals("A1", seat(map, 0, 0).getText().toString());
        // The aisle button stays in the grid to keep the columns lined up, but it is invisible.
        assertEquals(View.INVISIBLE, seat(map, 0, 2).getVisibility());
        // In row 6, column 3 is labelled G3 because the aisle column is not counted.
        assertEquals("G3", seat(map, 6, 3).getText().toString());

        seat(map, 0, 0).performClick();
        seat(map, 0, 1).performClick();
        // With two of two seats taken, a third tap is refused, so A3 stays unselected.
        seat(map, 0, 3).performClick();
        assertEquals("Selected: 2/2", text(map, R.id.seat_selection_info));
        seat(map, 0, 1).performClick();
        // Dropping A2 leaves one of two, which disables continue. Taking A3 brings it back to two
        // of two and enables it.
        assertFalse(next.isEnabled());
        seat(map, 0, 3).performClick();
        assertTrue(next.isEnabled());

        click(map, R.id.continue_button);
        Intent info = nextStarted(map);
        assertEquals(TravellerInfoActivity.class.getName(), info.getComponent().getClassName());
        assertNotNull(info.getStringExtra("SEATS_RESERVATION_ID"));
        List<String> seats = info.getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS");
        // The order of the seat list is not fixed, so it is sorted before comparing.
        Collections.sort(seats);
        assertEquals(Arrays.asList("A1", "A3"), seats);
    }

    @Test
    public void aSeatHeldByAnotherAgentExplainsItself() throws Exception {
        Intent seats = pickTrip("1", 0);
        CredentialsRep agent2 = new CredentialsRep();
        agent2.username = "agent2@example.com";
        agent2.password = "secret2";
        // Signs in as a second agent through the API, so the hold below belongs to another user.
        app.setAuthToken(app.getBookingApi().authenticate(agent2).execute().body().authenticationToken);
        ReservedSeatRep hold = new ReservedSeatRep();
        hold.subRouteId = seats.getStringExtra("INTENT_SUBROUTE_ID");
        // A seat id is the trip id followed by the seat label, here A1.
        hold.reservedSeatIdList = Collections.singletonList(seats.getStringExtra("INTENT_TRIP_ID") + ".A1");
        assertTrue(app.getBookingApi().reserveSeat(hold).execute().isSuccessful());
        // Drops the second agent's token, so the seat map runs as the signed-in agent again.
        app.clearAuthToken();

        SeatAssignmentActivity map = start(SeatAssignmentActivity.class, seats);
        assertTrue(seat(map, 0, 0).performClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Temporarily Hold", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("being viewed by another user"));
        // The held seat is not selected, so the count stays at zero of one.
        assertEquals("Selected: 0/1", text(map, R.id.seat_selection_info));
    }
}
