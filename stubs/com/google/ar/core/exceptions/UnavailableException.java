// Stand-in for ARCore's com.google.ar.core.exceptions.UnavailableException (ARCore cannot run here).
package com.google.ar.core.exceptions;

public class UnavailableException extends Exception {
    public UnavailableException(String message) {
        super(message);
    }
}
