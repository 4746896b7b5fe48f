/*
 * Runs the same tap sequence against eight AudioPlayer subclasses, each with its own expected
 * dialog fields. screens builds one row per class: the simple name for the test's display, the
 * class, then six fields for the tagged local track and six for the track with no local path. The
 * host, helpers and counter come from AudioPlayerTest, so setUp and tearDown start and stop that
 * shared server.
 */
package com.velvino.lguandrarsptioffln;

import static com.velvino.lguandrarsptioffln.AudioPlayerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each of the eight other player screens runs the track info and album art jobs through its own callbacks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherPlayerScreensTest {
    /**
     * Some screens show these file and stream URLs in the last field instead of the description.
     */
    private static final String LOCAL_URL = "file:///sdcard/Music/first_track.mp3";
    private static final String STREAM_URL = "https://example.org/audio/third_track.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The screens differ in what fills each field. The title may come from the playlist, the
        // tags, the file name or a playlist key. The fourth field may hold the genre, the year
        // 1999 or nothing. The last field may hold the description, a path, a URL or nothing.
        return Arrays.asList(
                screen(Audioplayer_1615035635_7525d3ba5e.class,
                        "First track", "Tagged artist", "Tagged album", "", "", LOCAL_URL,
                        "Third track", "", "", "", "", STREAM_URL),
                screen(Audioplayer_1615035882_c4b245ce47.class,
                        "first_track.mp3", "Tagged title", "Tagged artist", "Tagged album", "", "Description of the first track",
                        "third_track.mp3", "", "", "", "", "Description of the third track"),
                screen(Audioplayer_1615116604_9221ad1356.class,
                        "First track", "Tagged artist", "Tagged album", "1999", "", LOCAL_TRACK,
                        "Third track", "", "", "", "", ""),
                screen(Audioplayer_1615116817_9916473c72.class,
                        "First track", "Tagged artist", "Tagged album", "Tagged genre", "", LOCAL_TRACK,
                        "Third track", "", "", "", "", STREAM_URL),
                screen(Audioplayer_1615116983_8c26a0a0ef.class,
                        "First track", "Tagged artist", "Tagged album", "Tagged genre", "", "Description of the first track",
                        "Third track", "", "", "", "", "Description of the third track"),
                screen(Audioplayer_1615117175_47790c9423.class,
                        "app-playlist/0", "Tagged title", "Tagged artist", "Tagged album", "", LOCAL_TRACK,
                        "app-playlist/2", "", "", "", "", ""),
                screen(Audioplayer_1615117438_b191a1fa56.class,
                        "First track", "Tagged artist", "Tagged album", "Tagged genre", "", LOCAL_URL,
                        "Third track", "", "", "", "", STREAM_URL),
                screen(Audioplayer_1615117945_a0764b3518.class,
                        "First track", "Tagged artist", "Tagged album", "Tagged genre", "", LOCAL_TRACK,
                        "Third track", "", "", "", "", ""));
    }

    /** The six fields of dialog 2 for the tagged local track, then for the track with no local file. */
    private static Object[] screen(Class<? extends AudioPlayer> type, String... fields) {
        // Splits a list of exactly twelve fields into two halves. Fewer fields would make subList
        // throw while the parameters are built.
        return new Object[] {type.getSimpleName(), type, Arrays.asList(fields).subList(0, 6), Arrays.asList(fields).subList(6, 12)};
    }

    private final Class<? extends AudioPlayer> screen;
    private final List<String> tagged;
    private final List<String> untagged;

    /**
     * name is used only by the runner, to label each case.
     */
    public OtherPlayerScreensTest(String name, Class<? extends AudioPlayer> screen, List<String> tagged, List<String> untagged) {
        this.screen = screen;
        this.tagged = tagged;
        this.untagged = untagged;
    }

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void showsItsOwnTrackInfoAndAlbumArtFailure() throws Exception {
        AudioPlayer player = start(screen).get();
        String missing = url("/missing.png");
        // Every screen gets the URL that answers 404.
        PlaylistManager.getPlaylist().artwork = missing;

        tap(player, 0);
        assertEquals(tagged, dialogFields());
        // Tapping the local track also starts the album art download. Each screen is expected to
        // remember the failed URL and tell it in a toast.
        await(() -> missing.equals(player.failedAlbumArtUrl));
        await(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.album_art_failed, missing)));
        // The stream track and then the failing second track are tapped. The art URL has already
        // failed by then.
        tap(player, STREAM_TRACK);
        assertEquals(untagged, dialogFields());
        tap(player, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Exactly one request in all, so none of the later taps fetched the failed URL again.
        assertEquals(1, artRequests.get());
    }
}
