/*
 * Keeps the active audio cache map, which maps download URLs to cached items, and coordinates the
 * helper services FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Those
 * helpers reply through local broadcasts, which four inner receivers registered in onCreate
 * handle. While a download runs the service sits in the foreground with a progress notification; a
 * counter and a set of pending URLs decide when the last download has ended, and at that point the
 * map is saved if it changed and the foreground state is dropped. A change counts as unsaved while
 * the time of the latest status change is later than the start time of the last confirmed save.
 * Maps are also kept in a static filename-keyed registry so they can be found by name across
 * instances.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
 * Bound clients receive this instance through the ServiceBinder returned by onBind and call its
 * public final methods directly. Started clients send action intents instead, which onStartCommand
 * dispatches. Lifecycle callbacks and LocalBroadcastManager receivers both run on the main thread,
 * so the plain fields below are updated from those callbacks one at a time.
 */
public class AudioCacheService extends Service implements BoundServiceHolder {

    private static final String TAG = "AudioCacheService";

    /**
     * Set in onCreate. It registers the four receivers and sends every outgoing broadcast, so none
     * of the broadcast helpers may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static, so maps outlive a single service instance. It stays null until the first
     * putCacheMap, and getAudioCacheMap treats null as "nothing registered". The map is a
     * ConcurrentHashMap so lookups by name do not need outside locking.
     */
    private static Map<String, AudioCacheMap> caches;

    /** The cache file that every screen names as the current one */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";
    /**
     * SharedPreferences file that holds only the per-file "not found" flags written by
     * markNotFound.
     */
    private static final String PREFERENCES = TAG;
    /**
     * Flag keys are this prefix plus the cache file name; for example, file "a.dat" is flagged
     * under "notfound_a.dat".
     */
    private static final String SETTING_NOT_FOUND_PREFIX = "notfound_";
    /**
     * The same id is passed to startForeground and to the progress notify calls, so each progress
     * update replaces the one foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_FOREGROUND_ID = R.id.audio_download_notification;
    /**
     * The channel is created in onCreate on API 26 and later; the notification builder always
     * names it.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Null until onCreate registers them and set back to null in onDestroy; the null checks in
     * onCreate make each registration happen once per instance.
     */
    private FileDownloaderReceiver    downloaderReceiver;
    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional in-process callback. The status listener calls it after broadcasting each change,
     * and only when it is non-null.
     */
    private BoundServiceHolder.StatusListener listener;

    /**
     * Fetched in onCreate and used both for the channel and for progress updates of the foreground
     * notification.
     */
    private android.app.NotificationManager notificationManager;
    private NotificationCompat.Builder      notificationBuilder;

    /** Currently active cache file */
    private String currentFilename = "";

    /** Cache file to load once the running save has finished */
    private String pendingFilename = "";

    /** Active downloads counter (for foreground state) */
    private int activeDownloads = 0;

    /** Change tracking */
    private long lastSaveTime = 0;
    /**
     * Stamped by the status listener and by both load paths of the loader receiver; compared with
     * lastSaveTime in hasChangedSinceSave.
     */
    private long lastChangeTime = 0;

    /** Save / load guards */
    private String savingFilename = "";
    /**
     * An empty string means no save or load is running. A request for the same name is ignored
     * while its guard is set, and the saver and loader receivers clear the guards when the
     * matching reply arrives.
     */
    private String loadingFilename = "";

    /** URLs of downloads started by this service that have not finished yet */
    private Set<String> pendingUrls;

