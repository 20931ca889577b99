// In-memory state shared by the stand-ins (seed data, trips and seats, holds, bookings, invoices,
// sessions, PINs and payment tokens), loaded from stubs/seed.json.
package com.ixdadex.busapp.stubs;

import com.ixdadex.busapp.rest.models.*;
import com.ixdadex.busapp.stubs.StubServer.Fail;

import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

final class Store {
    static final long MINUTE = 60000L;

    // Seed shapes
    static class Seed {
        String currency; int holdMinutes, checkInMinutes; OperatorRep operator; Payment payment;
        List<LocationRep> locations; List<BusType> busTypes; List<Bus> buses; List<Route> routes;
        List<Schedule> schedules; List<Agent> agents;
    }
    static class Payment { String merchantId, merchantKey, paymentUrl; double feeRate; }
    static class BusType { String id, nameEN, nameMM; List<String> grid; } // rows of seat numbers, "_" = aisle
    static class Bus { String id, busNo, registrationNo, type; }
    static class Stop { String location; int minutes; }
    static class Fare { String from, to; double price, foreignPrice; }
    static class Route { String id, nameEN, nameMM; GateRep gate; List<Stop> stops; List<Fare> fares; }
    static class Schedule { String id, route, bus, departure; }
    static class Agent {
        String id, username, password, name, locationId, address, phone;
        double deposit, creditLimit, used, commissionRate;
        double available() { return deposit + creditLimit - used; }
    }

    // Runtime shapes
    static class Trip {
        String id; Route route; Bus bus; BusType type; long departure;
        final Map<String, Hold> seats = new HashMap<>(); // seat number -> latest hold on it
        long at(int stop) { return departure + route.stops.get(stop).minutes * MINUTE; }
    }
    static class Hold { String id, owner; Trip trip; int from, to; boolean foreign; long created; List<String> seatNos = new ArrayList<>(); Booking booking; }
    static class Booking { BookingInfoRep rep; String owner; Agent agent; }
    static class Invoice { InvoiceRep rep; Agent agent; List<Booking> bookings = new ArrayList<>(); }
    static class Pin { String pin, hash; long expires; boolean used; }
    static class PayToken { String invoiceId; long expires; }

    final Seed seed;
    final String secret;
    final Map<String, Trip> trips = new HashMap<>();
    final Map<String, Hold> holds = new HashMap<>();
    final Map<String, Booking> bookings = new LinkedHashMap<>();
    final Map<String, Invoice> invoices = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // access token -> agent id
    final Map<String, String> bearers = new HashMap<>();  // direct-sales bearer token -> e-mail
    final Map<String, Pin> pins = new HashMap<>();        // e-mail (lower case) -> last PIN
    final Map<String, PayToken> payTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    private Store(Seed seed) { this.seed = seed; this.secret = token(); }

