// Stand-in for the operator wrapper API (the app's BusApi under /wrapper/api/): direct sales to a
// customer signed in by e-mail PIN, who sends "Authorization: Bearer <token>" on every other call.
package com.ixdadex.busapp.stubs;

import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.stubs.StubServer.Call;
import com.ixdadex.busapp.stubs.StubServer.Fail;

final class WrapperApi {
    static Object answer(Store s, Call c) {
        if (c.is("POST", "auth/pinrequest")) return PinSignIn.request(s, c.body(PinRequestRep.class));
        if (c.is("POST", "auth/pinchallenge")) return PinSignIn.challenge(s, c.body(PinChallengeRep.class));
        String auth = c.header("Authorization");
        String email = auth != null && auth.startsWith("Bearer ") ? s.bearers.get(auth.substring(7).trim()) : null;
        if (email == null) throw new Fail(401, "AU_00001", "Sign-in required");
        String owner = "email:" + email;
        if (c.is("GET", "locations")) return s.seed.locations;
        if (c.is("GET", "bookableoption")) return BookingService.options(s, c, owner);
        if (c.is("GET", "trip/[^/]+/bus")) return s.buses(c.segment(1), owner);
        if (c.is("POST", "reservedseat")) return s.reserve(c.body(ReservedSeatRep.class), owner, null);
        if (c.is("POST", "bookingdetail")) {
            Store.Booking b = s.createBooking(c.body(BookingInfoRep.class), owner, null, email);
            BookingAttemptDescriptorRep d = new BookingAttemptDescriptorRep();
            d.id = Long.valueOf(b.rep.id);
            d.integrityHash = s.hash("booking:" + b.rep.id);
            return d;
        }
        if (c.is("GET", "bookingdetail")) {
            return s.page(s.ownedBy(owner), c.q("sortby"), c.qInt("offset"), c.qInt("numofrow"), false);
        }
        throw new Fail(404, "BS_00404", "No such endpoint: " + c.method + " " + c.path);
    }
}
