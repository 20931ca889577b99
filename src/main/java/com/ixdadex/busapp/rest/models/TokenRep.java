package com.ixdadex.busapp.rest.models;

/**
 * A temporary token from the payment service, used to open the payment portal.
 */
public class TokenRep {
    /**
     * Set only from the service's answer. It is temporary, so read it just before opening the
     * portal.
     */
    private String token;

    public String getToken() {
        return token;
    }
}
