// Stand-in for Crashlytics, the crash reporting kit that Fabric starts: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
