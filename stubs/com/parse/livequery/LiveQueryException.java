// Stand-in for the Parse LiveQuery Android client (com.parse.livequery.LiveQueryException).
package com.parse.livequery;

public class LiveQueryException extends Exception {
    public LiveQueryException(String message) {
        super(message);
    }
}
