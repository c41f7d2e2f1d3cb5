/*
 * Keeps an in-memory map from audio URLs to cached files and runs downloads, deletions, saves and
 * loads of that map through separate services, reporting each change as a local broadcast.
 * download starts FileDownloader, records the URL in pendingUrls, counts activeDownloads and puts
 * the service in the foreground. Four receivers registered in onCreate take results from the
 * downloader, saver, loader and updater services and update the map, the counter and the pending
 * set. Maps are also held in a static registry keyed by cache file name: startSaving registers the
 * map before starting the saver with only that name, and loads find their map there. A save runs
 * only when lastChangeTime is later than lastSaveTime, and a load held in pendingLoadName runs
 * once the save in flight ends.
 */
package com.Cydelor.Musicofflineeminem;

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
 * Bound clients get a LocalBinder wrapping this instance and call the public methods directly;
 * onStartCommand offers the same operations to callers that send intents instead.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Obtained in onCreate and used to repost the progress notification under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so every progress update edits one
     * notification rather than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver field is non-null only while that receiver is registered; onCreate and
     * onDestroy use the null check to avoid registering or unregistering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty when none; saver broadcasts for any
     * other name are ignored, and startSaving refuses a second save of the same name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight, or empty when none; loadFile uses it to skip
     * a repeat request, and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are matched
     * against it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stamped by statusCallback on every item status change and after each successful load;
     * isChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save, and then to savingStartTime rather than the time of
     * confirmation.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaving starts the saver, before the map is written.
     */
    private long savingStartTime;
    /**
     * Optional extra listener that statusCallback notifies after its broadcast; while it is null
     * only the broadcast goes out.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Assigned in onCreate; every broadcast helper below goes through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * A cache file whose load waits for the current save; each saver outcome (saved, cancelled or
     * error) starts it and then clears it. Empty means nothing is waiting.
     */
    private String pendingLoadName = "";
    /**
     * Set of URLs handed to the downloader and not yet finished; it is replaced by null when it
     * becomes empty, and isDownloading treats null as an empty set.
     */
    private Set<String> pendingUrls;
    /**
     * Never goes below zero: every decrement clamps it back to 0, saves the map if changed and
     * leaves the foreground once it reaches 0 or less.
     */
    private int activeDownloads;

    /**
     * Name of the cache file that cacheMap belongs to, or empty; downloads are tagged with it, and
     * an empty name makes saveCurrent and startSaving do nothing.
     */
    String currentFileName = "";

    /**
     * Attached to every map this service adopts; on a successful removal it broadcasts DELETED,
     * otherwise an ERROR whose message is the unable_to_delete_file string filled with the file
     * path.
     */
    private AudioCacheMap.RemovalListener deleteListener =
            new AudioCacheMap.RemovalListener() {
                @Override
                public final void onRemoved(String fileName, String filePath,
                                            boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(fileName, filePath);
                    } else {
                        broadcastErrorMessage(fileName, getString(
                                R.string.unable_to_delete_file, filePath));
                    }
                }
            };

    /**
     * Created with the object; onCreate replaces it when it is null or the shared EMPTY map, and
     * onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Any status change counts as a modification: the time stamp makes isChanged true, so the next
     * saveCurrent writes the map, and a STATUS_CHANGE broadcast carries the status name and the
     * item key.
     */
    private AudioCacheController.StatusListener statusCallback =
            new AudioCacheController.StatusListener() {
                @Override
                public final void onStatusChanged(String fileName, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.Cydelor.Musicofflineeminem.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.Cydelor.Musicofflineeminem.extra.STATUS", status.name());
                    intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FILE", fileName);
                    broadcastManager.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(fileName, status);
                    }
                }
            };

    /**
     * True only for a URL that download or a DOWNLOADING broadcast has added and no finishing
     * broadcast has removed yet; a null URL is never pending.
     */
    final boolean isDownloading(String fromUri) {
        return ((pendingUrls != null) && (fromUri != null) &&
                (pendingUrls.contains(fromUri)));
    }

    /**
     * Shorthand for download without overwrite, without autoplay and with no intent to send when
     * done.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or has
     * just been queued; returns false for a null or empty URL, a null map, or no network. The
     * downloader is always sent OVERWRITE false; the overwrite argument only decides whether the
     * cached-copy check is skipped.
     */
    public final boolean download(String fromUri, boolean overwrite,
                                  boolean autoPlay, PendingIntent onDownloadIntent) {
        // A repeated request for a pending URL returns at once, so activeDownloads is not counted
        // twice for one download.
        if (isDownloading(fromUri)) {
            return true;
        }
        if ((cacheMap != null) && (fromUri != null) &&
                (fromUri.length() > 0)) {
            if (!overwrite) {
                // The cached flag alone is not trusted: if the recorded file no longer exists,
                // control falls through and the URL is downloaded again.
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        // Marking READY fires statusCallback, and ALREADY_IN_CACHE tells listeners
                        // where the existing copy is, in place of a DOWNLOADED broadcast.
                        cacheMap.setStatus(fromUri,
                                CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.Cydelor.Musicofflineeminem.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FROM_URI", fromUri);
                        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // With no network nothing is queued, the counter is left alone and the method returns
            // false.
            if (NetworkUtil.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every queued download is counted, and the service goes to the foreground.
                // Matching decrements in the receivers call stopForeground once the count
                // reaches zero.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // QUEUED goes through statusCallback, so the change time is stamped and listeners
                // see the item before any downloader broadcast arrives.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // The mkdirs result is not checked; it is false both on failure and when the
                // directory already exists.
                dir.mkdirs();
                // The map derives the file name from the URL and stores it first, so getFilePath
                // below returns the final target path for the TO_PATH extra.
                String pathComp = cacheMap.makeFileName(fromUri);
                cacheMap.setFileName(fromUri, pathComp);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FROM_URI",
                        fromUri);
                intent.putExtra(
                        "com.Cydelor.Musicofflineeminem.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                intent.putExtra(
                        "com.Cydelor.Musicofflineeminem.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra(
                        "com.Cydelor.Musicofflineeminem.extra.AUTOPLAY",
                        autoPlay);
                // Tags the job with the cache file current at queue time; FileDownloaderReceiver
                // compares it with currentFileName to decide whether the result belongs to this
                // map or to another cache file.
                intent.putExtra(
                        "com.Cydelor.Musicofflineeminem.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra(
                        "com.Cydelor.Musicofflineeminem.extra.TIMESTAMP",
                        System.currentTimeMillis());
                // The PendingIntent is attached only when given; the receivers send it after
                // completion only if the AUTOPLAY extra is also true.
                if (onDownloadIntent != null) {
                    intent.putExtra(
                            "com.Cydelor.Musicofflineeminem.extra.AUTOPLAY_INTENT",
                            onDownloadIntent);
                }
                intent.putExtra(
                        "com.Cydelor.Musicofflineeminem.extra.OVERWRITE",
                        false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.Cydelor.Musicofflineeminem.extra.UNACCEPTABLE_MIME_TYPES",
                        badTypes);
                startService(intent);
                // Recorded after the downloader is started; the DOWNLOADING broadcast adds the URL
                // again, which the set ignores.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and the ones below first check cacheMap, which is null after onDestroy; they
     * then return false, an empty item or an empty path, or do nothing.
     */
    public final boolean isCached(String fromUri) {
        return ((cacheMap != null) && cacheMap.isCached(fromUri));
    }

    public final boolean containsItem(String fromUri) {
        return ((cacheMap != null) && cacheMap.contains(fromUri));
    }

    public final CacheItem getItem(String fromUri) {
        return ((cacheMap != null) ? cacheMap.getItem(fromUri) :
                CacheItem.empty());
    }

    public final String getFilePath(String fromUri) {
        return ((cacheMap != null) ? cacheMap.getFilePath(fromUri) : "");
    }

    /**
     * The flag is the map's cached flag, the one isCached and download consult.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    public final void updateProgress(String fromUri, int progressPercent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progressPercent);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Returns false for a null map, a null or empty URL, no network or an item not marked cached.
     * Returns true when there is no path, when the file is already gone, or once an asynchronous
     * delete has started; the result of that delete arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() < 1)) {
            return false;
        }
        // Deletion is refused whenever NetworkUtil reports no network, even though only a local
        // file is removed.
        if (!NetworkUtil.isAvailable()) {
            return false;
        }
        if (!cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = cacheMap.getFilePath(fromUri);
        // An empty recorded path counts as success, but the cached flag and status stay as they
        // are.
        if ((path == null) || (path.length() < 1)) {
            return true;
        }
        File file = new File(path);
        // A file already missing from disk just clears the flag and resets the status to READY,
        // with no DELETED broadcast.
        if (!file.exists()) {
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }
        // The callback changes the map only after the file is really gone; on failure the item
        // stays marked cached and only an error is broadcast.
        FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public final void onComplete(boolean deleted) {
                        if (deleted) {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file,
                                            path));
                        }
                    }
                }
        );
        task.execute(path);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object, all pointing at this same service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Registers the notification channel on Android O and later, then attaches statusCallback
        // to the map and registers the four receivers.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id used in getNotificationBuilder, or notifications
            // built there have no channel on Android O and later.
            NotificationChannel notificationChannel = new
                    NotificationChannel(
                    "audio_cache",
                    getString(
                            R.string.audio_manager_notification_channel),
                                       NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(
                    notificationChannel);
        }

        // The shared EMPTY map is swapped for a map of its own before statusCallback is attached
        // to it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same object cannot register a duplicate.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Cydelor.Musicofflineeminem.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starting with no save in flight, so the first startSaving call for any name is
            // accepted.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Cydelor.Musicofflineeminem.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "com.Cydelor.Musicofflineeminem.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; the START and SET_ITEM branches do nothing beyond making
     * sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Cydelor.Musicofflineeminem.AudioCache.action.START")) {
        } else if (action.equals("com.Cydelor.Musicofflineeminem.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.Cydelor.Musicofflineeminem.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file; if both are
            // empty, startSaving ignores the request.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) &&
                    (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true the save runs only when some status changed after the last
            // confirmed save began.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.Cydelor.Musicofflineeminem.extra.ONLY_IF_CHANGED",
                    false);
            if (!onlyIfChanged || isChanged()) {
                requestSave(fileName);
            }
        } else if (action.equals("com.Cydelor.Musicofflineeminem.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.Cydelor.Musicofflineeminem.extra.FILENAME");
            // Same fallback as for SAVE_CACHE; an empty result makes loadFile do nothing.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) &&
                    (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.Cydelor.Musicofflineeminem.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Cydelor.Musicofflineeminem.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto download's parameters, each boolean defaulting to
            // false.
            download(
                    intent.getStringExtra(
                            "com.Cydelor.Musicofflineeminem.extra.FROM_URI"),
                    intent.getBooleanExtra(
                            "com.Cydelor.Musicofflineeminem.extra.OVERWRITE",
                            false),
                    intent.getBooleanExtra(
                            "com.Cydelor.Musicofflineeminem.extra.AUTOPLAY",
                            false),
                    (PendingIntent)intent.getParcelableExtra(
                            "com.Cydelor.Musicofflineeminem.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.Cydelor.Musicofflineeminem.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra(
                    "com.Cydelor.Musicofflineeminem.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveCurrent, so this service does not receive the
        // outcome of that final save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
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
        // Saving happens while cacheMap is still set; the map is registered under its file name
        // before the saver starts, so the saver can still find it after this service drops it.
        saveCurrent();
        if (cacheMap != null) {
            // Detaching the listeners keeps a map that outlives the service in the static registry
            // from calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles a downloader result only for a non-empty URL whose job carried the current cache
     * file name or that is present in the current map; other results pass through only to the
     * updater hand-off in the DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(
                    "com.Cydelor.Musicofflineeminem.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file tagged at queue time with the current one; a mismatch means
            // the map was switched while the download ran.
            boolean currentCache = ((fileName != null) &&
                    fileName.equals(currentFileName));
            if ("com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (currentCache ||
                                cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "com.Cydelor.Musicofflineeminem.extra.TO_PATH");
                    // DOWNLOADING status fires statusCallback; adding the URL again is harmless,
                    // since download already put it in the set.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                            "com.Cydelor.Musicofflineeminem.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                            "com.Cydelor.Musicofflineeminem.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra(
                            "com.Cydelor.Musicofflineeminem.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCache ||
                            cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "com.Cydelor.Musicofflineeminem.extra.TO_PATH");
                        // Both the cached flag and the DOWNLOADED status are set before any
                        // autoplay intent is sent or anything is broadcast.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri,
                                CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(
                                "com.Cydelor.Musicofflineeminem.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is skipped without error; the download still
                        // counts as finished.
                        if (autoPlay) {
                            PendingIntent onDownloadIntent = (PendingIntent)intent.getParcelableExtra(
                                    "com.Cydelor.Musicofflineeminem.extra.AUTOPLAY_INTENT");
                            if (onDownloadIntent != null) {
                                try {
                                    onDownloadIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Decided before the URL leaves pendingUrls, because isDownloading reads
                        // that set and would be false afterwards.
                        boolean decrement = (currentCache ||
                                isDownloading(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            activeDownloads--;
                            // When the last running download ends, the map is saved if it changed
                            // and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whenever the job carried another cache file name, even if the
                    // current map also holds the URL and was updated above.
                    if (!currentCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra(
                                "com.Cydelor.Musicofflineeminem.extra.TO_PATH");
                        if ((fileName != null) && !fileName.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {
                            // An explicit intent for AudioCacheUpdater with the SET_DOWNLOADED
                            // action and no data URI.
                            Intent serviceIntent = new Intent(
                                    "com.Cydelor.Musicofflineeminem.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay ones, and
                                // then overrides the cache file name and adds the KEY and PATH
                                // that the updater broadcasts carry.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(
                                    "com.Cydelor.Musicofflineeminem.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            serviceIntent.putExtra(
                                    "com.Cydelor.Musicofflineeminem.extra.KEY",
                                    fromUri);
                            serviceIntent.putExtra(
                                    "com.Cydelor.Musicofflineeminem.extra.PATH",
                                    toPath);
                            // On Android O and later a service started this way must call
                            // startForeground soon after starting, or the system stops it.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (currentCache ||
                         cacheMap.contains(fromUri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra(
                            "com.Cydelor.Musicofflineeminem.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.Cydelor.Musicofflineeminem.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(
                            "com.Cydelor.Musicofflineeminem.extra.TO_PATH");
                    // Only the last path segment is shown: a TO_PATH of "/music/cache/track.mp3"
                    // becomes "track.mp3"; a path with no '/' is searched for '\\' instead, and
                    // one with neither is shown whole.
                    String fileLabel = ((toPath == null) ? "" :
                            toPath);
                    int slashIndex = fileLabel.lastIndexOf('/');
                    if (slashIndex < 0) {
                        slashIndex = fileLabel.lastIndexOf('\\');
                    }
                    if (slashIndex >= 0) {
                        // The pre-increment moves past the separator itself, so the label starts
                        // after the slash.
                        fileLabel =
                                fileLabel.substring(++slashIndex);
                    }
                    // setProgress takes int arguments, so both long byte counts are cast before
                    // use.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(fileLabel)
                                    .setProgress((int)total,
                                                 (int)progress,
                                                 false)
                                    .build();
                    // Posting under the id passed to startForeground replaces the foreground
                    // notification in place.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }
            }
            if ("com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (currentCache ||
                                cacheMap.contains(fromUri))) {
                    // CANCELLED is recorded for any matching URL, but the counter and pending set
                    // change only for a current-cache job or a pending URL.
                    cacheMap.setStatus(fromUri,
                            CacheItem.Status.CANCELLED);
                    boolean decrement = (currentCache ||
                            isDownloading(fromUri));
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (currentCache ||
                                cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri,
                            CacheItem.Status.ERROR);
                    String message = intent.getStringExtra(
                            "com.Cydelor.Musicofflineeminem.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is sent in the FILE extra of the ERROR broadcast;
                    // without one, broadcastError sends an empty FILE.
                    if ((message != null) && (message.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                                "com.Cydelor.Musicofflineeminem.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(
                                "com.Cydelor.Musicofflineeminem.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean decrement = (currentCache ||
                            isDownloading(fromUri));
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to outcomes for the save in flight; whether saved, cancelled or failed, it
     * clears savingFileName so new saves can start and then runs any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Cydelor.Musicofflineeminem.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FILENAME");
                if ((fileName != null) &&
                        fileName.equals(savingFileName)) {
                    // lastSaveTime is when this save started, so a change made while it ran still
                    // makes isChanged true.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                            "com.Cydelor.Musicofflineeminem.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "com.Cydelor.Musicofflineeminem.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((pendingLoadName != null) &&
                            (pendingLoadName.length() > 0)) {
                        // loadFile clears pendingLoadName itself when names match; the assignment
                        // after it also covers the case where loadFile skips a name already
                        // loading.
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.Cydelor.Musicofflineeminem.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FILENAME");
                if ((fileName != null) &&
                        fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingLoadName != null) &&
                            (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.Cydelor.Musicofflineeminem.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FILENAME");
                if ((fileName != null) &&
                        fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadName != null) &&
                            (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: with MERGE_AND_DELETE the loaded map is folded into the
     * current one and its file removed; otherwise only a load of the current file name is
     * accepted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.Cydelor.Musicofflineeminem.extra.MERGE_AND_DELETE", false);
                boolean mergeAndDeleteOK = false;
                if (mergeAndDelete) {
                    // merge the loaded cache into the current one and delete its file
                    if ((fileName != null) && (fileName.length() > 0) &&
                            !fileName.equals(currentFileName)) {
                        // The loaded map is looked up in the static registry under its file name;
                        // if it is not there, nothing is merged and no LOADED broadcast is sent.
                        AudioCacheMap map = findCache(fileName);
                        if (map != null) {
                            map.removalListener = deleteListener;
                            map.statusListener = statusCallback;
                            if ((map != cacheMap) &&
                                    (cacheMap != null)) {
                                // The current map is merged into the loaded one, which then
                                // becomes current and is registered under the current file name
                                // instead of its own.
                                map.merge(cacheMap);
                            }
                            cacheMap = map;
                            registerCache(currentFileName, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File loadedFile = getFileStreamPath(fileName);
                            String path = loadedFile.getAbsolutePath();
                            if (loadedFile.exists()) {
                                // The deletion result is ignored; the file counts as merged either
                                // way.
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public final void onComplete(boolean deleted) {
                                            }
                                        }
                                );
                                task.execute(path);
                            }
                            // Flags the merged file name in preferences so isNotFound reports it
                            // afterwards, then drops it from the registry.
                            markNotFound(AudioCacheService.this, fileName);
                            if (audioMaps != null) {
                                audioMaps.remove(fileName);
                            }
                            mergeAndDeleteOK = true;
                        }
                    }
                    // LOADED is broadcast only when the merge ran; a missing map or a name equal
                    // to the current file gives no broadcast.
                    if (mergeAndDeleteOK) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    if ((fileName != null) && (fileName.length() > 0) &&
                            fileName.equals(currentFileName)) {
                        // While this runs loadingFileName still equals the name, so if
                        // setCurrentFile finds no registered map its call to loadFile is skipped
                        // rather than starting the same load again.
                        setCurrentFile(fileName, true);
                        if ((fileName != null) &&
                            fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FILENAME");
                // Cancellations for any name other than the load in flight are ignored.
                if (fileName != null &&
                        fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.Cydelor.Musicofflineeminem.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is only flagged in preferences; no error is
                // broadcast and loadingFileName stays as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null &&
                        fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.Cydelor.Musicofflineeminem.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored entirely.
                if (!mergeAndDelete && (fileName != null) &&
                        fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Takes updater results keyed by the KEY extra; only a URL still pending counts down
     * activeDownloads, though a SAVED result broadcasts DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Cydelor.Musicofflineeminem.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra(
                            "com.Cydelor.Musicofflineeminem.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(
                            "com.Cydelor.Musicofflineeminem.extra.AUTOPLAY", false);
                    // Autoplay comes from the extras copied into the updater intent in
                    // FileDownloaderReceiver.
                    if (autoPlay) {
                        PendingIntent onDownloadIntent = (PendingIntent)intent.getParcelableExtra(
                                "com.Cydelor.Musicofflineeminem.extra.AUTOPLAY_INTENT");
                        if (onDownloadIntent != null) {
                            try {
                                onDownloadIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // A URL already removed by the DOWNLOADED branch of FileDownloaderReceiver is
                    // not pending here, so it is not counted down a second time.
                    if (isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.Cydelor.Musicofflineeminem.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.Cydelor.Musicofflineeminem.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.Cydelor.Musicofflineeminem.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazily builds an ongoing, low-key builder on the "audio_cache" channel; callers change its
     * content text and progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the current file name only when a status changed after the last
     * confirmed save began.
     */
    private void saveCurrent() {
        if (isChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Skips an empty name, a null map, or a name already being saved. The map is registered under
     * the name before the saver starts, because the saver intent carries only the file name.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) &&
            (map != null) && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts, so status changes made while it writes stay newer
            // than the lastSaveTime recorded on success.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Creates the set on first use, since finished downloads replace an empty set with null.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Returns true only for a non-empty name that markNotFound flagged in the "AudioCacheService"
     * preferences under "notfound_" plus the name.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService",
                    MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean(
                        "notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * apply writes the flag to memory at once and to disk asynchronously; null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(
                            "notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Static, so maps outlive any single service instance and are shared with other code through
     * registerCache and findCache; created lazily.
     */
    private static Map<String, AudioCacheMap> audioMaps;

    /**
     * ConcurrentHashMap does not accept null values, so a null map removes the entry instead of
     * storing it; null or empty names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioMaps == null) {
                audioMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                audioMaps.put(fileName, map);
            } else {
                audioMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            return ((audioMaps == null) ? null :
                    audioMaps.get(fileName));
        }
        return null;
    }

    /**
     * With no registered map for the name, a fresh empty map becomes current, is registered, and a
     * load is requested to fill it; otherwise the registered map takes over the listeners and,
     * when restore is true, first absorbs the previous current map.
     */
    final void setCurrentFile(String fileName, boolean restore) {
        AudioCacheMap map = findCache(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            registerCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            map.removalListener = deleteListener;
            map.statusListener = statusCallback;
            if (restore && (cacheMap != null) &&
                    (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    private boolean isChanged() {
        // Example: a change at time 1000 while a save that began at 900 runs; on success
        // lastSaveTime becomes 900, so this stays true and the next saveCurrent saves again.
        return (lastChangeTime > lastSaveTime);
    }

    final void requestSave(String fileName) {
        // Saves the current map under the given name, which may differ from currentFileName.
        startSaving(fileName, cacheMap);
    }

    /**
     * A request for the name already loading is dropped, and a matching pendingLoadName is cleared
     * once the loader has been started.
     */
    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) &&
                !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME",
                            fileName);
            loadingFileName = fileName;
            startService(intent);
            if ((pendingLoadName != null) &&
                    fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Cydelor.Musicofflineeminem.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic error: the FILE extra is empty and no ERROR_MESSAGE is set, unlike
        // broadcastErrorMessage.
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Cydelor.Musicofflineeminem.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.ERROR_MESSAGE",
                        message);
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads finished in the current map and for those finished by the updater for
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Cydelor.Musicofflineeminem.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FROM_URI",
                        fromUri);
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.TO_PATH",
                        toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the map's removal listener and the deleteCache callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Cydelor.Musicofflineeminem.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FROM_URI",
                        fromUri);
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.TO_PATH",
                        toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; listeners tell them apart only by the
     * file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Cydelor.Musicofflineeminem.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a successful merge load, carrying the
     * loaded file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Cydelor.Musicofflineeminem.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
