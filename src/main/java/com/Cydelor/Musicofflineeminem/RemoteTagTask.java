package com.Cydelor.Musicofflineeminem;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class RemoteTagTask extends TrackInfoTask.TagTask<String> {

	public RemoteTagTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		// the variant with headers is the one that opens network addresses
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