    /** Listener attached to AudioCacheMap to react to deletions */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // AudioCacheMap reports each deletion here. Success becomes a DELETED broadcast; failure
        // becomes an ERROR broadcast that carries a localized message naming the path.
        @Override
        public void onDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                String error = getString(R.string.unable_to_delete_file, path);
                broadcastFileErrorMessage(filename, error);
            }
        }
    };

    /**
     * Created when the service object is built, with only the delete listener. The status listener
     * is attached later, in onCreate or in selectCache.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /** Registers a cache map under a file name, or removes it when the map is null */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (filename == null || filename.length() == 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return; // defensive
        // Passing a null map removes the entry, so one call either registers or clears a name.
        if (map != null) caches.put(filename, map);
        else caches.remove(filename);
    }

    /**
     * Returns null for an empty name, before anything was ever registered, or for an unknown name;
     * selectCache reads null as "this file must be loaded".
     */
    public static AudioCacheMap getAudioCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || caches == null) return null;
        return caches.get(filename);
    }

    /** True if the cache changed since the last save */
    private boolean hasChangedSinceSave() {
        // Both stamps start at 0, so nothing counts as changed until the first status change.
        // lastSaveTime is set only when the saver reports SAVED, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    /** Lazily built download progress notification */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused. Every setter call changes that shared builder, so
        // values carry over between builds: downloadFile resets the text to "" but leaves the last
        // progress bar in place until the next PROGRESS update.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** extractBaseName */
    private static String baseName(String path) {
        // Returns "" for null so the notification text is never null.
        if (path == null) return "";
        // Takes the part after the last '/'; for example, "/cache/x/song.mp3" gives "song.mp3". A
        // backslash is looked for only when there is no slash, and a path without either separator
        // is returned unchanged.
        int idx = path.lastIndexOf('/');
        if (idx < 0) idx = path.lastIndexOf('\\');
        if (idx >= 0) return path.substring(idx + 1);
        return path;
    }

    /** Remembers that a cache file does not exist, so it is not preloaded again */
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are skipped. The flag is only ever set to true here, and apply()
        // writes it asynchronously; preloadCache reads it to skip the file.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(SETTING_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /** Starts AudioCacheSaver for the given map unless that file is already being saved */
    private void saveCache(String filename, AudioCacheMap map) {
        // Starts a save unless the name is empty, the map is null, or that same file is already
        // being saved. A save of a different file still starts and replaces savingFilename, so
        // only replies for the newest save pass the saver receiver's name check.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registers the map under the name sent in the FILENAME extra, so getAudioCacheMap
            // finds it by that name.
            putCacheMap(filename, map);
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME", filename);
            // The saver hands this back with SAVED: changes made while it writes stay unsaved.
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            // Starts the saver as a foreground service; on API 26 and later, a service started
            // this way has to call startForeground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /** Makes the map of the given file the active one, optionally merging the current map into it */
    private void selectCache(String filename, boolean merge) {
        // If nothing is registered under the name, an empty map becomes active at once and a load
        // is started. The LOADED reply later calls this method again with merge set, and if the
        // registered map is then a different object, the interim map's entries are merged into it
        // before it takes over.
        AudioCacheMap map = getAudioCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // Listeners are attached again because a map taken from the static registry may have
            // had them cleared by onDestroy of an earlier instance.
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set even while a load is still running, so LOADED replies are matched against this name.
        currentFilename = filename;
    }

    /**
     * Saves the active map under the given name, whatever map that name pointed to before;
     * saveCache registers the active map under it.
     */
    private void persistCache(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * The set is created lazily. Adding a URL that is already there changes nothing, so a URL is
     * counted once however often it is tracked.
     */
    private void trackPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * False for a null URL or when no set exists, which is the case whenever nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /** A tracked download ended without a file: it is no longer pending, and the last one saves and leaves the foreground */
    private void endDownload(String url) {
        // The set is dropped to null once empty, so isPending takes its cheap null check
        // afterwards.
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) pendingUrls = null;
        }
        // The counter is clamped at zero. Example: two downloads running, one is cancelled (2→1),
        // and the service stays in the foreground; the other ends (1→0), so the map is saved if
        // changed and stopForeground(true) removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /** Starts AudioCacheLoader for the given file unless it is already loading */
    final void loadFile(String filename) {
        // A repeat request for the file already loading is ignored until the loader receiver
        // clears loadingFilename. Starting a load for the file named in pendingFilename also
        // clears that name, so the file is not loaded a second time after a save.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The accessors from here to getFilePath forward to the active map. After onDestroy has set it
     * to null they fall back to neutral results: an empty CacheItem, false or "".
     */
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setState(String url, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(url, state);
        }
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers can use the
     * result without a null check.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    public final boolean isDownloaded(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    /** Path of a copy named in a CacheItem's fileName; copies are kept in the app's cache folder */
    public final String getCacheFilePath(String fileName) {
        // Resolves the name under the app's cache directory, the same directory onCreate publishes
        // as AudioCacheMap.cacheDirectory.
        return new File(getCacheDir(), fileName).getPath();
    }

    @Override
    public void onCreate() {
        // The channel is created before any startForeground call can name it, and the cache
        // directory is published before downloadFile asks the map for file paths.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        /* ── Create notification channel (no-op on API < 26) ───────── */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Low importance gives a silent notification; together with secret lock-screen
            // visibility and no badge, lights or vibration, the download notice stays unobtrusive.
            android.app.NotificationChannel channel =
                new android.app.NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        /* ── Initialise cache map ──────────────────────────────────────── */
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // This listener field is declared after cacheMap, so it is still null while cacheMap's
        // initializer runs; this is the first point where it can be attached.
        cacheMap.statusListener = statusChangeListener;
        // A static field, so every AudioCacheMap builds file paths under this instance's cache
        // directory.
        AudioCacheMap.cacheDirectory = getCacheDir().getPath();

        /* ── Register BroadcastReceivers ──────────────────────────────── */
        if (downloaderReceiver == null) {
            // Each filter lists every action its receiver checks. Filter categories only limit
            // intents that carry categories themselves, so a broadcast without any category still
            // matches.
            IntentFilter downloadFilter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.Orvan.lagubersinarmahesalenar.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.Orvan.lagubersinarmahesalenar.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // The save guard is reset together with registration, so no earlier value can
                // block the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.Orvan.lagubersinarmahesalenar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.Orvan.lagubersinarmahesalenar.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.Orvan.lagubersinarmahesalenar.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadFilter);
                // The load guard is reset in the same way, so no earlier value can block the first
                // load.
                loadingFilename = "";
            }
        }

        // Receives the reports of AudioCacheUpdater, which records downloads in cache files that
        // are not active.
        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.Orvan.lagubersinarmahesalenar.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.Orvan.lagubersinarmahesalenar.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.Orvan.lagubersinarmahesalenar.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        /* ── Unregister receivers ─────────────────────────────────────── */
        if (downloaderReceiver != null) { broadcastManager.unregisterReceiver(downloaderReceiver); downloaderReceiver = null; }
        // The receivers are unregistered before the final save. That save's SAVED reply therefore
        // never reaches this instance, and clearing savingFilename first means the guard cannot
        // skip it.
        if (saverReceiver       != null) { broadcastManager.unregisterReceiver(saverReceiver);     saverReceiver     = null; savingFilename = ""; }
        if (loaderReceiver      != null) { broadcastManager.unregisterReceiver(loaderReceiver);    loaderReceiver    = null; loadingFilename = ""; }
        if (updaterReceiver     != null) { broadcastManager.unregisterReceiver(updaterReceiver);   updaterReceiver   = null; }

        /* ── Final save if anything changed ───────────────────────────── */
        saveIfChanged();

        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into the destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /** Save the active cache ONLY if a change occurred since the last save. */
    private void saveIfChanged() {
        // Example: last save started at 1000 and a status change came at 1500, so a save runs. If
        // its SAVED reply carries 1600, the next check gives 1500 > 1600, false. A change at 1700
        // made while it was writing still counts as unsaved. An empty currentFilename makes
        // saveCache skip.
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            saveCache(currentFilename, cacheMap);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The action string alone chooses the branch; an unknown action does nothing and still
        // returns START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals("com.Orvan.lagubersinarmahesalenar.AudioCache.action.START")) {
            // Initialization already handled in onCreate
        }
        else if (action.equals("com.Orvan.lagubersinarmahesalenar.AudioCache.action.SAVE_CACHE")) {
            // Falls back to the active file when no name is given; if both are empty, saveCache
            // ignores the request.
            String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            // When the extra is missing it defaults to false, which means the save runs whether or
            // not anything changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Orvan.lagubersinarmahesalenar.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) persistCache(filename);
        }
        else if (action.equals("com.Orvan.lagubersinarmahesalenar.AudioCache.action.LOAD_CACHE")) {
            // Starts a load without changing currentFilename; the loader receiver switches maps
            // only when the loaded name equals currentFilename.
            String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.Orvan.lagubersinarmahesalenar.AudioCache.action.SET_ITEM")) {
            // Not handled by this service
        }
        else if (action.equals("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and the autoplay PendingIntent may be null;
            // downloadFile handles both.
            String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Orvan.lagubersinarmahesalenar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent)(intent.getParcelableExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT"));
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Orvan.lagubersinarmahesalenar.AudioCache.action.DELETE")) {
            // The FROM_URI extra carries the item URL, which deleteCache looks up in the active
            // map.
            String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI");
            deleteCache(filename);
        }

        // Not restarted by the system if killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, typed so the client can reach the
     * public final methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /** StatusListener implementation – broadcasts status updates to the UI layer */
    private StatusListener statusChangeListener = new StatusListener() {
        // Every status change stamps lastChangeTime, which keeps hasChangedSinceSave true until a
        // save that started later is confirmed. The STATUS extra carries the enum name, for
        // example "DOWNLOADING", and the broadcast is sent before the local listener is called.
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            /* Update change timestamp for the save-if-changed decision */
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.STATUS", status.name());
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            /* Local callback for immediate UI updates */
            if (listener != null) listener.onStatusChanged(filename, status);
        }
    };

    /** Preload a cache file to merge it into the active one */
    public final void preloadCache(final String filename) {
        // The name must not be null. A file already flagged as not found, or the current file
        // itself, is skipped. The loader is told MERGE_AND_DELETE, and loadingFilename is not set,
        // so a preload neither waits for nor blocks a regular load.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                if (prefs != null) notFound = prefs.getBoolean(SETTING_NOT_FOUND_PREFIX + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME", filename);
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /** Select the active cache file, saving the previous one first */
    public final void setCurrentFile(final String filename) {
        // Example: current "a.dat" and switching to "b.dat". The map is registered and saved as
        // "a.dat"; then "b.dat" becomes active if registered, or an empty map is made active and
        // loaded. With no current name, the merge folds anything gathered before a file was chosen
        // into the new file's map.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Selecting the file that is already current does nothing, so no redundant save is
                // started.
                if (filename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                /* Snapshot before switch */
                putCacheMap(currentFilename, cacheMap);
                persistCache(currentFilename);
            }
            // Also reached when cacheMap is null after onDestroy; no save happens then, and the
            // switch is made without merging.
            selectCache(filename, false);
        }
    }

    /** Download without overwrite or autoplay */
    public final boolean enqueueDownload(String fromUri) {
        // Returns the same value as downloadFile: true when queued, already pending or already
        // cached.
        return downloadFile(fromUri, false, false, null);
    }

    /** Download a single file with foreground-service awareness */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL that is already pending returns true without a second downloader, so repeated
        // requests cannot push activeDownloads above the real count.
        if (isPending(fromUri)) return true;

        // Stays false when there is no map, the URL is empty, or storage is unavailable; in those
        // cases the item's state is not touched.
        boolean queued = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Already downloaded and the file is still on disk: the item is marked READY,
            // ALREADY_IN_CACHE is broadcast, autoplay is sent and no downloader is started. If the map says
            // downloaded but the file is gone, a new download is started.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                /* Skip if already cached and not forcing overwrite */
                String toPath = cacheMap.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", fromUri);
                    intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    if (autoplay && autoplayIntent != null) {
                        try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                    }

                    return true;
                }
            }
            // Only past this check does the item become QUEUED and the service enter the
            // foreground; otherwise the method returns false.
            if (CachePolicy.isStorageAvailable()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                /* Ensure the base cache directory exists */
                File cacheDir = new File(cacheMap.getCacheDirectory());
                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                cacheDir.mkdirs();

                /* Ask AudioCacheMap to record FILE path for this URL */
                String toPath = cacheMap.createFilePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", fromUri);
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that was active when it started; the receivers
                // compare this tag with currentFilename to decide whether a reply belongs to the
                // active list.
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.OVERWRITE", overwrite);
                ArrayList<String> unaccepted = new ArrayList<>();
                unaccepted.add("text/html");
                intent.putStringArrayListExtra("com.Orvan.lagubersinarmahesalenar.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
                startService(intent);

                /* In the foreground while the download runs; the last one to end leaves it */
                Notification notification = getNotificationBuilder()
                        .setContentText("") // no details yet; updated when PROGRESS arrives
                        .build();
                // Each queued download adds one. Calling startForeground again with the same id
                // only updates the notification, so parallel downloads share one notice.
                activeDownloads++;
                startForeground(NOTIFICATION_FOREGROUND_ID, notification);

                /* Track by URL, not by filename */
                trackPending(fromUri);

                queued = true;
            }
        }

        return queued;
    }

    /** Delete a cached file (single URL) */
    public final boolean deleteCache(final String fromUri) {
        // Results: not downloaded, or storage unavailable, gives false. Downloaded with the file
        // present starts an asynchronous delete and returns true. Downloaded with the file already
        // gone resets the item to not downloaded and READY, returns true, and sends no DELETED
        // broadcast.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (CachePolicy.isStorageAvailable()) {
            if (cacheMap.isDownloaded(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Deletion runs asynchronously. The map is only updated in the callback,
                        // after the file is gone; it is the map held now, as onDestroy clears the field.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    // On success the item is marked not downloaded but left READY,
                                    // so it can be downloaded again.
                                    map.setDownloaded(fromUri, false);
                                    map.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    String error = getString(R.string.unable_to_delete_file, path);
                                    broadcastFileErrorMessage(fromUri, error);
                                }
                            }
                        }).execute(new String[] { path });
                        return true;
                    } else {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                // Also reached when the stored path is empty; the item stays marked downloaded,
                // yet true is returned.
                return true;
            }
        }
        return false;
    }

    /** Cancel a running/queued download */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are sent a cancel; any other state does nothing. The
        // state is not changed here, because the downloader's CANCELLED broadcast does that and
        // ends the bookkeeping.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED            ||
            state == CacheItem.CacheState.DOWNLOADING        ) {
            Intent intent = new Intent("com.Orvan.lagubersinarmahesalenar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", fromUri);
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /** Handles broadcasts from FileDownloader */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a.dat" was current finishes after a switch to
            // "b.dat"; here activeList is false, and only a URL already held by the "b.dat" map
            // still updates it.
            boolean activeList = (filename != null && filename.equals(currentFilename));

            if ("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeList || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        /* Keep track in case user cancelled or list switched */
                        trackPending(fromUri);

                        /* Forward to UI */
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.DOWNLOADING");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", fromUri);
                        intentBroadcast.putExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            }
            if ("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeList || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH");
                        // The file is marked downloaded before the DOWNLOADED state is set, so a
                        // status listener reacting to that state already sees it as downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = (PendingIntent)(intent.getParcelableExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT"));
                            if (pending != null) {
                                try { pending.send(); } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Worked out before the URL is removed from the set, because isPending
                        // would return false afterwards.
                        boolean trackedHere = activeList || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted are taken off the counter; otherwise
                        // an unrelated reply could end the foreground state early.
                        if (trackedHere) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                /* Last download finished: save if changed */
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    /* Download belongs to another cache file: let AudioCacheUpdater record it */
                    if (!activeList) {
                        final String toPathAlt = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH");
                        // Forwarding stops when the tag, URL or path is missing; the updater needs
                        // all three.
                        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPathAlt == null || toPathAlt.isEmpty()) {
                            return;
                        }
                        final Intent updateIntent = new Intent("com.Orvan.lagubersinarmahesalenar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, and then the updater's own keys are set on top.
                        if (intent != null) updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.KEY", fromUri);
                        updateIntent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.PATH", toPathAlt);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeList || cacheMap.contains(fromUri)) {
                        // The byte counts arrive as longs and are cast to int for the
                        // notification. Example: 3,000,000 of 5,000,000 shows a bar at 60%. Sizes
                        // above Integer.MAX_VALUE wrap to wrong values on the cast, and missing
                        // extras give 0.
                        long progressBytes = intent.getLongExtra("com.Orvan.lagubersinarmahesalenar.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.Orvan.lagubersinarmahesalenar.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH");
                        String baseName = toPath != null ? baseName(toPath) : "";
                        /* Notification progress update */
                        Notification updated = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so the existing download notice
                        // is updated rather than a new one posted.
                        notificationManager.notify(NOTIFICATION_FOREGROUND_ID, updated);
                    }
                }
            }
            if ("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeList || cacheMap.contains(fromUri)) {
                        // The state changes only for a map that holds the URL, while the counter
                        // bookkeeping below depends only on whether this service tracked the
                        // download.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    /* Only decrement for downloads we actually tracked as pending, whichever list is active now */
                    if (activeList || isPending(fromUri)) {
                        endDownload(fromUri);
                    }
                }
            }
            if ("com.Orvan.lagubersinarmahesalenar.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeList || cacheMap.contains(fromUri)) {
                        // A reply with a message is forwarded with it and the URL; a reply without
                        // one is reported as the generic error, whose FILE extra is empty.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.ERROR");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra("com.Orvan.lagubersinarmahesalenar.extra.ERROR_MESSAGE", error);
                            intentBroadcast.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        } else {
                            broadcastFileError();
                        }
                    }

                    /* Only decrement for downloads we actually tracked as pending, whichever list is active now */
                    if (activeList || isPending(fromUri)) {
                        endDownload(fromUri);
                    }
                }
            }
        }
    }

    /** Handles broadcasts from AudioCacheUpdater */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pending = (PendingIntent)(intent.getParcelableExtra("com.Orvan.lagubersinarmahesalenar.extra.AUTOPLAY_INTENT"));
                        if (pending != null) {
                            try { pending.send(); } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Tested before removal, as in the downloader receiver. An untracked URL still
                    // gets its DOWNLOADED broadcast, but the counter is left alone.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        endDownload(fromUri);
                    }
                }
                return;
            }
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        endDownload(fromUri);
                    }
                }
            }
        }
    }

    /** Handles broadcasts from AudioCacheSaver */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    /* Update last save timestamp: when the save started */
                    lastSaveTime = intent.getLongExtra("com.Orvan.lagubersinarmahesalenar.extra.TIMESTAMP", System.currentTimeMillis());

                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.SAVED");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentBroadcast);

                    // The guard is cleared before the waiting load starts, so a later save of this
                    // file is not blocked.
                    savingFilename = "";

                    /* Load the waiting file if any */
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadFile clears pendingFilename itself when it starts that load; the
                        // reset that follows also covers a load skipped because the same file was
                        // already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            // A cancelled save releases the guard just as a finished one does, but lastSaveTime
            // stays the same, so the map still counts as changed.
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            // On failure the generic error is broadcast, and lastSaveTime is again left alone, so
            // the next saveIfChanged tries again.
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastFileError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /** Handles broadcasts from AudioCacheLoader */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Orvan.lagubersinarmahesalenar.extra.MERGE_AND_DELETE", false)) {
                        /* The preload path – switch AND merge, then delete the file */
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newMap = getAudioCacheMap(filename);
                            if (newMap != null) {
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = statusChangeListener;
                                // The active map's entries are merged into the preloaded map,
                                // which then becomes active and is registered under
                                // currentFilename, not under the preloaded name. Example: current
                                // "audio_cache.dat" and preload "old.dat": the old entries now
                                // belong to "audio_cache.dat", while "old.dat" is deleted, flagged
                                // not found and dropped from the registry.
                                if (newMap != cacheMap && cacheMap != null) newMap.merge(cacheMap);
                                cacheMap = newMap;
                                putCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(filename);
                                String pathToDelete = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The result of the delete is not checked; the not-found flag
                                    // set below keeps the file from being preloaded again either
                                    // way.
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) { }
                                    });
                                    fileDeleter.execute(new String[]{pathToDelete});
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) caches.remove(filename);
                                // Stamped so that the next saveIfChanged writes the merged map to
                                // the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);

                                // Returns right away; a preload whose name is current, or whose
                                // map is not registered, falls through and changes nothing.
                                return;
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        /* Normal load path – attach listeners, merge with previous */
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        // Stamped so the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
                // Only the load named in the guard is reported and released; other cancelled
                // replies are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                /* Mark in preferences to avoid infinite preload loop */
                String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Orvan.lagubersinarmahesalenar.extra.MERGE_AND_DELETE", false);
                // A missing preload file is flagged so preloadCache skips it from now on. A
                // missing regular load is reported as an error and is not flagged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastFileError();
                    loadingFilename = "";
                }
            }
            if ("com.Orvan.lagubersinarmahesalenar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Orvan.lagubersinarmahesalenar.extra.MERGE_AND_DELETE", false);
                // A failed preload sets no flag and sends no broadcast, so a later preloadCache
                // call tries that file again.
                if (mergeAndDelete) {
                    /* No real action – just let the merge error go unseen */
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastFileError();
                    loadingFilename = "";
                }
            }
        }
    }

    /* ── Broadcast helpers ─────────────────────────────────────────── */

    /** Loading or saving cancelled */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Cached file deleted */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", fromUri);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /** Download produced a file */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FROM_URI", fromUri);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /** Load success */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Error without message */
    final void broadcastFileError() {
        Intent intent = new Intent();
        intent.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /** Error with explicit message */
    final void broadcastFileErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.Orvan.lagubersinarmahesalenar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.Orvan.lagubersinarmahesalenar.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
