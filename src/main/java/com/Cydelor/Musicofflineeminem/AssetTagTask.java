package com.Cydelor.Musicofflineeminem;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the app's assets, and closes its descriptor. */
public class AssetTagTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

	public AssetTagTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				// the retriever holds its own reference to the file
			}
		}
	}
}
