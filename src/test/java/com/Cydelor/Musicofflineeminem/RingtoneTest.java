/*
 * Checks setting an asset track as ringtone, notification or alarm sound from the screen's
 * per-track context menu: the permission dialogs, the refusals, and the SetRingtoneService run
 * that writes the MediaStore entry. Helpers such as open, choose, menu, loadStream and idle come
 * from TrackInfoTest. The screen's service starts are only recorded, so assertSet runs
 * SetRingtoneService by hand with the recorded intent. Outcomes are read from the latest toast,
 * the default URIs RingtoneManager reports, and the content resolver's rows.
 */
package com.Cydelor.Musicofflineeminem;

import static com.Cydelor.Musicofflineeminem.TrackInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachSoundIsSetThroughTheMediaStoreAfterSettingsScreenAndStoragePermission() throws Exception {
		// GSM so the ringtone entry is offered; the next test sets NONE to hide it.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// WRITE_SETTINGS starts denied and storage asks for a rationale, so the screen explains
		// and requests each in turn.
		writeSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Audio550583 screen = open().get();

		choose(screen, 0, "Set as ringtone");
		confirm(R.string.write_settings_permission_request);
		// The settings screen is started for a result; the op is switched to allowed before
		// RESULT_OK is delivered.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		confirm(R.string.file_save_permission_request);
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
		// Granted in the shadow before the callback, so the screen's own check matches the result
		// array.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		// The later types, set from track 0, need no further dialogs since both permissions are
		// now held.
		Uri first = assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "ringtone");
		choose(screen, 0, "Set as notification sound");
		assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "notification sound");
		choose(screen, 0, "Set as alarm sound");
		assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "alarm sound");

		// set again, the track's earlier ringtone entry is replaced
		choose(screen, 0, "Set as ringtone");
		// Setting the ringtone again yields a new URI, and the first entry's row no longer exists.
		assertNotEquals(first, assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "ringtone"));
		try (Cursor gone = app.getContentResolver().query(first, null, null, null, null)) {
			assertEquals(0, gone.getCount());
		}
	}

	/** Runs the service that the screen started: the track is the type's default, and the screen says so. */
	private Uri assertSet(int type, String flag, String name) throws IOException {
		// The service is created and onHandleIntent called by hand with the recorded start; idling
		// then shows its toast.
		Intent start = startedRingtoneService();
		Robolectric.buildService(SetRingtoneService.class, start).create().get().onHandleIntent(start);
		idle();
		assertEquals("The track is set as the " + name + ".", ShadowToast.getTextOfLatestToast());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		ContentResolver resolver = app.getContentResolver();
		// The default URI must open to the same bytes as the track1.wav asset.
		try (InputStream in = resolver.openInputStream(uri); InputStream asset = app.getAssets().open("track1.wav")) {
			assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
		}
		// The entry's flag column for this type reads 1.
		try (Cursor entry = resolver.query(uri, new String[] { flag }, null, null, null)) {
			assertTrue(entry.moveToFirst());
			assertEquals(1, entry.getInt(0));
		}
		return uri;
	}

	@Test
	public void ringtoneNotOfferedWithoutTelephonyAndNoSoundWithoutStorage() {
		// No phone type hides the ringtone entry; unmounted storage makes the notification sound
		// fail with a toast and no service start.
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
	public void trackIsLookedForInsideTheGivenFolderAndItsAbsenceShownOnTheScreen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		// An asset track with folder sounds, where track1.wav is not found, so the alarm fails and
		// no default is recorded.
		Intent start = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("track1.wav", "", "", AudioItem.Type.ASSET))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "sounds")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		Robolectric.buildService(SetRingtoneService.class, start).create().get().onHandleIntent(start);
		idle();

		assertEquals("Unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	private Intent startedRingtoneService() {
		// Consumes recorded starts up to the first for SetRingtoneService; null when there is
		// none.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
			if (start.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return start;
			}
		}
		return null;
	}

	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Checks the message of the confirm dialog that is up, and presses OK. */
	private static void confirm(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(dialog.getContext().getString(message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Runs the work the OK press posted before the caller continues.
		idle();
	}
}
