// Stand-in for the Connect IQ SDK's watch application, named by its application id.
package com.garmin.android.connectiq;

public class IQApp {
    private final String applicationId;

    public IQApp(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
