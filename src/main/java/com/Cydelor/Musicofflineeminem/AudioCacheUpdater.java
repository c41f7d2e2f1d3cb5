package com.Cydelor.Musicofflineeminem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a download that finished for a cache file other than the service's current one:
 * SET_DOWNLOADED marks KEY cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one,
 * else the file's, else a new one) and saves it to that file. Broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.Cydelor.Musicofflineeminem.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(
                "com.Cydelor.Musicofflineeminem.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Cydelor.Musicofflineeminem.extra.KEY");
        String path = intent.getStringExtra("com.Cydelor.Musicofflineeminem.extra.PATH");
        String result = "ERROR";
        if ((fileName != null) && (fileName.length() > 0) && (key != null) && (path != null)) {
            try {
                AudioCacheMap map = AudioCacheService.findCache(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                result = AudioCacheSaver.save(this, fileName, map, cancelled) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.Cydelor.Musicofflineeminem.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        super.onDestroy();
    }
}
