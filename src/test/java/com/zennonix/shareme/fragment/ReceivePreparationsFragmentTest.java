/*
 * Drives the checklist inside ConnectionManagerActivity under Robolectric. Each test first sets
 * Bluetooth, Wi-Fi, write-settings, the location service and the coarse-location permission
 * through shadows, and then starts the activity. It then clicks rows, answers the activities those
 * clicks started and checks which views show. Every step idles the main looper, so that posted
 * fragment transactions and broadcasts run before anything is asserted.
 */
package com.zennonix.shareme.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.zennonix.shareme.R;
import com.zennonix.shareme.activity.ConnectionManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ReceivePreparationsFragmentTest {

    /**
     * This is the same application the activity runs in, so the system services fetched from it
     * are the ones whose state the screen shows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so a test can replay lifecycle steps on the running activity.
     */
    private ActivityController<ConnectionManagerActivity> controller;
    private ConnectionManagerActivity activity;

    /** Sets the system state that the checklist reads, then starts the app as the launcher does. */
    private void start(boolean bluetooth, boolean wifi, boolean writeSettings, boolean location, boolean coarseLocation) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
        setCanWrite(writeSettings);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(location);
        // The permission is only ever granted here, never revoked. A false argument therefore
        // relies on each test getting a fresh application that holds no permissions.
        if (coarseLocation)
            shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(ConnectionManagerActivity.class).setup();
        activity = controller.get();
        // This idle lets posted work from startup finish, including the swap to Receive when every
        // item already holds, before any test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWrite(boolean canWrite) {
        // Sets the write-settings app op for this app's uid and package, with MODE_ERRORED as the
        // denied state.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Only the view's own visibility is read, not its parents'. A button inside a hidden row would
     * still count as shown.
     */
    private boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * performClick runs the listener synchronously, and the idle afterwards runs whatever the
     * listener posted.
     */
    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the activity that the last click started and answers it, as the system does on return. */
    private Intent returnFromStartedActivity() {
        // If the click started nothing, started is null and the next line fails the test with a
        // NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers RESULT_OK with no data for that intent. Tests therefore change the system state
        // before calling this helper, because the row is rechecked when the result arrives.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    /**
     * Looks in the same container that showFragment replaces.
     */
    private boolean showsReceive() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ReceiveFragment;
    }

    @Test
    public void opensWithEachRowsButtonAndDoneDisabled() {
        // Every item is off here, so each row shows its button rather than its tick.
        start(false, false, false, false, false);
        for (int id : new int[]{R.id.btnBluetooth, R.id.btnWifi, R.id.clHotspotPreparation, R.id.btnHotspot, R.id.btnLocation})
            assertTrue(shows(id));
        for (int id : new int[]{R.id.ivBluetoothEnabled, R.id.ivWifiEnabled, R.id.ivHotspotEnabled, R.id.ivLocationEnabled})
            assertFalse(shows(id));
        assertFalse(view(R.id.btnDone).isEnabled());
        assertFalse(showsReceive());
    }

    @Test
    public void backImageLeavesTheScreen() {
        start(false, false, false, false, false);
        click(R.id.back_btn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothButtonAsksToTurnItOnAndRowFollowsTheAdapter() {
        // Bluetooth is the only item that is off, so it alone keeps the screen on the checklist at
        // start.
        start(false, true, true, true, true);
        click(R.id.btnBluetooth);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, returnFromStartedActivity().getAction());
        assertTrue(shows(R.id.ivBluetoothEnabled));
        assertFalse(shows(R.id.btnBluetooth));
    }

    @Test
    public void wifiButtonOpensSettingsAndRowFollowsResultAndBroadcast() {
        start(false, false, true, true, true);
        click(R.id.btnWifi);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, returnFromStartedActivity().getAction());
        assertTrue(shows(R.id.ivWifiEnabled));

        // The Wi-Fi row changes here with no activity result at all, only through the state-change
        // broadcast sent below.
        wifiManager.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(R.id.btnWifi));
        assertFalse(shows(R.id.ivWifiEnabled));
    }

    @Test
    public void systemSettingsButtonOpensWriteSettingsAndRowFollowsCanWrite() {
        start(false, false, false, false, false);
        click(R.id.btnHotspot);
        setCanWrite(true);
        Intent started = returnFromStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        // The data URI names this app's package, which points the write-settings screen at this
        // app.
        assertEquals("package:com.zennonix.shareme", started.getDataString());
        assertTrue(shows(R.id.ivHotspotEnabled));
        assertFalse(shows(R.id.btnHotspot));

        // Starts a second activity with write access already held. The whole hotspot row container
        // hides, not just its button.
        start(false, false, true, false, false);
        assertFalse(shows(R.id.clHotspotPreparation));
    }

    @Test
    public void locationRowNeedsBothTheServiceAndThePermission() {
        // Every item except location holds, so the location row decides whether Done is enabled.
        start(true, true, true, false, false);
        click(R.id.btnLocation);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // The newest started activity comes first: the location settings, after the permission prompt.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // Robolectric shows no permission prompt, so the result is delivered by hand after
        // granting. The service is still off, so the row stays undone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shows(R.id.btnLocation));
        assertFalse(view(R.id.btnDone).isEnabled());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        returnFromStartedActivity();
        assertTrue(shows(R.id.ivLocationEnabled));
        assertTrue(view(R.id.btnDone).isEnabled());

        // Turning the service off elsewhere and coming back must not keep the row done.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // Replays leaving for another app and coming back. The row must be rechecked on resume,
        // not only when an activity result arrives.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsReceive());
        assertTrue(shows(R.id.btnLocation));
        assertFalse(view(R.id.btnDone).isEnabled());
    }

    @Test
    public void doneMovesToReceive() {
        // Once the missing item is fixed mid-screen, the checklist stays in place until Done is
        // clicked, unlike the skip at start.
        start(false, true, true, true, true);
        click(R.id.btnBluetooth);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        returnFromStartedActivity();
        assertFalse(showsReceive());
        click(R.id.btnDone);
        assertTrue(showsReceive());
    }

    @Test
    public void skipsToReceiveWhenAllHoldAtStart() {
        // With every item holding at start, the checklist gives way to Receive without any click.
        start(true, true, true, true, true);
        assertTrue(showsReceive());
    }
}
