package com.Cydelor.Musicofflineeminem;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the UI thread and tells the listener on the UI thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onComplete(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onComplete(deleted);
        }
    }
}
