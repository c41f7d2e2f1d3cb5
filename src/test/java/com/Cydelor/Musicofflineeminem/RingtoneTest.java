package com.Cydelor.Musicofflineeminem;

import static com.Cydelor.Musicofflineeminem.TrackInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void recordMediaStore() {
		// The host's media provider models scoped storage only, which refuses entries named by file
		// path; without it the resolver records the statements a device's media store would get.
		ShadowContentResolver.registerProviderInternal("media", null);
	}

	@Test
	public void ringtoneIsSetAfterSettingsScreenAndStoragePermission() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Audio550583 screen = open().get();

		choose(screen, 0, "Set as ringtone");
		confirm(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		confirm(R.string.file_save_permission_request);
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		Intent start = startedRingtoneService();
		Robolectric.buildService(SetRingtoneService.class, start).create().get().onHandleIntent(start);

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
		assertEquals(app.getAssets().openFd("track1.wav").getLength(), copy.length());
		ShadowContentResolver media = shadowOf(app.getContentResolver());
		ShadowContentResolver.DeleteStatement replaced = media.getDeleteStatements().get(0);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, replaced.getUri());
		assertArrayEquals(new String[] { copy.getAbsolutePath() }, replaced.getSelectionArgs());
		ContentValues entry = media.getInsertStatements().get(0).getContentValues();
		assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Boolean.TRUE, entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// the host's media store numbers its entries from 1
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void ringtoneNotOfferedWithoutTelephonyAndNoSoundWithoutStorage() {
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio550583 screen = open().get();

		ListView items = menu(screen, 0).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			assertNotEquals("Set as ringtone", items.getItemAtPosition(i).toString());
		}
		choose(screen, 0, "Set as notification sound");
		assertEquals("Unable to set the notification sound: no external storage is available.",
				ShadowToast.getTextOfLatestToast());
		assertNull(startedRingtoneService());
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio550583 screen = open().get();
		loadStream(screen, "http://127.0.0.1:9/stream");

		choose(screen, 0, "Set as alarm sound");
		assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNull(startedRingtoneService());
	}

	@Test
	public void trackIsLookedForInsideTheGivenFolderAndItsAbsenceReported() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		Intent start = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("track1.wav", "", "", AudioItem.Type.ASSET))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "sounds")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		Robolectric.buildService(SetRingtoneService.class, start).create().get().onHandleIntent(start);
		idle();

		assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), heard);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	private Intent startedRingtoneService() {
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
			if (start.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return start;
			}
		}
		return null;
	}

	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Checks the message of the confirm dialog that is up, and presses OK. */
	private static void confirm(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(dialog.getContext().getString(message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
