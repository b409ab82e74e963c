package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control bar buttons through onClick and as the playlist
 * adapter's item-click and context-menu listener, so row taps and long presses come back here
 * carrying a playlist position.
 */
public class Audio213148 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Context menu action codes. onCreateItemContextMenu stores one of these as each menu item's
     * group id and the row position as its item id; onContextItemSelected switches on the group id
     * and reads the position back from the item id, so these values must stay distinct from one
     * another.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_ENQUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_WHEN_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SEEK_TO_BEGINNING = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_PROGRESS is what starts a metadata fetch, because the fetch is launched from
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Sound slots for the ringtone flow. Each is used both as the permissionType kept in
     * pendingPermissionType and as the request code of the storage permission request, so
     * onRequestPermissionsResult can map the code back to the RingtoneManager type it has to set.
     */
    static final int STORAGE_PERMISSIONS_RINGTONE = 1;
    static final int STORAGE_PERMISSIONS_NOTIFICATION = 2;
    static final int STORAGE_PERMISSIONS_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it
     * before resuming the pending ringtone action. It differs from the three storage codes, so the
     * two result paths stay apart.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    private static boolean analyticsEnabled = true;
    /**
     * Static, so one helper object serves every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static AndromoActivity.Helper sharedHelper = new AndromoActivity.Helper();

    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether service text may
     * replace the current title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * first connection, so every control path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true from the bindService result in onStart and again in onServiceConnected; cleared on
     * disconnect and in onStop so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop; it reads the
     * activity's fields from its background thread.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog shows,
     * re-applied after layout in onPrepareDialog, and reset to 0 whenever fresh info arrives.
     */
    int trackInfoScrollY;

    /**
     * Fields shown by the track info dialog. Metadata callbacks and trackInfo fill them before the
     * dialog is shown, they survive recreation through the saved state, and onPrepareDialog hides
     * any section whose field is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched behind the progress dialog. Non-null means a fetch is
     * still wanted: it is saved across recreation so the restored progress dialog can start the
     * fetch again, and it is cleared once info is shown or the fetch is cancelled.
     */
    AudioItem pendingAudioItem;

    /**
     * Metadata task now running, if any. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    BackgroundTask activeTask;

    /**
     * A stream uri equal to this value skips the network fetch in onPrepareDialog and shows the
     * track with empty stream info. It is kept in the saved state; volatile, so a write from one
     * thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * True when a saved playlist exists for this screen. It gates the load or expand in onRestart
     * and the save in onStop, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and a bound service, onServiceConnected
     * or refreshPlaylistAdapter, plays track 0 and clears the flag. onCreate sets it false.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    /**
     * Set in onCreate; saveListPosition reads the first visible row from it and
     * restoreListPosition scrolls it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, held so its action view can be expanded as a progress
     * indicator. Null before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made while refreshMenuItem was still null;
     * onCreateOptionsMenu honours it once the item exists. It is kept across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. Set when a saved playlist exists, since
     * refreshing means re-expanding that playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It is replaced whole when the playlist manager reports a load or
     * an expansion, and after onServiceConnected it can be the very object the service plays.
     */
    private Playlist playlist;

    private CacheController cacheServiceConnectionHolder;

    // this is the seekbar in the audio controls at the bottom
    private SeekBar seekBar;
    // this shows the time in the audio controls at the bottom
    private TextView currentTimeView;
    /**
     * Looked up on first use by setTotalTimeText; currentTimeView above follows the same lazy
     * pattern and is also the label the blinker toggles.
     */
    private TextView totalTimeView;

    /**
     * Found lazily by setTrackTitle. playTrackAt and onStop set it to null, which both forces a
     * fresh lookup and lets refreshPlaybackUi overwrite the title with the service's now-playing
     * text.
     */
    private TextView trackTitleView;

    /**
     * setPlayPauseVisibility shows one of these two buttons and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet read; onCreate loads it once, and the share fallbacks use it to get the app
     * name.
     */
    int appId = -1;

    /**
     * Which sound slot and which row a ringtone request is for, carried across the permission
     * dialogs and the system settings screen. -1 means nothing pending, and every outcome of those
     * flows sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so a new message replaces the text of the one already showing instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private int toolbarThemeColor = -536870913;
    private int toolbarIconColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, which keeps a second bind from starting
     * while the first is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The first four are checked both when the context menu is built and again when an entry is
     * chosen; shareActionEnabled decides whether share stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blinking time label, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so it posts to the activity's own thread; the metadata
     * callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a bound service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
     * service already holds, then plays any pending autoplay track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the reference held by the binder; audioService is still
            // null-checked below after this lookup.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Done before the playlist reconciliation, so the bar first shows the service's
            // current state.
            refreshPlaybackUi();

            // A paused track on this playlist is signalled by blinking the current time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                // A non-empty list in the service means playback may already be under way. If it
                // is the same list, the screen adopts the service's instance so both share current
                // index and state; if it is a different list, the service keeps it untouched. Only
                // an empty or missing service list gets this screen's playlist pushed.
                if (runningPlaylist != null && runningPlaylist.size() != 0) {
                    if (playlist.isSameAs(runningPlaylist)) {
                        playlist = runningPlaylist;

                        // Both branches reset nextTrackIndex and turn autoplay off, so the service
                        // waits for an explicit play.
                        audioService.nextTrackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(runningPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An intent-requested track wins over playFirstPending, and both are cleared so a
                // later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);

                    playFirstPending = false;
                }
            }

            // The indicators read the stored preferences first, so they show the stored modes even
            // when the service's list differs.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it points the service at this screen's cache
     * file, starts a merge of the per-screen cache file when one is wanted, and launches
     * CacheStatusTask.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            String fileName = "audio_cache.dat";

            if (fileName.length() > 0) {
                // When the service already holds a cache under another name, that cache is
                // registered and saved under its own name before switching, with false passed to
                // switchCurrent; if the old name is null or empty, the switch is made with true
                // instead. With no cache loaded the switch is made directly with false.
                if (audioCacheService.currentCache != null) {
                    if (!fileName.equals(audioCacheService.currentFileName)) {
                        String parentCacheFileName = audioCacheService.currentFileName;

                        if (parentCacheFileName == null || parentCacheFileName.length() <= 0) {
                            audioCacheService.switchCurrent(fileName, true);
                        } else {
                            AudioCacheService.registerMap(parentCacheFileName, audioCacheService.currentCache);

                            audioCacheService.saveCache(parentCacheFileName);
                            audioCacheService.switchCurrent(fileName, false);
                        }
                    }
                } else {
                    audioCacheService.switchCurrent(fileName, false);
                }
            }

            String loadFileName = "Audio213148_cache.dat";

            // The loader is started only when that file is not marked as not found and is not the
            // current cache; the intent asks it to merge the file and then delete it.
            if (loadFileName.length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, loadFileName)
                    && !loadFileName.equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.FILENAME", loadFileName);
                intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // activity must be assigned before execute, because doInBackground reads everything
            // through it. Starting the task here, after the switch, lets it work on this screen's
            // cache file.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio213148.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceConnectionHolder = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; startProgressBlink
     * schedules it and hideLoadingIndicator resets the label to visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the time label. The
     * loop ends on the first run that finds no service, no seek bar, which onStop causes by
     * dropping it, or no playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                // -1 means the service has no position; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio213148_activity_title);

        // Inflates the control bar in the stub's place. NO_ID keeps the id the inflated layout
        // declares instead of giving it the stub's id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, the same lazy lookup
        // setPlayPauseVisibility uses.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked, so the layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Set when a track info or progress dialog is coming back, which changes the playlist max
        // age passed further down.
        boolean restoreShowingTrackInfoDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreShowingTrackInfoDialog = showingTrackInfo;
            // The key "LastBadHtml" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBadHtml");

            // A saved item means a fetch was in progress; when the framework restores the progress
            // dialog, onPrepareDialog sees this item and starts the fetch again.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoreShowingTrackInfoDialog = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is shown straight away, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-menu state is restored here, before onCreateOptionsMenu reads it.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read on every creation, recreation included, and defaults to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // Skipped while the playlist manager is already loading or expanding; that run reports
        // back through PlaylistManagerReceiver.
        if (!Audio213148_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            // A saved playlist is loaded through the playlist manager; otherwise the list is built
            // right here from resources.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                // While a track info or progress dialog is being restored, 0 is passed as the max
                // age instead of one day.
                if (showingTrackInfo || restoreShowingTrackInfoDialog) {
                    maxAge = 0;
                } else {
                    // A saved playlist older than one day is not reused.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAge);
            } else {
                // Builds the playlist synchronously from four string arrays read index by index:
                // file, title, description and media type of one track. With three entries in each
                // array, three AudioItems are added in array order.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.fileName = "Audio213148/playlist_0";
                playlistExpander.status = Playlist.PlaylistExpander.Status.EXPANDING;

                Resources resources = getResources();

                String[] files = resources.getStringArray(R.array.Audio213148_track_files);
                String[] titles = resources.getStringArray(R.array.Audio213148_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio213148_track_descriptions);
                String[] typeNames = resources.getStringArray(R.array.Audio213148_track_types);

                playlistExpander.items = null;
                playlistExpander.status = Playlist.PlaylistExpander.Status.EXPANDING;

                expand:
                {
                    // All four arrays must be non-null and of equal length; otherwise items stays
                    // null and the playlist is built with no items, yet still stamped and marked
                    // DONE.
                    if (files != null && titles != null && descriptions != null && typeNames != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == typeNames.length) {
                        playlistExpander.items = new ArrayList<>(files.length);

                        int count = files.length;
                        for (int i = 0; i < count; i++) {
                            if (playlistExpander.status == Playlist.PlaylistExpander.Status.CANCELLED) {
                                // a cancelled expansion is left without timestamp and DONE state
                                break expand;
                            }

                            String file = files[i];
                            // valueOf throws IllegalArgumentException unless the type string is
                            // exactly a MediaType constant name.
                            AudioItem.MediaType type = AudioItem.MediaType.valueOf(typeNames[i]);

                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.file = file;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            AudioItem item = builder.build();

                            playlistExpander.items.add(item);
                        }
                    }

                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.status = Playlist.PlaylistExpander.Status.DONE;
                }

                // playlist is still null at this point, so getShuffleMode and getRepeatMode return
                // the stored values or their defaults.
                playlistExpander.source = Playlist.Source.AUTOMATIC;
                playlistExpander.order = getShuffleMode();
                playlistExpander.repeat = getRepeatMode();
                playlistExpander.ownerClass = getClass().getName();

                // If the service is not bound yet, refreshPlaylistAdapter only fills the list and
                // any autoplay waits for onServiceConnected.
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Another load or expansion is running. On a fresh start only the flags are set, and
            // refresh progress is shown if it is an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio213148_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdHelper.showAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Colours the control bar. A swatchColor of -1 takes the theme colour from the toolbar_theme
     * attribute; any other value is used as it is. The icon colour for the shuffle and repeat
     * indicators is then derived from the theme style and that colour; when the attribute resolves
     * to 0 it simply equals the theme colour, which only a non -1 swatchColor changes. Play,
     * pause, prev, next and the text views take the theme colour.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getSwatchColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            toolbarThemeColor = swatchColor;
        }

        toolbarIconColor = toolbarThemeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarThemeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarThemeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarThemeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarThemeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch, and the background keeps its colour. The title colour goes to
        // applyToolbarColors, where -1 again falls back to the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change made elsewhere applies when the screen comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with PLAYER_TYPE 0 unless a bind is done or already in flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent intent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.START", null, this, AudioCacheService.class);

            // The bind result is stored directly, so a failed bind leaves the flag false and the
            // next onStart tries again.
            cacheServiceBound = bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, keeping register and unregister paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet this shows the idle state; onServiceConnected
        // refreshes again once it is.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stopped: the manager's status decides whether to re-expand or to reload
        // the saved list with a one-day age limit. Other statuses do nothing here.
        if (playlistExpandable) {
            AdHelper.refreshAd();

            PlaylistStatus status = Audio213148_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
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

        // The scroll position is saved on every pause and read back by restoreListPosition
        // whenever the adapter is refreshed.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdHelper.showAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since that run
        // writes the file itself.
        if (playlistExpandable && !Audio213148_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel lets doInBackground stop at its next isCancelled check and keeps onPostExecute
        // from touching the list.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbindService runs after a bind, also one still pending when the activity stops.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);

            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping seekBar ends the progressUpdater loop on its next run; refreshPlaybackUi finds
        // both views again later.
        trackTitleView = null;
        seekBar = null;

        // Collapses refresh progress and clears any deferred request for it.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished metadata fetch and forgets the pending item and service, so
        // nothing is carried past destruction.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBadHtml", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog shows; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist in the background. It first hands the
     * manager an item-less playlist carrying this screen's file name, modes and owner class, then
     * sends the resource ids of the four track arrays and asks it to save the result. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();

        Intent intent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.action.EXPAND", null, context, Audio213148_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio213148/playlist_0";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeat = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // Set before startService, which only queues the EXPAND intent, so the seed is in place
        // when the manager handles it.
        Audio213148_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213148_track_files);
        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213148_track_titles);
        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213148_track_descriptions);
        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213148_track_types);
        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.FILENAME", "Audio213148_playlist.json");
        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows refresh progress now, or defers it until the menu exists; PLAYLIST_EXPANDED or
        // ERROR_EXPANDING hides it.
        showRefreshItem();
    }

    /**
     * Puts playlist into the list, creating the adapter on first use and swapping the list
     * afterwards, then restores the saved scroll position. When the service is bound it also
     * consumes a pending autoplay request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Precedence is preparing OR (paused AND a different list); only then is the track
                // started. autoPlayTrack is cleared either way. Example: autoPlayTrack 2 and the
                // service paused on another list, so track 2 plays.
                if (audioService.isPreparing()
                        || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (playFirstPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isPreparing()
                            || audioService.isPaused() && !sameList) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
            }

            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 when a holder has no position.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts the track at position in the service. The playlist's current index moves first, and
     * the item is fetched through the adapter, so adapter position and playlist index must match.
     * Nothing is sent when the item or the service is missing; otherwise the playlist is handed
     * over and a play intent carries the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.nextTrackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TRACK_INDEX", position);

            startService(intent);

            // Nulling the view makes the next refreshPlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the bar; when bound, it is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * One preferences file holds REPEAT_MODE and PLAYLIST_MODE; setRepeatMode and setShuffleMode
     * write it and the mode getters read it first.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, then stores it with
     * commit, which writes before returning. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeat(repeatMode);
        }

        if (playlist != null) {
            playlist.repeat = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies an order mode to the local playlist and to the service's running list, updates the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.OrderMode orderMode, String message) {
        boolean orderApplied = false;

        if (playlist != null) {
            playlist.order = orderMode;

            // The local list is reordered in place and the adapter notified, since rows move.
            if (orderMode == Playlist.OrderMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.unshuffle();
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        Playlist runningPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (runningPlaylist != null) {
            runningPlaylist.order = orderMode;

            // For SHUFFLE the running list takes a copy of the local originalItems when it is
            // empty or has the same size; otherwise it shuffles itself. Example: 10 local original
            // items and 10 running items, so the copy is taken and no shuffle runs; 8 running
            // items, so runningPlaylist.shuffle() runs. For SEQUENTIAL only its order field
            // changes here.
            if (orderMode == Playlist.OrderMode.SHUFFLE) {
                if (playlist != null && playlist.originalItems != null) {
                    if (runningPlaylist.items == null || runningPlaylist.items.size() == 0
                            || playlist.originalItems.size() == runningPlaylist.items.size()) {
                        runningPlaylist.originalItems = new ArrayList<>(playlist.originalItems);
                        orderApplied = true;
                    }
                }

                if (!orderApplied) {
                    runningPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(orderMode);

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first. loadSavedRepeatMode returns null only when the
     * preferences object is null, so with preferences present the stored name, or OFF, is used and
     * the playlist and service values are not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeat;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order of sources as getRepeatMode: the stored PLAYLIST_MODE, or SEQUENTIAL when nothing
     * is stored.
     */
    private Playlist.OrderMode getShuffleMode() {
        Playlist.OrderMode orderMode = loadSavedShuffleMode();

        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.order;
            } else if (audioService != null) {
                orderMode = audioService.getOrderMode();
            } else {
                orderMode = Playlist.OrderMode.SEQUENTIAL;
            }
        }

        return orderMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name; the shuffle loader below has the same rule for OrderMode.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.OrderMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPlaylistPreferences();
        return preferences != null ? Playlist.OrderMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.OrderMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own preferences file, separate from the mode file; the
        // index defaults to 0, the top of the list.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and -1, when no row is fully visible, is
            // stored as 0. The playlist's playback state and current index go into the same file.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced to show as a toolbar action with its icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                // The submenu checkmarks follow the effective modes, so the menu agrees with the
                // indicators.
                int menuItemId = getShuffleMode() == Playlist.OrderMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                int menuItemId;

                switch (getRepeatMode()) {
                    case OFF:
                    // Unknown values fall through to the off item.
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as handled; branches that set it false, and unknown ids, pass the item on to the
        // base class.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The position is saved before the rebuild so restoreListPosition can return to it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                // With a current track in the service: its now-playing text, unless it equals the
                // no_track string, wrapped in listening_to, then a space and the item's uri if it
                // has one. Otherwise the playlist's current item goes through buildShareText. If
                // the result is still empty, listening_to with the app name is used.
                String shareMessage = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareMessage = buildShareText(playlist.currentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // isSameAs decides whether the service is playing this screen's list; most receivers and
        // the prev and next buttons depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions add nothing, so no menu shows.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry's item id is the row position, read back in onContextItemSelected.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, as reported by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;

        // The row position travels as the item id and the action as the group id.
        int position = menuItem.getItemId();

        if (position != -1) {
            int action = menuItem.getGroupId();

            switch (action) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // First step of the ringtone flow: without WRITE_SETTINGS the user is sent
                        // to the system screen, and onActivityResult resumes with
                        // handleContextAction; the storage permission is checked inside
                        // handleContextAction.
                        if (canWriteSettings()) {
                            handleContextAction(STORAGE_PERMISSIONS_RINGTONE, position);
                        } else {
                            requestWriteSettingsThenSet(STORAGE_PERMISSIONS_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleContextAction(STORAGE_PERMISSIONS_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsThenSet(STORAGE_PERMISSIONS_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleContextAction(STORAGE_PERMISSIONS_ALARM, position);
                        } else {
                            requestWriteSettingsThenSet(STORAGE_PERMISSIONS_ALARM, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);

                        if (pendingItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingAudioItem to pick and start the fetch.
                            pendingAudioItem = pendingItem;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareContextEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // buildShareText wraps title, details and uri; the app-name text
                                // is used if it comes back empty.
                                String shareMessage = buildShareText(item);

                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        // Only downloadable, non-stream items qualify.
                        if (item != null && item.isDownloadable() && !item.type.isStream()) {
                            // A PendingIntent is built that will start AudioService's PLAY for
                            // this row once the file is cached. It carries the playlist owner
                            // class, the manager action prefix, the title when non-empty, and a
                            // second PendingIntent that makes the manager load the saved playlist
                            // json. Separate request codes from IdGenerator keep the two
                            // PendingIntents from being matched as one.
                            int requestCode = IdGenerator.nextRequestCode();

                            String title = item.title;

                            Intent startIntent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PLAYER_TYPE", 0);

                            startIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PLAYLIST_ID", playlist.ownerClass);

                            startIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio213148_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio213148_PlaylistManager.createLoadIntent(this, "Audio213148_playlist.json");
                            int loadRequestCode = IdGenerator.nextRequestCode();

                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);

                            startIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent reaches it through
                            // startService.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_ENQUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.type.isStream()) {
                            // Queued without autoplay, with the same bound-or-intent choice as the
                            // download above.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.FROM_URI", item.uri);
                                intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Needs the bound cache service, as the cache state is read from it. Only a
                    // QUEUED or DOWNLOADING uri gets a CANCEL intent to FileDownloader, with a
                    // timestamp and the current cache file name.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status state = audioCacheService.currentCache.getState(uri);

                                if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.FROM_URI", uri);
                                    intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY:
                    playTrackAt(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PLAY_WHEN_CACHED:
                    playTrackAt(position);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and seek act only when the service plays this list and the
                        // row is playable.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                        if (playing) {
                            audioService.nextTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                        if (playing) {
                            audioService.nextTrackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_SEEK_TO_BEGINNING:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
                        boolean changed = false;

                        // On the playing list the service seeks to 0 and the cache's stored
                        // position for that uri is reset; otherwise only the stored position is
                        // reset. Either way the list is redrawn.
                        if (playing) {
                            audioService.nextTrackIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seek(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUriAt(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUriAt(position);
                            audioCacheService.setPlaybackPosition(uri, 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Deletes the cached download through the bound service or, when not
                            // bound, a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item.uri);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
            }
        }

        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Second step of the ringtone flow, the storage permission. With it granted the sound is set
     * at once and the pending values cleared. If a rationale is due, a dialog explains and its OK
     * button requests the permission; otherwise the request goes out directly. Both requests use
     * the slot code as request code, so onRequestPermissionsResult knows which sound to set.
     */
    private void handleContextAction(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (permissionType) {
                case STORAGE_PERMISSIONS_RINGTONE:
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSIONS_NOTIFICATION:
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSIONS_ALARM:
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String rationale = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads pendingPermissionType at click time, so it must still hold the
                            // slot stored above.
                            ActivityCompat.requestPermissions(Audio213148.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            };

            showPermissionDialog(rationale, positiveListener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by which; cancelListener covers a
     * cancelled dialog such as a back press.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the request code back to its RingtoneManager type and sets the sound for
     * pendingTrackIndex only when the first result is granted; an empty grantResults, as for an
     * interrupted request, sets nothing. The pending values are cleared for every code, including
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSIONS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case STORAGE_PERMISSIONS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case STORAGE_PERMISSIONS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used when WRITE_SETTINGS is missing: explain, then open the system screen for this package.
     * The pending slot and row stay set until onActivityResult and are cleared if the user
     * declines or cancels.
     */
    private void requestWriteSettingsThenSet(int permissionType, final int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        String rationale = this.getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in this uri must equal this app's package name.
                        intent.setData(Uri.parse("package:com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(rationale, positiveListener, cancelListener);
    }

    /**
     * Before API 23 WRITE_SETTINGS needs no runtime grant, so true is returned; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows fetched stream info. pendingAudioItem and activeTask are cleared at once, so
     * cancelling the progress dialog afterwards does nothing, and the dialog swap is posted to the
     * handler so it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        activeTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and
                    // trackInfo fills the fields onPrepareDialog reads.
                    removeDialog(DIALOG_PROGRESS);

                    trackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is inflated each time the dialog is created and kept in trackInfoView
                // for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder trackInfoDialogBuilder = new android.app.AlertDialog.Builder(this);
                trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = trackInfoDialogBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag means a saved state no longer counts the
                                // dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, and removeDialog drops the managed dialog so it is
                // not restored later. When no task is running, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingAudioItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or, for the progress dialog, starts the fetch that matches the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while showingTrackInfo is set. Each of artist, album, year,
            // shoutcast and description shows its heading, line and text when the field is
            // non-empty and hides all three otherwise; an empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted runnable so it runs after the
                        // text has been laid out; it is restored only when there is a description.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Three fetch paths: streams use MetadataFetchTask unless the uri equals lastBadHtml,
            // assets open a file descriptor for AssetMetadataTask, other items use
            // FileMetadataTask. Each stores its task in activeTask so the dialog's cancel can stop
            // it.
            final AudioItem pendingItem = pendingAudioItem;

            if (pendingItem != null) {
                if (pendingItem.type.isStream()) {
                    String uri = pendingItem.uri;

                    if (isNewTrackInfo(uri)) {
                        MetadataFetchTask.MetadataFetchCallback callback = new MetadataFetchTask.MetadataFetchCallback() {
                            @Override
                            public void onMetadataFetched(String uri, StreamInfo streamInfo) {
                                showTrackInfo(pendingItem, streamInfo);
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        activeTask = task;

                        task.execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.none());
                    }
                } else {
                    MetadataTaskCallback callback = new MetadataTaskCallback() {
                        @Override
                        public void onMetadataFetched(String uri, String title, String artist, String album, String year, String description) {
                            // A null title or description from the file falls back to the playlist
                            // item's own text; artist, album and year are taken as returned, and
                            // the shoutcast section is left empty.
                            trackTitle = title != null ? title : pendingItem.title;
                            trackArtist = artist;
                            trackAlbum = album;
                            trackYear = year;
                            trackShoutcast = "";
                            trackDescription = description != null ? description : pendingItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            removeDialog(DIALOG_PROGRESS);
                            showDialog(DIALOG_TRACK_INFO);

                            activeTask = null;
                            pendingAudioItem = null;
                        }
                    };

                    if (pendingItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        activeTask = task;

                        try {
                            String assetFile = pendingItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetFile = playlistFolder + "/" + assetFile;
                            }

                            AssetFileDescriptor metadataFileDescriptor = getAssets().openFd(assetFile);

                            task.execute(metadataFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            activeTask = null;
                            pendingAudioItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackTitle = pendingItem.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = pendingItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        removeDialog(DIALOG_PROGRESS);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);

                        activeTask = task;

                        task.execute(pendingItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch; the removal is posted so it runs
                // after the current show call returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if the permission is now granted and a request is
        // pending, continue with the storage step; otherwise the pending request is dropped. The
        // resultCode is not consulted, since canWriteSettings checks the actual state.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    handleContextAction(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when setting a ringtone, each failure with its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type; its result comes back as
     * a local broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Display name for a RingtoneManager type, used in toasts. Any other type throws; in this
     * class only the three constants are passed.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        // Read-only storage does not count here, unlike in CacheStatusTask.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats an item for sharing, always wrapped in the listening_to string. With a title: the
     * title, then whichever of album, artist and year are present in parentheses joined by commas,
     * then a space and the uri if the item has one. Example: title T, album A, no artist, year Y,
     * uri U gives "T (A, Y) U". Without a title only the uri is used, and a null item gives empty
     * inner text.
     */
    private String buildShareText(AudioItem item) {
        String shareMessage = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String titleMessage = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                titleMessage = titleMessage + " (";

                if (hasAlbum) {
                    titleMessage = titleMessage + album;

                    if (hasArtist) {
                        titleMessage = titleMessage + ", " + artist;
                    }

                    if (hasYear) {
                        titleMessage = titleMessage + ", " + year;
                    }
                } else if (hasArtist) {
                    titleMessage = titleMessage + artist;

                    if (hasYear) {
                        titleMessage = titleMessage + ", " + year;
                    }
                } else if (hasYear) {
                    titleMessage = titleMessage + year;
                }

                titleMessage = titleMessage + ")";
            }

            shareMessage = titleMessage;

            if (item.hasUri()) {
                if (shareMessage.length() > 0) {
                    shareMessage = shareMessage + " ";
                }

                shareMessage = shareMessage + item.uri;
            }
        } else {
            String titleMessage = item != null ? item.uri : "";

            if (titleMessage != null && titleMessage.length() > 0) {
                shareMessage = item.uri;
            }
        }

        return getString(R.string.listening_to, shareMessage);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; the rest dispatches on the view's id.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.nextTrackIndex = 0;

                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service when it is playing this list; otherwise only
            // the local selection moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two order modes.
            if (getShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
                setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator or, before the menu exists,
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the indicator if present and always clears any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Syncs the control bar with the service. The seek bar is looked up again on each call because
     * onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service, or while it plays another list, the bar shows the idle state:
            // disabled seek bar, play button, 0:00 times and the no_track title.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideLoadingIndicator();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when there is no
                    // cached title view, no status text, or the status reads no_track, so other
                    // text already showing is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second polling loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only on this list; the time label follows
                // the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seek(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved json, passing maxAgeMillis as its age limit; the
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.action.LOAD", null, this, Audio213148_PlaylistManager.class);
        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.FILENAME", "Audio213148_playlist.json");
        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * queued, so the service saves this object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.action.SAVE", null, this, Audio213148_PlaylistManager.class);
        intent.putExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.FILENAME", "Audio213148_playlist.json");

        Audio213148_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows pause only when playing is true and the service is playing this list; otherwise play.
     * Example: playing true but the service holds another list, so play stays visible.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential shows the plain icon in the icon colour; shuffle tints it with the theme colour
     * to mark it active.
     */
    private void updateShuffleIndicator(Playlist.OrderMode orderMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (orderMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end up in the theme
     * colour, OFF in the icon colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, creating it on first use; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the view is missing, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Resets the blinker and forces the time label visible, so a blink stopped on its hidden phase
     * does not leave it hidden.
     */
    private void hideLoadingIndicator() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file of that name in the cache
     * directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Fills the track info fields for a stream. With real StreamInfo the description follows the
     * title after a blank line and the shoutcast section lists status, current listeners, peak,
     * max and bitrate, one per line; without it only the title is used. Artist, album and year are
     * cleared and the description comes from the item.
     */
    private void trackInfo(AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.none()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.description().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + info.description();
            } else {
                trackTitle = item.title;
            }

            trackShoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void resetSeek() {
        // Puts the seek bar back to 0 and the time to 0:00, looking the bar up again if onStop
        // dropped it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Schedules the first blink tick after the blinker's interval unless it is already running;
     * the running flag keeps a second start from posting again.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            if (!progressBlinker.running) {
                progressBlinker.handler.postDelayed(progressBlinker.runnable, progressBlinker.intervalMillis);
                progressBlinker.running = true;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected in it.
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // Nothing happens without both a service and a loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();

            if (runningPlaylist != null) {
                boolean equal = true;

                // equal is true when playlist is the service's own object or matches it field by
                // field. Callers set playlist to loadedPlaylist first, so this compares the loaded
                // list with the running one.
                if (playlist != runningPlaylist) {
                    if (playlist != null) {
                        if (!ObjectUtils.equal(runningPlaylist.name, playlist.name)
                                || !ObjectUtils.equal(runningPlaylist.ownerClass, playlist.ownerClass)
                                || !ObjectUtils.equal(runningPlaylist.source, playlist.source)
                                || !ObjectUtils.equal(runningPlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(runningPlaylist.order, playlist.order)
                                || !ObjectUtils.equal(runningPlaylist.timestamp, playlist.timestamp)
                                || !ObjectUtils.equal(runningPlaylist.repeat, playlist.repeat)
                                || !ObjectUtils.equal(runningPlaylist.url, playlist.url)
                                || !ObjectUtils.equal(runningPlaylist.items, playlist.items)
                                || !ObjectUtils.equal(runningPlaylist.originalItems, playlist.originalItems)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }

                if (!equal) {
                    // A running list that is a different playlist is left alone: the method
                    // returns without handing anything over.
                    if (!runningPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The running index is kept when it is valid and points at the service's
                    // current item; otherwise an equal item is searched for in the loaded list,
                    // then an item whose uri matches ignoring case. Example: running index 3 but
                    // the current item sits at 5 in the loaded list, so 5 is selected.
                    int index = runningPlaylist.currentIndex();

                    findIndex:
                    {
                        if (index == -1 || !AudioItem.isSameItem(runningPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                findItem:
                                {
                                    if (loadedPlaylist.items != null) {
                                        int size = loadedPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(loadedPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }

                                    index = -1;
                                }

                                if (index == -1) {
                                    String uri = currentItem.uri;

                                    if (loadedPlaylist.items != null && uri != null) {
                                        int size = loadedPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(loadedPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }

                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }

                    // Nothing is selected when no match was found.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state, then replaces the service's
                // list.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.nextTrackIndex = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the effective modes from getShuffleMode and getRepeatMode.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the field,
     * takes the effective repeat and order modes, is synced with the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before playlist is replaced: true when the service has no list or the
                // same one as the old field, false without a service.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.OrderMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio213148_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // A loaded list is saved back right away; the expansion path relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    // Pushed again when the service was on the old list or had none, even if
                    // syncPlaylistWithService returned early.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Blinks the time when this list is paused in the service.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.OrderMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio213148_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeat = repeatMode;
                    playlist.order = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackIndex = 0;
                    }
                }

                // The expansion is finished, so refresh progress is collapsed even when no
                // playlist came back.
                hideRefreshItem();
            } else if (!"com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.Audio213148.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING needs work here,
                // collapsing refresh progress. valueOf throws for an unknown name.
                String statusString = intent.getStringExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts; every action is ignored while the service plays a different
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.STATE");
                intent.getIntExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and the new title and zeroes the position;
                    // Stopped zeroes it and blanks the title unless it already reads no_track;
                    // Playing does a full refresh; Paused blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }

                        setPlayPauseVisibility(true);

                        hideLoadingIndicator();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeek();
                        setPlayPauseVisibility(false);

                        hideLoadingIndicator();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        setPlayPauseVisibility(true);

                        hideLoadingIndicator();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);

                        startProgressBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so they reflect playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int position = intent.getIntExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Non-empty text arriving while the
                // service is stopped blanks the title instead, unless it already reads no_track.
                // Example: stopped, the title shows an earlier track name, new text X arrives, so
                // the title becomes empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if (!"com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri status with what is on storage and what the service
     * is playing. doInBackground reads and writes through activity from a worker thread and
     * returns whether any status changed; onPostExecute then redraws the list unless cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
        Audio213148 activity;

        @Override
        protected final void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean modified = false;

            // Needs both a playlist and a bound cache service; otherwise nothing changes. Storage
            // counts as mounted here even when read-only.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                // StorageState.isAutoDownloadEnabled decides whether QUEUED items are enqueued
                // again.
                boolean autoMode = StorageState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentAudioItem;

                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item.
                    if (sameList) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        currentAudioItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    modified = false;
                    // The loop checks isCancelled per item, so the cancel from onStop stops it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing;

                            // A row counts as playing when AudioItem.baseName of its uri equals
                            // that of the current item's uri, ignoring case.
                            if (currentAudioItem != null && item.uri != null && currentAudioItem.uri != null) {
                                playing = AudioItem.baseName(item.uri).equalsIgnoreCase(AudioItem.baseName(currentAudioItem.uri));
                            } else {
                                playing = false;
                            }

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Pinned items whose file is gone, or whose storage is unmounted,
                                // are marked not downloaded. Unpinned DOWNLOADED items are marked
                                // downloaded again if the file exists and reset to NONE if not;
                                // both count as a change.
                                if (cacheItem.pinned) {
                                    if (!(mounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.Status cacheItemStatus = cacheItem.status;

                                // In auto mode queued downloadable non-stream items are enqueued
                                // again; items marked PLAYING or STREAMING that are not this
                                // list's current track become STOPPED.
                                if (autoMode && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING)
                                        && (!sameList || !playing)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // when paused, and is skipped in any other state.
                            if (sameList && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                }

                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without AudioService only the file checks run: pinned items whose file is
                    // present, and unpinned items not marked DOWNLOADED, are skipped.
                    int count = activity.playlist.size();

                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (mounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (mounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
