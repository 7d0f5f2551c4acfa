package com.google.android.iab;

/**
 * Thrown by synchronous helper calls that fail; the message is the result's.
 */
public class IabException extends Exception {
    public IabException(IabResult result) {
        super(result.getMessage());
    }
}
