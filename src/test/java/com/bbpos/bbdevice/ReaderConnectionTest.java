/*
 * Runs BBDeviceController's connection jobs (audio, Bluetooth, serial, USB), device queries, the
 * barcode reader and debug logging, then the rules on which commands and mode changes each
 * connection refuses. setUp unplugs the reader and clears events, so every test starts with no
 * connection and a clean callback list. pairReader grants the Bluetooth and location permissions
 * and bonds two devices. startSerial grants the serial permission and expects onSerialConnected.
 * Each step checks the ordered callback strings from next(), and often getConnectionMode. Timed
 * work such as scans and auto-config advances through idleFor on the main looper.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bbpos.audio.AudioChannel;
import com.bbpos.devicecore.BarcodeReader;
import com.bbpos.reader.CardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The reader controller's connection, device and barcode jobs as an app runs them, on the reader
 * stand-in, then the routing and refusal rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionTest extends ControllerTestBase {
    /**
     * Track 1 pads the name to a fixed field width; track 2 carries the same PAN and expiry.
     */
    private static final String TRACK1 = "%B4111111111111111^DOE/JANE                  ^3012101000000000000?";
    private static final String TRACK2 = ";4111111111111111=30121010000000000000?";
    /**
     * Idling one STEP moves auto-config on by one volume level, with one progress update.
     */
    private static final long STEP = AudioChannel.AUTO_CONFIG_STEP_MS;

    @Before
    public void setUp() {
        plug(false);
        events.clear();
    }

    @After
    public void tearDown() {
        // Stops the barcode reader that barcodeReaderReturnsWhatIsScanned starts.
        controller.stopBarcodeReader();
    }

    /**
     * Advances the main looper's clock by millis, running tasks that fall due, and returns the
     * shared events list.
     */
    private List<String> idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return events;
    }

    /** The reader (and a headset) paired with the phone, and the permissions the controller checks. */
    private BluetoothDevice pairReader() {
        // Grants what connecting needs. The headset is bonded too, so the scan's name filter has a
        // device to exclude.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("Reader-4455");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Headset");
        // The LinkedHashSet keeps the reader ahead of the headset in the bonded set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(reader, headset)));
        return reader;
    }

    private void startSerial() {
        shadowOf(context).grantPermissions("android.permission.BBPOS");
        controller.startSerial();
        assertEquals(Arrays.asList("onSerialConnected"), next());
    }

    @Test
    public void audioStartsPlugsAndStops() {
        // Without RECORD_AUDIO, audio does not start and the mode stays NONE.
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO);
        controller.startAudio();
        assertEquals(Arrays.asList("onError AUDIO_PERMISSION_DENIED android.permission.RECORD_AUDIO is required"), next());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.startAudio();
        // A second start while audio runs is refused, and the mode stays AUDIO.
        controller.startAudio();
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot start audio again while audio is started"), next());
        assertEquals(BBDeviceController.ConnectionMode.AUDIO, controller.getConnectionMode());

        // no reader on the jack: none answers
        assertFalse(controller.isAudioDevicePlugged());
        // Nothing is plugged, so the command gets onNoAudioDeviceDetected.
        controller.getDeviceInfo();
        assertEquals(Arrays.asList("onNoAudioDeviceDetected"), next());

        plug(true);
        assertTrue(controller.isAudioDevicePlugged());
        controller.isDeviceHere();
        assertEquals(Arrays.asList("onAudioDevicePlugged", "onDeviceHere true"), next());
        plug(false);
        assertFalse(controller.isAudioDevicePlugged());
        assertEquals(Arrays.asList("onAudioDeviceUnplugged"), next());

        // Stopping audio emits no callback; only the mode changes.
        controller.stopAudio();
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
        assertEquals(Arrays.asList(), next());
    }

    @Test
    public void audioAutoConfigFindsTheLevelsTheReaderReads() {
        controller.startAudio();
        plug(true);
        next();
        controller.startAudioAutoConfig();
        // Fifteen steps try all 15 levels. Each adds 100/15 per cent, so update 15 reads 100.0,
        // and the completion is the 16th event.
        idleFor(15 * STEP);
        // the music stream's 15 levels tried one by one; the reader reads levels 6 to 12 of 15
        List<String> found = next();
        assertEquals(16, found.size());
        assertEquals("onAudioAutoConfigProgressUpdate " + 100.0 / 15, found.get(0));
        assertEquals("onAudioAutoConfigProgressUpdate 100.0", found.get(14));
        // The reader reads levels 6 to 12, and 9 is their middle, (6+12)/2. The result is kept as
        // the audio driver's auto-config string.
        assertEquals("onAudioAutoConfigCompleted false volume=9/15", found.get(15));
        assertEquals("volume=9/15", BBDeviceController.audioDriver.getAutoConfig());

        controller.startAudioAutoConfig();
        idleFor(2 * STEP);
        // Cancelled after two levels, the run ends with INTERRUPTED, and the remaining steps add
        // nothing.
        controller.cancelAudioAutoConfig();
        idleFor(15 * STEP);
        assertEquals(Arrays.asList("onAudioAutoConfigProgressUpdate " + 100.0 / 15,
                "onAudioAutoConfigProgressUpdate " + 200.0 / 15, "onAudioAutoConfigError INTERRUPTED"), next());

        // A saved config string can be set directly; resetAudioConfig clears it to null.
        controller.setAudioAutoConfig("volume=7/15");
        assertEquals("volume=7/15", BBDeviceController.audioDriver.getAutoConfig());
        controller.resetAudioConfig();
        assertNull(BBDeviceController.audioDriver.getAutoConfig());
    }

    @Test
    public void bluetoothScansConnectsAndCarriesCommands() {
        BluetoothDevice reader = pairReader();
        // Only Reader-4455 passes the name filter "Reader". Its address is reported with the first
        // four bytes masked as XX.
        controller.startBTScan(new String[] {"Reader"}, 5);
        assertEquals(Arrays.asList("onBTReturnScanResults [XX:XX:XX:XX:44:55]"), next());
        // When the 5 s scan time runs out, onBTScanTimeout arrives.
        idleFor(5000);
        assertEquals(Arrays.asList("onBTScanTimeout"), next());
        controller.startBTScan(null, 5);
        // Stopping reports onBTScanStopped and drops the timeout, so five seconds later nothing
        // more is recorded.
        controller.stopBTScan();
        idleFor(5000);
        assertEquals(Arrays.asList("onBTScanStopped"), next());

        controller.connectBT(reader);
        // the link is up but the driver not yet: the controller frames the command for the link
        controller.cancelCheckCard();
        assertEquals(Arrays.asList("onReturnCancelCheckCardResult true", "onBTConnected XX:XX:XX:XX:44:55"), next());
        assertEquals(BBDeviceController.ConnectionMode.BLUETOOTH, controller.getConnectionMode());
        controller.getDeviceInfo();
        // Device info, card checks and swipes answer over Bluetooth as they do over audio.
        controller.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.SWIPE));
        CardReader.swipe(TRACK1, TRACK2);
        List<String> answers = next();
        assertTrue(answers.get(0).startsWith("onReturnDeviceInfo "));
        assertEquals("onWaitingForCard SWIPE", answers.get(1));
        assertTrue(answers.get(2), answers.get(2).startsWith("onReturnCheckCardResult MSR "));

        controller.disconnectBT();
        assertEquals(Arrays.asList("onBTDisconnected"), next());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
    }

    @Test
    public void serialAndUsbConnectAndDisconnect() {
        startSerial();
        assertEquals(BBDeviceController.ConnectionMode.SERIAL, controller.getConnectionMode());
        controller.stopSerial();
        assertEquals(Arrays.asList("onSerialDisconnected"), next());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());

        // startUsb needs the USB host feature; without it the answer is USB_NOT_SUPPORTED.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        controller.startUsb();
        assertEquals(Arrays.asList("onUsbConnected"), next());
        assertEquals(BBDeviceController.ConnectionMode.USB, controller.getConnectionMode());
        controller.stopUsb();
        assertEquals(Arrays.asList("onUsbDisconnected"), next());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
        startSerial();
    }

    @Test
    public void deviceAnswersOverTheConnection() {
        startSerial();
        controller.getDeviceInfo();
        controller.isDeviceHere();
        controller.enterStandbyMode();
        idle();
        Hashtable<?, ?> deviceInfo = arg("onReturnDeviceInfo", 0);
        // Serial number, firmware version and KSN prefix must match the CardReader constants.
        assertEquals(CardReader.SERIAL_NUMBER, deviceInfo.get("serialNumber"));
        assertEquals(CardReader.FIRMWARE_VERSION, deviceInfo.get("firmwareVersion"));
        assertTrue(((String) deviceInfo.get("ksn")).startsWith(CardReader.KSN_PREFIX));
        // A low battery is reported once as onBatteryLow and then as batteryStatus in later device
        // info.
        CardReader.batteryLow(BBDeviceController.BatteryStatus.LOW);
        controller.getDeviceInfo();
        idle();
        assertEquals("LOW", this.<Hashtable<?, ?>>arg("onReturnDeviceInfo", 0).get("batteryStatus"));
        // subList(1, 4) skips the first onReturnDeviceInfo and stops before the second.
        assertEquals(Arrays.asList("onDeviceHere true", "onEnterStandbyMode", "onBatteryLow LOW"), next().subList(1, 4));

        // powered down, the reader answers no more
        controller.powerDown();
        // After powerDown, isDeviceHere answers false and getDeviceInfo fails with TIMEOUT.
        controller.isDeviceHere();
        controller.getDeviceInfo();
        assertEquals(Arrays.asList("onPowerDown", "onDeviceHere false", "onError TIMEOUT "), next());
    }

    @Test
    public void barcodeReaderReturnsWhatIsScanned() {
        // getBarcode is false until the reader starts and false again after it stops. A scan after
        // the stop is not reported.
        assertFalse(controller.getBarcode());
        controller.startBarcodeReader();
        assertTrue(controller.getBarcode());
        BarcodeReader.scan("4006381333931");
        controller.stopBarcodeReader();
        BarcodeReader.scan("9780201379624");
        assertFalse(controller.getBarcode());
        assertEquals(Arrays.asList("onBarcodeReaderConnected", "onReturnBarcode 4006381333931",
                "onBarcodeReaderDisconnected"), next());
    }

    @Test
    public void debugLogSwitchesAndReleaseRebuildsTheDrivers() {
        // With logging on, even getConnectionMode logs under the BBDeviceController tag; with it
        // off, nothing is logged.
        BBDeviceController.setDebugLogEnabled(true);
        assertTrue(BBDeviceController.isDebugLogEnabled());
        ShadowLog.clear();
        controller.getConnectionMode();
        assertFalse(ShadowLog.getLogsForTag("BBDeviceController").isEmpty());
        BBDeviceController.setDebugLogEnabled(false);
        assertFalse(BBDeviceController.isDebugLogEnabled());
        ShadowLog.clear();
        controller.getConnectionMode();
        assertTrue(ShadowLog.getLogsForTag("BBDeviceController").isEmpty());

        plug(true);
        next();
        startSerial();
        // Release closes the open serial link, resets the mode to NONE and clears the static audio
        // driver.
        controller.releaseBBDeviceController();
        assertEquals(Arrays.asList("onSerialDisconnected"), next());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
        assertNull(BBDeviceController.audioDriver);

        // a later call needs no context
        assertEquals(controller, BBDeviceController.getInstance(null, recorder()));
        // getInstance rebuilds the static audio driver that release cleared.
        assertNotNull(BBDeviceController.audioDriver);
        // the reader is still plugged in: the new listener hears it from the sticky broadcast
        assertEquals(Arrays.asList("onAudioDevicePlugged"), next());
        controller.startAudio();
        controller.getDeviceInfo();
        assertTrue(next().get(0).startsWith("onReturnDeviceInfo "));

        // released and started again on the same instance, audio rebuilds its driver and hears the plug
        controller.releaseBBDeviceController();
        next();
        controller.startAudio();
        assertEquals(Arrays.asList("onAudioDevicePlugged"), next());
    }

    @Test
    public void commandsReachTheDriverOfTheConnectionMode() {
        // no connection: the controller frames the command itself and has no link to send it on
        controller.getDeviceInfo();
        controller.isDeviceHere();
        controller.powerDown();
        assertEquals(Arrays.asList("onError COMM_LINK_UNINITIALIZED ", "onError CMD_NOT_AVAILABLE ",
                "onError CMD_NOT_AVAILABLE "), next());

        // audio: the audio driver, which has no power or standby command, answers
        controller.startAudio();
        // Auto-config with nothing plugged gets onNoAudioDeviceDetected.
        controller.startAudioAutoConfig();
        plug(true);
        // The audio driver refuses standby but answers device info.
        controller.enterStandbyMode();
        controller.getDeviceInfo();
        List<String> answers = next();
        assertEquals(Arrays.asList("onNoAudioDeviceDetected", "onAudioDevicePlugged", "onError CMD_NOT_AVAILABLE "),
                answers.subList(0, 3));
        assertTrue(answers.get(3).startsWith("onReturnDeviceInfo "));
        controller.stopAudio();

        // a Bluetooth low energy reader with no classic twin: the link over low energy
        BluetoothDevice reader = pairReader();
        // An LE-only device, with the LE feature present, makes connectBT use low energy.
        shadowOf(reader).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller.connectBT(reader);
        // The second connect is refused at once, before the first one's onBTConnected arrives.
        controller.connectBT(reader);
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot connect bluetooth again while bluetooth low energy is connected",
                "onBTConnected XX:XX:XX:XX:44:55"), next());
        controller.isDeviceHere();
        controller.disconnectBT();
        assertEquals(Arrays.asList("onDeviceHere true", "onBTDisconnected"), next());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
    }

    @Test
    public void eachModeRefusesWhatItDoesNotAllow() {
        // nothing started, or permissions missing
        controller.stopAudio();
        controller.startSerial();
        controller.startUsb();
        // Before pairReader grants the Bluetooth permissions the refusal is about permission;
        // afterwards it is about there being no connection.
        controller.disconnectBT();
        pairReader();
        controller.disconnectBT();
        assertEquals(Arrays.asList("onError COMM_LINK_UNINITIALIZED Cannot stop audio because audio is not started.",
                "onError SERIAL_PERMISSION_DENIED android.permission.BBPOS is required",
                "onError USB_NOT_SUPPORTED ",
                "onError BLUETOOTH_PERMISSION_DENIED android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required",
                "onError COMM_LINK_UNINITIALIZED Cannot disconnect bluetooth because bluetooth is not connected."), next());

        shadowOf(context).grantPermissions("android.permission.BBPOS");
        // While audio runs, serial and a Bluetooth scan are both refused.
        controller.startAudio();
        controller.startSerial();
        controller.startBTScan(null, 1);
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot start serial while audio is started",
                "onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot start scan while audio is started"), next());
        controller.stopAudio();

        startSerial();
        // While serial is connected, a second serial start, stopping audio and a Bluetooth connect
        // are all refused. The stopAudio message adds the current mode.
        controller.startSerial();
        controller.stopAudio();
        controller.connectBT(pairReader());
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot start serial again while serial is connected",
                "onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot stop audio because audio is not started. Current connection mode is serial",
                "onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot connect bluetooth while serial is connected"), next());
        controller.stopSerial();
        next();

        // USB can't be stopped until it is connected
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // stopUsb right after startUsb is refused because USB is still connecting. onUsbConnected
        // follows, and the mode ends as USB.
        controller.startUsb();
        controller.stopUsb();
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot stop USB because USB is connecting.",
                "onUsbConnected"), next());
        assertEquals(BBDeviceController.ConnectionMode.USB, controller.getConnectionMode());
    }
}
