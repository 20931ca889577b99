/*
 * Tests the plain HttpCallAsyncTask, which hands the callback the response headers along with the
 * body and reports 401 and 403 without signing in again. outcome executes the task, idles and
 * returns what Outcome captured; signIn uses it to authenticate with the agent's credentials. One
 * test reads Userid and Locationid from the sign-in headers. The other checks that 401 and 403
 * become AuthenticationFailedException while a 404 does not.
 */
package com.ixdadex.busapp.async;

import com.ixdadex.busapp.AppTestBase;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;

import org.junit.Test;

import okhttp3.Headers;
import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HttpCallAsyncTaskTest extends AppTestBase {
    /** What a task handed its callback. */
    static final class Outcome<T> implements HttpCallAsyncTask.HttpCallback<T> {
        T result;
        Headers headers;
        Exception error;

        @Override
        public void onSuccess(T result, Headers headers) {
            this.result = result;
            this.headers = headers;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    }

    private <T> Outcome<T> outcome(Call<T> call) {
        Outcome<T> outcome = new Outcome<>();
        // The task takes just the app and the call, and it does not retry a refused request.
        HttpCallAsyncTask<T> task = new HttpCallAsyncTask<>(app, call);
        task.setCallback(outcome);
        task.execute();
        idle();
        return outcome;
    }

    private Outcome<AuthenticationTokenRep> signIn() {
        CredentialsRep credentials = new CredentialsRep();
        credentials.username = AGENT_NAME;
        credentials.password = AGENT_PASSWORD;
        return outcome(app.getBookingApi().authenticate(credentials));
    }

    @Test
    public void successHandsTheResponseHeaders() {
        Outcome<AuthenticationTokenRep> signIn = signIn();
        assertTrue(signIn.result.authenticated);
        assertEquals(AGENT_ID, signIn.headers.get("Userid"));
        assertEquals("YGN", signIn.headers.get("Locationid"));
    }

    @Test
    public void unauthorisedAndForbiddenRaiseAuthenticationFailedException() {
        // No token is held yet, so listing locations is refused with 401.
        Exception unauthorised = outcome(app.getBookingApi().listLocations()).error;
        assertTrue(unauthorised instanceof AuthenticationFailedException);
        assertEquals("Authentication Failed. Status : 401", unauthorised.getMessage());

        // With the agent's real token, AG2's record is still forbidden, giving 403.
        app.setAuthToken(signIn().result.authenticationToken);
        Exception forbidden = outcome(app.getBookingApi().getAgent("AG2")).error;
        assertTrue(forbidden instanceof AuthenticationFailedException);
        assertEquals("Authentication Failed. Status : 403", forbidden.getMessage());

        Exception missing = outcome(app.getBookingApi().getBooking("none")).error;
        assertFalse(missing instanceof AuthenticationFailedException);
        // A 404 comes through as a plain exception whose message is only the status code.
        assertEquals("404", missing.getMessage());
    }
}
