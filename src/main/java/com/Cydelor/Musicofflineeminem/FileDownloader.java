package com.Cydelor.Musicofflineeminem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; 0 when the size is unknown), DOWNLOADED, CANCELLED or
 * ERROR (ERROR_MESSAGE), each with all the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...). The data goes to TO_PATH + ".part" and is
 * renamed when complete, so a file at TO_PATH is always whole; without OVERWRITE an existing one is
 * kept and reported DOWNLOADED.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.Cydelor.Musicofflineeminem.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.Cydelor.Musicofflineeminem.FileDownloader.broadcast.";
    private static final String EXTRA = "com.Cydelor.Musicofflineeminem.extra.";

    /**
     * The TIMESTAMP of the latest CANCEL per URI: a download of that URI requested no later is
     * cancelled, whether running or still queued. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here on the main thread, because onHandleIntent would see it only after the
        // running download. The intent is still queued and ignored there.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void broadcast(Intent request, String result) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        request.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(request, "ERROR");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                broadcastError(intent, getString(R.string.download_http_error, code,
                        connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            String baseType = (type == null) ? "" : type.split(";")[0].trim();
            ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (badTypes != null) {
                for (String badType : badTypes) {
                    if (baseType.equalsIgnoreCase(badType)) {
                        broadcastError(intent, getString(R.string.download_unacceptable_type, baseType));
                        return;
                    }
                }
            }
            long total = Math.max(0, connection.getContentLength());
            long bytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // at most two updates a second, so the progress notification isn't flooded
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS");
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                part.delete();
                broadcastError(intent, getString(R.string.unable_to_save_file, toPath));
            }
        } catch (IOException e) {
            part.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
