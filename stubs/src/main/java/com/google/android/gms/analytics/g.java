// Stand-in for Google Analytics' tracker base class: sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class g {

    /** Sets the screen name; ignored. */
    public void a(String screen) {
    }

    /** Sends a hit; ignored. */
    public void a(Map<String, String> hit) {
    }
}
