// Stand-in for ARCore's com.google.ar.core.exceptions.UnsupportedConfigurationException: the device cannot run the config given to Session.configure (unchecked).
package com.google.ar.core.exceptions;

public class UnsupportedConfigurationException extends RuntimeException {
    public UnsupportedConfigurationException(String message) {
        super(message);
    }
}
