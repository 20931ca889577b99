/*
 * Checked exception that carries a server error code beside a display message; the message is also
 * passed to the superclass, so getMessage returns it too.
 */
package com.ixdadex.busapp.async;

public class ErrorCodeException extends Exception {
    public String errorCode;
    public String errorMessage;

    public ErrorCodeException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
}
