/*
 * Pairs an authenticated flag with a token string; the flag reads false when unset.
 */
package com.ixdadex.busapp.rest.models;

public class AuthenticationTokenRep {
    public boolean authenticated;
    public String authenticationToken;
}
