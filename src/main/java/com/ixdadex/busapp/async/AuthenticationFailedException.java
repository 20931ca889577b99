/*
 * Checked exception for a rejected request whose message carries the HTTP status, e.g.
 * "Authentication Failed. Status : 401".
 */
package com.ixdadex.busapp.async;

public class AuthenticationFailedException
        extends Exception {
    public AuthenticationFailedException(int
                                                 statusCode) {
        super("Authentication Failed. Status : " + statusCode);
    }
}
