// Stand-in for the remote configuration client library: its unchecked exception.
package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions;

public class a extends RuntimeException {
    public a(String message) {
        super(message);
    }
}
