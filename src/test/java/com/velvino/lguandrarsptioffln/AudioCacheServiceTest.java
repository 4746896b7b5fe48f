/*
 * Drives AudioCacheService under Robolectric against a local HTTP server with a few fixed
 * responses. setUp creates the service, registers a local receiver that records every broadcast
 * and sets a listener that records status names. Robolectric only queues started services, so
 * relay takes each started intent and handles it synchronously. The slow endpoint instead runs on
 * a thread of its own, held half-sent by two latches, so a test can watch or cancel a download in
 * progress. Each test then checks statuses, broadcasts, notifications and files on disk.
 */
package com.velvino.lguandrarsptioffln;

import static com.velvino.lguandrarsptioffln.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService as Android starts it, with its four services run for each intent it sends. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Filled with 7s in setUp; its 20000 bytes give a progress maximum to check and split evenly
     * into the slow endpoint's two halves.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * Content that differs from AUDIO, so a test can tell which file a URL was saved to.
     */
    private static final byte[] OTHER_AUDIO = {1, 2, 3};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Holds the slow endpoint after its first half; finishSlowDownload counts it down, and
     * tearDown does so again so a blocked handler never waits out its 10-second limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once the first half is flushed, so the download is surely running before a test
     * inspects or cancels it.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private Thread slowDownload;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; url reads the port back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // Declares the full length but sends half and waits, so the reported progress is above
        // zero and below the maximum while the test looks.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                halfSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // Ends in the same segment, slow.mp3, as /slow.mp3 but sends no Content-Type and answers
        // at once.
        server.createContext("/other/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, OTHER_AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(OTHER_AUDIO);
            }
        });
        // A 200 answer with an HTML content type; the failure test expects an error message
        // containing text/html.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        // A -1 length means no body; the failure test expects the message to contain 404.
        server.createContext("/missing.mp3", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // create runs only onCreate; tests reach onStartCommand through controller.withIntent when
        // they need it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all be in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_ACTION_DOWNLOADING, BROADCAST_ACTION_DOWNLOADED,
                BROADCAST_ACTION_SAVED, BROADCAST_ACTION_LOADED, BROADCAST_ACTION_ERROR,
                BROADCAST_ACTION_STATUS_CHANGE, BROADCAST_ACTION_DELETED, BROADCAST_ACTION_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Records only the name, so tests compare plain strings in order.
        service.setStatusListener((uri, status) -> statuses.add(status.name()));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the receivers of this one must go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Frees a slow handler still blocked on the latch before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads (downloads, file deletion) while the main looper runs. */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private IntentServiceController<IntentService> start(Intent intent) throws ClassNotFoundException {
        // The component's class name picks the service to build, so relay can run whichever
        // service was started without knowing its type.
        Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildIntentService(type, intent).create();
    }

    /** Runs each service that was started, in order, as Android would, until none is left. */
    private void relay() throws ClassNotFoundException {
        idle();
        // Idles after each handled intent, so work it posted runs and may start more services,
        // which the loop takes in turn until none is queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            start(intent).handleIntent();
        }
    }

    /**
     * The latest broadcast with the action since broadcasts was last cleared, or null.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) found = intent;
        }
        return found;
    }

    /**
     * setCacheFile starts services; relay runs them, and the records are then cleared so each test
     * sees only its own broadcasts and statuses.
     */
    private void useCacheFile(String name) throws ClassNotFoundException {
        service.setCacheFile(name);
        relay();
        broadcasts.clear();
        statuses.clear();
    }

    /**
     * Null once the notification has been cancelled, which the first test checks at its end.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** Starts the next started service, a download from /slow.mp3, on a thread of its own. */
    private IntentService startSlowDownload() throws InterruptedException {
        // The download intent is handled directly on a new thread rather than through relay, which
        // would block the test until the slow response ends.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        slowDownload = new Thread(() -> downloader.onHandleIntent(request));
        slowDownload.start();
        // Fails the test if the first half has not arrived within 10 seconds.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        return downloader;
    }

    /**
     * Lets the server send the rest, waits for the handler thread to end, then runs what it posted
     * to the main looper.
     */
    private void finishSlowDownload() throws InterruptedException {
        release.countDown();
        slowDownload.join();
        idle();
    }

    @Test
    public void downloadGoesQueuedDownloadingDownloadedAndSavesTheCacheFile() throws Exception {
        useCacheFile("download");
        String uri = url("/slow.mp3");
        assertTrue(service.queueDownload(uri));
        // queueDownload puts the service in the foreground with a notification before any download
        // runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        startSlowDownload();
        // The notification is updated from the download thread; a progress above zero proves bytes
        // arrived before the rest was released.
        await(() -> {
            Notification n = downloadNotification();
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification progress = downloadNotification();
        assertEquals("slow.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The maximum is the Content-Length the slow endpoint declared, 20000.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        finishSlowDownload();

        // Exactly these three statuses, in this order, with no repeats.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertEquals(uri, lastBroadcast(BROADCAST_ACTION_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
        assertEquals(service.getPath(uri), lastBroadcast(BROADCAST_ACTION_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertTrue(service.isCached(uri));
        // The finished download leads to a save of the cache file once relay runs it; the service
        // then leaves the foreground and the progress notification is gone.
        relay();
        assertEquals("download", lastBroadcast(BROADCAST_ACTION_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("download").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(downloadNotification());

        // Another URL with the same last segment gets a file of its own.
        String other = url("/other/slow.mp3");
        assertTrue(service.queueDownload(other));
        relay();
        assertTrue(service.isCached(other));
        // Both URLs end in slow.mp3, yet the paths differ and the first file keeps its 20000
        // bytes.
        assertNotEquals(service.getPath(uri), service.getPath(other));
        assertArrayEquals(OTHER_AUDIO, Files.readAllBytes(new File(service.getPath(other)).toPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    }

    @Test
    public void cachedEntryWithItsFileIsReadyWithoutDownload() throws Exception {
        useCacheFile("cached");
        String uri = url("/track.mp3");
        service.queueDownload(uri);
        relay();
        broadcasts.clear();

        // The entry is downloaded and its file is on disk, so download returns true, sets READY
        // and broadcasts ALREADY_IN_CACHE with the path without starting any service.
        assertTrue(service.download(uri, false, false, null));
        idle();
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals(service.getPath(uri), lastBroadcast(BROADCAST_ACTION_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        useCacheFile("cancel");
        String uri = url("/slow.mp3");
        service.queueDownload(uri);
        IntentService downloader = startSlowDownload();
        // Waits for DOWNLOADING so the cancel reaches a transfer already under way.
        await(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);

        service.cancel(uri);
        // cancel sends its request as a started service; passing it to onStartCommand of the
        // downloader busy on its own thread reaches that instance rather than a new one.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        finishSlowDownload();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        useCacheFile("delete");
        String uri = url("/track.mp3");
        service.queueDownload(uri);
        relay();
        String path = service.getPath(uri);

        assertTrue(service.delete(uri));
        await(() -> lastBroadcast(BROADCAST_ACTION_DELETED) != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting keeps the entry but sets it back to READY, and isCached turns false.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // A directory that is not empty cannot be deleted, even by root.
        service.queueDownload(uri);
        relay();
        // Replaces the downloaded file with a non-empty directory of the same path, so the next
        // delete must fail.
        assertTrue(new File(path).delete() && new File(path).mkdirs() && new File(path, "inside").createNewFile());
        assertTrue(service.delete(uri));
        await(() -> lastBroadcast(BROADCAST_ACTION_ERROR) != null);
        // The error message is the unable_to_delete_file string formatted with the path, and the
        // entry stays cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                lastBroadcast(BROADCAST_ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isCached(uri));

        // A deletion that ends after the service is destroyed is still recorded in its map.
        assertTrue(new File(path, "inside").delete());
        assertTrue(service.delete(uri));
        controller.destroy();
        // findCache comes from the service's static imports; it is polled because the deletion
        // finishes after destroy, off the test thread.
        await(() -> !findCache("delete").isCached(uri));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        useCacheFile("fail");
        int closedPort;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so that
        // request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each case pairs a URL with text its error message must contain; for the refused
        // connection any non-empty message passes, since every string contains the empty string.
        String[][] cases = {{url("/missing.mp3"), "404"}, {url("/page.mp3"), "text/html"},
                {"http://127.0.0.1:" + closedPort + "/track.mp3", ""}};
        for (String[] failure : cases) {
            broadcasts.clear();
            service.queueDownload(failure[0]);
            relay();
            assertEquals(CacheItem.Status.ERROR, service.getItem(failure[0]).status);
            String message = lastBroadcast(BROADCAST_ACTION_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.length() > 0 && message.contains(failure[1]));
            // A failed download leaves no file at its path.
            assertFalse(new File(service.getPath(failure[0])).exists());
        }
    }

    @Test
    public void setCacheFileSavesTheOldLoadsTheNewAndKeepsEntriesAddedMeanwhile() throws Exception {
        // Writes switch-new beforehand, so loading it has an entry to bring in.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus("saved", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app, "switch-new", saved);
        // Set before any cache file is chosen, yet found later in switch-old along with old.
        service.setStatus("before", CacheItem.Status.QUEUED);
        useCacheFile("switch-old");
        service.setStatus("old", CacheItem.Status.ERROR);

        service.setCacheFile("switch-new");
        // Set after the switch is requested but before relay runs the load; it survives the load,
        // while old from the previous file does not.
        service.setStatus("meanwhile", CacheItem.Status.QUEUED);
        relay();

        assertEquals(CacheItem.Status.ERROR, AudioCacheLoader.read(app, "switch-old").getItem("old").status);
        assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.read(app, "switch-old").getItem("before").status);
        assertEquals("switch-new", lastBroadcast(BROADCAST_ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("saved").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("meanwhile").status);
        assertFalse(service.contains("old"));
    }

    @Test
    public void saveAndLoadActionsKeepEveryField() throws Exception {
        useCacheFile("fields");
        service.setStatus("a", CacheItem.Status.ERROR);
        service.setActive("a", true);
        service.setPieceIndex("a", 3);
        service.setPieceStatus("a", 2, CacheItem.Status.DOWNLOADED);
        service.setStatus("b", CacheItem.Status.CANCELLED);
        // Reaches onStartCommand directly; the save itself runs when relay handles the service it
        // starts.
        controller.withIntent(new Intent(ACTION_SAVE_CACHE)).startCommand(0, 1);
        relay();
        assertEquals("fields", lastBroadcast(BROADCAST_ACTION_SAVED).getStringExtra(EXTRA_FILENAME));

        // Nothing changed since the save: ONLY_IF_CHANGED writes nothing; a change made while a
        // save is in flight is written.
        controller.withIntent(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
        // With nothing changed since the save, no service is started at all.
        assertNull(shadowOf(app).getNextStartedService());
        controller.withIntent(new Intent(ACTION_SAVE_CACHE)).startCommand(0, 3);
        Intent save = shadowOf(app).getNextStartedService();
        ((AudioCacheSaver) start(save).get()).onHandleIntent(save);
        Thread.sleep(2);
        service.setStatus("b", CacheItem.Status.READY);
        idle();
        controller.withIntent(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 4);
        relay();
        assertEquals(CacheItem.Status.READY, AudioCacheLoader.read(app, "fields").getItem("b").status);

        // Loading replaces the map object, and the new one keeps a's active flag, piece index and
        // piece status.
        AudioCacheMap before = findCache("fields");
        controller.withIntent(new Intent(ACTION_LOAD_CACHE)).startCommand(0, 5);
        start(shadowOf(app).getNextStartedService()).handleIntent();
        AudioCacheMap loaded = findCache("fields");
        assertNotSame(before, loaded);
        CacheItem a = loaded.getItem("a");
        assertEquals(CacheItem.Status.ERROR, a.status);
        assertTrue(a.active);
        assertEquals(3, a.pieceIndex);
        assertEquals(CacheItem.Status.DOWNLOADED, a.pieceStatus.get(2));
        assertEquals(CacheItem.Status.READY, loaded.getItem("b").status);
        // Idles before checking the broadcast, since the handled intent ran without relay's
        // idling.
        idle();
        assertEquals("fields", lastBroadcast(BROADCAST_ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(a.path, service.getItem("a").path);
    }

    @Test
    public void mergeCacheFoldsInAndDeletesTheFileAndSkipsNamesNotFound() throws Exception {
        useCacheFile("merge-from");
        service.setStatus("merged", CacheItem.Status.DOWNLOADED);
        useCacheFile("merge-into");
        service.setStatus("kept", CacheItem.Status.QUEUED);
        // useCacheFile saved merge-from when switching away from it, so the file exists before the
        // merge.
        assertTrue(app.getFileStreamPath("merge-from").exists());

        service.mergeCache("merge-from");
        relay();
        assertEquals("merge-from", lastBroadcast(BROADCAST_ACTION_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("merged").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("kept").status);
        // The merged file is deleted off the test thread, hence the polling; afterwards no map
        // named merge-from is left.
        await(() -> !app.getFileStreamPath("merge-from").exists());
        assertNull(findCache("merge-from"));
        // A second merge of a name already merged starts no service; the same holds for
        // merge-none, never saved, after its first attempt.
        service.mergeCache("merge-from");
        assertNull(shadowOf(app).getNextStartedService());

        service.mergeCache("merge-none");
        relay();
        service.mergeCache("merge-none");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        useCacheFile("other");
        String uri = url("/track.mp3");
        service.queueDownload(uri);
        // The cache file is switched before relay runs the download, so the result is recorded in
        // the file named other, not in the current map.
        service.setCacheFile("other-current");
        relay();

        CacheItem recorded = AudioCacheLoader.read(app, "other").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
        assertTrue(recorded.active);
        assertTrue(new File(recorded.path).exists());
        assertEquals(uri, lastBroadcast(BROADCAST_ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(service.contains(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientUsesTheServiceAndHearsStatusChanges() throws Exception {
        // onBind returns a ServiceBinder whose getService gives the service itself, used here
        // through the AudioCache type.
        AudioCache cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        cache.setStatus("u", CacheItem.Status.DOWNLOADING);
        cache.setActive("u", true);
        cache.setPieceIndex("u", 4);
        cache.setPieceStatus("u", 4, CacheItem.Status.DOWNLOADED);
        idle();

        // Only setStatus reaches the listener; setActive, setPieceIndex and setPieceStatus add
        // nothing to heard.
        assertEquals(Arrays.asList("u DOWNLOADING"), heard);
        Intent change = lastBroadcast(BROADCAST_ACTION_STATUS_CHANGE);
        assertEquals("u", change.getStringExtra(EXTRA_FILE));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA_STATUS));
        assertTrue(cache.contains("u") && cache.isCached("u"));
        assertFalse(cache.contains("v") || cache.isCached("v"));
        assertEquals(4, cache.getItem("u").pieceIndex);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem("u").pieceStatus.get(4));
        // An entry made only by setters has no file, so its path is empty.
        assertEquals("", cache.getPath("u"));
        assertTrue(cache.getDirectory().endsWith("AudioCache"));
        // The cache directory is AudioCache directly under the external storage root.
        assertEquals(new File(cache.getDirectory()).getParent(), Environment.getExternalStorageDirectory().getPath());
    }
}
