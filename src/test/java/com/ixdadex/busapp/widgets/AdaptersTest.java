/*
 * Drives BookingInfoAdapter and InvoiceAdapter through the calls a paged list makes: fill, add a
 * footer, swap it, append a page and clear. It checks the item view types, ids and holder classes
 * that result. It also binds InvoiceAdapter and InvoiceLineAdapter rows twice into one holder to
 * test rebinding. Finally it checks how InvoiceDetailsActivity.formatAddress and
 * InvoiceLineAdapter.formatInvoiceDetail format comma-separated fields.
 */
package com.ixdadex.busapp.widgets;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdadex.busapp.InvoiceDetailsActivity;
import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.display.ZawgyiConverter;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.MoneyRep;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The paged lists' footer rows (view type 1 an item, 2 load more, 3 progress) and the invoice line detail text. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * The application is both the context and the second constructor argument of each adapter; the
     * FrameLayout is only a parent for inflating rows.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(app);

    /**
     * Collects the view type of each position in order, so a list with a load-more footer reads
     * [1, 1, 2].
     */
    static List<Integer> types(RecyclerView.Adapter<?> adapter) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        return types;
    }

    static BookingInfoRep booking(String id) {
        BookingInfoRep booking = new BookingInfoRep();
        booking.id = id;
        return booking;
    }

    static InvoiceRep invoice(String id) {
        InvoiceRep invoice = new InvoiceRep();
        invoice.invoiceId = id;
        return invoice;
    }

    @Test
    public void bookingListEndsInOneFooterAndSkipsBookingsItHas() {
        BookingInfoAdapter adapter = new BookingInfoAdapter(app, app, Collections.emptyList());
        adapter.replaceItems(Arrays.asList(booking("11"), booking("12")));
        adapter.addLoadMoreItem();
        assertEquals(Arrays.asList(1, 1, 2), types(adapter));
        assertEquals(2, adapter.countBookings());
        // A progress footer replaces the load-more footer rather than adding a second one. Footer
        // ids are the negated view type (-3 here, -2 for load more), while booking rows use their
        // numeric id.
        adapter.addProgressItem();
        assertEquals(Arrays.asList(1, 1, 3), types(adapter));
        assertEquals(-3L, adapter.getItemId(2));

        // Appending removes the footer and skips booking 12, which is already listed, so only 13
        // is added and the list holds three bookings.
        adapter.appendNewBookings(Arrays.asList(booking("12"), booking("13")));
        assertEquals(Arrays.asList(1, 1, 1), types(adapter));
        assertEquals(13L, adapter.getItemId(2));
        adapter.addLoadMoreItem();
        assertEquals(-2L, adapter.getItemId(3));
        adapter.removeLoadingItems();
        assertEquals(3, adapter.getItemCount());

        RecyclerView.ViewHolder loadMore = adapter.onCreateViewHolder(parent, 2);
        assertTrue(loadMore instanceof BookingInfoAdapter.LoadMoreViewHolder);
        assertEquals("Load more", ((TextView) loadMore.itemView).getText().toString());
        assertTrue(adapter.onCreateViewHolder(parent, 3) instanceof BookingInfoAdapter.ProgressViewHolder);
        assertTrue(adapter.onCreateViewHolder(parent, 1) instanceof BookingInfoAdapter.BookingInfoViewHolder);
    }

    @Test
    public void invoiceListEndsInOneFooterAndSkipsInvoicesItHas() {
        InvoiceAdapter adapter = new InvoiceAdapter(app, app, Collections.emptyList());
        // Here addNewInvoices also loads the first page. The second call below drops the progress
        // footer and skips invoice 22 in the same way.
        adapter.addNewInvoices(Arrays.asList(invoice("21"), invoice("22")));
        adapter.addLoadMoreItem();
        assertEquals(Arrays.asList(1, 1, 2), types(adapter));
        adapter.addProgressItem();
        assertEquals(Arrays.asList(1, 1, 3), types(adapter));
        adapter.addNewInvoices(Arrays.asList(invoice("22"), invoice("23")));
        assertEquals(Arrays.asList(1, 1, 1), types(adapter));
        assertEquals(3, adapter.getInvoices().size());
        assertEquals(23L, adapter.getItemId(2));
        adapter.clearItems();
        assertEquals(0, adapter.getItemCount());

        assertTrue(adapter.onCreateViewHolder(parent, 2) instanceof InvoiceAdapter.LoadMoreViewHolder);
        assertTrue(adapter.onCreateViewHolder(parent, 3) instanceof InvoiceAdapter.ProgressViewHolder);
        assertTrue(adapter.onCreateViewHolder(parent, 1) instanceof InvoiceAdapter.InvoiceViewHolder);
    }

    static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** A recycled row shows only what the item bound last sets, as rows are reused while scrolling. */
    @Test
    public void aReboundRowKeepsNothingOfTheEarlierItem() {
        // Both invoices share one MoneyRep with default fields, so the amount binds without
        // values. The paid invoice has a paid date but no payment details, which shows as N/A.
        InvoiceRep paid = invoice("21"), unpaid = invoice("22");
        paid.invoiceStatus = "PAID";
        paid.paidDateInString = new Date();
        unpaid.invoiceStatus = "UNPAID";
        paid.totalNetAmount = unpaid.totalNetAmount = new MoneyRep();
        InvoiceAdapter invoices = new InvoiceAdapter(app, app, Arrays.asList(paid, unpaid));
        RecyclerView.ViewHolder row = invoices.onCreateViewHolder(parent, 1);
        invoices.onBindViewHolder(row, 0);
        assertEquals("Transaction ID: N/A", text(row, R.id.invoice_description_line2));
        // Rebinding the same holder to the unpaid invoice must blank both description lines rather
        // than keep the paid invoice's text.
        invoices.onBindViewHolder(row, 1);
        assertEquals("", text(row, R.id.invoice_description_line1) + text(row, R.id.invoice_description_line2));

        // The first line carries a detail string and true, the second null and false. Binding the
        // second into the holder used by the first checks that nothing carries over.
        InvoiceLineAdapter lines = new InvoiceLineAdapter(app, app, Arrays.asList(
                new InvoiceLineAdapter.InvoiceLine("BK1, Traveller 1", "1", "11,400", "600", null, true, "BK1, a, b, c"),
                new InvoiceLineAdapter.InvoiceLine("Bank Fees", "", "114", "", null, false, null)));
        RecyclerView.ViewHolder line = lines.onCreateViewHolder(parent, 1);
        lines.onBindViewHolder(line, 0);
        lines.onBindViewHolder(line, 1);
        TextView description = (TextView) line.itemView.findViewById(R.id.line_item_description);
        assertFalse(description.performClick()); // no detail dialog for a plain line
        // Matching the quantity column's colour shows that the description is back to the plain
        // colour after the first line.
        assertEquals(((TextView) line.itemView.findViewById(R.id.line_item_quantity)).getCurrentTextColor(),
                description.getCurrentTextColor());
    }

    @Test
    public void invoiceLineDescriptionKeepsTheFirstFieldAndTheFifthOn() {
        // The activity is built with new rather than launched, so formatAddress runs as a plain
        // method.
        InvoiceDetailsActivity details = new InvoiceDetailsActivity();
        // Fields are trimmed and fields two to four are dropped. Four fields leave only the first,
        // five keep the first and fifth, and "E , F" comes out as "E, F".
        assertEquals("", details.formatAddress(null));
        assertEquals("A", details.formatAddress(" A "));
        assertEquals("A", details.formatAddress("A, B, C, D"));
        assertEquals("A, E", details.formatAddress("A, B, C, D, E"));
        assertEquals("A, E, F", details.formatAddress("A, B, C, D, E , F"));
    }

    @Test
    public void invoiceLineDetailShowsFieldsOneToThreeWithTheFirstTwoInZawgyi() {
        InvoiceLineAdapter adapter = new InvoiceLineAdapter(app, app, new ArrayList<InvoiceLineAdapter.InvoiceLine>());
        // Fewer than four comma-separated fields give an empty string. Otherwise fields two to
        // four are returned trimmed and joined by a bare comma, and any fifth field on is ignored.
        assertEquals("", adapter.formatInvoiceDetail(null));
        assertEquals("", adapter.formatInvoiceDetail("a, b, c"));
        assertEquals("", adapter.formatInvoiceDetail("a,b,c,")); // split drops the trailing empty field
        assertEquals("b,c,d", adapter.formatInvoiceDetail("a, b , c, d, e"));
        // Only the second and third fields pass through ZawgyiConverter; the fourth is kept as
        // given.
        assertEquals(ZawgyiConverter.convert("မြန်မာ") + "," + ZawgyiConverter.convert("ရန်ကုန်") + ",မန္တလေး",
                adapter.formatInvoiceDetail("BK1, မြန်မာ, ရန်ကုန်, မန္တလေး"));
    }
}
