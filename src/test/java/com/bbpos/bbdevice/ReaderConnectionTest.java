package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The reader controller's connection, device and barcode jobs as an app runs them, on the reader
 * stand-in, then the routing and refusal rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionTest {
    private static final String TRACK1 = "%B4111111111111111^DOE/JANE                  ^3012101000000000000?";
    private static final String TRACK2 = ";4111111111111111=30121010000000000000?";
    private static final long STEP = AudioChannel.AUTO_CONFIG_STEP_MS;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private final List<Object[]> args = new ArrayList<Object[]>();
    private BBDeviceController controller;

    @Before
    public void setUp() {
        BBDeviceController.instance = null;
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = BBDeviceController.getInstance(context, recorder());
        plug(false);
        events.clear();
    }

    @After
    public void tearDown() {
        controller.stopBarcodeReader();
        controller.releaseBBDeviceController();
        idle();
    }

    /** A listener that records each callback as "name arg1 arg2 ...", and its arguments. */
    private BBDeviceController.BBDeviceControllerListener recorder() {
        return (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class}, (proxy, method, arguments) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == arguments[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
                    }
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : arguments == null ? new Object[0] : arguments) {
                        event.append(' ').append(arg);
                    }
                    events.add(event.toString());
                    args.add(arguments);
                    return null;
                });
    }

    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    private List<String> idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return events;
    }

    /** The events since the last call, after the main looper has run. */
    private List<String> take() {
        List<String> taken = new ArrayList<String>(idle());
        events.clear();
        args.clear();
        return taken;
    }

    /** The reader put on (or taken off) the headset jack, as the phone broadcasts it. */
    private void plug(boolean on) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0)
                .putExtra("microphone", on ? 1 : 0));
        idle();
    }

    /** The reader (and a headset) paired with the phone, and the permissions the controller checks. */
    private BluetoothDevice pairReader() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("Reader-4455");
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(reader, headset)));
        return reader;
    }

    private void startSerial() {
        shadowOf(context).grantPermissions("android.permission.BBPOS");
        controller.startSerial();
        assertEquals(Arrays.asList("onSerialConnected"), take());
    }

    private static Hashtable<String, Object> checkCardMode(BBDeviceController.CheckCardMode mode) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("checkCardMode", mode);
        return data;
    }

    @Test
    public void audioStartsPlugsAndStops() {
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO);
        controller.startAudio();
        assertEquals(Arrays.asList("onError AUDIO_PERMISSION_DENIED android.permission.RECORD_AUDIO is required"), take());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.startAudio();
        controller.startAudio();
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot start audio again while audio is started"), take());
        assertEquals(BBDeviceController.ConnectionMode.AUDIO, controller.getConnectionMode());

        // no reader on the jack: none answers
        assertFalse(controller.isAudioDevicePlugged());
        controller.getDeviceInfo();
        assertEquals(Arrays.asList("onNoAudioDeviceDetected"), take());

        plug(true);
        assertTrue(controller.isAudioDevicePlugged());
        controller.isDeviceHere();
        assertEquals(Arrays.asList("onAudioDevicePlugged", "onDeviceHere true"), take());
        plug(false);
        assertFalse(controller.isAudioDevicePlugged());
        assertEquals(Arrays.asList("onAudioDeviceUnplugged"), take());

        controller.stopAudio();
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
        assertEquals(Arrays.asList(), take());
    }

    @Test
    public void audioAutoConfigFindsTheLevelsTheReaderReads() {
        controller.startAudio();
        plug(true);
        take();
        controller.startAudioAutoConfig();
        idleFor(15 * STEP);
        // the music stream's 15 levels tried one by one; the reader reads levels 6 to 12 of 15
        List<String> found = take();
        assertEquals(16, found.size());
        assertEquals("onAudioAutoConfigProgressUpdate " + 100.0 / 15, found.get(0));
        assertEquals("onAudioAutoConfigProgressUpdate 100.0", found.get(14));
        assertEquals("onAudioAutoConfigCompleted false volume=9/15", found.get(15));
        assertEquals("volume=9/15", BBDeviceController.audioDriver.getAutoConfig());

        controller.startAudioAutoConfig();
        idleFor(2 * STEP);
        controller.cancelAudioAutoConfig();
        idleFor(15 * STEP);
        assertEquals(Arrays.asList("onAudioAutoConfigProgressUpdate " + 100.0 / 15,
                "onAudioAutoConfigProgressUpdate " + 200.0 / 15, "onAudioAutoConfigError INTERRUPTED"), take());

        controller.setAudioAutoConfig("volume=7/15");
        assertEquals("volume=7/15", BBDeviceController.audioDriver.getAutoConfig());
        controller.resetAudioConfig();
        assertNull(BBDeviceController.audioDriver.getAutoConfig());
    }

    @Test
    public void bluetoothScansConnectsAndCarriesCommands() {
        BluetoothDevice reader = pairReader();
        controller.startBTScan(new String[] {"Reader"}, 5);
        assertEquals(Arrays.asList("onBTReturnScanResults [XX:XX:XX:XX:44:55]"), take());
        idleFor(5000);
        assertEquals(Arrays.asList("onBTScanTimeout"), take());
        controller.startBTScan(null, 5);
        controller.stopBTScan();
        idleFor(5000);
        assertEquals(Arrays.asList("onBTScanStopped"), take());

        controller.connectBT(reader);
        assertEquals(Arrays.asList("onBTConnected XX:XX:XX:XX:44:55"), take());
        assertEquals(BBDeviceController.ConnectionMode.BLUETOOTH, controller.getConnectionMode());
        controller.getDeviceInfo();
        controller.checkCard(checkCardMode(BBDeviceController.CheckCardMode.SWIPE));
        CardReader.swipe(TRACK1, TRACK2);
        List<String> answers = take();
        assertTrue(answers.get(0).startsWith("onReturnDeviceInfo "));
        assertEquals("onWaitingForCard SWIPE", answers.get(1));
        assertTrue(answers.get(2), answers.get(2).startsWith("onReturnCheckCardResult MSR "));

        controller.disconnectBT();
        assertEquals(Arrays.asList("onBTDisconnected"), take());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
    }

    @Test
    public void serialAndUsbConnectAndDisconnect() {
        startSerial();
        assertEquals(BBDeviceController.ConnectionMode.SERIAL, controller.getConnectionMode());
        controller.stopSerial();
        assertEquals(Arrays.asList("onSerialDisconnected"), take());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        controller.startUsb();
        assertEquals(Arrays.asList("onUsbConnected"), take());
        assertEquals(BBDeviceController.ConnectionMode.USB, controller.getConnectionMode());
        controller.stopUsb();
        assertEquals(Arrays.asList("onUsbDisconnected"), take());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
        startSerial();
    }

    @Test
    public void deviceAnswersOverTheConnection() {
        startSerial();
        controller.getDeviceInfo();
        controller.isDeviceHere();
        controller.enterStandbyMode();
        CardReader.batteryLow(BBDeviceController.BatteryStatus.LOW);
        controller.getDeviceInfo();
        idle();
        Hashtable<?, ?> deviceInfo = (Hashtable<?, ?>) args.get(0)[0];
        assertEquals(CardReader.SERIAL_NUMBER, deviceInfo.get("serialNumber"));
        assertEquals(CardReader.FIRMWARE_VERSION, deviceInfo.get("firmwareVersion"));
        assertTrue(((String) deviceInfo.get("ksn")).startsWith(CardReader.KSN_PREFIX));
        assertEquals("LOW", ((Hashtable<?, ?>) args.get(4)[0]).get("batteryStatus"));
        assertEquals(Arrays.asList("onDeviceHere true", "onEnterStandbyMode", "onBatteryLow LOW"), take().subList(1, 4));

        // powered down, the reader answers no more
        controller.powerDown();
        controller.isDeviceHere();
        controller.getDeviceInfo();
        assertEquals(Arrays.asList("onPowerDown", "onDeviceHere false", "onError TIMEOUT "), take());
    }

    @Test
    public void barcodeReaderReturnsWhatIsScanned() {
        assertFalse(controller.getBarcode());
        controller.startBarcodeReader();
        assertTrue(controller.getBarcode());
        BarcodeReader.scan("4006381333931");
        controller.stopBarcodeReader();
        BarcodeReader.scan("9780201379624");
        assertFalse(controller.getBarcode());
        assertEquals(Arrays.asList("onBarcodeReaderConnected", "onReturnBarcode 4006381333931",
                "onBarcodeReaderDisconnected"), take());
    }

    @Test
    public void debugLogSwitchesAndReleaseRebuildsTheDrivers() {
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
        take();
        startSerial();
        controller.releaseBBDeviceController();
        assertEquals(Arrays.asList("onSerialDisconnected"), take());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
        assertNull(BBDeviceController.audioDriver);

        assertEquals(controller, BBDeviceController.getInstance(context, recorder()));
        assertNotNull(BBDeviceController.audioDriver);
        controller.startAudio();
        controller.getDeviceInfo();
        assertTrue(take().get(0).startsWith("onReturnDeviceInfo "));
    }

    @Test
    public void commandsReachTheDriverOfTheConnectionMode() {
        // no connection: the controller frames the command itself and has no link to send it on
        controller.getDeviceInfo();
        controller.isDeviceHere();
        controller.powerDown();
        assertEquals(Arrays.asList("onError COMM_LINK_UNINITIALIZED ", "onError CMD_NOT_AVAILABLE ",
                "onError CMD_NOT_AVAILABLE "), take());

        // audio: the audio driver, which has no power or standby command, answers
        controller.startAudio();
        controller.startAudioAutoConfig();
        plug(true);
        controller.enterStandbyMode();
        controller.getDeviceInfo();
        List<String> answers = take();
        assertEquals(Arrays.asList("onNoAudioDeviceDetected", "onAudioDevicePlugged", "onError CMD_NOT_AVAILABLE "),
                answers.subList(0, 3));
        assertTrue(answers.get(3).startsWith("onReturnDeviceInfo "));
        controller.stopAudio();

        // a Bluetooth low energy reader with no classic twin: the link over low energy
        BluetoothDevice reader = pairReader();
        shadowOf(reader).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller.connectBT(reader);
        controller.connectBT(reader);
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot connect bluetooth again while bluetooth low energy is connected",
                "onBTConnected XX:XX:XX:XX:44:55"), take());
        controller.isDeviceHere();
        controller.disconnectBT();
        assertEquals(Arrays.asList("onDeviceHere true", "onBTDisconnected"), take());
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
    }

    @Test
    public void eachModeRefusesWhatItDoesNotAllow() {
        // nothing started, or permissions missing
        controller.stopAudio();
        controller.startSerial();
        controller.startUsb();
        controller.disconnectBT();
        pairReader();
        controller.disconnectBT();
        assertEquals(Arrays.asList("onError COMM_LINK_UNINITIALIZED Cannot stop audio because audio is not started.",
                "onError SERIAL_PERMISSION_DENIED android.permission.BBPOS is required",
                "onError USB_NOT_SUPPORTED ",
                "onError BLUETOOTH_PERMISSION_DENIED android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required",
                "onError COMM_LINK_UNINITIALIZED Cannot disconnect bluetooth because bluetooth is not connected."), take());

        shadowOf(context).grantPermissions("android.permission.BBPOS");
        controller.startAudio();
        controller.startSerial();
        controller.startBTScan(null, 1);
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot start serial while audio is started",
                "onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot start scan while audio is started"), take());
        controller.stopAudio();

        startSerial();
        controller.startSerial();
        controller.stopAudio();
        controller.connectBT(pairReader());
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot start serial again while serial is connected",
                "onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot stop audio because audio is not started. Current connection mode is serial",
                "onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot connect bluetooth while serial is connected"), take());
        controller.stopSerial();
        take();

        // USB can't be stopped until it is connected
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        controller.startUsb();
        controller.stopUsb();
        assertEquals(Arrays.asList("onError INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE Cannot stop USB because USB is connecting.",
                "onUsbConnected"), take());
        assertEquals(BBDeviceController.ConnectionMode.USB, controller.getConnectionMode());
    }
}
