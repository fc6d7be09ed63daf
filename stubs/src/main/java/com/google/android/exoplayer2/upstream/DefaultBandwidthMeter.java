// Stand-in for ExoPlayer's DefaultBandwidthMeter: written for this project, not taken from the
// library. The app passes it around as the transfer listener; it measures nothing.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
