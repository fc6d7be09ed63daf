/*
 * Plays a channel's catch-up stream from a stored start time with ExoPlayer, an on-screen
 * programme bar and remote-key controls. LoadArchiveTask reads the stored channel, offset and
 * channel list and fetches the programme guide off the main thread. Its onPostExecute then
 * restores preferences and builds the player on the main thread. A one-second tick advances
 * arcSecOffset, the seconds played into the current programme; seeks move it and, a second later,
 * rebuild the URL with utc = arcOffset + arcSecOffset and recreate the player. When a programme
 * runs out the offset rolls to the next one and ArcJumpTask refetches the guide, while audio and
 * subtitle choices are kept per channel in FileStorage and in static fields shared with
 * FullscreenActivity.
 */
package eu.ixnolix.atv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import eu.electricalforcesmartiptv.pro.R;
import eu.ixnolix.atv.adapter.AudioTrackAdapter;
import eu.ixnolix.atv.common.App;
import eu.ixnolix.atv.common.FavouritesPreloader;
import eu.ixnolix.atv.common.HttpRequests;
import eu.ixnolix.atv.common.TrackItem;
import eu.ixnolix.atv.common.Logger;
import eu.ixnolix.atv.common.FileStorage;
import eu.ixnolix.atv.common.VideoUrlResolver;
import eu.ixnolix.atv.player.MediaSourceListener;
import eu.ixnolix.atv.player.PlayerTrackSelector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own player listener, registered in createPlayer, so state changes, track changes and
 * errors arrive in the callbacks near the end. The fields below are shared by the key handlers,
 * the timed runnables and the two background tasks.
 */
public class ArchiveActivity extends Activity implements ExoPlayer.EventListener {

    //InfoBar
    private ProgressBar epgProgress;
    private RelativeLayout infoBar;
    private LinearLayout channelInfo;
    private ScrollView channelInfoScroll;
    private TextView channelInfoTitle;
    private TextView channelInfoDesc;
    private TextView debugWindow;
    private TextView bitrateValue;
    private ProgressBar loadingSpinner;
    private TextClock fsClock;
    private Toast toast;

    private FrameLayout fsTools;
    private View fsToolsAudio;
    private ListView audioList;
    private LinearLayout audioListOuter;
    private LinearLayout volumeProgress;
    private ProgressBar volProgLeft;
    private ProgressBar volProgRight;
    private TextView aspectWindow;
    private TextView exitWindow;
    private LinearLayout channelNmFav;
    private TextView channelName;
    private TextView channelNumber;
    private ImageView chPicon;
    private TextView channelTime;
    private TextView channelEpgTitle;
    private TextView channelLeft;

    /**
     * Set when a centre press opened the bar; while true, STATE_READY does not schedule the
     * automatic hide of the bar.
     */
    private boolean infoBarAutoHide = false;
    /**
     * True during the short window after a centre press opened the bar; a second centre press in
     * that window opens the description instead of hiding the bar.
     */
    private boolean urlTimeoutPending = false;
    /**
     * Length of that window in milliseconds, used when posting urlTimeoutTask.
     */
    private int infoBarDelay = 350;
    private boolean playingFlag = false;
    private boolean resumeAfterPause = false;
    private boolean volumeVisible = false;
    /**
     * Set by the first exit key; a second exit key before exitHideTask clears it closes the app.
     */
    private boolean exitPending = false;
    /**
     * Set on STATE_ENDED so that restartPlayer skips its "Restarting" message; releasePlayer
     * clears it again.
     */
    private boolean ended = false;
    private boolean seekingFlag = false;
    private boolean backPressed = false;
    /**
     * Both handlers are created with the activity on the main thread, so their runnables can touch
     * views directly. infoHandler carries UI timeouts and the delayed reload, tickHandler the
     * archive clock, the guide refresh and retries.
     */
    private Handler infoHandler = new Handler();
    private Handler tickHandler = new Handler();
    private SimpleExoPlayerView playerView;
    private MediaSourceListener mediaSourceListener;

    //EPG
    private int epgStart, epgStop;
    private String epgTitle, epgDesc;
    private int epgDurationMin;

    /**
     * False while a key is held (a repeated down event), so release actions meant for short
     * presses can be skipped after a long press.
     */
    private boolean keyAccepted;
    private Tracker analyticsTracker;
    private DataSource.Factory dataSourceFactory;
    private Handler mainHandler;
    private boolean playWhenReady;
    private SimpleExoPlayer player;
    private TrackGroupArray trackGroups;
    private DefaultTrackSelector trackSelector;

    private TrackSelection.Factory adaptiveFactory;
    private TrackGroupArray videoTracks;
    private TrackGroupArray audioTracks;
    private TrackGroupArray subsTracks;
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    private MappingTrackSelector.SelectionOverride trackOverride;
    private ArrayList<Integer> audioIndices = new ArrayList<>();
    private HashMap<Integer, String> trackLabels = new LinkedHashMap<>();
    private ArrayList<Integer> subsIndices = new ArrayList<>();
    private ArrayList<TrackItem> audioTrackItems = new ArrayList<>();
    private ArrayList<TrackItem> subsTrackItems = new ArrayList<>();
    /**
     * Id of the chosen audio track in the "type-group-track" form built by loadAudioTracks, or
     * null for the player's default. It is static, so it outlives this instance; releasePlayer
     * resets it.
     */
    public static String audioTrack = null;
    /**
     * Index into audioTrackItems of the chosen track, or -1; the list row of that track is this
     * index + 1.
     */
    private int audioSelectedIndex = -1;
    /**
     * Subtitle id in the same form, or "3-off"; when it is null as a player is built, the text
     * renderer starts disabled.
     */
    public static String subsTrack = null;
    /**
     * Index of the chosen subtitle, compared against the list position minus two.
     */
    private int subsSelectedIndex = -1;
    /**
     * 1 or 3, matching the first field of the ids; decides whether showAudioTracks highlights the
     * audio or the subtitle choice.
     */
    private int selectedTrackType = 1;
    private String audioChNr;
    private String subsChNr;
    /**
     * Seconds moved by the next seekForward or seekBackward; the key handlers set it to 60 or 300
     * just before calling them.
     */
    private int seekAmount;
    private int seekStepLong = 15;
    private int seekStepMid = 7;
    /**
     * Seconds played into the current programme, counted by arcTickTask and moved by seeks.
     */
    private int arcSecOffset = 0;
    /**
     * Seconds counted since the last seek; seekBackward uses it to adjust arcUtc and every seek
     * zeroes it.
     */
    private int arcSecDelta = 0;
    private int arcTickMs = 1000;
    private boolean errorShown;
    private int groupCount = 0;
    private int currentGroup = 0;
    /**
     * Written on errors and discontinuities; -9223372036854775807L is the value stored when the
     * window cannot be seeked.
     */
    private int resumeWindow;
    private long resumePosition;
    private int volume = 100;
    private int aspectMode = 1;
    private JSONArray chData;
    private JSONArray groupList;
    private JSONArray favList;
    /**
     * Index into chData of the channel being played, read from storage.
     */
    private int arcChannel;
    private int chSortType;
    private Uri streamUri;
    private AsyncTask loadTask;
    /**
     * True between onStop and onStart; LoadArchiveTask checks it before starting playback.
     */
    private boolean stopped;
    private String chPlaylist;
    private String chName;
    private String chUrl;
    private String chNr;
    private String chFavPos;
    private String chPos;
    private String chPar;
    private String chAgent;
    private String arcUrl;
    /**
     * Start of the current programme in the units of the guide's "start" values: updateEpgInfo
     * matches it exactly, and rollovers add the programme length. arcUtc is the position sent in
     * the URL; localUtc is the device time in seconds taken when the channel data loaded.
     */
    private Long arcOffset;
    private Long arcUtc;
    private Long localUtc;
    /**
     * Guide response for the channel, whose arrays "epg", "desc", "start" and "stop" are read with
     * the same index; null until a fetch has been parsed.
     */
    private JSONObject epgData;
    private int arcMinutesLeft;
    /**
     * Counts retry attempts across errors; retryConnect gives up once it reaches 3, and
     * resetRetries sets it back to 0.
     */
    private int retryCount = 0;
    private boolean retryAllowed = true;
    /**
     * User agent the current dataSourceFactory was built with; applyUserAgent rebuilds the factory
     * only when chAgent differs from it.
     */
    private String lastAgent = "";

    //Buffer
    private int bufferMinMs = 0;
    private int bufferMaxMs = 0;
    private int bufferPlaybackMs = 0;
    private int bufferRebufferMs = 0;

