package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reader's stored keys and settings as an app reaches them through the controller, with the
 * reader (the stand-in) on the headset jack and audio started.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    /** The arguments of the last call of each callback. */
    private final Hashtable<String, Object[]> last = new Hashtable<String, Object[]>();
    private BBDeviceController controller;

    @Before
    public void setUp() {
        BBDeviceController.instance = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = BBDeviceController.getInstance(context, recorder());
        plug(true);
        controller.startAudio();
        events.clear();
    }

    @After
    public void tearDown() {
        controller.releaseBBDeviceController();
    }

    private void plug(boolean on) {
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0).putExtra("microphone", on ? 1 : 0));
        idle();
    }

    /** A listener that records each callback as "name arg1 arg2 ...", a key as location:rid/index. */
    private BBDeviceController.BBDeviceControllerListener recorder() {
        return (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                                ? System.identityHashCode(proxy) : "recorder";
                    }
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        event.append(' ').append(arg instanceof CAPK ? key((CAPK) arg) : arg instanceof List ? keys((List<?>) arg) : arg);
                    }
                    events.add(event.toString());
                    last.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                });
    }

    private static String key(CAPK capk) {
        return capk.location + ":" + capk.rid + "/" + capk.index;
    }

    private static List<String> keys(List<?> capks) {
        List<String> keys = new ArrayList<String>();
        for (Object capk : capks) {
            keys.add(key((CAPK) capk));
        }
        return keys;
    }

    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /** The events since the last call, the main looper idled. */
    private List<String> next() {
        List<String> next = new ArrayList<String>(idle());
        events.clear();
        return next;
    }

    /** A table the last call of a callback gave, in key order. */
    private String sorted(String callback, int arg) {
        return new TreeMap<Object, Object>((Map<?, ?>) last.get(callback)[arg]).toString();
    }

    private static CAPK capk(String location, String modulus, String checksum) {
        CAPK capk = new CAPK();
        capk.location = location;
        capk.rid = "A000000999";
        capk.index = "92";
        capk.exponent = "03";
        capk.size = "0080";
        capk.modulus = modulus;
        capk.checksum = checksum;
        return capk;
    }

    private static final String MODULUS = "C1D2E3F405162738495A6B7C8D9EAFB0";
    private static final String CHECKSUM = "C5B8CDD14836AEF7DFFE66436174B08FC153205A";

    private static Hashtable<String, String> table(String... entries) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (int i = 0; i < entries.length; i += 2) {
            table.put(entries[i], entries[i + 1]);
        }
        return table;
    }

    @Test
    public void caPublicKeysAreStoredListedFoundAndRemoved() {
        controller.updateCAPK(capk("01", MODULUS, CHECKSUM));
        assertEquals(Arrays.asList("onReturnUpdateCAPKResult true"), next());
        controller.getCAPKList();
        assertEquals(Arrays.asList("onReturnCAPKList [01:A000000999/92]"), next());
        controller.getCAPKDetail("01");
        assertEquals(Arrays.asList("onReturnCAPKDetail 01:A000000999/92"), next());
        CAPK detail = (CAPK) last.get("onReturnCAPKDetail")[0];
        assertEquals(Arrays.asList("03", "0080", MODULUS, CHECKSUM), Arrays.asList(detail.exponent, detail.size, detail.modulus, detail.checksum));
        controller.findCAPKLocation(table("rid", "A000000999", "index", "92"));
        assertEquals(Arrays.asList("onReturnCAPKLocation 01"), next());

        // a removal finds the key's location and saves an empty key there
        controller.removeCAPK(table("rid", "A000000999", "index", "92"));
        assertEquals(Arrays.asList("onReturnRemoveCAPKResult true"), next());
        controller.getCAPKList();
        assertEquals(Arrays.asList("onReturnCAPKList []"), next());
        controller.getCAPKDetail("01");
        assertEquals(Arrays.asList("onReturnCAPKDetail null"), next());
        controller.findCAPKLocation(table("rid", "A000000999", "index", "92"));
        assertEquals(Arrays.asList("onReturnCAPKLocation "), next());
        controller.removeCAPK(table("rid", "A000000999", "index", "92"));
        assertEquals(Arrays.asList("onReturnRemoveCAPKResult false"), next());
    }

    @Test
    public void terminalSettingsAndAidsReadBackWhatWasWritten() {
        controller.updateTerminalSetting("9F1A020840");
        assertEquals(Arrays.asList("onReturnUpdateTerminalSettingResult SUCCESS"), next());
        controller.readTerminalSetting("9f1a");
        assertEquals(Arrays.asList("onReturnReadTerminalSettingResult {9F1A=0840}"), next());

        controller.updateAID(table("9F06", "A0000009991010", "9F09", "0002", "9F1B", "00002710"));
        next();
        assertEquals("{9F06=SUCCESS, 9F09=SUCCESS, 9F1B=SUCCESS}", sorted("onReturnUpdateAIDResult", 0));
        controller.readAID("a0000009991010");
        next();
        assertEquals("{9F06=A0000009991010, 9F09=0002, 9F1B=00002710}", sorted("onReturnReadAIDResult", 0));
    }

    @Test
    public void badKeysAreRefusedAndOneKeyCommandWaitsForTheLast() {
        controller.updateCAPK(capk("02", MODULUS, CHECKSUM.replace('C', 'D')));
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid input. CAPK checksum error"), next());
        controller.updateCAPK(capk("02", MODULUS + "G", CHECKSUM));
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid input. CAPK format error"), next());
        controller.updateCAPK(capk("10002", MODULUS, CHECKSUM));
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid input. CAPK format error"), next());
        controller.getCAPKDetail("G2");
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid CAPK location"), next());
        controller.findCAPKLocation(table("rid", "A000000999"));
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid input"), next());

        // nothing was stored; a second key command before the first one's answer is refused
        controller.getCAPKList();
        controller.getCAPKDetail("02");
        assertEquals(Arrays.asList("onError DEVICE_BUSY Device busy with command or waiting for callback: GET_CAPK_LIST ***",
                "onReturnCAPKList []"), next());
    }

    @Test
    public void settingsRefuseMalformedOrUnknownTagsAndKeepTheirValues() {
        controller.updateTerminalSetting("9F1A0208");
        controller.updateTerminalSetting("9F33036028C8");
        controller.updateTerminalSetting("DF8500010A");
        controller.updateTerminalSetting("9F1A0108");
        controller.updateTerminalSetting("DF8370020001");
        controller.updateTerminalSetting("5F2A0208409F1C0131");
        controller.updateTerminalSetting("DF837004000000FF");
        controller.updateTerminalSetting("DF8401030A0B0C");
        assertEquals(Arrays.asList("onReturnUpdateTerminalSettingResult TLV_INCORRECT",
                "onReturnUpdateTerminalSettingResult TAG_NOT_ALLOWED_TO_ACCESS",
                "onReturnUpdateTerminalSettingResult TAG_NOT_ALLOWED_TO_ACCESS",
                "onReturnUpdateTerminalSettingResult LENGTH_INCORRECT",
                "onReturnUpdateTerminalSettingResult LENGTH_INCORRECT",
                "onReturnUpdateTerminalSettingResult LENGTH_INCORRECT",
                "onReturnUpdateTerminalSettingResult SUCCESS",
                "onReturnUpdateTerminalSettingResult SUCCESS"), next());
        // a refused write keeps nothing of it; a DOL of two tags gives both their TLVs
        controller.readTerminalSetting("5F2A");
        assertEquals(Arrays.asList("onReturnReadTerminalSettingResult {5F2A=TAG_NOT_FOUND}"), next());
        controller.readTerminalSetting("DF8401DF8370");
        next();
        assertEquals("{DF8370=DF837004000000FFDF8401030A0B0C, DF8401=DF837004000000FFDF8401030A0B0C}",
                sorted("onReturnReadTerminalSettingResult", 0));

        controller.updateAID(table("9F06", "A0000009992020", "9F09", "00ZZ", "9F", "01", "9F1B", "0001F4"));
        next();
        assertEquals("{9F=TLV_INCORRECT, 9F06=SUCCESS, 9F09=INVALID_VALUE, 9F1B=SUCCESS}", sorted("onReturnUpdateAIDResult", 0));
        controller.updateAID(table("9F06", "A000"));
        next();
        assertEquals("{9F06=INVALID_VALUE}", sorted("onReturnUpdateAIDResult", 0));
        controller.readAID("A0000009992020");
        next();
        assertEquals("{9F06=A0000009992020, 9F1B=0001F4}", sorted("onReturnReadAIDResult", 0));
        controller.readAID("A0000009993030");
        assertEquals(Arrays.asList("onReturnReadAIDResult {9F06=TAG_NOT_FOUND}"), next());

        // with the reader off the jack nothing answers but the driver
        plug(false);
        controller.readAID("A0000009992020");
        assertEquals(Arrays.asList("onAudioDeviceUnplugged", "onNoAudioDeviceDetected"), next());
    }
}
