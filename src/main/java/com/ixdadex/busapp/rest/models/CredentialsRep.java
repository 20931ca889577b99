/*
 * Holds a username, password and appId as three plain strings.
 */
package com.ixdadex.busapp.rest.models;

public class CredentialsRep {
    public String username;
    public String password;
    public String appId;
}
