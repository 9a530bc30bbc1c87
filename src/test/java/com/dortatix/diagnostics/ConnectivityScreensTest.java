package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.dortatix.diagnostics.Connectivity.BluetoothHandler;
import com.dortatix.diagnostics.Connectivity.NFCTest;
import com.dortatix.testing.DiagnosticsRun;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * The connectivity test screens, each started by its test name; the radios are Robolectric's
 * (Bluetooth adapter, connectivity manager, Wi-Fi scan results, telephony cell info, NFC adapter,
 * location mode) and the result is what the call settles with.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityScreensTest {
    private Application app;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
        // The handler keeps the first context it is given; each test has a new application.
        BluetoothHandler.mInstance = null;
    }

    private JSONObject run(String test, String... keyValues) throws JSONException {
        Promise call = DiagnosticsRun.start(1, test, keyValues);
        DiagnosticsRun.launched();
        return DiagnosticsRun.result(call);
    }

    private static void assertResult(String expected, String expectedReason, JSONObject result) throws JSONException {
        assertEquals(result.toString(), expected, result.getString("result"));
        if (expectedReason != null) {
            assertEquals(result.toString(), expectedReason, result.getJSONArray("extra").getJSONObject(0).getString("value"));
        }
    }

    /** Runs the main looper until the condition holds (the screens work on their own timer threads). */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private int locationMode() {
        return Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, -1);
    }

    @Test
    public void bluetoothIsTurnedOnDiscoversADeviceAndIsTurnedOffAgain() throws JSONException {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        Promise call = DiagnosticsRun.start(1, "CONNECTIVITY_BLUETOOTH_QUALIFICATION");
        DiagnosticsRun.launched();
        assertTrue(adapter.isEnabled());
        until(adapter::isDiscovering);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        assertResult("pass", "Test Success", DiagnosticsRun.result(call));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void bluetoothWithoutScanPermissionAborts() throws JSONException {
        assertResult("aborted", "Missing Bluetooth Permission", run("CONNECTIVITY_BLUETOOTH_QUALIFICATION"));
    }

    @Test
    public void dataConnectivityPassesOnAConnectedMobileNetwork() throws JSONException {
        assertResult("pass", "Connected", run("CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION"));
    }

    @Test
    public void dataConnectivityFailsWhenMobileIsDownAfterTakingWifiOffAndOn() throws JSONException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertResult("fail", "Disconnected, WiFi is turned on.", run("CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION"));
    }

    @Test
    public void dataConnectivityWithoutAMobileNetworkIsCancelled() throws JSONException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertResult("cancelled", "Hardware isn't available", run("CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION"));
    }

    @Test
    public void dataConnectivityTimingOutWhileWaitingForWifiReportsOnce() throws JSONException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: Wi-Fi does not come back, so the check (at 2 s) still waits for it at the timeout.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Promise call = DiagnosticsRun.start(1, "CONNECTIVITY_DATA_CONNECTIVITY_QUALIFICATION", "timeout", "3");
        DiagnosticsRun.launched();
        DisplayScreensTest.Dones dones = new DisplayScreensTest.Dones();
        EventBus.getDefault().register(dones);
        assertResult("fail", "Timeout", DiagnosticsRun.result(call));
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals(1, dones.count);
    }

    @Test
    public void gpsTurnsLocationOnForTheCheckAndOffAgain() throws JSONException {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertResult("pass", "Test Success", run("CONNECTIVITY_GPS_SIGNAL_QUALIFICATION"));
        assertEquals(Settings.Secure.LOCATION_MODE_OFF, locationMode());
    }

    private void nfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void nfcStatusPassesWithTheAdapterStateInExtra() throws JSONException {
        nfc();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        JSONObject result = run("CONNECTIVIYT_NFC_STATUS_QUALIFICATION");
        assertResult("pass", "Test Success", result);
        assertEquals("Disabled", result.getString("Extra"));
    }

    @Test
    public void nfcStatusWithoutAnAdapterFails() throws JSONException {
        JSONObject result = run("CONNECTIVIYT_NFC_STATUS_QUALIFICATION");
        assertResult("fail", "Test Failed", result);
        assertEquals("Not Supported", result.getString("Extra"));
    }

    @Test
    public void nfcTagReadThroughForegroundDispatchPasses() throws JSONException {
        nfc();
        grant(Manifest.permission.NFC);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        Promise call = DiagnosticsRun.start(1, "CONNECTIVITY_NFC_TEST_INTERACTIVE");
        NFCTest screen = (NFCTest) DiagnosticsRun.launched();
        // Android hands a tag to the activity that enabled foreground dispatch, as a new intent
        // made from its pending intent.
        assertEquals(screen, shadowOf(adapter).getEnabledActivity());
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[0], new Bundle[0], 0L);
        screen.onNewIntent(new Intent(shadowOf(screen.pendingIntent).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertResult("pass", "Test Success", DiagnosticsRun.result(call));
    }

    @Test
    public void nfcTagFilledIntoTheScreensPendingIntentPasses() throws Exception {
        nfc();
        grant(Manifest.permission.NFC);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Promise call = DiagnosticsRun.start(1, "CONNECTIVITY_NFC_TEST_INTERACTIVE", "timeout", "3");
        NFCTest screen = (NFCTest) DiagnosticsRun.launched();
        // Android fills the tag into the screen's own pending intent and delivers the intent it starts.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[0], new Bundle[0], 0L);
        screen.pendingIntent.send(app, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        screen.onNewIntent(shadowOf(app).getNextStartedActivity());
        assertResult("pass", "Test Success", DiagnosticsRun.result(call));
    }

    @Test
    public void nfcTestCancelBranches() throws JSONException {
        nfc();
        assertResult("cancelled", "Missing Permission", run("CONNECTIVITY_NFC_TEST_INTERACTIVE"));

        grant(Manifest.permission.NFC);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        Promise call = DiagnosticsRun.start(1, "CONNECTIVITY_NFC_TEST_INTERACTIVE");
        DiagnosticsRun.launched();
        DiagnosticsRun.answer(AlertDialog.BUTTON_NEGATIVE);
        assertResult("cancelled", "Test canceled by user", DiagnosticsRun.result(call));

        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertResult("cancelled", "Hardware isn't available", run("CONNECTIVITY_NFC_TEST_INTERACTIVE"));
    }

    private void telephony() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void signalStrengthPassesOnAWcdmaCellAboveTheThreshold() throws JSONException {
        telephony();
        TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tel).setAllCellInfo(Collections.singletonList(CellInfoWcdmaBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build()).build()));
        assertResult("pass", "Signal is Good", run("CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION", "testParam02", "-100"));
    }

    @Test
    public void signalStrengthFailsOnAWcdmaCellWithoutARscp() throws JSONException {
        telephony();
        TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tel).setAllCellInfo(Collections.singletonList(CellInfoWcdmaBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(CellInfo.UNAVAILABLE).build()).build()));
        assertResult("fail", "Signal not found:(-114dBm)", run("CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION"));
    }

    @Test
    public void signalStrengthWithoutAReadingFailsAsNotFound() throws JSONException {
        telephony();
        assertResult("fail", "Signal not found:(-114dBm)", run("CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION"));
    }

    @Test
    public void signalStrengthCancelBranches() throws JSONException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertResult("cancelled", "Not Supported", run("CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertResult("cancelled", "Missing Permission", run("CONNECTIVITY_SIGNAL_STRENGTH_QUALIFICATION"));
    }

    @Test
    public void wifiDetectionPassesOnScanResultsAndRestoresWifi() throws JSONException {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                new WifiScanResultBuilder().setBssid("00:11:22:33:44:55").build()));
        // Robolectric's startScan announces the scan results.
        assertResult("pass", "Test Success", run("CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION"));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void wifiDetectionWithoutLocationPermissionIsCancelled() throws JSONException {
        assertResult("cancelled", "Missing Permission", run("CONNECTIVITY_WIFI_NETWORK_DETECTION_QUALIFICATION"));
    }

    @Test
    public void basebandFailsWhenTheVersionCannotBeRead() throws JSONException {
        // The host has no getprop, so the baseband property reads as nothing.
        assertResult("fail", "Test Failed", run("CONNECTIVITY_BASEBAND_QUALIFICATION"));
    }
}