    /**
     * One bandwidth meter for all instances, also passed to the data source factory when requested.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    //Runnables
    private Runnable infoBarHideTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("ibarTimeOut");
            // hideInfoBar closes an open description first, so one timeout can leave the bar
            // itself showing.
            hideInfoBar();
        }
    };
    private Runnable urlTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log("urlTimeout");
            // Ends the window, so the next centre press on a visible bar hides it rather than
            // opening the description.
            urlTimeoutPending = false;
        }
    };
    private Runnable volumeHideTask = new Runnable() {
        public void run() {
            // Posted one second after each volume change and reposted by the next one, so the bar
            // stays up while the volume keeps changing.
            Logger.log("volumeTimeout");
            volumeProgress.setVisibility(View.GONE);
        }
    };
    private Runnable aspectHideTask = new Runnable() {
        @Override
        public void run() {
            // Also closes the tools panel, because cycling the aspect from that panel leaves it
            // open.
            Logger.log("aspectTimeout");
            aspectWindow.setVisibility(View.GONE);
            if (fsTools.getVisibility() == View.VISIBLE) {
                fsTools.setVisibility(View.GONE);
            }
        }
    };
    private Runnable exitHideTask = new Runnable() {
        @Override
        public void run() {
            // Clearing exitPending means the next exit key only shows the hint again.
            Logger.log("exitTimeout");
            exitPending = false;
            exitWindow.setVisibility(View.GONE);
        }
    };
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            // Posted one second after a seek; each new seek removes and reposts it, so a burst of
            // presses ends in a single reload.
            Logger.log("setChUrlArcTimeout");
            reloadArcStream();
        }
    };
    private Runnable epgRefreshTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every minute until hideInfoBar or the description handlers remove it.
            Logger.log("Runnable epgInterval");
            updateEpgInfo();
            tickHandler.postDelayed(this, 60L * 1000);
        }
    };
    private Runnable arcTickTask = new Runnable() {
        @Override
        public void run() {
            // Drives the archive clock: one call per arcTickMs adds a second to arcSecOffset. Only
            // one chain may exist, so every post of this task is preceded by a removeCallbacks.
            advanceArcTime();
            tickHandler.postDelayed(this, arcTickMs);
        }
    };
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // Posted by onPlayerError with a delay that grows with retryCount.
            retryConnect();
        }
    };


    private void hideFsTools() {
        fsTools.setVisibility(View.GONE);
    }

    /**
     * Builds audioTrackItems once per player from the track groups of renderer index 1. It returns
     * early when there is no track info yet, when the list is already built, or when fewer than
     * two renderers are mapped; releasePlayer clears the list for the next player.
     */
    private void loadAudioTracks() {
        Logger.log("getAudioTrackList");
        if (trackInfo == null || audioTrackItems.size() > 0 || trackInfo.length <= 1) {
            return;
        }
        audioTracks = trackInfo.getTrackGroups(1);
        // Retrieve audio tracks
        for (int i = 0; i < audioTracks.length; i++) {
            TrackGroup trackGroup = audioTracks.get(i);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                String trackLang = trackGroup.getFormat(trackIndex).language;
                // Strips the prefixes, so "audio/vnd.dts" becomes "dts" and "audio/ac3" becomes
                // "ac3".
                String trackCodec = trackGroup.getFormat(trackIndex).sampleMimeType.replace("audio/", "").replace("vnd.", "");
                Integer trackChannels = trackGroup.getFormat(trackIndex).channelCount;
                String trackName;
                // With a language, "en" with 6 channels and codec "ac3" is labelled "EN AC3" and
                // with 2 channels "EN". Without one, a multichannel track takes the upper-case
                // codec, and a stereo track a number: group 0, track 1 gives "Audio 2".
                if (trackLang == null || trackLang.equals("und") || trackLang.equals("")) {
                    if (trackChannels > 2) {
                        trackName = trackCodec.toUpperCase();
                    } else {
                        trackName = "Audio " + (i + trackIndex + 1);
                    }
                } else {
                    if (trackChannels > 2) {
                        trackLang = trackLang + " " + trackCodec;
                    }
                    trackName = trackLang.toUpperCase();
                }
                // The id "1-group-track" is later split by VideoUrlResolver into the type and the
                // override's group and track indices.
                audioTrackItems.add(new TrackItem(trackName, "1-" + i + "-" + trackIndex));
            }
        }
    }

    /**
     * Same pattern as loadAudioTracks for renderer index 3, the text renderer that createPlayer
     * may disable.
     */
    private void loadSubsTracks() {
        Logger.log("getSubsTrackList");
        if (trackInfo == null || subsTrackItems.size() > 0 || trackInfo.length <= 1) {
            return;
        }
        subsTracks = trackInfo.getTrackGroups(3);
        //Retrieve subtitle tracks
        for (int i = 0; i < subsTracks.length; i++) {
            TrackGroup trackGroup = subsTracks.get(i);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                String trackLang = trackGroup.getFormat(trackIndex).language;
                String trackMime = trackGroup.getFormat(trackIndex).sampleMimeType.replace("application/", "");
                Integer trackChannels = trackGroup.getFormat(trackIndex).channelCount;
                // Drops tracks that have no language and the type cea-608; every other track is
                // kept.
                if (!(trackLang == null && trackMime.equals("cea-608"))) {
                    String trackName;
                    if (trackLang != null) trackName = trackLang.toUpperCase();
                    else trackName = trackMime.toUpperCase();
                    // Covers an empty language string; group 1, track 0 gives "SUB 2".
                    if (trackName.equals(""))
                        trackName = "SUB " + (i + trackIndex + 1);
                    subsTrackItems.add(new TrackItem(trackName, "3-" + i + "-" + trackIndex));
                }
            }
        }
        // Reached only when the list was built in this call, so an early return leaves the icon as
        // it was.
        if (subsTrackItems.size() > 0) {
            fsToolsAudio.setBackgroundResource(R.drawable.ic_audio_subs);
        } else {
            fsToolsAudio.setBackgroundResource(R.drawable.ic_audio);
        }
    }

    /**
     * Opens the track list and wires its keys. The rows come from AudioTrackAdapter, built from
     * both lists; by the index arithmetic below, an audio item sits at its index + 1 and a
     * subtitle item at its index + 2.
     */
    private void showAudioTracks() {
        Logger.log("audioActivate");

        loadAudioTracks();
        loadSubsTracks();

        // Nothing is shown when no audio tracks were found, even if subtitles exist.
        if (audioTrackItems.size() != 0) {
            audioListOuter.setVisibility(View.VISIBLE);
            final AudioTrackAdapter adapter = new AudioTrackAdapter(audioTrackItems, subsTrackItems);
            audioList.setAdapter(adapter);

            // A single audio track without subtitles gets an empty selector, so no row is
            // highlighted.
            if (audioTrackItems.size() <= 1 && subsTrackItems.size() < 1) {
                audioList.setSelector(new StateListDrawable());
            } else {
                updateAudioChNr();
                updateSubsChNr();
                audioList.setSelector(R.drawable.list_selector);
                if (audioTrack != null) {
                    for (int i = 0; i < audioTrackItems.size(); i++) {
                        //Find selected track
                        if (audioTrack.equals(audioTrackItems.get(i).getId())) {
                            audioSelectedIndex = i;
                        }
                    }
                }
                if (subsTrack != null) {
                    for (int i = 0; i < subsTrackItems.size(); i++) {

                        // For a stored "off" choice the loop leaves subsSelectedIndex at
                        // subsTrackItems.size() + audioTrackItems.size(): with 2 audio and 3
                        // subtitle tracks that is 5, and the list then selects position 7.
                        if (subsTrack.contains("off")) {
                            subsSelectedIndex = i + audioTrackItems.size() + 1;
                        } else {
                            //Find selected track
                            if (subsTrack.equals(subsTrackItems.get(i).getId())) {
                                subsSelectedIndex = i + audioTrackItems.size();
                            }
                        }
                    }
                }
                // Highlights the subtitle choice at index + 2 or the audio choice at index + 1,
                // depending on selectedTrackType.
                if (selectedTrackType != 1) {
                    audioList.setSelection(subsSelectedIndex + 2);
                } else {
                    audioList.setSelection(audioSelectedIndex + 1);
                }
            }
            audioList.requestFocus();

            //Listen Hide Audio Tracks
            audioList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Returning false passes these keys on to the ListView and then the activity,
                    // so up and down move the selection and the volume keys keep working.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_E:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_ESCAPE:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        case KeyEvent.KEYCODE_VOLUME_MUTE:
                            //Let the list and the activity handle these
                            return false;
                        default:
                            break;
                    }

                    // LEFT and RIGHT jump to the first or last row, since scrollListBy gets the
                    // full row count.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                scrollListBy(audioList, audioList.getCount() * -1);
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                scrollListBy(audioList, audioList.getCount());
                                break;
                            case KeyEvent.KEYCODE_R:
                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                            case KeyEvent.KEYCODE_BUTTON_B:
                            case KeyEvent.KEYCODE_PROG_RED:
                                hideAudioTracks();
                                break;
                            default:
                                //Block
                                break;
                        }
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BUTTON_A:
                            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                // On release of a select key the first field of the row's id gives
                                // the type. Choosing a different audio or subtitle row applies it
                                // and redraws the rows; choosing the row already in use records
                                // its type and closes the list.
                                int trackType = VideoUrlResolver.parseFirstField(getTrackNameAt(audioList.getSelectedItemPosition()));
                                if (trackType == 1 && audioList.getCount() > 1 && audioList.getSelectedItemPosition() != audioSelectedIndex+1) {
                                    setAudioTrack(getTrackNameAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 1);
                                    adapter.notifyDataSetChanged();
                                }else if (trackType == 3 && audioList.getCount() > 1 && audioList.getSelectedItemPosition() != subsSelectedIndex + 2) {
                                    setSubsTrack(getTrackNameAt(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 2);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    selectedTrackType = trackType;
                                    hideAudioTracks();
                                }
                                break;
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                                hideAudioTracks();
                                break;
                            default:
                                //Block
                                break;
                        }

                    }
                    // Returning true keeps every other key from reaching the list or the activity
                    // while the list has focus.
                    return true;
                }
            });

            //Listen Audio Tracks
            audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Same choice rules as the select keys above, for click selection.
                    int trackType = VideoUrlResolver.parseFirstField(getTrackNameAt(position));
                    if (trackType == 1 && audioList.getCount() > 1 && position != audioSelectedIndex + 1) {
                        setAudioTrack(getTrackNameAt(position), position - 1);
                        adapter.notifyDataSetChanged();
                    } else if (trackType == 3 && audioList.getCount() > 1 && position != subsSelectedIndex + 2) {
                        setSubsTrack(getTrackNameAt(position), position - 2);
                        adapter.notifyDataSetChanged();
                    } else {
                        selectedTrackType = trackType;
                        hideAudioTracks();
                    }
                }
            });
        }
    }

    private void hideAudioTracks() {
        audioListOuter.setVisibility(View.GONE);
    }

    /**
     * A channel numbered "ext" is keyed by its list position, any other by its channel number;
     * saveAudioPref and saveSubsPref use the same rule.
     */
    private void updateAudioChNr() {
        Logger.log("getAudioChNr");
        if (chNr.equals("ext")) {
            audioChNr = chPos;
        } else {
            audioChNr = chNr;
        }
    }

    /**
     * Reads this channel's stored choice and copies it to FullscreenActivity.audioLang so both
     * screens agree; an empty file means no choice.
     */
    private void loadAudioLang() {
        Logger.log("getAudioLang");
        updateAudioChNr();
        if (!FileStorage.readFile("audio-" + audioChNr).isEmpty()) {
            audioTrack = FileStorage.readFile("audio-" + audioChNr);
        } else {
            audioTrack = null;
        }
        FullscreenActivity.audioLang = audioTrack;
    }

    private void updateSubsChNr() {
        Logger.log("getSubsChNr");
        if (chNr.equals("ext")) {
            subsChNr = chPos;
        } else {
            subsChNr = chNr;
        }
    }

    private void loadSubsLang() {
        Logger.log("getSubsLang");
        updateSubsChNr();
        if (!FileStorage.readFile("subs-" + subsChNr).isEmpty()) {
            subsTrack = FileStorage.readFile("subs-" + subsChNr);
            // A stored "off" loads as null, which keeps the subtitle renderer disabled when
            // createPlayer builds the player.
            if (subsTrack.contains("off")) {
                subsTrack = null;
            }
        } else {
            subsTrack = null;
        }
        FullscreenActivity.subsLang = subsTrack;
    }

    private void showInfoBar() {

        // Shows the bar without moving focus; cancelling the pending hide keeps it up until
        // something posts the hide again.
        infoHandler.removeCallbacks(infoBarHideTask);
        infoBar.setVisibility(View.VISIBLE);

        updateArcProgress();
    }

    private void showInfoBarAndListen() {

        // Same as showInfoBar, plus focus on the bar and a new key listener for it.
        infoHandler.removeCallbacks(infoBarHideTask);
        infoBar.setVisibility(View.VISIBLE);

        updateArcProgress();

        //Listen infobar
        infoBar.requestFocus();
        infoBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // BACK down is consumed so the activity does not finish; the bar is hidden on the
                // matching release below.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            Logger.log("Prevent back infobar!!");
                            break;
                        default:
                            return false;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            Logger.log("Hide infobar!");
                            hideInfoBar();
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            // keyAccepted is false after a held key, so holding UP to raise the
                            // volume does not open the description on release.
                            if (keyAccepted) {
                                showChannelInfo();
                                Logger.log("Show description or hide infobar!");
                            }
                            break;
                        default:
                            return false;
                    }
                }
                return true;
            }
        });
    }

    private void hideInfoBar() {
        // Closes in two steps: with the description open only the description closes and focus
        // returns to the bar, otherwise the bar closes. The hide timer and the guide refresh are
        // cancelled in both cases.
        if (infoBar.getVisibility() == View.VISIBLE && channelInfo.getVisibility() == View.VISIBLE) {
            channelInfo.setVisibility(View.GONE);
            infoBar.requestFocus();
        } else if (infoBar.getVisibility() == View.VISIBLE) {
            infoBar.setVisibility(View.GONE);
        }
        infoHandler.removeCallbacks(infoBarHideTask);
        tickHandler.removeCallbacks(epgRefreshTask);
    }

    private void showChannelInfo() {

        infoHandler.removeCallbacks(infoBarHideTask);

        // An empty title means no programme matched, so the bar closes instead of opening an empty
        // description.
        if (channelInfoTitle.getText().toString().isEmpty()) {
            infoBar.setVisibility(View.GONE);
            tickHandler.removeCallbacks(epgRefreshTask);
        } else {
            channelInfo.setVisibility(View.VISIBLE);
            channelInfoScroll.requestFocus();
            //Listen infobar
            channelInfoScroll.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Scroll keys act on down. Closing keys act on release, and their down events
                    // are consumed so BACK cannot finish the activity.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                                channelInfoScroll.arrowScroll(ScrollView.FOCUS_UP);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                channelInfoScroll.arrowScroll(ScrollView.FOCUS_DOWN);
                                break;
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                                break;
                            default:
                                return false;
                        }
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_I:
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_BUTTON_L1:
                            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            case KeyEvent.KEYCODE_INFO:
                                channelInfo.setVisibility(View.GONE);
                                infoBar.setVisibility(View.GONE);
                                tickHandler.removeCallbacks(epgRefreshTask);
                                // Closing with a centre key also clears infoBarAutoHide.
                                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                                    infoBarAutoHide = false;
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                break;
                            default:
                                return false;
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void openSettings() {
        // Logs a settings event to the analytics tracker, then opens the settings screen.
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Settings").build());
        startActivity(new Intent(this, NoListActivity.class));
    }

    private void toggleClock() {
        // Stores "on" or "off" under "fsClock"; restorePlayerPrefs reads it back.
        if (fsClock.getVisibility() == View.VISIBLE) {
            fsClock.setVisibility(View.GONE);
            FileStorage.writeFile("fsClock", "off");
        } else {
            fsClock.setVisibility(View.VISIBLE);
            FileStorage.writeFile("fsClock", "on");
        }
    }

    private void showExitHint() {
        // The hint and its 3 s timeout are set before the check, so a first press only arms
        // exitPending. A second press inside those 3 s cancels the timeout, stores "fullscreen" as
        // the last state and finishes every activity of the task.
        infoHandler.removeCallbacks(exitHideTask);
        exitWindow.setVisibility(View.VISIBLE);
        infoHandler.postDelayed(exitHideTask, 3000);

        if (exitPending) {
            infoHandler.removeCallbacks(exitHideTask);
            FileStorage.writeFile("lastState", "fullscreen");
            finishAffinity();
        }
        exitPending = true;
    }

    private void goHome() {
        // Opens the home screen; this activity stays in the back stack.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    private void applyUserAgent() {
        // Rebuilds dataSourceFactory only when the channel's agent differs from lastAgent. For
        // agents "A", "A", "": the first call sets "A" and rebuilds, the second keeps the factory,
        // the third resets the app's agent and rebuilds.
        if (!chAgent.isEmpty()) {
            if (!chAgent.equals(lastAgent)) {
                lastAgent = chAgent;
                //Set new user agent and build new dsf
                ((App) this.getApplication()).setUserAgent(lastAgent);
                dataSourceFactory = createDataSourceFactory(true);
            }
        } else {
            if (!chAgent.equals(lastAgent)) {
                //No user agent set, reset the previous one
                ((App) this.getApplication()).resetUserAgent();
                dataSourceFactory = createDataSourceFactory(true);
            }
            lastAgent = "";
        }
    }

    private void createPlayer() {
        // Builds or reuses the player and prepares it with streamUri. Language preferences and the
        // user agent load first: the subtitle choice decides whether renderer 3 starts disabled,
        // and the agent decides which factory the source uses.
        Intent intent = getIntent();

        //Load audio/subtitle preferences from disk
        loadAudioLang();
        loadSubsLang();

        //Configure user agent
        applyUserAgent();

        // An existing player is only prepared again, keeping its trackSelector and renderer
        // settings.
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {

            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(ArchiveActivity.this, null, 2);

            adaptiveFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new PlayerTrackSelector();

            //Disable subtitle renderer as default option unless language is requested
            if (subsTrack == null) {
                trackSelector.setRendererDisabled(3, true);
            }

            trackGroups = null;

            // The fixed 15 s and 30 s fill the first two duration parameters of
            // DefaultLoadControl, and the stored size and its double fill the last two. So the
            // user setting governs how much is buffered before playback starts and after a
            // rebuffer.
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, new DefaultLoadControl(new DefaultAllocator(true, 64 * 1024), bufferPlaybackMs, bufferRebufferMs, bufferMinMs, bufferMaxMs));
            player.addListener(this);
            playerView.setPlayer(player);
            // playWhenReady is true here after onCreate or releasePlayer, so a new player starts
            // playing once ready.
            player.setPlayWhenReady(playWhenReady);

        }

        //Use HLS when the URL points to an m3u8 playlist
        String fileType = "";
        // "m3u8" anywhere in the URL, query included, forces HLS; otherwise createMediaSource
        // infers the type from the URI.
        if (streamUri.toString().contains("m3u8")) {
            fileType = "m3u8";
        }
        player.prepare(createMediaSource(streamUri, fileType));

        // volume runs 0 to 100, so 80 sets 0.8.
        player.setVolume(volume / 100.0f);
    }


    /**
     * Clears all track state, the static choices included, so the next player starts from the
     * preferences createPlayer loads. The player-specific part runs only when a player exists.
     */
    private void releasePlayer() {

        //Reset lang for new channel
        audioTrack = null;
        audioSelectedIndex = -1;
        subsTrack = null;
        subsSelectedIndex = -1;
        selectedTrackType = 1;

        videoTracks = null;
        audioTracks = null;
        subsTracks = null;
        trackOverride = null;
        trackInfo = null;
        audioTrackItems.clear();
        subsTrackItems.clear();

        if (player != null) {
            // Clears any subtitle still drawn on the view.
            playerView.getSubtitleView().setCues(null);
            playWhenReady = true;
            clearPlaybackPosition();
            player.release();
            player = null;
            trackSelector = null;
            mediaSourceListener = null;
        }
        ended = false;
    }

    private void savePlaybackPosition() {
        // A window that cannot be seeked stores the same value that clearPlaybackPosition sets,
        // not a position.
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = player.isCurrentWindowSeekable()
                ? Math.max(0L, player.getCurrentPosition())
                : -9223372036854775807L;
    }

    private void clearPlaybackPosition() {
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }

    private void loadBufferSettings() {
        // Stored "4000" gives 4000 and 8000 ms, nothing stored gives 2500 and 5000, and "0" gives
        // 0 and 500. A stored value that is not an integer makes parseInt throw.
        if (!FileStorage.readFile("bufferSize").isEmpty()) {
            bufferMinMs = Integer.parseInt(FileStorage.readFile("bufferSize"));
        } else {
            bufferMinMs = 2500;
        }
        if (bufferMinMs == 0) {
            bufferMaxMs = 500;
        } else {
            bufferMaxMs = bufferMinMs * 2;
        }
        bufferPlaybackMs = 15 * 1000;
        bufferRebufferMs = 30 * 1000;
    }

    private MediaSource createMediaSource(Uri uri, String fileType) {
        //Infer the content type from the URI unless a file extension is given
        int type = TextUtils.isEmpty(fileType) ? Util.inferContentType(uri)
                : Util.inferContentType("." + fileType);
        switch (type) {
            case 0:
                return new DashMediaSource(uri, createDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(dataSourceFactory), mainHandler, mediaSourceListener);
            case 1:
                return new SsMediaSource(uri, createDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(dataSourceFactory), mainHandler, mediaSourceListener);
            case 2:
                return new HlsMediaSource(uri, dataSourceFactory, mainHandler, mediaSourceListener);
            case 3:
                // Type 3, a stream that is neither DASH, SmoothStreaming nor HLS, is read with the
                // default extractors.
                return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory().setTsExtractorFlags(1), mainHandler, mediaSourceListener);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private String getTrackNameAt(Integer trackItem) {
        // Returns the row's id, not its label; the cast requires the adapter item at that position
        // to be a TrackItem.
        return ((TrackItem) audioList.getAdapter().getItem(trackItem)).getId();
    }

    private void showResourceToast(int resourceId) {
        showMessage(getString(resourceId));
    }

    private void scrollListBy(ListView listView, int byCount) {
        // Moves the selection only when the jump would pass an end, and then to that end. With 5
        // rows at position 2, +5 gives 7, so row 4, and -5 gives -3, so row 0; a jump that stays
        // inside the list changes nothing.
        if ((listView.getSelectedItemPosition() + byCount) >= listView.getAdapter().getCount()) {
            listView.setSelection(listView.getAdapter().getCount() - 1);
        } else if ((listView.getSelectedItemPosition() + byCount) <= 0) {
            listView.setSelection(0);
        }
    }

    private void saveAudioPref(String lang) {
        // Stored under the same key that loadAudioLang reads.
        FileStorage.writeFile("audio-" + (chNr.equals("ext") ? chPos : chNr), lang);
    }

    private void setAudioTrack(String lang, Integer position) {
        Logger.log("setAudioTrack");
        // For an id such as "1-0-2" the second and third fields pick group 0, track 2 of
        // audioTracks, applied with the adaptive factory as an override on renderer 1. The choice
        // is published to FullscreenActivity and stored for this channel.
        Integer trackType = VideoUrlResolver.parseSecondField(lang);
        Integer trackIndex = VideoUrlResolver.parseThirdField(lang);
        audioTrack = lang;
        audioSelectedIndex = position;
        selectedTrackType = 1;
        //Store for other menus as well
        FullscreenActivity.audioLang = audioTrack;
        //Apply
        trackOverride = new MappingTrackSelector.SelectionOverride(adaptiveFactory, trackType, trackIndex);
        trackSelector.setSelectionOverride(1, audioTracks, trackOverride);
        saveAudioPref(lang);
    }

    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        // With the flag, the shared bandwidthMeter observes transfers; createMediaSource passes
        // false for manifest loads.
        return ((App) getApplication()).createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private void adjustVolume(Integer change) {

        // Clamps to 0..100, so 98 plus 5 gives 103 and is kept as 100. The result is applied to
        // the player and stored under "currentVolume".
        volume = volume + change;
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }

        infoHandler.removeCallbacks(volumeHideTask);
        volumeProgress.setVisibility(View.VISIBLE);
        infoHandler.postDelayed(volumeHideTask, 1000);

        // While the bar has focus, UP and DOWN step by 5 on down and the release of BACK hides the
        // bar; each step goes through this method again.
        volumeProgress.requestFocus();
        volumeProgress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            adjustVolume(5);
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            adjustVolume(-5);
                            break;
                        default:
                            return false;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            volumeProgress.setVisibility(View.GONE);
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            break;
                        default:
                            return false;
                    }
                }
                return true;
            }
        });
        volProgLeft.setProgress(volume);
        volProgRight.setProgress(volume);
        player.setVolume(volume / 100f);
        FileStorage.writeFile("currentVolume", Integer.toString(volume));
    }

    private void saveSubsPref(String lang) {
        FileStorage.writeFile("subs-" + (chNr.equals("ext") ? chPos : chNr), lang);
    }

    private void setSubsTrack(String lang, Integer position) {
        Logger.log("setSubsTrack");
        // "3-off" disables the text renderer and moves the highlight back to audio. Any other id
        // overrides the renderer's group and track as setAudioTrack does and enables it; both
        // cases store the id, and loadSubsLang later reads "off" as null.
        if (lang.equals("3-off")) {
            trackSelector.setRendererDisabled(3, true);
            selectedTrackType = 1;
        } else {
            Integer trackType = VideoUrlResolver.parseSecondField(lang);
            Integer trackIndex = VideoUrlResolver.parseThirdField(lang);
            //Apply
            trackOverride = new MappingTrackSelector.SelectionOverride(adaptiveFactory, trackType, trackIndex);
            trackSelector.setSelectionOverride(3, subsTracks, trackOverride);
            trackSelector.setRendererDisabled(3, false);
            selectedTrackType = 3;
        }
        ArchiveActivity.subsTrack = lang;
        subsSelectedIndex = position;
        //Save for other menus as well
        FullscreenActivity.subsLang = ArchiveActivity.subsTrack;
        saveSubsPref(lang);
    }

    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Only source errors (type 0) are examined, and the whole cause chain is walked, not only
        // the direct cause.
        if (e.type != 0) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void applyAspectMode(String action) {

        // "manual" advances the mode and stores it per channel; any other action reads the stored
        // mode, or 1 when none is stored. Modes 1, 2 and 3 set resize modes 0, 3 and 1 with their
        // labels.
        if (action.equals("manual")) {
            //Prevent delayed hide
            infoHandler.removeCallbacks(aspectHideTask);
            aspectWindow.setVisibility(View.VISIBLE);
            infoHandler.postDelayed(aspectHideTask, 1200);

            // Steps 1 to 2 to 3. Mode 3 is set to 0 after it is applied, so the next press gives
            // 1, which deletes the stored file and restores the default.
            aspectMode += 1;
            if (aspectMode == 1) {
                FileStorage.deleteFile("ar-" + chNr);
            } else {
                FileStorage.writeFile("ar-" + chNr, Integer.toString(aspectMode));
            }
        } else if (!FileStorage.readFile("ar-" + chNr).isEmpty()) {
            aspectMode = Integer.parseInt(FileStorage.readFile("ar-" + chNr));
        } else {
            aspectMode = 1;
        }

        // A mode outside 1 to 3 leaves the view's resize mode and label unchanged.
        switch (aspectMode) {
            case 1:
                playerView.setResizeMode(0);
                aspectWindow.setText("Letterbox");
                break;
            case 2:
                playerView.setResizeMode(3);
                aspectWindow.setText("Fullscreen");
                break;
            case 3:
                playerView.setResizeMode(1);
                aspectWindow.setText("Zoom");
                aspectMode = 0; //Cycle back manually
                break;
        }
    }

    private void showToastMessage(String msg) {
        // Cancelling the previous toast keeps messages from queueing; onCreate creates the first
        // toast so there is always one to cancel.
        toast.cancel();
        toast = Toast.makeText(ArchiveActivity.this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void restorePlayerPrefs() {
        //Player variables
        if (FileStorage.readFile("fsClock").equals("on")) {
            fsClock.setVisibility(View.VISIBLE);
        }
        if (!FileStorage.readFile("currentVolume").isEmpty()) {
            volume = Integer.parseInt(FileStorage.readFile("currentVolume"));
            volProgLeft.setProgress(volume);
            volProgRight.setProgress(volume);
        }
        loadBufferSettings();
    }

    private void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    //Archive variables
    private void loadArcParams() {

        if (FileStorage.readFile("arcChannel").isEmpty() || FileStorage.readFile("arcOffset").isEmpty()) {
            // Runs in the loading task, which leaves the screen on the main thread.
            return;
        } else {
            // arcUtc starts equal to arcOffset and arcSecOffset at 0, so the first URL points at
            // the stored offset; chSortType defaults to 0.
            arcChannel = Integer.parseInt(FileStorage.readFile("arcChannel"));
            arcOffset = Long.parseLong(FileStorage.readFile("arcOffset"));
            arcUtc = arcOffset;
            if (!FileStorage.readFile("chSortType").isEmpty()) {
                chSortType = Integer.parseInt(FileStorage.readFile("chSortType"));
            } else {
                chSortType = 0;
            }
        }
    }

    //Channel data and fields
    private void loadChannelData() {
        // favList is still the empty array from onCreate when no list is stored, so
        // mergeFavourites always receives an array.
        chData = HttpRequests.parseJsonArray(FileStorage.readFile("chData"));
        if (chData != null) {
            //Merge favourites and channel list
            if (!FileStorage.readFile("favList").isEmpty()) {
                favList = HttpRequests.parseJsonArray(FileStorage.readFile("favList"));
            }
            chData = FavouritesPreloader.mergeFavourites(chData, favList);
            groupList = chData.optJSONArray(0);
            if (groupList != null) {
                groupCount = groupList.length();
            }
            //Restore the saved group if it is within range
            if (!FileStorage.readFile("currentGroup").isEmpty() && (Integer.parseInt(FileStorage.readFile("currentGroup")) <= groupCount)) {
                currentGroup = Integer.parseInt(FileStorage.readFile("currentGroup"));
            }
            //Get timestamps for URL
            localUtc = System.currentTimeMillis() / 1000L;
            //Retrieve channel variables from list
            loadChannelFields();
            //Append timestamps to default URL
            if (chUrl.contains("?")) {
                arcUrl = chUrl + "&utc=" + arcUtc + "&lutc=" + localUtc;
            } else {
                arcUrl = chUrl + "?utc=" + arcUtc + "&lutc=" + localUtc;
            }
            streamUri = Uri.parse(arcUrl);
        }
    }

    private void loadChannelFields() {
        // optString gives "" for a missing key, so every field ends up a non-null string, and an
        // empty group becomes "All".
        chPos = chData.optJSONObject(arcChannel).optString("pos");
        chFavPos = chData.optJSONObject(arcChannel).optString("favPos");
        chName = chData.optJSONObject(arcChannel).optString("chName");
        chUrl = chData.optJSONObject(arcChannel).optString("chUrl");
        chNr = chData.optJSONObject(arcChannel).optString("chNr");
        chPar = chData.optJSONObject(arcChannel).optString("par");
        chAgent = chData.optJSONObject(arcChannel).optString("agent");
        chPlaylist = chData.optJSONObject(arcChannel).optString("gr");
        if (chPlaylist.isEmpty()) {
            chPlaylist = "All";
        }
    }

    private void updateChannelInfo() {
        // A channel with a favourite position shows that number with the favourite marker; any
        // other shows its list position.
        if (!chFavPos.isEmpty()) {
            channelNumber.setText(chFavPos);
            channelNmFav.setVisibility(View.VISIBLE);
        } else {
            channelNumber.setText(chPos);
            channelNmFav.setVisibility(View.GONE);
        }

        channelName.setText(chName);

        // The icon is loaded by channel number and scaled to fit the image view.
        Picasso.with(this).load("http://img.media.example/icons/" + chNr + ".png").fit().into(chPicon);

        //URL & Playlist
        debugWindow.setText(chPlaylist + " - " + chUrl);
    }

    private void fetchArchiveUpdate() {
        // Posts the URL-encoded channel number and arcUtc as "day", then parses the reply into
        // epgData. It runs only from the two background tasks. An encoding or JSON error is logged
        // and the request still goes out with whatever fields were set.
        JSONObject postData = new JSONObject();
        try {
            postData.put("channel", URLEncoder.encode(chNr, "UTF-8"));
            postData.put("day", arcUtc);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        Logger.log("chNr " + chNr);
        Logger.log("arcJump " + arcUtc);
        epgData = HttpRequests.parseJsonObject(HttpRequests.httpPost("http://epg.media.example/common/scripts/get_archive_update.php", postData));

    }

    private void updateEpgInfo() {

        // Finds the programme whose start equals arcOffset and fills the bar and description from
        // it; arcOffset is unboxed, so the test is numeric. When none matches the views keep their
        // earlier text, and when epgData is null they are cleared.
        channelInfoScroll.scrollTo(0, 0);

        long currentTimeSec = System.currentTimeMillis() / 1000L;

        //EPG
        if (epgData != null) {
            for (int i = 0; i < epgData.optJSONArray("epg").length(); i++) {
                //Search active programme
                if (arcOffset == Long.parseLong(epgData.optJSONArray("start").optString(i))) {
                    epgTitle = epgData.optJSONArray("epg").optString(i);
                    try {
                        // A missing "desc" array throws on the null and leaves the description
                        // empty; "<br />" breaks become new lines.
                        epgDesc = epgData.optJSONArray("desc").optString(i).replaceAll("<br />", "\n");
                    } catch (NullPointerException e) {
                        epgDesc = "";
                    }
                    epgStart = epgData.optJSONArray("start").optInt(i);
                    epgStop = epgData.optJSONArray("stop").optInt(i);
                    epgDurationMin = (epgStop - epgStart) / 60;
                    // With start 36000, stop 38700 (45 minutes) and arcSecOffset 1230: (2700 -
                    // 1230) / 60 is 24.5, rounded up to 25 minutes left; 20 minutes done gives 44
                    // %.
                    arcMinutesLeft = (int) Math.ceil((epgStop - epgStart - arcSecOffset) / 60d);

                    if (arcMinutesLeft >= 0) {
                        //Show bar
                        epgProgress.setVisibility(View.VISIBLE);
                        int epgTimeProgressed = epgDurationMin - arcMinutesLeft;
                        int epgTimePercent = (int) Math.floor(((float) epgTimeProgressed / (float) epgDurationMin) * 100);
                        epgProgress.setProgress(epgTimePercent);
                    }

                    // start and stop are read as seconds and printed as HH:mm in the device's
                    // default time zone.
                    Date epgStartDate = new Date(epgStart * 1000L);
                    SimpleDateFormat epgStartSdf = new SimpleDateFormat("HH:mm");
                    String epgStartTime = epgStartSdf.format(epgStartDate);

                    Date epgEndDate = new Date(epgStop * 1000L);
                    SimpleDateFormat epgEndSdf = new SimpleDateFormat("HH:mm");
                    String epgEndTime = epgEndSdf.format(epgEndDate);

                    channelTime.setText(epgStartTime + " - " + epgEndTime);
                    channelEpgTitle.setText(epgTitle);
                    channelInfoTitle.setText(epgTitle);
                    if (!epgDesc.isEmpty()) {
                        channelInfoDesc.setText(epgDesc);
                        channelInfoDesc.setVisibility(View.VISIBLE);
                    } else {
                        channelInfoDesc.setText("");
                        channelInfoDesc.setVisibility(View.GONE);
                    }
                    //Update remaining time
                    channelLeft.setText("+" + Integer.toString(arcMinutesLeft));
                    break;
                }
            }
        } else {
            clearChannelEpg();
        }
    }

    private void updateArcProgress() {
        // Runs on every tick and whenever the bar opens. It recomputes the minutes left from
        // arcSecOffset, rolls to the next programme when none are left and otherwise redraws the
        // progress; without guide data it only logs.
        if (epgData == null) {
            Logger.log("arcEPGData is null!");
        } else {
            arcMinutesLeft = (int) Math.ceil((epgStop - epgStart - arcSecOffset) / 60d);

            // Once the programme has fully elapsed, the clock rolls over to the next one.
            // arcOffset moves forward by the programme length in seconds, to the next start, and
            // the overshoot stays in arcSecOffset. Example: with a 45 minute programme and
            // arcSecOffset 2705, arcOffset grows by 2700, arcSecOffset becomes 5, and arcUtc
            // equals the new arcOffset + 5.
            if (arcMinutesLeft <= 0) {
                arcOffset = arcOffset + (epgStop - epgStart);
                arcUtc = arcOffset + arcSecOffset - (epgStop - epgStart);
                arcSecOffset = arcSecOffset - (epgStop - epgStart);

                // The fetch runs in the background. Until it returns, epgStart and epgStop still
                // hold the old programme, and ticks in between compare against its length.
                new ArcJumpTask().execute();
            } else if (arcMinutesLeft > 0) {
                epgProgress.setVisibility(View.VISIBLE);
                int epgTimeProgressed = epgDurationMin - arcMinutesLeft;
                int epgTimePercent = (int) Math.floor(((float) epgTimeProgressed / (float) epgDurationMin) * 100);
                epgProgress.setProgress(epgTimePercent);
            }
            channelLeft.setText("+" + Integer.toString(arcMinutesLeft));
        }
    }

    private void clearChannelEpg() {
        Logger.log("clearChEPG");
        channelEpgTitle.setText("");
        channelInfoTitle.setText("");
        channelInfoDesc.setText("");
        channelInfoDesc.setVisibility(View.GONE);
        channelInfo.setVisibility(View.GONE);
        channelTime.setText("");
        channelLeft.setText("");
        epgProgress.setProgress(0);
        epgProgress.setVisibility(View.GONE);
    }

    private void startArchivePlayback() {

        //Show & Let user watch infobar on start
        showInfoBarAndListen();
        //Play stream
        reloadStream();

    }

    private void reloadStream() {
        // Builds a fresh player on the current streamUri; the spinner and "connecting" text stay
        // until onPlayerStateChanged replaces them. The stored aspect mode is applied every time.
        if(player != null) {
            releasePlayer();
        }
        createPlayer();

        if (loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        bitrateValue.setText(getResources().getText(R.string.connecting));

        //Apply user aspect ratio settings
        applyAspectMode("auto");
    }

    private void reloadArcStream() {
        Logger.log("setStreamUrlArc");
        //Stop the archive tick while reloading
        tickHandler.removeCallbacks(arcTickTask);
        //Create URL
        buildArcUrl();
        //Reload player with new URL
        if(player != null) {
            releasePlayer();
        }
        createPlayer();

        if (loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        bitrateValue.setText(getResources().getText(R.string.connecting));
    }

    private void buildArcUrl() {
        Logger.log("updateArcUrl");
        // localUtc keeps its value from loading. With arcOffset 36000 and arcSecOffset 90 the URL
        // gets utc=36090.
        arcUtc = arcOffset + arcSecOffset;
        if (chUrl.contains("?")) {
            arcUrl = chUrl + "&utc=" + arcUtc + "&lutc=" + localUtc;
        } else {
            arcUrl = chUrl + "?utc=" + arcUtc + "&lutc=" + localUtc;
        }
        streamUri = Uri.parse(arcUrl);
    }

    //Advance time
    private void advanceArcTime() {
        // Called once per tick by arcTickTask.
        arcSecOffset = arcSecOffset + 1;
        arcSecDelta = arcSecDelta + 1;
        updateArcProgress();
    }


    //Channel navigation
    private void seekForward() {
        // No upper bound here: a jump past the end makes the next tick's updateArcProgress roll to
        // the next programme. 100 s in, a 300 s jump gives 400.
        arcSecOffset = arcSecOffset + seekAmount;
        arcUtc = arcOffset + arcSecOffset;
        arcSecDelta = 0;
        infoHandler.removeCallbacks(reloadTask);
        //Reload the stream after a second
        infoHandler.postDelayed(reloadTask, 1000);
        //Show infobar
        showInfoBarAndListen();
    }

    private void seekBackward() {
        arcSecOffset = arcSecOffset - seekAmount;
        // Never goes before the programme start: 40 s in, a 60 s jump gives 0 and arcUtc =
        // arcOffset. When reloadTask runs, buildArcUrl sets arcUtc again from arcOffset +
        // arcSecOffset.
        if (arcSecOffset <= 0) {
            arcSecOffset = 0;
            arcUtc = arcOffset;
        } else {

            arcUtc = arcUtc + arcSecDelta - seekAmount - 1;
        }
        arcSecDelta = 0;
        infoHandler.removeCallbacks(reloadTask);
        //Reload the stream after a second
        infoHandler.postDelayed(reloadTask, 1000);
        //Show infobar
        showInfoBarAndListen();
    }

    //Playback
    private void resumePlayback() {
        Logger.log("arcPlay");
        // Starts the player if it is paused, restarts the single tick chain so the clock runs
        // again, and hides the bar after 4 s.
        if (player != null && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
        bitrateValue.setText("Resumed");
        //Reprogram tick
        tickHandler.removeCallbacks(arcTickTask);
        tickHandler.post(arcTickTask);
        //Hide bar timer
        infoHandler.removeCallbacks(infoBarHideTask);
        infoHandler.postDelayed(infoBarHideTask, 4 * 1000);
    }

    private void pausePlayback() {
        Logger.log("arcPause");
        // The clock freezes along with the player, and showInfoBar cancels the pending hide so the
        // bar stays up while paused.
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        }
        bitrateValue.setText("Paused");
        showInfoBar();
        //Stop archive tick
        tickHandler.removeCallbacks(arcTickTask);
    }

    private void togglePlayPause() {
        Logger.log("arcPlayPause");
        // Does nothing without a player, so presses while one is being rebuilt are ignored.
        if (player != null) {
            if (player.getPlayWhenReady()) {
                pausePlayback();
            } else {
                resumePlayback();
            }
        }
    }

    private void stopArchive() {
        Logger.log("arcStop");
        // Leaves through onBackPressed, which also stores "fullscreen" as the last screen.
        onBackPressed();
    }

    private void restartPlayer() {
        // Rebuilds the player on the current streamUri; a caller that needs a new position calls
        // buildArcUrl first. The message goes to a toast when the bar is hidden and to the status
        // text otherwise, and is skipped after STATE_ENDED.
        if (!ended) {
            if (loadingSpinner.getVisibility() == View.GONE) {
                loadingSpinner.setVisibility(View.VISIBLE);
            }
            if (infoBar.getVisibility() == View.GONE) {
                showToastMessage("Restarting");
            } else {
                bitrateValue.setText("Restarting...");
            }
        }
        if(player != null) {
            releasePlayer();
        }
        createPlayer();
        //Apply user aspect ratio settings
        applyAspectMode("auto");
    }


    //Settings menu
    private void showFsTools() {

        //Update the audio/subtitle icon
        loadSubsTracks();
        // Opened by a held centre key. UP cycles the aspect on down. On release, DOWN toggles
        // play/pause, LEFT opens the track list, RIGHT toggles the clock and a centre key opens
        // settings, and each of these closes the panel.
        fsTools.setVisibility(View.VISIBLE);
        fsTools.requestFocus();

        fsTools.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_B:
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            applyAspectMode("manual");
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            event.startTracking();
                            // keyAccepted is false after the held press that opened this panel, so
                            // releasing that press does not open settings.
                            keyAccepted = (event.getRepeatCount() == 0);
                            break;
                        default:
                            return false;
                    }

                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            Logger.log("fsToolsDeactivate");
                            hideFsTools();
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            togglePlayPause();
                            hideFsTools();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            showAudioTracks();
                            hideFsTools();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            toggleClock();
                            hideFsTools();
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            if (keyAccepted) {
                                Logger.log("settingsActivate");
                                openSettings();
                                hideFsTools();
                            }
                            break;
                        default:
                            return false;
                    }
                }
                return true;
            }
        });
    }


    //Implement Player,EventListener for callbacks
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String message;
        // Shows one status word per state in bitrateValue, with the spinner following buffering.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                message = "Stream failed!";
                break;
            case ExoPlayer.STATE_BUFFERING:
                if (loadingSpinner.getVisibility() == View.GONE) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                }
                message = "Buffering...";
                break;
            case ExoPlayer.STATE_READY:
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                Format videoFormat = player.getVideoFormat();
                // Without a video format the text is "Live"; otherwise the resolution, such as
                // "1920x1080".
                message = (videoFormat == null) ? "Live" : videoFormat.width + "x" + videoFormat.height;

                // Removing before posting keeps a single tick chain. Otherwise each STATE_READY
                // report would start another chain, and the archive clock would run faster than
                // real time.
                tickHandler.removeCallbacks(arcTickTask);
                tickHandler.post(arcTickTask);

                // The bar is set to hide after 4 s only when it is showing, was not opened by a
                // centre press and has no open description.
                if (!infoBarAutoHide && infoBar.getVisibility() == View.VISIBLE) {
                    infoHandler.removeCallbacks(infoBarHideTask);
                    if (channelInfo.getVisibility() != View.VISIBLE) {
                        infoHandler.postDelayed(infoBarHideTask, 4 * 1000);
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
                message = "Ended";
                // At the end of a stream the URL is rebuilt at the clock's position and a new
                // player is made; ended keeps restartPlayer silent.
                ended = true;
                //Rebuild the archive URL and restart
                buildArcUrl();
                restartPlayer();
                break;
            default:
                message = "Unknown";
                break;
        }
        bitrateValue.setText(message);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Logger.log("onTracksChanged");
        // Kept for loadAudioTracks and loadSubsTracks, which read it when the track list opens.
        // Renderer index 2 is checked for video and 1 for audio, and a support value of 1 shows
        // the matching message.
        trackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (trackInfo != null) {
            if (trackInfo.getTrackTypeRendererSupport(2) == 1) {
                showResourceToast(R.string.error_unsupported_video);
            }
            if (trackInfo.getTrackTypeRendererSupport(1) == 1) {
                showResourceToast(R.string.error_unsupported_audio);
            }
        }
    }


    @Override
    public void onPositionDiscontinuity() {
        // Positions are saved only once an error has been seen.
        if (errorShown) {
            savePlaybackPosition();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        String errorString = null;
        // Type 1 errors carry a renderer exception. Only decoder set-up failures produce a
        // message, chosen by whether a decoder was named, the decoder query failed or a secure
        // decoder was needed.
        if (e.type == 1) {
            Exception cause = e.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.decoderName);
                }
            }
        }
        if (errorString != null) {
            showMessage(errorString);
        }
        errorShown = true;
        // A stream behind the live window is prepared again at once on the same player, with no
        // saved position.
        if (isBehindLiveWindow(e)) {
            clearPlaybackPosition();
            createPlayer();
        } else {
            savePlaybackPosition();
            // Other errors are retried after a short wait, as on the live screen.
            retryAllowed = true;
            // The delay grows with retryCount: 500 ms with no attempts yet, then 750 and 1000.
            tickHandler.postDelayed(retryTask, (retryCount + 2) * 250);
        }
    }


    public void retryConnect() {
        // Each allowed call counts an attempt and rebuilds or creates the player. Once three
        // attempts are counted, the next call resets the count, blocks retries until the next
        // error and shows the failure.
        Logger.log("retryCount " + retryCount);
        // At most three attempts. resetRetries sets retryAllowed to false until the next error.
        if (retryCount < 3) {
            Logger.log("Retrying " + retryCount + "..");
            if (retryAllowed) {
                retryCount++;
                bitrateValue.setText("Retrying " + retryCount + "..");
                //Restart or create player
                if (player != null) {
                    restartPlayer();
                } else {
                    createPlayer();
                }
            }
        } else {
            resetRetries();
            bitrateValue.setText("Connect failed!");
            //Hide anything unneccessary
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    public void resetRetries() {
        // Also removes a retry still waiting on tickHandler.
        retryCount = 0;
        retryAllowed = false;
        tickHandler.removeCallbacks(retryTask);
    }

    public void setFullscreenUi() {
        // Hides the status and navigation bars and lays content out beneath them; onResume applies
        // it each time.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // The key handlers


    @Override
    public void onBackPressed() {
        // The activity finishes through the default handling, and "fullscreen" is stored as the
        // screen to return to.
        super.onBackPressed();
        Logger.log("onBackPressed " + this.getClass().getSimpleName());
        FileStorage.writeFile("lastState", "fullscreen");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate " + this.getClass().getSimpleName());
        // Lifts the strict-mode thread policy for the main thread, so disk and network calls made
        // there are not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.archive);

        //Tracker for ga
        analyticsTracker = ((App) this.getApplication()).getTracker();

        //UI Elements
        fsClock = (TextClock) findViewById(R.id.fsClock);
        audioListOuter = (LinearLayout) findViewById(R.id.audioListOuter);
        audioList = (ListView) findViewById(R.id.audioList);

        infoBar = (RelativeLayout) findViewById(R.id.infoBar);
        channelInfo = (LinearLayout) findViewById(R.id.channelInfo);
        channelInfoScroll = (ScrollView) findViewById(R.id.channelInfoProgress);
        channelInfoTitle = (TextView) findViewById(R.id.channelInfoTitle);
        channelInfoDesc = (TextView) findViewById(R.id.channelInfoDesc);
        channelNumber = (TextView) findViewById(R.id.channelNumber);
        channelNmFav = (LinearLayout) findViewById(R.id.channelNmFav);
        channelName = (TextView) findViewById(R.id.channelName);
        epgProgress = (ProgressBar) findViewById(R.id.progressBar);
        channelTime = (TextView) findViewById(R.id.channelTime1);
        channelEpgTitle = (TextView) findViewById(R.id.channelEPG1);
        channelLeft = (TextView) findViewById(R.id.channelLeft1);
        chPicon = (ImageView) findViewById(R.id.chPicon);

        bitrateValue = (TextView) findViewById(R.id.bitrateValue);
        debugWindow = (TextView) findViewById(R.id.debugWindow);
        loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);

        fsTools = (FrameLayout) findViewById(R.id.fsTools);
        fsToolsAudio = findViewById(R.id.fsToolsAudio);
        volumeProgress = (LinearLayout) findViewById(R.id.volumeProgress);
        volProgLeft = (ProgressBar) findViewById(R.id.volProgLeft);
        volProgRight = (ProgressBar) findViewById(R.id.volProgRight);
        aspectWindow = (TextView) findViewById(R.id.aspectWindow);
        exitWindow = (TextView) findViewById(R.id.exitWindow);

        //Initialize player variables
        playWhenReady = true;
        // Starts with playback enabled and no position to resume.
        clearPlaybackPosition();

        // The default factory observes bandwidth; applyUserAgent replaces it when a channel has
        // its own agent.
        dataSourceFactory = createDataSourceFactory(true);
        // Handler on the main thread, passed to every media source for its events.
        mainHandler = new Handler();
        //SimpleExoPlayerView
        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        playerView.requestFocus();

        //Toasts
        toast = new Toast(ArchiveActivity.this);

        favList = new JSONArray();
        // The player is built only when LoadArchiveTask finishes, and onResume checks this task
        // before reloading.
        loadTask = new LoadArchiveTask().execute();
    }

    @Override
    public void onDestroy() {
        // Only the archive tick is removed here; onStop has already removed the reload and retry
        // callbacks.
        super.onDestroy();
        Logger.log("onDestroy " + this.getClass().getSimpleName());

        //Stop archive tick
        tickHandler.removeCallbacks(arcTickTask);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Starts as accepted; the keys below set it from the repeat count, so after a held key the
        // release handlers see false.
        keyAccepted = true;
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
            //Swallow number keys 1-9
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                return true;
            }
            switch (keyCode) {
                // A short UP does nothing on down and opens the bar on release. Held, each repeat
                // adds 5 to the volume, and the release then does nothing because keyAccepted is
                // false.
                case KeyEvent.KEYCODE_DPAD_UP:
                    event.startTracking();
                    keyAccepted = (event.getRepeatCount() == 0);
                    if (!channelInfoScroll.isFocused() && !keyAccepted) {
                        adjustVolume(5);
                    }
                    return true;
                // A short DOWN toggles play/pause on its first down event; held, each repeat then
                // lowers the volume by 5.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    event.startTracking();
                    keyAccepted = (event.getRepeatCount() == 0);
                    if (!channelInfoScroll.isFocused() && !keyAccepted) {
                        adjustVolume(-5);
                    } else {
                        togglePlayPause();
                    }
                    return true;
                // LEFT and RIGHT move 60 s; the rewind and fast-forward keys below move 300 s.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    seekAmount = 60;
                    seekBackward();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    seekAmount = 60;
                    seekForward();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    event.startTracking();
                    keyAccepted = (event.getRepeatCount() == 0);
                    return true;
                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    pausePlayback();
                    return true;
                case KeyEvent.KEYCODE_F:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    seekAmount = 300;
                    seekForward();
                    return true;
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    resumePlayback();
                    return true;
                case KeyEvent.KEYCODE_R:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_PROG_RED:
                    showAudioTracks();
                    return true;
                case KeyEvent.KEYCODE_S:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_BUTTON_R2:
                    stopArchive();
                    return true;
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                    togglePlayPause();
                    return true;
                case KeyEvent.KEYCODE_W:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    seekAmount = 300;
                    seekBackward();
                    return true;
                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    toggleClock();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    applyAspectMode("manual");
                    return true;
                default:
                    //Do nothing, continue behavior for other keys
                    break;
            }
        }

        // The exit and home keys work whatever has focus.
        switch (keyCode) {
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_ESCAPE:
                showExitHint();
                return true;
            case KeyEvent.KEYCODE_X:
                goHome();
                return true;
            default:
                //Do nothing, continue behavior for other keys
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // A held centre key opens the tools panel; onKeyDown tracked the centre key's down events,
        // which long-press delivery needs.
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    showFsTools();
                    return true;
                default:
                    //Do nothing, continue behavior for other keys
                    break;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
            //Swallow number keys 1-9
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                return true;
            }
            switch (keyCode) {
                // Back is handled on release; its down event reaches super.onKeyDown, which does
                // not finish the activity.
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                    onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP: //infoBarActivate
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_INFO:
                    // A release after a held key returns false so the default handling runs.
                    if (!keyAccepted) {
                        return false;
                    }
                    showInfoBarAndListen();
                    infoHandler.postDelayed(infoBarHideTask, 5000);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    if (keyAccepted) {
                        // A centre release cycles three states: a visible bar after the 350 ms
                        // window closes at once, a visible bar inside the window opens the
                        // description, and otherwise the bar opens and the window starts.
                        if (infoBar.getVisibility() == View.VISIBLE && !urlTimeoutPending) {
                            //Hide bar & text  immediately
                            debugWindow.setVisibility(View.GONE);
                            infoBarAutoHide = false;
                            hideInfoBar();
                        } else if (infoBar.getVisibility() == View.VISIBLE && channelInfo.getVisibility() != View.VISIBLE) {
                            //Show description
                            infoHandler.removeCallbacks(urlTimeoutTask);
                            showChannelInfo();
                            urlTimeoutPending = false;
                        } else {
                            //Show url & bar
                            infoHandler.removeCallbacks(infoBarHideTask);
                            infoHandler.removeCallbacks(urlTimeoutTask);
                            urlTimeoutPending = true;

                            if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                    && keyCode != KeyEvent.KEYCODE_U
                                    && keyCode != KeyEvent.KEYCODE_BUTTON_L2
                                    && keyCode != KeyEvent.KEYCODE_BUTTON_START
                                    ) {
                                infoBarAutoHide = true;
                            }
                            infoHandler.postDelayed(urlTimeoutTask, infoBarDelay);
                            showInfoBarAndListen();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_G:
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    return true;
                case KeyEvent.KEYCODE_L:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    // Stops the clock before opening the settings screen; onRestart reloads the
                    // stream when this screen returns.
                    tickHandler.removeCallbacks(arcTickTask);
                    startActivity(new Intent(this, NoListActivity.class));
                    //Prevent further processing
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("onPause " + this.getClass().getSimpleName());
        //Release all media, then reload on restart
        if (!requestVisibleBehind(true)) {
            releasePlayer();
        } else if (App.fireTv) {
            Logger.log("isFireTV");
            pausePlayback();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reloads the buffer settings and the stream at the clock's position, then shows the bar;
        // onResume then finds a player and does not reload again.
        Logger.log("onRestart " + this.getClass().getSimpleName());
        //Load preferences
        loadBufferSettings();
        //Load url
        reloadArcStream();
        showInfoBarAndListen();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume " + this.getClass().getSimpleName());
        //Remember the current screen
        FileStorage.writeFile("lastState", "archive");
        setFullscreenUi();
        // A pause that released the player (no visible-behind) loads the stream again.
        if (player == null && loadTask.getStatus() == AsyncTask.Status.FINISHED) reloadArcStream();
        // resumePlayback runs even without a player, so the tick restarts in either case.
        resumePlayback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.log("onSaveInstanceState " + this.getClass().getSimpleName());
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
        super.onStart();
        Logger.log("onStart " + this.getClass().getSimpleName());
        // Cleared on start so a finishing LoadArchiveTask builds the player; a screen view is then
        // sent to the analytics tracker.
        stopped = false;
        // Update the screen name.
        analyticsTracker.setScreenName("Archive");
        // Send a screen view.
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("onStop " + this.getClass().getSimpleName());
        // The player is released here, so a return goes through onRestart, which rebuilds it.
        stopped = true;
        //Stop archive tick, and pending reloads and retries; onRestart reloads the stream
        tickHandler.removeCallbacks(arcTickTask);
        infoHandler.removeCallbacks(reloadTask);
        tickHandler.removeCallbacks(retryTask);
        releasePlayer();
    }

    @Override
    public void onVisibleBehindCanceled() {
        Logger.log("onVisibleBehindCanceled " + this.getClass().getSimpleName());
        // Pauses when the system withdraws visible-behind.
        pausePlayback();
        super.onVisibleBehindCanceled();
    }

    //Async loading
    private class LoadArchiveTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            Logger.log("Downloading archive! Please wait..!");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; all view changes wait for onPostExecute.
            Logger.log("Backgounding archive! Please wait...!");
            //Load data
            loadArcParams();
            // Without stored archive parameters or channel list nothing is loaded or played.
            if (arcOffset == null) return null;
            loadChannelData();
            if (chData == null) return null;
            fetchArchiveUpdate();
            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Logger.log("result " + result);
            if (result == null) {
                // Without stored parameters or channel data the screen closes through
                // onBackPressed.
                onBackPressed();
                return;
            }
            // Runs on the main thread. Preferences and EPG are applied before the player is
            // created; a screen stopped meanwhile creates it when it restarts.
            restorePlayerPrefs();
            updateChannelInfo();
            updateEpgInfo();
            //Create player
            if (!stopped) startArchivePlayback();
        }
    }

    private class ArcJumpTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            Logger.log("Downloading archive! Please wait..!");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Refetches the guide for the arcUtc set by the rollover in updateArcProgress;
            // onPostExecute then redraws the bar on the main thread and hides it after 4 s.
            Logger.log("Backgounding archive! Please wait...!");
            //Load data
            fetchArchiveUpdate();
            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Logger.log("result " + result);
            updateEpgInfo();
            infoHandler.removeCallbacks(infoBarHideTask);
            infoHandler.postDelayed(infoBarHideTask, 4 * 1000);
            // arcMinutesLeft is what updateEpgInfo just computed for the matched programme, or the
            // earlier value if none matched. At 0 the clock restarts at the programme's start plus
            // its length, with one new tick chain.
            if (arcMinutesLeft == 0) {
                //Force tick restart
                tickHandler.removeCallbacks(arcTickTask);
                arcSecOffset = 0;
                arcOffset = arcOffset + (epgStop - epgStart);
                tickHandler.removeCallbacks(arcTickTask);
                tickHandler.post(arcTickTask);
            }
        }
    }

}
