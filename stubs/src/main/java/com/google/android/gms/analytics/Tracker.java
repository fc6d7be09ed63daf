// Stand-in for Google Analytics' Tracker: does nothing.
package com.google.android.gms.analytics;

public class Tracker extends g {
}
