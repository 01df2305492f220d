/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService to play it. The play,
 * pause, previous, next, shuffle, repeat and seek controls stay in step with the service through
 * local broadcasts. The playlist comes straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio482495_PlaylistManager, whose load, expand and save
 * results reach PlaylistManagerReceiver and flow through syncServicePlaylist and
 * refreshPlaylistView. A second bound AudioCacheService tracks downloads, and CacheSyncTask
 * reconciles each item's cache status with storage and the service's current track. Services and
 * receivers are bound and registered in onStart and released in onStop.
 */
package com.belvotor.lagublackpinklengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons. It is also passed three times to
 * PlaylistAdapter as the adapter's item click and context menu listener, so taps and long presses
 * on rows arrive in onItemClick and onCreateItemMenu.
 */
public class Audio482495 extends AndromoActivity
                           implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                      PlaylistAdapter.ItemContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category string sent with every Analytics call made in this class; getAnalyticsEvent
        // lower-cases the same word.
        return "Audio";
    }

    // Reachable Checking
    //-------------------------------------------------------------------------------------
    private static boolean flagDefault = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array that onCreate scans to find activityIndex, which the share fallback passes to
        // AppNames.getActivityTitle.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482495_activity_title);
    }
    //-------------------------------------------------------------------------------------

    int activityIndex = -1;             // index of activity class in array in strings.xml

    /**
     * Stored by onToolbarSwatchReady only when a swatch is present, and painted there as the
     * background of the music_controls layout.
     */
    private int swatchColor;            // color of top toolbar (see onToolbarSwatchReady)
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists. It is saved as
     * "StatusText", and comparing it with the no_track string decides whether updatePlaybackUi,
     * the Stopped state and NOW_PLAYING_TEXT_CHANGED may overwrite or blank the title.
     */
    private String statusText;          // for static text views
    /**
     * Holds REQUEST_WRITE_STORAGE_RINGTONE, _NOTIFICATION or _ALARM while a ringtone request waits
     * on a permission dialog, the settings screen or a permission result, and -1 when nothing is
     * pending. pendingItemIndex holds the playlist position for the same request, and each
     * decline, cancel or completion resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Set from the binder in onServiceConnected. onStop unbinds without clearing it and onDestroy
     * is the only place that nulls it, so code running after onStop can still see the last
     * instance.
     */
    private AudioService audioService;      // reference to currently bound service
    /**
     * serviceBindRequested is raised before bindService, so onStart and playTrackAt do not bind a
     * second time while a connection is pending. onStop resets both flags after unbinding, while
     * onServiceDisconnected only lowers serviceBound.
     */
    private boolean serviceBound;           // true if connection to service active (onStart/Stop)
    private boolean serviceBindRequested;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so each is registered once per visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled by cacheServiceConnection. Menu actions call it directly when it is set and fall back
     * to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Replaced wholesale by the manager's current playlist on load or expand, and by the service's
     * own object in onServiceConnected when isSameAs matches. After that swap, changes made here,
     * such as repeatMode or a shuffle, land on the object the service plays from.
     */
    private Playlist playlist;               // playlist of audio tracks
    private PendingCacheTaskHolder pendingCacheTask;
    /**
     * Re-read from PodcastPreferences in every onStart. Its ordinal travels as the PLAYER_TYPE
     * extra on the bind intent, the play button intent and the pinned-download autoplay intent.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then given new text on each call, so quick mode changes reuse
     * one Toast.
     */
    private Toast toast = null;
    /**
     * Starting value for the control tint. applyColorTheme overwrites it when a color is passed or
     * the toolbar_theme attribute resolves, and derives accentColor from it there for the shuffle
     * and repeat indicators.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    /**
     * The four menu flags gate both the context menu entries in onCreateItemMenu and their
     * handlers in onContextItemSelected. showShareAction decides whether the share item is pinned
     * to the toolbar or removed from the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private Audio482495.CacheSyncTask playlistSyncTask;
    /**
     * Created with the activity, so it posts to the main thread; metadata callbacks use it to move
     * dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation sampled at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /* Track info dialog state */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it, and
     * refreshTrackInfo posts a scrollTo with it once the description is set.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the full track info dialog (id 2). showTrackInfo or a metadata listener fills
     * these fields, and they are saved in the bundle so a recreated dialog shows the same content;
     * an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the full track info dialog is meant to be visible; its OK button and its cancel
     * clear it. When restored as true, onCreate loads the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Saved under "GettingTrackInfo" only when non-null. Its presence after a restore sets
     * getInfoRequested in onCreate, which also forces a max age of 0.
     */
    AudioItem pendingItem;                  // while getting track info
    /**
     * The running metadata task, if any. The progress dialog's cancel and onDestroy cancel it, and
     * the callbacks null it when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on another thread is visible to isNewInfoUrl on the UI thread;
     * saved and restored as "LastBad7Html".
     */
    volatile String lastBad7HtmlUrl;
    /**
     * Chooses between the manager path and the resource array path in onCreate. It also decides
     * whether onRestart reloads and onStop saves the playlist, and it survives recreation in the
     * bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next point where both a playlist and a service exist, refreshPlaylistView or
     * onServiceConnected, starts playback at track 0 and clears the flag.
     */
    private boolean pendingPlaylistSync;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null before the menu is built or when needRefreshAction
     * removed it, and startRefreshing falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh that started before the menu existed, so onCreateOptionsMenu can expand
     * the progress view; saved in the bundle to survive recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set for expandable playlists; onCreateOptionsMenu keeps the refresh item only when it is
     * true.
     */
    private boolean needRefreshAction;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be ready before onStart registers the four receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio482495_activity_title);

        /* Attempt to inflate the playback controls view stub. */
        View controls = null;
        // The controls stub is inflated at most once. With setInflatedId(View.NO_ID), the inflated
        // root keeps whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are fields looked up lazily here and again in
        // setPlayPauseVisibility; both register this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // prev, next and the two indicators also report to onClick, which dispatches on the view
        // id; any button absent from the layout is skipped.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        // The recycler view must exist, because playTrackAt and the receivers call
        // recyclerView.getAdapter() without a null check. setHasFixedSize tells it that adapter
        // changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* Get index of the current activity in the array from strings.xml */
        if (activityIndex == -1) {
            // Matches the full runtime class name against the package name plus each entry: for
            // package "p", the entry "Audio482495" matches "p.Audio482495". If no entry matches,
            // activityIndex stays -1.
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0, len = parentClassNames.length; i < len; i++) {
                if (currentClassName.equals(packagePrefix + parentClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when a track info lookup was in progress before recreation.
        boolean getInfoRequested = false;

        // Restores each key written in onSaveInstanceState; a key absent from the bundle gives
        // null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getInfoRequested = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title on screen before the service connects keeps the last text
            // visible during the bind.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra of the load
        // request.
        long maxAge = 24 * 60 * 60 * 1000;  // 1 day

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto play. refreshPlaylistView or onServiceConnected, whichever first
            // sees both a playlist and a connected service, tries this index once and resets it.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingPlaylistSync = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio482495_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // if UI was restored, load the saved playlist regardless of its age
                if (showingTrackInfo || getInfoRequested) maxAge = 0;
                // The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
                // expand the playlist instead.
                requestPlaylistLoad(maxAge);
            } else {
                // build the playlist directly from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id and class name as the template built in expandPlaylist, so both paths
                // describe the same playlist.
                builder.id = "Audio482495/playlist_0";
                builder.option = Playlist.PlaylistBuilder.BuilderOption.RESOURCE_ARRAYS;
                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio482495_track_files),
                        res.getStringArray(R.array.Audio482495_track_titles),
                        res.getStringArray(R.array.Audio482495_track_descriptions),
                        res.getStringArray(R.array.Audio482495_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the stored preferences first, so a rebuilt
                // playlist keeps the user's modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // Creates the adapter on first use. With no service connected yet, auto play waits
                // for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Runs only on a fresh start; after a restore, both flags have already come from the
            // bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            if (Audio482495_PlaylistManager.isExpanding(this)) {
                // No menu exists yet, so this only sets startProgressWhenReady for
                // onCreateOptionsMenu to act on.
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyColorTheme to read the color from the toolbar_theme attribute.
        applyColorTheme(-1);
    }

    /**
     * With toolbarColor -1, the color is read from the theme; if the attribute does not resolve,
     * the field keeps its earlier value. accentColor starts as that color and becomes
     * ThemeUtils.blendColor of the theme and the color when the attribute resolves. Play, pause,
     * prev, next, the title and both time texts take toolbarColor; shuffle and repeat take
     * accentColor, which updateShuffleIcon and updateRepeatIcon reuse for their off state.
     */
    private void applyColorTheme(int toolbarColor) {

        // Use the given toolbar color, otherwise read it from the toolbar_theme attribute.
        if (toolbarColor == -1) {
            int toolbarThemeAttrResId = ThemeUtils
                    .resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrResId != 0) {
                this.toolbarColor = ThemeUtils.readColor(
                        ThemeUtils.obtainTheme(this, toolbarThemeAttrResId));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        accentColor = this.toolbarColor;
        // Resolved again here because the first lookup runs only on the -1 path.
        int toolbarThemeAttrResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrResId != 0) {
            accentColor = ThemeUtils.blendColor(
                    ThemeUtils.obtainTheme(this, toolbarThemeAttrResId), this.toolbarColor);
        }

        // style the play/pause buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int suggestedToolbarColor) {
        // -1 means no swatch arrived; in that case only the theme colors are reapplied.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            // use the swatch as background of the playback controls
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }

        // When suggestedToolbarColor is -1, applyColorTheme falls back to the theme color.
        applyColorTheme(suggestedToolbarColor);
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start. A change reaches the service through the next bind or play intent
        // sent from this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to the audio service. */
        if (!serviceBound && !serviceBindRequested) {
            // Raised before bindService, so a second onStart or playTrackAt does not bind again
            // before onServiceConnected runs.
            serviceBindRequested = true;
            Intent intent = new Intent("com.belvotor.lagublackpinklengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belvotor.lagublackpinklengkap.extra.PLAYER_TYPE", playerType.ordinal());
            // BIND_AUTO_CREATE creates the service if needed; the START action and the PLAYER_TYPE
            // extra ride on the bind intent.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start until connected; cacheServiceConnection then selects the cache files
        // and starts the first sync.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        /* Create a BroadcastReceiver to listen for playback state changes. */
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager matches only when every category on an incoming intent is in
            // the filter, so adding CATEGORY_DEFAULT lets broadcasts that carry it match. The five
            // actions are handled in AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.belvotor.lagublackpinklengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // A cache map that finished loading or merging is checked against storage again.
            IntentFilter intentFilter = new IntentFilter("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            // Both ringtone result actions go to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("com.belvotor.lagublackpinklengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error results of the playlist manager, handled
            // in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the new connection arrives, so it may show the idle state;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only the manager path reloads. An EXPANDED status triggers a fresh expansion and a SAVED
        // status a load of the JSON up to one day old; other statuses change nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio482495_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);  // 1 day
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row, plus the playlist's player state and current track,
        // for restoreScrollPosition.
        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; expandPlaylist asks the
        // manager to save after expanding.
        if (playlistIsExpandable
                && !Audio482495_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist so that we can restore play position.
            savePlaylist();
        }

        // Cancelled before the services are unbound, since the task reads audioService and
        // audioCacheService on a worker thread.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // serviceBindRequested is lowered together with serviceBound so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // help out the garbage collector a little
        titleText = null;
        // With seekBar null, progressUpdater stops rescheduling itself, and updatePlaybackUi and
        // resetProgress look the view up again; a null titleText makes setTrackTitle search for
        // its view again.
        seekBar = null;

        // Collapses the refresh progress view and drops any deferred start.
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and pendingItem cleared before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The absence of this key is how onCreate tells that no lookup was in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7HtmlUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the full dialog is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The deferred progress start and the refresh flags survive recreation, so the new menu
        // shows the same state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends an EXPAND request to Audio482495_PlaylistManager. A template playlist with id, modes
     * and class name is registered as the manager's current playlist. The four track arrays travel
     * as resource ids, together with the JSON file name and SAVE_AFTER_EXPANDING. A
     * PLAYLIST_EXPANDED reply, or an ERROR with ERROR_EXPANDING status, stops the refresh progress
     * started here.
     */
    private void expandPlaylist() {
        /* Use the playlist manager intent service to get the playlist items
         * and save them in JSON for restoring when app is restarted.
         */
        Intent intent = new Intent("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio482495_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio482495/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio482495_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482495_track_files);
        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482495_track_titles);
        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482495_track_descriptions);
        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482495_track_types);

        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME", "Audio482495_playlist.json");
        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // setCurrentPlaylist has already run, so the template is in place when the request is
        // sent.
        startService(intent);

        startRefreshing();
    }

    /**
     * The first call creates the adapter with this activity as its listeners; later calls hand the
     * new playlist to the same adapter. The scroll position and cache statuses are then restored.
     * Finally, if the service is connected, a pending auto play or sync is tried.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // canPlay is true when the service reports isActive, or when it is paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false and the index is dropped; autoPlayIndex is reset either way, so the
                // request is tried only once.
                boolean canPlay = audioService.isActive()
                        || (audioService.isPaused() && !isSamePlaylist);
                if (canPlay) {
                    // replace the current playlist and start playing the selected track
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending sync there is nothing to start, and pendingPlaylistSync is
                // left unchanged.
                if (!pendingPlaylistSync) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canPlay = audioService.isActive()
                        || (audioService.isPaused() && !isSamePlaylist);
                // Same test as above; playback then begins at the first track.
                if (canPlay) {
                    playTrackAt(0);
                }
            }
            pendingPlaylistSync = false;
        }
    }

    /* onItemClick implementation for ItemClickListener interface. */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio482495");
        }
    }

    /**
     * Moves the playlist's current index, then takes the item at the same index from the adapter;
     * without a connected service or an item, only the index moves. Otherwise the service gets
     * this playlist, startIndex 0 and auto play off, and a play action carrying TRACK_INDEX starts
     * it. If the connection was lost, the play intent is also used to bind again; else the
     * controls are refreshed at once.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // now get the selected track and get moving!
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.belvotor.lagublackpinklengkap.extra.TRACK_INDEX", index);
            // start the service
            startService(intent);

            titleText = null;           // get the new text view
            // serviceBound is false here after onServiceDisconnected, while audioService may still
            // hold the old instance.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position lives in the activity's
     * own getPreferences(Context.MODE_PRIVATE) file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvotor.lagublackpinklengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF whenever preferences are available, so the stored value or
     * OFF is what comes back. The playlist, service and OFF chain below is reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode modeValue = loadRepeatMode();
        if (modeValue == null) {
            if (playlist != null) {
                modeValue = playlist.repeatMode;
            } else if (audioService != null) {
                modeValue = audioService.getRepeatMode();
            } else {
                modeValue = Playlist.RepeatMode.OFF;
            }
        }
        return modeValue;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and commits the
     * mode under "REPEAT_MODE". A toast appears only for a non-empty message, so menu choices,
     * which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode modeValue, String modeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(modeValue);
        }
        if (playlist != null) {
            playlist.repeatMode = modeValue;
        }
        updateRepeatIcon(modeValue);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", modeValue.name());
                editPrefs.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * Same order as getRepeatMode: the stored value, defaulting to SEQUENTIAL, wins whenever
     * preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode modeValue = loadShuffleMode();
        if (modeValue == null) {
            if (playlist != null) {
                modeValue = playlist.shuffleMode;
            } else if (audioService != null) {
                modeValue = audioService.getShuffleMode();
            } else {
                modeValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return modeValue;
    }

    /**
     * Choosing SHUFFLE reshuffles the local playlist. The service playlist then gets a copy of
     * that order when its items are missing or empty, or when it has as many items as the local
     * shuffled list; otherwise it shuffles on its own. For example, 10 local shuffled items
     * against 10 service items are copied, but against 12 the service shuffles. Choosing
     * SEQUENTIAL only sets the mode on both. The choice is committed under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode modeValue, String modeMessage) {
        boolean playlistMatched = false;
        if (playlist != null) {
            playlist.shuffleMode = modeValue;
            if (modeValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = modeValue;
            if (modeValue == Playlist.ShuffleMode.SHUFFLE) {
                // if the service playlist is empty or has the same size, reuse
                // our shuffled order instead of shuffling again
                if (playlist != null) {
                    if (playlist != null
                            && playlist.shuffledItems != null) {
                        if (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0) {
                            // A new list, so later changes to one playlist's order do not reach
                            // the other. When the service playlist is the local object itself, its
                            // own order is copied onto it.
                            servicePlaylist.shuffledItems =
                                    new ArrayList<>(playlist.shuffledItems);
                            playlistMatched = true;
                        } else if (playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                            servicePlaylist.shuffledItems =
                                    new ArrayList<>(playlist.shuffledItems);
                            playlistMatched = true;
                        }
                    }
                }
                if (!playlistMatched) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(modeValue);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", modeValue.name());
                editPrefs.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name; the
     * default string covers a missing key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode modeValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            modeValue = Playlist.RepeatMode.valueOf(value);
        }
        return modeValue;
    }

    /**
     * Stored under "PLAYLIST_MODE"; a string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode modeValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            modeValue = Playlist.ShuffleMode.valueOf(value);
        }
        return modeValue;
    }

    /**
     * Reads "listIndex" from the activity's own preferences file, written by saveListPosition; a
     * missing key scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // A row taller than the list, for example, leaves no row fully visible.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) // don't save invalid positions
                i = 0;                         // if -1 use 0 instead
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", i);
                    // playerState and currentTrack are written only when a playlist exists;
                    // "listIndex" is written in every case.
                    if (playlist != null) {
                        editPrefs.putString("playerState", playlist.playerState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar with its icon when showShareAction is set, and removed
        // otherwise. The refresh item is kept only when needRefreshAction is true, and a refresh
        // that started before the menu existed expands its progress view now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Runs each time the menu opens, so the checked entries follow the stored modes:
        // SEQUENTIAL checks shuffle_mode_off, and any other shuffle mode checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                MenuItem menuItem = shuffleSubMenu.findItem(
                        playlistMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF needs no case, since itemId starts at repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave processed false, so the base class also sees them; repeat choices
        // count as handled only when a playlist exists.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.share:
                // Built from the service's current title, unless it equals the no_track
                // placeholder, followed by its uri. For example, title "Song" and uri "song.mp3"
                // give the listening_to text for "Song", then " song.mp3". Without a service
                // track, describeItem of the playlist's current item is used, and an empty result
                // falls back to the screen title.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    // prepend the track info
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // then add the uri, if there is one
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNames.getActivityTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Sends the stop action only when the service is connected; the item counts as
                    // handled either way.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);  // tell service to stop
                }
                processed = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, so restoreScrollPosition can return to it after
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio482495");
                Analytics.trackLabel("Audio", "Refresh", null);

                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * -1 when no auto play is waiting.
     */
    private int autoPlayIndex = -1;     // track to play once the service is connected

    /**
     * True when the service holds a playlist that isSameAs the local one. The playback state is
     * not consulted, so a paused or stopped service on this playlist also counts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Track info (group 6) is offered only when the item exists,
     * and the ringtone entry only on devices with phone service; groups 11 to 19 are added for
     * every valid position.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(11, position, 0, R.string.audio_context_menu_pin);
            menu.add(12, position, 0, R.string.audio_context_menu_cache);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_go_to_beginning);
            menu.add(19, position, 0, R.string.audio_context_menu_remove);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        // The row position comes back as the item id; -1 leaves the item to the base class.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 map to request codes 1, 2 and 3. When the app may already
                // write system settings, the storage permission step follows at once. Otherwise
                // the system settings screen is shown first, and onActivityResult resumes the same
                // request.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, position);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // Shows the progress dialog; onPrepareDialog starts the metadata
                            // lookup for pendingItem.
                            showDialog(3);//TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 4:
                    // share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // describeItem returns an empty string only when the item has
                                // neither title nor uri, and the screen title is shared then.
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppNames.getActivityTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only downloadable, non-live items are pinned. A PLAY intent for AudioService is
                // wrapped in a PendingIntent and handed to the cache service as the autoplay
                // action. It carries the index, player type, playlist id, manager prefix, title
                // and a PendingIntent for the manager's load intent. Both PendingIntents get fresh
                // request codes from RequestCodeGenerator, because a PendingIntent that matches an
                // existing one by request code and intent is reused with its old extras.
                case 11: // pin for offline
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable() && !audioItem.track.isLive()) {
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.belvotor.lagublackpinklengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.PLAYER_TYPE", playerType.ordinal());
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio482495_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio482495_PlaylistManager.createLoadIntent(
                                    this, "Audio482495_playlist.json");
                            serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), playlistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // The bound service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent is sent to
                                // AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.belvotor.lagublackpinklengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio482495");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same checks as pinning but without auto play; the unbound fallback sends
                // AUTOPLAY false.
                case 12: // cache this file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable() && !audioItem.track.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.belvotor.lagublackpinklengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Acts only with a bound cache service and an item whose status is QUEUED or
                // DOWNLOADING. The CANCEL intent to FileDownloader carries the uri, the current
                // time and the current cache file name. Other statuses are ignored.
                case 13: // cancel pending file download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED
                                        || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.belvotor.lagublackpinklengkap.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Play and resume both restart the chosen row through playTrackAt.
                case 14: // play track in list
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio482495");
                    break;
                case 15: // resume playing from pause
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio482495");
                    break;
                case 16: // pause
                    // Acts only when the service holds this playlist and the row is playable. The
                    // pause intent carries no index, so it applies to whatever the service is
                    // playing; stop below works the same way.
                    if (audioService != null
                            && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayableAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);  // tell service to pause
                    }
                    break;
                case 17: // stop
                    if (audioService != null
                            && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayableAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);  // tell service to stop
                    }
                    break;
                // When the service plays this playlist at a playable row, it seeks to 0 and the
                // item's cached value is reset to 0. When not, only the cached value is reset,
                // which needs a bound cache service. The list is redrawn after either change.
                case 18: // go to beginning
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19: // remove from storage
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.belvotor.lagublackpinklengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return here, before processed would be set.
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Records the request first, so later callbacks know which row and sound type to use. Without
     * storage permission, it either explains why in a dialog whose OK triggers the system request,
     * or asks directly; the answer arrives in onRequestPermissionsResult. With permission, it maps
     * the code to the RingtoneManager type and clears the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still equals requestCode here, so
                                        // the result comes back under the same code.
                                        ActivityCompat.requestPermissions(Audio482495.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // The Cancel button, like any button other than OK, drops the
                                    // pending request.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // we already have permission - proceed
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by which; dismissing with
     * back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * grantResults is empty when the request was interrupted, which counts as refused here. The
     * pending row and type are cleared after any result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * 50 keeps the settings screen result apart from the storage request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Records the request, then asks in a dialog. OK opens the system write-settings screen for
     * this package, and its return lands in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.belvotor.lagublackpinklengkap");
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Below API level M the permission is granted at install time, so no check is made.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Can be called from a task's worker thread, so the dialog work is posted to the UI thread;
     * the task and pendingItem are cleared first. The progress dialog is removed, the fields are
     * filled and the full dialog (id 2) is shown. With metadata, the title gets the metadata
     * description after a blank line, and the listener block has five lines: status, current and
     * total listeners, peak, max and bitrate. Without metadata, only the item title is used.
     */
    void showTrackInfo(final AudioItem item, final MediaTrack metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                Audio482495.this.removeDialog(3);//TRACK_INFO_DIALOG);
                // now show track info dialog
                if (metadata != null && metadata != MediaTrack.empty()) {
                    // Platform line separator, used for the breaks in the title and the listener
                    // block.
                    String eol = System.getProperty("line.separator");
                    if (metadata.getDescription().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + metadata.getDescription();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // An online value of 0 chooses the offline status string, and any other value
                    // the online one.
                    trackInfoShoutcast = getString(metadata.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.totalListeners) + eol
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);//TRACK_INFO_FULL_DIALOG);
                // The analytics label records whether the item's uri differs from lastBad7HtmlUrl.
                if (isNewInfoUrl(item.uri)) {
                    Analytics.trackLabel("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackLabel("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * A null uri is never new. A uri equal to lastBad7HtmlUrl is not new either, and for live
     * tracks that skips the metadata fetch.
     */
    private boolean isNewInfoUrl(String uri) {
        return uri != null && !uri.equals(lastBad7HtmlUrl);
    }

    /**
     * id 2 inflates a fresh track info view and keeps it in trackInfoView for refreshTrackInfo and
     * onSaveInstanceState; OK or cancel clears showingTrackInfo. id 3 builds an indeterminate
     * progress dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case 2://TRACK_INFO_FULL_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio482495.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio482495.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3://TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes dialog 3,
                // so the next showDialog(3) builds it again; with no task running, the dialog is
                // only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio482495.this.removeDialog(3);//TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * id 2 refreshes the fields. id 3 starts the lookup for pendingItem: a live item asks
     * ShoutcastMetadataTask when its uri is not the last failed one, and otherwise opens the
     * dialog with empty metadata. Other items read tags through AssetMetadataTask or
     * StreamMetadataTask. With no pendingItem, dialog 3 is removed in a posted runnable, after
     * this method returns.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {//TRACK_INFO_FULL_DIALOG) {
            refreshTrackInfo();
        } else if (id == 3) {//TRACK_INFO_DIALOG) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.track.isLive()) {
                    if (isNewInfoUrl(item.uri)) {
                        pendingItem = item;
                        final TrackResolver.Listener resolver = new LiveTrackInfoListener(this, item);
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(
                                new ShoutcastMetadataTask.Callback() {
                                    @Override
                                    public void onCompleted(String url, MediaTrack metadata) {
                                        resolver.onTrackResolved(metadata);
                                    }
                                    @Override
                                    public void onError(String url, Exception ex) {
                                        // A bad 7.html URL is recorded so it is not asked
                                        // again. A failed stream lookup still opens the
                                        // dialog, just without listener data.
                                        resolver.onTrackError(url, TrackResolver.getErrorCode(ex));
                                        showTrackInfo(item, MediaTrack.empty());
                                    }
                                });
                        // Stored before execute, so the progress dialog's cancel can reach the
                        // task.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, MediaTrack.empty());
                    }
                } else {
                    pendingItem = item;
                    // Both outcomes clear the task and pendingItem. Success goes through
                    // TrackInfoMetadataListener, and failure posts TrackInfoFailure to the UI
                    // thread.
                    MetadataTaskCallback callback = new MetadataTaskCallback() {
                        @Override
                        public void onCompleted(String url, MediaTrack metadata) {
                            // Shows the artist, album and year that the metadata carries.
                            trackInfoTask = null;
                            pendingItem = null;
                            new TrackInfoMetadataListener(Audio482495.this, item).onMetadataLoaded(metadata);
                        }
                        @Override
                        public void onError(String url, Exception ex) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new TrackInfoFailure(Audio482495.this));
                        }
                    };
                    // Assets are opened through a file descriptor; any other item is read from its
                    // uri.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A folder prefix is added when set: folder "audio" and uri "a.mp3"
                            // open "audio/a.mp3". A null or empty folder leaves the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                            // openFd throws an IOException, for example when the asset is absent;
                            // the catch below still shows the dialog through TrackInfoFallback.
                            AssetFileDescriptor afd = getAssets().openFd(assetUri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            // show track info dialog even if we failed to get metadata
                            if (handler != null) handler.post(new TrackInfoFallback(this, item));
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);//TRACK_INFO_DIALOG);
                    }
                });
                Analytics.trackLabel("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Does nothing unless the full dialog is marked as showing and its view exists. The title
     * falls back to track_has_no_title when empty. Artist, album, year, listener block and
     * description each show their heading, divider and text only when the text is non-empty, and
     * are hidden otherwise.
     */
    void refreshTrackInfo() {
        if (showingTrackInfo && trackInfoView != null) {
            // these settings won't stick in onCreateDialog
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descTextView != null) {
                    descTextView.setText(trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);

                    // The scroll is restored only in the description branch, and it is posted so
                    // it runs after the new text is set. Without a description, trackInfoScrollY
                    // is not applied.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descTextView != null) descTextView.setVisibility(View.GONE);
            }
        }
    }

    /** Clears the track info fields before a new result fills them. */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /** Drops an earlier full dialog, so the next showDialog(2) builds it anew. */
    void prepareTrackInfoDialog() {
        removeDialog(2);//TRACK_INFO_FULL_DIALOG
    }

    /**
     * On return from the write-settings screen, if writing is now allowed and a request is still
     * pending, the storage permission step resumes for it; otherwise the request is dropped. Every
     * result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio, such as one that has only Wi-Fi. With
     * no TelephonyManager, the device is assumed to have one.
     */
    private boolean hasPhoneService() {
        boolean hasService = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasService = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasService = true;      // assume it does
        }
        return hasService;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and phone service when the type is TYPE_RINGTONE. Each failure shows a toast and
     * stops. Success hands the item, the playlist folder and the type to SetRingtoneService, whose
     * RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.track.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.belvotor.lagublackpinklengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels. Any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.lagublackpinklengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvotor.lagublackpinklengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Requires writable storage: MEDIA_MOUNTED_READ_ONLY fails here, although CacheSyncTask
     * accepts it for reading cached files.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (album, artist, year) uri", leaving out missing parts. For example, title
     * "Song", artist "Band", year "1999" and uri "song.mp3" give "Song (Band, 1999) song.mp3".
     * With no title, only the uri is used. A non-empty result is wrapped in the listening_to
     * string; with neither title nor uri the result is empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined in the order album, artist, year. For example, title "Song",
                // album "Hits", artist "Band" and year "1999" give "Song (Hits, Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description +=  album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.hasUri()) {
                    description = description.length() > 0
                            ? description + " "
                            : description;
                    description += item.uri;
                }
            } else {
                // no title - use the uri instead
                String uri = item.uri;
                // With no title, an empty uri leaves the description empty.
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // An empty description stays empty, so callers fall back to the screen's title.
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * Dispatches by view id. Play, pause and stop need a connected service and do nothing without
     * one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            AudioService service = audioService;
            if (id == R.id.play) {
                if (service != null) {
                    // Hands over the local playlist, then plays from its current index, or from 0
                    // without a playlist, with the current player type.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.belvotor.lagublackpinklengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvotor.lagublackpinklengkap.extra.PLAYER_TYPE", playerType.ordinal());
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio482495");
                }

            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);  // tell service to pause
                }

            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);  // tell service to stop
                }

            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local selection moves back and the list is redrawn.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
                    startService(intent);  // tell service to go to the previous track
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Same split for next: either the service advances, or the local playlist advances
                // with AdvanceType.MANUAL.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);  // tell service to go to the next track
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator. Before the menu
     * exists, the request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred start, so a menu built later stays collapsed.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * View references found lazily by their setters; onStop nulls seekBar and titleText so they
     * are looked up again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;

    /**
     * Shows the idle state when no service is connected or it holds another playlist: seeking
     * disabled, Play shown, both times at 0:00 and the no_track title. Otherwise it enables
     * seeking and sets the maximum to the track duration. It replaces the title only when no title
     * view is cached, no status text exists, or the status is the placeholder. A -1 position or
     * duration shows as 0:00, and progressUpdater starts while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleText == null || statusText == null
                        || statusText.equals(this.getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {   // getPosition() can return -1
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {   // getDuration() can return -1
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The first update comes one second later; progressUpdater keeps rescheduling
                    // itself while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. A user drag seeks the service only while it
            // plays this playlist, but the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Takes the service instance from the binder, refreshes the controls, and starts blinking if
     * the service is paused on this playlist. If the service already has a non-empty playlist that
     * isSameAs the local one, its object replaces the local one in the field and the adapter. If
     * the service has no playlist or an empty one, it receives the local one, and a different
     * non-empty playlist is left alone. A pending auto play, or a pending sync at track 0, then
     * runs once, and the mode icons are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /* Called when the connection with the service is established. */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // use the service's playlist object if it's the same playlist
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // the service has no playlist yet - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlaylistSync = false;
                } else if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps the old instance until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Makes "audio_cache.dat" the selected cache. When another non-empty file name is loaded, that
     * cache is registered and saved before switching; with an empty name or no cache loaded, the
     * main file is just selected. If "Audio482495_cache.dat" exists and is not current,
     * AudioCacheLoader is started on it with MERGE_AND_DELETE set. A first sync follows.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        /* Called when the connection with the AudioCacheService is established. */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cache != null) {
                    // if another cache is loaded, save it and switch to the main cache
                    if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null
                                || cacheService.currentFile.length() <= 0) {
                            cacheService.selectFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentFile, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.selectFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    // no loaded data - just load the main cache
                    cacheService.selectFile("audio_cache.dat", false);
                }
            }

            if ("Audio482495_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(cacheService, "Audio482495_cache.dat")
                    && !"Audio482495_cache.dat".equals(cacheService.currentFile)) {
                // merge this activity's cache into the main cache
                Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
                loaderIntent.putExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FILENAME", "Audio482495_cache.dat");
                loaderIntent.putExtra(
                        "com.belvotor.lagublackpinklengkap.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loaderIntent);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingCacheTask is dropped together with the connection.
            pendingCacheTask = null;
        }
    };

    /** Runs a CacheSyncTask over the playlist once the cache service is connected. */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // Cancelling lets the old task leave its loop at the next isCancelled check, and a
            // cancelled AsyncTask runs onCancelled instead of onPostExecute, so it causes no
            // redraw.
            if (playlistSyncTask != null) {
                playlistSyncTask.cancel(true);
            }
            playlistSyncTask = new CacheSyncTask();
            playlistSyncTask.activity = this;
            playlistSyncTask.execute();
        }
    }

    /**
     * Toggled on each blink tick, so the current time text is hidden and shown in turn while
     * playback is paused.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time label, then reschedules itself one
     * second later while the service reports playing. A missing service, a seekBar nulled by
     * onStop, or a paused or stopped service ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {   // getPosition() can return -1
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    // ProgressBar clamps the -1 to its minimum, and the label shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /* Starts or stops the blinking of the current position text. */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.tick, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Needs the time view to have been found; the view ends visible whatever the blink phase was.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Runs on CacheSyncTask's worker thread. It needs a bound cache service and a non-empty name,
     * and checks whether the file at getFilePath exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /* Hands the given playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over directly. Otherwise the local
        // field is compared with the service's playlist: the same object, or matching name, ids,
        // source, folder, modes, load mode, items and shuffled items, counts as equal, and the
        // current index is kept. If they differ, a service playlist that is not isSameAs the new
        // one makes this method return without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean equal = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.areEqual(servicePlaylist.name, current.name)
                                || !ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.areEqual(servicePlaylist.source, current.source)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.label, current.label)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted when the item at it is the service's
                    // current item. Otherwise the current item is searched by equals, then by
                    // case-insensitive uri: a service track "A.MP3" finds a new item "a.mp3" at k
                    // = 4, making the index 4. Only a valid index is applied.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to load the saved JSON file with the given max age in milliseconds; the
     * reply reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.action.LOAD",
                null, this, Audio482495_PlaylistManager.class);
        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME", "Audio482495_playlist.json");
        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is registered with the manager before
     * the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.action.SAVE",
                null, this, Audio482495_PlaylistManager.class);
        intent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME", "Audio482495_playlist.json");
        // register the playlist to be saved
        Audio482495_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only when the caller says the track is playing and the service holds this
     * playlist; otherwise Play is shown. When both buttons exist, exactly one of them is visible.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                // if this is the current playlist and track is playing, show Pause
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // if not the current playlist or not playing, show Play
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The off state uses accentColor and the shuffle drawable. SHUFFLE only changes the tint to
     * toolbarColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * placeholder comparisons stay current.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * OFF uses the plain repeat icon in accentColor, and ONE_TRACK the single-repeat icon in
     * toolbarColor. In ALL_TRACKS the second setColorFilter replaces the first, so toolbarColor is
     * the tint shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * AudioServiceReceiver is a custom BroadcastReceiver listening for playback state changes.
     **/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED updates the
         * controls for each state and redraws the list, and POSITION_CHANGED moves the seek bar
         * and time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // broadcasts only apply to the playing playlist
                return;
            }

            if ("com.belvotor.lagublackpinklengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belvotor.lagublackpinklengkap.extra.STATE");
                // The STATE extra must name a PlaybackState constant: a missing extra makes
                // valueOf throw NullPointerException, and an unknown name throws
                // IllegalArgumentException. States without a case here lead only to the list
                // redraw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped blanks a real title but leaves the no_track placeholder in place.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayPauseVisibility(false);
                        startBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belvotor.lagublackpinklengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {   // play position changed
                    // A missing extra gives position 0.
                    int position = intent.getIntExtra("com.belvotor.lagublackpinklengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }

            } else if ("com.belvotor.lagublackpinklengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belvotor.lagublackpinklengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. While the service is stopped, a real title
                // is replaced by an empty string rather than the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.belvotor.lagublackpinklengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // not handled

            } else if ("com.belvotor.lagublackpinklengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.belvotor.lagublackpinklengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * AudioCacheServiceReceiver is a custom BroadcastReceiver listening for service state changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each LOADED broadcast re-runs the sync, so item statuses match the newly loaded
            // cache map.
            startCacheSync();
        }
    }

    /**
     * PlaylistManagerReceiver is a custom BroadcastReceiver listening for playlist manager
     * results: load, save, expand, and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, sync it
         * to the service, refresh the list and icons, and hand it to the service when it was
         * active. LOADED also saves it back, refreshes the controls and restarts blinking when
         * paused. NOT_LOADED falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's playlist
                // with the old local one; a service without a playlist also counts as active.
                boolean isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio482495_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActivePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio482495_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the progress even when the manager returned no playlist.
                stopRefreshing();

            } else if ("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateValue = intent.getStringExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only an expansion
                    // error stops the refresh progress.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateValue);
                    switch (state) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a worker thread and reads the activity's playlist, services and storage state. It
     * reconciles each item's cache status and returns true when anything changed, so onPostExecute
     * can redraw once. startCacheSync sets activity before calling execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        Audio482495 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refreshView = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // local files can only be used if external storage is available
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since cached files only need to be read here.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads resume only over Wi-Fi.
                boolean wifiAvailable = NetworkUtils.isWifiConnected(activity);
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is the service's only when the service plays this playlist;
                    // otherwise AudioItem.empty() is used.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem li = activity.playlist.getItem(i);
                        if (li == null) continue;
                        String uri = li.uri;
                        // Uris are compared after AudioItem.normalizeUri, without regard to case.
                        boolean currentItemMatched = currentItem != null
                                && li.uri != null
                                && currentItem.uri != null
                                && AudioItem.normalizeUri(li.uri)
                                .equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentItem.uri));
                        // update the cache status of pinned and downloaded entries that are no longer valid
                        if (activity.audioCacheService.isItemTracked(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone, or whose storage is unavailable,
                            // is unpinned. A downloaded, unpinned entry is flagged again when its
                            // file exists and reset to NONE when not; either way the list is
                            // marked for redraw.
                            if (cacheItem.pinned) {
                                if (!storageAvailable
                                        || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // not available - turn off the 'pin'
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    refreshView = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageAvailable
                                        && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheStatus.NONE);
                                }
                                refreshView = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status; // cache item might have changed above
                            // Over Wi-Fi, a QUEUED downloadable, non-live item starts downloading.
                            // An entry still marked PLAYING or STREAMING that is not the service's
                            // current item becomes STOPPED.
                            if (wifiAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                if (li.isDownloadable() && !li.track.isLive()) {
                                    activity.audioCacheService.downloadFile(li.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!samePlaylist || !currentItemMatched)) {
                                activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheStatus.STOPPED);
                                refreshView = true;
                            }
                        }
                        // mark the service's current item as streaming, playing or paused
                        if (samePlaylist && currentItemMatched) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                            }
                            refreshView = true;
                        }
                    }
                } else {
                    // no audio service - only validate pinned and downloaded entries
                    int count = activity.playlist.size();
                    // Without a service, only storage is checked. A pinned entry with its file
                    // present, or an unpinned entry that is not DOWNLOADED, is skipped. A pinned
                    // entry without its file is unpinned, and a downloaded one is flagged or reset
                    // to NONE. Each change marks the list for redraw.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem li = activity.playlist.getItem(i);
                        if (li == null) continue;
                        String uri = li.uri;
                        if (activity.audioCacheService.isItemTracked(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (storageAvailable
                                        && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                // not available - turn off the 'pin'
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable
                                        && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            refreshView = true;
                        }
                    }
                }
            }
            return refreshView;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a task that was not cancelled and changed something, and only while
            // the recycler view exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
