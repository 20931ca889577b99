// Billing stand-in for the payment portal: the pages the app's custom tabs open (reviewbooking and
// reviewsettlement under /payment/, paymentselection/{id} under /wrapper/web/) only show what is due
// and answer unpaid; nothing is paid unless a test calls StubServer.markPaid.
package com.ixdadex.busapp.stubs;

import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.stubs.StubServer.Call;
import com.ixdadex.busapp.stubs.StubServer.Page;

import java.util.Locale;

final class Billing {
    static Page answer(Store s, Call c) {
        if (c.is("GET", "review(booking|settlement)")) {
            Store.PayToken t = c.q("token") == null ? null : s.payTokens.get(c.q("token"));
            if (t == null || s.now() > t.expires) return unknown("Unknown or expired payment token.");
            InvoiceRep r = s.invoices.get(t.invoiceId).rep;
            return new Page(200, c.path.equals("reviewbooking") ? "Review booking" : "Review settlement", "<p>Invoice "
                    + esc(r.invoiceRefNumber) + " for " + esc(r.customerName) + ", " + r.bookingIdList.size() + " booking(s)</p><p>Amount "
                    + amount(r.paymentInfoRep.amount.amount) + " + fee " + amount(r.paymentFee.amount) + " = <b>"
                    + amount(r.totalNetAmount.amount) + " " + r.totalNetAmount.currency + "</b></p>" + status(r.invoiceStatus));
        }
        Store.Booking b = c.is("GET", "paymentselection/[^/]+") ? s.bookings.get(c.segment(1)) : null;
        if (b == null || !s.hash("booking:" + b.rep.id).equals(c.q("integrity"))) return unknown("Unknown booking or wrong integrity hash.");
        BookingInfoRep r = b.rep;
        return new Page(200, "Payment selection", "<p>Booking " + esc(r.bookingReferenceNumber) + ", " + esc(r.subRouteRep.source.nameEN)
                + " - " + esc(r.subRouteRep.destination.nameEN) + ", " + r.numberOfTicket + " seat(s)</p><p>Total <b>"
                + amount(r.totalNetAmount.amount) + " " + r.totalNetAmount.currency + "</b></p>" + status(r.paid ? "PAID" : "UNPAID"));
    }

    private static Page unknown(String why) { return new Page(404, "Payment", "<p id=\"status\">UNKNOWN</p><p>" + why + "</p>"); }

    private static String status(String s) { return "<p id=\"status\">" + s + "</p>" + ("UNPAID".equals(s) ? "<p>No payment is taken here.</p>" : ""); }

    private static String amount(double d) { return String.format(Locale.ENGLISH, "%,.0f", d); }

    private static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Pays the invoice behind a portal token or invoice id, or a booking (through its open invoice if it has one). */
    static boolean markPaid(Store s, String ref) {
        Store.PayToken t = s.payTokens.get(ref);
        Store.Invoice inv = s.invoices.get(t != null ? t.invoiceId : ref);
        if (inv != null) return s.payInvoice(inv);
        Store.Booking b = s.bookings.get(ref);
        Store.Invoice open = b == null ? null : s.openInvoice(b);
        return b != null && (open != null ? s.payInvoice(open) : s.payBooking(b, null));
    }
}
