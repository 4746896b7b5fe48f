/*
 * Runs nine playlist manager classes through one sequence: load a shallow playlist from a file,
 * expand it from the app's resource arrays, and save it under another name, then cancel before an
 * expansion. Each manager answers to its own action prefix, built from the class's simple name.
 * The extras keep PlaylistManagerTest.EXTRA for every manager, and PlaylistManagerTest.run
 * collects each manager's local broadcasts into the shared list.
 */
package com.velvino.lguandrarsptioffln;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each of the other playlist managers loads, expands and saves through its own actions. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherPlaylistManagersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> type : Arrays.asList(Audioplayer_1615035365_e3299896db_PlaylistManager.class,
                Audioplayer_1615035635_7525d3ba5e_PlaylistManager.class, Audioplayer_1615035882_c4b245ce47_PlaylistManager.class,
                Audioplayer_1615116604_9221ad1356_PlaylistManager.class, Audioplayer_1615116817_9916473c72_PlaylistManager.class,
                Audioplayer_1615116983_8c26a0a0ef_PlaylistManager.class, Audioplayer_1615117175_47790c9423_PlaylistManager.class,
                Audioplayer_1615117438_b191a1fa56_PlaylistManager.class, Audioplayer_1615120358_9a355f10b9_PlaylistManager.class)) {
            managers.add(new Object[] {type.getSimpleName(), type});
        }
        return managers;
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public OtherPlaylistManagersTest(String name, Class<? extends IntentService> manager) {
        this.manager = manager;
        // For example, Audioplayer_1615035365_e3299896db_PlaylistManager gives the package name, a
        // dot, then Audioplayer_1615035365_e3299896db.PlaylistManager. with the trailing dot kept,
        // so action and broadcast names can be appended.
        this.prefix = "com.velvino.lguandrarsptioffln." + name.replace("_PlaylistManager", ".PlaylistManager.");
    }

    @After
    public void tearDown() {
        // The receiver is unregistered after each test, because LocalBroadcastManager keeps one
        // instance per application across tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadsExpandsAndSaves() throws Exception {
        // Writes the shallow playlist straight to a file named shallow, so that LOAD has something
        // to read.
        new Playlist.PlaylistLoader(PlaylistManagerTest.shallowPlaylist()).write(app, "shallow");
        // Load and expand share one service instance, and the expansion saves as deep.
        PlaylistManagerTest.run(manager, broadcasts, receiver,
                new Intent(prefix + "action.LOAD").putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "shallow"),
                PlaylistManagerTest.expandIntent(prefix, "deep"));
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix, so the check compares bare broadcast names in the order they
            // arrived.
            actions.add(intent.getAction().replace(prefix + "broadcast.", ""));
        }
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions);
        // The expansion broadcast carries the id of the shallow playlist it started from.
        assertEquals("list", broadcasts.get(1).getStringExtra(PlaylistManagerTest.EXTRA + "PLAYLIST_ID"));
        assertEquals(3, AudioService.expandedPlaylist.tracks.size());

        // Reads the saved file back, proving that the save wrote the expanded tracks and not the
        // shallow ones.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "deep");
        Playlist saved = loader.readPlaylist(app);
        assertEquals(3, saved.tracks.size());
        assertEquals("Third track", saved.tracks.get(2).title);

        // A cancel before the expansion is told once, as a cancel.
        PlaylistManagerTest.run(manager, broadcasts, receiver, new Intent(prefix + "action.CANCEL"),
                PlaylistManagerTest.expandIntent(prefix, null));
        // run clears the list before this pair, so the count excludes the broadcasts from the
        // first run.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
    }
}
