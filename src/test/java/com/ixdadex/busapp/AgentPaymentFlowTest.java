/*
 * Drives the agent's screens under Robolectric from the traveller form, through payment, to the
 * booking details, and checks each screen against what the booking API holds afterwards. The
 * helpers chain together. form fills a traveller form for some number of seats and leaves its
 * group dialog open. submit picks a group and returns the intent for the payment screen. payment
 * starts that screen. payFromAccount confirms the payment and returns the intent for the details
 * screen. Each helper returns the next screen's intent rather than a started activity, so a test
 * can read its extras before starting it. Server-side results are read back through onServer with
 * the app's own booking API.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BookingStatus;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.rest.models.PaymentInfoType;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.ixdadex.busapp.AgentBookingFlowTest.NAYPYITAW;
import static com.ixdadex.busapp.AgentBookingFlowTest.YANGON;
import static com.ixdadex.busapp.AgentBookingFlowTest.amount;
import static com.ixdadex.busapp.AgentBookingFlowTest.dialogItems;
import static com.ixdadex.busapp.AgentBookingFlowTest.reserveSeats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agent's way from the traveller form through payment to the booking details (jobs 6-8). */
public class AgentPaymentFlowTest extends AppTestBase {
    @Before
    public void signIn() {
        signedIn();
    }

