/*
 * Plays live TV channels full screen with ExoPlayer and drives every overlay from remote-control
 * keys: channel list, groups, EPG panel, archive list, history, audio and subtitle tracks, volume,
 * aspect and tools. ChannelLoadTask fills one JSONArray, channels, whose index 0 holds the groups
 * and whose later indexes hold channel objects addressed by "pos". Most navigation ends in
 * refreshStream, which checks the parental PIN, records history, shows the info bar and, when the
 * channel changed, rebuilds the player through startChannelZap. AsyncTasks fetch EPG and archive
 * data off the UI thread, Handler runnables time out overlays and retries, and FileStorage keys
 * persist state.
 */
package eu.ixnolix.atv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import eu.electricalforcesmartiptv.pro.R;
import eu.ixnolix.atv.adapter.AudioTrackAdapter;
import eu.ixnolix.atv.adapter.ChannelAdapter;
import eu.ixnolix.atv.adapter.EpgAdapter;
import eu.ixnolix.atv.adapter.GroupAdapter;
import eu.ixnolix.atv.adapter.HistoryAdapter;
import eu.ixnolix.atv.adapter.ToolsMenuAdapter;
import eu.ixnolix.atv.common.App;
import eu.ixnolix.atv.common.FavouritesPreloader;
import eu.ixnolix.atv.common.FileStorage;
import eu.ixnolix.atv.common.HttpRequests;
import eu.ixnolix.atv.common.Logger;
import eu.ixnolix.atv.common.TrackItem;
import eu.ixnolix.atv.common.VideoUrlResolver;
import eu.ixnolix.atv.player.MediaSourceListener;
import eu.ixnolix.atv.player.PlayerTrackSelector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own player listener, so player errors, state changes and track changes come
 * back here to drive retries, the loading spinner, the status text and the track lists.
 */
public class FullscreenActivity extends Activity implements ExoPlayer.EventListener {

    /**
     * Id of the chosen audio track in the "1-group-index" form built by collectAudioTracks, or
     * null to keep the player's own choice. loadAudioLanguage restores it per channel from
     * FileStorage before each player is built, and releasePlayer clears it.
     */
    public static String audioLang = null;
    /**
     * Subtitle id in the "3-group-index" form, or "3-off" right after the user turns subtitles
     * off. A stored choice containing "off" loads back as null, and startPlayback disables
     * subtitle renderer 3 whenever this is null.
     */
    public static String subsLang = null;
    /**
     * One meter shared by the adaptive track factory and by every data source built with
     * buildDataSourceFactory(true), so the throughput measured while loading steers adaptive
     * bitrate selection.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    private FrameLayout frameLayout;
    private RelativeLayout channelMenu;
    private LinearLayout topGroupLayout;
    private TextView groupNameText;
    private ImageView groupIcon;
    private LinearLayout topArcLayout;
    private ImageView arcIcon;
    private TextView arcNameText;
    private TextView arcDateText;
    private RelativeLayout infoBar;
    private LinearLayout channelInfo;
    private ScrollView channelInfoScroll;
    private TextView channelInfoTitle;
    private TextView channelInfoDesc;
    private TextView debugText;
    private ProgressBar infoProgress;
    private TextView channelNumberText;
    private LinearLayout favLayout;
    private TextView channelNameText;
    private TextView infoStartTime;
    private TextView infoEndTime;
    private TextView infoEpgNow;
    private TextView infoEpgNext;
    private TextView infoLeftNow;
    private TextView infoLeftNext;
    private TextView listEpgText;
    private TextView prevListEpgText;
    private TextView arcEpgText;
    private TextView prevArcEpgText;
    private TextView historyItemText;
    private TextView prevHistoryText;
    private LinearLayout parentLayout;
    private EditText parentPin;
    private ImageView channelIcon;
    private TextView bitrateText;
    private TextClock clockView;
    private TextView numberKeyField;
    private ListView channelList;
    private ChannelAdapter channelAdapter;
    private ListView groupList;
    private GroupAdapter groupAdapter;
    private ListView arcList;
    private EpgAdapter arcAdapter;
    private EpgAdapter epgAdapter;
    private ListView menuToolsList;
    private ToolsMenuAdapter menuToolsAdapter;
    private ListView historyList;
    private LinearLayout audioListOuter;
    private ListView audioList;
    private LinearLayout menuTools;
    private LinearLayout bottomBar;
    private LinearLayout menuToolPanel;
    private TextView redDotText;
    private TextView yellowDotText;
    private LinearLayout groupToolPanel;
    private LinearLayout arcToolPanel;
    private ProgressBar loadingSpinner;
    private LinearLayout epgLayout;
    private ImageView epgIcon;
    private LinearLayout epgTimeLayout;
    private TextView epgTitle;
    private TextView epgNext;
    private TextView epgTime1;
    private TextView epgTime2;
    private ProgressBar epgProgress;
    private TextView epgDesc;
    private ScrollView epgScroll;
    private FrameLayout fsTools;
    private View fsToolsAudio;
    private LinearLayout volumeLayout;
    private ProgressBar volLeftBar;
    private ProgressBar volRightBar;
    private TextView aspectText;
    private TextView exitText;
    private SimpleExoPlayerView playerView;
    /**
     * Rebuilt by applyUserAgent right after the application's user agent is set or reset, so new
     * requests pick up the channel's "agent" value.
     */
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private TrackGroupArray trackGroups;
    private TrackGroupArray videoTrackGroups;
    private TrackGroupArray audioTrackGroups;
    private TrackGroupArray subsTrackGroups;
    private Tracker tracker;
    private GoogleApiClient apiClient;
    private JSONObject postResult;
    /**
     * The playlist: index 0 holds the group array, indexes 1..n hold channel objects. Sorting and
     * favourite edits keep each channel's "pos" equal to its index, which is why positions read
     * from rows are used directly as indexes. Favourite copies are appended after all regular
     * channels.
     */
    private JSONArray channels;
    /**
     * Same array as channels[0]. Each group has "name" and "pos", the index just before its first
     * channel; the favourites group also carries "new" true. Group number n (1-based, 0 meaning
     * all channels) is groups[n-1].
     */
    private JSONArray groups;
    /**
     * Archive data taken from the server response and handed to the channel and EPG adapters; an
     * empty array when the server could not be reached.
     */
    private JSONArray archiveList;
    private JSONObject arcProgram;
    /**
     * Now/next data for the whole list from fetchRemoteEpg; showChannelList pushes it into the
     * channel adapter only after EpgRefreshTask got fresh data.
     */
    private JSONObject epgRemote;
    /**
     * Result of the latest SingleEpgTask, shared by the info bar and the menu EPG panel; the
     * task's mode decides which of them reads it.
     */
    private JSONObject singleEpg;
    /**
     * Programme list for one past day, fetched by fetchArcEpg and displayed by showArcEpgAdapter.
     */
    private JSONObject epgRemoteArray;
    private Uri streamUri;
    private Handler uiHandler;
    private MediaSourceListener playerLogger;
    private Toast toast;
    /**
     * Unix seconds inside the archive day to request: the current time shifted by arcDayOffset
     * whole days.
     */
    private Long arcJumpTime;
    private Long lastLaunch;
    private String userId;
    private String privateList;
    private String secret;
    private String groupName;
    /**
     * chNr, chName, chUrl and chPos describe the playing channel after loadChannelInfo; chNr "ext"
     * marks a channel without an EPG id and "avi" an item handed to an external player.
     */
    private String chNr;
    private String chName;
    private String chUrl;
    private String chPos;
    private String favPos;
    private String chParental;
    private String userAgent;
    /**
     * The *Current fields describe the row highlighted in the channel list, read by
     * readCurrentChannelInfo or addToFavourites rather than the playing channel.
     */
    private String chNrCurrent;
    private String posCurrent;
    private String chUrlCurrent;
    private String chNameCurrent;
    private String parCurrent;
    private String chUdp;
    /**
     * Channel the archive list refers to; readArcChannelInfo sets these from the list selection,
     * showArcList otherwise copies them from the playing channel.
     */
    private String arcChNr;
    private String arcChannelPos;
    private String arcChUrl;
    private String audioChNr;
    private String subsChNr;
    /**
     * PIN the parental prompt expects and the channel index to play once it matches.
     */
    private String pinCode;
    private Integer pinChannelPos;
    /**
     * Channel to go back to: saved before each zap and when the channel list opens, so back in the
     * list restores the channel that was playing.
     */
    private int previousChannel;
    private int lastChannelPos;
    private int maxChannelIndex;
    /**
     * Channel number typed so far with the number keys; zapToChannel turns it into an index.
     */
    private int pendingNumber;
    private int lastGroupIndex;
    /**
     * Bounds from computeGroupRange: indexes groupStartPos+1 through groupEndPos are the current
     * group, used by changeChannelBy to wrap channel up and down inside it.
     */
    private int groupStartPos;
    private int groupEndPos;
    private int maxPos;
    /**
     * 0 original order, 1 names A-Z, 2 names Z-A; sortChannels wraps higher values back to 0 and
     * persists it as "chSortType".
     */
    private int sortMode;
    private int currentMinute;
    /**
     * Resume point for the player; reset whenever a player is released or a stream falls behind
     * the live window.
     */
    private int resumeWindow;
    private long resumePosition;
    /**
     * Millisecond values for DefaultLoadControl, filled by loadBufferSettings from the
     * "bufferSize" setting.
     */
    private int bufferMin;
    private int bufferMax;
    private int bufferPlayback;
    private int bufferRebuffer;
    private TrackSelection.Factory trackFactory;
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    private MappingTrackSelector.SelectionOverride trackSelection;
    private AsyncTask channelLoadTask;
    /**
     * Set after the first player error; from then on each position discontinuity saves the
     * playback position.
     */
    private boolean errorHandled;
    /**
     * Play-when-ready value handed to every newly built player.
     */
    private boolean autoPlay;
    /**
     * Whether the archive list on screen can be played, taken from its first entry's "arc" flag;
     * it gates the play keys and the day shifting.
     */
    private boolean arcAvailable;
    // True while a key is pressed without auto-repeat, i.e. a short press.
    private boolean keyHeld;
    /**
     * Set on key-up and cleared by long presses, so the remaining key-downs of the long press that
     * opened a list do not also page through it.
     */
    private boolean scrollArmed;

    private boolean ready = false;
    /**
     * Placeholder tasks that are never run, so the cancel() before the first real start has an
     * object to act on; each start replaces the field with a running task.
     */
    private AsyncTask infoBarTask = new SingleEpgTask("infobar");
    private AsyncTask epgRefreshTask = new EpgRefreshTask();
    private AsyncTask arcEpgTask = new ArcEpgTask();
    private AsyncTask arcProgramTask = new ArcProgramTask();
    private boolean keyPressed = false;
    private boolean longPressActive = false;
    private int scrollDelayMS = 500;
    /**
     * False until ChannelLoadTask finishes; dispatchKeyEvent drops every key except back until
     * then, since most handlers index into channels.
     */
    private boolean keysEnabled = false;
    /**
     * When true, reaching STATE_READY leaves the info bar without its auto-hide timer.
     */
    private boolean keepInfoBar = false;
    private boolean urlLoading = false;
    private int menuAnimMS = 350;
    /**
     * True while the menu EPG panel is open, and kept true when the archive list is opened from
     * it, so hideArcList reloads the panel afterwards.
     */
    private boolean epgShown = false;
    /**
     * True when the archive list was opened from the channel list; closing it then returns to that
     * list instead of hiding the whole menu.
     */
    private boolean arcMode = false;
    /**
     * Set when playback is handed to an external app; refreshStream clears it for the next zap.
     */
    private boolean externalPlay = false;
    private boolean exitPending = false;
    /**
     * Set when the stream ended or a retry is under way; restartStream then skips its Restarting
     * message and spinner handling.
     */
    private boolean endedFlag = false;
    /**
     * True once channels holds sorted order with "origPos" saved, so origPos is not overwritten by
     * a later sort and the original order can be restored.
     */
    private boolean sortApplied = false;
    /**
     * True after the PIN prompt was cancelled or failed three times; resetToFirstChannel uses it
     * to fall back to channel 1.
     */
    private boolean parentCancelled = false;
    /**
     * Favourite channel objects persisted under "favList"; each is the same object appended to the
     * end of channels with a positive "favPos".
     */
    private JSONArray favChannels = new JSONArray();
    /**
     * Request body for the whole-list EPG call, holding the "list[]=" query built by
     * buildUrlParameters.
     */
    private JSONObject requestParamsJson = new JSONObject();
    private List<JSONArray> groupArrayList = new ArrayList<>(Collections.singletonList(new JSONArray()));
    private List<JSONObject> channelObjectList = new ArrayList<>(Collections.singletonList(new JSONObject()));
    private List<JSONArray> epgArrayList = new ArrayList<>(Collections.singletonList(new JSONArray()));
    private boolean epgReceived = false;
    private boolean epgRemoteEmpty = false;
    /**
     * True when the current group is the favourites group; typed numbers are then relative to the
     * group and the red key removes instead of adding.
     */
    private boolean favoriteGroup = false;
    /**
     * Set by startEpgRefresh when the group changed since the last zap, so showChannelList
     * refilters the adapter only then.
     */
    private boolean groupChanged = false;
    /**
     * Channel indexes, most recent first, at most 12 and without duplicates; index 0 is the
     * playing channel and index 1 the last one.
     */
    private ArrayList<Integer> recentChannels = new ArrayList<>();
    /**
     * Insertion-ordered map from channel index to name, rebuilt from recentChannels (without the
     * playing channel) each time the history list opens.
     */
    private HashMap<Integer, String> historyMap = new LinkedHashMap<>();
    private ArrayList<Integer> prevChannelsIdx = new ArrayList<>();
    /**
     * Rows of the track menu for the current stream, filled once per stream and cleared by
     * releasePlayer.
     */
    private ArrayList<TrackItem> audioTracks = new ArrayList<>();
    private ArrayList<TrackItem> subsTracks = new ArrayList<>();
    /**
     * Offsets of the current audio and subtitle choices used to place the track menu selection; -1
     * means nothing chosen yet.
     */
    private int audioTrackIndex = -1;
    private int subsTrackIndex = -1;
    /**
     * Kind of the last track choice, 1 audio or 3 subtitles, deciding which row the track menu
     * opens on.
     */
    private int trackKind = 1;
    /**
     * Rows per page in every list: the paging step, the threshold for showing a scrollbar, and the
     * basis of the centring offset height / 15 * 7.
     */
    private static final int groupPageSize = 15;
    private static final int arcPageSize = 7;
    /**
     * Index into channels of the channel playing or being zapped to; starts at 1 because index 0
     * holds the groups.
     */
    private int currentChannel = 1;
    /**
     * Channel index highlighted in the history list, played when the history list times out.
     */
    private int historyIndex = 1;
    /**
     * Wrong PINs entered in this activity; from three on, parental channels no longer show the
     * prompt.
     */
    private int wrongPinCount = 0;
    /**
     * Server's small-icon list as JSON text; showArcList shows a channel icon only if the channel
     * id appears in it between quotes.
     */
    private String iconsSmallJson = "";
    /**
     * Days back from today shown in the archive list, from 0 down to -15.
     */
    private int arcDayOffset = 0;
    private int groupCount = 0;
    private int currentGroup = 0;
    private int previousGroup = 0;
    /**
     * Player volume in percent, kept within 0..100 and persisted as "currentVolume".
     */
    private int volume = 100;
    /**
     * Cycles 1 Letterbox, 2 Fullscreen, 3 Zoom; after Zoom it is left at 0 so the next increment
     * returns to 1.
     */
    private int aspectMode = 1;
    private String lrButtonMode = "scroll";
    /**
     * Clock minute of the last successful whole-list EPG fetch; -1 forces the next refresh to
     * fetch.
     */
    private int lastEpgMinute = -1;
    /**
     * mainHandler times overlays and number entry; infoHandler runs the per-minute EPG refresh and
     * the playback retries.
     */
    private Handler mainHandler = new Handler();
    private Handler infoHandler = new Handler();

    /**
     * Fires 1.5 s after the last typed digit (appendNumberKey reposts it on each digit) and zaps
     * to the number entered.
     */
    private Runnable zapNumberRunnable = new Runnable() {
        @Override
        public void run() {
            zapToChannel(pendingNumber);
        }
    };

    /**
     * Posted 600 ms after a channel row with an ellipsized EPG line is selected; switches that
     * line to an endlessly repeating marquee.
     */
    private Runnable listEpgMarquee = new Runnable() {
        @Override
        public void run() {
            listEpgText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            listEpgText.setMarqueeRepeatLimit(-1);
        }
    };

    /**
     * Same delayed marquee as for the channel list, for the selected archive row.
     */
    private Runnable arcEpgMarquee = new Runnable() {
        @Override
        public void run() {
            arcEpgText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            arcEpgText.setMarqueeRepeatLimit(-1);
        }
    };

    /**
     * Same delayed marquee for the selected history row.
     */
    private Runnable historyMarquee = new Runnable() {
        @Override
        public void run() {
            historyItemText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            historyItemText.setMarqueeRepeatLimit(-1);
        }
    };

