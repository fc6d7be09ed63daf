// Stand-in for ExoPlayer's SimpleExoPlayer: written for this project, not taken from the library.
// It decodes and draws nothing. Preparing a source reads the source's URL as text on a background
// thread and reports on the main thread: an error and idle when it cannot be read, otherwise the
// track groups found in an HLS master playlist (none for anything else) and ready.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleExoPlayer {

    /** Track type of each renderer slot: video, audio, metadata, text. */
    private static final int[] RENDERER_TRACK_TYPES = {2, 1, 4, 3};

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)x(\\d+)");
    private static final Pattern LEADING_NUMBER = Pattern.compile("^(\\d+)");

    private final DefaultTrackSelector trackSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ExoPlayer.EventListener> listeners = new ArrayList<>();

    private boolean playWhenReady;
    private int state = ExoPlayer.STATE_IDLE;
    private float volume = 1f;
    private boolean released;
    /** Counts prepares, so a reply for an earlier source is dropped. */
    private int preparation;
    private Format videoFormat;
    private long positionMs;
    /** Clock time the position last started running at, or -1 while it stands still. */
    private long runningSinceMs = -1;

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(ExoPlayer.EventListener listener) {
        listeners.add(listener);
    }

    /** Sets playWhenReady; a change is reported with the current state. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) {
            return;
        }
        setState(state, playWhenReady);
        for (ExoPlayer.EventListener listener : new ArrayList<>(listeners)) {
            if (released) {
                return;
            }
            listener.onPlayerStateChanged(this.playWhenReady, state);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Prepares the source: buffering now, the outcome later on the main thread. */
    public void prepare(MediaSource source) {
        if (released) {
            return;
        }
        final int current = ++preparation;
        videoFormat = null;
        positionMs = 0;
        setState(ExoPlayer.STATE_BUFFERING, playWhenReady);
        if (!notifyState(current)) {
            return;
        }
        Thread loader = new Thread(() -> {
            try {
                String body = source.load();
                mainHandler.post(() -> onLoaded(current, body));
            } catch (IOException error) {
                mainHandler.post(() -> onFailed(current, error));
            }
        }, "stand-in player loader");
        loader.setDaemon(true);
        loader.start();
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** Releases the player; no callbacks follow. */
    public void release() {
        released = true;
        setState(ExoPlayer.STATE_IDLE, playWhenReady);
        listeners.clear();
    }

    /** The current window index: there is one window. */
    public int getCurrentWindowIndex() {
        return 0;
    }

    /** Whether the window can be seeked in: every stream is treated as live. */
    public boolean isCurrentWindowSeekable() {
        return false;
    }

    /** Playback position in ms: time spent ready while playWhenReady was set. */
    public long getCurrentPosition() {
        long running = runningSinceMs >= 0 ? SystemClock.elapsedRealtime() - runningSinceMs : 0;
        return positionMs + running;
    }

    /** The video format from the HLS master playlist, or null. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    private void onFailed(int current, IOException error) {
        if (!isCurrent(current)) {
            return;
        }
        setState(ExoPlayer.STATE_IDLE, playWhenReady);
        ExoPlaybackException playbackError = new ExoPlaybackException(0, error);
        for (ExoPlayer.EventListener listener : new ArrayList<>(listeners)) {
            if (!isCurrent(current)) {
                return;
            }
            listener.onPlayerError(playbackError);
        }
        notifyState(current);
    }

    private void onLoaded(int current, String body) {
        if (!isCurrent(current)) {
            return;
        }
        TrackGroupArray[] rendererGroups = parseRendererGroups(body);
        TrackGroupArray videoGroups = rendererGroups[0];
        for (int i = 0; i < videoGroups.length && videoFormat == null; i++) {
            for (int j = 0; j < videoGroups.get(i).length; j++) {
                if (videoGroups.get(i).getFormat(j).width > 0) {
                    videoFormat = videoGroups.get(i).getFormat(j);
                    break;
                }
            }
        }
        List<TrackGroup> allGroups = new ArrayList<>();
        for (TrackGroupArray groups : rendererGroups) {
            for (int i = 0; i < groups.length; i++) {
                allGroups.add(groups.get(i));
            }
        }
        TrackGroupArray trackGroups = new TrackGroupArray(allGroups.toArray(new TrackGroup[0]));
        TrackSelectionArray selections =
                trackSelector.select(
                        new MappingTrackSelector.MappedTrackInfo(RENDERER_TRACK_TYPES, rendererGroups));
        for (ExoPlayer.EventListener listener : new ArrayList<>(listeners)) {
            if (!isCurrent(current)) {
                return;
            }
            listener.onTracksChanged(trackGroups, selections);
        }
        if (!isCurrent(current)) {
            return;
        }
        setState(ExoPlayer.STATE_READY, playWhenReady);
        notifyState(current);
    }

    /** Reports the state; false when the player was released or re-prepared meanwhile. */
    private boolean notifyState(int current) {
        for (ExoPlayer.EventListener listener : new ArrayList<>(listeners)) {
            if (!isCurrent(current)) {
                return false;
            }
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        return isCurrent(current);
    }

    private boolean isCurrent(int current) {
        return !released && current == preparation;
    }

    /** Changes state and playWhenReady, keeping the position clock in step. */
    private void setState(int newState, boolean newPlayWhenReady) {
        long now = SystemClock.elapsedRealtime();
        if (runningSinceMs >= 0) {
            positionMs += now - runningSinceMs;
            runningSinceMs = -1;
        }
        state = newState;
        playWhenReady = newPlayWhenReady;
        if (state == ExoPlayer.STATE_READY && playWhenReady) {
            runningSinceMs = now;
        }
    }

    /**
     * Renderer groups for each slot of RENDERER_TRACK_TYPES. In an HLS master playlist the
     * variants form one video group, and each audio or subtitle rendition is a group of one track.
     */
    private static TrackGroupArray[] parseRendererGroups(String body) {
        List<Format> variants = new ArrayList<>();
        List<TrackGroup> audio = new ArrayList<>();
        List<TrackGroup> text = new ArrayList<>();
        if (body.trim().startsWith("#EXTM3U")) {
            for (String rawLine : body.split("\r?\n")) {
                String line = rawLine.trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    Map<String, String> attributes = attributes(line);
                    int width = -1;
                    int height = -1;
                    Matcher resolution =
                            RESOLUTION.matcher(attributes.getOrDefault("RESOLUTION", ""));
                    if (resolution.matches()) {
                        width = Integer.parseInt(resolution.group(1));
                        height = Integer.parseInt(resolution.group(2));
                    }
                    variants.add(new Format("video/avc", null, -1, width, height));
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, String> attributes = attributes(line);
                    String type = attributes.get("TYPE");
                    String language = attributes.get("LANGUAGE");
                    if ("AUDIO".equals(type)) {
                        int channels = -1;
                        Matcher number =
                                LEADING_NUMBER.matcher(attributes.getOrDefault("CHANNELS", ""));
                        if (number.find()) {
                            channels = Integer.parseInt(number.group(1));
                        }
                        audio.add(new TrackGroup(
                                new Format("audio/mp4a-latm", language, channels, -1, -1)));
                    } else if ("SUBTITLES".equals(type)) {
                        text.add(new TrackGroup(new Format("text/vtt", language, -1, -1, -1)));
                    }
                }
            }
        }
        TrackGroupArray video = variants.isEmpty() ? new TrackGroupArray()
                : new TrackGroupArray(new TrackGroup(variants.toArray(new Format[0])));
        return new TrackGroupArray[] {video, new TrackGroupArray(audio.toArray(new TrackGroup[0])),
                new TrackGroupArray(), new TrackGroupArray(text.toArray(new TrackGroup[0]))};
    }

    /** The NAME=value pairs after the tag's colon, with quotes removed. */
    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }
}
