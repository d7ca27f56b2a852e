/*
 * Sets ringtone, notification and alarm sounds from a row's context menu. Remote and live tracks
 * are served by a local AudioHostServer, and a content provider registered under MediaStore's
 * authority records inserted rows by file path. A local broadcast receiver keeps the last part of
 * each RINGTONE_SET or ERROR action in order, so the tests can count outcomes. assertSet checks
 * the copied file byte for byte against the asset and checks that the system default points at the
 * recorded row. The permission test goes through WRITE_SETTINGS via the settings screen, then
 * WRITE_EXTERNAL_STORAGE, before anything is copied.
 */
package com.elrizo.RaftaarSongs;

import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import audiohost.AudioHostServer;

/** Set as ringtone, notification sound or alarm from a row's context menu: the permission steps, the refusals, the copy. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /** The media store of the devices the app targets (before Android 10; Robolectric's refuses _data): one row per path. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are keyed by the _data path, so a second insert for a path already held is refused.
         */
        final Map<String, ContentValues> rows = new HashMap<>();
        private long id;
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) {
            // The id counter rises even when the insert is then refused.
            values.put("_id", ++id);
            // putIfAbsent returns the existing row when the path is taken. In that case insert
            // returns null instead of a URI.
            return rows.putIfAbsent(values.getAsString("_data"), values) == null ? ContentUris.withAppendedId(uri, id) : null;
        }
        /**
         * The first selection argument is taken as the path, and the selection text itself is
         * ignored. Returns 1 when a row was removed, else 0.
         */
        public int delete(Uri uri, String selection, String[] args) { return rows.remove(args[0]) != null ? 1 : 0; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A path relative to the working directory. The server serves these files, and assertSet
     * compares against them.
     */
    private static final String ASSETS = "src/main/assets/Audioplayer_1581370079_4c52105340/playlist_0/";
    private Host host;
    private AudioHostServer server;
    private MediaStoreStandIn media;
    private Audioplayer_1581370079_4c52105340 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void open() throws Exception {
        host = new Host();
        // Port 0 lets the system choose a free port; url() builds each address from the port
        // actually bound.
        server = new AudioHostServer(0, new File(ASSETS));
        // Row 0 is an asset, row 1 a remote file and row 2 a live stream. The tests below use
        // these indexes.
        host.savePlaylist(new String[] { "track_01.wav", server.url("/audio/track_02.wav"), server.url("/live") },
                new String[] { "Asset", "Remote", "Live" }, new String[] { "", "", "" },
                new String[] { "AUDIO", "AUDIO", "LIVE_STREAM" });
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Storage starts out mounted; the first test unmounts it near its end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter("com.elrizo.RaftaarSongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.elrizo.RaftaarSongs.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only broadcasts sent through LocalBroadcastManager reach this receiver. Cutting after
        // the last dot leaves RINGTONE_SET or ERROR.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The screen opens last, once the playlist, the provider and the receiver are all ready.
        activity = host.openScreen().get();
    }

    @After
    public void close() {
        server.stop();
    }

    /**
     * Settling after the choice lets the copy finish before anything is asserted.
     */
    private void choose(int row, int group) {
        Host.choose(activity, row, group);
        host.settle();
    }

    /** The copy in the folder holds the track's bytes, and the default sound is its media store row, so flagged. */
    private void assertSet(String folder, String name, int type, String flag) throws Exception {
        final File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(Files.readAllBytes(Paths.get(ASSETS + name)), Files.readAllBytes(file.toPath()));
        final ContentValues row = media.rows.get(file.getAbsolutePath());
        // The expected default is EXTERNAL_CONTENT_URI with the row's _id appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getAsLong("_id")),
                getActualDefaultRingtoneUri(activity, type));
        assertTrue(row.getAsBoolean(flag));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void setsEachSoundFromAnAssetOrARemoteFileAndRefusesALiveStream() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The second argument picks the sound: 1 ringtone, 2 notification, 3 alarm.
        choose(0, 1);
        assertSet(Environment.DIRECTORY_RINGTONES, "track_01.wav", TYPE_RINGTONE, IS_RINGTONE);
        assertEquals("Asset", media.rows.values().iterator().next().getAsString(MediaStore.MediaColumns.TITLE));
        choose(1, 2);
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, "track_02.wav", TYPE_NOTIFICATION, IS_NOTIFICATION);
        choose(0, 3);
        assertSet(Environment.DIRECTORY_ALARMS, "track_01.wav", TYPE_ALARM, IS_ALARM);
        // setting it again replaces the file's media store row
        choose(0, 1);
        // assertSet looks the row up by path, so this checks the row now held for that path.
        assertSet(Environment.DIRECTORY_RINGTONES, "track_01.wav", TYPE_RINGTONE, IS_RINGTONE);
        // Four sets give four RINGTONE_SET broadcasts, one each.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);

        // a remote file that can't be fetched
        server.stop();
        // The fetch fails against the stopped server, giving the fifth broadcast, ERROR.
        choose(1, 1);
        assertEquals("ERROR", broadcasts.get(4));

        // The screen refuses a live stream itself, with a toast naming the sound. No service is
        // started and no broadcast is sent.
        choose(2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(5, broadcasts.size());

        // a device without telephony is offered no ringtone; without external storage the screen refuses
        shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Item 1 (ringtone) is gone from the menu, while item 3 (alarm) is still offered.
        assertNull(Host.menuItem(Host.contextMenu(activity, 0), 1));
        assertNotNull(Host.menuItem(Host.contextMenu(activity, 0), 3));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(5, broadcasts.size());
    }

    @Test
    public void asksForWriteSettingsThenStorageBeforeSettingTheRingtone() throws Exception {
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED for WRITE_SETTINGS makes the screen ask first with its dialog.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the system settings screen for write settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // the user allows it; then the storage permission is asked for
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result arrives after the mode was switched to allowed, so the screen moves on to the
        // storage permission request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Nothing has been started yet, because the storage permission is still pending.
        assertNull(shadowOf(host.app).peekNextStartedService());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED, so the set now goes ahead and copies the file.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
        host.settle();
        assertSet(Environment.DIRECTORY_RINGTONES, "track_01.wav", TYPE_RINGTONE, IS_RINGTONE);
    }
}
