// Stand-in for Google Analytics v4's Tracker (play-services-analytics, see GoogleAnalytics here): it keeps
// its tracking id and the switches the app turns on; no hit is ever sent.
package com.google.android.gms.analytics;

public class Tracker {

	private final String trackingId;
	private boolean advertisingIdCollection;
	private boolean autoActivityTracking;
	private boolean exceptionReporting;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void enableAutoActivityTracking(boolean enabled) {
		autoActivityTracking = enabled;
	}

	public void enableExceptionReporting(boolean enabled) {
		exceptionReporting = enabled;
	}
}
