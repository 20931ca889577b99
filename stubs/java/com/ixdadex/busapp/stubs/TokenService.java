// Stand-in for the payment-token service (the app's TokenApi under /payment/): hands out a
// temporary token that opens the payment portal page for one unpaid invoice of the signed-in agent.
package com.ixdadex.busapp.stubs;

import com.google.gson.JsonObject;
import com.ixdadex.busapp.rest.models.TokenGenerateRep;
import com.ixdadex.busapp.stubs.StubServer.Call;
import com.ixdadex.busapp.stubs.StubServer.Fail;

import java.math.BigDecimal;

final class TokenService {
    static final long TOKEN_MINUTES = 30;

    static Object answer(Store s, Call c) {
        if (!c.is("POST", "temporarytokens")) throw new Fail(404, "PS_BS_00404", "No such endpoint: " + c.method + " " + c.path);
        TokenGenerateRep req = c.body(TokenGenerateRep.class);
        String access = c.header("access-token") != null ? c.header("access-token") : req.getAccessToken();
        Store.Agent a = BookingService.agent(s, access);
        Store.Invoice inv = req.getInvoiceId() == null ? null : s.invoices.get(req.getInvoiceId());
        if (inv == null || inv.agent != a) throw new Fail(404, "PS_BS_00404", "No invoice " + req.getInvoiceId());
        if (!"UNPAID".equals(inv.rep.invoiceStatus)) {
            throw new Fail(409, "TK_BS_00010", "Invoice " + inv.rep.invoiceRefNumber + " is " + inv.rep.invoiceStatus);
        }
        BigDecimal due = BigDecimal.valueOf(inv.rep.totalNetAmount.amount);
        if (req.getAmount() == null || req.getAmount().subtract(due).abs().doubleValue() > 0.01) {
            throw Fail.bad("Amount " + req.getAmount() + " does not match invoice amount " + due.toPlainString());
        }
        Store.PayToken t = new Store.PayToken();
        t.invoiceId = inv.rep.invoiceId;
        t.expires = s.now() + TOKEN_MINUTES * Store.MINUTE;
        JsonObject out = new JsonObject();
        String token = s.token();
        s.payTokens.put(token, t);
        out.addProperty("token", token);
        return out;
    }
}
