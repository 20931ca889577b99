// Stand-in for the booking service (the app's BookingApi under /booking/): agent sign-in, search,
// seats, bookings, credit payment, outstanding bookings, invoices, profile and password change.
// Every call must name the seed's operator in its operatorid header, as the app's interceptor does.
package com.ixdadex.busapp.stubs;

import com.google.gson.JsonObject;
import com.ixdadex.busapp.rest.models.*;
import com.ixdadex.busapp.stubs.Store.Agent;
import com.ixdadex.busapp.stubs.Store.Booking;
import com.ixdadex.busapp.stubs.StubServer.Call;
import com.ixdadex.busapp.stubs.StubServer.Fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

final class BookingService {
    /** The agent signed in with this access token. */
    static Agent agent(Store s, String token) {
        Agent a = token == null ? null : s.agent(s.sessions.get(token));
        if (a == null) throw new Fail(401, "AU_00001", "Sign-in required");
        return a;
    }

    /** The agent a call asks about (agentid): it must be the caller's own id. */
    private static Agent subject(Store s, Agent caller, String agentId) {
        if (!caller.id.equals(agentId)) throw new Fail(403, "AU_00003", "Not allowed for agent " + agentId);
        return caller;
    }

    private static void userHeaders(Call c, Agent a) {
        c.answerHeaders.put("Userid", a.id);
        c.answerHeaders.put("Locationid", a.locationId);
        c.answerHeaders.put("username", a.username);
    }

    private static boolean onDay(Date d, String day) { return day == null || Store.day(d).equals(Store.day(Store.parseDay(day))); }

    private static int orZero(Integer i) { return i == null ? 0 : i; }

    static Object options(Store s, Call c, String owner) {
        Integer n = c.qInt("numberofticket");
        return s.bookableOptions(c.q("sourceid"), c.q("destinationid"), c.q("departuredate"), n == null ? 1 : n,
                Boolean.parseBoolean(c.q("foreign")), owner);
    }

