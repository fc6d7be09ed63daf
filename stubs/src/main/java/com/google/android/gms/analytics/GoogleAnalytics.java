// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that do nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configRes) {
        return new Tracker();
    }
}
