// Stand-in for the Connect IQ SDK's exception: the SDK is not initialized.
package com.garmin.android.connectiq.exception;

public class InvalidStateException extends Exception {
    public InvalidStateException(String message) {
        super(message);
    }
}
