/*
 * Carries a password change both ways: the four setters fill in the request, and after the reply,
 * isResult tells whether the change was made. The confirmed password is sent to the server
 * alongside the new one.
 */
package com.ixdadex.busapp.rest.models;

/**
 * Password change request and answer; result tells whether the change was made.
 */
public class AccountRep {
    /**
     * These fields have setters but no getters, so they are only written by the app and read when
     * the object is serialized into the request.
     */
    private String userId;
    private String currentPassword;
    private String password;
    private String confirmedPassword;
    /**
     * Has only a getter, so it is filled in from the response; a missing value reads as false.
     */
    private boolean result;

    public String getPassword() {
        return password;
    }

    public boolean isResult() {
        return result;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConfirmedPassword(String confirmedPassword) {
        this.confirmedPassword = confirmedPassword;
    }
}
