/*
 * Tests PlaylistManager by feeding its service hand-built intents and catching its local
 * broadcasts. run does the work for this file and OtherPlaylistManagersTest: it registers a
 * receiver for the five result broadcasts under the first intent's prefix, builds one service
 * instance and passes each intent to it. It sends CANCEL through onStartCommand and the other
 * intents straight to onHandleIntent, then idles the main looper so the queued broadcasts arrive.
 * The smaller helpers build LOAD, SAVE and EXPAND intents and read the action or an extra of the
 * last broadcast.
 */
package com.velvino.lguandrarsptioffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PlaylistManager, the fullest of the managers, started with its own actions and extras. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The tests read every manager's extras under this one key.
     */
    static final String EXTRA = "com.velvino.lguandrarsptioffln.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * A playlist with header fields and no tracks. Expansion adds the tracks and is expected to
     * keep these fields.
     */
    static Playlist shallowPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        playlist.name = "List";
        playlist.author = "Author";
        playlist.artwork = "https://example.org/art.png";
        return playlist;
    }

    static Intent expandIntent(String prefix, String saveAs) {
        // The four resource arrays give track files, titles, descriptions and types. The tests
        // expect one track per row.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", saveAs)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveAs != null);
    }

    /** Runs each intent through one instance of the manager, then delivers its broadcasts. */
    static <T extends IntentService> T run(Class<T> manager, List<Intent> broadcasts, BroadcastReceiver receiver,
            Intent... intents) throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Swaps everything from action. on for broadcast. plus the name, so all intents in one
            // run must share the first intent's prefix.
            filter.addAction(intents[0].getAction().replaceAll("action\\..*", "broadcast." + name));
        }
        // Registered once, however often it runs.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Cleared on each run, so the assertions see only this run's broadcasts.
        broadcasts.clear();
        // One instance serves every intent, so a CANCEL sent first can affect the intents that
        // follow it.
        T service = Robolectric.buildIntentService(manager).create().get();
        for (Intent intent : intents) {
            intent.setClass(RuntimeEnvironment.getApplication(), manager);
            // CANCEL goes to onStartCommand with start id 1. The other intents bypass the worker
            // queue and run synchronously through the protected onHandleIntent, which is called by
            // reflection.
            if (intent.getAction().endsWith("CANCEL")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
        // LocalBroadcastManager delivers through the main looper, so the receiver gets the
        // broadcasts only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void run(Intent... intents) throws Exception {
        run(PlaylistManager.class, broadcasts, receiver, intents);
    }

    private Intent action(String name) {
        return new Intent(PlaylistManager.getPrefix() + "action." + name);
    }

    /**
     * maxAge, in milliseconds, decides whether a saved file counts as fresh or stale.
     */
    private Intent load(String fileName, long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Throws an index error if no broadcast was sent.
     */
    private String last(String extra) {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + extra);
    }

    private String lastAction() {
        return broadcasts.get(broadcasts.size() - 1).getAction().replace(PlaylistManager.getPrefix() + "broadcast.", "");
    }

    private void save(Playlist playlist, String fileName) throws Exception {
        // SAVE writes whatever playlist is current in the manager, so it is set first.
        PlaylistManager.setPlaylist(playlist);
        run(action("SAVE").putExtra(EXTRA + "FILENAME", fileName));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadTakesAFreshPlaylistAndReportsWhyOthersAreNotLoaded() throws Exception {
        save(shallowPlaylist(), "saved");
        PlaylistManager.setPlaylist(null);
        // A limit of 60000 ms, one minute, accepts the file that was just saved.
        run(load("saved", 60000));
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals("list", last("PLAYLIST_ID"));
        assertEquals("Author", PlaylistManager.getPlaylist().author);
        // A successful load is expected to give the manager and AudioService.loadedPlaylist the
        // same object.
        assertSame(PlaylistManager.getPlaylist(), AudioService.loadedPlaylist);

        // After 20 ms the file is older than the 10 ms limit, so the same load reports STALE.
        Thread.sleep(20);
        run(load("saved", 10));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", last("STATUS"));
        run(load("absent", 60000));
        assertEquals("NOT_FOUND", last("STATUS"));
        try (FileOutputStream out = app.openFileOutput("garbage", 0)) {
            out.write("not a playlist".getBytes());
        }
        run(load("garbage", 60000));
        assertEquals("ERROR_LOADING", last("STATUS"));
        // An empty file name gives the same ERROR_LOADING status, under the ERROR action.
        run(load("", 60000));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_LOADING", last("STATUS"));
    }

    @Test
    public void expandBuildsOneTrackPerRowAndSavesWhenAsked() throws Exception {
        Playlist shallow = shallowPlaylist();
        PlaylistManager.setPlaylist(shallow);
        // The first broadcast is the expansion and the last is the save under expanded.
        run(expandIntent(PlaylistManager.getPrefix(), "expanded"));
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().replace(PlaylistManager.getPrefix() + "broadcast.", ""));
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertSame(PlaylistManager.getPlaylist(), AudioService.expandedPlaylist);

        Playlist expanded = PlaylistManager.getPlaylist();
        assertEquals("list", expanded.id);
        assertEquals("Author", expanded.author);
        assertEquals("https://example.org/art.png", expanded.artwork);
        assertEquals(3, expanded.tracks.size());
        // Row 0 is the local track: the path is kept whole, and fileName is its last segment.
        AudioItem local = expanded.tracks.get(0);
        assertEquals("First track", local.title);
        assertEquals("Description of the first track", local.description);
        assertEquals("/sdcard/Music/first_track.mp3", local.path);
        assertEquals("first_track.mp3", local.fileName);
        assertEquals("local", local.trackType);
        AudioItem stream = expanded.tracks.get(2);
        // Row 2 has a URL and no path.
        assertNull(stream.path);
        assertEquals("https://example.org/audio/third_track.mp3", stream.url);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "expanded");
        assertEquals(3, loader.readPlaylist(app).tracks.size());

        // Expanding with no current playlist is expected to fail with ERROR_EXPANDING.
        PlaylistManager.setPlaylist(null);
        run(expandIntent(PlaylistManager.getPrefix(), null));
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", last("STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        save(shallowPlaylist(), "current");
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals("current", last("FILENAME"));
        assertTrue(app.getFileStreamPath("current").exists());
        // A null playlist is expected to give ERROR_SAVING and to create no file.
        save(null, "none");
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_SAVING", last("STATUS"));
        assertFalse(app.getFileStreamPath("none").exists());
    }

    @Test
    public void cancelDuringLoadOrExpansionKeepsTheCurrentPlaylist() throws Exception {
        save(shallowPlaylist(), "cancel");
        // An empty playlist is set as current, so the test can tell whether the cancelled load
        // replaced it.
        Playlist current = new Playlist();
        PlaylistManager.setPlaylist(current);
        // The cancel reaches the instance before the load, which is expected to end as
        // CANCELLED_LOADING.
        run(action("CANCEL"), load("cancel", 60000));
        assertEquals("CANCELLED_LOADING", last("STATUS"));
        assertSame(current, PlaylistManager.getPlaylist());

        run(action("CANCEL"), expandIntent(PlaylistManager.getPrefix(), null));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Only the cancel status is broadcast, and the stored status is left at
        // CANCELLED_EXPANDING.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.getStatus(app));
        assertSame(current, PlaylistManager.getPlaylist());
    }

    @Test
    public void staticHelpersReadTheStoredStatus() throws Exception {
        save(shallowPlaylist(), "helpers");
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
        // Each row holds the stored STATUS, then the expected isLoading, isExpanding and isSaving.
        // EXPANDING counts as all three, LOADING as loading only, SAVING as saving only, and SAVED
        // as none.
        String[][] cases = {{"LOADING", "true", "false", "false"}, {"EXPANDING", "true", "true", "true"},
                {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] status : cases) {
            // Written straight to the manager's preferences, whose name is the prefix without its
            // trailing dot.
            app.getSharedPreferences(PlaylistManager.getPrefix().replaceAll("\\.$", ""), 0).edit()
                    .putString("STATUS", status[0]).commit();
            assertEquals(Boolean.parseBoolean(status[1]), PlaylistManager.isLoading(app));
            assertEquals(Boolean.parseBoolean(status[2]), PlaylistManager.isExpanding(app));
            assertEquals(Boolean.parseBoolean(status[3]), PlaylistManager.isSaving(app));
        }

        // The load intent of the helpers accepts a playlist of any age.
        Intent intent = PlaylistManager.createLoadIntent(app, "helpers");
        // The intent carries the manager's own prefix, so run registers the receiver for its
        // broadcasts.
        assertTrue(intent.getAction().startsWith(PlaylistManager.getPrefix()));
        run(intent);
        assertEquals("PLAYLIST_LOADED", lastAction());
    }
}
