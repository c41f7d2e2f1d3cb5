package com.Cydelor.Musicofflineeminem;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * and broadcasts SAVED, CANCELLED (the service was stopped while writing; the old file stays) or
 * ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private final AtomicBoolean cancelled = new AtomicBoolean();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so from Android O the service must go to the foreground
     * at once. The channel is made here when AudioCacheService has not made it.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.saving_audio_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            service.startForeground(R.id.audio_cache_save_notification, notification);
        }
    }

    /**
     * Replaces the file whole, so a failed or cancelled write leaves the old one. Returns false,
     * without writing, once cancelled is set by the time the data is ready.
     */
    static boolean save(Context context, String fileName, AudioCacheMap map,
                        AtomicBoolean cancelled) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            map.write(data);
            data.flush();
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
        if (cancelled.get()) {
            file.failWrite(out);
            return false;
        }
        file.finishWrite(out);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                result = save(this, fileName, map, cancelled) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.Cydelor.Musicofflineeminem.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Cydelor.Musicofflineeminem.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled.set(true);
        super.onDestroy();
    }
}
