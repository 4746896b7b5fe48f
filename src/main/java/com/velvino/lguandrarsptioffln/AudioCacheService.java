/*
 * Keeps the map of downloaded audio files for one named cache file and runs its downloads, saves,
 * loads and merges through helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater). Clients call the public methods through the binder or send start commands.
 * The helpers report back by local broadcast to four receivers registered in onCreate. Those
 * receivers update the shared state: the current map and file name, the loading and saving names,
 * the pending URIs, the foreground count and the change and save times. They then rebroadcast the
 * outcome under this service's own actions. A static registry keyed by file name lets a map be
 * found again after the current file changes. When the last tracked download ends, the service
 * saves if anything changed and leaves the foreground.
 */
package com.velvino.lguandrarsptioffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the AudioCache for its clients. Every public call works on the map held in cache, so a
 * call made before setCacheFile goes to a map that belongs to no file name yet.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Base of the outgoing broadcast actions built further down, such as the DOWNLOADED and SAVED
     * actions.
     */
    static final String BROADCAST_ACTION_PREFIX = "com.velvino.lguandrarsptioffln.AudioCache.broadcast";
    /**
     * The four actions below are the ones onStartCommand acts on; ACTION_SET_ITEM is accepted
     * there too but does nothing.
     */
    static final String ACTION_SAVE_CACHE = "com.velvino.lguandrarsptioffln.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.velvino.lguandrarsptioffln.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD = "com.velvino.lguandrarsptioffln.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.velvino.lguandrarsptioffln.AudioCache.action.DELETE";

    /**
     * Read by ACTION_SAVE_CACHE: when true, the save happens only if hasChangedSinceSave reports a
     * change.
     */
    static final String EXTRA_ONLY_IF_CHANGED = "com.velvino.lguandrarsptioffln.extra.ONLY_IF_CHANGED";

    /**
     * Capacity given to every map this service creates: 1024.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * URIs whose download holds a slot in foregroundCount. Null stands for an empty set: each
     * removal that empties it sets it back to null, and addPending makes it again.
     */
    private Set<String> pendingFiles;

    /**
     * Set semantics drop duplicates, so adding a URI twice still needs only one removal.
     */
    private void addPending(String fromUri) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<String>();
        }
        pendingFiles.add(fromUri);
    }

    /**
     * Number of foreground slots taken and not yet released. Each finish handler decrements it,
     * and at zero or below it is reset to zero, the map is saved if changed, and the notification
     * is removed.
     */
    private int foregroundCount;

    /**
     * Every call reuses the same notification id, so there is one notification on screen however
     * many slots are held; only the count grows.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Empty until setCacheFile picks a file. While it is empty, saveIfChanged does nothing,
     * because startSave returns on an empty name.
     */
    private String currentFileName = "";

    /**
     * Outside listener; statusListener forwards each status change to it after broadcasting.
     */
    private AudioCache.StatusListener listener;

    public final void setStatusListener(AudioCache.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * A load to start once the save in flight ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR; an empty value means there is nothing to start.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the load in flight. loadCache refuses a second request for the same name, and the
     * loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only for this name. It is null
     * until onCreate sets it to empty.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSave skips a request for the same name, and the saver
     * receiver ignores results for any other name.
     */
    private String savingFileName;

    /**
     * Compared with lastSaveTime. Example: a save starts at 100, a status change comes at 150, and
     * SAVED arrives at 200. lastSaveTime becomes 100, 150 > 100, so the change still counts as
     * unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight started; changes after it are not in that save. */
    private long saveStartTime;

    /**
     * Handles AudioCacheLoader results in two modes. Merge-and-delete results come from mergeCache
     * requests; plain loads come from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String loadedFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (loadedFileName != null && loadedFileName.length() > 0) {
                    // Merge mode: the loaded file's map must already be in the static registry and
                    // must not be the current file. Otherwise nothing changes and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded cache into the current one, then drop the loaded file
                        boolean removed = false;
                        if (loadedFileName != null && loadedFileName.length() > 0 && !loadedFileName.equals(currentFileName)) {
                            AudioCacheMap merged = findCache(loadedFileName);
                            if (merged != null) {
                                if (merged != null) {
                                    merged.deleteListener = cacheListener;
                                    merged.statusListener = statusListener;
                                    // The loaded map takes in the entries of the current map and
                                    // becomes the current map. It is registered under
                                    // currentFileName, so the current name now leads to the
                                    // combined map; registerCache ignores an empty name.
                                    if (merged != cache && cache != null) {
                                        merged.mergeFrom(cache);
                                    }
                                    cache = merged;
                                    registerCache(currentFileName, cache);
                                }

                                // getFileStreamPath looks in the app's private files folder. The
                                // file is deleted on a background task, and the task's result is
                                // not used.
                                File f = getFileStreamPath(loadedFileName);
                                String cachePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    });
                                    task.execute(cachePath);
                                }

                                // Recorded so mergeCache will not ask for this file again.
                                markNotFound(AudioCacheService.this, loadedFileName);

                                if (loadedFileName != null && loadedFileName.length() > 0 && caches != null) {
                                    // Drops the old name from the registry, so findCache no longer
                                    // returns the combined map under that name.
                                    caches.remove(loadedFileName);
                                }
                                
                                removed = true;
                            }
                        }

                        if (removed) {
                            // Marks a change, so the next saveIfChanged writes the combined map to
                            // the current file.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(loadedFileName);
                        }
                    } else {
                        // Plain load: applied only if the loaded file is still current; a result
                        // for any other file is dropped here.
                        if (loadedFileName.equals(currentFileName)) {
                            // With load true, switchCache adopts the map registered under this
                            // name. When that map is a different object from the one in use, it
                            // merges in the entries gathered in memory.
                            switchCache(loadedFileName, true);
                            if (loadedFileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(loadedFileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported; a cancel for any other name is ignored.
                if (cancelledFileName != null && cancelledFileName.equals(loadingFileName)) {
                    notifyCancelled(cancelledFileName);
                    loadingFileName = "";
                }
            } else if ("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is just recorded, with no error broadcast. A missing
                // plain load is reported only when it is the load in flight.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge mode are ignored; plain-load errors are reported only for the
                // load in flight.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the save in flight. All three outcomes clear
     * savingFileName and then start any load that was put off.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguandrarsptioffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (savedFileName != null && savedFileName.equals(savingFileName)) {
                    // Moves the save mark to the start of this save, so saveIfChanged stays quiet
                    // until a change made since then.
                    lastSaveTime = saveStartTime;

                    // Repeats the result as this service's own SAVED action for clients.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, savedFileName);
                    broadcastManager.sendBroadcast(broadcast);

                    // Cleared before the put-off load starts, so a later startSave for the same
                    // name is not skipped.
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache does nothing for a name already loading, so
                        // pendingLoadFileName is cleared here as well, whatever the call did.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.velvino.lguandrarsptioffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cancelledFileName != null && cancelledFileName.equals(savingFileName)) {
                    // Unlike SAVED, this sends the generic CANCELLED broadcast, carrying the file
                    // name.
                    notifyCancelled(cancelledFileName);

                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.velvino.lguandrarsptioffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // notifyError sends no file name, so listeners cannot tell from it which save
                    // failed.
                    notifyError();

                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results. The updater is started by FileDownloaderReceiver for
     * downloads that belong to another cache file, and its results carry the URI in EXTRA_KEY, not
     * EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguandrarsptioffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay intent is sent only if the extra asks for it. A PendingIntent
                    // that was already cancelled is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending URI frees a foreground slot. A URI that is not pending still
                    // gets its DOWNLOADED broadcast, from the else branch.
                    if (isPending(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        notifyDownloaded(fromUri, toPath);

                        // Clamped at zero below, so extra releases cannot push the count negative.
                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Runs before stopForeground, so the save request goes out while the
                            // service is still in the foreground.
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.velvino.lguandrarsptioffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled updates only free the slot; no broadcast goes to clients.
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.velvino.lguandrarsptioffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same as CANCELLED: the slot is freed with no broadcast.
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }

                }
            }
        }

    }

    /**
     * Handles FileDownloader events. An event is used when it was requested for the current cache
     * file or when its URI is in the current map; the rest are ignored, except DOWNLOADED for
     * another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // true when the download was requested for the cache file in use
            boolean current = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // cache is read here without a null check. Receivers are unregistered in
                    // onDestroy before cache is set to null.
                    if (current || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // The downloader reports every started download, including ones not begun
                        // by download(), so each one is tracked as pending and holds a slot.
                        if (!isPending(fromUri))
                            startForegroundNotification(getNotificationBuilder().setContentText("").build());
                        // Added after the isPending test, so a repeated DOWNLOADING for the same
                        // URI takes one slot, not two.
                        addPending(fromUri);

                        notifyDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the entry active before setting DOWNLOADED, so an item reported as
                        // downloaded is already active.
                        cache.setActive(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the URI leaves pendingFiles, because afterwards
                        // isPending would be false. A download for the current file frees a slot
                        // even if it was never pending.
                        boolean changingForeground = current || isPending(fromUri);
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        notifyDownloaded(fromUri, toPath);

                        if (changingForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater
                    if (!current) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {

                            // Copies every extra of the downloader broadcast, including any
                            // autoplay extras, and then sets the updater's own file, key and path
                            // extras. A missing name, URI or path skips the forward.
                            Intent serviceIntent = new Intent("com.velvino.lguandrarsptioffln.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            serviceIntent.putExtra(EXTRA_KEY, fromUri);
                            serviceIntent.putExtra(EXTRA_PATH, toPath);

                            // ContextCompat picks startForegroundService on Android O and later,
                            // and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only redraws the notification; it changes neither the map nor the
                // foreground count.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {
                        long bytesRead = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Takes the text after the last '/', or after the last '\\' if there is no
                        // '/'. Examples: "/a/b/song.mp3" gives "song.mp3"; "dir\\x.mp3" gives
                        // "x.mp3"; "track.mp3" stays whole; a null path gives an empty text.
                        String downloadingFileName = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = toPath.lastIndexOf('\\');
                            if (pos < 0) {
                                downloadingFileName = toPath;
                            } else {
                                downloadingFileName = toPath.substring(pos + 1);
                            }
                        }

                        // Both byte counts are narrowed to int for the progress bar. A missing
                        // extra reads as 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(downloadingFileName)
                                .setProgress((int) totalBytes, (int) bytesRead, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place and no second one appears.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {

                        // Unlike DOWNLOADED, the URI leaves pendingFiles only when a slot is
                        // released.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean changingForeground = current || isPending(fromUri);
                        if (changingForeground) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty())
                                    pendingFiles = null;
                            }

                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.contains(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty message goes out through notifyErrorMessage; otherwise the
                        // generic notifyError is sent.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            notifyErrorMessage(message);
                        } else {
                            notifyError();
                        }

                        boolean changingForeground = current || isPending(fromUri);
                        if (changingForeground) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty())
                                    pendingFiles = null;
                            }

                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so it is shared by every instance of this service in the process and outlives
     * onDestroy. It is made lazily as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty or null name is ignored; a null map removes the name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null)
                    caches.put(fileName, cache);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when nothing has been registered.
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            result = caches.get(fileName);
        }
        return result;
    }


    /**
     * Built once and reused, so settings made for one notification, such as the text or the
     * progress, carry over to the next build unless set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Also the id of the channel made in onCreate; on Android O and later the builder's
     * notifications go to that channel.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // Low-key ongoing notification: it alerts once, shows no time, and cannot be swiped away
        // while the service is in the foreground.
        return notificationBuilder;
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so none of
     * them leaves the process.
     */
    LocalBroadcastManager broadcastManager;

    static final String AUDIO_CACHE_SERVICE_PREFS = "AudioCacheService";
    /**
     * A missing file is stored as the boolean key NOT_FOUND_KEY_PREFIX + file name, set to true.
     */
    static final String NOT_FOUND_KEY_PREFIX = "notfound_";

    // Remembers cache files the loader could not find, so they are not requested for merging again
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SERVICE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_KEY_PREFIX + fileName, true);
                    // apply() writes to disk in the background, while the in-memory preferences
                    // change at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Set as deleteListener on each map that becomes current. It turns a file deletion done by the
     * map into a DELETED broadcast, or an ERROR broadcast with the path if the deletion failed.
     */
    private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fileName, String path, boolean deleted) {
            if (deleted)
                notifyDeleted(fileName, path);
            else
                notifyFileError(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the service object is made, before onCreate, so calls that reach the service
     * first already have a map.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);

    /**
     * Attached to each map made current. Each status change stamps lastChangeTime, which makes the
     * next saveIfChanged save, then broadcasts STATUS_CHANGE with the status name and forwards the
     * change to listener.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fileName);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receivers below register with it, and statusListener broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration or badge, and hidden on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared EMPTY map with a new map.
        if (null == cache || AudioCacheMap.EMPTY == cache)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
        // Attached here because the field initializer for cache cannot refer to statusListener,
        // which is declared after it.
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so a second pass through this
        // code would not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }


        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguandrarsptioffln.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight; any earlier name would make startSave skip a
                // save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }


        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguandrarsptioffln.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.velvino.lguandrarsptioffln.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Makes fileName current. An unknown name gets a new registered map and a load request.
     * A new or known map, when load is true, absorbs the entries of the previous current
     * map. currentFileName is set last, after the map swap.
     */
    private void switchCache(String fileName, boolean load) {
        AudioCacheMap newCache = findCache(fileName);
        if (newCache == null) {
            // Kept so its entries can be merged into the new map when load is true.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheListener);
            if (load && previous != null)
                cache.mergeFrom(previous);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            // The load's LOADED result calls switchCache again with load true, but only if the
            // name is current at that point.
            loadCache(fileName);
        } else {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = statusListener;
            if (load && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        // Set last, so during the swap currentFileName still names the previous file.
        currentFileName = fileName;
    }

    public final void setPieceStatus(String fileName, int pieceIndex, CacheItem.Status status) {
        if (cache != null) {
            cache.setPieceStatus(fileName, pieceIndex, status);
        }
    }

    /**
     * Three cases. The same name does nothing. With no current name, the switch merges, so entries
     * gathered before any file was chosen join the new file's map. Otherwise the old file is
     * registered and saved, then the switch happens without merging. Example: current "a", new
     * "b": register a, save a, switch to b with load false. With no map at all, only the switch
     * runs.
     */
    public final void setCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // Registering the old map keeps it findable, so switching back to that name reuses
                // it and does not load again.
                registerCache(currentFileName, cache);
                saveCacheFile(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    public final String getDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind, passing this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Strict comparison: equal times count as unchanged. Example: both 500 gives false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Saves the current map under currentFileName. startSave ignores an empty name and a
            // save already running for that name.
            startSave(currentFileName, cache);
        }
    }

    public final void setPieceIndex(String fileName, int pieceIndex) {
        if (cache != null) {
            cache.setPieceIndex(fileName, pieceIndex);
        }
    }

    public final void setStatus(String fileName, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    public final void setActive(String fileName, boolean active) {
        if (cache != null) {
            cache.setActive(fileName, active);
        }
    }

    /**
     * Returns true when the URI is already pending, when the file is already cached and on disk,
     * or when the download was requested. Returns false for a missing map, an empty URI, or
     * storage that is not available. isPending comes first because it copes with a null URI.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;

        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        // A cached entry whose file has gone from disk falls through and is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);

                notifyAlreadyInCache(fromUri, path);

                return true;
            }
        }

        // Checked before a foreground slot is taken, so a failure here leaves the count unchanged.
        if (!StorageHelper.isAvailable())
            return false;

        // The slot taken here is released by the FileDownloader or updater receivers when the URI
        // finishes, is cancelled or fails.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // The result of mkdirs is not checked. The path is stored in the map before the intent
        // reads it back through getPath.
        File dirFile = new File(cache.getDirectory());
        dirFile.mkdirs();
        String path = cache.createPath(fromUri);
        cache.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the file that is current now, so if the file changes before the
        // download ends, the receiver forwards the result to the updater for this file.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> mimetypes = new ArrayList<String>();
        mimetypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimetypes);

        startService(intent);

        // Marked pending after the request is sent; the DOWNLOADING handler then sees it as
        // pending and takes no second slot.
        addPending(fromUri);

        return true;
    }

    final boolean isPending(String fromUri) {
        return pendingFiles != null && fromUri != null && pendingFiles.contains(fromUri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries trigger a cancel request. Nothing changes here; the
     * status and the foreground slot are handled when FileDownloaderReceiver receives CANCELLED.
     */
    public final void cancel(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                Intent stopIntent = new Intent("com.velvino.lguandrarsptioffln.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                stopIntent.putExtra(EXTRA_FROM_URI, fromUri);
                stopIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                stopIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(stopIntent);
            }
        }
    }

    /**
     * Returns true whenever the URI is cached and storage is available, even with an empty path or
     * while the deletion is still running; the outcome comes later by broadcast. Returns false
     * otherwise.
     */
    public final boolean delete(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (StorageHelper.isAvailable()) {
                if (cache.isCached(fromUri)) {

                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // The map is kept, since the service may be destroyed before this ends.
                            final AudioCacheMap deletedFrom = cache;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    if (result) {
                                        deletedFrom.setActive(fromUri, false);
                                        deletedFrom.setStatus(fromUri, CacheItem.Status.READY);
                                        notifyDeleted(fromUri, path);
                                    } else {
                                        notifyFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setActive(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    public final String getPath(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(fromUri);
        }
        return result;
    }

    public final String getFileName(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(fromUri);
        }
        return result;
    }

    /**
     * Without a map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }


    public final boolean contains(String fromUri) {
        if (cache != null)
            return cache.contains(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    /**
     * Asks the loader to load another cache file in merge-and-delete mode. Skipped for names
     * recorded as not found and for the current file. The result goes to the merge branch of
     * AudioCacheLoaderReceiver.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_SERVICE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOT_FOUND_KEY_PREFIX + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Outgoing actions are the prefix plus a suffix, such as ".SAVED", and they go to clients
     * through broadcastManager.
     */
    static final String BROADCAST_ACTION_DOWNLOADING = BROADCAST_ACTION_PREFIX + ".DOWNLOADING";
    static final String BROADCAST_ACTION_DOWNLOADED = BROADCAST_ACTION_PREFIX + ".DOWNLOADED";
    static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + ".SAVED";
    static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + ".LOADED";
    static final String BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_PREFIX + ".CANCELLED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
    static final String BROADCAST_ACTION_STATUS_CHANGE = BROADCAST_ACTION_PREFIX + ".STATUS_CHANGE";
    static final String BROADCAST_ACTION_DELETED = BROADCAST_ACTION_PREFIX + ".DELETED";

    /**
     * Prefix for the extras and for ALREADY_IN_CACHE. That concatenation gives the same form as
     * BROADCAST_ACTION_PREFIX followed by ".ALREADY_IN_CACHE".
     */
    static final String BROADCAST_ACTION_LOCAL_PREFIX = "com.velvino.lguandrarsptioffln";
    static final String BROADCAST_ACTION_ALREADY_IN_CACHE = BROADCAST_ACTION_LOCAL_PREFIX + ".AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * These extra keys are shared by requests to the helper services, their broadcasts, and this
     * service's own broadcasts.
     */
    static final String EXTRA_FROM_URI = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.FROM_URI";
    static final String EXTRA_ERROR_MESSAGE = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.ERROR_MESSAGE";
    static final String EXTRA_STATUS = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.STATUS";
    static final String EXTRA_FILE = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.FILE";
    static final String EXTRA_TO_PATH = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.TO_PATH";
    static final String EXTRA_OVERWRITE = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.KEY";
    static final String EXTRA_PATH = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.PATH";
    static final String EXTRA_ACCEPT_HEADER = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_MERGE_AND_DELETE = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.MERGE_AND_DELETE";
    static final String EXTRA_PROGRESS_BYTES = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.TOTAL_BYTES";

    /**
     * Sent when download finds the file already on disk; it carries the same URI and path extras
     * as DOWNLOADED.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    static final String EXTRA_FILENAME = BROADCAST_ACTION_LOCAL_PREFIX + ".extra.FILENAME";

    final void notifyLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * One of three ERROR variants that listeners tell apart by their extras. This one has no
     * message and an empty file extra; notifyFileError adds both, and notifyErrorMessage adds only
     * the message.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyFileError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void notifyErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveCacheFile(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Does nothing for an empty name, a missing map, or a save already running for this name; a
     * second request is dropped, not queued. The map is registered so it can be found by name
     * while the save runs. saveStartTime is taken before the saver starts, so changes made during
     * the save still count later.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;

        if (fileName.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra(EXTRA_FILENAME, fileName);

        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();

        // The saver is started as a foreground service on Android O and later.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Does nothing for an empty name or a load already in flight for it. loadingFileName is set
     * before the loader starts, so a quick repeat call is refused.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        if (fileName.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;

        startService(intent);

        if (fileName.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }

    /**
     * Accepted by onStartCommand but has no effect there.
     */
    static final String ACTION_SET_ITEM = "com.velvino.lguandrarsptioffln.AudioCache.action.SET_ITEM";

    /**
     * Save and load fall back to currentFileName when no name is given. START_NOT_STICKY means the
     * system does not restart the service after killing it unless start requests are still
     * waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without the flag, the save runs whether or not anything changed.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCacheFile(fileName);
            }

        }else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result of download is not used; outcomes reach clients by broadcast.
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);

        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper result reaches this service while it
        // shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the final save, so an earlier save of the same name still in flight
            // does not cause startSave to skip it.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the current map one last time if it changed; the map stays in the static registry
        // under its name.
        saveIfChanged();

        if (cache != null) {
            // Detached because the map can outlive this service, through the registry or a running
            // delete task, and should not call back into it.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }
}
