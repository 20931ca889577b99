// PIN e-mail sign-in stand-in (auth/pinrequest, auth/pinchallenge): makes a PIN and its hash, logs
// the PIN instead of mailing it and keeps it for tests; a matching challenge gets a bearer token.
package com.ixdadex.busapp.stubs;

import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.stubs.StubServer.Fail;

import java.util.Locale;

final class PinSignIn {
    static final long PIN_MINUTES = 15;

    private static String key(String email) { return email == null ? null : email.trim().toLowerCase(Locale.ENGLISH); }

    static PinRequestRep request(Store s, PinRequestRep req) {
        String email = key(req.contactDetail);
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Fail.bad("A valid e-mail address is required");
        Store.Pin p = new Store.Pin();
        p.pin = s.pinDigits();
        p.hash = s.hash("pin:" + email + ":" + p.pin + ":" + s.token());
        p.expires = s.now() + PIN_MINUTES * Store.MINUTE;
        s.pins.put(email, p);
        System.out.println("[stub] PIN for " + email + ": " + p.pin);
        PinRequestRep out = new PinRequestRep();
        out.contactType = "email";
        out.contactDetail = req.contactDetail;
        out.pinHash = p.hash;
        out.isSuccess = true;
        return out;
    }

    static AuthenticationTokenRep challenge(Store s, PinChallengeRep req) {
        String email = key(req.contactDetail);
        Store.Pin p = email == null ? null : s.pins.get(email);
        AuthenticationTokenRep out = new AuthenticationTokenRep();
        if (p != null && !p.used && s.now() < p.expires && p.hash.equals(req.pinHash)
                && p.pin.equals(req.pinNumber == null ? null : req.pinNumber.trim())) {
            p.used = true;
            out.authenticated = true;
            out.authenticationToken = s.token();
            s.bearers.put(out.authenticationToken, email);
        }
        return out;
    }

    static String lastPin(Store s, String email) {
        Store.Pin p = s.pins.get(key(email));
        return p == null ? null : p.pin;
    }
}
