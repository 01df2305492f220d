/*
 * Robolectric tests for setting a row's track as the ringtone, notification sound or alarm sound
 * from the row's context menu. A choice first passes the write-settings check, then the storage
 * permission, then reaches SetRingtoneService, and the setUp receiver collects the service's
 * result broadcasts. Write-settings access, the phone type and the storage state are set through
 * shadows, so each test starts refused and then allows exactly what it exercises. The helpers open
 * menus, answer dialogs and permission prompts as the platform would, and then check either the
 * copied MediaStore entry or that the request was dropped.
 */
package com.belvotor.lagublackpinklengkap;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A row's track made the ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Row of the "Live radio" entry, which cannot be set as a sound.
     */
    private static final int LIVE_ROW = 5;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every ACTION_RINGTONE_SET and ACTION_ERROR broadcast in arrival order. Tests expect none, or
     * exactly one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;
    private Audio482495 activity;

    @Before
    public void setUp() {
        // Each test starts with mounted storage, a GSM phone and no write-settings access.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phone(TelephonyManager.PHONE_TYPE_GSM);
        writeSettings(false);
        host = new AppHost();
        activity = host.launch();
        // The receiver is registered after launch, so only broadcasts from the chosen actions are
        // recorded.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void ringtoneAfterTheWriteSettingsScreenAndTheStoragePrompt() throws Exception {
        choose(0, R.string.audio_context_menu_ringtone);
        // Without write-settings access, an explanation dialog comes first, and its positive
        // button opens the system screen for this package.
        clickDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        // The storage permission is requested only after write settings are settled.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        writeSettings(true);  // the user allows it
        // Even a CANCELED result moves on here, because the access check happens after returning
        // from the screen.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        grantStorage();
        assertSet(RingtoneManager.TYPE_RINGTONE, "Intro", "intro.ogg", "Ringtones/");
    }

    @Test
    public void notificationSoundAfterTheStorageRationale() throws Exception {
        writeSettings(true);
        // With the rationale flag set, a dialog explains the storage need before the platform
        // prompt is shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, R.string.audio_context_menu_notification_sound);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        grantStorage();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, "Melody", "melody.ogg", "Notifications/");
    }

    @Test
    public void alarmSoundAtOnceWithBothAccessesHeld() throws Exception {
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // With both accesses already held, there is neither a dialog nor a prompt, and the service
        // is started directly.
        choose(3, R.string.audio_context_menu_alarm_sound);  // a track of the more.m3u playlist
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        host.pump();
        assertSet(RingtoneManager.TYPE_ALARM, "Outro", "outro.ogg", "Alarms/");
    }

    @Test
    public void refusalsShowTheirToastsAndStartNothing() {
        writeSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        choose(LIVE_ROW, R.string.audio_context_menu_alarm_sound);
        // The live row is refused before any permission step, with the sound's name placed in the
        // toast.
        assertRefused(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)));

        // Unmounted storage is refused with its own toast, and mounted storage is restored for the
        // next case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertRefused(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A ringtone entry of a menu opened before telephony went away.
        MenuItem ringtone = menuItem(0, R.string.audio_context_menu_ringtone);
        // Telephony goes away after the menu was built, so the ringtone choice is refused when it
        // is handled.
        phone(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(ringtone);
        assertRefused(app.getString(R.string.unable_to_set_ringtone_on_wifi));

        // Without telephony the entry is not offered, the other two still work.
        assertNull(menuItem(0, R.string.audio_context_menu_ringtone));
        choose(0, R.string.audio_context_menu_notification_sound);
        host.pump();
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());
        assertNotNull(menuItem(0, R.string.audio_context_menu_alarm_sound));
    }

    /**
     * Write settings refused three ways: negative button, back, and returning from the settings
     * screen with RESULT_OK while access is still off.
     */
    @Test
    public void writeSettingsRefusedByButtonBackOrTheSettingsScreen() {
        choose(0, R.string.audio_context_menu_alarm_sound);
        clickDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertDropped();

        choose(0, R.string.audio_context_menu_alarm_sound);
        cancelDialog();  // back
        assertDropped();

        choose(0, R.string.audio_context_menu_alarm_sound);
        clickDialog(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        assertDropped();
    }

    @Test
    public void storageRefusedByRationaleOrPromptOrInterrupted() {
        writeSettings(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        clickDialog(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose(0, R.string.audio_context_menu_alarm_sound);
        cancelDialog();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertDropped();

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // A denial and an interrupted prompt, delivered as empty arrays, both drop the request
        // under the same request code.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertDropped();
        choose(0, R.string.audio_context_menu_alarm_sound);
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);  // interrupted
        assertDropped();
    }

    // ---- helpers ----

    private static void phone(int type) {
        TelephonyManager manager = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The context menu offers the ringtone entry only for a phone type other than NONE.
        shadowOf(manager).setPhoneType(type);
    }

    private static void writeSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the WRITE_SETTINGS app op for this app's uid, which assertDropped reads back via
        // Settings.System.canWrite.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The entry of the row's context menu, built as a long press builds it; null when absent. */
    private MenuItem menuItem(int row, int titleRes) {
        Menu menu = AppHost.contextMenu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            // Menu titles are CharSequences, so they are compared with contentEquals against the
            // resource string.
            if (app.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    private void choose(int row, int titleRes) {
        // Resetting the dialog shadow means any latest dialog comes from this choice alone.
        ShadowDialog.reset();
        MenuItem item = menuItem(row, titleRes);
        assertNotNull(item);
        // The activity must report the choice as handled, which a refused one also does.
        assertTrue(activity.onContextItemSelected(item));
    }

    private static void clickDialog(int messageRes, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The message is checked before the click so a dialog cannot be answered by mistake.
        assertEquals(RuntimeEnvironment.getApplication().getString(messageRes), message.getText().toString());
        dialog.getButton(button).performClick();
        // The click handler's follow-up work is posted to the main looper, so it only runs when
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cancelDialog() {
        // Cancelling is the same path as pressing back.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The storage prompt answered yes, as the platform would deliver it. */
    private void grantStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The prompt must ask for storage alone. The grant is recorded before the callback so
        // later checks see it.
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
    }

    /** The track copied into shared storage, flagged for its type only and made the default. */
    private void assertSet(int type, String title, String asset, String directory) throws Exception {
        // Exactly one success broadcast, with the chosen type as its extra.
        assertEquals(1, broadcasts.size());
        Intent done = broadcasts.get(0);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, done.getAction());
        assertEquals(type, done.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        // The system default for the type must point to a copy with the asset's exact bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (InputStream copy = app.getContentResolver().openInputStream(uri);
             InputStream original = app.getAssets().open(asset)) {
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The copy lands in the type's folder, named after the title plus ".ogg".
            assertEquals(directory, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(title + ".ogg", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            for (int i = 0; i < flags.length; i++) {
                // Only the flag matching the type is set. For TYPE_ALARM, IS_ALARM is non-zero
                // while IS_RINGTONE and IS_NOTIFICATION are 0.
                assertEquals(flags[i], types[i] == type, row.getInt(row.getColumnIndexOrThrow(flags[i])) != 0);
            }
        }
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refusal starts no service, and even after a pump no broadcast has arrived.
        assertNull(shadowOf(app).peekNextStartedService());
        host.pump();
        assertTrue(broadcasts.isEmpty());
    }

    /** No settings screen opened, nothing started; a late settings result finds nothing pending. */
    private void assertDropped() {
        // Drains every pending activity-for-result start and fails if any one of them is the
        // write-settings screen.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, r.intent.getAction());
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        boolean canWrite = Settings.System.canWrite(app);
        ShadowDialog.reset();
        writeSettings(true);
        // Delivers a late OK result under request code 50 while writing is allowed, then restores
        // the earlier access. It must raise no dialog, permission request, service start or
        // broadcast.
        shadowOf(activity).callOnActivityResult(50, android.app.Activity.RESULT_OK, null);
        writeSettings(canWrite);
        host.pump();
        assertNull(ShadowDialog.getLatestDialog());
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(broadcasts.isEmpty());
    }
}
