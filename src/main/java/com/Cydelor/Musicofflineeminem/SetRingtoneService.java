package com.Cydelor.Musicofflineeminem;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Reports RINGTONE_SET or ERROR as a local broadcast.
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
		if (intent != null) {
			try {
				set = setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
						intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
			} catch (IOException | RuntimeException e) {
				Log.e(TAG, "Unable to set the sound", e);
			}
		}
		Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, new File(item.uri).getName());
		try (InputStream in = getAssets().open(asset); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(flag, true);

		// an earlier entry for the same file is replaced
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		resolver.delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
		Uri uri = resolver.insert(table, values);
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}
}