    static Store load(String path) {
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new Store(StubServer.GSON.fromJson(r, Seed.class));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read seed " + Paths.get(path).toAbsolutePath(), e);
        }
    }

    // Helpers
    long now() { return System.currentTimeMillis(); }
    String nextId() { return String.valueOf(++seq); }
    String token() { return new BigInteger(130, random).toString(32); }
    String pinDigits() { return String.format(Locale.ROOT, "%06d", random.nextInt(1000000)); } // ASCII digits whatever the default locale
    static String format(String pattern, Date d) { return new SimpleDateFormat(pattern, Locale.ENGLISH).format(d); }
    static String day(Date d) { return format("yyyy-MM-dd", d); }
    Agent agent(String id) { return find(seed.agents, a -> a.id.equals(id)); }

    static <T> T find(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((secret + ":" + text).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, Arrays.copyOf(d, 16)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    MoneyRep money(double amount) {
        MoneyRep m = new MoneyRep();
        m.amount = Math.round(amount);
        m.currency = seed.currency;
        return m;
    }

    static Date parseDay(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (Exception e) {
            throw Fail.bad("Date must be yyyy-MM-dd: " + s);
        }
    }

    LocationRep location(Route r, int stop) {
        String id = r.stops.get(stop).location;
        LocationRep l = StubServer.GSON.fromJson(StubServer.GSON.toJson(find(seed.locations, x -> x.id.equals(id))), LocationRep.class);
        l.order = stop + 1;
        return l;
    }

    int stop(Route r, String location) {
        for (int i = 0; i < r.stops.size(); i++) if (r.stops.get(i).location.equals(location)) return i;
        return -1;
    }

    Fare fare(Route r, int from, int to) {
        if (from < 0 || to <= from) return null;
        String a = r.stops.get(from).location, b = r.stops.get(to).location;
        return find(r.fares, f -> f.from.equals(a) && f.to.equals(b));
    }

    // Trips: a schedule on a day, id "<schedule>.<yyyyMMdd>", made when first asked for
    Trip trip(String tripId) {
        int dot = tripId.lastIndexOf('.');
        Schedule s = dot < 0 ? null : find(seed.schedules, x -> x.id.equals(tripId.substring(0, dot)));
        String d = tripId.substring(dot + 1);
        return s == null || !d.matches("\\d{8}") ? null : trip(s, parseDay(d.replaceAll("(....)(..)(..)", "$1-$2-$3")));
    }

    Trip trip(Schedule s, Date date) {
        String id = s.id + "." + format("yyyyMMdd", date);
        if (trips.containsKey(id)) return trips.get(id);
        Trip t = new Trip();
        t.id = id; t.route = find(seed.routes, r -> r.id.equals(s.route)); t.bus = find(seed.buses, b -> b.id.equals(s.bus));
        t.type = find(seed.busTypes, b -> b.id.equals(t.bus.type));
        String[] hm = s.departure.split(":");
        t.departure = date.getTime() + (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) * MINUTE;
        trips.put(id, t);
        return t;
    }

    // Seats
    /** Every cell of a bus type's grid, row by row; aisle cells have no seat number. */
    static List<SeatTemplateRep> layout(BusType b) {
        List<SeatTemplateRep> out = new ArrayList<>();
        for (int row = 0; row < b.grid.size(); row++) {
            String[] c = b.grid.get(row).trim().split("\\s+");
            for (int col = 0; col < c.length; col++) {
                SeatTemplateRep s = new SeatTemplateRep();
                s.row = row + 1; s.column = col + 1; s.level = 1; s.busTypeId = b.id;
                out.add(s);
                if (c[col].equals("_")) continue;
                s.seatNo = c[col];
                s.seatType = (col > 0 && c[col - 1].equals("_")) || (col + 1 < c.length && c[col + 1].equals("_")) ? "Aisle" : "Window";
            }
        }
        return out;
    }

    static SeatTemplateRep seat(BusType b, String seatNo) { return find(layout(b), s -> seatNo.equals(s.seatNo)); }

    boolean active(Hold h) { return h.booking != null || now() - h.created < seed.holdMinutes * MINUTE; }

    /** A seat's state as the given owner sees it: their own unbooked hold still reads AVAILABLE. */
    SeatStatusRep seatStatus(Trip t, String seatNo, String viewer) {
        Hold h = t.seats.get(seatNo);
        if (h == null || !active(h)) return SeatStatusRep.AVAILABLE;
        if (h.booking != null) return h.booking.rep.bookingStatus == BookingStatus.CONFIRMED ? SeatStatusRep.CONFIRMED : SeatStatusRep.PENDING;
        return h.owner.equals(viewer) ? SeatStatusRep.AVAILABLE : SeatStatusRep.PENDING;
    }

    int available(Trip t, String viewer) {
        int n = 0;
        for (SeatTemplateRep s : layout(t.type)) if (s.seatNo != null && seatStatus(t, s.seatNo, viewer) == SeatStatusRep.AVAILABLE) n++;
        return n;
    }

    // Representations
    ScheduleRep scheduleRep(Trip t, int from, int to) {
        ScheduleRep s = new ScheduleRep();
        s.departureDateTime = new Date(t.departure); s.subRouteDepartureDateTime = new Date(t.at(from)); s.arrivalDateTime = new Date(t.at(to));
        return s;
    }

    SubRouteRep subRouteRep(Trip t, int from, int to) {
        SubRouteRep s = new SubRouteRep();
        s.id = t.id + "." + t.route.stops.get(from).location + "." + t.route.stops.get(to).location;
        s.routeId = t.route.id; s.source = location(t.route, from); s.destination = location(t.route, to);
        s.subRouteDepartureDateTime = new Date(t.at(from));
        return s;
    }

    TripRep tripRep(Trip t, int from, int to, double unit) {
        TripRep r = new TripRep();
        r.tripId = t.id; r.operatorRep = seed.operator; r.departureGate = t.route.gate;
        r.source = location(t.route, 0); r.destination = location(t.route, t.route.stops.size() - 1); // the trip's own ends
        r.routeRep = new RouteRep();
        r.routeRep.id = t.route.id; r.routeRep.routeNameEN = t.route.nameEN; r.routeRep.routeNameMM = t.route.nameMM;
        r.scheduleRep = scheduleRep(t, from, to);
        r.subRouteDepartureDateTime = new Date(t.at(from));
        r.checkInTime = new Date(t.at(from) - seed.checkInMinutes * MINUTE);
        r.busType = t.type.nameEN; r.price = money(unit);
        return r;
    }

    // Search: each schedule whose route passes source then destination, with a fare between them
    List<BookableOptionRep> bookableOptions(String src, String dst, String date, int tickets, boolean foreign, String viewer) {
        if (src == null || dst == null || tickets < 1) throw Fail.bad("sourceid, destinationid and numberofticket >= 1 are required");
        Date day = parseDay(date);
        List<BookableOptionRep> out = new ArrayList<>();
        for (Schedule s : date.compareTo(day(new Date(now()))) < 0 ? new ArrayList<Schedule>() : seed.schedules) {
            Route r = find(seed.routes, x -> x.id.equals(s.route));
            int from = stop(r, src), to = stop(r, dst);
            Fare f = fare(r, from, to);
            for (int back = 1; f != null && back >= 0; back--) { // a trip of the day before may reach the stop on this day
                Trip t = trip(s, new Date(day.getTime() - back * 1440 * MINUTE));
                if (!day(new Date(t.at(from))).equals(date) || available(t, viewer) < tickets) continue;
                double unit = foreign ? f.foreignPrice : f.price;
                BookableOptionRep o = new BookableOptionRep();
                SubRouteRep sub = subRouteRep(t, from, to);
                o.tripId = t.id; o.subRouteId = sub.id; o.source = sub.source; o.destination = sub.destination;
                o.scheduleRep = scheduleRep(t, from, to);
                o.operatorRep = seed.operator; o.departureGate = r.gate; o.routeNameEN = r.nameEN; o.routeNameMM = r.nameMM;
                o.busNo = t.bus.busNo; o.busType = t.type.nameEN; o.busTypeMM = t.type.nameMM;
                o.numberOfTicket = tickets; o.unitprice = money(unit); o.totalprice = money(unit * tickets);
                out.add(o);
            }
        }
        out.sort(Comparator.comparing(o -> o.scheduleRep.subRouteDepartureDateTime));
        return out;
    }

    /** The trip's bus with every grid cell (aisles have isSeat false) and each seat's state for the viewer. */
    List<BusRep> buses(String tripId, String viewer) {
        Trip t = trip(tripId);
        if (t == null) throw new Fail(404, "TK_BS_00001", "No trip " + tripId);
        BusRep b = new BusRep();
        b.id = t.bus.id; b.busNo = t.bus.busNo; b.routeNameEN = t.route.nameEN; b.departureDateTime = new Date(t.departure);
        BusTypeRep type = b.busTypeRep = new BusTypeRep();
        type.id = t.type.id; type.name = type.busTypeNameEN = t.type.nameEN; type.busTypeNameMM = t.type.nameMM;
        type.numOfRow = t.type.grid.size(); type.numOfLevel = 1;
        b.seatRepList = new ArrayList<>();
        for (SeatTemplateRep cell : layout(t.type)) {
            SeatRep s = new SeatRep();
            s.row = cell.row; s.column = cell.column; s.level = 1; s.busId = t.bus.id; s.seatNo = cell.seatNo;
            type.numOfColumn = Math.max(type.numOfColumn, cell.column);
            b.seatRepList.add(s);
            if (cell.seatNo == null) {
                s.isAisle = true;
                s.seatStatusType = SeatStatusRep.NONE;
                if (type.aisleColumn == 0) type.aisleColumn = cell.column;
                continue;
            }
            s.id = t.id + "." + cell.seatNo; s.isSeat = true; s.seatType = cell.seatType; s.isSeatOnAisle = cell.seatType.equals("Aisle");
            s.seatStatusType = seatStatus(t, cell.seatNo, viewer);
            Hold h = t.seats.get(cell.seatNo);
            if (s.seatStatusType != SeatStatusRep.AVAILABLE && h.booking != null) s.travellerGroupType = h.booking.rep.primaryTraveller.travellerGroupType;
            if (s.seatStatusType == SeatStatusRep.CONFIRMED) b.numberOfSoldSeat++;
            if (s.seatStatusType == SeatStatusRep.PENDING) b.numberOfBlockSeat++;
            type.numOfSeat = ++b.totalSeat;
        }
        return Collections.singletonList(b);
    }

    // Holds: seat ids are "<trip id>.<seat number>", sub-route ids "<trip id>.<from>.<to>"
    ReservedSeatRep reserve(ReservedSeatRep req, String owner, Agent agent) {
        if (req.subRouteId == null || req.reservedSeatIdList == null || req.reservedSeatIdList.isEmpty()) {
            throw Fail.bad("subRouteId and reservedSeatIdList are required");
        }
        String[] p = req.subRouteId.split("\\.");
        Trip t = p.length == 4 ? trip(p[0] + "." + p[1]) : null;
        int from = t == null ? -1 : stop(t.route, p[2]), to = t == null ? -1 : stop(t.route, p[3]);
        if (t == null || fare(t.route, from, to) == null) throw new Fail(404, "TK_BS_00001", "No sub-route " + req.subRouteId);
        List<String> nos = new ArrayList<>();
        for (String id : new LinkedHashSet<>(req.reservedSeatIdList)) {
            String no = id.startsWith(t.id + ".") ? id.substring(t.id.length() + 1) : "";
            if (seat(t.type, no) == null) throw Fail.bad("No seat " + id + " on trip " + t.id);
            if (seatStatus(t, no, owner) != SeatStatusRep.AVAILABLE) throw new Fail(409, "TK_RS_00002", "Seat " + no + " is already taken");
            nos.add(no);
        }
        Hold h = new Hold();
        h.id = "RS" + nextId(); h.owner = owner; h.trip = t; h.from = from; h.to = to; h.foreign = req.foreign; h.created = now();
        for (String no : nos) {
            Hold old = t.seats.put(no, h);
            if (old != null) old.seatNos.remove(no); // the owner's own earlier hold, or a lapsed one
            h.seatNos.add(no);
        }
        holds.put(h.id, h);
        ReservedSeatRep out = new ReservedSeatRep();
        out.id = h.id; out.agentId = agent == null ? null : agent.id; out.subRouteId = req.subRouteId; out.foreign = req.foreign;
        out.reservedSeatIdList = new ArrayList<>(req.reservedSeatIdList);
        return out;
    }

    // Bookings: made from a live hold and its traveller, PROCESSING until paid
    Booking createBooking(BookingInfoRep req, String owner, Agent agent, String email) {
        Hold h = req.reservedSeatId == null ? null : holds.get(req.reservedSeatId);
        if (h == null || !h.owner.equals(owner)) throw new Fail(404, "TK_BS_00013", "No seat reservation " + req.reservedSeatId);
        if (h.booking != null) throw new Fail(409, "TK_BS_00010", "Reservation " + h.id + " is already booked");
        if (!active(h) || h.seatNos.isEmpty()) throw new Fail(410, "TK_BS_00013", "Seat reservation " + h.id + " has expired");
        TravellerRep tr = req.primaryTraveller;
        if (tr == null || tr.name == null || tr.name.trim().isEmpty() || tr.primaryPhone == null || tr.primaryPhone.trim().isEmpty()) {
            throw Fail.bad("Traveller name and phone are required");
        }
        Trip t = h.trip;
        Fare f = fare(t.route, h.from, h.to);
        double unit = h.foreign ? f.foreignPrice : f.price, total = unit * h.seatNos.size();
        double commission = agent == null ? 0 : Math.round(total * agent.commissionRate);
        BookingInfoRep b = new BookingInfoRep();
        b.id = nextId(); b.bookingReferenceNumber = "BK" + b.id; b.bookingStatus = BookingStatus.PROCESSING;
        b.bookingDate = new Date(now()); b.numberOfTicket = h.seatNos.size(); b.reservedSeatId = h.id;
        b.primaryTraveller = tr; b.specialRequest = req.specialRequest; b.userEmail = email;
        b.totalAmount = money(total); b.totalDiscountAmount = money(0);
        b.totalAgentCommissionAmount = money(commission); b.totalNetAmount = money(total - commission);
        b.subRouteRep = subRouteRep(t, h.from, h.to);
        b.tripRep = tripRep(t, h.from, h.to, unit);
        b.busNo = t.bus.busNo; b.busType = t.type.nameEN;
        b.ticketRepList = new ArrayList<>();
        for (String no : h.seatNos) {
            TicketRep k = new TicketRep();
            k.busNo = t.bus.busNo; k.seatTemplate = seat(t.type, no);
            b.ticketRepList.add(k);
        }
        Booking k = new Booking();
        k.rep = b; k.owner = owner; k.agent = agent;
        h.booking = k;
        bookings.put(b.id, k);
        return k;
    }

    Booking booking(String id, String owner) {
        Booking b = id == null ? null : bookings.get(id);
        if (b == null || !b.owner.equals(owner)) throw new Fail(404, "TK_BS_00001", "No booking " + id);
        return b;
    }

    List<Booking> ownedBy(String owner) {
        List<Booking> out = new ArrayList<>();
        for (Booking b : bookings.values()) if (b.owner.equals(owner)) out.add(b);
        return out;
    }

    /** Sorts (bookingdate: newest first, departuredate: soonest first), totals all rows, then cuts the page. */
    BookingInfoListRep page(List<Booking> all, String sortBy, Integer offset, Integer rows, boolean dueNet) {
        Comparator<Booking> booked = Comparator.comparing((Booking b) -> b.rep.bookingDate).thenComparing(b -> Long.parseLong(b.rep.id));
        if (sortBy == null || sortBy.equals("bookingdate")) all.sort(booked.reversed());
        else if (sortBy.equals("departuredate")) all.sort(Comparator.comparing((Booking b) -> b.rep.tripRep.scheduleRep.subRouteDepartureDateTime).thenComparing(booked));
        else throw Fail.bad("sortby must be departuredate or bookingdate");
        BookingInfoListRep out = new BookingInfoListRep();
        out.bookingInfoIdList = new ArrayList<>();
        out.bookingInfoRepList = new ArrayList<>();
        for (Booking b : all) {
            out.totalAmount += dueNet ? b.rep.totalNetAmount.amount : b.rep.totalAmount.amount;
            out.totalDiscount += b.rep.totalDiscountAmount.amount;
            out.bookingInfoIdList.add(b.rep.id);
        }
        out.index = Math.min(Math.max(offset == null ? 0 : offset, 0), all.size());
        int end = rows == null || rows <= 0 ? all.size() : Math.min(all.size(), out.index + rows);
        for (Booking b : all.subList(out.index, end)) out.bookingInfoRepList.add(b.rep);
        out.totalRowCount = all.size(); out.totalRowReturn = out.bookingInfoRepList.size();
        return out;
    }

    // Payments
    PaymentInfoRep paymentInfo(double amount, double fee, PaymentInfoType kind, PaymentType type) {
        PaymentInfoRep p = new PaymentInfoRep();
        p.id = p.paymentInfoId = "PI" + nextId();
        p.amount = money(amount); p.paymentFee = money(fee); p.netAmount = money(amount + fee);
        p.paymentInfoType = kind; p.paymentType = type; p.paymentStatus = PaymentStatus.PENDING;
        return p;
    }

    void confirm(Booking b) {
        b.rep.bookingStatus = BookingStatus.CONFIRMED;
        for (TicketRep t : b.rep.ticketRepList) t.ticketStatusType = TicketStatusType.CONFIRMED;
    }

    /** Pays one booking: a processing one is confirmed, an outstanding one gives its amount back to the agent. */
    boolean payBooking(Booking b, PaymentInfoRep via) {
        if (b.rep.paid) return false;
        if (b.rep.bookingStatus == BookingStatus.PROCESSING) confirm(b);
        else if (b.agent != null) b.agent.used -= b.rep.totalNetAmount.amount;
        if (b.rep.paymentInfoRep == null) {
            b.rep.paymentInfoRep = via != null ? via : paymentInfo(b.rep.totalNetAmount.amount, 0, PaymentInfoType.PAY_NOW, PaymentType.CB_DD);
        }
        b.rep.paymentInfoRep.paymentStatus = PaymentStatus.PAID;
        b.rep.paid = true;
        return true;
    }

    boolean payInvoice(Invoice inv) {
        if (!"UNPAID".equals(inv.rep.invoiceStatus)) return false;
        inv.rep.invoiceStatus = "PAID"; inv.rep.paidDateInString = new Date(now());
        inv.rep.paymentReference = inv.rep.paymentInfoRep.transactionId = "TX" + nextId();
        inv.rep.paymentInfoRep.paymentStatus = PaymentStatus.PAID;
        for (Booking b : inv.bookings) payBooking(b, inv.rep.paymentInfoRep);
        return true;
    }

    Invoice openInvoice(Booking b) {
        for (Invoice i : invoices.values()) if ("UNPAID".equals(i.rep.invoiceStatus) && i.bookings.contains(b)) return i;
        return null;
    }
}
