/*
 * Runs the launcher screen Audio574599, and for tags two of its subclasses, under Robolectric with
 * an AppHost in the system's place. Each test starts the screen with start(), acts through rows,
 * buttons, the toolbar menu and row context menus, then calls host.run so the intents the screen
 * started reach their services, and checks views, AudioService, toasts, broadcasts and started
 * activities. Media durations, tags and read errors are registered per DataSource, and streams'
 * status pages come from a local HttpServer. tearDown stops any server, resets DataSource and
 * drops the shared LocalBroadcastManager.
 */
package com.mivorio.dev781143.app1014554;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev781143.app1014554.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen's jobs, done as a user does them: taps, long presses, menus, rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio574599Test {

    /**
     * Prefix of the playlist manager's actions; managerActions keeps only the entries of
     * host.actions that start with it.
     */
    private static final String MANAGER = "com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.action.";

    private AppHost host;
    private ActivityController<Audio574599> controller;
    /**
     * Set only by serveStatusPage; null in tests that need no server, which tearDown checks.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
        AppHost.close();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        Audio574599 screen = start();

        // The four rows of the expanded playlist; nothing has played yet, so both times read 0:00.
        assertEquals(Arrays.asList("Track one", "Track two", "Live stream", "Track three"), rowTitles(screen));
        assertEquals("No track selected", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        // On a first start the manager is asked to LOAD and then to EXPAND, and the result is
        // written to the app's files.
        assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), managerActions());
        assertTrue(host.app.getFileStreamPath("Audio574599_playlist.json").exists());

        // The old screen is destroyed and its pending intents delivered before actions are
        // cleared, so only the second start's actions are checked.
        controller.pause().stop().destroy();
        host.run();
        host.actions.clear();
        screen = start();

        assertEquals(4, rowTitles(screen).size());
        assertEquals(MANAGER + "LOAD", managerActions().get(0));
        // With the saved file there, LOAD suffices and no EXPAND follows.
        assertFalse(managerActions().contains(MANAGER + "EXPAND"));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowPausePreviousNextAndStop() throws Exception {
        // TimeFormatter's m:ss shows 75000 ms as 1:15 and 3000 ms as 0:03.
        addMedia("Audio574599/track_1.wav", 75000);
        addMedia("Audio574599/track_2.wav", 3000);
        Audio574599 screen = start();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        // Tapping row 0 starts Track one; host.run delivers the service intents the tap started.
        rows.getChildAt(0).performClick();
        host.run();
        assertEquals("Track one", text(screen, R.id.track_title));
        assertEquals("1:15", text(screen, R.id.time_total));
        assertEquals(75000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(rows.getChildAt(0).isActivated());
        // 2100 ms of main-looper time: 2100 / 1000 = 2 whole seconds gives 0:02, and the seek bar
        // is within 200 of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 200);

        // Paused, the time blinks: hidden at once, shown half a second later.
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next moves to row 1 and marks that row activated; Previous goes back to row 0.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Track two", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertTrue(rows.getChildAt(1).isActivated());
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Track one", text(screen, R.id.track_title));

        // Stop from the toolbar menu resets the current time and the seek bar to zero; Play then
        // starts Track one again.
        menu(screen).performIdentifierAction(R.id.stop, 0);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track one", text(screen, R.id.track_title));
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatRowsTrackFromItsStart() throws Exception {
        addMedia("Audio574599/track_1.wav", 75000);
        addMedia("Audio574599/track_2.wav", 3000);
        // The stream gets a duration so that Next from Track two, which lands on the Live stream
        // row, can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8000/live"),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Audio574599 screen = start();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.getChildAt(0).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        screen.findViewById(R.id.pause).performClick();
        host.run();

        // Row 1 is tapped while Track one is paused at about two seconds.
        rows.getChildAt(1).performClick();
        host.run();

        assertEquals("Track two", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
        // 0:00 shows Track two starts from its beginning rather than at the paused position.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("Track two", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Live stream", host.audioService.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatCycleShowTheirToastsAndAreKeptAcrossStarts() throws Exception {
        Audio574599 screen = start();

        // Repeat cycles off, single, all and back to off, and shuffle toggles; each click shows
        // its toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Shuffle on and repeat single, set from the menu, are kept through the screen's
        // destruction.
        menu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu(screen).performIdentifierAction(R.id.repeat_mode_single, 0);
        controller.pause().stop().destroy();
        host.run();
        screen = start();

        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_single).isChecked());
        // From repeat single the next click goes to repeat all, so the restored mode drives the
        // cycle.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheContextMenuAndTheMenuSendsTheTrackAsText() throws Exception {
        Audio574599 screen = start();

        // Row 2 is the live stream; its share text is the title and the stream's URL.
        chooseFromContextMenu(screen, 2, "Share");
        Intent share = shadowOf(host.app).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Live stream http://127.0.0.1:8000/live",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing is playing, so the menu's share names the app.
        menu(screen).performIdentifierAction(R.id.share, 0);
        share = shadowOf(host.app).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Audio", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheCopyAsDefault() throws Exception {
        // External storage is mounted for the copy, MediaProvider answers the media authority, and
        // the write-settings app op is refused, so the screen first sends the user to Settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        List<String> broadcasts = listen(SetRingtoneService.BROADCAST_RINGTONE_SET);
        Audio574599 screen = start();

        // Chooses the entry and confirms the dialog it opens.
        chooseFromContextMenu(screen, 0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        // The user allows it in Settings and comes back; then the app asks for storage.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Settings' result reaches the screen, which then requests storage; the grant is given and
        // its result, 0 for granted, is delivered by hand.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{0});
        host.run();

        // The asset is copied under its file name into the public Ringtones directory, byte for
        // byte.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "track_1.wav");
        try (InputStream asset = host.app.getAssets().open("Audio574599/track_1.wav")) {
            assertArrayEquals(readAll(asset), Files.readAllBytes(copy.toPath()));
        }
        // The copy is inserted as a ringtone; MediaProvider gives the first insert id 1, and that
        // uri becomes the default ringtone.
        assertEquals(copy.getAbsolutePath(), MediaProvider.inserted.get(0).getAsString("_data"));
        assertEquals(Boolean.TRUE, MediaProvider.inserted.get(0).getAsBoolean("is_ringtone"));
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE).toString());
        // One BROADCAST_RINGTONE_SET for the one ringtone set.
        assertEquals(1, broadcasts.size());

        // A live stream is refused.
        chooseFromContextMenu(screen, 2, "Set as alarm sound");
        assertEquals("A live stream can't be set as your alarm sound", ShadowToast.getTextOfLatestToast());
        // The refusal is a toast alone; no service is started.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void setRingtoneServiceReportsAnErrorWhenTheTrackCannotBeCopied() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> broadcasts = listen(SetRingtoneService.BROADCAST_ERROR);

        // The intent goes to SetRingtoneService directly, naming a file the asset folder lacks, so
        // the copy fails.
        host.deliver(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem("missing.wav", "Missing", "", "", "", "", AudioItem.TrackType.LOCAL))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio574599")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        host.run();

        // One error broadcast, and the default notification sound stays unset.
        assertEquals(1, broadcasts.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoOfALocalTrackShowsItsTitleAndDescriptionAndComesBackAfterRotation() throws Exception {
        Audio574599 screen = start();

        chooseFromContextMenu(screen, 0, "Track info");
        View info = waitForTrackInfo();

        assertEquals("Track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A twentieth of a second of silence",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // A local track has no status-page section.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        Dialog before = ShadowDialog.getLatestDialog();
        // recreate() destroys and rebuilds the screen as a rotation does; host.run then delivers
        // the new screen's binds.
        controller.recreate();
        host.run();
        screen = controller.get();
        // Android shows a saved managed dialog again on the new screen; Robolectric does not, so
        // the host's step is done here. The dialog's text comes from the screen's saved state.
        screen.showDialog(2);
        info = waitForTrackInfo();

        // A new dialog object with the same title and description, while the action bar and track
        // title are back to the screen's defaults.
        assertFalse(ShadowDialog.getLatestDialog() == before);
        assertEquals("Track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A twentieth of a second of silence",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle());
        assertEquals("No track selected", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPageAndCancellingStopsTheFetch() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        AtomicInteger arrived = new AtomicInteger();
        AtomicInteger requests = new AtomicInteger();
        // After Html.fromHtml and split(",", 7) the body gives 12 current listeners, status 1,
        // peak 40, max 100, 10 unique, 128 kbps and, whole with its comma, the title Night, Song.
        AtomicReference<String> page = new AtomicReference<>("<html><body>12,1,40,100,10,128,Night, Song</body></html>");
        // arrived counts requests that reached the handler, requests those answered, and answer
        // holds every response until it is counted down.
        String stream = serveStatusPage(page, arrived, answer, requests);
        // A one-track playlist with the stream as row 0, saved under the file name the screen
        // loads.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Audio574599.class.getName(), "Radio")
                .expandItems(new String[]{stream}, new String[]{"Live radio"},
                        new String[]{"On the air."}, new String[]{"stream"}).build())
                .save(host.app, "Audio574599_playlist.json");
        Audio574599 screen = start();

        chooseFromContextMenu(screen, 0, "Track info");
        // The fetch is now waiting on the server, so the progress dialog is showing.
        waitFor(() -> arrived.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog is cancelled before the server answers; after the answer and a 300
        // ms pause for the task to end, the latest dialog is still the progress one, so no info
        // dialog opened.
        progress.cancel();
        answer.countDown();
        waitFor(() -> requests.get() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        // This request is answered at once, since answer is already counted down.
        chooseFromContextMenu(screen, 0, "Track info");
        View info = waitForTrackInfo();
        // The track's title, a blank line, then the song's title from the page.
        assertEquals("Live radio\n\nNight, Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Each line comes from fields of the page: status, current and unique listeners, peak,
        // maximum and bitrate.
        assertEquals("Stream is online\nListeners: 12 (10 unique)\nPeak listeners: 40\n"
                        + "Maximum listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());

        // A status page that is not there leaves only the track's own title and description.
        // (Robolectric prepares a managed dialog only when it creates it, so a new screen shows it.)
        ShadowDialog.getLatestDialog().dismiss();
        controller.pause().stop().destroy();
        screen = start();
        // The server now answers 404, so the task reports ERROR_UNREACHABLE with empty
        // information.
        page.set(null);
        chooseFromContextMenu(screen, 0, "Track info");
        info = waitForTrackInfo();
        assertEquals("Live radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("On the air.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aStatusPageThatFailsIsRememberedSoTheStreamIsNotAskedAgain() throws Exception {
        AtomicReference<String> page = new AtomicReference<>(null);
        AtomicInteger requests = new AtomicInteger();
        // A latch already at zero: every request is answered at once, here with 404.
        String stream = serveStatusPage(page, new AtomicInteger(), new CountDownLatch(0), requests);
        // Two rows on the same server; the query is dropped when the status page's address is
        // built, so both reach /7.html.
        savePlaylist(new String[]{stream, stream + "?b"}, new String[]{"stream", "stream"});
        Audio574599 screen = start();

        chooseFromContextMenu(screen, 0, "Track info");
        // After the failed fetch the dialog's positive button, android.R.id.button1, is clicked,
        // and the screen holds the stream's URL as its last failure.
        waitForTrackInfo().getRootView().findViewById(android.R.id.button1).performClick();
        assertEquals(stream, screen.lastFailedStreamUrl);
        chooseFromContextMenu(screen, 0, "Track info");
        // Asking again for the same stream shows the dialog without a second request.
        assertTrue(waitForTrackInfo().isShown());
        assertEquals(1, requests.get());

        // A page that answers but is no status page counts as bad too.
        page.set("<html>Not here</html>");
        // Closes the dialog still open from the second ask; row 1's fetch then reads a page that
        // splits into fewer than six fields, which counts as ERROR_UNREADABLE.
        waitForTrackInfo().getRootView().findViewById(android.R.id.button1).performClick();
        chooseFromContextMenu(screen, 1, "Track info");
        waitForTrackInfo();
        // The second URL is now the remembered failure, after one more request.
        assertEquals(stream + "?b", screen.lastFailedStreamUrl);
        assertEquals(2, requests.get());
    }

    @Test
    public void aTracksTagsFillTheArtistAlbumAndYearRowsOnEachScreen() throws Exception {
        // Tags are keyed by the asset's DataSource, so they apply wherever the asset is opened.
        DataSource track = assetSource("Audio574599/track_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silence");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // Each screen class shows the same asset as row 0; its dialog and screen are closed before
        // the next one starts.
        for (Class<? extends Audio574599> screenClass : Arrays.asList(Audio574599.class, Audio574597.class, Audio574602.class)) {
            chooseFromContextMenu(start(screenClass), 0, "Track info");
            View info = waitForTrackInfo();

            assertEquals("The Quiet", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("Silence", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void tagsThatCannotBeReadShowTheTitleAndAFailedFetchItsToast() throws Exception {
        // Reading row 0's tags throws, and so does reading the remote track on port 9, keyed with
        // an empty header map.
        ShadowMediaMetadataRetriever.addException(assetSource("Audio574599/track_1.wav"),
                new IllegalArgumentException("not audio"));
        String remote = "http://127.0.0.1:9/track.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()),
                new IllegalArgumentException("unreachable"));
        savePlaylist(new String[]{"Audio574599/track_1.wav", remote}, new String[]{"local", "remote"});
        Audio574599 screen = start();

        chooseFromContextMenu(screen, 0, "Track info");
        View info = waitForTrackInfo();
        // The dialog falls back on the playlist's own title and description, with no artist row.
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("About track 1", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        chooseFromContextMenu(screen, 1, "Track info");
        // The remote track's failed read gives the unable_to_get_track_info toast; waitFor polls
        // until it shows.
        waitFor(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A stream's status page (/7.html): the page, or 404 when it is null, sent once answer is
     * counted down. Returns the stream's address.
     */
    private String serveStatusPage(AtomicReference<String> page, AtomicInteger arrived, CountDownLatch answer,
                                   AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, which the returned stream address carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            arrived.incrementAndGet();
            try {
                // Waits at most 10 seconds, then answers anyway.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the wait cleared.
                Thread.currentThread().interrupt();
            }
            byte[] body = (page.get() != null) ? page.get().getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders((page.get() != null) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted after the exchange is closed, so a test waiting on requests sees a finished
            // response.
            requests.incrementAndGet();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Titles and descriptions are numbered from 1: "Track 1", "About track 1", and so on.
     */
    private void savePlaylist(String[] files, String[] types) throws Exception {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int index = 0; index < files.length; ++index) {
            titles[index] = "Track " + (index + 1);
            descriptions[index] = "About track " + (index + 1);
        }
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Audio574599.class.getName(), "Tracks")
                .expandItems(files, titles, descriptions, types).build())
                .save(host.app, "Audio574599_playlist.json");
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerUntilItIsExpanded() throws Exception {
        Audio574599 screen = start();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        host.actions.clear();

        menu(screen).performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view is expanded while the expansion is pending.
        assertTrue(refresh.isActionViewExpanded());

        host.run();
        // Delivering the intents sends EXPAND first; once expanded, the spinner collapses and the
        // four rows are back.
        assertEquals(MANAGER + "EXPAND", host.actions.get(0));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rowTitles(screen).size());
    }

    /**
     * Stands in for the system's MediaStore, which Robolectric does not have.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the test can read what the screen inserted; onCreate clears it for each new
         * provider.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The new row's id is the count of inserts, 1 for the first.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void addMedia(String asset, int duration) throws Exception {
        ShadowMediaPlayer.addMediaInfo(assetSource(asset), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * An asset's media is known by its place in the APK, as each open gives a new descriptor.
     */
    private DataSource assetSource(String asset) throws Exception {
        // The transform is set before toDataSource builds the key, and the descriptor is closed
        // once the key is made.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        try (AssetFileDescriptor file = host.app.getAssets().openFd(asset)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    private Audio574599 start() throws Exception {
        return start(Audio574599.class);
    }

    @SuppressWarnings("unchecked")
    private Audio574599 start(Class<? extends Audio574599> screen) throws Exception {
        // setup() creates, starts and resumes the screen; the double cast fits a subclass's
        // controller to the field's type.
        controller = (ActivityController<Audio574599>) (ActivityController<?>) Robolectric.buildActivity(screen).setup();
        host.run();
        return controller.get();
    }

    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (String action : host.actions) {
            // Intents without an action are skipped.
            if ((action != null) && action.startsWith(MANAGER)) {
                actions.add(action);
            }
        }
        return actions;
    }

    private static List<String> rowTitles(Audio574599 screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows the RecyclerView holds as children are read.
        for (int index = 0; index < rows.getChildCount(); ++index) {
            titles.add(((TextView) rows.getChildAt(index).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Menu menu(Audio574599 screen) {
        // The menu lives on the Toolbar with id action_bar.
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    /**
     * A long press on the row, then a tap on the context menu's entry.
     */
    private void chooseFromContextMenu(Audio574599 screen, int row, String entry) throws Exception {
        // Adds a host.run, so the services the chosen entry started get their intents.
        AppHost.chooseFromContextMenu(screen, row, entry);
        host.run();
    }

    private View waitForTrackInfo() throws Exception {
        // Waits until the latest dialog has a title_text view and is showing; tests reach the
        // dialog's buttons from the returned scroll view through getRootView.
        waitFor(() -> (ShadowDialog.getLatestDialog() != null)
                && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private List<String> listen(String action) {
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is added so broadcasts carrying that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        return in.readAllBytes();
    }
}
