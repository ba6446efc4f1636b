// Stand-in for the remote configuration client library: its unchecked exception.
package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions;

public class RemoteConfigurationException extends RuntimeException {
    public RemoteConfigurationException(String message) {
        super(message);
    }
}