    static Object answer(Store s, Call c) {
        if (!s.seed.operator.id.equals(c.header("operatorid"))) throw Fail.bad("Unknown operator: " + c.header("operatorid"));
        if (c.is("POST", "user/authentication")) {
            CredentialsRep cr = c.body(CredentialsRep.class);
            AuthenticationTokenRep r = new AuthenticationTokenRep();
            Agent a = Store.find(s.seed.agents, x -> x.username.equalsIgnoreCase(String.valueOf(cr.username)));
            if (a != null && a.password.equals(cr.password)) {
                r.authenticated = true;
                r.authenticationToken = s.token();
                s.sessions.put(r.authenticationToken, a.id);
                userHeaders(c, a);
            }
            return r;
        }
        Agent a = agent(s, c.header("access-token"));
        String owner = "agent:" + a.id;
        if (c.is("GET", "location")) return s.seed.locations;
        if (c.is("GET", "bookableoption")) return options(s, c, owner);
        if (c.is("GET", "trip/[^/]+/bus")) return s.buses(c.segment(1), owner);
        if (c.is("POST", "reservedseat")) return s.reserve(c.body(ReservedSeatRep.class), owner, a);
        if (c.is("POST", "bookingdetail")) return s.createBooking(c.body(BookingInfoRep.class), owner, a, null).rep;
        if (c.is("GET", "bookingdetail/[^/]+")) return s.booking(c.segment(1), owner).rep;
        if (c.is("GET", "bookingdetail")) {
            String status = c.q("bookingstatus") == null ? null : c.q("bookingstatus").replace("CANCELED", "CANCELLED");
            List<Booking> all = new ArrayList<>();
            for (Booking b : s.ownedBy(owner)) {
                if ((status == null || status.equalsIgnoreCase(b.rep.bookingStatus.name().replace("CANCELED", "CANCELLED")))
                        && onDay(b.rep.tripRep.scheduleRep.subRouteDepartureDateTime, c.q("departuredate"))) all.add(b);
            }
            return s.page(all, c.q("sortby"), c.qInt("offset"), c.qInt("numofrow"), false);
        }
        if (c.is("POST", "creditpayment")) return payByCredit(s, c.body(CreditPaymentInfoRep.class), a);
        if (c.is("POST", "payment")) { // the payment details of an invoice, once the billing side has been paid
            PaymentInfoRep p = c.body(PaymentInfoRep.class);
            Store.Invoice inv = p.invoiceId == null ? null : s.invoices.get(p.invoiceId);
            if (inv == null || inv.agent != a) throw new Fail(404, "PS_BS_00404", "No invoice " + p.invoiceId);
            if (!"PAID".equals(inv.rep.invoiceStatus)) throw new Fail(409, "PS_BS_00002", "No payment received for invoice " + inv.rep.invoiceRefNumber);
            return inv.rep.paymentInfoRep;
        }
        if (c.is("GET", "outstandingbooking")) { // confirmed on credit, not yet settled
            Agent who = subject(s, a, c.q("agentid"));
            List<Booking> all = new ArrayList<>();
            for (Booking b : s.ownedBy("agent:" + who.id)) {
                if (b.rep.bookingStatus == BookingStatus.CONFIRMED && !b.rep.paid && onDay(b.rep.bookingDate, c.q("bookingdate"))
                        && onDay(b.rep.tripRep.scheduleRep.subRouteDepartureDateTime, c.q("departuredate"))) all.add(b);
            }
            BookingInfoListRep r = s.page(all, c.q("sortby"), c.qInt("offset"), c.qInt("numofrow"), true);
            CreditSummaryRep sum = r.depositAccountRep = new CreditSummaryRep();
            sum.agentId = who.id; sum.agentName = who.name;
            sum.creditLimit = s.money(who.creditLimit); sum.depositAmount = s.money(who.deposit); sum.usedAmount = s.money(who.used);
            return r;
        }
        if (c.is("GET", "userprofile/agent/[^/]+")) {
            if (s.agent(c.segment(2)) == null) throw new Fail(404, "AU_00404", "No agent " + c.segment(2));
            Agent who = subject(s, a, c.segment(2));
            AgentRep r = new AgentRep();
            r.id = r.agentId = who.id; r.agentName = who.name; r.locationId = who.locationId;
            r.address = who.address; r.contactNumber = who.phone; r.arwarning = who.used > who.deposit;
            r.creditLimit = s.money(who.creditLimit); r.depositAmount = s.money(who.deposit); r.usedAmount = s.money(who.used);
            return r;
        }
        if (c.is("POST", "invoice")) return createInvoice(s, c.body(InvoiceRep.class), a);
        if (c.is("GET", "invoice")) {
            return listInvoices(s, subject(s, a, c.q("agentid")), c.q("paymentdate"), orZero(c.qInt("offset")), orZero(c.qInt("numofrow")));
        }
        if (c.is("POST", "user/account/changepassword")) {
            JsonObject req = c.body(JsonObject.class), out = new JsonObject();
            String userId = str(req, "userId"), password = str(req, "password");
            if (userId != null && !userId.equals(a.id)) throw new Fail(403, "AU_00003", "Not allowed for user " + userId);
            boolean ok = a.password.equals(str(req, "currentPassword")) && password != null && password.length() >= 4
                    && password.equals(str(req, "confirmedPassword"));
            if (ok) {
                a.password = password;
                out.addProperty("password", password);
                userHeaders(c, a);
            }
            out.addProperty("userId", a.id);
            out.addProperty("result", ok);
            return out;
        }
        throw new Fail(404, "BS_00404", "No such endpoint: " + c.method + " " + c.path);
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** Pay later from the agent's account: confirms the booking, charges its net amount, leaves it outstanding. */
    static CreditPaymentInfoRep payByCredit(Store s, CreditPaymentInfoRep req, Agent a) {
        Booking b = s.booking(req.bookingId, "agent:" + a.id);
        if (b.rep.bookingStatus != BookingStatus.PROCESSING) throw new Fail(409, "TK_BS_00010", "Booking " + b.rep.id + " is not awaiting payment");
        double net = b.rep.totalNetAmount.amount;
        if (a.available() < net) {
            throw new Fail(402, "PS_BS_00001", "Not enough credit: available " + Math.round(a.available()) + ", needed " + Math.round(net));
        }
        a.used += net;
        b.rep.paymentInfoRep = s.paymentInfo(net, 0, PaymentInfoType.PAY_LATER, PaymentType.DEPOSIT);
        b.rep.paymentInfoRep.transactionId = "TX" + s.nextId();
        s.confirm(b);
        CreditPaymentInfoRep out = new CreditPaymentInfoRep();
        out.bookingId = b.rep.id; out.paymentInfoType = PaymentInfoType.PAY_LATER; out.transactionId = b.rep.paymentInfoRep.transactionId;
        return out;
    }

    /** DIRECT for bookings awaiting payment, SETTLEMENT for outstanding ones; replaces their earlier open invoice. */
    static InvoiceRep createInvoice(Store s, InvoiceRep req, Agent a) {
        if (req.bookingIdList == null || req.bookingIdList.isEmpty()) throw Fail.bad("bookingIdList is required");
        Store.Invoice inv = new Store.Invoice();
        inv.agent = a;
        boolean direct = true, settle = true;
        for (String id : new LinkedHashSet<>(req.bookingIdList)) {
            Booking b = s.booking(id, "agent:" + a.id);
            direct &= b.rep.bookingStatus == BookingStatus.PROCESSING;
            settle &= b.rep.bookingStatus == BookingStatus.CONFIRMED && !b.rep.paid;
            inv.bookings.add(b);
        }
        if (!direct && !settle) throw new Fail(409, "TK_BS_00010", "Bookings must all await payment or all be outstanding");
        InvoiceRep r = inv.rep = new InvoiceRep();
        r.invoiceId = s.nextId(); r.invoiceRefNumber = "INV-" + r.invoiceId; // numeric, as the app's stable list ids and bank form need
        r.invoiceType = direct ? InvoiceType.DIRECT : InvoiceType.SETTLEMENT;
        r.description = (direct ? "Booking payment, " : "Settlement, ") + inv.bookings.size() + " booking(s)";
        r.invoiceDateInString = new Date(s.now());
        r.customerName = a.name; r.customerId = a.id; r.invoiceStatus = "UNPAID";
        r.bookingIdList = new ArrayList<>();
        r.invoiceItemRepList = new ArrayList<>();
        double amount = 0, discount = 0, net = 0;
        for (Booking b : inv.bookings) {
            BookingInfoRep k = b.rep;
            InvoiceLineItemRep line = new InvoiceLineItemRep();
            line.itemDescription = k.bookingReferenceNumber + " " + k.subRouteRep.source.nameEN + "-" + k.subRouteRep.destination.nameEN
                    + ", " + Store.format("yyyy-MM-dd HH:mm", k.tripRep.scheduleRep.subRouteDepartureDateTime) + ", bus " + k.busNo
                    + ", " + k.numberOfTicket + " seat(s), " + k.primaryTraveller.name;
            line.numberOfItem = k.numberOfTicket;
            line.amount = k.totalAmount; line.discountAmount = k.totalDiscountAmount; line.netAmount = k.totalNetAmount;
            r.invoiceItemRepList.add(line);
            r.bookingIdList.add(k.id);
            amount += k.totalAmount.amount; discount += k.totalDiscountAmount.amount; net += k.totalNetAmount.amount;
            Store.Invoice old = s.openInvoice(b);
            if (old != null) old.rep.invoiceStatus = "CANCELLED";
        }
        double fee = Math.round(net * s.seed.payment.feeRate);
        PaymentType type = req.paymentInfoRep != null && req.paymentInfoRep.paymentType != null ? req.paymentInfoRep.paymentType : PaymentType.CB_DD;
        PaymentInfoRep p = r.paymentInfoRep = s.paymentInfo(net, fee, PaymentInfoType.PAY_NOW, type);
        p.merchantId = s.seed.payment.merchantId; p.merchantKey = s.seed.payment.merchantKey; p.paymentUrl = s.seed.payment.paymentUrl;
        p.invoiceId = r.invoiceId;
        r.totalAmount = s.money(amount); r.discountAmount = s.money(discount); r.paymentFee = s.money(fee); r.totalNetAmount = s.money(net + fee);
        s.invoices.put(r.invoiceId, inv);
        return r;
    }

    /** An agent's invoices, newest first; the date matches the paid (else issue) day by prefix, so a month works too. */
    static InvoiceListRep listInvoices(Store s, Agent a, String date, int offset, int rows) {
        List<InvoiceRep> all = new ArrayList<>();
        for (Store.Invoice i : s.invoices.values()) {
            Date d = i.rep.paidDateInString != null ? i.rep.paidDateInString : i.rep.invoiceDateInString;
            if (i.agent == a && !"CANCELLED".equals(i.rep.invoiceStatus) && (date == null || Store.day(d).startsWith(date))) all.add(0, i.rep);
        }
        InvoiceListRep out = new InvoiceListRep();
        out.index = Math.min(Math.max(offset, 0), all.size());
        out.invoiceRepList = new ArrayList<>(all.subList(out.index, rows <= 0 ? all.size() : Math.min(all.size(), out.index + rows)));
        out.totalRowCount = all.size(); out.totalRowReturn = out.invoiceRepList.size();
        return out;
    }
}
