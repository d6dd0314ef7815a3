/*
 * Presents one playlist as a list with player controls. It keeps the list and controls in step
 * with a bound playback service, a bound cache service and a playlist-manager service. onCreate
 * either builds the playlist from resource arrays or asks the manager to load a saved copy. The
 * manager answers through PlaylistManagerReceiver, which passes the result through mergePlaylist
 * to the playback service. onStart binds both services and registers the local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them; playback broadcasts in
 * between drive the seek bar, title, play/pause buttons and blinking time label. CacheSyncTask
 * reconciles cache records off the main thread, and per-track context-menu actions encode the
 * action as the menu group and the playlist position as the item id.
 */
package com.mivorio.dev781143.app1014554;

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

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. refreshAdapter passes this activity to the PlaylistAdapter constructor in
 * all three listener/context positions, so the adapter's callbacks land in onItemClick and
 * onCreateContextMenu here.
 */
@SuppressWarnings("ALL")
public class Audio574599 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission
     * and matched in onActivityResult. It is kept apart from codes 1 to 3, which
     * setSoundWithPermission uses as storage-permission request codes, so the two result paths
     * cannot be confused.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Seed value for the ringtone, notification, alarm and share switches and for
     * shareActionVisible. Those instance fields copy it when the activity object is created, so
     * changing it affects instances created afterwards.
     */
    private static boolean defaultEnabled = true;
    /**
     * Shared helper consulted by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set in onCreate and used without null checks by several methods (refreshPlayerUi, playTrack,
     * AudioServiceReceiver, onClick), so those paths rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the label id has not been looked up yet; onCreate fills it from AppLabel and the
     * share actions use it to build the fallback share text.
     */
    int appLabelId = -1;

    /**
     * Action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It and
     * pendingItemIndex are set before a dialog or permission request and reset to -1 when the flow
     * ends or is declined, because the result arrives in a later callback that has no other way to
     * know the target.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the track waiting to be set as a sound, or -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which the activity and the service
     * share one object, including its current index.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of stacking another one.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and indicators; applyToolbarTheme recomputes it from the toolbar
     * theme or the swatch text colour.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle/repeat indicators, a blend of the toolbar theme with controlColor
     * when the theme attribute resolves, otherwise equal to controlColor.
     */
    private int dimmedColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack and onStart
     * read it to decide whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request in flight so onStart does not issue a second bindService before the
     * first connection arrives; onStop clears it together with serviceBound.
     */
    private boolean bindingService = false;
    /**
     * Context-menu switches: when false, the matching entry is left out of the menu and its
     * selection falls through in onContextItemSelected.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareActionVisible = defaultEnabled;
    /**
     * Visibility used on the next blink tick; the blink runnable flips it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Taken from the LocalBinder in onServiceConnected and cleared only in onDestroy, so after
     * onStop it can still point at a service this activity no longer binds.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cache service from its LocalBinder; many context actions use it directly when non-null and
     * fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private CacheHost cacheHost;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it (track-info
     * display, dialog removal) run on the UI thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Most recent cache reconciliation task; onStop cancels it so it stops touching the activity
     * after it leaves the screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress before the menu exists; onCreateOptionsMenu
     * starts the animation when this is true. It is saved and restored with the instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh action belongs in the options menu, set when the playlist has local
     * tracks that can be re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; cleared by the dialog's OK and cancel handlers and
     * saved across recreation so the dialog can be refilled.
     */
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTitleText. Several checks compare it with the no_track string to
     * decide whether a title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; updateTrackInfoViews and
     * onSaveInstanceState read its rows and scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, captured on save and reapplied after the
     * description row is filled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is shown; a non-null
     * value saved in the instance state makes onCreate treat the info dialog as still needed.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Live-stream URL that differsFromLastFailedUrl compares against; a match skips the network
     * fetch and shows empty stream info. Saved and restored with the instance state.
     */
    volatile String lastFailedStreamUrl;

    /**
     * True when the playlist resources include local tracks; drives saving in onStop and ad resume
     * in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready; cleared after the
     * attempt.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played by
     * whichever of onServiceConnected or refreshAdapter first has both a playlist and a service,
     * then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. It adopts or supplies the playlist, performs any
     * pending auto-play and repaints the controls once the service is known.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // The binder holds the service object; get() may yield null, which the null checks on
            // audioService below allow for.
            LocalBinder binder = (LocalBinder) service;

            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Repaints the controls before the playlist hand-off below, so the seek bar and title
            // reflect what the service is already doing.
            refreshPlayerUi();

            // A service that is paused on this same playlist resumes the blinking time label, as
            // the Paused broadcast would.
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service already has tracks: if they are the same playlist, the activity
                // takes the service's instance so the shown position matches playback. If they are
                // a different playlist, neither side is changed and that playback continues. Only
                // an empty or missing service playlist is replaced by ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startTrack = 0 and autoStart false keep the service from starting
                        // playback on its own after receiving the list; playback starts only from
                        // explicit play intents.
                        audioService.startTrack = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startTrack = 0;
                    audioService.setAutoStart(false);
                }

                // A launch-requested track wins over the first-track request. Both flags are
                // cleared afterwards so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);

                    autoPlayFirstTrack = false;
                }
            }

            // Indicators are set last, from the stored preferences, after any playlist swap above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. It selects the cache file and then runs one reconciliation
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            LocalBinder binder = (LocalBinder) service;

            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // Switches the service to "audio_cache.dat" and then merges "Audio574599_cache.dat"
            // into it; the merge comes second so it lands in the file just selected.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio574599_cache.dat");

            // A sync is started here because CacheSyncTask does nothing while cacheService is
            // null, so this is the first pass that can reconcile records.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio574599.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is left as it was; only the bound flag and cacheHost are reset.
            cacheHost = null;
        }
    };

    /**
     * Blink step for the current-time label while paused. Each tick applies blinkVisible and then
     * inverts it; starting from false, the first tick hides the label, the second shows it, and so
     * on. Ticks do nothing until currentTimeView has been looked up.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek-bar ticker. Each run copies the service position into the bar and time label and, while
     * the service is playing, schedules itself again 1000 ms later on the seek bar. The chain ends
     * when playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            String timeText;

            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            // -1 is the service's "no position" value; the label then shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                timeText = "0:00";
            }

            setCurrentTimeText(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Background pass that brings the cache service's per-track records in line with whether
     * cached files exist, whether Wi-Fi and a connection are present, and what the player is
     * doing. The activity field must be set before execute. doInBackground returns a Boolean
     * telling whether any record was changed, and onPostExecute redraws the list only in that
     * case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574599 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parms) {
            // Works on the playlist reference taken at start; the loops below read
            // activity.playlist again, so a playlist swap during the run changes what they walk.
            Playlist list = activity.playlist;
            boolean changed = false;

            if ((list != null) && (activity.cacheService != null)) {
                int index;
                int count;
                AudioItem track;
                String uri;
                CacheItem item;
                // Network state is sampled once per pass, so every track in this run is judged
                // against the same Wi-Fi and online values.
                boolean isWifiNetwork = NetworkUtil.isWifiConnected();
                boolean isConnected = NetworkUtil.isOnline();
                CacheItem.Status status;

                // With a playback service the pass also fixes playing/paused statuses; without one
                // it only reconciles kept and downloaded records.
                if (activity.audioService != null) {
                    boolean isSamePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean isSameTrack;
                    // When the service is on another playlist, currentItem is the none item, so no
                    // track here matches and every PLAYING or STREAMING record is reset below.
                    AudioItem currentItem =
                            (isSamePlaylist)
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.none();

                    count = activity.playlist.size();

                    // The loop checks isCancelled on every step so onStop can end a long pass
                    // early.
                    for (index = 0; (index < count) && !isCancelled();
                         ++index) {
                        track = activity.playlist.getItem(index);

                        if (track == null) {
                            continue;
                        }

                        uri = track.url;

                        isSameTrack = track.matchesTrack(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            item = activity.cacheService.getCacheItem(uri);

                            // Kept items count as downloaded only when on Wi-Fi and the file
                            // exists; anything else marks them not downloaded. For example, a kept
                            // track whose file is present is still marked not downloaded while the
                            // device is on mobile data.
                            if (item.keep) {
                                if (!(isWifiNetwork && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                if (isWifiNetwork && activity.isCachedFileAvailable(uri)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }

                                changed = true;
                            }

                            // The status read here comes from the item fetched before the updates
                            // above.
                            status = item.status;

                            // Queued downloads are re-submitted when online, but only for
                            // cacheable tracks that are not live streams.
                            if (isConnected &&
                                    (status == CacheItem.Status.QUEUED)) {
                                if (track.isCacheable() &&
                                        !track.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(track.url);
                                }
                            } else if (((status == CacheItem.Status.PLAYING) ||
                                    (status == CacheItem.Status.STREAMING)) &&
                                    (!isSamePlaylist || !isSameTrack)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Other states such as preparing or
                        // stopped leave the record as set above.
                        if (isSamePlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ?
                                        CacheItem.Status.STREAMING :
                                        CacheItem.Status.PLAYING;

                                activity.cacheService.setItemStatus(uri, status);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, kept and downloaded records are reconciled as in
                    // the branch above, and changed is set only when a record is actually
                    // rewritten.
                    count = activity.playlist.size();

                    for (index = 0; (index < count) && !isCancelled(); ++index) {
                        track = activity.playlist.getItem(index);

                        if (track == null) {
                            continue;
                        }

                        uri = track.url;

                        if (activity.cacheService.hasItem(uri)) {
                            item = activity.cacheService.getCacheItem(uri);

                            if (item.keep) {
                                // A kept item that is on Wi-Fi with its file present needs no
                                // change and is skipped before changed is set.
                                if (isWifiNetwork && activity.isCachedFileAvailable(uri)) {
                                    continue;
                                }

                                activity.cacheService.setItemDownloaded(uri, false);
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                if (isWifiNetwork && activity.isCachedFileAvailable(uri)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass completed uncancelled, changed something and
            // the list view still exists.
            if (!isCancelled() && (Boolean) result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the analytics event name, "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A null or empty key, or an unbound cache service, counts as not available.
     */
    private boolean isCachedFileAvailable(String key) {
        // The file check touches storage, which is why CacheSyncTask calls this from its
        // background thread.
        return (cacheService != null) && (key != null) && (key.length() > 0)
                && new File(cacheService.getCachePath(key)).exists();
    }

    /**
     * Starts the blinking of the time label used while playback is paused.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Paints both indicators from the stored modes rather than from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks the seek bar up again when needed because onStop drops the reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The play button is shown unless the service is playing and the playing list is this
     * playlist. For example, isPlaying true while the service plays another playlist still shows
     * play, and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = !(isPlaying && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(
                    (showPlay) ? View.VISIBLE : View.GONE);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(
                    (showPlay) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The label reference is cached on first use; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The total-time label reference is cached on first use; a missing view makes the call a
     * no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Repaints the whole control strip. When the service is on this playlist it enables the bar,
     * copies duration, position and title, installs the seek listener and restarts the ticker
     * while playing. Otherwise it disables and zeroes the bar, shows the no_track title, stops
     * blinking and redraws the list. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // With no track loaded the bar is enabled but reset to 0, and labels and title are
                // left untouched.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is only written when there is no title view yet, no status
                    // text, or the text is still no_track. A broadcast error message or
                    // now-playing text therefore survives a repaint.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getTitle());
                    }

                    String timeText;
                    int duration;

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();

                    // A duration of -1 means unknown and shows 0:00 in the total label.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Starts the one-second ticker chain; repeated calls while playing each post
                    // another tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every repaint.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar bar,
                                                                int value,
                                                                boolean fromUser) {
                                // Only user drags react. They seek the service only while it plays
                                // this playlist; otherwise the drag just moves the time label.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(value);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(value));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();

                // The list is redrawn so rows lose any playing/paused marks when the service is
                // not on this playlist.
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called with the fetched result, or with empty info, to show the info dialog. The pending
     * task and item are cleared first, so the progress dialog's cancel handler finds no task to
     * cancel. The display work is posted to the UI-thread handler, where it closes the progress
     * dialog (3), fills the trackInfo fields and opens the info dialog (2).
     */
    void showTrackInfo(AudioItem track, StreamInfo metadata) {
        infoTask = null;
        pendingInfoItem = null;

        final AudioItem trackFinal = track;
        final StreamInfo metadataFinal = metadata;

        if (handler != null) {
            handler.post(new Runnable() {
                String trackHeader;

                @Override
                public final void run() {
                    String metadataText = "";

                    removeDialog(3);

                    // Stream details count only when metadata is non-null and not the shared empty
                    // instance (compared by reference).
                    if ((metadataFinal != null) && (metadataFinal != StreamInfo.empty())) {
                        String nl = System.getProperty("line.separator");

                        // With a stream title the header is the track title, a blank line, then
                        // the stream title; for example "Radio" and "Song" give "Radio", empty
                        // line, "Song".
                        if (metadataFinal.title().length() > 0) {
                            trackHeader =
                                    trackFinal.title + nl + nl +
                                            metadataFinal.title();
                        } else {
                            trackHeader = trackFinal.title;
                        }

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum, then bitrate. Any non-zero online value selects the
                        // online string.
                        metadataText =
                                getString((metadataFinal.online !=
                                        0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners,
                                                metadataFinal.currentListeners, metadataFinal.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners,
                                                metadataFinal.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners,
                                                metadataFinal.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate,
                                                metadataFinal.bitrate);
                    } else {
                        trackHeader = trackFinal.title;
                    }

                    trackInfoTitle = trackHeader;
                    trackInfoShoutcast = metadataText;
                    // Artist, album and year are cleared so rows from a previously shown track do
                    // not reappear; updateTrackInfoViews hides empty rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackFinal.description;

                    // A newly shown track starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar text colour to the controls. A colour of -1 means derive it from the
     * toolbar_theme attribute; if that attribute does not resolve, controlColor keeps its previous
     * value. dimmedColor is then recomputed from controlColor. Play, pause, prev, next and the
     * time and title texts take controlColor; the two indicators take dimmedColor until
     * updateShuffleIndicator or updateRepeatIndicator repaints them.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                color = ThemeUtils.getColor(ThemeUtils.resolveTheme(this, theme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // Starts from controlColor so a missing toolbar theme leaves the indicators tinted the
        // same as active controls.
        dimmedColor = controlColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            dimmedColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, theme), controlColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView =
                (TextView) findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(controlColor);
        }

        titleTextView =
                (TextView) findViewById(R.id.time_current);

        if (titleTextView != null) {
            titleTextView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView =
                (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(dimmedColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(dimmedColor,
                    PorterDuff.Mode.SRC_IN);
        }

        titleTextView =
                (TextView) findViewById(R.id.time_total);

        if (titleTextView != null) {
            titleTextView.setTextColor(controlColor);
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so later no_track checks
     * still see it.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Package-visible wrapper around stopBlink for the helper listener classes created below.
     */
    void stopTitleBlink() {
        stopBlink();
    }

    /**
     * Package-visible reset of the info-fetch state, for the same helper classes.
     */
    void clearPendingState() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The track-info callbacks; a subclass hands out its own.
     */
    TrackInfoRequest.Listener newStreamInfoListener(AudioItem track) {
        return new Audio574599StreamInfoListener(this, track);
    }

    /**
     * Listener that receives tags for local and network tracks.
     */
    TrackMetadataListener newMetadataListener(AudioItem track) {
        return new Audio574599MetadataListener(this, track);
    }

    /**
     * Callback used when an asset's tags cannot be read, including when the asset cannot be
     * opened.
     */
    Runnable newUnreadableTagsCallback(AudioItem track) {
        return new Audio574599UnreadableTagsCallback(this, track);
    }

    /**
     * Callback used when a network tag fetch fails.
     */
    Runnable newFetchFailedCallback() {
        return new Audio574599FetchFailedCallback(this);
    }

    /**
     * Stopping also forces the label visible, so a pause that ends mid-blink does not leave the
     * time hidden. Nothing happens before the label is first looked up.
     */
    private void stopBlink() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles playlist-manager broadcasts: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loaded;
            Playlist.PlaylistMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            boolean isBoundToService = false;

            if ("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service counts as ours when
                // it has no playlist or one that is the same as the current field.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isBoundToService = true;
                } else {
                    isBoundToService = false;
                }

                // User-chosen modes from preferences override whatever the loaded playlist
                // carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager publishes its result through a static holder rather than the intent.
                loaded = Audio574599_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;

                    // mergePlaylist passes the playlist to the service when one is bound and may
                    // move the loaded list's current index to the service's track; it runs before
                    // the adapter refresh so the list shows that position.
                    mergePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    // A freshly loaded playlist is written back at once through the manager.
                    savePlaylistFile();

                    if (isBoundToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No saved copy was usable, so the playlist is rebuilt from resources; the result
                // returns as PLAYLIST_EXPANDED.
                loadPlaylistFromFile();
            } else if ("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same hand-off as PLAYLIST_LOADED but without saving (the expand request already
                // asks the manager to save) and without repainting the controls.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isBoundToService = true;
                } else {
                    isBoundToService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loaded = Audio574599_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (isBoundToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrack = 0;
                    }
                }

                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* Nothing to do */
            } else if ("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // any other string.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        // Only an expansion error ends the refresh animation; load and save errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands loaded to the playback service, keeping its current track. If the service has no
     * playlist, loaded is installed as is. If the service's list differs from the field and is not
     * the same playlist, nothing is installed and that playback continues. Otherwise the track
     * index is taken from the service's list when that index still holds the service's current
     * item, and otherwise found in loaded by item and then by URL. For example, a service item
     * found only by URL at position 5 makes loaded current at 5.
     */
    private void mergePlaylist(Playlist loaded) {
        Playlist servicePlaylist;

        if ((audioService == null) || (loaded == null)) {
            return;
        }

        servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            // The shuffle seed is reset before the lists are compared.
            Playlist.resetShuffleSeed();

            // Compared with the playlist field, which the callers have already set to loaded;
            // equal lists skip the index search but still take the service state.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(loaded)) {
                    return;
                }

                int trackIndex = servicePlaylist.getCurrentIndex();

                // -1 means the service list has no current index; a mismatch means its index no
                // longer points at what is playing. Either case falls back to searching loaded.
                if ((trackIndex == -1) ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                    AudioItem servicePlaying = audioService.getCurrentItem();

                    if (servicePlaying != null) {
                        trackIndex = loaded.indexOf(servicePlaying);

                        if (trackIndex == -1) {
                            trackIndex = loaded.indexOfUri(servicePlaying.url);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index not found in loaded (-1) is ignored, and loaded keeps its own current
                // index.
                if (loaded.isValidIndex(trackIndex)) {
                    loaded.setCurrentIndex(trackIndex);
                }
            }

            // Copies the service's playback state so loaded reports the real player state, which
            // savePreferences later stores.
            loaded.playerState =
                    audioService.getPlaybackState();
        }

        audioService.setPlaylist(loaded);
        audioService.startTrack = 0;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result. A blank playlist built with the storage key, modes and activity class name is
     * registered first so the manager knows where to put the tracks. The file, title, description
     * and type arrays travel as resource ids in the intent. The answer arrives as
     * PLAYLIST_EXPANDED.
     */
    private void loadPlaylistFromFile() {
        Intent intent = new Intent("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio574599_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.storageKey = "Audio574599/playlist_1014554_781143_574599";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.mode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio574599_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574599_track_files);
        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574599_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574599_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574599_track_types);
        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME",
                "Audio574599_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The animation is stopped again by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use. It then restores the
     * saved scroll position and carries out a pending auto-play. The scroll position comes from
     * the activity's own preferences (Activity.getPreferences), not from the named file used for
     * modes.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio574599));
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // A pending auto-play is carried out only when the service is preparing, or paused on
        // another playlist. The auto-play flags are cleared whether or not playback started, so it
        // is attempted once.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isPreparing()) ||
                        ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirstTrack = false;
            } else {
                if (autoPlayFirstTrack) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // && binds tighter than ||, so this reads isPreparing || (isPaused &&
                    // !isSamePlaylist), the same test as above.
                    if ((audioService.isPreparing()) || (audioService.isPaused()) && (!isSamePlaylist)) {
                        playTrack(0);
                    }

                    autoPlayFirstTrack = false;
                }
            }
        }
    }

    /**
     * Makes index current, pushes the playlist to the service and sends it a play intent for that
     * index. If the service is known but not bound, the same intent is used to bind, and the
     * connection callback repaints the UI. With no service reference only the playlist's current
     * index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        // The track is taken from the adapter, so without an adapter nothing is sent to the
        // service.
        AudioItem track =
                (adapter != null) ? adapter.getItem(index) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrack = 0;
                audioService.setAutoStart(false);

                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TRACK_INDEX",
                        index);

                startService(playIntent);

                // Dropping the cached title view makes the next setTitleText look it up again.
                titleView = null;

                if (!serviceBound) {
                    bindingService = true;

                    bindService(playIntent,
                            playbackConnection,
                            Context.BIND_AUTO_CREATE);

                    return;
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Runs a ringtone (1), notification (2) or alarm (3) request for the track at itemIndex once
     * external-storage write permission is held. Without permission it either shows a rationale
     * dialog or requests the permission directly; type is the request code, so
     * onRequestPermissionsResult can finish the same action. The pending fields are kept while a
     * request is outstanding and cleared after a direct run.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestType, which still holds type while
                                        // the dialog is up, as the request code.
                                        ActivityCompat.requestPermissions(Audio574599.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale abandons the
                                        // request.
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);
            return;
        }

        // Maps the action number to the RingtoneManager type for setAsSound; other values do
        // nothing.
        switch (type) {
            case 1:
                setAsSound(itemIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex,
                        RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Saves the current playlist to the JSON file through the playlist manager. The playlist must
     * be placed in the manager's static holder before the service starts, because the intent
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent =
                new Intent("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio574599_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME",
                "Audio574599_playlist.json");

        Audio574599_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reacts to playback-service broadcasts. Everything is ignored unless the service is on this
     * playlist. The extras used are the state name, the seek position, the now-playing text and
     * the error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev781143.app1014554.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold a PlaybackState name; valueOf throws otherwise.
                state = intent.getStringExtra(
                        "com.mivorio.dev781143.app1014554.extra.STATE");

                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the pause button and resets the position to 0:00 before any
                    // progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true /* playing */);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    // Stopped resets progress and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false /* playing */);

                        stopBlink();

                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing repaints the controls, which also restarts the seek-bar ticker.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true /* playing */);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the time-label blink.
                    case Paused:
                        updatePlayPauseButtons(false /* playing */);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // The cache records follow the player's new state.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio574599.this;
                cacheTask.execute();

                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev781143.app1014554.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is treated as 0.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev781143.app1014554.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev781143.app1014554.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. When the service is stopped and the title is not
                // no_track, incoming text blanks the title instead. For example, text "Song"
                // arriving while stopped with title "Old" results in "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) &&
                                    (!statusText.equals(
                                            getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }

                setTitleText(text);
            } else if ("com.mivorio.dev781143.app1014554.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev781143.app1014554.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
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
     * True only when both the service and the playlist exist and isSamePlaylist matches them.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev781143.app1014554.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev781143.app1014554.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from the
     * per-activity file used for list position and player state.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev781143.app1014554.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, which defaults to OFF when none is stored. The stored name
     * must match a RepeatMode constant, because valueOf throws otherwise. The playlist, then the
     * service, then OFF are used only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode the same way, defaulting to SEQUENTIAL and falling back to the
     * playlist, then the service, then SEQUENTIAL when no preferences object is available.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            shuffleMode =
                    Playlist.PlaylistMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.mode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with controlColor; SEQUENTIAL and any other
     * mode reset the drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's. The service's list
     * is only reshuffled when sameTracksAs reports that it differs from ours, which avoids a
     * second shuffle when both lists hold the same tracks. The mode is then shown, stored with a
     * synchronous commit, and announced when a message is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        Playlist.PlaylistMode mode = shuffleMode;

        if (playlist != null) {
            playlist.mode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.mode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean shuffle =
                        (playlist != null) ? (!serviceList.sameTracksAs(playlist)) : true;

                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted with controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the controlColor filter on the next line, so
                    // ALL_TRACKS ends tinted like ONE_TRACK.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and playlist, repaints the indicator, stores the mode
     * and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Builds the screen and decides how the playlist is obtained. It inflates the control strip,
     * wires the buttons and list, and restores dialog and menu state. It then either asks the
     * manager to load a saved playlist (when local tracks exist), builds the playlist straight
     * from resources, or, when the manager is already loading, only restores the refresh state.
     * Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574599_activity_title);

        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);

        // The control strip is inflated before the button lookups below, which need its views.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it a new one.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }

        boolean needInfo;

        // Restores the info dialog, menu and title state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            needInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needInfo;

            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // An info fetch that was still running counts as needing the dialog, so the cached
            // playlist age limit below is dropped.
            if (pendingInfoItem != null) {
                needInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needInfo = false;
        }

        intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // The manager is idle, so this activity starts the playlist work itself.
        if (!Audio574599_PlaylistManager.isLoading(this)) {
            playlistIsExpandable =
                    Playlist.hasLocalTracks(this,
                            R.array.Audio574599_track_types,
                            R.array.Audio574599_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Only reuse a cached playlist younger than a day unless track info is being restored.
                long maxAge = ((!showingTrackInfo) && (!needInfo)) ? DateUtils.DAY_IN_MILLIS : 0L;

                intent = new Intent("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio574599_PlaylistManager.class);

                intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME",
                        "Audio574599_playlist.json");

                // A fresh launch passes DAY_IN_MILLIS (86,400,000 ms) as the age limit; restoring
                // the info dialog passes 0.
                intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

                startService(intent);
            } else {
                // Without local tracks the playlist is built synchronously from the resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.storageKey = "Audio574599/playlist_1014554_781143_574599";

                expander =
                        expander.fromResources(this,
                                R.array.Audio574599_track_files,
                                R.array.Audio574599_track_titles,
                                R.array.Audio574599_track_descriptions,
                                R.array.Audio574599_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.mode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // The manager is already busy from an earlier instance; the flags are recomputed only
            // on a fresh start, since a restore already read them from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        Playlist.hasLocalTracks(this,
                                R.array.Audio574599_track_types,
                                R.array.Audio574599_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // The refresh animation is restored if an expansion is still running.
            if (Audio574599_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AppAds.load();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial theming from the toolbar theme; onToolbarSwatchReady may apply a swatch colour
        // later.
        applyToolbarTheme(-1);
    }

    /**
     * Cancels any info fetch so it does not try to show dialogs on a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AppAds.load();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keeps the share action on the toolbar when shareActionVisible is set and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is true; a refresh animation
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                menu,
                false);
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, the request continues through the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode,
                resultCode,
                data);
    }

    /**
     * Runs a per-track context action. The group id is the action and the item id is the playlist
     * position, as built in onCreateContextMenu. Actions whose switch is off or whose
     * preconditions fail fall out of the switch; handled actions return true, and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean needsAnalytics = false;
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();

        // Track info: remembers the track and opens the progress dialog, whose preparation starts
        // the fetch.
        if (type == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (type) {
            case 1:
                // Ringtone, notification and alarm first need write-settings access on Android M
                // and later, then external-storage permission; the action number is carried
                // through both steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            // The share text is built by describeTrack; the app-label fallback
                            // applies when that text is empty.
                            String text = describeTrack(audioItem);

                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppLabel.getLabel(this,
                                                appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download-and-play: builds a playback PendingIntent for this track and playlist and
            // hands it to the cache service to fire after the download. The cache service is
            // called directly when bound, otherwise started with a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    if ((track != null) &&
                            track.isCacheable() &&
                            !track.type.isLiveStream()) {
                        // Separate ids from RequestIds.next for the load and play PendingIntents
                        // keep the two intents distinct.
                        int requestId = RequestIds.next();
                        Playlist list = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.mivorio.dev781143.app1014554.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TRACK_INDEX",
                                id);
                        playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.PLAYER_TYPE",
                                0);

                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.PLAYLIST_ID",
                                    list.id);
                        }

                        playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574599_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TITLE",
                                    title);
                        }

                        // The embedded load intent lets the playback service reload this playlist
                        // from its saved file when it starts from the PendingIntent.
                        Intent loadIntent =
                                Audio574599_PlaylistManager.createLoadIntent(this,
                                        "Audio574599_playlist.json");

                        playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestIds.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestId, playIntent, 0 /* flags */);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.url,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev781143.app1014554.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI",
                                        track.url);

                                downloadIntent.putExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY",
                                        true);

                                downloadIntent.putExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        needsAnalytics = true;
                    }
                }
                break;
            // Queue download: same cacheable, non-live test as download-and-play, but without
            // autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    if ((track != null) &&
                            track.isCacheable() &&
                            !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.url);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev781143.app1014554.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI",
                                    track.url);
                            downloadIntent.putExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY",
                                    false);

                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;
            // Cancel download needs the bound cache service; without it the action falls out of
            // the switch.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(id);

                    if (track != null) {
                        cacheService.cancelDownload(track.url);

                        return true;
                    }
                }
                break;
            // Both groups start playback of the selected position.
            case 14:
            case 15:
                playTrack(id);

                needsAnalytics = true;
                break;
            case 16:
                // Pause and stop act only when the service is on this playlist and the position is
                // selectable.
                if ((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isSamePlaylist && playlist.isSelectable(id)) {
                        audioService.startTrack = 0;
                        audioService.setAutoStart(false /* autoStart */);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isSamePlaylist && playlist.isSelectable(id)) {
                        audioService.startTrack = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Restart: on this playlist the service seeks to 0 and the cached progress is zeroed;
            // on another playlist only the cached progress is zeroed. The list is then redrawn to
            // show the reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isSelectable(id)) {
                        audioService.startTrack = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;
            // Delete cached file goes to the bound cache service, or to a DELETE intent when it is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(track.url);

                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev781143.app1014554.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI",
                                    track.url);

                            startService(deleteIntent);

                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only play actions mark needsAnalytics.
        if (needsAnalytics) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Saves dialog and menu state for recreation. The info dialog's scroll offset is read from its
     * live scroll view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View contentView;

        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            contentView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the playback service (START action) unless it is bound or a bind is in flight, and
     * binds the cache service if unbound. It then registers the three local receivers; each is
     * registered only when its field is null, so a repeated onStart cannot register twice. Finally
     * it repaints the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindingService)) {
            bindingService = true;

            Intent startIntent = new Intent("com.mivorio.dev781143.app1014554.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra("com.mivorio.dev781143.app1014554.extra.PLAYER_TYPE",
                    0);

            bindService(startIntent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev781143.app1014554.AudioCache.action.START",
                            null,
                            this,
                            AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track-change and error broadcasts from the
        // playback service.
        if (audioServiceReceiver == null) {
            filter =
                    new IntentFilter("com.mivorio.dev781143.app1014554.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1014554.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1014554.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1014554.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1014554.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter =
                    new IntentFilter("com.mivorio.dev781143.app1014554.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1014554.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            filter =
                    new IntentFilter("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * pass, unbinds both services and unregisters the receivers, nulling each so onStart creates
     * them again. The seek bar and title references are dropped so they are looked up afresh, and
     * the refresh animation is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistIsExpandable) && (!Audio574599_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);

            serviceBound = false;
            bindingService = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Supplies the activity's main layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Paints the control strip with the toolbar swatch colour when one is given (-1 means none)
     * and themes the controls with the swatch text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation availability is delegated to the shared helper.
        return activityHelper.canReach(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574599_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ads resume only when the playlist is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AppAds.resume();
        }
    }

    /**
     * Saves the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in
     * startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startLater = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }

        startProgressWhenActionReady = startLater;
    }

    /**
     * Also clears the deferred request so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, with the playlist's
     * player state name and current index. A position of -1 (no fully visible row) is stored as 0.
     */
    private void savePreferences() {
        SharedPreferences prefs;
        int firstVisible;

        if (layoutManager == null) {
            return;
        }

        firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisible == -1) {
            firstVisible = 0;
        }

        prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisible);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes. Any shuffle mode
     * other than SEQUENTIAL checks the "on" item, and any repeat mode other than ALL_TRACKS or
     * ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeListItem;
        SubMenu subMenu;

        modeListItem = menu.findItem(R.id.shuffle_mode);

        if (modeListItem != null) {
            subMenu = modeListItem.getSubMenu();

            if (subMenu != null) {
                MenuItem item = subMenu.findItem(
                        (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeListItem = menu.findItem(R.id.repeat_mode);

        if (modeListItem != null) {
            subMenu = modeListItem.getSubMenu();

            if (subMenu != null) {
                int id;
                MenuItem item;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items that set handled return true here, and the rest go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.share: {
                String shareText =
                        "";

                // With a loaded track the share text is the listening_to line for the service
                // title (skipped when that title is no_track), followed by a space and the track
                // URL when it has one. Without one it falls back to describeTrack of the
                // playlist's current item.
                if ((audioService != null) && audioService.hasTrack()) {
                    String listeningTo = audioService.getTitle();

                    if ((listeningTo != null) &&
                            (listeningTo.length() > 0) && (!listeningTo.equals(getString(R.string.no_track)))) {
                        shareText =
                                getString(R.string.listening_to,
                                        listeningTo);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if ((track != null) && track.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += track.url;
                    }
                } else {
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        shareText = describeTrack(playlist.getCurrent());
                    }
                }

                // If nothing could be described, the app label is shared instead.
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to,
                                    AppLabel.getLabel(this,
                                            appLabelId));
                }

                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);

                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first so refreshAdapter can restore it after the
                // reload.
                savePreferences();
                loadPlaylistFromFile();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the track-info dialog's rows from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Nothing is filled unless the dialog is marked showing and its view has been inflated.
        if (!showingTrackInfo) {
            return;
        }

        if (trackInfoView == null) {
            return;
        }

        TextView titleText =
                (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleText != null) {
            // An empty or missing title shows the track_has_no_title text.
            titleText.setText(
                    ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
        }

        View artistHeading =
                trackInfoView.findViewById(R.id.artist_heading);

        View artistLine =
                trackInfoView.findViewById(R.id.artist_line);

        TextView artistText =
                (TextView) trackInfoView.findViewById(R.id.artist_text);

        // Each optional field shows its heading, separator and text only when the value is
        // non-empty, and hides all three otherwise.
        if ((trackInfoArtist != null) &&
                (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(trackInfoArtist);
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

        View albumHeading =
                trackInfoView.findViewById(R.id.album_heading);
        View albumLine =
                trackInfoView.findViewById(R.id.album_line);

        TextView albumText =
                (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) &&
                (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }

            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }

            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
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

        View yearHeading =
                trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);

        TextView yearText =
                (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) &&
                (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }

            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }

            if (yearText != null) {
                yearText.setText(trackInfoYear);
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

        View shoutcastHeading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine =
                trackInfoView.findViewById(R.id.shoutcast_line);

        TextView shoutcastText =
                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) &&
                (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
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

        View descriptionHeading =
                trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine =
                trackInfoView.findViewById(R.id.description_line);

        TextView descriptionText =
                (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) &&
                (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }

            // The saved scroll offset is applied in a posted runnable so it runs after the text
            // has been laid out; it is only reapplied when a description is shown.
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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

    /**
     * Runs each time a dialog is shown. Dialog 2 is filled from the trackInfo fields. Dialog 3
     * starts the fetch for pendingInfoItem: a stream task for live streams, an asset task for
     * local assets, or a network task otherwise. Each task result arrives through the listener
     * objects created by the new... factory methods.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                updateTrackInfoViews();
                break;
            case 3:
                final AudioItem track = pendingInfoItem;

                // With no track to fetch, the progress dialog is removed in a posted runnable
                // rather than while it is being prepared.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    return;
                }

                // A live stream is fetched only when its URL differs from lastFailedStreamUrl.
                // Otherwise empty info is shown.
                if (track.type.isLiveStream()) {
                    // The task is stored in infoTask so the progress dialog's cancel handler and
                    // onDestroy can cancel it.
                    if (differsFromLastFailedUrl(track.url)) {
                        pendingInfoItem = track;

                        TrackInfoRequest.Listener liveCallback = newStreamInfoListener(track);

                        StreamInfoTask streamTask = new StreamInfoTask(liveCallback);

                        infoTask = streamTask;

                        streamTask.execute(new String[]{track.url});
                        return;
                    }

                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                pendingInfoItem = track;

                TrackMetadataListener callback = newMetadataListener(track);

                if (track.isLocalAsset()) {
                    AssetInfoTask assetTask =
                            new AssetInfoTask(callback, newUnreadableTagsCallback(track));

                    infoTask = assetTask;

                    try {
                        String fileName = track.url;
                        String folderName = playlist.folder;

                        // Asset path is the playlist folder plus the file name when a folder is
                        // set, e.g. folder "sounds" and "a.mp3" give "sounds/a.mp3"; otherwise the
                        // file name alone.
                        String path = ((folderName != null) && (!"".equals(folderName)))
                                ? folderName + "/" + fileName
                                : fileName;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the title and description are shown instead
                        // of leaving the progress dialog up.
                        e.printStackTrace();

                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(newUnreadableTagsCallback(track));
                        }

                        return;
                    }
                }

                // Anything not live and not a local asset is fetched over the network, with a
                // callback for failure.
                NetworkInfoTask networkTask =
                        new NetworkInfoTask(callback, newFetchFailedCallback());

                infoTask = networkTask;

                networkTask.execute(new String[]{track.url});
                break;
            default:
                break;
        }
    }

    /**
     * A null URL counts as not differing, so a live stream without a URL gets the empty-info
     * display instead of a fetch.
     */
    private boolean differsFromLastFailedUrl(String url) {
        return (url != null) && (!url.equals(lastFailedStreamUrl));
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the listening_to share line. With a title it is the title, then artist, album and
     * year in parentheses (only those present, comma separated), then the URL when the track has
     * one. For example, title "T", artist "A", year "Y" and a URL give "T (A, Y) " followed by the
     * URL. Without a title the URL alone is used.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            if ((track.title != null) && (track.title.length() > 0)) {
                description = track.title;

                String tempArtist;
                String tempAlbum;
                String tempYear;

                tempArtist = track.artist;
                tempAlbum = track.album;
                tempYear = track.year;

                boolean hasArtist =
                        ((tempArtist != null) &&
                                (tempArtist.length() > 0));

                boolean hasAlbum =
                        ((tempAlbum != null) &&
                                (tempAlbum.length() > 0));

                boolean hasYear =
                        ((tempYear != null) &&
                                (tempYear.length() > 0));

                boolean hasOthers =
                        (hasArtist || hasAlbum || hasYear);

                if (hasOthers) {
                    description += " (";

                    if (hasArtist) {
                        description += tempArtist;

                        if (hasAlbum) {
                            description += ", " + tempAlbum;
                        }

                        if (hasYear) {
                            description += ", " + tempYear;
                        }
                    } else if (hasAlbum) {
                        description += tempAlbum;

                        if (hasYear) {
                            description += ", " + tempYear;
                        }
                    } else if (hasYear) {
                        description += tempYear;
                    }

                    description += ")";
                }

                boolean hasUrl =
                        track.hasUrl();

                if (hasUrl) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += track.url;
                }
            } else if ((track.url != null) && (track.url.length() > 0)) {
                description = track.url;
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    int position) {
        // No menu entries are added for a missing playlist or an invalid position.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track =
                playlist.getItem(position);

        // The track-info entry needs a track; without one the header falls back to the generic
        // title.
        if (track != null) {
            menu.setHeaderTitle(track.title);

            menu.add(6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // The ringtone entry is offered only on devices that report telephony.
            if (hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }

        // The download entries are offered for the tracks they can cache, as in
        // onContextItemSelected.
        if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
            menu.add(11,
                    position,
                    0,
                    R.string.audio_context_menu_download_and_play);
            menu.add(12,
                    position,
                    0,
                    R.string.audio_context_menu_queue_download);
            menu.add(13,
                    position,
                    0,
                    R.string.audio_context_menu_cancel_download);
            menu.add(19,
                    position,
                    0,
                    R.string.audio_context_menu_delete_cached_file);
        }

        // Play, pause, stop and restart are added for every valid position; onContextItemSelected
        // checks which of them apply.
        menu.add(14,
                position,
                0,
                R.string.audio_context_menu_play);
        menu.add(16,
                position,
                0,
                R.string.audio_context_menu_pause);
        menu.add(17,
                position,
                0,
                R.string.audio_context_menu_stop);
        menu.add(18,
                position,
                0,
                R.string.audio_context_menu_restart);
    }

    /**
     * Hands the track at currentIndex to SetRingtoneService with the playlist folder and
     * RingtoneManager type. This needs mounted external storage, a playlist and a valid index, and
     * refuses live streams and, without telephony, ringtones. Each refusal is reported in a toast.
     */
    private void setAsSound(int currentIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(currentIndex)) {
                    audioItem =
                            playlist.getItem(currentIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent =
                            new Intent(this,
                                    SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev781143.app1014554.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.mivorio.dev781143.app1014554.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev781143.app1014554.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install, so it is treated as
     * held.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display name for the refusal toasts; any other type
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Remembers the action and position, then asks the user to open the system write-settings
     * screen for this package. The answer comes back in onActivityResult under
     * REQUEST_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int id) {
        pendingRequestType = type;
        pendingItemIndex = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev781143.app1014554"));

                                startActivityForResult(
                                        intent,
                                        REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing drops the pending request.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Request codes 1 to 3 are the action numbers used by setSoundWithPermission; a grant runs
     * setAsSound for pendingItemIndex. The pending fields are cleared afterwards for every request
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Control strip clicks. Play sends the playlist's current index (0 without a playlist), and
     * pause and stop go straight to the service. Prev and next go to the service when it is on
     * this playlist, otherwise they move the local playlist's position and redraw the list. The
     * indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }

        int id = button.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrack = 0;

                Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                int trackIndex =
                        (playlist != null) ? playlist.getCurrentIndex() : 0;

                playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TRACK_INDEX",
                        trackIndex);

                playIntent.putExtra("com.mivorio.dev781143.app1014554.extra.PLAYER_TYPE",
                        0);

                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent =
                        new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(
                                    R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(
                                    R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds dialog 2, the track-info view (kept in trackInfoView), and dialog 3, the
     * indeterminate fetch progress. Closing dialog 2 by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);

                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info,
                                null /* root */);

                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling the progress cancels the running fetch and removes the dialog; with
                // no task stored the cancel does nothing more.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * the dialog goes to cancelCallback instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create().show();
    }
}
