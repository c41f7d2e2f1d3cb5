package com.Cydelor.Musicofflineeminem;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an asset track the device's ringtone, notification sound or alarm sound: copies it to the
 * shared folder for that kind of sound, enters it in the media store and sets it as the default.
 * Reports RINGTONE_SET or ERROR as a local broadcast that carries the type.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.Cydelor.Musicofflineeminem.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.Cydelor.Musicofflineeminem.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.Cydelor.Musicofflineeminem.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.Cydelor.Musicofflineeminem.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.Cydelor.Musicofflineeminem.SetRingtoneService.ERROR";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		int type = -1;
		if (intent != null) {
			type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
			try {
				set = setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
						intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			} catch (IOException | RuntimeException e) {
				Log.e(TAG, "Unable to set the sound", e);
			}
		}
		Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** False for a missing item or an unknown type, and when the media store takes no entry. */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String flag;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			return false;
		}
		if (item == null) {
			return false;
		}

		// asset files can be put in folders under /assets
		String asset = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(flag, true);
		Uri uri;
		try (InputStream in = getAssets().open(asset)) {
			uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					? insertEntry(in, directory + "/", name, values) : writeFile(in, directory, name, values);
		}
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * The media store names the file, in the type's folder: an earlier entry of the same name there
	 * is deleted, and the track is written through the new entry.
	 */
	private Uri insertEntry(InputStream in, String relativePath, String name, ContentValues values) throws IOException {
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		try (Cursor earlier = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
				new String[] { name, relativePath }, null)) {
			while (earlier != null && earlier.moveToNext()) {
				resolver.delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
			}
		}
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		Uri uri = resolver.insert(table, values);
		if (uri != null) {
			try (OutputStream out = resolver.openOutputStream(uri)) {
				copy(in, out);
			}
		}
		return uri;
	}

	/** Before API 29: the track is copied to the shared folder and entered by its path. */
	private Uri writeFile(InputStream in, String directory, String name, ContentValues values) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
		}

		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);

		// an earlier entry for the same file is replaced
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		resolver.delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
		return resolver.insert(table, values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}
}
