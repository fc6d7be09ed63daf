// Stand-in for Google Analytics' Tracker: sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    /** Sets the screen name; ignored. */
    public void setScreenName(String screen) {
    }

    /** Sends a hit; ignored. */
    public void send(Map<String, String> hit) {
    }
}
