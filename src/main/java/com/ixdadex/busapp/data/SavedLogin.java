package com.ixdadex.busapp.data;

/**
 * The last signed-in user's credentials, as kept by MainApplication. The location id is the
 * user's default departure location.
 */
public class SavedLogin {
    private String userId;
    private String userName;
    private String password;
    private String locationId;

    /**
     * The change-password screen replaces the whole login with a new one, keeping id, name and
     * location and holding the new password.
     */
    public SavedLogin(String userId, String userName, String password, String locationId) {
        this.userId = userId;
        this.userName = userName;
        this.password = password;
        this.locationId = locationId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * Only null means no default; an empty id still counts as one.
     */
    public boolean hasDefaultSourceLocation() {
        return locationId != null;
    }
}
