/*
 * Checks which headers the app's API clients add, using the response codes the test server returns
 * with and without them. The booking API's token comes from signing in as the agent; the wrapper
 * API's bearer token comes from the PIN sign-in.
 */
package com.ixdadex.busapp;

import com.ixdadex.busapp.rest.models.CredentialsRep;

import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.ixdadex.busapp.BookingFixtures.ok;
import static org.junit.Assert.assertEquals;

/** The interceptors' headers, seen through what the stand-in server takes and refuses. */
public class ApiHeadersTest extends AppTestBase {
    @Test
    public void bookingCallsCarryTheOperatorIdAndAccessToken() throws IOException {
        CredentialsRep credentials = new CredentialsRep();
        credentials.username = AGENT_NAME;
        credentials.password = AGENT_PASSWORD;
        String token = ok(app.getBookingApi().authenticate(credentials)).authenticationToken;
        // This connection is opened outside the app's client, so only the access-token header set
        // below is sent.
        HttpURLConnection bare = (HttpURLConnection) new URL(app.getServiceEndPoint() + "location").openConnection();
        bare.setRequestProperty("access-token", token);
        assertEquals(400, bare.getResponseCode()); // a call naming no operator is refused
        assertEquals(401, app.getBookingApi().listLocations().execute().code()); // no token held, none sent
        // Once the app holds the token it is sent with each call, and the same listing succeeds.
        app.setAuthToken(token);
        assertEquals(200, app.getBookingApi().listLocations().execute().code());
    }

    @Test
    public void wrapperCallsCarryTheBearerToken() throws IOException {
        assertEquals(401, app.getWrapperApi().listLocations().execute().code());
        // The bearer token comes from a full PIN request and challenge through the wrapper API.
        app.setDirectSalesAuthToken(DirectSalesTest.pinToken(app, DirectSalesTest.EMAIL));
        assertEquals(200, app.getWrapperApi().listLocations().execute().code());
    }
}