    private static void type(TravellerInfoActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The traveller form for the first seats of the morning bus to Naypyitaw: name and phone typed, group choices open. */
    private static TravellerInfoActivity form(int seats) {
        TravellerInfoActivity form = start(TravellerInfoActivity.class, reserveSeats(seats));
        type(form, R.id.primaryTravellerNameEditText, "Aung Aung");
        type(form, R.id.phoneEditText, "09123456");
        // This click comes after both fields are filled, so the group choice dialog is left open
        // as the latest alert dialog, which is the one pick and dialogItems read.
        click(form, R.id.travellerGroupTypeBoard);
        return form;
    }

    /** Picks the group and submits the form: the payment screen it opens. */
    private static Intent submit(TravellerInfoActivity form, String group) {
        // pick acts on the latest alert dialog, so it finds the group only while the dialog that
        // form opened is still the newest one.
        pick(group);
        click(form, R.id.submitReservation);
        // Returns the intent the submit started, not a running screen; it is null if the click
        // started nothing.
        return nextStarted(form);
    }

    private PaymentMethodActivity payment() {
        // One seat and the male group form the fixed path that the payment tests share.
        return start(PaymentMethodActivity.class, submit(form(1), app.getString(R.string.label_male)));
    }

    /** Pays from the account and confirms: the booking details it opens. */
    private static Intent payFromAccount(PaymentMethodActivity pay) {
        click(pay, R.id.paylater);
        // After the click, the confirmation is the latest dialog. Its positive button sends the
        // account payment, and idle runs the queued main-looper work before the next started
        // intent is read.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return nextStarted(pay);
    }

    private BookingInfoRep onServer(String bookingId) throws Exception {
        // Reads the booking synchronously through the same API the app uses, so the assertions see
        // the server's current state.
        return app.getBookingApi().getBooking(bookingId).execute().body();
    }

    @Test
    public void travellerFormNeedsANameOf3To69APhoneOf6To49AndAGroup() {
        TravellerInfoActivity form = form(1);
        View submit = form.findViewById(R.id.submitReservation);
        // The name and phone are valid but no group is picked yet, so submit stays disabled;
        // picking a group is what enables it.
        assertFalse(submit.isEnabled());
        // One seat offers only the two single-person groups; with two seats the list has three
        // choices (see submitCreatesTheBookingAndOpensPayment).
        assertEquals(Arrays.asList(app.getString(R.string.label_male), app.getString(R.string.label_female)), dialogItems());
        pick(app.getString(R.string.label_female));
        assertTrue(submit.isEnabled());

        // These strings sit exactly at the upper limits: 69 characters for the name and 49 digits
        // for the phone.
        String name69 = TextUtils.join("", Collections.nCopies(69, "n")), phone49 = TextUtils.join("", Collections.nCopies(49, "9"));
        // Each row is typed over the previous value and checked at once: 2 characters are
        // rejected, 69 accepted, 70 rejected and 3 accepted. Ending on a valid name keeps the name
        // valid while the phone rows below run.
        Object[][] names = {{"ab", false}, {name69, true}, {name69 + "n", false}, {"abc", true}};
        for (Object[] name : names) {
            type(form, R.id.primaryTravellerNameEditText, (String) name[0]);
            assertEquals(name[0] + " as name", name[1], submit.isEnabled());
        }
        // The phone follows the same pattern: 5 digits are rejected, 49 accepted, 50 rejected and
        // 6 accepted, ending on a valid value.
        Object[][] phones = {{"12345", false}, {phone49, true}, {phone49 + "9", false}, {"123456", true}};
        for (Object[] phone : phones) {
            type(form, R.id.phoneEditText, (String) phone[0]);
            assertEquals(phone[0] + " as phone", phone[1], submit.isEnabled());
        }
    }

    @Test
    public void aFailedSubmitLetsTheUserSubmitAgain() throws Exception {
        TravellerInfoActivity form = form(1);
        pick(app.getString(R.string.label_male));
        // The form's own seat hold is booked through the API before the form submits, so the
        // form's create-booking call meets a reservation that is already used and fails.
        BookingInfoRep meanwhile = new BookingInfoRep(); // the same hold, booked from elsewhere first
        // The hold id is read from the form's intent extra, so this API booking uses exactly the
        // form's reservation.
        meanwhile.reservedSeatId = form.getIntent().getStringExtra("SEATS_RESERVATION_ID");
        meanwhile.primaryTraveller = new TravellerRep();
        meanwhile.primaryTraveller.name = "Aung Aung";
        meanwhile.primaryTraveller.primaryPhone = "09123456";
        assertTrue(app.getBookingApi().createBooking(meanwhile).execute().isSuccessful());

        click(form, R.id.submitReservation);
        // The failure shows an error dialog, and the submit button is enabled again so the user
        // can retry.
        assertEquals("Traveller Info Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(form.findViewById(R.id.submitReservation).isEnabled());
    }

    @Test
    public void submitCreatesTheBookingAndOpensPayment() throws Exception {
        TravellerInfoActivity form = form(2);
        // Two seats offer three group choices instead of the two offered for one seat.
        assertEquals(Arrays.asList(app.getString(R.string.label_male_only), app.getString(R.string.label_female_only),
                app.getString(R.string.label_coed)), dialogItems());
        Intent next = submit(form, app.getString(R.string.label_coed));
        assertEquals(PaymentMethodActivity.class.getName(), next.getComponent().getClassName());
        // The amount for two seats is 24000, twice the 12000 single-seat total that the details
        // screen shows.
        assertEquals(24000, next.getDoubleExtra("BOOKING_AMOUNT", 0), 0);
        BookingInfoRep booking = onServer(next.getStringExtra("BOOKING_ID"));
        // The booking exists but is not paid yet, so its status is processing.
        assertEquals(BookingStatus.PROCESSING, booking.bookingStatus);
        assertEquals("Aung Aung", booking.primaryTraveller.name);
        // The mixed label is sent as the MIXED group type.
        assertEquals(TravellerGroupType.MIXED, booking.primaryTraveller.travellerGroupType);
        assertEquals(2, booking.ticketRepList.size());
    }

    @Test
    public void payFromAccountShowsTheBalanceAndConfirmsByCredit() throws Exception {
        PaymentMethodActivity pay = payment();
        // The button shows the account's balance of 300000, formatted by amount, and the
        // confirmation message repeats the same figure.
        assertEquals(app.getString(R.string.label_pay_from_account, amount(300000)), text(pay, R.id.paylater));
        click(pay, R.id.paylater);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.label_confirm_pay_from_account, amount(300000)),
                ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent next = nextStarted(pay);
        assertEquals(BookingDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("INTENT_KEY_SHOW_CONFIRMATION", false));
        assertEquals(BookingStatus.CONFIRMED, onServer(next.getStringExtra("BOOKING_ID")).bookingStatus);
        // After one paid seat the agent's used amount is 11400, the net amount: the 12000 total
        // less the 600 commission shown on the details screen.
        assertEquals(11400, app.getBookingApi().getAgent(AGENT_ID).execute().body().usedAmount.amount, 0);
    }

    @Test
    public void directDebitOpensTheReviewPageInACustomTab() {
        PaymentMethodActivity pay = payment();
        // The direct-debit button starts a VIEW intent at the payment review page carrying a
        // token, pinned to a browser package, rather than a screen of the app.
        click(pay, R.id.debit2);
        Intent tab = nextStarted(pay);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.getDataString(), tab.getDataString().startsWith("http://localhost:18080/payment/reviewbooking?token="));
        assertEquals("com.android.chrome", tab.getPackage());
    }

