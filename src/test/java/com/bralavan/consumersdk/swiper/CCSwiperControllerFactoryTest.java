/*
 * Drives a SwiperController built by CCSwiperControllerFactory for the BBPos type through
 * headset-plug broadcasts and CardReader's static swipe and battery calls. Every listener call is
 * recorded as a short string in events, so whole sequences can be compared with assertEquals.
 * Setup clears the reader singleton, starts a TokenizerServer and points the shared API client at
 * it, grants RECORD_AUDIO, and builds an activity before creating the controller. Main-looper work
 * runs only when a test calls idle or idleFor, which lets delayed restarts be checked to the
 * millisecond. Token answers come from another thread and are awaited with awaitToken.
 */
package com.bralavan.consumersdk.swiper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.reader.CardReader;
import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.enums.CCConsumerCardIssuer;
import com.bralavan.consumersdk.swiper.bbpos.BBPosSwiperController;
import com.bralavan.consumersdk.swiper.enums.BatteryState;
import com.bralavan.consumersdk.swiper.enums.SwiperError;
import com.bralavan.consumersdk.swiper.enums.SwiperType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tokenizer.TokenizerServer;

/**
 * The swipe job as an app runs it: a swiper controller made by the factory in an activity, the
 * reader on the headset jack (the reader stand-in), tokens from the tokenizer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CCSwiperControllerFactoryTest {

    /**
     * The name in TRACK1 is padded with spaces, yet the account name must be DOE/JANE. The 3012
     * after the separator is year then month, which the account shows as 1230.
     */
    static final String TRACK1 = "%B4111111111111111^DOE/JANE                  ^3012101000000000000?";
    static final String TRACK2 = ";4111111111111111=30121010000000000000?";

    /**
     * Holds listener calls in order; tests clear it between steps so that each assertion sees only
     * the newest events.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * These hold the last values passed to onTokenGenerated, and the tests expect exactly one of
     * them to be non-null.
     */
    private CCConsumerAccount account;
    private CCConsumerError error;
    private TokenizerServer server;
    private Activity activity;
    private SwiperController controller;

    private final SwiperControllerListener listener = new SwiperControllerListener() {
        @Override public void onStartTokenGeneration() { events.add("start"); }
        @Override public void onTokenGenerated(CCConsumerAccount a, CCConsumerError e) {
            account = a;
            error = e;
            // The event name depends only on whether an account arrived, so awaitToken can stop on
            // either outcome.
            events.add(a != null ? "token" : "token error");
        }
        @Override public void onError(SwiperError e) { events.add("error " + e.name()); }
        @Override public void onSwiperReadyForCard() { events.add("ready"); }
        @Override public void onSwiperConnected() { events.add("connected"); }
        @Override public void onSwiperDisconnected() { events.add("disconnected"); }
        @Override public void onBatteryState(BatteryState state) { events.add("battery " + state); }
    };

    @Before
    public void setUp() throws Exception {
        // the reader controller is a process-wide singleton: each test starts from a new one
        Field instance = BBDeviceController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The first null is the receiver, which set accepts because the field is static.
        instance.set(null, null);
        server = TokenizerServer.start(0);
        CCConsumer.getInstance().getApi().setEndPoint("http://127.0.0.1:" + server.getPort() + "/cardsecure/cs");
        // Granted before the controller is created, so the permission is already in place when the
        // reader starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new CCSwiperControllerFactory().create(activity, SwiperType.BBPosDevice, listener);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller is null when a test released it itself and dropped the reference, which
            // keeps release from being called twice.
            controller.release();
        }
        server.stop();
    }

    /** The reader put on (or taken off) the headset jack, as the phone broadcasts it. */
    void plug(boolean on) {
        // idle() delivers the broadcast at once, so callers can assert on the resulting events
        // right after plug returns.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", on ? 1 : 0)
                .putExtra("microphone", on ? 1 : 0));
        idle();
    }

    /**
     * Runs only the tasks that are due now, leaving delayed ones for idleFor. It returns the live
     * list, so assertions see every event added so far.
     */
    List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    List<String> idleFor(long millis) {
        // Advances the looper clock by the given time and runs whatever falls due, which is how
        // the delayed restarts are timed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return events;
    }

    /** Waits for the token answer, which comes back from the tokenizer's thread. */
    private List<String> awaitToken() throws InterruptedException {
        // Unlike idle alone, this also sleeps, because the answer is posted from a thread that the
        // looper clock does not drive.
        long deadline = System.currentTimeMillis() + 10000;
        while (!events.contains("token") && !events.contains("token error")) {
            assertTrue("no token within 10 s", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(10);
        }
        return events;
    }

    @Test
    public void swipeGivesAToken() throws Exception {
        plug(true);
        assertEquals(asList("connected", "ready"), events);

        CardReader.swipe(TRACK1, TRACK2);
        assertEquals(asList("connected", "ready", "start", "token"), awaitToken());
        assertNull(error);
        // The token is a 9, eleven more digits, then the card's last four, 1111; the message
        // argument shows the actual token if the match fails.
        assertTrue(account.getToken(), account.getToken().matches("9\\d{11}1111"));
        assertEquals("1230", account.getExpirationDate());
        assertEquals("DOE/JANE", account.getName());
        assertEquals(CCConsumerCardIssuer.ISSUER_VISA, account.getAccountType());

        // capture is armed again two seconds later
        events.clear();
        // 1900 ms of looper time gives nothing, and the next 100 ms reaches 2000 ms and brings
        // ready.
        assertEquals(asList(), idleFor(1900));
        assertEquals(asList("ready"), idleFor(100));
    }

    @Test
    public void badSwipeRefusedCardUnplugAndNulls() throws Exception {
        plug(true);
        events.clear();
        // Tracks holding only a four-digit number are reported as BAD_READ and capture is armed
        // again at once; there is no start, so no token is requested.
        CardReader.swipe("%B4111^?", ";4111=?");
        assertEquals(asList("error BAD_READ", "ready"), idle());

        events.clear();
        // A number failing the Luhn check, with no track 2, still reaches the server, so start
        // precedes the error. The refusal leaves account null and gives an error with a message.
        CardReader.swipe(TRACK1.replace("4111111111111111", "4111111111111112"), null);
        assertEquals(asList("start", "token error"), awaitToken());
        assertNull(account);
        assertNotNull(error.getResponseMessage());
        // After a token error, ready comes again within 2000 ms, just as after a success.
        assertEquals(asList("start", "token error", "ready"), idleFor(2000));

        events.clear();
        // After unplugging, a swipe gives no events even three seconds later.
        plug(false);
        assertEquals(asList("disconnected"), events);
        CardReader.swipe(TRACK1, TRACK2);
        assertEquals(asList("disconnected"), idleFor(3000));

        CCSwiperControllerFactory factory = new CCSwiperControllerFactory();
        // A null activity, type or listener each makes create throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> factory.create(activity, null, listener));
        assertThrows(IllegalStateException.class, () -> factory.create(null, SwiperType.BBPosDevice, listener));
        assertThrows(IllegalStateException.class, () -> factory.create(activity, SwiperType.BBPosDevice, null));
    }

    @Test
    public void lowBatteryReachesTheListener() {
        plug(true);
        events.clear();
        CardReader.batteryLow(BBDeviceController.BatteryStatus.LOW);
        CardReader.batteryLow(BBDeviceController.BatteryStatus.CRITICALLY_LOW);
        // Each status becomes the BatteryState of the same name, and the two arrive in the order
        // they were sent.
        assertEquals(asList("battery LOW", "battery CRITICALLY_LOW"), idle());
    }

    @Test
    public void releaseStopsCaptureAndSilencesTheListener() throws Exception {
        plug(true);
        // Debug logs use the controller class's fully qualified name as their tag.
        String tag = BBPosSwiperController.class.getName();
        controller.setDebugEnabled(true);
        CardReader.batteryLow(BBDeviceController.BatteryStatus.LOW);
        idle();
        // With debug on, a battery event writes at least one log line; after switching debug off
        // and resetting the log, the same event writes none.
        assertTrue(ShadowLog.getLogsForTag(tag).size() > 0);
        controller.setDebugEnabled(false);
        ShadowLog.reset();
        CardReader.batteryLow(BBDeviceController.BatteryStatus.LOW);
        idle();
        assertEquals(0, ShadowLog.getLogsForTag(tag).size());

        // a swipe and a delayed restart in flight when the app releases the controller
        events.clear();
        ((SwiperControllerImpl) controller).onError(SwiperError.COMMAND_NOT_AVAILABLE, "");
        // COMMAND_NOT_AVAILABLE arms a restart due 2000 ms later. After release, that restart, the
        // swipes and the unplug must produce no event within 3000 ms.
        CardReader.swipe(TRACK1, TRACK2);
        controller.release();
        controller = null;
        CardReader.swipe(TRACK1, TRACK2);
        plug(false);
        assertEquals(asList(), idleFor(3000));

        // the reader controller was released: a new swiper controller starts audio and connects
        controller = new CCSwiperControllerFactory().create(activity, SwiperType.BBPosDevice, listener);
        plug(true);
        assertEquals(asList("connected", "ready"), idle());

        // a token answer that comes back after the release reaches no listener; the next one does
        CardReader.swipe(TRACK1, TRACK2);
        // The swipe's token request goes out but is not awaited, so only start is seen before this
        // controller is released.
        assertEquals(asList("connected", "ready", "start"), idle());
        controller.release();
        controller = new CCSwiperControllerFactory().create(activity, SwiperType.BBPosDevice, listener);
        plug(true);
        CardReader.swipe(TRACK1, TRACK2);
        // Events accumulate from the first plug: the released controller's start is followed only
        // by the new controller's connected, ready, start and a single token.
        assertEquals(asList("connected", "ready", "start", "connected", "ready", "start", "token"), awaitToken());
    }

    @Test
    public void aSwiperMadeAfterAReleaseHearsTheReaderStillPlugged() throws Exception {
        // the phone keeps the last plug broadcast and hands it to each receiver as it registers
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // The sticky broadcast reaches the controller that is already registered, giving connected
        // and ready.
        assertEquals(asList("connected", "ready"), idle());
        controller.release();
        events.clear();

        controller = new CCSwiperControllerFactory().create(activity, SwiperType.BBPosDevice, listener);
        // No plug() call is made here; idle alone delivers the kept intent to the new receiver.
        assertEquals(asList("connected", "ready"), idle());
        CardReader.swipe(TRACK1, TRACK2);
        assertEquals(asList("connected", "ready", "start", "token"), awaitToken());
    }

    @Test
    public void errorsRestartCaptureAtOnceLaterOrNotAtAll() {
        // The cast lets the test call onError directly instead of waiting for the reader to report
        // an error.
        SwiperControllerImpl impl = (SwiperControllerImpl) controller;
        plug(true);
        events.clear();
        // The restart delay depends on the error. NOT_ICC brings ready at once,
        // COMMAND_NOT_AVAILABLE after 2000 ms, ERROR_PROCESSING after 3000 ms, and DEVICE_BUSY not
        // within 5000 ms.
        impl.onError(SwiperError.NOT_ICC, null);
        assertEquals(asList("error NOT_ICC", "ready"), idle());

        events.clear();
        impl.onError(SwiperError.COMMAND_NOT_AVAILABLE, "not here");
        // The message passed to onError can be read back from the enum constant, which is one
        // object shared by every controller.
        assertEquals("not here", SwiperError.COMMAND_NOT_AVAILABLE.getExceptionMessage());
        // 1999 ms is one short of the delay and gives no ready; the next 1 ms brings it.
        assertEquals(asList("error COMMAND_NOT_AVAILABLE"), idleFor(1999));
        assertEquals(asList("error COMMAND_NOT_AVAILABLE", "ready"), idleFor(1));

        events.clear();
        impl.onError(SwiperError.ERROR_PROCESSING, null);
        assertEquals(asList("error ERROR_PROCESSING"), idleFor(2999));
        assertEquals(asList("error ERROR_PROCESSING", "ready"), idleFor(1));

        events.clear();
        impl.onError(SwiperError.DEVICE_BUSY, null);
        assertEquals(asList("error DEVICE_BUSY"), idleFor(5000));

        // once the reader is gone, neither a pending nor a new restart asks it for a card
        events.clear();
        impl.onError(SwiperError.COMMAND_NOT_AVAILABLE, null);
        plug(false);
        impl.onError(SwiperError.BAD_READ, null);
        // Unplugging drops the pending 2000 ms restart. BAD_READ, which otherwise restarts at
        // once, gives no ready while the reader is disconnected.
        assertEquals(asList("error COMMAND_NOT_AVAILABLE", "disconnected", "error BAD_READ"), idleFor(3000));
    }
}
