/*
 * Exercises the player screen under Robolectric. startHost prepares a local HTTP server for album
 * art, deletes the saved playlist file and registers tags for the two local tracks. start builds
 * the activity, and relay hands every service intent the activity started to a PlaylistManager
 * instance. The tests then read the track list, the status line, the track info dialog and toasts,
 * using tap and await to poll the main looper while background downloads finish. The server and
 * the request counter are static and shared with OtherPlayerScreensTest, so setUp must start a new
 * host before each test and tearDown must stop it.
 */
package com.velvino.lguandrarsptioffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen as Robolectric starts it, with PlaylistManager run for each intent it sends. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * startHost registers tags under LOCAL_TRACK, and makes any tag read of SECOND_LOCAL_TRACK
     * throw, so tapping that track gives the failure toast.
     */
    static final String LOCAL_TRACK = "/sdcard/Music/first_track.mp3";
    static final String SECOND_LOCAL_TRACK = "/sdcard/Music/second_track.mp3";
    /**
     * The list position of the third track. Expansion gives this track a URL and no path, so its
     * dialog has no tag fields.
     */
    static final int STREAM_TRACK = 2;
    private final Application app = RuntimeEnvironment.getApplication();
    static HttpServer server;
    /**
     * Counts every hit on /art.png and /missing.png, which lets the tests prove that a failed URL
     * is not fetched again.
     */
    static final AtomicInteger artRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A server on 127.0.0.1 for the album art, no saved playlist, and the tags of the local tracks. */
    static void startHost() throws Exception {
        // Encodes a 3 by 2 RGB image as PNG once per host. The album art test checks that the
        // shown bitmap has exactly these dimensions.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, and url reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            artRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.createContext("/missing.png", exchange -> {
            artRequests.incrementAndGet();
            // A length of -1 means no response body, so the client gets only the 404 status.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The counter is static and outlives each test instance, so it is reset once the new
        // server is up.
        artRequests.set(0);
        // Deleting the saved playlist makes each start expand the playlist again, instead of
        // loading a file left by an earlier test.
        RuntimeEnvironment.getApplication().deleteFile(AudioPlayer.PLAYLIST_FILE);
        ShadowMediaMetadataRetriever.addMetadata(LOCAL_TRACK, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(LOCAL_TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(LOCAL_TRACK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        ShadowMediaMetadataRetriever.addMetadata(LOCAL_TRACK, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tagged genre");
        ShadowMediaMetadataRetriever.addMetadata(LOCAL_TRACK, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The exception is keyed by DataSource, so every tag read of the second track fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SECOND_LOCAL_TRACK), new IllegalArgumentException("unreadable"));
    }

    static String url(String path) {
        // The URL is built from the port the server actually bound, which changes with every
        // startHost.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void idle() {
        // Runs the tasks already queued on the paused main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen's work on other threads while the main looper runs. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds in all. Each round idles
        // the looper so that results posted from background threads are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition never held within the time allowed.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs each PlaylistManager request that the screen started, as Android would. */
    static void relay() {
        // Idles first, so that startService calls posted by the screen have run before the queue
        // is read.
        idle();
        // Handling one intent can start more services or send broadcasts. Idling after each intent
        // delivers these before the next intent is taken, and the loop ends when no started
        // service is queued.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            // handleIntent runs the service's work synchronously on the test thread.
            Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        }
    }

    /** Starts a player screen and lets it load or expand its playlist. */
    static <T extends AudioPlayer> ActivityController<T> start(Class<T> screen) {
        // setup drives the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        relay();
        return controller;
    }

    static List<String> shownTitles(AudioPlayer player) {
        ListView list = player.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        // Reads each adapter item through toString. With no adapter set, the result is an empty
        // list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Taps a track and waits until its track info dialog or message is shown. */
    static void tap(AudioPlayer player, int position) throws InterruptedException {
        // Resets the shadows so the checks below see only the dialog and toast caused by this tap.
        ShadowDialog.reset();
        ShadowToast.reset();
        shadowOf((ListView) player.findViewById(R.id.tracks)).performItemClick(position);
        // A tap must show a progress dialog at once, before the info job ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        String failed = RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info);
        // The wait ends when another dialog has replaced the progress dialog, or when the failure
        // toast appears. On failure the progress dialog is still the latest dialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.showedToast(failed));
    }

    /** The six fields that dialog 2 shows. */
    static List<String> dialogFields() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> fields = new ArrayList<>();
        // Fixes the order of the returned fields to title, artist, album, genre, comment and
        // description, matching the expected lists in the tests.
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_description}) {
            fields.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return fields;
    }

    @Test
    public void startExpandsTheAppPlaylistThenLoadsItAndListsItsTitles() {
        // With no saved file, the screen expands the playlist from the app resources and saves it,
        // all carried out through relay.
        ActivityController<AudioPlayer> first = start(AudioPlayer.class);
        List<String> titles = shownTitles(first.get());
        // The start command of the README prints what the screen shows.
        System.out.println("AudioPlayer shows: " + titles);
        assertEquals(Arrays.asList("First track", "Second track", "Third track"), titles);
        assertEquals(app.getString(R.string.playlist_artwork), PlaylistManager.getPlaylist().artwork);
        assertTrue(app.getFileStreamPath(AudioPlayer.PLAYLIST_FILE).exists());
        // The first screen is paused and stopped before the second starts, so the test can check
        // that only the second screen reacts to the load.
        first.pause().stop();
        // Kept to prove later that the stopped screen's list adapter was not replaced.
        Object firstAdapter = ((ListView) first.get().findViewById(R.id.tracks)).getAdapter();

        // Stopped, the first screen no longer listens; a new one loads the saved playlist.
        PlaylistManager.setPlaylist(null);
        // The in-memory playlist was cleared above, so this screen must load the file written by
        // the first screen.
        ActivityController<AudioPlayer> second = start(AudioPlayer.class);
        assertEquals(titles, shownTitles(second.get()));
        assertSame(firstAdapter, ((ListView) first.get().findViewById(R.id.tracks)).getAdapter());
        // After that load, the manager's stored status is expected to be FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
    }

    @Test
    public void progressUpdaterShowsTheManagerStateEverySecondUntilStopped() {
        AudioPlayer player = start(AudioPlayer.class).get();
        TextView status = player.findViewById(R.id.status);
        String[][] states = {{"LOADING", "Loading the playlist"}, {"EXPANDING", "Expanding the playlist"},
                {"SAVING", "Saving the playlist"}, {"SAVED", ""}};
        for (String[] state : states) {
            // The preferences file is named after the manager prefix without its trailing dot.
            // Writing STATUS there copies what the manager itself stores.
            app.getSharedPreferences(PlaylistManager.getPrefix().replaceAll("\\.$", ""), 0).edit().putString("STATUS", state[0]).commit();
            // Advancing the clock by one second lets the updater's periodic task run once and read
            // the new status.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(state[1], status.getText().toString());
        }
        // After the stop, two seconds pass and the text does not change, which shows that no
        // periodic task is left.
        player.stopProgressUpdater();
        app.getSharedPreferences(PlaylistManager.getPrefix().replaceAll("\\.$", ""), 0).edit().putString("STATUS", "LOADING").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", status.getText().toString());
        // A restart reads the status at once, so a plain idle is enough, with no time advanced.
        player.restartProgressUpdater();
        idle();
        assertEquals("Loading the playlist", status.getText().toString());
    }

    @Test
    public void trackInfoComesFromTheTagsOrTheTrackOrFails() throws Exception {
        AudioPlayer player = start(AudioPlayer.class).get();
        // Clearing the artwork URL keeps album art out of this test.
        PlaylistManager.getPlaylist().artwork = null;
        tap(player, 0);
        // Title and description come from the playlist entry, and artist, album and genre come
        // from the registered tags. No tag feeds the comment field, so it stays empty; the tagged
        // title is not used.
        assertEquals(Arrays.asList("First track", "Tagged artist", "Tagged album", "Tagged genre", "", "Description of the first track"), dialogFields());
        // infoReady is expected to be true once the info dialog has replaced the progress dialog.
        assertTrue(player.infoReady);

        tap(player, STREAM_TRACK);
        assertEquals(Arrays.asList("Third track", "", "", "", "", "Description of the third track"), dialogFields());

        // Position 1 is the second local track, whose tag read throws.
        tap(player, 1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Dialog 2 does not follow.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void albumArtIsShownOrItsFailureToldAndNotFetchedAgain() throws Exception {
        ActivityController<AudioPlayer> controller = start(AudioPlayer.class);
        AudioPlayer player = controller.get();
        ImageView albumArt = player.findViewById(R.id.album_art);
        // The album art URL is taken from the current playlist, and it is read when a track is
        // tapped.
        PlaylistManager.getPlaylist().artwork = url("/art.png");
        tap(player, STREAM_TRACK);
        // The download runs off the main thread, and await keeps idling the looper until the image
        // is set.
        await(() -> albumArt.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) albumArt.getDrawable()).getBitmap();
        assertEquals(Arrays.asList(3, 2), Arrays.asList(shown.getWidth(), shown.getHeight()));

        String missing = url("/missing.png");
        PlaylistManager.getPlaylist().artwork = missing;
        tap(player, STREAM_TRACK);
        // failedAlbumArtUrl is expected to record the URL that failed, and the failure is expected
        // to be told in a toast.
        await(() -> missing.equals(player.failedAlbumArtUrl));
        await(() -> ShadowToast.showedToast(app.getString(R.string.album_art_failed, missing)));
        // This third tap uses the URL that already failed. After 100 ms the count is still 2, one
        // success and one 404, and the earlier image stays shown.
        tap(player, STREAM_TRACK);
        Thread.sleep(100);
        assertEquals(2, artRequests.get());
        assertNotNull(albumArt.getDrawable());

        // Closed while the art is still served, the screen tells nothing of the cancelled download.
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1), served = new CountDownLatch(1);
        // This handler blocks until release is counted down, so the screen can be destroyed while
        // the download is still in flight. served marks that the response has been written.
        server.createContext("/slow.png", exchange -> {
            requested.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                release.await(10, TimeUnit.SECONDS);
                // Headers are sent only after release, so the client is still waiting when the
                // screen closes.
                exchange.sendResponseHeaders(200, 3);
                out.write(new byte[3]);
            } catch (InterruptedException e) {
                // the test gave up
            }
            served.countDown();
        });
        PlaylistManager.getPlaylist().artwork = url("/slow.png");
        tap(player, STREAM_TRACK);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The screen is destroyed after the server has the request, but before it answers.
        controller.pause().stop().destroy();
        // Toasts are reset after destroy, so that only toasts caused by the late response are
        // counted.
        ShadowToast.reset();
        release.countDown();
        assertTrue(served.await(10, TimeUnit.SECONDS));
        // Joins every thread named Downloader. Anything such a thread posts is then queued before
        // the final idle.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Downloader")) thread.join();
        }
        idle();
        // No toast at all: the destroyed screen reports neither the image nor a failure.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