    @Test
    public void confirmedBookingShowsItsDetailsAndPrintsThroughTheFileProvider() {
        // Runs the whole one-seat flow and pays from the account, so the details screen opens on a
        // confirmed booking.
        Intent paid = payFromAccount(payment());
        BookingDetailsActivity details = start(BookingDetailsActivity.class, paid);
        // A QR code image is drawn for the booking.
        assertNotNull(((ImageView) details.findViewById(R.id.qrCodeImageView)).getDrawable());
        assertEquals("CONFIRMED", text(details, R.id.bookingStatus));
        assertEquals("The booking is confirmed.", text(details, R.id.statusMessage));
        assertEquals("ရန်ကုန်-မန္တလေး", text(details, R.id.bookingRoute));
        assertEquals(YANGON, text(details, R.id.bookingSource));
        assertEquals(NAYPYITAW, text(details, R.id.bookingDestination));
        BookableOptionRep trip = app.getBookableOption();
        SimpleDateFormat time = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);
        // Times come from the trip the app holds and use English month names, so the check follows
        // whatever schedule the day's option has.
        assertEquals(time.format(trip.scheduleRep.subRouteDepartureDateTime), text(details, R.id.departureTime));
        assertEquals(time.format(trip.scheduleRep.arrivalDateTime), text(details, R.id.arrivalTime));
        assertEquals("Aung Aung", text(details, R.id.traveller));
        assertEquals("09123456", text(details, R.id.contactNumber));
        // Here the total of 12000 equals the net of 11400 plus the commission of 600; each figure
        // is formatted by amount and given the currency suffix.
        assertEquals(amount(12000) + " MMK", text(details, R.id.totalAmount));
        assertEquals(amount(11400) + " MMK", text(details, R.id.netAmount));
        assertEquals(amount(600) + " MMK", text(details, R.id.commissionAmount));
        assertEquals("A1 (Window)", text(details, R.id.seatDescription));

        // Printing goes through a chooser whose inner intent carries a content URI from the app's
        // file provider. The URI's last path segment names the image written under the cache's
        // images directory, and that image's size is checked against the laid-out panel.
        shadowOf(details).clickMenuItem(R.id.action_print);
        Intent chooser = nextStarted(details);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content", image.getScheme());
        assertEquals("com.ixdadex.busapp.yeaunglan.fileprovider", image.getAuthority());
        assertLaidOutForPrint(details, new File(new File(app.getCacheDir(), "images"), image.getLastPathSegment()));
    }

    @Test
    public void inEnglishTheDetailsNameTheBookedStopsAndTheBoardingTime() throws Exception {
        BookingFixtures fixtures = new BookingFixtures(app);
        fixtures.source = "NPT"; // boards the Yangon-Mandalay bus on its way
        fixtures.destination = "MDY";
        // confirmed pays from the agent's account. Storing the result on the app and then starting
        // without an intent makes it the booking the screen opens on.
        BookingInfoRep booking = fixtures.confirmed(1);
        app.setBookingInfo(booking);
        // The locale is set before the screen starts, so names and times come out in English.
        app.setLocale(Locale.ENGLISH);
        BookingDetailsActivity details = start(BookingDetailsActivity.class);
        assertNaypyitawToMandalayInEnglish(details, booking);
    }

    @Test
    public void aProcessingBookingIsFetchedAgainWithoutHoldingUpTheScreen() throws Exception {
        // Submitting leaves the new, unpaid booking stored on the app, and the details screen
        // opens on it.
        submit(form(1), app.getString(R.string.label_male));
        BookingInfoRep stored = app.getBookingInfo();
        CreditPaymentInfoRep payment = new CreditPaymentInfoRep(); // paid while the details open
        payment.bookingId = stored.id;
        payment.paymentInfoType = PaymentInfoType.PAY_LATER;
        // The booking is paid directly through the API, so a fresh fetch returns it confirmed
        // while the stored copy still says processing.
        assertTrue(app.getBookingApi().createCreditPayment(payment).execute().isSuccessful());
        CountDownLatch shown = new CountDownLatch(1);
        // From here each async task runs on its own thread, which waits on the latch for at most 2
        // seconds before running. The screen therefore finishes setup and shows the stored booking
        // before any fetch result exists. The override stays in place until the base class resets
        // the executor after the test.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                shown.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            task.run();
        }).start());

        ActivityController<BookingDetailsActivity> details = Robolectric.buildActivity(BookingDetailsActivity.class).setup();
        assertEquals(app.getString(R.string.label_booking_unconfirmed_warning) + " " + stored.bookingReferenceNumber,
                text(details.get(), R.id.messageTextView)); // shown while the booking is fetched
        // Releasing the latch lets the held fetch run.
        shown.countDown();
        // Polls for up to 500 rounds of 10 ms, about 5 seconds. Each round idles the main looper
        // so that the result posted from the worker thread is applied. The status view appears
        // only once the confirmed booking is shown.
        for (int i = 0; i < 500 && details.get().findViewById(R.id.bookingStatus) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("CONFIRMED", text(details.get(), R.id.bookingStatus));
    }

    @Test
    public void anUnpaidBookingShowsTheUnconfirmedMessage() {
        // The booking is stored unpaid, so the details screen shows the unconfirmed warning
        // followed by the booking reference.
        submit(form(1), app.getString(R.string.label_male));
        BookingDetailsActivity details = start(BookingDetailsActivity.class);
        assertEquals(app.getString(R.string.label_booking_unconfirmed_warning) + " " + app.getBookingInfo().bookingReferenceNumber,
                text(details, R.id.messageTextView));
    }
}
