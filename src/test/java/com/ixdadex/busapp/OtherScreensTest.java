/*
 * Covers the screens reached outside the main booking flow: help, settings, the photo gallery and
 * viewer, payment submission, booking confirmation and the bank web page. Tests start each
 * activity from AppTestBase against the stub server, read views by id, and follow navigation
 * through nextStarted, borrowing menu and row from AgentAccountScreensTest. Several screens share
 * an options menu, which assertMenuChangesPasswordAndLogsOut checks in one place. It is called
 * after a screen's other checks because log-out finishes the screen and clears the token. The web
 * view test installs a shadow that records postUrl so the posted form can be inspected.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ixdadex.busapp.models.Photo;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.stubs.StubServer;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import static com.ixdadex.busapp.AgentAccountScreensTest.menu;
import static com.ixdadex.busapp.AgentAccountScreensTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-17: help, settings, photos, and the screens only an intent opens. */
public class OtherScreensTest extends AppTestBase {
    /**
     * Class name of the activity the given screen launched most recently; if nothing was launched
     * nextStarted gives null and this throws a NullPointerException.
     */
    static String startedClass(android.app.Activity activity) {
        return nextStarted(activity).getComponent().getClassName();
    }

    /** The shared menu opens the password change, and log-out clears the token and opens sign-in. */
    void assertMenuChangesPasswordAndLogsOut(android.app.Activity activity) {
        // Each menu action is checked right after it fires, because startedClass only reads the
        // latest started intent.
        menu(activity, R.id.action_change_password);
        assertEquals(ChangePasswordActivity.class.getName(), startedClass(activity));
        menu(activity, R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), startedClass(activity));
        assertTrue(activity.isFinishing());
        assertFalse(app.hasAuthToken());
    }

    @Test
    public void helpShowsTheTextAndOffersChangePasswordAndLogOut() {
        signedIn();
        // The token is set by hand so the log-out check at the end can see it cleared.
        app.setAuthToken("token");
        HelpActivity activity = start(HelpActivity.class);
        String plain = text(activity, R.id.helpContentTextView);
        // The shown text is passed as the assertion message so a failure prints what the help view
        // actually held.
        assertTrue(plain, plain.startsWith("Help") && plain.contains("Search a trip, pick your seats"));

        assertMenuChangesPasswordAndLogsOut(activity);
    }

    @Test
    public void settingsSaveTheLanguageAndZawgyiFontOnTheApplication() {
        SettingsActivity activity = start(SettingsActivity.class);
        CheckBox font = (CheckBox) activity.findViewById(R.id.userSystemFontCheckBox);
        assertEquals("Myanmar (Unicode)", text(activity, R.id.localeTextView)); // the default my_MM
        assertEquals(View.GONE, font.getVisibility());

        // Tapping the locale label opens a chooser dialog, and its three items are read from the
        // latest AlertDialog.
        click(activity, R.id.localeTextView);
        assertEquals(Arrays.asList("English", "Myanmar (Unicode)", "Myanmar (Zawgyi)"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // pick selects a dialog item by its label; choosing Zawgyi is what reveals the system-font
        // checkbox.
        pick("Myanmar (Zawgyi)");
        assertEquals(View.VISIBLE, font.getVisibility());
        font.setChecked(true);
        assertEquals(new Locale("my", "MM"), app.getLocale()); // nothing saved before Save
        click(activity, R.id.saveSettingsButton);
        // Myanmar (Zawgyi) is stored as the locale en_ZA, the same locale DisplayRulesTest treats
        // as the Zawgyi language.
        assertEquals(new Locale("en", "ZA"), app.getLocale());
        assertTrue(app.isUseSystemZawgyiFont());
        assertTrue(activity.isFinishing());
        assertEquals("Language is changed", ShadowToast.getTextOfLatestToast());

        // A second start reads the saved choice back from the application, so en_ZA shows as
        // Zawgyi and the box stays ticked.
        activity = start(SettingsActivity.class);
        assertEquals("Myanmar (Zawgyi)", text(activity, R.id.localeTextView));
        assertTrue(((CheckBox) activity.findViewById(R.id.userSystemFontCheckBox)).isChecked());
        click(activity, R.id.localeTextView);
        pick("English");
        assertEquals(View.GONE, activity.findViewById(R.id.userSystemFontCheckBox).getVisibility());
        click(activity, R.id.saveSettingsButton);
        // English saves as plain en, with no country.
        assertEquals(new Locale("en"), app.getLocale());
    }

    @Test
    public void settingsLabelOtherCountriesEnglish() {
        // A locale outside Myanmar is labelled English, while en_MM shows as Myanmar (Unicode)
        // even though its language is English.
        app.setLocale(new Locale("fr", "FR"));
        assertEquals("English", text(start(SettingsActivity.class), R.id.localeTextView));
        app.setLocale(new Locale("en", "MM"));
        assertEquals("Myanmar (Unicode)", text(start(SettingsActivity.class), R.id.localeTextView));
    }

    /** Waits for Glide, whose photo host is unreachable here, to settle on a drawable. */
    static Drawable settled(ImageView view) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep and an idle each round, about five seconds at
        // most, and returns null if no drawable was set by then.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return view.getDrawable();
    }

    @Test
    public void galleryShowsPlaceholdersInTwoColumnsAndATapOpensThePhoto() throws Exception {
        app.setAuthToken("token");
        GalleryActivity gallery = start(GalleryActivity.class);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.imagesRecyclerView);
        // The grid has two columns and one cell per sample photo.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(Photo.getSamplePhotos().length, grid.getAdapter().getItemCount());
        // row gives the laid-out cell at position 1, the second sample photo, so the intent extra
        // below is compared with index 1.
        View cell = row(grid, 1);
        Drawable shown = ((ImageView) cell.findViewById(R.id.iv_photo)).getDrawable();
        // With no reachable photo host the cell keeps its placeholder, identified by the resource
        // it was created from.
        assertEquals(R.drawable.placeholder, shadowOf(shown).getCreatedFromResId());

        assertTrue(cell.performClick());
        Intent open = nextStarted(gallery);
        assertEquals(PhotoActivity.class.getName(), open.getComponent().getClassName());
        // The photo travels as a Parcelable under the extra key the viewer reads.
        Photo photo = open.getParcelableExtra("SpacePhotoActivity.SPACE_PHOTO");
        assertEquals(Photo.getSamplePhotos()[1].getUrl(), photo.getUrl());

        assertMenuChangesPasswordAndLogsOut(gallery);

        // Starting the viewer from the captured intent reuses the same extra; settled waits until
        // Glide has set some drawable, which here is again the placeholder.
        PhotoActivity activity = start(PhotoActivity.class, open);
        Drawable placeholder = settled((ImageView) activity.findViewById(R.id.image));
        assertEquals(R.drawable.placeholder, shadowOf(placeholder).getCreatedFromResId());
    }

    @Test
    public void paymentInfoSubmitsThePaymentOfAnInvoice() throws Exception {
        signedIn();
        BookingFixtures fixtures = new BookingFixtures(app);
        // BookingFixtures books and invoices through the stub server; the id of book(1) is used to
        // raise the invoice.
        InvoiceRep invoice = fixtures.invoice(fixtures.book(1).id);
        // The screen takes the invoice id and a transaction id from its intent extras.
        PaymentInfoActivity activity = start(PaymentInfoActivity.class, new Intent(app, PaymentInfoActivity.class)
                .putExtra("INVOICE_ID", invoice.invoiceId).putExtra("INTENT_KEY_PAYMENT_TRANSACTION_ID", "TX-1"));

        // This first submit comes before the stub server records a payment, so it fails and names
        // the invoice reference; once markPaid returns true, the same submit confirms with the
        // payment id.
        click(activity, R.id.submitPayment);
        assertEquals("Error: No payment received for invoice " + invoice.invoiceRefNumber, ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.markPaid(invoice.invoiceId));
        click(activity, R.id.submitPayment);
        assertEquals("Your booking is confirmed. Payment ID : " + invoice.paymentInfoRep.paymentInfoId,
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookingConfirmationFetchesAndShowsTheBooking() throws Exception {
        signedIn();
        BookingFixtures fixtures = new BookingFixtures(app);
        // Source and destination codes are set before confirmed so that, under the English locale,
        // the route label reads Mandalay-Yangon.
        fixtures.source = "MDY";
        fixtures.destination = "YGN";
        app.setLocale(Locale.ENGLISH);
        BookingInfoRep booking = fixtures.confirmed(1);
        BookingConfirmationActivity activity = start(BookingConfirmationActivity.class,
                new Intent(app, BookingConfirmationActivity.class).putExtra("BOOKING_ID", booking.id));
        assertEquals(booking.bookingReferenceNumber, text(activity, R.id.bookingRefNumber));
        assertEquals("CONFIRMED", text(activity, R.id.bookingStatus));
        assertEquals("Traveller 1", text(activity, R.id.traveller));
        assertEquals("Mandalay-Yangon", text(activity, R.id.bookingRoute));
        assertEquals("Kywe Se Kan Gate 1", text(activity, R.id.departureGate));
        // The departure text is compared with the booking's own date formatted as month, day and
        // 12-hour time with AM/PM.
        assertEquals(new SimpleDateFormat("MMM dd, h:mm a").format(booking.tripRep.scheduleRep.departureDateTime),
                text(activity, R.id.departureTime));
        // Opening the screen also stores the fetched booking on the application.
        assertEquals(booking.id, app.getBookingInfo().id);
    }

    /** Robolectric's WebView keeps no record of postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * The last URL and body passed to postUrl; both stay null until the activity posts.
         */
        String postedUrl;
        String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The body is decoded with the platform default charset, which is enough for the ASCII
            // form fields checked below.
            postedBody = new String(postData);
        }
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void webViewPostsTheBankFormAndOpensMyBookingsAfterConfirmation() {
        WebViewActivity activity = start(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("INVOICE_ID", "123"));
        WebView web = (WebView) activity.findViewById(R.id.webView);
        // Shadow.extract returns the PostRecordingWebView installed by the Config annotation.
        PostRecordingWebView posted = Shadow.extract(web);
        assertEquals("https://online.cbbank.com.mm/CBPay/servletcontroller", posted.postedUrl);
        // Invoice id 123 is left-padded with zeros to 20 digits, and the padded value fills both
        // the reference and the invoice number fields.
        assertTrue(posted.postedBody, posted.postedBody.contains(
                "REFERENCEID=00000000000000000123&REQUEST[1].INVOICENO=00000000000000000123&"));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The first URL is not the confirmation page and starts nothing; the second, confirmation
        // URL schedules the switch to My Bookings.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://pay.example/other");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://acmetravel.example/confirmation");
        // After three seconds nothing has started, but after one more second My Bookings has, so
        // the delay falls between three and four seconds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextStarted(activity));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MyBookingsActivity.class.getName(), startedClass(activity));
    }
}
