// Stand-in for the Connect IQ SDK's exception: Garmin Connect cannot be reached.
package com.garmin.android.connectiq.exception;

public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