    /**
     * Auto-hide for the info bar, posted after zaps, pause/resume and the info key, and cancelled
     * whenever a menu takes over.
     */
    private Runnable hideInfoBarRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("ibarTimeOut");
            hideInfoBar();
        }
    };

    private Runnable pressTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.log("mPressTimeout");
            keyPressed = false;
        }
    };

    private Runnable urlTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.log("urlTimeout");
            urlLoading = false;
        }
    };

    private Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("volumeTimeout");
            volumeLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Hides the aspect label and also the tools overlay if it is still open, since aspect changes
     * are made from there with up.
     */
    private Runnable hideAspectRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("aspectTimeout");
            aspectText.setVisibility(View.GONE);
            if (fsTools.getVisibility() == View.VISIBLE) {
                fsTools.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Closes the 3-second window in which a second exit key quits the app.
     */
    private Runnable hideExitRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("exitTimeout");
            exitPending = false;
            exitText.setVisibility(View.GONE);
        }
    };

    /**
     * When the history list times out, the highlighted entry is played, so cycling with the
     * last-channel key and then waiting zaps to that channel.
     */
    private Runnable hideHistoryRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("historyTimeout");
            hideChannelHistory();
            setCurrentChannel(historyIndex);
        }
    };

    /**
     * Reposts itself every 60 s while the info bar is shown so its EPG stays current; hideInfoBar,
     * the details close and onStop remove it.
     */
    private Runnable epgIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log("Runnable epgInterval");
            refreshInfoBar();
            infoHandler.postDelayed(this, 60000L);
        }
    };

    /**
     * Forces refreshStream to zap even when the channel index did not change; set on creation, on
     * restart and after a sort.
     */
    private boolean firstLoad = true;
    /**
     * -1 means no error seen since the last zap; retryPlayback counts it up to 2 and resetRetry
     * sets 0 once the stream is ready.
     */
    private int retryCount = -1;
    private boolean retryEnabled = true;
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retryPlayback();
        }
    };
    /**
     * Holds the user agent applyUserAgent last applied, compared to skip rebuilding the data
     * source factory when a channel uses the same agent.
     */
    private String lastAudioLang = "";

    /**
     * An empty "lrButtonsInMenu" value leaves the current mode. "groups" makes left/right in the
     * channel list switch groups and moves page scrolling to the channel keys; any other value
     * keeps left/right as page scrolling.
     */
    private void loadLrButtonSetting() {
        if (!FileStorage.readFile("lrButtonsInMenu").isEmpty()) {
            lrButtonMode = FileStorage.readFile("lrButtonsInMenu");
        }
    }

    /**
     * Compares currentGroup with the group saved by updateGroupForChannel at the last zap, so the
     * list is refiltered only when it moved. Any pending refresh is cancelled first; the new
     * task's onPostExecute opens the channel list.
     */
    private void startEpgRefresh() {
        if (currentGroup != previousGroup) {
            groupChanged = true;
        } else {
            groupChanged = false;
        }
        if (epgRefreshTask != null) epgRefreshTask.cancel(true);
        epgRefreshTask = new EpgRefreshTask().execute();
    }

    /**
     * Opens the channel menu over the video, hiding the info bar, details and volume and stopping
     * the EPG interval. Without a playlist it starts NoListActivity instead.
     */
    private void showChannelList() {
        if (channels == null) {
            startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
        } else {
            // Cleared so the selection listener does not try to restore the ellipsis of a row view
            // from an earlier opening.
            prevListEpgText = null;
            toast.cancel();
            mainHandler.removeCallbacks(hideInfoBarRunnable);
            infoHandler.removeCallbacks(epgIntervalRunnable);
            infoBar.setVisibility(View.GONE);
            channelInfo.setVisibility(View.GONE);
            volumeLayout.setVisibility(View.GONE);
            // Saved so back in the list can return to the channel that was playing.
            previousChannel = currentChannel;
            // Adapter and its binding are created once and then updated in place, which keeps list
            // state between openings.
            if (channelAdapter == null) {
                channelAdapter = new ChannelAdapter(this, channels, groups, iconsSmallJson, epgRemote, currentGroup, archiveList, favChannels);
            }
            if (channelList.getAdapter() == null) {
                channelList.setAdapter(channelAdapter);
            }
            // The adapter is only touched when a fetch brought new EPG or the group changed;
            // otherwise the existing rows are reused as they are.
            if (epgReceived || groupChanged) {
                if (epgReceived) {
                    channelAdapter.setEpgData(epgRemote);
                }
                if (groupChanged) {
                    channelAdapter.filterChannels(channels, groups, currentGroup, favChannels);
                }
                channelAdapter.notifyDataSetChanged();
            }
            if (currentGroup != 0) {
                // Group n is groups[n-1]; a "new" flag marks the favourites group, which switches
                // the icon and the red key label to removal.
                final String gn = groups.optJSONObject(currentGroup - 1).optString("name");
                favoriteGroup = groups.optJSONObject(currentGroup - 1).optBoolean("new");
                groupNameText.setText(gn);
                if (favoriteGroup) {
                    groupIcon.setBackgroundResource(R.drawable.ic_fav_active);
                    redDotText.setText("Remove");
                } else {
                    groupIcon.setBackgroundResource(R.drawable.groups);
                    redDotText.setText("Favourite");
                }
            } else {
                groupIcon.setBackgroundResource(R.drawable.groups);
                groupNameText.setText("All channels");
            }
            topArcLayout.setVisibility(View.GONE);
            topGroupLayout.setVisibility(View.VISIBLE);
            arcList.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
            channelMenu.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            menuToolPanel.setVisibility(View.VISIBLE);

            // Row of the playing channel within the filtered list. A group's "pos" is the index
            // just before its first channel, so channel 12 in a group whose pos is 10 is row 12 -
            // 1 - 10 = 1.
            final int gcn;
            if (currentGroup == 0) {
                gcn = currentChannel - 1;
            } else {
                int gcp = Integer.parseInt(groups.optJSONObject(currentGroup - 1).optString("pos"));
                gcn = currentChannel - 1 - gcp;
            }
            // Fifteen rows fill a page; shorter lists drop the scrollbar and its right padding,
            // longer ones get an 8 px scrollbar and 12 px padding.
            if (channelList.getCount() <= groupPageSize) {
                channelList.setPadding(0, 0, 0, 0);
                channelList.setScrollBarSize(0);
            } else {
                int density = (int) getResources().getDisplayMetrics().density;
                channelList.setPadding(0, 0, 12, 0);
                channelList.setScrollBarSize(8);
            }
            // Puts the row near mid-screen: its top lands height / 15 * 7 pixels down, e.g. 350 px
            // for a 750 px tall list.
            channelList.setSelectionFromTop(gcn, channelList.getHeight() / groupPageSize * (groupPageSize / 2));
            channelList.requestFocus();
            channelList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Starts true: every key not named in this listener is swallowed. The
                    // pass-through group below returns false so the list moves and confirms itself
                    // and the activity still handles volume and the exit keys.
                    boolean consumed = true;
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
                            consumed = false;
                            break;

                        default:
                            // Commands run on key-up so each press acts once and long presses can
                            // be told apart; key-down handles paging and jumps, which may repeat
                            // while a key is held.
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_B:
                                        // Back leaves the menu and replays the channel saved when
                                        // the list opened, restoring its group.
                                        currentChannel = previousChannel;
                                        updateGroupForChannel();
                                        selectCurrentChannel();
                                        break;

                                    case KeyEvent.KEYCODE_G:
                                    case KeyEvent.KEYCODE_MENU:
                                    case KeyEvent.KEYCODE_BUTTON_R1:
                                    case KeyEvent.KEYCODE_PROG_GREEN:
                                        // Green opens the archive list for the highlighted
                                        // channel; readArcChannelInfo sets arcMode so closing it
                                        // returns here.
                                        readArcChannelInfo();
                                        loadArcProgram();
                                        break;

                                    case KeyEvent.KEYCODE_I:
                                    case KeyEvent.KEYCODE_BUTTON_L1:
                                    case KeyEvent.KEYCODE_INFO:
                                        loadMenuEpg();
                                        break;

                                    case KeyEvent.KEYCODE_L:
                                    case KeyEvent.KEYCODE_BUTTON_X:
                                    case KeyEvent.KEYCODE_PROG_BLUE:
                                        showGroupList();
                                        break;

                                    case KeyEvent.KEYCODE_U:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                        // keyHeld is true only when the down event had no repeats,
                                        // so a short press opens the group list and a held press
                                        // plays the highlighted channel in an external player.
                                        if (keyHeld) {
                                            showGroupList();
                                        } else {
                                            readSelectedChannel();
                                            externalPlay = true;
                                            bitrateText.setText("External player");
                                            launchExternalPlayer(chPos);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_X:
                                        goHome();
                                        break;

                                    case KeyEvent.KEYCODE_BUTTON_A:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                        // A short press plays the highlighted row; a held press
                                        // opens its EPG panel with longPressActive set, so the
                                        // panel ignores the rest of that press.
                                        if (keyHeld) {
                                            readCurrentChannelInfo();
                                            if (chNrCurrent.equals("avi")) {
                                                launchExternalPlayer(posCurrent);
                                            } else {
                                                // Parental check: the channel has a "par" PIN and no
                                                // "parentCode" marker exists, which a correct PIN
                                                // writes and onDestroy deletes. After three wrong
                                                // PINs nothing happens here.
                                                if (!parCurrent.isEmpty() && FileStorage.readFile("parentCode").isEmpty()) {
                                                    if (wrongPinCount < 3) {
                                                        showParentPin(parCurrent, Integer.parseInt(posCurrent));
                                                    }
                                                } else {
                                                    selectCurrentChannel();
                                                    setCurrentChannel(Integer.parseInt(posCurrent));
                                                }
                                            }
                                        } else {
                                            longPressActive = true;
                                            loadMenuEpg();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        // In groups mode, left goes to the previous group. From
                                        // group 1 it sets 0 first, so selectGroup receives -1 and
                                        // wraps to the last group; from 0 it also wraps there.
                                        if (lrButtonMode.equals("groups")) {
                                            if (currentGroup == 1) {
                                                currentGroup = 0;
                                            }
                                            selectGroup(channelList, channelAdapter, currentGroup - 1);
                                        } else {
                                            // Otherwise left scrolls one page up, stopping at the
                                            // first row.
                                            scrollListPage(channelList, groupPageSize * -1);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        if (lrButtonMode.equals("groups")) {
                                            // selectGroup wraps a number past groupCount back to
                                            // group 1.
                                            selectGroup(channelList, channelAdapter, currentGroup + 1);
                                        } else {
                                            scrollListPage(channelList, groupPageSize);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_F:
                                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                                        // Jumps to the last row of the filtered list.
                                        channelList.setSelection(channelList.getAdapter().getCount() - 1);
                                        break;

                                    case KeyEvent.KEYCODE_P:
                                    case KeyEvent.KEYCODE_BUTTON_L2:
                                    case KeyEvent.KEYCODE_BUTTON_START:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                                        readSelectedChannel();
                                        externalPlay = true;
                                        bitrateText.setText("External player");
                                        launchExternalPlayer(chPos);
                                        break;

                                    case KeyEvent.KEYCODE_R:
                                    case KeyEvent.KEYCODE_SEARCH:
                                    case KeyEvent.KEYCODE_BUTTON_B:
                                    case KeyEvent.KEYCODE_PROG_RED:
                                        // Red adds the highlighted channel to favourites, marks
                                        // its row at once and moves the selection down one; inside
                                        // the favourites group it removes the channel instead.
                                        if (!favoriteGroup) {
                                            addToFavourites();
                                            highlightFavIcon(channelList);
                                            scrollListBy(channelList, 1);
                                        } else {
                                            removeFromFavourites();
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_U:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                        // Tracking lets a held key produce a long press; keyHeld
                                        // records whether this is the first down of the press.
                                        event.startTracking();
                                        keyHeld = event.getRepeatCount() == 0;
                                        break;

                                    case KeyEvent.KEYCODE_W:
                                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                        channelList.setSelection(0);
                                        break;

                                    case KeyEvent.KEYCODE_Y:
                                    case KeyEvent.KEYCODE_BUTTON_Y:
                                    case KeyEvent.KEYCODE_PROG_YELLOW:
                                        // Yellow steps the sort mode; sortChannels wraps values
                                        // above 2 to 0, which restores the original order, and the
                                        // adapter is refiltered from the reordered array.
                                        sortMode++;
                                        sortChannels();
                                        channelAdapter.filterChannels(channels, groups, currentGroup, favChannels);
                                        channelAdapter.notifyDataSetChanged();
                                        break;

                                    case KeyEvent.KEYCODE_MINUS:
                                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                                    case KeyEvent.KEYCODE_CHANNEL_UP:
                                        // The channel keys do the opposite of left/right: in
                                        // groups mode they page, otherwise they switch groups.
                                        if (lrButtonMode.equals("groups")) {
                                            scrollListPage(channelList, groupPageSize * -1);
                                        } else {
                                            if (currentGroup == 1) {
                                                currentGroup = 0;
                                            }
                                            selectGroup(channelList, channelAdapter, currentGroup - 1);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_EQUALS:
                                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                    case KeyEvent.KEYCODE_BUTTON_R2:
                                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                        if (lrButtonMode.equals("groups")) {
                                            scrollListPage(channelList, groupPageSize);
                                        } else {
                                            selectGroup(channelList, channelAdapter, currentGroup + 1);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_BUTTON_A:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                        event.startTracking();
                                        keyHeld = event.getRepeatCount() == 0;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    return consumed;
                }
            });

            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Rows hold channel objects; their string form is parsed again to read the
                    // fields.
                    String strArray = parent.getAdapter().getItem(pos).toString();
                    String chanNr = HttpRequests.parseJsonObject(strArray).optString("chNr");
                    String chanName = HttpRequests.parseJsonObject(strArray).optString("chName");
                    String chanUrl = HttpRequests.parseJsonObject(strArray).optString("chUrl");
                    final String chanPos = HttpRequests.parseJsonObject(strArray).optString("pos");
                    final String parChecked = HttpRequests.parseJsonObject(strArray).optString("par");

                    // "avi" items go straight to the external player; other rows go through the
                    // parental check before playing.
                    if (chanNr.equals("avi")) {
                        launchExternalPlayer(chanPos);
                    } else {
                        if (!parChecked.isEmpty() && FileStorage.readFile("parentCode").isEmpty()) {
                            if (wrongPinCount < 3) {
                                showParentPin(parChecked, Integer.parseInt(chanPos));
                            }
                        } else {
                            // selectCurrentChannel closes the menu; the fields it loads are
                            // replaced when the zap to the clicked position reloads channel info.
                            selectCurrentChannel();
                            setCurrentChannel(Integer.parseInt(chanPos));
                        }
                    }
                }
            });

            channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    // A long click opens the tools menu; longPressActive tells the EPG panel that
                    // a long press is still in progress.
                    longPressActive = true;
                    showMenuTools();
                    return true;
                }
            });

            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only one row scrolls at a time: the previous row returns to END ellipsis,
                    // and the new row starts its marquee after 600 ms only if its second line
                    // (index 1) is ellipsized.
                    if (prevListEpgText != null) {
                        prevListEpgText.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    if (view != null) {
                        listEpgText = (TextView) view.findViewById(R.id.eachMenuEPG);
                        mainHandler.removeCallbacks(listEpgMarquee);
                        if ((listEpgText != null) && (listEpgText.getLayout() != null) && (listEpgText.getLayout().getEllipsisCount(1) > 0)) {
                            mainHandler.postDelayed(listEpgMarquee, 600);
                        }
                        prevListEpgText = listEpgText;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Logger.log("onNothingSelected");
                }
            });

            channelList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Leaving the list stops the marquee so the row shows its ellipsis again.
                    if (!hasFocus) {
                        if (listEpgText != null) {
                            listEpgText.setEllipsize(TextUtils.TruncateAt.END);
                        }
                    }
                }
            });
        }
    }

    private void showMenuTools() {
        Logger.log("menuToolsActivate");

        // A new adapter each time, built with favoriteGroup so the favourite entry can reflect add
        // or remove.
        menuTools.setVisibility(View.VISIBLE);
        menuToolsAdapter = new ToolsMenuAdapter(favoriteGroup);
        menuToolsList.setAdapter(menuToolsAdapter);

        final Integer oldPos;
        // Reopens on the entry used last, stored as "menuToolsItem".
        if (!FileStorage.readFile("menuToolsItem").isEmpty()) {
            oldPos = Integer.parseInt(FileStorage.readFile("menuToolsItem"));
        } else {
            oldPos = 0;
        }
        menuToolsList.setSelection(oldPos);
        menuToolsList.requestFocus();

        menuToolsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The chosen index is stored before the menu closes so the next opening starts on
                // it.
                FileStorage.writeFile("menuToolsItem", String.valueOf(pos));
                hideMenuTools();
                // Entries map to: 0 EPG panel, 1 add or remove favourite, 2 archive list, 3 next
                // sort mode, 4 all channels, 5 group list, 6 external player.
                switch (pos) {
                    case 0:
                        loadMenuEpg();
                        break;
                    case 1:
                        if (!favoriteGroup) {
                            addToFavourites();
                            highlightFavIcon(channelList);
                            scrollListBy(channelList, 1);
                        } else {
                            removeFromFavourites();
                        }
                        break;
                    case 2:
                        readArcChannelInfo();
                        loadArcProgram();
                        break;
                    case 3:
                        sortMode++;
                        sortChannels();
                        channelAdapter.filterChannels(channels, groups, currentGroup, favChannels);
                        channelAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        selectGroup(channelList, channelAdapter, 0);
                        break;
                    case 5:
                        showGroupList();
                        break;
                    case 6:
                        readSelectedChannel();
                        externalPlay = true;
                        bitrateText.setText("External player");
                        launchExternalPlayer(chPos);
                        break;
                    default:
                        break;
                }
            }
        });

        menuToolsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed;
                // Commands act on key-up; key-downs pass on so the list can move its own
                // selection.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            hideMenuTools();
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // Passing the full row count always overshoots, so left and right jump
                            // to the first and last entry.
                            clampMenuSelection(menuToolsList, menuToolsList.getCount() * -1);
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            clampMenuSelection(menuToolsList, menuToolsList.getCount());
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });
    }

    private void hideMenuTools() {
        menuTools.setVisibility(View.GONE);
        // Focus goes back to the channel menu so its list keys keep working.
        channelMenu.requestFocus();
    }

    /**
     * Copies the highlighted channel into favourites. Gson serializes the list's org.json item,
     * whose fields sit under "nameValuePairs", so that inner text is parsed again to read them.
     */
    private void addToFavourites() {
        String channelObject = new Gson().toJson(channelList.getSelectedItem());
        JSONObject selectedChannel = HttpRequests.parseJsonObject(HttpRequests.parseJsonObject(channelObject).optString("nameValuePairs"));
        posCurrent = selectedChannel.optString("pos");
        chNrCurrent = selectedChannel.optString("chNr");
        chNameCurrent = selectedChannel.optString("chName");
        chUrlCurrent = selectedChannel.optString("chUrl");
        chUdp = selectedChannel.optString("chUdp");
        parCurrent = selectedChannel.optString("par");

        JSONObject newGroup = new JSONObject();
        // With no group array yet, one is created holding a catch-all "Channels" group at pos 0
        // and the favourites group.
        if (channels.optJSONArray(0) == null) {
            JSONArray updateChannels = new JSONArray();
            JSONObject updateGroup = new JSONObject();
            try {
                updateGroup.put("name", "Channels");
                updateGroup.put("pos", 0);
                newGroup.put("name", "Favourites");
                newGroup.put("pos", channels.length() - 1);
                newGroup.put("new", true);
                updateChannels.put(0, updateGroup);
                updateChannels.put(1, newGroup);
                channels.put(0, updateChannels);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        // A favourites group is appended unless the last group's name already contains
        // "Favourites". Its pos is the current last index, so favourites start right after the
        // last regular channel.
        if (!channels.optJSONArray(0).optJSONObject(channels.optJSONArray(0).length() - 1).optString("name").contains("Favourites")) {
            JSONArray gpArrayOld = channels.optJSONArray(0);
            try {
                newGroup.put("name", "Favourites");
                newGroup.put("pos", channels.length() - 1);
                newGroup.put("new", true);

                gpArrayOld.put(gpArrayOld.length(), newGroup);
                channels.put(0, gpArrayOld);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        // chNew ends true when a favourite with the same url and number already exists, and then
        // nothing is added.
        Boolean chNew = false;
        for (int i = 0; i < favChannels.length(); i++) {
            if (favChannels.optJSONObject(i).optString("chUrl").equals(chUrlCurrent) && favChannels.optJSONObject(i).optString("chNr").equals(chNrCurrent)) {
                chNew = true;
                break;
            } else {
                chNew = false;
            }
        }
        if (!chNew) {
            JSONObject newChannel = new JSONObject();
            try {
                newChannel.put("gr", "Favourites");
                // The copy goes to index channels.length() with that same value as "pos", keeping
                // pos equal to index; "favPos" numbers favourites from 1.
                newChannel.put("pos", channels.length());
                newChannel.put("favPos", favChannels.length() + 1);
                newChannel.put("chNr", chNrCurrent);
                newChannel.put("chName", chNameCurrent);
                newChannel.put("chUrl", chUrlCurrent);
                newChannel.put("par", parCurrent);
                newChannel.put("chUdp", chUdp);

                channels.put(channels.length(), newChannel);
                // favChannels holds the same object as channels, so later renumbering in channels
                // also changes the saved favourite.
                favChannels.put(channels.optJSONObject(channels.length() - 1));
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        // Group index and last position are recomputed before the list is saved, so later range
        // checks include the new entry.
        refreshGroupIndex();
        FileStorage.writeFile("favList", favChannels.toString());
    }

    /**
     * Removes the highlighted favourite from favChannels (matched by pos), from channels and from
     * the history, then renumbers what follows.
     */
    private void removeFromFavourites() {
        String jO = new Gson().toJson(channelList.getSelectedItem());
        String chanArrayOld = HttpRequests.parseJsonObject(jO).optString("nameValuePairs");
        Integer posOld = Integer.parseInt(HttpRequests.parseJsonObject(chanArrayOld).optString("pos"));

        Boolean chNew = false;
        for (int i = 0; i < favChannels.length(); i++) {
            if (favChannels.optJSONObject(i).optString("pos").equals(posOld.toString())) {
                favChannels.remove(i);
                break;
            }
        }
        FileStorage.writeFile("favList", favChannels.toString());

        // channels.remove shifts later entries down by one, so their pos and favPos are
        // renumbered. Example: favourites at 41, 42, 43 with favPos 1, 2, 3; removing 42 leaves
        // the old 43 at index 42 with pos 42 and favPos 2.
        channels.remove(posOld);
        if (favChannels.length() > 0) {
            for (int i = posOld; i < channels.length(); i++) {
                JSONObject updateChannel = channels.optJSONObject(i);
                try {
                    updateChannel.put("pos", i);
                    updateChannel.put("favPos", updateChannel.optInt("favPos") - 1);
                    channels.put(i, updateChannel);
                } catch (JSONException e) {
                    Logger.logError(e);
                }
            }
            refreshGroupIndex();
            channelAdapter.filterChannels(channels, groups, currentGroup, favChannels);
            channelAdapter.notifyDataSetChanged();
        } else {
            // Last favourite gone: the favourites group, which is the last group, is removed and
            // the view moves to group 1.
            channels.optJSONArray(0).remove(channels.optJSONArray(0).length() - 1);
            refreshGroupIndex();
            selectGroup(channelList, channelAdapter, 1);
        }
        // Drops the removed index and any index now past the last position from the history; i--
        // keeps the loop on the element that moved into the freed slot.
        for (int i = 0; i < recentChannels.size(); i++) {
            if (recentChannels.get(i).equals(posOld) || recentChannels.get(i) > lastChannelPos) {
                recentChannels.remove(i--);
            }
        }
    }

    /**
     * Recomputes lastChannelPos, groups and groupCount after channels changed shape.
     */
    private void refreshGroupIndex() {
        if (channels != null) {
            lastChannelPos = channels.length() - 1;
            groups = channels.optJSONArray(0);
            groupCount = groups.length();
        }
    }

    private void readCurrentChannelInfo() {
        // Also sets chNr, so the EPG and archive tasks started next query the highlighted channel
        // rather than the playing one.
        String channelObject = new Gson().toJson(channelList.getSelectedItem());
        JSONObject channelObjectNew = HttpRequests.parseJsonObject(HttpRequests.parseJsonObject(channelObject).optString("nameValuePairs"));
        chNrCurrent = channelObjectNew.optString("chNr");
        chNr = chNrCurrent;
        chUrlCurrent = channelObjectNew.optString("chUrl");
        chNameCurrent = channelObjectNew.optString("chName");
        posCurrent = channelObjectNew.optString("pos");
        parCurrent = channelObjectNew.optString("par");
    }

    /**
     * Points the archive at the highlighted channel and sets arcMode, so showArcList keeps these
     * values and closing the archive returns to the channel list.
     */
    private void readArcChannelInfo() {
        Logger.log("getArcChanPosition");
        arcMode = true;
        String jO = new Gson().toJson(channelList.getSelectedItem());
        JSONObject chArray = HttpRequests.parseJsonObject(HttpRequests.parseJsonObject(jO).optString("nameValuePairs"));
        chNr = chArray.optString("chNr");
        chName = chArray.optString("chName");
        arcChNr = chNr;
        arcChUrl = chArray.optString("chUrl");
        arcChannelPos = chArray.optString("pos");
    }

    /**
     * Start time, in Unix seconds as text, of the highlighted archive entry.
     */
    private String getSelectedArcStart() {
        String jO = new Gson().toJson(arcList.getSelectedItem());
        return HttpRequests.parseJsonObject(HttpRequests.parseJsonObject(jO).optString("nameValuePairs")).optString("start");
    }

    /**
     * Used before handing the highlighted channel to an external player; chPos is the index passed
     * to launchExternalPlayer.
     */
    private void readSelectedChannel() {
        String channelObject = new Gson().toJson(channelList.getSelectedItem());
        JSONObject channelObjectNew = HttpRequests.parseJsonObject(HttpRequests.parseJsonObject(channelObject).optString("nameValuePairs"));
        chUrl = channelObjectNew.optString("chUrl");
        chName = channelObjectNew.optString("chName");
        chPos = channelObjectNew.optString("pos");
    }

    private void selectCurrentChannel() {
        // An out-of-range current channel falls back to 1, the first channel slot.
        if (currentChannel > lastChannelPos) {
            currentChannel = 1;
        }
        channelMenu.setVisibility(View.GONE);
        chNr = channels.optJSONObject(currentChannel).optString("chNr");
        chUrl = channels.optJSONObject(currentChannel).optString("chUrl");
        chName = channels.optJSONObject(currentChannel).optString("chName");
        chPos = channels.optJSONObject(currentChannel).optString("pos");
    }

    private void loadMenuEpg() {
        Logger.log("chListGetSingleEPG");
        readCurrentChannelInfo();
        // "ext" channels have no EPG id, so the panel is just cleared and no request is made.
        if (chNr.equals("ext")) {
            clearMenuEpg();
        } else {
            // Scrolls the panel to the top before the new text arrives; the task's onPostExecute
            // fills and shows it.
            epgScroll.scrollTo(0, 0);
            if (infoBarTask != null) infoBarTask.cancel(true);
            infoBarTask = new SingleEpgTask("menu").execute();
        }
    }

    private void populateMenuEpg() {
        long unixTime = System.currentTimeMillis() / 1000L;
        // A failed fetch (null) or an empty now-title clears the panel and leaves it unshown.
        if (singleEpg == null) {
            clearMenuEpg();
        } else {
            // The icon is loaded by channel id from the small-icon path.
            Picasso.with(this)
                    .load("http://img.tvservice.example/icons/small/" + chNr + ".png")
                    .fit()
                    .into(epgIcon);

            String nowTitle = singleEpg.optString("epg1");
            String nextTitle = singleEpg.optString("epg2");
            // Line-break tags in the description become newlines for the TextView.
            String description = singleEpg.optString("description").replaceAll("<br />", "\n");

            if (nowTitle.isEmpty()) {
                Logger.log("chListClearEPG");
                clearMenuEpg();
            } else {
                int start1 = singleEpg.optInt("start1");
                int start2 = singleEpg.optInt("start2");
                // stop1 reads start2: the current programme is taken to end where the next one
                // begins.
                int stop1 = singleEpg.optInt("start2");
                int stop2 = singleEpg.optInt("stop2");

                // Example: start1 1000, start2 4600, now 2800: duration1 = (4600 - 1000) / 60 =
                // 60, left1 = ceil(1800 / 60) = 30, progress = round((60 - 30) / 60 * 100) = 50
                // percent.
                int duration1 = (stop1 - start1) / 60;
                int left1 = (int) Math.ceil((stop1 - unixTime) / 60f);
                int duration2 = (int) Math.ceil((stop2 - start2) / 60f);

                // Progress is only updated while the current programme has minutes left.
                if (left1 > 0) {
                    epgProgress.setVisibility(View.VISIBLE);
                    int progressPercent = Math.round((float) (duration1 - left1) / duration1 * 100);
                    epgProgress.setProgress(progressPercent);
                }

                // A negative next-programme length, e.g. from a missing stop2, is shown as 0.
                if (duration2 < 0) duration2 = 0;

                Date date1 = new Date(start1 * 1000L);
                // Times are formatted as HH:mm in the device's default time zone.
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
                String time1 = sdf1.format(date1);
                Date date2 = new Date(stop1 * 1000L);
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                String time2 = sdf2.format(date2);
                Date date3 = new Date(start2 * 1000L);
                SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
                String time3 = sdf3.format(date3);
                Date date4 = new Date(stop2 * 1000L);
                SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
                String time4 = sdf4.format(date4);

                // Reads e.g. "10:00 - 11:00 / 60 min / +30": range, length and minutes left.
                epgTime1.setText(time1 + " - " + time2 + " / " + duration1 + " min / +" + Integer.toString(left1));
                epgTime2.setText(time3 + " - " + time4 + " / " + duration2 + " min");

                epgTitle.setText(nowTitle);
                epgNext.setText(nextTitle);
                if (!description.isEmpty()) {
                    epgDesc.setText(description);
                    epgDesc.setVisibility(View.VISIBLE);
                } else {
                    epgDesc.setText("");
                    epgDesc.setVisibility(View.GONE);
                }
                showMenuEpgPanel();
            }
        }
    }

    /**
     * Shows the EPG panel and gives it focus; its key listener closes it or moves on to the
     * archive list.
     */
    private void showMenuEpgPanel() {
        Logger.log("chListEPGShow");
        epgLayout.setVisibility(View.VISIBLE);
        epgShown = true;
        epgScroll.requestFocus();

        epgScroll.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            hideMenuEpgPanel();
                            consumed = true;
                            break;

                        // Right or green opens the archive for the same channel. hideMenuEpgPanel
                        // clears epgShown, so it is set again, letting hideArcList reopen this
                        // panel.
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_G:
                        case KeyEvent.KEYCODE_MENU:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_PROG_GREEN:
                            hideMenuEpgPanel();
                            epgShown = true;
                            readArcChannelInfo();
                            loadArcProgram();
                            consumed = true;
                            break;

                        // longPressActive is cleared on release; the archive opens only for a
                        // press whose later key-downs repeated, so a quick tap does nothing.
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            longPressActive = false;
                            if (!keyHeld) {
                                hideMenuEpgPanel();
                                epgShown = true;
                                readArcChannelInfo();
                                loadArcProgram();
                            }
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                } else {
                    // Back is consumed on key-down so only its key-up closes the panel; up and
                    // down scroll the description.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_UP:
                            epgScroll.arrowScroll(View.FOCUS_UP);
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            epgScroll.arrowScroll(View.FOCUS_DOWN);
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // While the press that opened the panel is still held, keyHeld is
                            // forced true so its release does not open the archive.
                            event.startTracking();
                            if (!longPressActive) {
                                keyHeld = event.getRepeatCount() == 0;
                            } else {
                                keyHeld = true;
                            }
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * Closing clears the panel and returns focus to the channel menu.
     */
    private void hideMenuEpgPanel() {
        epgLayout.setVisibility(View.GONE);
        channelMenu.requestFocus();
        epgShown = false;
        clearMenuEpg();
    }

    private void clearMenuEpg() {
        epgTitle.setText("");
        epgNext.setText("");
        epgDesc.setText("");
        epgDesc.setVisibility(View.GONE);
        epgTime1.setText("");
        epgTime2.setText("");
        epgProgress.setProgress(0);
        epgProgress.setVisibility(View.GONE);
        epgIcon.setBackgroundColor(0);
    }

    private void showGroupList() {
        // Replaces the channel list with the group list inside the same menu; nothing happens
        // before groups are loaded.
        if (groups != null) {
            Logger.log("Show groups!");
            topGroupLayout.setVisibility(View.GONE);
            channelList.setVisibility(View.GONE);
            menuToolPanel.setVisibility(View.GONE);
            groupToolPanel.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.VISIBLE);
            // Built with lastChannelPos, which the adapter receives together with the groups.
            groupAdapter = new GroupAdapter(this, groups, lastChannelPos);
            groupList.setAdapter(groupAdapter);

            if (groupList.getCount() <= groupPageSize) {
                groupList.setPadding(0, 0, 0, 0);
                groupList.setScrollBarSize(0);
            } else {
                int density = (int) getResources().getDisplayMetrics().density;
                groupList.setPadding(0, 0, 12, 0);
                groupList.setScrollBarSize(8);
            }
            // Group n is on row n-1, placed near mid-screen like the channel list.
            groupList.setSelectionFromTop(currentGroup - 1, groupList.getHeight() / groupPageSize * (groupPageSize / 2));
            groupList.requestFocus();

            groupList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Starts false so the pass-through keys reach the list and activity; every
                    // other key below is consumed whether or not it does anything.
                    boolean consumed = false;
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
                            break;

                        default:
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_B:
                                    case KeyEvent.KEYCODE_L:
                                    case KeyEvent.KEYCODE_BUTTON_X:
                                    case KeyEvent.KEYCODE_PROG_BLUE:
                                        hideGroupList();
                                        consumed = true;
                                        break;

                                    // Yellow or play/pause switches to all channels and closes the
                                    // group list.
                                    case KeyEvent.KEYCODE_U:
                                    case KeyEvent.KEYCODE_Y:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    case KeyEvent.KEYCODE_BUTTON_Y:
                                    case KeyEvent.KEYCODE_PROG_YELLOW:
                                        selectGroup(channelList, channelAdapter, 0);
                                        hideGroupList();
                                        consumed = true;
                                        break;

                                    case KeyEvent.KEYCODE_BUTTON_A:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                        // Row r is group r + 1, since group 0 means all channels
                                        // and has no row.
                                        selectGroup(channelList, channelAdapter, groupList.getSelectedItemPosition() + 1);
                                        hideGroupList();
                                        consumed = true;
                                        break;

                                    default:
                                        consumed = true;
                                }
                            } else {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        // Left and right page by 15 rows, clamped to the ends.
                                        scrollListPageAlt(groupList, groupPageSize * -1);
                                        consumed = true;
                                        break;

                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        scrollListPageAlt(groupList, groupPageSize);
                                        consumed = true;
                                        break;

                                    case KeyEvent.KEYCODE_F:
                                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                        groupList.setSelection(groupList.getAdapter().getCount() - 1);
                                        consumed = true;
                                        break;

                                    case KeyEvent.KEYCODE_W:
                                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                                        groupList.setSelection(0);
                                        consumed = true;
                                        break;

                                    default:
                                        consumed = true;
                                }
                            }
                            break;
                    }
                    return consumed;
                }
            });

            groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                    // Row pos is group pos + 1; the channel list is refiltered before the group
                    // list closes.
                    selectGroup(channelList, channelAdapter, pos + 1);
                    hideGroupList();
                }
            });
        }
    }

    private void hideGroupList() {
        Logger.log("groupsDeactivate " + currentGroup);
        groupList.setVisibility(View.GONE);
        topGroupLayout.setVisibility(View.VISIBLE);
        groupToolPanel.setVisibility(View.GONE);
        menuToolPanel.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        channelList.requestFocus();
    }

    /**
     * Any pending archive fetch is cancelled so only the newest request opens the list.
     */
    private void loadArcProgram() {
        Logger.log("arcActivate");
        if (arcProgramTask != null) arcProgramTask.cancel(true);
        arcProgramTask = new ArcProgramTask().execute();
    }

    /**
     * Shows the archive list for arcChNr in place of the channel list. Only channels with an EPG
     * id qualify: "ext", "avi" and "live" are skipped.
     */
    private void showArcList() {
        prevArcEpgText = null;
        toast.cancel();

        if (!chNr.equals("ext") && !chNr.equals("avi") && !chNr.equals("live")) {
            final long unixTime = System.currentTimeMillis() / 1000L;
            // Each opening starts at today.
            arcDayOffset = 0;
            mainHandler.removeCallbacks(hideInfoBarRunnable);
            infoBar.setVisibility(View.GONE);
            volumeLayout.setVisibility(View.GONE);

            // Opened from the player, the archive targets the playing channel and opens the
            // channel menu itself; hideArcList then hides the whole menu again.
            if (!arcMode) {
                arcChUrl = chUrl;
                arcChannelPos = chPos;
                arcChNr = chNr;
                channelMenu.setVisibility(View.VISIBLE);
            }
            topGroupLayout.setVisibility(View.GONE);
            topArcLayout.setVisibility(View.VISIBLE);
            // The icon is shown only when the channel id appears quoted in the server's small-icon
            // list.
            if (iconsSmallJson.contains("\"" + chNr + "\"")) {
                arcIcon.setVisibility(View.VISIBLE);
                Picasso.with(this)
                        .load("http://img.tvservice.example/icons/small/" + chNr + ".png")
                        .fit()
                        .into(arcIcon);
            } else {
                arcIcon.setVisibility(View.GONE);
            }
            arcNameText.setText(chName + " EPG");

            channelList.setVisibility(View.GONE);
            arcList.setVisibility(View.VISIBLE);

            // Shows arcProgram, today's programme from ArcProgramTask; other days replace this
            // adapter in showArcEpgAdapter.
            arcAdapter = new EpgAdapter(FullscreenActivity.this, arcProgram, archiveList, chNr, arcChUrl);
            arcList.setAdapter(arcAdapter);

            if (arcList.getCount() <= groupPageSize) {
                arcList.setPadding(0, 0, 0, 0);
                arcList.setScrollBarSize(0);
            } else {
                int density = (int) getResources().getDisplayMetrics().density;
                arcList.setPadding(0, 0, 12, 0);
                arcList.setScrollBarSize(8);
            }

            // The first entry's "arc" flag decides for the whole list whether archive playback
            // works; only then are the colour-key hints and day shifting offered.
            arcAvailable = HttpRequests.parseJsonObject(arcList.getAdapter().getItem(0).toString()).optBoolean("arc");
            if (arcAvailable) {
                bottomBar.setVisibility(View.VISIBLE);
                menuToolPanel.setVisibility(View.GONE);
                arcToolPanel.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            // Selects the first programme that has not yet ended.
            arcList.setSelectionFromTop(findCurrentArcIndex(arcAdapter, unixTime), arcList.getHeight() / groupPageSize * (groupPageSize / 2));
            arcList.requestFocus();

            arcList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Starts true: keys not listed are swallowed, while the pass-through group
                    // returns false so the list can move and confirm.
                    boolean consumed = true;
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
                            consumed = false;
                            break;

                        default:
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_B:
                                    case KeyEvent.KEYCODE_G:
                                    case KeyEvent.KEYCODE_MENU:
                                    case KeyEvent.KEYCODE_SEARCH:
                                    case KeyEvent.KEYCODE_BUTTON_R1:
                                    case KeyEvent.KEYCODE_PROG_GREEN:
                                        hideArcList();
                                        break;

                                    // Right only arms paging here; the key-down handler below
                                    // pages on right only while armed.
                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        scrollArmed = true;
                                        break;

                                    case KeyEvent.KEYCODE_L:
                                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                    case KeyEvent.KEYCODE_BUTTON_X:
                                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                                    case KeyEvent.KEYCODE_PROG_BLUE:
                                        // Blue and fast-forward move one day towards today.
                                        if (arcAvailable) {
                                            shiftArcDayForward(arcList);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_P:
                                    case KeyEvent.KEYCODE_U:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    case KeyEvent.KEYCODE_BUTTON_L2:
                                    case KeyEvent.KEYCODE_BUTTON_START:
                                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                                        final long now = System.currentTimeMillis() / 1000L;
                                        final String arcStart = getSelectedArcStart();
                                        externalPlay = true;
                                        bitrateText.setText("External player");
                                        // Only programmes that already started can be played, and
                                        // only when archive is available.
                                        if (now > Long.parseLong(arcStart) && arcAvailable) {
                                            launchArchiveUrl(arcChannelPos, arcStart);
                                        }
                                        break;
                                    }

                                    case KeyEvent.KEYCODE_Y:
                                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                                    case KeyEvent.KEYCODE_BUTTON_Y:
                                    case KeyEvent.KEYCODE_CHANNEL_UP:
                                    case KeyEvent.KEYCODE_PROG_YELLOW:
                                        if (arcAvailable) {
                                            // Yellow and rewind move one day back, down to 15
                                            // days.
                                            shiftArcDayBack(arcList);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_BUTTON_A:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBR: {
                                        final long now = System.currentTimeMillis() / 1000L;
                                        final String arcStart = getSelectedArcStart();
                                        if (now > Long.parseLong(arcStart) && arcAvailable) {
                                            // Channel index and start time are stored under
                                            // "arcChannel" and "arcOffset" before ArchiveActivity
                                            // starts.
                                            FileStorage.writeFile("arcChannel", arcChannelPos);
                                            FileStorage.writeFile("arcOffset", arcStart);
                                            launchArchivePlayer();
                                        }
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            } else {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        // Left pages up; on the first row, a fresh press goes one
                                        // day back (see navigateList).
                                        event.startTracking();
                                        keyHeld = event.getRepeatCount() == 0;
                                        navigateList(arcList, groupPageSize * -1);
                                        break;

                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        event.startTracking();
                                        keyHeld = event.getRepeatCount() == 0;
                                        // Only pages when armed, so the long press of right that
                                        // opened this list does not scroll it.
                                        if (scrollArmed) {
                                            navigateList(arcList, groupPageSize);
                                        }
                                        break;

                                    case KeyEvent.KEYCODE_F:
                                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                                        arcList.setSelection(arcList.getAdapter().getCount() - 1);
                                        break;

                                    case KeyEvent.KEYCODE_W:
                                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                        arcList.setSelection(0);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    return consumed;
                }
            });

            arcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    final long now = System.currentTimeMillis() / 1000L;
                    // Same start and availability checks as the A button; clicking a row plays it
                    // in ArchiveActivity.
                    final String arcStart = HttpRequests.parseJsonObject(parent.getAdapter().getItem(pos).toString()).optString("start");
                    if (now > Long.parseLong(arcStart) && arcAvailable) {
                        FileStorage.writeFile("arcChannel", arcChannelPos);
                        FileStorage.writeFile("arcOffset", arcStart);
                        launchArchivePlayer();
                    }
                }
            });

            arcList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    // A long click on a started programme plays it in an external player instead.
                    final long now = System.currentTimeMillis() / 1000L;
                    final String arcStart = HttpRequests.parseJsonObject(parent.getAdapter().getItem(pos).toString()).optString("start");
                    externalPlay = true;
                    bitrateText.setText("External player");
                    if (now > Long.parseLong(arcStart) && arcAvailable) {
                        launchArchiveUrl(arcChannelPos, arcStart);
                    }
                    return true;
                }
            });

            arcList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Same delayed marquee handling as the channel list, for archive rows.
                    if (prevArcEpgText != null) {
                        prevArcEpgText.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    if (view != null) {
                        arcEpgText = (TextView) view.findViewById(R.id.eachArcEPG);
                        mainHandler.removeCallbacks(arcEpgMarquee);
                        if ((arcEpgText != null) && (arcEpgText.getLayout() != null) && (arcEpgText.getLayout().getEllipsisCount(1) > 0)) {
                            mainHandler.postDelayed(arcEpgMarquee, 600);
                        }
                        prevArcEpgText = arcEpgText;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Logger.log("onNothingSelected");
                }
            });
        }
    }

    /**
     * Hides the archive parts; returns to the channel list if opened from there, otherwise hides
     * the menu.
     */
    private void hideArcList() {
        topArcLayout.setVisibility(View.GONE);
        arcDateText.setVisibility(View.GONE);
        arcToolPanel.setVisibility(View.GONE);
        if (!arcMode) {
            channelMenu.setVisibility(View.GONE);
        } else {
            arcList.setVisibility(View.GONE);
            topGroupLayout.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            menuToolPanel.setVisibility(View.VISIBLE);
            channelList.setVisibility(View.VISIBLE);
            channelList.requestFocus();
        }
        // If the archive was opened from the EPG panel, the panel is loaded again.
        if (epgShown) {
            loadMenuEpg();
        }
        arcMode = false;
    }

    /**
     * Example: arcDayOffset -2 gives now - 172800 s, a moment two days ago.
     */
    private void computeArcTime() {
        arcJumpTime = System.currentTimeMillis() / 1000L + (arcDayOffset * 24 * 60 * 60);
    }

    /**
     * Runs on ArcEpgTask's worker thread; encoding or JSON errors are logged and the request is
     * still sent with whatever parameters were set.
     */
    private void fetchArcEpg() {
        Logger.log("getArcEPG");
        Logger.log("arcChNr " + arcChNr + " arcJump " + arcJumpTime);
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("channel", URLEncoder.encode(arcChNr, "UTF-8"));
            requestParams.put("day", arcJumpTime);
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        epgRemoteArray = HttpRequests.parseJsonObject(HttpRequests.httpPost("http://epg.tvservice.example/common/scripts/get_archive_update.php", requestParams));
    }

    /**
     * Fetches one past day of programmes. A task cancelled before it finishes gets onCancelled
     * instead of onPostExecute, so only the newest request updates the list.
     */
    private class ArcEpgTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(final Void... args) {
            if (!isCancelled()) {
                fetchArcEpg();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            showArcEpgAdapter(arcList);
            arcDateText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    private void launchArchivePlayer() {
        Logger.log("arcLaunch");
        tracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Archive").build());
        startActivity(new Intent(FullscreenActivity.this, ArchiveActivity.class));
    }

    /**
     * Fetches today's programme for chNr; false is returned only when the response could not be
     * parsed, and then no list opens.
     */
    private class ArcProgramTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(final Void... args) {
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("channel", URLEncoder.encode(chNr, "UTF-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            if (!isCancelled()) {
                arcProgram = HttpRequests.parseJsonObject(HttpRequests.httpGet("http://epg.tvservice.example/common/scripts/get_prog_local.php", requestParams));
            }
            return (arcProgram == null) ? false : true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                showArcList();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Fetches now/next EPG for chNr and chName; mode decides whether the info bar ("infobar") or
     * the menu panel ("menu") shows the result.
     */
    private class SingleEpgTask extends AsyncTask<Void, Integer, Boolean> {

        String mode;

        public SingleEpgTask(String mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(final Void... args) {
            JSONObject requestParams = new JSONObject();
            try {
                // Both id and name are sent URL-encoded.
                requestParams.put("channel", URLEncoder.encode(chNr, "UTF-8"));
                requestParams.put("ch_name", URLEncoder.encode(chName, "UTF-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                Logger.logError(e);
            }
            Logger.log("Load new single EPG data!");
            if (!isCancelled()) {
                singleEpg = HttpRequests.parseJsonObject(HttpRequests.httpGet("http://epg.tvservice.example/common/scripts/get_single_local.php", requestParams));
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            Logger.log("Single EPG data received!");
            if (mode.equals("infobar")) {
                updateInfoBarEpg();
            } else if (mode.equals("menu")) {
                populateMenuEpg();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Fetches now/next EPG for the whole list at most once per clock minute, then always opens the
     * channel list.
     */
    private class EpgRefreshTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(final Void... args) {
            // Cleared on each run, so showChannelList updates the adapter's EPG only after a real
            // fetch.
            epgReceived = false;
            Calendar calendar = Calendar.getInstance();
            currentMinute = calendar.get(Calendar.MINUTE);
            // Example: opened twice within one minute, the second run skips the request and the
            // list keeps its data.
            if (lastEpgMinute != currentMinute) {
                Logger.log("Load new EPG data!");
                if (!isCancelled()) {
                    fetchRemoteEpg();
                    Logger.log("EPG data received!");
                }
                // An empty or failed answer resets lastEpgMinute so the next opening tries again.
                if (epgRemoteEmpty) {
                    lastEpgMinute = -1;
                } else {
                    epgReceived = true;
                    lastEpgMinute = calendar.get(Calendar.MINUTE);
                }
            }
            return epgReceived;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            showChannelList();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Loads the playlist in the background, then sets up the UI and starts playback on the UI
     * thread.
     */
    private class ChannelLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(final Void... args) {
            loadChannelData();
            // favChannels was read from "favList" by buildUrlParameters just before; the merged
            // array replaces channels.
            channels = FavouritesPreloader.mergeFavourites(channels, favChannels);
            initChannelState();
            return "Channels loaded";
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // The placeholder channel goes in before settings and sorting so the later steps
            // always find a channel 1.
            addErrorChannel();
            applyStoredSettings();
            // Without "sortSet" the stored order is unsorted and sorting runs now; with it the
            // saved data is already sorted and only the label is updated.
            if (FileStorage.readFile("sortSet").isEmpty()) {
                sortChannels();
            } else {
                sortApplied = true;
                updateSortLabel();
            }
            loadChannelInfo();
            // Keys are enabled only now that channels is filled, before the first stream starts.
            keysEnabled = true;
            refreshStream();
        }
    }

    /**
     * Today is 0 and earlier days negative. Reaching 0 reloads today's programme through
     * ArcProgramTask; going past 0 is undone; otherwise that day is fetched.
     */
    private void shiftArcDayForward(ListView lv) {
        arcDayOffset++;
        if (arcDayOffset == 0) {
            arcDateText.setVisibility(View.GONE);
            loadArcProgram();
        } else if (arcDayOffset > 0) {
            arcDayOffset = 0;
        } else {
            computeArcTime();
            if (arcEpgTask != null) arcEpgTask.cancel(true);
            arcEpgTask = new ArcEpgTask().execute();
        }
    }

    /**
     * Stops at -15 days; beyond that the offset is held without a new fetch.
     */
    private void shiftArcDayBack(ListView lv) {
        arcDayOffset--;
        if (arcDayOffset < -15) {
            arcDayOffset = -15;
        } else {
            computeArcTime();
            if (arcEpgTask != null) arcEpgTask.cancel(true);
            arcEpgTask = new ArcEpgTask().execute();
        }
    }

    /**
     * Shows the fetched day with its date in the header, selecting the first programme not yet
     * ended; nothing changes when the fetch failed.
     */
    private void showArcEpgAdapter(ListView lv) {
        if (epgRemoteArray != null) {
            final long unixTime = System.currentTimeMillis() / 1000L;
            arcDateText.setText(formatDate(arcJumpTime * 1000L));

            epgAdapter = new EpgAdapter(FullscreenActivity.this, epgRemoteArray, archiveList, arcChNr, arcChUrl);
            lv.setAdapter(epgAdapter);

            if (lv.getCount() <= groupPageSize) {
                lv.setPadding(0, 0, 0, 0);
                lv.setScrollBarSize(0);
            } else {
                int density = (int) getResources().getDisplayMetrics().density;
                lv.setPadding(0, 0, 12, 0);
                lv.setScrollBarSize(8);
            }
            lv.setSelectionFromTop(findCurrentArcIndex(epgAdapter, unixTime), lv.getHeight() / groupPageSize * (groupPageSize / 2));
            lv.requestFocus();
        }
    }

    /**
     * Returns the first entry whose "stop" is after unixTime; entries with a non-numeric stop are
     * skipped, and 0 is returned when every entry has ended.
     */
    private int findCurrentArcIndex(EpgAdapter adapter, long unixTime) {
        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                if (unixTime < Long.parseLong(adapter.getEntry(i).optString("stop"))) {
                    return i;
                }
            } catch (NumberFormatException e) {
                Logger.logError(e);
            }
        }
        return 0;
    }

    /**
     * Picks the ExoPlayer source for the stream type. A given extension is checked instead of the
     * URI, so ".m3u8" forces HLS; types 0-3 are DASH, SmoothStreaming, HLS and other.
     */
    private MediaSource createMediaSource(Uri uri, String extension) {
        int type = TextUtils.isEmpty(extension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + extension);
        Logger.log("Stream type " + type);
        switch (type) {
            case 0:
                // DASH and SmoothStreaming load their manifest through a factory without the
                // bandwidth meter, while their chunks use dataSourceFactory.
                return new DashMediaSource(uri, buildDataSourceFactory(false), new DefaultDashChunkSource.Factory(dataSourceFactory), uiHandler, playerLogger);
            case 1:
                return new SsMediaSource(uri, buildDataSourceFactory(false), new DefaultSsChunkSource.Factory(dataSourceFactory), uiHandler, playerLogger);
            case 2:
                return new HlsMediaSource(uri, dataSourceFactory, uiHandler, playerLogger);
            case 3:
                // Plain streams go through the extractor source with TS extractor flags set.
                return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory().setTsExtractorFlags(1), uiHandler, playerLogger);
            default:
                // Any other inferred type throws, which escapes startPlayback.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private Integer getHistoryChannelIndex(Integer i) {
        // The history adapter's item id for a row is used as the channel index.
        Long testId = historyList.getAdapter().getItemId(i);
        return testId != null ? testId.intValue() : null;
    }

    private String formatDate(long milis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milis);
        // Formats as yyyy-MM-dd in the device time zone for the archive header.
        return DateFormat.format("yyyy-MM-dd", calendar).toString();
    }

    /**
     * Moves by diff inside the current group with wrap-around. Example: group range 10..20
     * (channels 11-20): from 20, +1 gives 21 > 20, so 11; from 11, -1 gives 10 <= 10, so 20.
     */
    private void changeChannelBy(int diff) {
        channelInfo.setVisibility(View.GONE);
        mainHandler.removeCallbacks(hideInfoBarRunnable);
        previousChannel = currentChannel;
        currentChannel += diff;
        computeGroupRange();
        if (currentChannel > groupEndPos) {
            currentChannel = groupStartPos + 1;
        }
        if (currentChannel <= groupStartPos) {
            currentChannel = groupEndPos;
        }
        refreshStream();
    }

    /**
     * Hides the soft keyboard opened for the PIN field.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Swaps the number of the selected row for the favourite icon, sized to the number's box, so
     * the row is marked without rebinding the list.
     */
    private void highlightFavIcon(ListView lv) {
        View view = lv.getSelectedView();
        if (view != null) {
            TextView channelNumber = (TextView) view.findViewById(R.id.eachMenuNo);
            View iconFav = view.findViewById(R.id.eachMenuFav);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(channelNumber.getWidth(), channelNumber.getHeight());
            iconFav.setLayoutParams(layoutParams);
            channelNumber.setVisibility(View.GONE);
            iconFav.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the selection by diff while keeping it at the same screen row, so the list appears to
     * scroll under a fixed highlight.
     */
    private void scrollListBy(ListView lv, int diff) {
        if (lv.getSelectedItemPosition() + diff >= lv.getAdapter().getCount()) {
            lv.setSelection(lv.getAdapter().getCount() - 1);
        } else if (lv.getSelectedItemPosition() + diff < 0) {
            lv.setSelection(0);
        } else if (lv.getSelectedItemPosition() - lv.getFirstVisiblePosition() > groupPageSize - 2) {
            lv.setSelectionFromTop(lv.getSelectedItemPosition() + diff, lv.getHeight() - lv.getHeight() / groupPageSize);
        } else {
            // Otherwise the new row lands one row lower: with height 750 and visible row 3, its
            // top is 50 * 4 = 200 px.
            lv.setSelectionFromTop(lv.getSelectedItemPosition() + diff, lv.getHeight() / groupPageSize * ((lv.getSelectedItemPosition() - lv.getFirstVisiblePosition()) + 1));
        }
    }

    /**
     * Restores the order before sorting for regular channels and saves it as "chData".
     */
    private void resetOriginalOrder() {
        Logger.log("resetOriginalChData");
        final List<JSONObject> jsonObjectList = new ArrayList<>();
        for (int i = 1; i < channels.length(); i++) {
            // Favourite copies trail the regular channels, so the scan stops at the first with
            // favPos > 0.
            if (channels.optJSONObject(i).optInt("favPos") <= 0) {
                try {
                    jsonObjectList.add(channels.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        // Orders by the "origPos" saved by sortChannels; a missing value compares as equal.
        Collections.sort(jsonObjectList, new Comparator() {
            public int compareOrigPos(JSONObject a, JSONObject b) {
                int diff;
                try {
                    diff = a.getInt("origPos") - b.getInt("origPos");
                } catch (JSONException e) {
                    e.printStackTrace();
                    diff = 0;
                }
                return diff;
            }

            @Override
            public int compare(Object a, Object b) {
                return compareOrigPos((JSONObject) a, (JSONObject) b);
            }
        });
        for (int i = 0; i < jsonObjectList.size(); i++) {
            try {
                JSONObject updateChannel = jsonObjectList.get(i);
                // Each channel gets its origPos back as "pos" and is written to the next slot from
                // index 1 on.
                updateChannel.put("pos", (jsonObjectList.get(i)).optInt("origPos"));
                channels.put(i + 1, updateChannel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
        FileStorage.writeFile("chData", channels.toString());
    }

    /**
     * Switches the channel list to group pos (0 for all channels), updating header, red-key label,
     * filter, scrollbar and the stored "currentGroup".
     */
    private void selectGroup(ListView lv, ChannelAdapter ca, int pos) {
        if (groups != null) {
            currentGroup = pos;
            if (currentGroup != 0) {
                // Sorting is per group when a group is shown and across all channels otherwise, so
                // leaving the all-channels view resorts from the original order.
                if (FileStorage.readFile("currentGroup").equals("0")) {
                    if (sortApplied) {
                        resetOriginalOrder();
                    }
                    sortChannels();
                }
                // Wraps: past the last group goes to 1, below 1 goes to the last group.
                if (currentGroup > groupCount) {
                    currentGroup = 1;
                }
                if (currentGroup < 1) {
                    currentGroup = groupCount;
                }
                final String gn = groups.optJSONObject(currentGroup - 1).optString("name");
                favoriteGroup = groups.optJSONObject(currentGroup - 1).optBoolean("new");
                groupNameText.setText(gn);
                if (favoriteGroup) {
                    groupIcon.setBackgroundResource(R.drawable.ic_fav_active);
                    redDotText.setText("Remove");
                } else {
                    groupIcon.setBackgroundResource(R.drawable.groups);
                    redDotText.setText("Favourite");
                }
            } else {
                sortChannels();
                favoriteGroup = false;
                redDotText.setText("Favourite");
                groupIcon.setBackgroundResource(R.drawable.groups);
                groupNameText.setText("All channels");
            }
            // The selection is reset to row 0 before the adapter is refiltered.
            lv.setSelection(0);
            ca.filterChannels(channels, groups, currentGroup, favChannels);
            ca.notifyDataSetChanged();

            if (lv.getCount() <= groupPageSize) {
                lv.setPadding(0, 0, 0, 0);
                lv.setScrollBarSize(0);
            } else {
                int density = (int) getResources().getDisplayMetrics().density;
                lv.setPadding(0, 0, 12, 0);
                lv.setScrollBarSize(8);
            }
            FileStorage.writeFile("currentGroup", Integer.toString(currentGroup));
        }
    }

    /**
     * Saves under "audio-<id>", using the channel position for "ext" channels that have no id.
     */
    private void saveAudioTrack(String track) {
        String chStr = "";
        if (chNr.equals("ext")) {
            chStr = chPos;
        } else {
            chStr = chNr;
        }
        FileStorage.writeFile("audio-" + chStr, track);
    }

    /**
     * Applies an audio id "1-g-i": its second and third fields become the group and the track
     * index of a selection override.
     */
    private void setAudioTrack(String track, Integer trackIndex) {
        Logger.log("setAudioTrack");
        Integer groupIndex = VideoUrlResolver.parseSecondField(track);
        Integer indexInGroup = VideoUrlResolver.parseThirdField(track);
        audioLang = track;
        audioTrackIndex = trackIndex;
        trackKind = 1;

        trackSelection = new MappingTrackSelector.SelectionOverride(trackFactory, groupIndex, indexInGroup);
        // Renderer index 1 is used for audio here, the same index collectAudioTracks reads groups
        // from; the override lasts until releasePlayer drops the selector.
        trackSelector.setSelectionOverride(1, audioTrackGroups, trackSelection);
        saveAudioTrack(track);
    }

    /**
     * Plays an archived programme in an external app by adding utc (programme start) and lutc
     * (launch time, both Unix seconds) to the channel's url.
     */
    private void launchArchiveUrl(final String chPos, final String arcStart) {
        lastLaunch = System.currentTimeMillis() / 1000L;
        final String chUrl = channels.optJSONObject(Integer.parseInt(chPos)).optString("chUrl");
        final String chName = channels.optJSONObject(Integer.parseInt(chPos)).optString("chName");
        final String chNr = channels.optJSONObject(Integer.parseInt(chPos)).optString("chNr");
        Uri uri;

        if (chUrl.contains("?")) {
            uri = Uri.parse(chUrl + "&utc=" + arcStart + "&lutc=" + lastLaunch);
        } else {
            uri = Uri.parse(chUrl + "?utc=" + arcStart + "&lutc=" + lastLaunch);
        }
        String host = uri.getHost();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        tracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Player Archive").build());
        intent.putExtra("title", chName);
        intent.setDataAndType(uri, "video/*");
        // Any RuntimeException from the launch, including no app for the intent, is logged and
        // ignored.
        try {
            startActivity(intent);
        } catch (RuntimeException npe) {
            Logger.logError(npe);
        }
    }

    /**
     * Playlist for external players: parallel arrays of stream URIs and display names.
     */
    public class PlaylistItems {
        public Uri[] uris;
        public String[] names;
    }

    /**
     * Collects the "avi" items playable by an external player that share the group ("gr") of the
     * item at pos, or all ungrouped ones when it has none, in list order.
     */
    private PlaylistItems collectGroupChannels(int pos) {
        String gr1;
        String chUrl1;
        String chNr1;

        ArrayList<String> arrayUrl = new ArrayList<String>();
        ArrayList<String> arrayName = new ArrayList<String>();

        for (int i = 1; i < channels.length(); i++) {
            JSONObject jO = channels.optJSONObject(i);
            gr1 = jO.optString("gr");
            chNr1 = jO.optString("chNr");
            chUrl1 = channels.optJSONObject(i).optString("chUrl");
            String gr2 = channels.optJSONObject(pos).optString("gr");
            // Links to the video sites handled separately by launchExternalPlayer are left out of
            // playlists.
            if (chNr1.equals("avi") && !chUrl1.contains("youtube.com") && !chUrl1.contains("youtu.be") && !chUrl1.contains("vk.com") && !chUrl1.contains("vkontakte.com")) {
                if (!gr2.isEmpty()) {
                    if (!gr1.isEmpty() && gr1.equals(gr2)) {
                        arrayUrl.add(jO.optString("chUrl"));
                        arrayName.add(jO.optString("chName"));
                    }
                } else if (gr2.isEmpty() && gr1.isEmpty()) {
                    arrayUrl.add(jO.optString("chUrl"));
                    arrayName.add(jO.optString("chName"));
                }
            }
        }
        Uri[] playlist = new Uri[arrayUrl.size()];
        String[] plNames = new String[arrayUrl.size()];
        for (int i = 0; i < arrayUrl.size(); i++) {
            playlist[i] = Uri.parse(arrayUrl.get(i));
            plNames[i] = arrayName.get(i);
        }
        final PlaylistItems pls = new PlaylistItems();
        pls.uris = playlist;
        pls.names = plNames;

        return pls;
    }

    /**
     * Sorts a run of channels by name (mode 1 ascending, mode 2 descending) and writes it back
     * starting at index i with pos = i + j, keeping pos equal to index.
     */
    private void sortAndStoreChannels(ArrayList<JSONObject> jsonObjectList, Integer i) {
        if (sortMode == 1) {
            Collections.sort(jsonObjectList, new Comparator<JSONObject>() {
                public int compareNames(JSONObject a, JSONObject b) {
                    int result;
                    try {
                        // String.compareTo is case-sensitive: uppercase sorts before lowercase, so
                        // "Zeta" comes before "alpha".
                        result = a.getString("chName").compareTo(b.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = 0;
                    }
                    return result;
                }

                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return compareNames(a, b);
                }
            });
        }
        if (sortMode == 2) {
            Collections.sort(jsonObjectList, new Comparator<JSONObject>() {
                public int compareNamesDesc(JSONObject a, JSONObject b) {
                    int result;
                    try {
                        result = b.getString("chName").compareTo(a.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = 0;
                    }
                    return result;
                }

                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return compareNamesDesc(a, b);
                }
            });
        }
        for (int j = 0; j < jsonObjectList.size(); j++) {
            try {
                JSONObject updateChannel = jsonObjectList.get(j);
                updateChannel.put("pos", i + j);
                channels.put(i + j, updateChannel);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Sends the user to the home screen without finishing this activity.
     */
    private void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    private void applyUserAgent() {
        // Example: channel A with agent "X" sets it and rebuilds the factory; channel B without
        // agent resets it once; channel C without agent changes nothing.
        if (!userAgent.isEmpty()) {
            if (!userAgent.equals(lastAudioLang)) {
                lastAudioLang = userAgent;
                // Update the "custom" user agent in the application.
                ((App) getApplication()).setUserAgent(lastAudioLang);
                dataSourceFactory = buildDataSourceFactory(true);
            }
        } else {
            if (!userAgent.equals(lastAudioLang)) {
                // Reset the user agent in the application.
                ((App) getApplication()).resetUserAgent();
                dataSourceFactory = buildDataSourceFactory(true);
            }
            lastAudioLang = "";
        }
    }

    /**
     * Builds a player if none exists and prepares it with the current stream. The channel's saved
     * audio and subtitle choices and user agent are loaded first because the track selector and
     * data sources are set up from them.
     */
    private void startPlayback() {
        loadAudioLanguage();
        loadSubsLanguage();
        applyUserAgent();
        if (player == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(FullscreenActivity.this, null, 2);
            trackFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new PlayerTrackSelector();
            // Without a stored subtitle choice the subtitle renderer, index 3, starts disabled.
            if (subsLang == null) {
                trackSelector.setRendererDisabled(3, true);
            }
            trackGroups = null;
            // The load control takes minimum and maximum buffer, then buffer needed to start and
            // to resume after a rebuffer, so this passes 15000, 30000, bufferMin and bufferMax ms.
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, new DefaultLoadControl(new DefaultAllocator(true, 65536), bufferPlayback, bufferRebuffer, bufferMin, bufferMax));
            player.addListener(FullscreenActivity.this);
            playerView.setPlayer(player);
            player.setPlayWhenReady(autoPlay);
        }
        // The extension is only forced to m3u8 when the url contains it; otherwise the type is
        // inferred from the URI.
        String extension = !streamUri.toString().contains("m3u8") ? "" : "m3u8";
        player.prepare(createMediaSource(streamUri, extension));
        // Volume percent becomes a gain, e.g. 75 gives 0.75.
        player.setVolume(volume / 100f);
    }

    /**
     * Forgets all track state of the stream even when no player exists, so the next stream starts
     * with fresh track lists.
     */
    private void releasePlayer() {
        endedFlag = false;
        audioLang = null;
        audioTrackIndex = -1;
        subsLang = null;
        subsTrackIndex = -1;
        trackKind = 1;
        videoTrackGroups = null;
        audioTrackGroups = null;
        subsTrackGroups = null;
        trackSelection = null;
        trackInfo = null;
        audioTracks.clear();
        subsTracks.clear();
        if (player != null) {
            // Clears subtitles of the old stream still on screen.
            playerView.getSubtitleView().setCues(null);
            autoPlay = true;
            resetPlaybackPosition();
            player.release();
            player = null;
            trackSelector = null;
            playerLogger = null;
        }
    }

    private void savePlaybackPosition() {
        resumeWindow = player.getCurrentWindowIndex();
        // Non-seekable streams store the same unset marker resetPlaybackPosition uses.
        resumePosition = player.isCurrentWindowSeekable() ? Math.max(0L, player.getCurrentPosition()) : -9223372036854775807L;
    }

    private void resetPlaybackPosition() {
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }

    /**
     * Example: "bufferSize" 3000 gives bufferMin 3000 and bufferMax 6000; no setting gives 2500
     * and 5000; 0 gives 0 and 1000.
     */
    private void loadBufferSettings() {
        if (!FileStorage.readFile("bufferSize").isEmpty()) {
            bufferMin = Integer.parseInt(FileStorage.readFile("bufferSize"));
        } else {
            bufferMin = 2500;
        }
        if (bufferMin == 0) {
            bufferMax = 1000;
        } else {
            bufferMax = bufferMin * 2;
        }
        bufferPlayback = 15000;
        bufferRebuffer = 30000;
    }

    /**
     * Moves the current channel to the front of the history, removing its older entry. Example:
     * [5, 9, 3] and zapping to 3 gives [3, 5, 9]; a 13th entry drops the oldest.
     */
    private void recordChannelHistory() {
        int channelPos = recentChannels.indexOf(currentChannel);
        if (channelPos != -1) {
            recentChannels.remove(channelPos);
        }
        recentChannels.add(0, currentChannel);
        if (recentChannels.size() > 12) {
            recentChannels.remove(recentChannels.size() - 1);
        }
    }

    /**
     * Opens a history list of recent channels except the playing one, starting on the last
     * channel; its auto-timeout plays the highlighted entry.
     */
    private void showChannelHistory() {
        previousChannel = currentChannel;
        historyMap.clear();
        for (int i = 1; i < recentChannels.size(); i++) {
            historyMap.put(recentChannels.get(i), channels.optJSONObject(recentChannels.get(i)).optString("chName"));
        }
        historyList.setVisibility(View.VISIBLE);

        HistoryAdapter historyAdapter = new HistoryAdapter(historyMap);
        historyList.setAdapter(historyAdapter);
        historyList.setSelection(0);
        historyList.requestFocus();
        // Seeds historyIndex with the first row so a timeout without any key press plays the last
        // channel.
        historyIndex = getHistoryChannelIndex(historyList.getSelectedItemPosition());

        historyList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed;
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
                        // Moving in the list or confirming cancels the auto-play timeout, so the
                        // list stays until a channel is chosen or it is closed.
                        mainHandler.removeCallbacks(hideHistoryRunnable);
                        consumed = false;
                        break;

                    default:
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                case KeyEvent.KEYCODE_B:
                                    mainHandler.removeCallbacks(hideHistoryRunnable);
                                    hideChannelHistory();
                                    consumed = true;
                                    break;

                                // Left arms jumping to the top; a long press of left on the player
                                // clears it first.
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    scrollArmed = true;
                                    consumed = true;
                                    break;

                                case KeyEvent.KEYCODE_BUTTON_A:
                                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                // A button plays the highlighted history entry.
                                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                    hideChannelHistory();
                                    setCurrentChannel(getHistoryChannelIndex(historyList.getSelectedItemPosition()));
                                    consumed = true;
                                    break;

                                default:
                                    consumed = true;
                            }
                        } else {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    if (scrollArmed) {
                                        clampListBottom(historyList, historyList.getCount() * -1);
                                        mainHandler.removeCallbacks(hideHistoryRunnable);
                                    }
                                    consumed = true;
                                    break;

                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    clampListBottom(historyList, historyList.getCount());
                                    mainHandler.removeCallbacks(hideHistoryRunnable);
                                    consumed = true;
                                    break;

                                // The last-channel key cycles through entries, wrapping to the
                                // first, and restarts a 1.5 s timeout that then plays the
                                // highlighted channel.
                                case KeyEvent.KEYCODE_C:
                                case KeyEvent.KEYCODE_LAST_CHANNEL:
                                    mainHandler.removeCallbacks(hideHistoryRunnable);
                                    mainHandler.postDelayed(hideHistoryRunnable, 1500);
                                    Integer nextHistoryPos = historyList.getSelectedItemPosition() + 1;

                                    if (nextHistoryPos > historyList.getCount() - 1) {
                                        nextHistoryPos = 0;
                                    }
                                    historyList.setSelection(nextHistoryPos);
                                    historyIndex = getHistoryChannelIndex(nextHistoryPos);
                                    consumed = true;
                                    break;

                                default:
                                    consumed = true;
                            }
                        }
                        break;
                }
                return consumed;
            }
        });

        historyList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (prevHistoryText != null) {
                    prevHistoryText.setEllipsize(TextUtils.TruncateAt.END);
                }
                if (view != null) {
                    historyItemText = (TextView) view.findViewById(R.id.historyItem);
                    mainHandler.removeCallbacks(historyMarquee);
                    if ((historyItemText != null) && (historyItemText.getLayout() != null) && (historyItemText.getLayout().getEllipsisCount(1) > 0)) {
                        mainHandler.postDelayed(historyMarquee, 600);
                    }
                    prevHistoryText = historyItemText;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Logger.log("onNothingSelected");
            }
        });

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                hideChannelHistory();
                setCurrentChannel(getHistoryChannelIndex(pos));
            }
        });
    }

    private void hideChannelHistory() {
        historyList.setVisibility(View.GONE);
    }

    /**
     * Builds the audio rows once per stream from the track groups of renderer 1.
     */
    private void collectAudioTracks() {
        Logger.log("getAudioTrackList");
        // Skipped when rows already exist or the mapped info has fewer than two renderers.
        if (trackInfo != null && audioTracks.size() <= 0 && trackInfo.length > 1) {
            audioTrackGroups = trackInfo.getTrackGroups(1);
            for (int i = 0; i < audioTrackGroups.length; i++) {
                TrackGroup trackGroup = audioTrackGroups.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    String chLanguage = trackGroup.getFormat(j).language;
                    // Codec from the MIME type: "audio/ac3" gives "ac3" and "audio/vnd.dts" gives
                    // "dts".
                    String chCodec = trackGroup.getFormat(j).sampleMimeType.replace("audio/", "").replace("vnd.", "");
                    Integer chCh = trackGroup.getFormat(j).channelCount;
                    // Tagged tracks show the language in upper case, plus the codec when there are
                    // more than two channels: "eng" with 6-channel ac3 becomes "ENG AC3".
                    if (chLanguage != null && !chLanguage.equals("und") && !chLanguage.equals("Non") && !chLanguage.equals("")) {
                        if (chCh > 2) {
                            chLanguage += " " + chCodec;
                        }
                        chLanguage = chLanguage.toUpperCase();
                    } else {
                        if (chCh > 2) {
                            chLanguage = chCodec.toUpperCase();
                        } else {
                            // Untagged stereo tracks get "Audio n" with n = i + j + 1, so track 1
                            // of group 0 is "Audio 2".
                            chLanguage = "Audio " + (i + j + 1);
                        }
                    }
                    // The id "1-i-j" holds renderer, group and track index; setAudioTrack reads it
                    // back.
                    audioTracks.add(new TrackItem(chLanguage, "1-" + i + "-" + j));
                }
            }
        }
    }

    /**
     * Builds the subtitle rows once per stream from renderer 3 and switches the tools icon to show
     * whether subtitles exist.
     */
    private void collectSubtitleTracks() {
        Logger.log("getSubsTrackList");
        if (trackInfo != null && subsTracks.size() <= 0 && trackInfo.length > 1) {
            subsTrackGroups = trackInfo.getTrackGroups(3);
            for (int i = 0; i < subsTrackGroups.length; i++) {
                TrackGroup trackGroup = subsTrackGroups.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    String chLanguage = trackGroup.getFormat(j).language;
                    String chCodec = trackGroup.getFormat(j).sampleMimeType.replace("application/", "");
                    Integer chCh = trackGroup.getFormat(j).channelCount;
                    // Unlabelled CEA-608 tracks are skipped; others are labelled by language or,
                    // without one, by codec.
                    if (!(chLanguage == null && chCodec.equals("cea-608"))) {
                        if (chLanguage != null) {
                            chLanguage = chLanguage.toUpperCase();
                        } else {
                            chLanguage = chCodec.toUpperCase();
                        }
                        // An empty label becomes "SUB n" with n = i + j + 1.
                        if (chLanguage.equals("")) {
                            chLanguage = "SUB " + (i + j + 1);
                        }
                        subsTracks.add(new TrackItem(chLanguage, "3-" + i + "-" + j));
                    }
                }
            }
            if (subsTracks.size() > 0) {
                fsToolsAudio.setBackgroundResource(R.drawable.ic_audio_subs);
            } else {
                fsToolsAudio.setBackgroundResource(R.drawable.ic_audio);
            }
        }
    }

    /**
     * Opens the audio and subtitle menu when the stream has audio rows, selecting the row of the
     * current choice.
     */
    private void showAudioMenu() {
        Logger.log("audioActivate");

        collectAudioTracks();
        collectSubtitleTracks();

        if (audioTracks.size() != 0) {
            audioListOuter.setVisibility(View.VISIBLE);
            final AudioTrackAdapter audioAdapter = new AudioTrackAdapter(audioTracks, subsTracks);
            audioList.setAdapter(audioAdapter);
            // With a single audio track and no subtitles there is nothing to pick, so the selector
            // is blanked.
            if (audioTracks.size() <= 1 && subsTracks.size() < 1) {
                audioList.setSelector(new StateListDrawable());
            } else {
                updateAudioChNr();
                updateSubsChNr();
                audioList.setSelector(R.drawable.list_selector);
                if (audioLang != null) {
                    // Finds the offset of the stored audio id among the rows.
                    for (int i = 0; i < audioTracks.size(); i++) {
                        String audioTrackData = audioTracks.get(i).getId();
                        if (audioLang.equals(audioTrackData)) {
                            audioTrackIndex = i;
                        }
                    }
                }
                if (subsLang != null) {
                    for (int i = 0; i < subsTracks.size(); i++) {
                        // With "off" chosen the loop leaves subsTrackIndex at audio count +
                        // subtitle count, the offset of the row after the last subtitle.
                        if (subsLang.contains("off")) {
                            subsTrackIndex = audioTracks.size() + i + 1;
                        } else {
                            String subsTrackData = subsTracks.get(i).getId();
                            if (subsLang.equals(subsTrackData)) {
                                // Subtitle i is recorded at offset audio count + i.
                                subsTrackIndex = audioTracks.size() + i;
                            }
                        }
                    }
                }
                // Row positions add header rows: audio offset k is row k + 1 and subtitle offset s
                // is row s + 2.
                if (trackKind != 1) {
                    audioList.setSelection(subsTrackIndex + 2);
                } else {
                    audioList.setSelection(audioTrackIndex + 1);
                }
            }
            audioList.requestFocus();

            audioList.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consumed = true;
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
                            consumed = false;
                            break;

                        default:
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_BACK:
                                    case KeyEvent.KEYCODE_B:
                                        hideAudioMenu();
                                        break;

                                    case KeyEvent.KEYCODE_BUTTON_A:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBL:
                                    case KeyEvent.KEYCODE_BUTTON_THUMBR:
                                        // The first field of the row id is the kind, 1 audio or 3
                                        // subtitles. Choosing a different track applies it and
                                        // keeps the menu open; choosing the current one or any
                                        // other row closes it and remembers the kind.
                                        int kind = VideoUrlResolver.parseFirstField(getAudioTrackName(audioList.getSelectedItemPosition()));
                                        if (kind == 1 && audioList.getCount() > 1 && audioList.getSelectedItemPosition() != audioTrackIndex + 1) {
                                            setAudioTrack(getAudioTrackName(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 1);
                                            audioAdapter.notifyDataSetChanged();
                                        } else if (kind == 3 && audioList.getCount() > 1 && audioList.getSelectedItemPosition() != subsTrackIndex + 2) {
                                            setSubsTrack(getAudioTrackName(audioList.getSelectedItemPosition()), audioList.getSelectedItemPosition() - 2);
                                            audioAdapter.notifyDataSetChanged();
                                        } else {
                                            trackKind = kind;
                                            hideAudioMenu();
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        // Left and right jump to the first and last row.
                                        clampListEnd(audioList, audioList.getCount() * -1);
                                        break;

                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        clampListEnd(audioList, audioList.getCount());
                                        break;

                                    // Red or rewind closes the menu, matching the key that opens
                                    // it from the player.
                                    case KeyEvent.KEYCODE_R:
                                    case KeyEvent.KEYCODE_SEARCH:
                                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                                    case KeyEvent.KEYCODE_BUTTON_B:
                                    case KeyEvent.KEYCODE_PROG_RED:
                                        hideAudioMenu();
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    return consumed;
                }
            });

            audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Clicks follow the same rules as the A button, using the clicked row.
                    int kind = VideoUrlResolver.parseFirstField(getAudioTrackName(pos));
                    if (kind == 1 && audioList.getCount() > 1 && pos != audioTrackIndex + 1) {
                        setAudioTrack(getAudioTrackName(pos), pos - 1);
                        audioAdapter.notifyDataSetChanged();
                    } else if (kind == 3 && audioList.getCount() > 1 && pos != subsTrackIndex + 2) {
                        setSubsTrack(getAudioTrackName(pos), pos - 2);
                        audioAdapter.notifyDataSetChanged();
                    } else {
                        trackKind = kind;
                        hideAudioMenu();
                    }
                }
            });
        }
    }

    /**
     * Returns the id ("kind-group-index") of the track row at pos.
     */
    private String getAudioTrackName(Integer pos) {
        String trackData;
        TrackItem item = (TrackItem) audioList.getAdapter().getItem(pos);
        trackData = item.getId();
        return trackData;
    }

    private void hideAudioMenu() {
        audioListOuter.setVisibility(View.GONE);
    }

    /**
     * Channels without an id ("ext") are keyed by position for stored track choices.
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
     * Restores this channel's saved audio choice from "audio-<id>", or null for the player
     * default.
     */
    private void loadAudioLanguage() {
        Logger.log("getAudioLang");
        updateAudioChNr();
        if (!FileStorage.readFile("audio-" + audioChNr).isEmpty()) {
            audioLang = FileStorage.readFile("audio-" + audioChNr);
        } else {
            audioLang = null;
        }
    }

    private void updateSubsChNr() {
        Logger.log("getSubsChNr");
        if (chNr.equals("ext")) {
            subsChNr = chPos;
        } else {
            subsChNr = chNr;
        }
    }

    /**
     * Restores the saved subtitle choice; an "off" choice loads as null so startPlayback disables
     * subtitles.
     */
    private void loadSubsLanguage() {
        Logger.log("getSubsLang");
        updateSubsChNr();
        if (!FileStorage.readFile("subs-" + subsChNr).isEmpty()) {
            subsLang = FileStorage.readFile("subs-" + subsChNr);
            if (subsLang.contains("off")) {
                subsLang = null;
            }
        } else {
            subsLang = null;
        }
    }

    private void setSubsTrack(String track, Integer trackIndex) {
        Logger.log("setSubsTrack");
        // "3-off" disables the subtitle renderer and returns the menu to audio; any other id
        // overrides renderer 3 and enables it.
        if (track.equals("3-off")) {
            trackSelector.setRendererDisabled(3, true);
            trackKind = 1;
        } else {
            Integer groupIndex = VideoUrlResolver.parseSecondField(track);
            Integer indexInGroup = VideoUrlResolver.parseThirdField(track);
            trackSelection = new MappingTrackSelector.SelectionOverride(trackFactory, groupIndex, indexInGroup);
            trackSelector.setSelectionOverride(3, subsTrackGroups, trackSelection);
            trackSelector.setRendererDisabled(3, false);
            trackKind = 3;
        }
        // The choice is stored per channel, including "3-off", so the next playback of the channel
        // keeps it.
        subsLang = track;
        subsTrackIndex = trackIndex;
        saveSubsTrack(track);
    }

    private void saveSubsTrack(String track) {
        String chStr = "";
        if (chNr.equals("ext")) {
            chStr = chPos;
        } else {
            chStr = chNr;
        }
        FileStorage.writeFile("subs-" + chStr, track);
    }

    /**
     * True for a source error (type 0) whose cause chain contains BehindLiveWindowException, i.e.
     * the player fell too far behind a live stream.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type == 0) {
            Throwable cause = e.getSourceException();
            while (cause != null) {
                if (cause instanceof BehindLiveWindowException) {
                    return true;
                }
                cause = cause.getCause();
            }
        }
        return false;
    }

    /**
     * Closes the PIN prompt. With the channel menu open focus returns to it; otherwise the zap was
     * from the player, so resetToFirstChannel may fall back to channel 1.
     */
    private void closeParentLock() {
        parentPin.setText("");
        parentLayout.setVisibility(View.GONE);
        if (channelMenu.getVisibility() == View.VISIBLE) {
            channelMenu.requestFocus();
        } else {
            resetToFirstChannel();
        }
        hideSystemUi();
    }

    private void resetToFirstChannel() {
        // Only when nothing was played yet, the menu is hidden and the prompt was cancelled: then
        // the first channel and all channels are used and the list is opened.
        if (recentChannels.size() == 0 && channelMenu.getVisibility() != View.VISIBLE && parentCancelled) {
            currentChannel = 1;
            currentGroup = 0;
            startEpgRefresh();
        }
    }

    /**
     * Sets groupStartPos and groupEndPos for changeChannelBy. Example: group pos 0, 10, 25 with
     * last index 40: group 2 gives 10..25 (channels 11-25), group 3 gives 25..40.
     */
    private void computeGroupRange() {
        if (currentGroup > 0) {
            favoriteGroup = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optBoolean("new");
        } else {
            favoriteGroup = false;
        }
        if (currentGroup > 0) {
            groupStartPos = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            if (currentGroup == groupCount) {
                groupEndPos = lastChannelPos;
            } else {
                groupEndPos = channels.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
            }
        } else {
            // All channels ends at the favourites group's pos, so favourites stay out of up/down
            // wrapping; without a favourites group it runs to the last index.
            if (!favoriteGroup) {
                groupStartPos = 0;
                groupEndPos = lastChannelPos;
                for (int key = 0; key < groupCount; key++) {
                    if (channels.optJSONArray(0).optJSONObject(key).optBoolean("new")) {
                        groupEndPos = channels.optJSONArray(0).optJSONObject(key).optInt("pos");
                        return;
                    }
                }
                return;
            }
            groupStartPos = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            if (currentGroup == groupCount) {
                groupEndPos = lastChannelPos;
            } else {
                groupEndPos = channels.optJSONArray(0).optJSONObject(currentGroup).optInt("pos");
            }
        }
    }

    /**
     * Finds the group holding currentChannel when a group is shown. groups[x].pos is the last
     * channel of group x, so with pos 0, 10, 25 channel 18 falls in group 2 and channel 30 in
     * group 3.
     */
    private void updateGroupForChannel() {
        previousGroup = currentGroup;
        if (currentGroup != 0 && groups.length() != 0) {
            for (int x = 1; x < groups.length(); x++) {
                if (currentChannel <= channels.optJSONArray(0).optJSONObject(x).optInt("pos")) {
                    currentGroup = x;
                    break;
                }
                currentGroup = x + 1;
            }
            FileStorage.writeFile("currentGroup", Integer.toString(currentGroup));
        }
    }

    /**
     * Shows the info bar with focus and starts the per-minute EPG refresh at once; callers post
     * their own hide timer.
     */
    private void showInfoBar() {
        Logger.log("showInfo");
        mainHandler.removeCallbacks(hideInfoBarRunnable);
        infoBar.setVisibility(View.VISIBLE);
        infoHandler.post(epgIntervalRunnable);
        infoBar.requestFocus();

        infoBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            Logger.log("Hide infobar!");
                            hideInfoBar();
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_I:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_INFO:
                            // On the bar, a short press of up or info opens the programme details.
                            if (keyHeld) {
                                showChannelInfoDetails();
                            }
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                } else {
                    // Back is consumed on key-down so only its release closes the bar.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * Back closes in two steps: the details first, then the bar.
     */
    private void hideInfoBar() {
        if (infoBar.getVisibility() == View.VISIBLE && channelInfo.getVisibility() == View.VISIBLE) {
            channelInfo.setVisibility(View.GONE);
            infoBar.requestFocus();
        } else if (infoBar.getVisibility() == View.VISIBLE) {
            infoBar.setVisibility(View.GONE);
        }
        mainHandler.removeCallbacks(hideInfoBarRunnable);
        infoHandler.removeCallbacks(epgIntervalRunnable);
    }

    /**
     * Opens the details below the bar; with no programme title the whole bar closes instead.
     */
    private void showChannelInfoDetails() {
        mainHandler.removeCallbacks(hideInfoBarRunnable);
        if (channelInfoTitle.getText().toString().isEmpty()) {
            infoBar.setVisibility(View.GONE);
            infoHandler.removeCallbacks(epgIntervalRunnable);
        } else {
            channelInfo.setVisibility(View.VISIBLE);
            channelInfoScroll.requestFocus();

            channelInfoScroll.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consumed;
                    // Back or info closes details and bar together; up and down scroll the
                    // description on key-down.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                            case KeyEvent.KEYCODE_I:
                            case KeyEvent.KEYCODE_BUTTON_L1:
                            case KeyEvent.KEYCODE_INFO:
                                channelInfo.setVisibility(View.GONE);
                                infoBar.setVisibility(View.GONE);
                                infoHandler.removeCallbacks(epgIntervalRunnable);
                                consumed = true;
                                break;

                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                consumed = true;
                                break;

                            default:
                                consumed = false;
                        }
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_B:
                                consumed = true;
                                break;

                            case KeyEvent.KEYCODE_DPAD_UP:
                                channelInfoScroll.arrowScroll(View.FOCUS_UP);
                                consumed = true;
                                break;

                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                channelInfoScroll.arrowScroll(View.FOCUS_DOWN);
                                consumed = true;
                                break;

                            default:
                                consumed = false;
                        }
                    }
                    return consumed;
                }
            });
        }
    }

    private void openSettings() {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Settings").build());
        startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
    }

    /**
     * Shows the number field and handles digits while it has focus: digits are added on key-down,
     * enter zaps at once.
     */
    private void showNumberKeyInput() {
        numberKeyField.setVisibility(View.VISIBLE);
        numberKeyField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    // Digits are ignored on release since they were already added on key-down.
                    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                        Logger.log("Ignore this!");
                        consumed = true;
                    } else {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                                mainHandler.removeCallbacks(zapNumberRunnable);
                                zapToChannel(pendingNumber);
                                consumed = true;
                                break;

                            default:
                                consumed = false;
                        }
                    }
                } else {
                    if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                        appendNumberKey(keyCode - KeyEvent.KEYCODE_0);
                        consumed = true;
                    } else {
                        consumed = false;
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * Toggles the on-screen clock and saves the choice as "fsClock".
     */
    private void toggleClock() {
        if (clockView.getVisibility() == View.VISIBLE) {
            clockView.setVisibility(View.GONE);
            FileStorage.writeFile("fsClock", "off");
        } else {
            clockView.setVisibility(View.VISIBLE);
            FileStorage.writeFile("fsClock", "on");
        }
    }

    /**
     * Resumes a paused player, reporting it in the status text and a toast when the bar is hidden,
     * then hides the bar after 2 s.
     */
    private void resumeVideo() {
        Logger.log("playVideo");
        if (player != null && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
            if (player != null && player.getPlayWhenReady()) {
                bitrateText.setText("Resumed");
                if (infoBar.getVisibility() == View.GONE) {
                    showToast("Resumed");
                }
                mainHandler.removeCallbacks(hideInfoBarRunnable);
                mainHandler.postDelayed(hideInfoBarRunnable, 2000);
            }
        }
    }

    /**
     * Pauses a playing player, reporting it like resumeVideo.
     */
    private void pauseVideo() {
        Logger.log("pauseVideo");
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            bitrateText.setText("Paused");
            if (infoBar.getVisibility() == View.GONE) {
                showToast("Paused");
            }
            mainHandler.removeCallbacks(hideInfoBarRunnable);
            mainHandler.postDelayed(hideInfoBarRunnable, 2000);
        }
    }

    private void togglePlayPause() {
        Logger.log("playPauseVideo");
        if (player != null) {
            if (player.getPlayWhenReady()) {
                pauseVideo();
            } else {
                resumeVideo();
            }
        }
    }

    /**
     * Rebuilds the player for the same stream. endedFlag, set when the stream ended or retries
     * run, skips the message and spinner handling.
     */
    private void restartStream() {
        if (!endedFlag) {
            if (loadingSpinner.getVisibility() == View.GONE) {
                loadingSpinner.setVisibility(View.VISIBLE);
            }
            if (infoBar.getVisibility() == View.GONE && channelMenu.getVisibility() == View.GONE) {
                showToast("Restarting");
            } else {
                bitrateText.setText("Restarting...");
            }
        }
        if (player != null) {
            releasePlayer();
        }
        // A new player is built and the channel's stored aspect is reapplied.
        startPlayback();
        setAspectMode("auto");
    }

    /**
     * The first exit key shows a prompt for 3 s; a second one within that time finishes the whole
     * task.
     */
    private void showExitPrompt() {
        mainHandler.removeCallbacks(hideExitRunnable);
        exitText.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(hideExitRunnable, 3000);
        if (exitPending) {
            mainHandler.removeCallbacks(hideExitRunnable);
            finishAffinity();
        }
        exitPending = true;
    }

    /**
     * Passing the bandwidth meter lets adaptive streams measure throughput; without it manifest
     * loads are not measured.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((App) getApplication()).createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Sets the target channel and runs the normal zap path with its parental check.
     */
    private void setCurrentChannel(int newChannel) {
        this.currentChannel = newChannel;
        refreshStream();
    }

    /**
     * Pages by amount, clamped to the ends, and puts the new row near mid-screen.
     */
    private void scrollListPage(ListView lv, int amount) {
        if (lv.getSelectedItemPosition() + amount >= lv.getAdapter().getCount()) {
            lv.setSelection(lv.getAdapter().getCount() - 1);
        } else if (lv.getSelectedItemPosition() + amount < 0) {
            lv.setSelection(0);
        } else {
            lv.setSelectionFromTop(lv.getSelectedItemPosition() + amount, lv.getHeight() / groupPageSize * (groupPageSize / 2));
        }
    }

    /**
     * Clamps to 0..100 (95 + 5 + 5 gives 100), shows the bars for 1 s and takes focus so up and
     * down keep adjusting.
     */
    private void changeVolume(Integer increment) {
        volume = volume + increment;
        if (volume < 0) volume = 0;
        if (volume > 100) volume = 100;
        mainHandler.removeCallbacks(hideVolumeRunnable);
        volumeLayout.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(hideVolumeRunnable, 1000);
        volumeLayout.requestFocus();

        // While the bars have focus, each key-down of up or down, repeats included, steps by 5 and
        // restarts the hide timer.
        volumeLayout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            volumeLayout.setVisibility(View.GONE);
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_UP:
                            changeVolume(5);
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            changeVolume(-5);
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                }
                return consumed;
            }
        });

        volLeftBar.setProgress(volume);
        volRightBar.setProgress(volume);
        // After failed retries there is no player; the volume is kept for the next one.
        if (player != null) player.setVolume((float) volume / 100);
        // Saved on every step so the level survives restarts.
        FileStorage.writeFile("currentVolume", Integer.toString(volume));
    }

    /**
     * Opens the channel at chPos in another app: known video-site links go to the video app by id,
     * other urls to any video player, with a playlist for "avi" items.
     */
    private void launchExternalPlayer(String chPos) {
        final String chUrl = channels.optJSONObject(Integer.parseInt(chPos)).optString("chUrl");
        String chName = channels.optJSONObject(Integer.parseInt(chPos)).optString("chName");
        final String chNr = channels.optJSONObject(Integer.parseInt(chPos)).optString("chNr");
        String youtubeID = "";
        Uri testUri = Uri.parse(chUrl);
        String host = testUri.getHost();

        // youtu.be links carry the id as the path after the removed prefix; full links use the v
        // parameter.
        if (chUrl.contains("youtu.be")) {
            youtubeID = chUrl.replace("http://youtu.be/", "");
        } else if (chUrl.contains("youtube.com")) {
            youtubeID = testUri.getQueryParameter("v");
        } else if (chUrl.contains("youtube.tvservice.example/li")) {
            youtubeID = testUri.getQueryParameter("urlid");
        } else if (chUrl.contains("vk.com") || chUrl.contains("vkontakte.com")) {
            // VK links resolve to a name and a target url; a youtube.com target supplies the id.
            String[] vkData = VideoUrlResolver.resolveVkVideo(chUrl);
            chName = vkData[0];
            testUri = Uri.parse(vkData[1]);
            host = testUri.getHost();
            if (host.contains("youtube.com")) {
                youtubeID = testUri.getQueryParameter("v");
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The video-app intent is only used when an id was found and the host matches.
        if (!youtubeID.isEmpty() && (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("tvservice.example"))) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Youtube").build());
            intent.putExtra("VIDEO_ID", youtubeID);
            intent.setData(Uri.parse("vnd.youtube:" + youtubeID));
        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Launch").setAction("Player").build());
            if (chNr.equals("avi") && (!chUrl.contains("youtube.com") && !chUrl.contains("youtu.be") && !chUrl.contains("vk.com") && !chUrl.contains("vkontakte.com"))) {
                final PlaylistItems pls = collectGroupChannels(Integer.parseInt(chPos));
                Uri[] playlist = pls.uris;
                String[] plNames = pls.names;
                // Playlists above 500 entries are not attached.
                if (playlist.length <= 500) {
                    intent.putExtra("video_list", playlist);
                    intent.putExtra("video_list.name", plNames);
                }
            }
            intent.putExtra("title", chName);
            intent.setDataAndType(testUri, "video/*");
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            Logger.logError(anf);
        } catch (RuntimeException re) {
            Logger.logError(re);
            intent.removeExtra("video_list");
            intent.removeExtra("video_list.name");
            startActivity(intent);
        }
    }

    /**
     * Shows the parental PIN prompt for chPos. A correct PIN writes "parentCode" and plays the
     * channel; each wrong 4-digit entry counts, and the third closes the prompt.
     */
    private void showParentPin(String parCode, Integer chPos) {
        pinCode = parCode;
        pinChannelPos = chPos;

        loadingSpinner.setVisibility(View.GONE);
        parentLayout.setVisibility(View.VISIBLE);
        parentPin.requestFocus();

        parentPin.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            Logger.log("parentDeactivate");
                            parentCancelled = true;
                            closeParentLock();
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            consumed = true;
                            break;

                        // Left deletes the last digit; up is consumed so focus stays on the field.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            int length = parentPin.getText().length();
                            if (length > 0) {
                                parentPin.getText().delete(length - 1, length);
                            }
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                }
                return consumed;
            }
        });

        parentPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (!parentPin.getText().toString().isEmpty()) {
                    // A match marks the session as unlocked and plays the channel: through the
                    // menu path when the menu is open, otherwise directly.
                    if (parentPin.getText().toString().equals(pinCode)) {
                        FileStorage.writeFile("parentCode", "on");
                        parentCancelled = false;
                        hideKeyboard(getApplicationContext(), parentPin);
                        closeParentLock();
                        if (channelMenu.getVisibility() == View.VISIBLE) {
                            selectCurrentChannel();
                            setCurrentChannel(pinChannelPos);
                        } else {
                            currentChannel = pinChannelPos;
                            refreshStream();
                        }
                    } else {
                        // Wrong entries are only counted once four digits are typed; shorter text
                        // just waits.
                        if (parentPin.getText().length() == 4) {
                            wrongPinCount++;
                            if (wrongPinCount >= 3) {
                                parentCancelled = true;
                                hideKeyboard(getApplicationContext(), parentPin);
                                closeParentLock();
                            } else {
                                parentPin.setText("");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds a digit and restarts the 1.5 s zap timer. More than four digits restart the entry with
     * the new digit: "1234" then 5 gives "5".
     */
    private void appendNumberKey(int number) {
        numberKeyField.append(Integer.toString(number));
        CharSequence newKey = numberKeyField.getText();
        if (newKey.length() > 4) {
            numberKeyField.setText(Integer.toString(number));
            pendingNumber = number;
        } else {
            pendingNumber = Integer.parseInt(newKey.toString());
        }
        mainHandler.removeCallbacks(zapNumberRunnable);
        mainHandler.postDelayed(zapNumberRunnable, 1500);
    }

    /**
     * Same paging as scrollListPage, used by the group list.
     */
    private void scrollListPageAlt(ListView lv, int amount) {
        if (lv.getSelectedItemPosition() + amount >= lv.getAdapter().getCount()) {
            lv.setSelection(lv.getAdapter().getCount() - 1);
        } else if (lv.getSelectedItemPosition() + amount < 0) {
            lv.setSelection(0);
        } else {
            lv.setSelectionFromTop(lv.getSelectedItemPosition() + amount, lv.getHeight() / groupPageSize * (groupPageSize / 2));
        }
    }

    /**
     * "manual" steps the mode and saves it per channel ("ar-<id>", deleted for the default 1); any
     * other trigger restores the saved mode.
     */
    private void setAspectMode(String trigger) {
        if (trigger.equals("manual")) {
            mainHandler.removeCallbacks(hideAspectRunnable);
            aspectText.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(hideAspectRunnable, 1200);
            aspectMode++;
            if (aspectMode == 1) {
                FileStorage.deleteFile("ar-" + chNr);
            } else {
                FileStorage.writeFile("ar-" + chNr, Integer.toString(aspectMode));
            }
        } else {
            if (!FileStorage.readFile("ar-" + chNr).isEmpty()) {
                aspectMode = Integer.parseInt(FileStorage.readFile("ar-" + chNr));
            } else {
                aspectMode = 1;
            }
        }
        // Applies the resize mode and label; Zoom stores 0 so the next manual step wraps to
        // Letterbox.
        switch (aspectMode) {
            case 1:
                playerView.setResizeMode(0);
                aspectText.setText("Letterbox");
                break;
            case 2:
                playerView.setResizeMode(3);
                aspectText.setText("Fullscreen");
                break;
            case 3:
                playerView.setResizeMode(1);
                aspectText.setText("Zoom");
                aspectMode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Turns a typed number into a channel index and plays it after the parental check.
     */
    private void zapToChannel(int input) {
        int newChPos = input;
        numberKeyField.setVisibility(View.GONE);
        numberKeyField.setText("");
        if (currentGroup > 0) {
            favoriteGroup = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optBoolean("new");
        } else {
            favoriteGroup = false;
        }
        // Too large: if the last entry is a favourite and favourites are not shown, the favourites
        // group's pos, the last regular channel, is used; otherwise the last index.
        if (newChPos > lastChannelPos) {
            if (!channels.optJSONObject(lastChannelPos).optString("favPos").isEmpty() && !favoriteGroup) {
                newChPos = channels.optJSONArray(0).optJSONObject(channels.optJSONArray(0).length() - 1).optInt("pos");
            } else {
                newChPos = lastChannelPos;
            }
        } else if (newChPos == 0) {
            if (favoriteGroup) {
                groupStartPos = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
                newChPos = groupStartPos + 1;
            } else {
                newChPos = 1;
            }
        } else if (favoriteGroup) {
            groupStartPos = channels.optJSONArray(0).optJSONObject(currentGroup - 1).optInt("pos");
            newChPos += groupStartPos;
            if (newChPos > lastChannelPos) {
                newChPos = lastChannelPos;
            }
        }
        String parChecked = channels.optJSONObject(newChPos).optString("par");
        if (!parChecked.isEmpty() && FileStorage.readFile("parentCode").isEmpty()) {
            if (wrongPinCount < 3) {
                showParentPin(parChecked, newChPos);
            }
        } else {
            previousChannel = currentChannel;
            currentChannel = newChPos;
            if (currentChannel < 1) {
                currentChannel = 1;
            }
            refreshStream();
        }
    }

    /**
     * Pages the archive list; at the first or last row with a fresh press it moves one day back or
     * forward instead, when archive is available.
     */
    private void navigateList(ListView lv, int diff) {
        if (lv.getSelectedItemPosition() == 0 && diff == (groupPageSize * -1)) {
            if (arcAvailable && keyHeld) {
                shiftArcDayBack(lv);
            }
        } else if (lv.getSelectedItemPosition() == lv.getAdapter().getCount() - 1 && diff == groupPageSize) {
            if (arcAvailable && keyHeld) {
                shiftArcDayForward(lv);
            }
        } else if (lv.getSelectedItemPosition() + diff >= lv.getAdapter().getCount()) {
            lv.setSelection(lv.getAdapter().getCount() - 1);
        } else if (lv.getSelectedItemPosition() + diff < 0) {
            lv.setSelection(0);
        } else {
            lv.setSelectionFromTop(lv.getSelectedItemPosition() + diff, lv.getHeight() / groupPageSize * (groupPageSize / 2));
        }
    }

    /**
     * Jumps to the nearest end when the step overshoots; smaller steps leave the selection as it
     * is.
     */
    private void clampMenuSelection(ListView lv, int diff) {
        if (lv.getSelectedItemPosition() + diff >= lv.getAdapter().getCount()) {
            lv.setSelection(lv.getAdapter().getCount() - 1);
        } else if (lv.getSelectedItemPosition() + diff <= 0) {
            lv.setSelection(0);
        }
    }

    /**
     * Cancels the previous toast so rapid messages replace each other.
     */
    private void showToast(String text) {
        toast.cancel();
        toast = Toast.makeText(FullscreenActivity.this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showToastRes(int res) {
        showShortToast(getString(res));
    }

    /**
     * Same end-jumping as clampMenuSelection, for the history list.
     */
    private void clampListBottom(ListView lv, int diff) {
        if (lv.getSelectedItemPosition() + diff >= lv.getAdapter().getCount()) {
            lv.setSelection(lv.getAdapter().getCount() - 1);
        } else if (lv.getSelectedItemPosition() + diff <= 0) {
            lv.setSelection(0);
        }
    }

    private void showShortToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Same end-jumping, for the track menu.
     */
    private void clampListEnd(ListView lv, int diff) {
        if (lv.getSelectedItemPosition() + diff >= lv.getAdapter().getCount()) {
            lv.setSelection(lv.getAdapter().getCount() - 1);
        } else if (lv.getSelectedItemPosition() + diff <= 0) {
            lv.setSelection(0);
        }
    }

    /**
     * Shows NoListActivity, finishes this one and stops channel loading.
     */
    private void finishToNoList() {
        startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
        finish();
        if (channelLoadTask != null) channelLoadTask.cancel(true);
    }

    /**
     * Restores clock visibility, volume bars, buffer and left/right settings after the playlist
     * loads.
     */
    private void applyStoredSettings() {
        if (FileStorage.readFile("fsClock").equals("on")) clockView.setVisibility(View.VISIBLE);
        if (!FileStorage.readFile("currentVolume").isEmpty()) {
            volume = Integer.parseInt(FileStorage.readFile("currentVolume"));
            volLeftBar.setProgress(volume);
            volRightBar.setProgress(volume);
        }

        loadBufferSettings();
        loadLrButtonSetting();
    }

    /**
     * Posts the stored account values to the server; the reply brings icons, archive data and
     * possibly the channel list.
     */
    private void loadChannelData() {
        userId = FileStorage.readFile("myUzer");
        privateList = FileStorage.readFile("privateList");
        secret = FileStorage.readFile("secret");
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("cid", userId);
            requestParams.put("keep", privateList);
            requestParams.put("secret", secret);
        } catch (JSONException e) {
            Logger.logError(e);
        }
        postResult = HttpRequests.parseJsonObject(HttpRequests.httpPost("https://tvservice.example/common/scripts/post_data_local_fs.php", requestParams));
        if (postResult != null) {
            iconsSmallJson = postResult.optJSONArray("iconsSmall").toString();
            archiveList = postResult.optJSONArray("archive");
            // The server list is used when an update is flagged, no private list is set or nothing
            // is saved; otherwise the saved "chData".
            if (!FileStorage.readFile("chListUpdate").isEmpty() || FileStorage.readFile("privateList").isEmpty() || FileStorage.readFile("chData").isEmpty()) {
                if (postResult.optJSONArray("channels") != null) {
                    Logger.log("Reading chData from Server!!");
                    channels = postResult.optJSONArray("channels");
                    groups = postResult.optJSONArray("channels").optJSONArray(0);
                    FileStorage.writeFile("chData", channels.toString());
                    FileStorage.deleteFile("chListUpdate");
                    // Fresh server data is unsorted, so the update flag and "sortSet" are deleted.
                    FileStorage.deleteFile("sortSet");
                } else {
                    startActivity(new Intent(FullscreenActivity.this, NoListActivity.class));
                }
            } else {
                Logger.log("Reading chData from Memory!!!");
                channels = HttpRequests.parseJsonArray(FileStorage.readFile("chData"));
                groups = channels.optJSONArray(0);
            }
        } else {
            iconsSmallJson = "";
            archiveList = new JSONArray();
            channels = HttpRequests.parseJsonArray(FileStorage.readFile("chData"));
        }
        if (channels != null) {
            buildUrlParameters();
        }
    }

    /**
     * Builds the EPG query "list[]=a&list[]=b&" from each distinct channel id in the list and the
     * saved favourites, URL-encoded.
     */
    private void buildUrlParameters() {
        ArrayList<String> jsonKeys = new ArrayList<String>();
        JSONObject obj = new JSONObject();
        String paramString = "";
        String jsonKey;

        for (int i = 1; i < channels.length(); i++) {
            if (!jsonKeys.contains(channels.optJSONObject(i).optString("chNr"))) {
                try {
                    jsonKey = URLEncoder.encode(channels.optJSONObject(i).optString("chNr"), "UTF-8");
                    jsonKeys.add(jsonKey);
                    paramString += "list[]=" + jsonKey + "&";
                } catch (UnsupportedEncodingException e) {
                    Logger.logError(e);
                }
            }
        }
        // Also loads favChannels from "favList" for ChannelLoadTask to merge.
        if (!FileStorage.readFile("favList").isEmpty()) {
            favChannels = HttpRequests.parseJsonArray(FileStorage.readFile("favList"));
            for (int i = 0; i < favChannels.length(); i++) {
                if (jsonKeys.indexOf(favChannels.optJSONObject(i).optString("chNr")) == -1) {
                    try {
                        jsonKey = URLEncoder.encode(favChannels.optJSONObject(i).optString("chNr"), "UTF-8");
                        jsonKeys.add(jsonKey);
                        paramString += "list[]=" + jsonKey + "&";
                    } catch (UnsupportedEncodingException e) {
                        Logger.logError(e);
                    }
                }
            }
        }
        if (jsonKeys.size() > 0) {
            try {
                requestParamsJson.put("urlParameters", paramString);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }
    }

    /**
     * Sets positions and counts from channels and restores channel, sort mode and group, falling
     * back to 1 for a stored channel out of range.
     */
    private void initChannelState() {
        if (channels == null) {
            finishToNoList();
        } else {
            lastChannelPos = channels.length() - 1;
            maxChannelIndex = channels.length() - 1;
            groups = channels.optJSONArray(0);
            if (groups != null) groupCount = groups.length();
            else FileStorage.writeFile("currentGroup", "0");
            if (!FileStorage.readFile("currentChannel").isEmpty()) {
                currentChannel = Integer.parseInt(FileStorage.readFile("currentChannel"));
                if (currentChannel > lastChannelPos || currentChannel < 1) {
                    currentChannel = 1;
                    FileStorage.writeFile("currentChannel", Integer.toString(currentChannel));
                }
            }
            if (!FileStorage.readFile("chSortType").isEmpty()) {
                sortMode = Integer.parseInt(FileStorage.readFile("chSortType"));
            } else {
                sortMode = 0;
            }
            previousChannel = currentChannel;
            // A stored group larger than the group count is ignored.
            if (!FileStorage.readFile("currentGroup").isEmpty() && Integer.parseInt(FileStorage.readFile("currentGroup")) <= groupCount) {
                currentGroup = Integer.parseInt(FileStorage.readFile("currentGroup"));
            }
            previousGroup = currentGroup;
            lastGroupIndex = -1;
            groupStartPos = 0;
            maxPos = lastChannelPos;
        }
    }

    /**
     * Sorts channels by sortMode, per group when a group is shown and as one run otherwise, then
     * saves the result and "sortSet".
     */
    private void sortChannels() {
        if (channels != null) {
            if (sortMode != 0 && channels.length() > 2) {
                // "origPos" is recorded only before the first sort so the original order survives
                // repeated sorts.
                if (!sortApplied) {
                    for (int i = 1; i < channels.length(); i++) {
                        try {
                            JSONObject updateChannel = channels.optJSONObject(i);
                            updateChannel.put("origPos", updateChannel.optInt("pos"));
                            channels.put(i, updateChannel);
                        } catch (JSONException e) {
                            Logger.logError(e);
                        }
                    }
                }
                // Values above 2 wrap to 0, which restores the original order.
                if (sortMode > 2) {
                    sortMode = 0;
                }
                updateSortLabel();
                FileStorage.writeFile("chSortType", Integer.toString(sortMode));
                firstLoad = true;
                if (sortMode != 0) {
                    // groupPos lists where each group ends, the last index for the last group.
                    // Groups pos 0 and 10 with 25 channels give [10, 25].
                    ArrayList<Integer> groupPos = new ArrayList<>();
                    ArrayList<JSONObject> jsonObjectList = new ArrayList<>();
                    for (int j = 1; j <= channels.optJSONArray(0).length(); j++) {
                        if (j == channels.optJSONArray(0).length()) {
                            groupPos.add(channels.length() - 1);
                        } else {
                            groupPos.add(channels.optJSONArray(0).optJSONObject(j).optInt("pos"));
                        }
                    }
                    int s = 0;
                    int p = 0;
                    for (int l = 1; l < channels.length(); l++) {
                        // When a channel follows a group end, the collected run is sorted into
                        // place starting after that group's pos; with [10, 25], channels 1-10
                        // flush at index 11.
                        if (groupCount > 1 && channels.optJSONObject(l).optInt("pos") - 1 == groupPos.get(p)) {
                            if (currentGroup != 0) {
                                sortAndStoreChannels(jsonObjectList, channels.optJSONArray(0).optJSONObject(p).optInt("pos") + 1);
                                jsonObjectList.clear();
                                s++;
                            }
                            // Favourites trail the regular channels and are left unsorted.
                            if (channels.optJSONObject(l).optInt("favPos") > 0) {
                                break;
                            }
                            p++;
                        }
                        try {
                            jsonObjectList.add(channels.getJSONObject(l));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Without a flush (all channels shown) the whole run sorts from index 1;
                    // otherwise the last group's run sorts after its pos, e.g. 11-25 starting at
                    // 11.
                    if (s == 0) {
                        sortAndStoreChannels(jsonObjectList, 1);
                    } else {
                        sortAndStoreChannels(jsonObjectList, channels.optJSONArray(0).optJSONObject(p).optInt("pos") + 1);
                    }
                    jsonObjectList.clear();
                    sortApplied = true;
                    FileStorage.writeFile("chData", channels.toString());
                    FileStorage.writeFile("sortSet", "1");
                    return;
                }
                resetOriginalOrder();
            } else if (!FileStorage.readFile("chSortType").isEmpty()) {
                yellowDotText.setText("A-Z");
            } else {
                yellowDotText.setText("Sort");
            }
        }
    }

    /**
     * The label names the mode the next press gives: 0 shows "A-Z", 1 "Z-A", 2 "Unsort".
     */
    private void updateSortLabel() {
        if (sortMode == 0) {
            yellowDotText.setText("A-Z");
        } else if (sortMode == 1) {
            yellowDotText.setText("Z-A");
        } else if (sortMode == 2) {
            yellowDotText.setText("Unsort");
        }
    }

    /**
     * Requests now/next EPG for every listed channel; a null reply or "empty" true,
     * case-insensitive, counts as empty.
     */
    private void fetchRemoteEpg() {
        epgRemote = HttpRequests.parseJsonObject(HttpRequests.httpPost("http://epg.tvservice.example/common/scripts/get_epg_remote.php", requestParamsJson));
        if (epgRemote != null) {
            epgRemoteEmpty = Boolean.valueOf(epgRemote.optString("empty"));
        } else {
            epgRemoteEmpty = true;
        }
    }

    /**
     * Loads the playing channel's fields with defaults: no group gives "All", no name "No name",
     * no url "Empty_URL", no id "ext".
     */
    private void loadChannelInfo() {
        Logger.log("getChInfo");
        groupName = channels.optJSONObject(currentChannel).optString("gr");
        if (groupName.isEmpty()) {
            groupName = "All";
        }
        chPos = channels.optJSONObject(currentChannel).optString("pos");
        favPos = channels.optJSONObject(currentChannel).optString("favPos");
        chName = channels.optJSONObject(currentChannel).optString("chName");
        if (chName == null || chName.isEmpty()) {
            chName = "No name";
        }
        chUrl = channels.optJSONObject(currentChannel).optString("chUrl");
        if (chUrl == null || chUrl.isEmpty()) {
            chUrl = "Empty_URL";
        }
        chNr = channels.optJSONObject(currentChannel).optString("chNr");
        if (chNr == null || chNr.isEmpty()) {
            chNr = "ext";
        }
        chParental = channels.optJSONObject(currentChannel).optString("par");
        userAgent = channels.optJSONObject(currentChannel).optString("agent");
        groups = channels.optJSONArray(0);
        // Favourites show their favourite number and mark; other channels show their position.
        if (!favPos.isEmpty()) {
            channelNumberText.setText(favPos);
            favLayout.setVisibility(View.VISIBLE);
        } else {
            channelNumberText.setText(chPos);
            favLayout.setVisibility(View.GONE);
        }
        channelNameText.setText(chName);
        Picasso.with(this)
                .load("http://img.tvservice.example/icons/" + chNr + ".png")
                .fit()
                .into(channelIcon);
        debugText.setText(groupName + " - " + chUrl);
        // The stream URI is resolved last, from the chUrl just loaded.
        resolveStreamUri();
    }

    /**
     * Video-site links other than "avi" items are resolved to a playable stream, keeping any
     * "res=" choice: "…&res=720&x=1" gives "720"; other urls play as they are.
     */
    private void resolveStreamUri() {
        Logger.log(chUrl);

        if ((chUrl.contains("youtube.com") || chUrl.contains("youtu.be")) && !chNr.equals("avi")) {
            String youtubeRes = "";
            if (chUrl.contains("res=")) {
                youtubeRes = chUrl.split("res=")[1].split("&")[0];
            }
            streamUri = Uri.parse(VideoUrlResolver.resolveYoutubeUrl(chUrl, youtubeRes));

        } else if (chUrl.contains("youtube.tvservice.example/li")) {
            // These links carry the video id in "urlid" and are turned into a standard watch url
            // first.
            final String youtubeId = chUrl.split("urlid=")[1].split("&")[0];
            String youtubeRes = "";
            if (chUrl.contains("res=")) {
                youtubeRes = chUrl.split("res=")[1].split("&")[0];
            }
            final String youtubeUrl = "https://youtube.com?v=" + youtubeId;
            streamUri = Uri.parse(VideoUrlResolver.resolveYoutubeUrl(youtubeUrl, youtubeRes));
            debugText.setText(groupName + " - " + youtubeUrl);

        } else {
            streamUri = Uri.parse(chUrl);
        }
    }

    /**
     * Plays recentChannels[1], the channel before the current one, or replays the current one with
     * no history.
     */
    private void jumpToLastChannel() {
        channelInfo.setVisibility(View.GONE);
        mainHandler.removeCallbacks(hideInfoBarRunnable);
        if (recentChannels.size() > 1) {
            previousChannel = currentChannel;
            currentChannel = recentChannels.get(1);
        }
        refreshStream();
    }

    /**
     * Zap entry point: resets retries, checks the parental PIN, then records history and shows the
     * bar.
     */
    private void refreshStream() {
        Logger.log("refreshStream");
        externalPlay = false;
        retryCount = -1;
        infoHandler.removeCallbacks(retryRunnable);
        toast.cancel();
        String chPar = channels.optJSONObject(currentChannel).optString("par");
        if (!chPar.isEmpty() && FileStorage.readFile("parentCode").isEmpty()) {
            if (wrongPinCount < 3) {
                showParentPin(chPar, currentChannel);
            } else {
                // After three wrong PINs a locked channel resets to channel 1 of all channels
                // without playing anything.
                currentChannel = 1;
                currentGroup = 0;
            }
        } else {
            updateGroupForChannel();
            recordChannelHistory();
            showInfoBar();
            Logger.log("firstLoad " + firstLoad);
            // Same channel outside the first load only shows the info bar for 4 s; otherwise the
            // stream is rebuilt.
            if (currentChannel == previousChannel && !firstLoad) {
                mainHandler.postDelayed(hideInfoBarRunnable, 4000);
            } else {
                startChannelZap();
            }
            firstLoad = false;
        }
    }

    /**
     * Rebuilds playback for currentChannel: saves it as "currentChannel", loads its info and
     * starts a new player showing the connecting text.
     */
    private void startChannelZap() {
        Logger.log("chanZapper");
        FileStorage.writeFile("currentChannel", Integer.toString(currentChannel));
        loadChannelInfo();
        if (player != null) {
            releasePlayer();
        }
        startPlayback();
        if (loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        bitrateText.setText(getResources().getText(R.string.connecting));
        setAspectMode("auto");
    }

    /**
     * Refreshes the bar's EPG; "ext" channels have no id and are cleared instead.
     */
    private void refreshInfoBar() {
        channelInfoScroll.scrollTo(0, 0);
        if (chNr.equals("ext")) {
            clearInfoBar();
        } else {
            if (infoBarTask != null) infoBarTask.cancel(true);
            infoBarTask = new SingleEpgTask("infobar").execute();
        }
    }

    /**
     * Fills the info bar from singleEpg with the same calculations as the menu panel.
     */
    private void updateInfoBarEpg() {
        if (singleEpg == null) {
            clearInfoBar();
        } else {
            long unixTime = System.currentTimeMillis() / 1000L;
            String nowTitle = singleEpg.optString("epg1");
            String nextTitle = singleEpg.optString("epg2");
            String description = singleEpg.optString("description").replaceAll("<br />", "\n");

            if (nowTitle.isEmpty()) {
                clearInfoBar();
            } else {
                int start1 = singleEpg.optInt("start1");
                int start2 = singleEpg.optInt("start2");
                int stop1 = singleEpg.optInt("start2");
                int stop2 = singleEpg.optInt("stop2");
                int duration1 = (stop1 - start1) / 60;
                int left1 = (int) Math.ceil((stop1 - unixTime) / 60f);
                int duration2 = (int) Math.ceil((stop2 - start2) / 60f);
                if (left1 > 0) {
                    infoProgress.setVisibility(View.VISIBLE);
                    int progressPercent = Math.round((float) (duration1 - left1) / duration1 * 100);
                    infoProgress.setProgress(progressPercent);
                }
                if (duration2 < 0) duration2 = 0;

                Date date1 = new Date(start1 * 1000L);
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
                String time1 = sdf1.format(date1);
                Date date2 = new Date(stop1 * 1000L);
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                String time2 = sdf2.format(date2);
                Date date3 = new Date(start2 * 1000L);
                SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
                String time3 = sdf3.format(date3);
                Date date4 = new Date(stop2 * 1000L);
                SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
                String time4 = sdf4.format(date4);

                // Start and end lines show "HH:mm - HH:mm" for now and next.
                infoStartTime.setText(time1 + " - " + time2);
                infoEndTime.setText(time3 + " - " + time4);

                infoEpgNow.setText(nowTitle);
                infoEpgNext.setText(nextTitle);

                channelInfoTitle.setText(nowTitle);
                if (!description.isEmpty()) {
                    channelInfoDesc.setText(description);
                    channelInfoDesc.setVisibility(View.VISIBLE);
                } else {
                    channelInfoDesc.setText("");
                    channelInfoDesc.setVisibility(View.GONE);
                }
                // "+30" means 30 minutes left now; next shows its length.
                infoLeftNow.setText("+" + Integer.toString(left1));
                infoLeftNext.setText("+" + Integer.toString(duration2));
            }
        }
    }

    /**
     * Clears the bar's EPG and closes the details.
     */
    private void clearInfoBar() {
        infoEpgNow.setText("");
        infoEpgNext.setText("");
        channelInfoTitle.setText("");
        channelInfoDesc.setText("");
        channelInfoDesc.setVisibility(View.GONE);
        channelInfo.setVisibility(View.GONE);
        infoStartTime.setText("");
        infoEndTime.setText("");
        infoLeftNow.setText("");
        infoLeftNext.setText("");
        infoProgress.setProgress(0);
        infoProgress.setVisibility(View.GONE);
    }

    /**
     * Opens the tools overlay; up steps the aspect on key-down, while down, left and right act on
     * release and close it.
     */
    private void showFsTools() {
        collectSubtitleTracks();
        fsTools.setVisibility(View.VISIBLE);
        fsTools.requestFocus();
        fsTools.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_B:
                            hideFsTools();
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            toast.cancel();
                            externalPlay = true;
                            launchExternalPlayer(chPos);
                            hideFsTools();
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            showAudioMenu();
                            hideFsTools();
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            toggleClock();
                            hideFsTools();
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // The release of the long press that opened the overlay has keyHeld
                            // false, so only a separate short press of OK opens settings.
                            if (keyHeld) {
                                openSettings();
                                hideFsTools();
                            }
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                } else {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_B:
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_UP:
                            setAspectMode("manual");
                            consumed = true;
                            break;

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            event.startTracking();
                            keyHeld = event.getRepeatCount() == 0;
                            consumed = true;
                            break;

                        default:
                            consumed = false;
                    }
                }
                return consumed;
            }
        });
    }

    private void hideFsTools() {
        fsTools.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Until the channel list is loaded only the back key is delivered.
        return !keysEnabled && keyCode != KeyEvent.KEYCODE_BACK ? false : super.dispatchKeyEvent(event);
    }

    /**
     * Handles key-downs while the player, bar or details have focus; other keys reach only the
     * exit and home handling at the end.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        keyHeld = true;
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused()) {
            // Digits 1-9 start number entry. Once the field takes focus on release, later digits
            // including 0 reach its listener, so 0 alone on the player means last channel.
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                showNumberKeyInput();
                appendNumberKey(keyCode - KeyEvent.KEYCODE_0);
                return consumed;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_B:
                    super.onBackPressed();
                    return consumed;

                // Up and down only change volume on repeats of a held key; a short press is left
                // to onKeyUp, which opens the bar or history.
                case KeyEvent.KEYCODE_DPAD_UP:
                    event.startTracking();
                    keyHeld = event.getRepeatCount() == 0;
                    if (!channelInfoScroll.isFocused() && !keyHeld) {
                        changeVolume(5);
                    }
                    return consumed;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    event.startTracking();
                    keyHeld = event.getRepeatCount() == 0;
                    if (!channelInfoScroll.isFocused() && !keyHeld) {
                        changeVolume(-5);
                    }
                    return consumed;

                // These keys only start tracking here; short presses act in onKeyUp and held ones
                // in onKeyLongPress.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    event.startTracking();
                    keyHeld = event.getRepeatCount() == 0;
                    return consumed;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    event.startTracking();
                    keyHeld = event.getRepeatCount() == 0;
                    return consumed;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    event.startTracking();
                    keyHeld = event.getRepeatCount() == 0;
                    return consumed;

                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    event.startTracking();
                    keyHeld = event.getRepeatCount() == 0;
                    return consumed;

                // Red or rewind opens the track menu.
                case KeyEvent.KEYCODE_R:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_PROG_RED:
                    showAudioMenu();
                    return consumed;

                case KeyEvent.KEYCODE_Y:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                    toggleClock();
                    return consumed;

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    setAspectMode("manual");
                    return consumed;

                // Channel keys step within the current group.
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    changeChannelBy(1);
                    return consumed;

                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    changeChannelBy(-1);
                    return consumed;

                default:
                    break;
            }
        }
        // Exit and home work regardless of focus.
        switch (keyCode) {
            case KeyEvent.KEYCODE_E:
            case KeyEvent.KEYCODE_ESCAPE:
                showExitPrompt();
                break;

            case KeyEvent.KEYCODE_X:
                goHome();
                break;

            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }

    /**
     * Long presses on the player: left last channel, right archive, OK tools, play external
     * player, play/pause restart.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused() || volumeLayout.isFocused()) {
            switch (keyCode) {
                // scrollArmed is cleared so the list opened here ignores the rest of the press.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    scrollArmed = false;
                    jumpToLastChannel();
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    scrollArmed = false;
                    loadArcProgram();
                    return true;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    showFsTools();
                    return true;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    toast.cancel();
                    externalPlay = true;
                    bitrateText.setText("External player");
                    launchExternalPlayer(chPos);
                    return true;

                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    restartStream();
                    return true;

                default:
                    break;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Key releases on the player act only for short presses (keyHeld), except the stop, green and
     * blue keys.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (playerView.isFocused() || infoBar.isFocused() || channelInfoScroll.isFocused() || volumeLayout.isFocused()) {
            // Digits 1-9 move focus to the number field so further digits go to its listener.
            if (keyCode > KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                if (numberKeyField.getVisibility() == View.VISIBLE) {
                    numberKeyField.requestFocus();
                }
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    jumpToLastChannel();
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_I:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_INFO:
                    // Held up returns false after changing volume; a short press shows the bar for
                    // 5 s.
                    if (!keyHeld) {
                        return false;
                    }
                    showInfoBar();
                    mainHandler.postDelayed(hideInfoBarRunnable, 5000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_C:
                case KeyEvent.KEYCODE_LAST_CHANNEL:
                    if (!keyHeld) {
                        return false;
                    }
                    // With more than two recent channels a short press opens the history;
                    // otherwise it goes to the last channel.
                    if (recentChannels.size() > 2) {
                        scrollArmed = true;
                        showChannelHistory();
                        mainHandler.removeCallbacks(hideHistoryRunnable);
                        mainHandler.postDelayed(hideHistoryRunnable, 3000);
                        return true;
                    }
                    jumpToLastChannel();
                    return true;

                // Left and right step channels only when no list has focus.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!channelList.isFocused() && !groupList.isFocused() && !arcList.isFocused()) {
                        if (keyHeld) {
                            changeChannelBy(-1);
                        }
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!channelList.isFocused() && !groupList.isFocused() && !arcList.isFocused()) {
                        if (keyHeld) {
                            changeChannelBy(1);
                        }
                        return true;
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // A short OK opens the channel list through an EPG refresh.
                    if (keyHeld) {
                        startEpgRefresh();
                    }
                    return true;

                case KeyEvent.KEYCODE_A:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (keyHeld) {
                        pauseVideo();
                    }
                    return true;

                case KeyEvent.KEYCODE_G:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_BUTTON_R1:
                case KeyEvent.KEYCODE_PROG_GREEN:
                    loadArcProgram();
                    return true;

                case KeyEvent.KEYCODE_L:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_PROG_BLUE:
                    openSettings();
                    return true;

                // Play while playing hands the stream to an external player; while paused it
                // resumes.
                case KeyEvent.KEYCODE_P:
                case KeyEvent.KEYCODE_BUTTON_L2:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (keyHeld && player != null) {
                        if (player.getPlayWhenReady()) {
                            toast.cancel();
                            externalPlay = true;
                            bitrateText.setText("External player");
                            launchExternalPlayer(chPos);
                            return true;
                        }
                        resumeVideo();
                    }
                    return true;

                // Stop restarts the stream regardless of press length.
                case KeyEvent.KEYCODE_S:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_BUTTON_R2:
                    restartStream();
                    return true;

                case KeyEvent.KEYCODE_U:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (keyHeld) {
                        togglePlayPause();
                    }
                    return true;

                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Playback may keep running behind another activity; when that is refused the player is
     * released, and with App.fireTv set it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.log("onPause " + getClass().getSimpleName());
        if (player != null) {
            if (player.getPlayWhenReady()) {
                if (!requestVisibleBehind(true)) {
                    releasePlayer();
                } else if (App.fireTv) {
                    Logger.log("isFireTV");
                    player.setPlayWhenReady(false);
                }
            } else {
                requestVisibleBehind(false);
            }
        }
    }

    /**
     * Coming back after onStop, which released the player: settings are reloaded and playback
     * rebuilt, with firstLoad forcing a zap.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Logger.log("onRestart " + getClass().getSimpleName());
        loadBufferSettings();
        loadLrButtonSetting();
        if (channels == null) {
            finishToNoList();
        } else {
            firstLoad = true;
            // With the menu open it zaps directly, otherwise through refreshStream and its checks.
            if (channelMenu.getVisibility() == View.VISIBLE) {
                startChannelZap();
            } else {
                refreshStream();
            }
        }
    }

    /**
     * Records "fullscreen" as "lastState", hides the system bars and resumes a paused player.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.log("onResume " + getClass().getSimpleName());
        FileStorage.writeFile("lastState", "fullscreen");
        hideSystemUi();
        if (player != null && !player.getPlayWhenReady()) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Hides status and navigation bars and lays the content out underneath them.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.log("onSaveInstanceState " + getClass().getSimpleName());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("onCreate " + getClass().getSimpleName());
        // Lifts the thread policy so disk and network calls on the main thread are not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.fullscreen);

        tracker = ((App) getApplication()).getTracker();
        frameLayout = findViewById(R.id.frameLayout);
        clockView = findViewById(R.id.fsClock);
        numberKeyField = findViewById(R.id.fsNumberKeyField);
        channelMenu = findViewById(R.id.chanMenuOuter);
        topGroupLayout = findViewById(R.id.topGroupName);
        groupNameText = findViewById(R.id.groupName);
        groupIcon = findViewById(R.id.groupIcon);
        topArcLayout = findViewById(R.id.topArcName);
        arcIcon = findViewById(R.id.arcChanIcon);
        arcNameText = findViewById(R.id.arcChanName);
        arcDateText = findViewById(R.id.arcDate);
        channelList = findViewById(R.id.chanList);
        groupList = findViewById(R.id.groupList);
        arcList = findViewById(R.id.arcList);
        menuToolsList = findViewById(R.id.menuToolsList);
        historyList = findViewById(R.id.historyList);
        audioListOuter = findViewById(R.id.audioListOuter);
        audioList = findViewById(R.id.audioList);
        bottomBar = findViewById(R.id.menuContainerBottom);
        menuToolPanel = findViewById(R.id.menuToolPanel);
        redDotText = findViewById(R.id.redDotText);
        yellowDotText = findViewById(R.id.yellowDotText);
        groupToolPanel = findViewById(R.id.groupToolPanel);
        arcToolPanel = findViewById(R.id.arcToolPanel);
        epgLayout = findViewById(R.id.chListEPGOuter);
        epgIcon = findViewById(R.id.menu_DescIcon);
        epgTimeLayout = findViewById(R.id.menu_channelInfoTime);
        epgTitle = findViewById(R.id.menu_channelInfoTitle);
        epgNext = findViewById(R.id.menu_channelInfoNext);
        epgTime1 = findViewById(R.id.menu_Time1);
        epgTime2 = findViewById(R.id.menu_Time2);
        epgProgress = findViewById(R.id.menu_progress);
        epgDesc = findViewById(R.id.menu_channelInfoDesc);
        epgScroll = findViewById(R.id.menu_channelInfoProgress);
        menuTools = findViewById(R.id.menuTools);
        infoBar = findViewById(R.id.infoBar);
        channelInfo = findViewById(R.id.channelInfo);
        channelInfoScroll = findViewById(R.id.channelInfoProgress);
        channelInfoTitle = findViewById(R.id.channelInfoTitle);
        channelInfoDesc = findViewById(R.id.channelInfoDesc);
        channelNumberText = findViewById(R.id.channelNumber);
        favLayout = findViewById(R.id.channelNmFav);
        channelNameText = findViewById(R.id.channelName);
        infoProgress = findViewById(R.id.progressBar);
        infoStartTime = findViewById(R.id.channelTime1);
        infoEndTime = findViewById(R.id.channelTime2);
        infoEpgNow = findViewById(R.id.channelEPG1);
        infoEpgNext = findViewById(R.id.channelEPG2);
        infoLeftNow = findViewById(R.id.channelLeft1);
        infoLeftNext = findViewById(R.id.channelLeft2);
        channelIcon = findViewById(R.id.chPicon);
        bitrateText = findViewById(R.id.bitrateValue);
        debugText = findViewById(R.id.debugWindow);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        fsTools = findViewById(R.id.fsTools);
        fsToolsAudio = findViewById(R.id.fsToolsAudio);
        volumeLayout = findViewById(R.id.volumeProgress);
        volLeftBar = findViewById(R.id.volProgLeft);
        volRightBar = findViewById(R.id.volProgRight);
        aspectText = findViewById(R.id.aspectWindow);
        exitText = findViewById(R.id.exitWindow);
        parentLayout = findViewById(R.id.parentWindow);
        parentPin = findViewById(R.id.parentPIN);

        // The first player starts playing on its own with no resume point.
        autoPlay = true;
        resetPlaybackPosition();
        dataSourceFactory = buildDataSourceFactory(true);
        uiHandler = new Handler();

        playerView = findViewById(R.id.player_view);
        playerView.requestFocus();

        // Empty toast so cancel() before the first message has an object.
        toast = new Toast(FullscreenActivity.this);

        // Playlist loading starts; keys stay disabled until it finishes.
        channelLoadTask = new ChannelLoadTask().execute();
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The index client is connected before the view action is started.
        apiClient.connect();
        Logger.log("onStart " + getClass().getSimpleName());
        tracker.setScreenName("Live");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        AppIndex.AppIndexApi.start(apiClient, buildAppIndexAction());
    }

    /**
     * Ends indexing, stops the EPG interval and releases the player, which onRestart rebuilds.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(apiClient, buildAppIndexAction());
        Logger.log("onStop " + getClass().getSimpleName());
        infoHandler.removeCallbacks(epgIntervalRunnable);
        apiClient.disconnect();
        releasePlayer();
    }

    /**
     * Deleting "parentCode" makes the PIN required again on the next launch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy " + getClass().getSimpleName());
        FileStorage.deleteFile("firstRun");
        FileStorage.deleteFile("chanHistory");
        FileStorage.deleteFile("parentCode");
    }

    /**
     * When background playback is withdrawn the player is paused.
     */
    @Override
    public void onVisibleBehindCanceled() {
        Logger.log("onVisibleBehindCanceled " + getClass().getSimpleName());
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        }
        super.onVisibleBehindCanceled();
    }

    /**
     * Saves the position once an error has occurred.
     */
    @Override
    public void onPositionDiscontinuity() {
        if (errorHandled) {
            savePlaybackPosition();
        }
    }

    /**
     * Shows decoder errors and then retries. A source error on a resolved "yt-fail" stream stops
     * at once; a stream behind the live window restarts at the live edge.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Logger.log("onPlayerError " + error.type);
        String errorString = null;
        if (error.type == 1) {
            Exception cause = error.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder,
                                decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder,
                                decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.decoderName);
                }
            }
        } else if (error.type == 0 && streamUri.toString().contains("yt-fail")) {
            bitrateText.setText("Stream failed!");
            loadingSpinner.setVisibility(View.GONE);
            if (player != null) {
                releasePlayer();
            }
            return;
        }
        if (errorString != null) {
            showShortToast(errorString);
        }
        // Both branches schedule a retry; after the first retry endedFlag also silences
        // restartStream.
        errorHandled = true;
        if (isBehindLiveWindow(error)) {
            resetPlaybackPosition();
            startPlayback();
        } else if (retryCount >= 0) {
            endedFlag = true;
            scheduleRetry();
        } else {
            scheduleRetry();
        }
    }

    /**
     * Reads the mapping for track lists and warns when the support reported for video (2) or audio
     * (1) is 1.
     */
    @Override
    public void onTracksChanged(TrackGroupArray source, TrackSelectionArray tracks) {
        Logger.log("onTracksChanged");

        trackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (trackInfo != null) {
            if (trackInfo.getTrackTypeRendererSupport(2) == 1) {
                showToastRes(R.string.error_unsupported_video);
            }
            if (trackInfo.getTrackTypeRendererSupport(1) == 1) {
                showToastRes(R.string.error_unsupported_audio);
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParams) {}

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {}

    @Override
    public void onLoadingChanged(boolean isLoading) {}

    /**
     * Mirrors player state in the status text: spinner while buffering, resolution when ready,
     * restart on end.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String text = "Connecting...";
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_BUFFERING:
                if (loadingSpinner.getVisibility() == View.GONE) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                }
                text = "Buffering...";
                break;
            case ExoPlayer.STATE_READY:
                // Reaching ready cancels pending retries and sets retryCount to 0.
                resetRetry();
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    loadingSpinner.setVisibility(View.GONE);
                }
                Format mf = player.getVideoFormat();
                text = mf == null ? "Live" : mf.width + "x" + mf.height;
                // Unless keepInfoBar is set, an open info bar hides 4 s after playback starts, but
                // not while details are shown.
                if (!keepInfoBar && infoBar.getVisibility() == View.VISIBLE) {
                    mainHandler.removeCallbacks(hideInfoBarRunnable);
                    if (channelInfo.getVisibility() != View.VISIBLE) {
                        mainHandler.postDelayed(hideInfoBarRunnable, 4000);
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
                text = "Ended";
                endedFlag = true;
                restartStream();
                break;
            default:
                text = "Unknown";
                break;
        }
        bitrateText.setText(text);
    }

    /**
     * Describes this screen as a completed view action for app indexing.
     */
    public Action buildAppIndexAction() {
        Thing viewObject = new Thing.Builder()
                .setName("Fullscreen Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(viewObject)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    /**
     * With an empty playlist, inserts one error group and one placeholder channel at 1 so later
     * code finds a channel to show.
     */
    public void addErrorChannel() {
        if (channels == null || channels.length() <= 1) {
            JSONArray gpArrayOld = new JSONArray();
            JSONObject updateGroup = new JSONObject();
            JSONObject updatePlayit = new JSONObject();
            try {
                updateGroup.put("name", "Playlist Error!");
                updateGroup.put("pos", 0);
                updatePlayit.put("chName", "Check your playlist!");
                updatePlayit.put("chNr", "ext");
                updatePlayit.put("chUrl", "Check_your_playlist_URL");
                updatePlayit.put("gr", "Playlist Error!");
                updatePlayit.put("par", "");
                updatePlayit.put("pos", 1);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            try {
                gpArrayOld.put(0, updateGroup);
                channels.put(0, gpArrayOld);
                channels.put(1, updatePlayit);
            } catch (JSONException e) {
                Logger.logError(e);
            }
            currentChannel = 1;
            lastChannelPos = 1;
            groupCount = 1;
            currentGroup = 1;
        }
    }

    /**
     * Delay grows with the count: 250 ms after the first error (count -1), then 500 and 750 ms.
     */
    public void scheduleRetry() {
        Logger.log("runRetry");
        if (loadingSpinner.getVisibility() == View.GONE) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
        retryEnabled = true;
        infoHandler.removeCallbacks(retryRunnable);
        infoHandler.postDelayed(retryRunnable, (retryCount + 2) * 250);
    }

    /**
     * Up to three restarts (count 0, 1, 2); at the next call it gives up, shows "Connect failed!"
     * and releases the player.
     */
    public void retryPlayback() {
        Logger.log("retryCount " + retryCount);
        if (retryCount < 2) {
            Logger.log("Retrying " + retryCount + "..");
            if (retryEnabled) {
                retryCount++;
                bitrateText.setText("Retrying " + retryCount + "..");
                if (player != null) {
                    restartStream();
                }
            }
        } else {
            resetRetry();
            bitrateText.setText("Connect failed!");
            loadingSpinner.setVisibility(View.GONE);
            if (player != null) {
                releasePlayer();
            }
        }
    }

    /**
     * Disables retrying, so a retry already pending or arriving late does nothing.
     */
    public void resetRetry() {
        retryCount = 0;
        endedFlag = false;
        retryEnabled = false;
        infoHandler.removeCallbacks(retryRunnable);
    }
}
