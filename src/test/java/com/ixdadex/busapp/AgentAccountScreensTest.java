/*
 * Drives the agent's account screens under Robolectric against the stub server: paged and sorted
 * bookings, outstanding bookings with totals and a date filter, settlement, invoices with details,
 * and the password change. Each test signs in, creates bookings or invoices through
 * BookingFixtures, starts a screen and then taps rows, menu items and dialogs. Every tap goes
 * through idle(), so the screen's asynchronous work finishes before the next assertion. The
 * helpers read the adapters' item lists rather than the rows, so off-screen items can be checked
 * too. Amounts are compared in the grouped format the screens use.
 */
package com.ixdadex.busapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceListRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.InvoiceType;
import com.ixdadex.busapp.stubs.StubServer;
import com.ixdadex.busapp.widgets.BookingInfoAdapter;
import com.ixdadex.busapp.widgets.InvoiceAdapter;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 9-13: the agent's bookings, outstanding bookings, settlement, invoices and password. */
public class AgentAccountScreensTest extends AppTestBase {
    /** The row at that position of the list, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list is scrolled there and idled first. Without that, a row past the first screenful
        // would throw.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapRow(Activity activity, int listId, int position) {
        // performClick returns true only when a click listener handled the tap, so a row with no
        // listener fails here.
        assertTrue(row((RecyclerView) activity.findViewById(listId), position).performClick());
        idle();
    }

    /** Picks the toolbar's menu item as a tap on it does. */
    static void menu(Activity activity, int itemId) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.app_bar);
        // performIdentifierAction runs the same handler a tap on the item would. It returns true
        // only if the item exists and was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /**
     * The button is either DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, so one helper can
     * cover both choosing a date and cancelling.
     */
    static void chooseDate(Calendar day, int button) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is 0-based, which is also what updateDate expects, so the month passes
        // straight through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertTrue(dialog.getButton(button).performClick());
        idle();
    }

    static List<String> bookingIds(Activity activity) {
        List<String> ids = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.myBookingListView);
        for (Object item : ((BookingInfoAdapter) list.getAdapter()).getItems()) {
            // Items other than bookings show up under their class name, so the paging row appears
            // as "LoadMoreItem" in the list and can be compared as a string.
            ids.add(item instanceof BookingInfoRep ? ((BookingInfoRep) item).id : item.getClass().getSimpleName());
        }
        return ids;
    }

    /** The worksheet the export's send intent carries. */
    static Sheet exported(Activity activity) throws Exception {
        // Takes the next activity the screen asked to start, which must be the share intent. Its
        // stream URI's path is then opened as a local file.
        Intent send = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.ms-excel", send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return Workbook.getWorkbook(new File(file.getPath())).getSheet(0);
    }

    /** Amounts as the screens group them, in the app's current locale (Myanmar digits by default). */
    static String amount(double value) {
        // The pattern uses grouping only and no decimals. For example, 125400 gives "125,400" when
        // digits are Latin, and any fraction is rounded away.
        return new DecimalFormat("###,###").format(value);
    }

    @Test
    public void myBookingsPageByTenLoadMoreSortAndExport() throws Exception {
        signedIn();
        BookingFixtures fixtures = new BookingFixtures(app);
        // confirmed(1) departs one day out, while the ten confirmed(2) bookings depart later. This
        // one is also booked first, so it sorts last by booking date and falls off the first page.
        String soonest = fixtures.confirmed(1).id;
        for (int i = 0; i < 10; i++) fixtures.confirmed(2);

        MyBookingsActivity activity = start(MyBookingsActivity.class);
        List<String> page = bookingIds(activity);
        // The first page is ten bookings plus the load-more row, which gives 11 items.
        assertEquals(11, page.size());
        assertEquals("LoadMoreItem", page.get(10));
        assertFalse(page.contains(soonest)); // booked first, so last by booking date

        // With a lapsed token and a saved password the server no longer accepts, signing in again
        // cannot succeed, so the load-more request fails.
        app.setAuthToken("lapsed"); // and the password was changed elsewhere: loading more fails
        app.saveLastLoggedInUser(new SavedLogin(AGENT_ID, AGENT_NAME, "changed", "YGN"));
        tapRow(activity, R.id.myBookingListView, 10);
        // On failure, the list keeps its ten bookings and the load-more row rather than losing
        // that row.
        assertEquals(page, bookingIds(activity)); // load more is offered again
        signedIn();
        tapRow(activity, R.id.myBookingListView, 10);
        assertEquals(soonest, bookingIds(activity).get(10));
        // After the second page, the 11th booking replaces the load-more row, and with no more
        // pages no new one is added.
        assertEquals(11, bookingIds(activity).size());

        menu(activity, R.id.action_sort);
        pick("By Departure Date");
        assertEquals(soonest, bookingIds(activity).get(0));
        // Changing the sort restarts paging: the first ten bookings come back in the new order,
        // followed by a load-more row again.
        assertEquals("LoadMoreItem", bookingIds(activity).get(10));

        menu(activity, R.id.action_export);
        Sheet sheet = exported(activity);
        // Row 0 is the header, so the 11 rows hold the ten bookings on screen, not the eleventh
        // that has not been loaded.
        assertEquals(11, sheet.getRows());
        assertEquals("Ref ID", sheet.getCell(0, 0).getContents());
        // The reference column puts "BK" in front of the booking id.
        assertEquals("BK" + soonest, sheet.getCell(0, 1).getContents());
    }

    @Test
    public void outstandingBookingsByDateWithTotalsLoadMoreExportAndPayNow() throws Exception {
        signedIn();
        BookingFixtures fixtures = new BookingFixtures(app);
        String soonest = fixtures.confirmed(1).id;
        for (int i = 0; i < 10; i++) fixtures.confirmed(3);

        OutstandingBookingsActivity activity = start(OutstandingBookingsActivity.class);
        assertTrue(text(activity, R.id.infoMessageTextView), text(activity, R.id.infoMessageTextView)
                .startsWith("11 Outstanding | Booking Date By "));
        // Each booking costs 12,000 less a 5 % commission of 600, which is 11,400. For 11 bookings
        // that comes to 125,400.
        assertEquals("Due: " + amount(125400), text(activity, R.id.outstanding_amount_text)); // 11 x (12,000 - 5 %)
        // Together with the 125,400 due, this makes 300,000.
        assertEquals("You have " + amount(174600) + " available.", text(activity, R.id.available_amount_text));
        assertEquals("LoadMoreItem", bookingIds(activity).get(10));
        // The due total already counts all 11 bookings even though only ten were listed, so it
        // comes from the server rather than from the loaded rows.
        tapRow(activity, R.id.myBookingListView, 10);
        assertEquals(11, bookingIds(activity).size());
        assertEquals(soonest, bookingIds(activity).get(10));

        click(activity, R.id.infoMessageTextView);
        pick("Departure Date");
        // Only the confirmed(1) booking departs tomorrow, so the filter leaves just that one
        // booking, and the totals and count change to match.
        chooseDate(BookingFixtures.daysFromNow(1), DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(activity, R.id.infoMessageTextView).startsWith("1 Outstanding | Departure Date By "));
        assertEquals(Arrays.asList(soonest), bookingIds(activity));
        // One booking at 12,000 less 5 % gives 11,400.
        assertEquals("Due: " + amount(11400), text(activity, R.id.outstanding_amount_text));

        menu(activity, R.id.action_export);
        // Two rows: the header and the single filtered booking.
        assertEquals(2, exported(activity).getRows());

        click(activity, R.id.pay_now_button);
        Intent settle = nextStarted(activity);
        assertEquals(PaymentMethodSettlementActivity.class.getName(), settle.getComponent().getClassName());
        // Pay now settles only what the filter shows. The amount is 11,400 and the app's booking
        // list holds just that one id.
        assertEquals(11400.0, settle.getDoubleExtra("BOOKING_AMOUNT", 0), 0.001);
        assertEquals(Arrays.asList(soonest), app.getBookingInfoList().bookingInfoIdList);
    }

    @Test
    public void settlementInvoicesAllOutstandingBookingsAndOpensTheReviewPage() throws Exception {
        signedIn();
        BookingFixtures fixtures = new BookingFixtures(app);
        List<String> ids = Arrays.asList(fixtures.confirmed(1).id, fixtures.confirmed(2).id);
        OutstandingBookingsActivity outstanding = start(OutstandingBookingsActivity.class);
        click(outstanding, R.id.pay_now_button);

        // The settlement screen is started with the intent that pay now produced, so it receives
        // the same amount and booking list.
        PaymentMethodSettlementActivity activity = start(PaymentMethodSettlementActivity.class, nextStarted(outstanding));
        // Two bookings at 11,400 each give 22,800.
        assertEquals("To settle, pay amount: MMK " + amount(22800), text(activity, R.id.paymentInfoMessage));
        // Choosing this payment method creates the invoice on the server before the payment page
        // opens.
        click(activity, R.id.debit2);

        // Queried straight from the API, so the test checks what the server recorded and not only
        // what the screen shows.
        InvoiceListRep invoices = BookingFixtures.ok(app.getBookingApi().listInvoices(AGENT_ID, null, 0, 10));
        assertEquals(1, invoices.totalRowCount);
        InvoiceRep invoice = invoices.invoiceRepList.get(0);
        assertEquals(InvoiceType.SETTLEMENT, invoice.invoiceType);
        assertEquals(ids.size(), invoice.bookingIdList.size());
        // The invoice must cover both bookings, and the order of the ids does not matter.
        assertTrue(invoice.bookingIdList.containsAll(ids));

        Intent tab = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        String url = tab.getDataString();
        // The page is opened in a browser with a view intent. The booking count and a token are
        // put in the query string.
        assertTrue(url, url.startsWith("http://localhost:18080/payment/reviewsettlement?num-bookings=2&token="));
        // Fetches the page from the stub server to check that the token in the URL is accepted and
        // leads to this invoice.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(page, page.contains("Review settlement") && page.contains(invoice.invoiceRefNumber + " for Shwe Pyi Travel, 2 booking(s)"));
    }

    static List<Object> invoiceRows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.invoicesRecyclerView);
        return ((InvoiceAdapter) list.getAdapter()).getItems();
    }

    static String lineText(RecyclerView lines, int position, int id) {
        return ((TextView) row(lines, position).findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics, so the description wraps as on a phone
    public void invoicesPageByFiveWithDateFilterAndDetails() throws Exception {
        signedIn();
        BookingFixtures fixtures = new BookingFixtures(app);
        InvoiceRep newest = null;
        // Each invoice covers a new one-seat booking. The last one created is kept, and it is the
        // one that sorts to the top.
        for (int i = 0; i < 6; i++) newest = fixtures.invoice(fixtures.book(1).id);
        // Marks only the newest invoice as paid, so the details screen below can show the paid
        // status and a payment reference.
        assertTrue(StubServer.markPaid(newest.invoiceId));

        InvoicesActivity activity = start(InvoicesActivity.class);
        // Invoices come five at a time: five invoices plus the load-more row make six items.
        assertEquals(6, invoiceRows(activity).size());
        assertTrue(invoiceRows(activity).get(5) instanceof InvoiceAdapter.LoadMoreItem);
        tapRow(activity, R.id.invoicesRecyclerView, 5);
        // Still six items, because the sixth invoice takes the place of the load-more row.
        assertEquals(6, invoiceRows(activity).size());
        assertTrue(invoiceRows(activity).get(5) instanceof InvoiceRep);

        menu(activity, R.id.action_change_date);
        chooseDate(BookingFixtures.daysFromNow(-1), DialogInterface.BUTTON_POSITIVE);
        // All six invoices were created today, so filtering by yesterday leaves the list empty and
        // filtering by today shows all of them.
        assertEquals(0, invoiceRows(activity).size());
        menu(activity, R.id.action_change_date);
        chooseDate(BookingFixtures.daysFromNow(0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, invoiceRows(activity).size());
        menu(activity, R.id.action_change_date);
        // Cancelling the picker removes the date filter. The menu title goes back to "Select Date"
        // and the full list returns.
        chooseDate(BookingFixtures.daysFromNow(0), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Select Date", ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu()
                .findItem(R.id.action_change_date).getTitle().toString());
        assertEquals(6, invoiceRows(activity).size());

        tapRow(activity, R.id.invoicesRecyclerView, 0);
        Intent details = nextStarted(activity);
        // Tapping a row stores the chosen invoice on the application, and that stored invoice is
        // what the details screen reads.
        assertEquals(newest.invoiceId, app.getInvoice().invoiceId);
        InvoiceDetailsActivity detailsActivity = start(InvoiceDetailsActivity.class, details);
        assertEquals("Invoice # " + newest.invoiceRefNumber, text(detailsActivity, R.id.invoice_number));
        assertTrue(text(detailsActivity, R.id.invoice_status).startsWith("Paid on "));
        assertTrue(text(detailsActivity, R.id.invoice_payment_reference).startsWith("Payment Ref: TX"));
        RecyclerView lines = (RecyclerView) detailsActivity.findViewById(R.id.invoiceLineItemListView);
        // The four lines are the header row, one line for the booking, bank fees and the net
        // amount.
        assertEquals(4, lines.getAdapter().getItemCount());
        assertEquals("Qty", lineText(lines, 0, R.id.line_item_quantity));
        assertEquals("1", lineText(lines, 1, R.id.line_item_quantity));
        // The booking line shows 12,000 split into 11,400 net and 600 commission, which is 5 %.
        assertEquals(amount(11400), lineText(lines, 1, R.id.line_item_total_net_amt));
        assertEquals(amount(600), lineText(lines, 1, R.id.line_item_total_commission_amt));
        assertTrue(lineText(lines, 1, R.id.line_item_description).endsWith(", Traveller 1"));
        View line = row(lines, 1); // the description's last line ends inside the row's padding
        // The description is the row's tallest child, so its bottom must reach exactly the row's
        // bottom padding. If the text were cut off or the row too tall, the two would differ.
        assertEquals(line.getHeight() - line.getPaddingBottom(), line.findViewById(R.id.line_item_description).getBottom());
        assertEquals("Bank Fees", lineText(lines, 2, R.id.line_item_description));
        // Bank fees are 1 % of 11,400, which is 114.
        assertEquals(amount(114), lineText(lines, 2, R.id.line_item_total_net_amt));
        assertEquals("Net Amount", lineText(lines, 3, R.id.line_item_description));
        // The net amount adds the bank fees to the booking's net: 11,400 + 114 = 11,514.
        assertEquals(amount(11514), lineText(lines, 3, R.id.line_item_total_net_amt));
    }

    /**
     * Fills in all three fields. Each setText triggers the screen's validation, which switches the
     * button on or off.
     */
    static void typePasswords(Activity activity, String current, String password, String confirmed) {
        ((EditText) activity.findViewById(R.id.current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirmed_password)).setText(confirmed);
    }

    @Test
    public void changePasswordNeedsMatchingFiveCharactersAndReplacesTheSavedLogin() throws Exception {
        signedIn();
        // Creates the fixtures for their effect on the stub server; the object itself is not used.
        new BookingFixtures(app);
        ChangePasswordActivity activity = start(ChangePasswordActivity.class);
        View button = activity.findViewById(R.id.change_password_btn);
        typePasswords(activity, AGENT_PASSWORD, "abcd", "abcd");
        // A new password of four characters keeps the button disabled, and so does a
        // five-character one that does not match its confirmation.
        assertFalse(button.isEnabled());
        typePasswords(activity, AGENT_PASSWORD, "abcde", "abcdf");
        assertFalse(button.isEnabled());

        typePasswords(activity, "not-my-password", "newpass1", "newpass1");
        assertTrue(button.isEnabled());
        click(activity, R.id.change_password_btn);
        assertEquals("Change password failed.", text(activity, R.id.error_message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_message).getVisibility());
        // A failed change empties all three fields, so the three texts joined together give an
        // empty string.
        assertEquals("", text(activity, R.id.current_password) + text(activity, R.id.password) + text(activity, R.id.confirmed_password));
        // The saved login is left alone when the server rejects the change.
        assertEquals(AGENT_PASSWORD, app.getLastLoggedInUser().getPassword());

        typePasswords(activity, AGENT_PASSWORD, "newpass1", "newpass1");
        click(activity, R.id.change_password_btn);
        assertEquals("Password is successfully changed.", text(activity, R.id.success_message));
        assertEquals(View.GONE, activity.findViewById(R.id.password_change_form).getVisibility());
        SavedLogin saved = app.getLastLoggedInUser();
        // A successful change replaces only the password in the saved login. The user id, name and
        // default location stay the same.
        assertEquals(Arrays.asList(AGENT_ID, AGENT_NAME, "newpass1", "YGN"),
                Arrays.asList(saved.getUserId(), saved.getUserName(), saved.getPassword(), saved.getLocationId()));
    }
}
