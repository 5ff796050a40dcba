/*
 * Calls the BBDeviceController listener methods of BBPosSwiperController directly and checks which
 * SwiperDriverCallback events each reader result and error becomes. Each test starts with the
 * reader singleton cleared through its static field and audio permission granted. The controller
 * is made on the application context with a callback that records events as strings. All calls are
 * made before a single looper idle, so the final list shows both the mapping and the order of
 * delivery.
 */
package com.bralavan.consumersdk.swiper.bbpos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bralavan.consumersdk.swiper.enums.BatteryState;
import com.bralavan.consumersdk.swiper.enums.SwiperCaptureMode;
import com.bralavan.consumersdk.swiper.enums.SwiperError;
import com.bralavan.consumersdk.swiper.reader.callback.SwiperDriverCallback;
import com.bralavan.consumersdk.swiper.reader.device.CardData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBPosSwiperControllerTest {

    /**
     * Each callback adds one string, and errors include the message as given, so a null message
     * appears as "null".
     */
    private final List<String> events = new ArrayList<String>();
    private BBPosSwiperController swiper;

    private final SwiperDriverCallback callback = new SwiperDriverCallback() {
        @Override public void onReadyForCard() { events.add("ready"); }
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onDisconnected() { events.add("disconnected"); }
        @Override public void onCardRead(CardData cardData) { events.add("card " + cardData.getMaskedPan()); }
        @Override public void onBatteryState(BatteryState state) { events.add("battery " + state); }
        @Override public void onError(SwiperError error, String message) { events.add("error " + error.name() + " " + message); }
    };

    @Before
    public void setUp() throws Exception {
        Field instance = BBDeviceController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        swiper = new BBPosSwiperController(RuntimeEnvironment.getApplication(), callback);
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that failed midway, so capture never outlives the
        // test.
        swiper.stopCapture();
    }

    @Test
    public void readerResultsAndErrorsMapToSwiperEvents() {
        swiper.startCapture(SwiperCaptureMode.SWIPE);
        swiper.onWaitingForCard(BBDeviceController.CheckCardMode.INSERT);
        swiper.onWaitingForCard(BBDeviceController.CheckCardMode.TAP);
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        // Only the maskedPAN entry is supplied, and the card event reads it back through
        // getMaskedPan.
        decodeData.put("maskedPAN", "411111XXXXXX1111");
        swiper.onReturnCheckCardResult(BBDeviceController.CheckCardResult.MSR, decodeData);
        // Of the results, TAP_CARD_DETECTED, NOT_ICC, MAG_HEAD_FAIL and NO_CARD become
        // CONTACTLESS_NOT_SUPPORTED, EMV_CARD_NOT_SUPPORTED, BAD_READ and CARD_READ_TIME_OUT with
        // a null message, while MANUAL_PAN_ENTRY adds no event.
        swiper.onReturnCheckCardResult(BBDeviceController.CheckCardResult.TAP_CARD_DETECTED, null);
        swiper.onReturnCheckCardResult(BBDeviceController.CheckCardResult.NOT_ICC, null);
        swiper.onReturnCheckCardResult(BBDeviceController.CheckCardResult.MAG_HEAD_FAIL, null);
        swiper.onReturnCheckCardResult(BBDeviceController.CheckCardResult.NO_CARD, null);
        swiper.onReturnCheckCardResult(BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY, null);
        // Reader errors keep their message: TIMEOUT becomes COMMUNICATION_ERROR,
        // USB_DEVICE_NOT_FOUND becomes USB_NOT_SUPPORTED, and AUDIO_PERMISSION_DENIED falls to
        // UNKNOWN.
        swiper.onError(BBDeviceController.Error.TIMEOUT, "late");
        swiper.onError(BBDeviceController.Error.USB_DEVICE_NOT_FOUND, "");
        swiper.onError(BBDeviceController.Error.AUDIO_PERMISSION_DENIED, "denied");
        swiper.onDeviceHere(false);
        shadowOf(Looper.getMainLooper()).idle();

        // The first three calls together give NOT_CONNECTED and a single ready, although there
        // were two waiting calls.
        assertEquals(asList("error NOT_CONNECTED null", "ready", "card 411111XXXXXX1111",
                "error CONTACTLESS_NOT_SUPPORTED null", "error EMV_CARD_NOT_SUPPORTED null", "error BAD_READ null",
                "error CARD_READ_TIME_OUT null", "error COMMUNICATION_ERROR late", "error USB_NOT_SUPPORTED ",
                "error UNKNOWN denied", "disconnected"), events);
    }
}
