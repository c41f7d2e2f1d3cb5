/*
 * Loads a saved cache map on the IntentService's worker thread and hands it over through the
 * service registry and a local broadcast; load is static so other workers can read a cache file
 * without starting this service. onDestroy, on the main thread, marks a read in progress as
 * cancelled, and the worker checks that only after reading.
 */
package com.Cydelor.Musicofflineeminem;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files, registers the map with
 * AudioCacheService.registerCache under that name and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service was stopped while reading) or ERROR, with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written on the main thread and read on the worker thread; volatile makes the write visible
     * there.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // AtomicFile.openRead reads the file as the last finished write left it, not a
        // half-written one.
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new AtomicFile(context.getFileStreamPath(fileName)).openRead()));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            // Runs also when read throws, for example on an unknown status name wrapped as
            // IOException.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME");
        // A missing or empty name skips loading and reports ERROR.
        String result = "ERROR";
        if ((fileName != null) && (fileName.length() > 0)) {
            try {
                AudioCacheMap map = load(this, fileName);
                // A map read after cancellation is dropped rather than registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.Cydelor.Musicofflineeminem.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME", fileName);
        broadcast.putExtra("com.Cydelor.Musicofflineeminem.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Cydelor.Musicofflineeminem.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Set before the service ends so a read still running reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
