/*
 * Stand-in for the card reader's audio-jack driver, which talks to the reader through the
 * headset socket and is not to be had here. It does no audio I/O: it talks to the reader
 * stand-in, com.bbpos.reader.CardReader, and answers as the driver does, through the
 * AudioListener the controller hands it, posted to the main looper.
 *
 * The reader is on the jack while the last headset broadcast (ACTION_HEADSET_PLUG, the sticky
 * one included) says state 1 with a microphone; this driver watches it and tells the reader.
 * The plug events themselves reach the controller through its own headset receiver, not through
 * here. Between startAudio and stopAudio/release, with the reader on the jack, the driver is
 * linked to the reader, and so:
 * - checkCard answers onWaitingForCard with the mode asked for, and the reader waits for a card;
 *   without a linked reader it answers onNoAudioDeviceDetected;
 * - a swipe (CardReader.swipe) answers onReturnCheckCardResult (MSR with its decode data, or
 *   BAD_SWIPE), a low battery (CardReader.batteryLow) answers onBatteryLow;
 * - getDeviceInfo answers the reader's device info (onNoAudioDeviceDetected without a reader),
 *   isDeviceHere whether the reader is linked;
 * - startAutoConfig tries the phone's music-stream levels one by one (AUTO_CONFIG_STEP_MS apart),
 *   asking the reader whether it reads frames sent at each, with a progress update after each; it
 *   completes with the middle of the levels read ("volume=<level>/<max>", the default being the
 *   full level), or PHONE_NOT_SUPPORTED when none was read; cancelAutoConfig interrupts it. The
 *   driver then runs with those settings, as with setAutoConfig; resetConfig goes back to its
 *   defaults (getAutoConfig: null).
 * - checkCard's checkCardTimeout (seconds, a number or its text; INPUT_INVALID otherwise) ends the
 *   wait with NO_CARD; cancelCheckCard answers whether a check was waiting; startSwipe waits for
 *   a swipe. Cards inserted or tapped (CardReader.insert, tap) answer as CardReader says.
 * - the chip transaction (PIN asked for on the PHONE), chip power, APDUs and NFC are the reader's
 *   (com.bbpos.reader.CardSlot, EmvTransaction); encryptPin ("pin", "pan": "epb"),
 *   encryptDataWithSettings and the session are its keys' (ReaderKeys); bad encryption input
 *   answers false.
 * - the reader's CA public keys, terminal settings and AIDs (ReaderSettings) are listed, read
 *   and written, each command answered with its result callback.
 * isDevicePlugged tells whether the reader is on the jack. Other commands answer nothing yet. A command's answer goes out with post(...); a reader-side
 * answer comes in through the CardReader.Link methods below.
 */
package com.bbpos.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.AudioListener;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.reader.CardReader;
import com.bbpos.reader.CardSlot;
import com.bbpos.reader.ReaderKeys;
import com.bbpos.reader.ReaderSettings;

import java.util.Hashtable;
import java.util.Objects;
import java.util.function.Consumer;

public class AudioChannel implements CardReader.Link {
    private static AudioChannel instance;
    /** Time between two levels tried by the auto-configuration. */
    public static final long AUTO_CONFIG_STEP_MS = 100;

    protected final Context context;
    protected final AudioListener listener;
    protected boolean detectDevicePlugged = false;
    protected boolean started = false;
    /** The settings the driver runs the reader with; null: its defaults. */
    protected String autoConfigSettings = null;
    private boolean autoConfigRunning = false;
    /** The last level the running auto-configuration tried, and the lowest and highest read. */
    private int autoConfigLevel;
    private int lowestLevelRead;
    private int highestLevelRead;
    private final Runnable autoConfigStep = this::tryNextLevel;
    protected final CardReader reader = CardReader.get();
    protected final ReaderSettings settings = ReaderSettings.get();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Delivers the reader's answers to a command as post(...) does. */
    private final CardSlot.Replies replies = this::reply;
    /** Ends a card check that no card came to in time. */
    private final Runnable cardTimeout = this::cardTimedOut;
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onHeadset(intent);
        }
    };

    protected AudioChannel(Context context, AudioListener listener) {
        this.context = context;
        this.listener = listener;
        if (context != null) {
            onHeadset(context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
        }
    }

    /**
     * @return the process's one driver, made on the first call
     */
    public static synchronized AudioChannel create(Context context, AudioListener listener) {
        if (instance == null) {
            instance = new AudioChannel(context, listener);
        }
        return instance;
    }

    public void release() {
        synchronized (AudioChannel.class) {
            if (instance == this) {
                instance = null;
            }
        }
        stopAudio();
        handler.removeCallbacks(autoConfigStep);
        if (context != null) {
            context.unregisterReceiver(headsetReceiver);
        }
    }

    /** The headset broadcast (null: none yet): the reader is on the jack or not. */
    private void onHeadset(Intent intent) {
        boolean plugged = intent != null && intent.getIntExtra("state", 0) != 0
                && intent.getIntExtra("microphone", 0) != 0;
        reader.setOnJack(plugged);
        if (plugged && started) {
            reader.link(this);
        } else {
            reader.unlink(this);
        }
    }

    /** Delivers an answer to the controller as the driver does: later, on the main looper. */
    protected void post(Runnable answer) {
        handler.post(answer);
    }

    private void reply(Consumer<AudioListener> answer) {
        post(() -> answer.accept(listener));
    }

    private void cardTimedOut() {
        if (reader.stopWaiting()) {
            listener.onReturnCheckCardResult(BBDeviceController.CheckCardResult.NO_CARD, null);
        }
    }

    /** True when the reader is linked; else answers that there is no reader. */
    private boolean linked() {
        if (!reader.isLinkedTo(this)) {
            post(() -> listener.onNoAudioDeviceDetected());
            return false;
        }
        return true;
    }

    /** Has the reader answer a command on the main looper, or answers onNoAudioDeviceDetected without one. */
    protected void postIfLinked(Runnable answer) {
        post(reader.isLinkedTo(this) ? answer : () -> listener.onNoAudioDeviceDetected());
    }

    @Override
    public void onCardResult(final BBDeviceController.CheckCardResult result, final Hashtable<String, String> decodeData) {
        post(() -> listener.onReturnCheckCardResult(result, decodeData));
    }

    @Override
    public void onBatteryLow(final BBDeviceController.BatteryStatus status) {
        post(() -> listener.onBatteryLow(status));
    }

    public void setDetectDevicePlugged(boolean detectDevicePlugged) {
        this.detectDevicePlugged = detectDevicePlugged;
    }

    public boolean getDetectDevicePlugged() {
        return detectDevicePlugged;
    }

    public boolean isDevicePlugged() {
        return reader.isOnJack();
    }

    public boolean isSessionInitialized() {
        return ReaderKeys.get().isSessionInitialized();
    }

    /** Takes the amount the reader asked for. */
    public boolean setAmount(Hashtable<String, Object> data) {
        return linked() && CardSlot.get().transaction().setAmount(Objects.toString(data.get("amount"), null),
                Objects.toString(data.get("cashbackAmount"), null), Objects.toString(data.get("currencyCode"), null),
                data.get("transactionType"));
    }

    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, AudioTypes.AudioTransactionType transactionType) {
        return linked() && CardSlot.get().transaction().setAmount(amount, cashbackAmount, currencyCode, transactionType);
    }

    public void startAudio() {
        started = true;
        if (reader.isOnJack()) {
            reader.link(this);
        }
    }

    public void stopAudio() {
        started = false;
        reader.unlink(this);
    }

    public void resetSession() {
        ReaderKeys.get().resetSession();
    }

    public void sendRawCommand(String command) {
    }

    public void resetDevice() {
    }

    public void getDeviceInfo() {
        if (!reader.isLinkedTo(this)) {
            post(() -> listener.onNoAudioDeviceDetected());
            return;
        }
        final Hashtable<String, String> deviceInfo = reader.getDeviceInfo();
        post(() -> listener.onReturnDeviceInfo(deviceInfo));
    }

    public void getKsn() {
    }

    public void cancelSetAmount() {
        if (linked()) {
            CardSlot.get().transaction().cancelSetAmount();
        }
    }

    public void checkCard(Hashtable<String, Object> data) {
        if (!reader.isLinkedTo(this)) {
            post(() -> listener.onNoAudioDeviceDetected());
            return;
        }
        handler.removeCallbacks(cardTimeout);
        if (data.get("checkCardTimeout") != null) {
            try {
                handler.postDelayed(cardTimeout, Long.parseLong(data.get("checkCardTimeout").toString()) * 1000);
            } catch (NumberFormatException e) {
                post(() -> listener.onError(BBDeviceController.Error.INPUT_INVALID, ""));
                return;
            }
        }
        final BBDeviceController.CheckCardMode mode = BBDeviceController.CheckCardMode.valueOf(
                ((AudioTypes.AudioCheckCardMode) data.get("checkCardMode")).name());
        reader.waitForCard(mode);
        post(() -> listener.onWaitingForCard(mode));
    }

    public void startSwipe() {
        if (linked()) {
            handler.removeCallbacks(cardTimeout);
            reader.waitForCard(BBDeviceController.CheckCardMode.SWIPE);
            post(() -> listener.onWaitingForCard(BBDeviceController.CheckCardMode.SWIPE));
        }
    }

    public void cancelCheckCard() {
        if (linked()) {
            handler.removeCallbacks(cardTimeout);
            final boolean cancelled = reader.stopWaiting();
            post(() -> listener.onReturnCancelCheckCardResult(cancelled));
        }
    }

    public void cancelPinEntry() {
        if (linked()) {
            CardSlot.get().transaction().cancelPinEntry();
        }
    }

    public void bypassPinEntry() {
        if (linked()) {
            CardSlot.get().transaction().bypassPinEntry();
        }
    }

    public void sendPinEntryResult(String pin) {
        if (linked()) {
            CardSlot.get().transaction().sendPinEntryResult(pin);
        }
    }

    public void startEmv(Hashtable<String, Object> data) {
        if (linked()) {
            CardSlot.get().startEmv(data, BBDeviceController.PinEntrySource.PHONE, replies);
        }
    }

    public void selectApplication(int applicationIndex) {
        if (linked()) {
            CardSlot.get().transaction().selectApplication(applicationIndex);
        }
    }

    public void cancelSelectApplication() {
        if (linked()) {
            CardSlot.get().transaction().cancelSelectApplication();
        }
    }

    public void sendServerConnectivity(boolean isConnected) {
    }

    public void sendOnlineProcessResult(String tlv) {
        if (linked()) {
            CardSlot.get().transaction().sendOnlineProcessResult(tlv);
        }
    }

    public void sendTerminalTime(String terminalTime) {
        if (linked()) {
            CardSlot.get().transaction().sendTerminalTime(terminalTime);
        }
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        sendFinalConfirmResult(isConfirmed, null);
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String issuerScriptResults) {
        if (linked()) {
            CardSlot.get().transaction().sendFinalConfirmResult(isConfirmed, issuerScriptResults);
        }
    }

    public void updateAID(Hashtable<String, String> data) {
        postIfLinked(() -> settings.updateAID(data, listener));
    }

    public void updateTerminalSetting(String tlv) {
        postIfLinked(() -> settings.updateTerminalSetting(tlv, listener));
    }

    public void readAID(String aid) {
        postIfLinked(() -> settings.readAID(aid, listener));
    }

    public void readTerminalSetting(String dol) {
        postIfLinked(() -> settings.readTerminalSetting(dol, listener));
    }

    /** Answers with the card data of the last transaction; the controller takes the number from it. */
    public void getEmvCardData() {
        if (linked()) {
            final String tlv = CardSlot.get().transaction().getCardData();
            post(() -> listener.onReturnEmvCardDataResult(tlv != null, tlv == null ? "" : tlv));
        }
    }

    public void getEmvCardNumber() {
        getEmvCardData();
    }

    public void getCAPKList() {
        postIfLinked(() -> settings.getCAPKList(listener));
    }

    public void getCAPKDetail(String location) {
        postIfLinked(() -> settings.getCAPKDetail(location, listener));
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
        postIfLinked(() -> settings.findCAPKLocation(data, listener));
    }

    public void updateCAPK(Hashtable<String, String> capk) {
        postIfLinked(() -> settings.updateCAPK(capk, listener));
    }

    public void getEmvReportList() {
        if (linked()) {
            final Hashtable<String, String> list = CardSlot.get().transaction().getReportList();
            post(() -> listener.onReturnEmvReportList(list));
        }
    }

    public void getEmvReport(String applicationIndex) {
        if (linked()) {
            final String tlv = CardSlot.get().transaction().getReport(applicationIndex);
            post(() -> listener.onReturnEmvReport(tlv));
        }
    }

    public void encryptPin(Hashtable<String, Object> data) {
        if (!linked()) {
            return;
        }
        final Hashtable<String, String> result = new Hashtable<String, String>();
        Object pin = data.get("pin");
        Object pan = data.get("pan");
        if (pin instanceof String && ((String) pin).matches("\\d{4,12}") && (pan == null || pan.toString().matches("\\d{13,19}"))) {
            result.put("epb", ReaderKeys.get().encryptPin((String) pin, pan == null ? null : pan.toString()));
        }
        post(() -> listener.onReturnEncryptPinResult(!result.isEmpty(), result));
    }

    public void encryptDataWithSettings(Hashtable<String, Object> data) {
        if (linked()) {
            final Hashtable<String, String> result = ReaderKeys.get().encryptData(data);
            post(() -> listener.onReturnEncryptDataResult(result != null, result == null ? new Hashtable<String, String>() : result));
        }
    }

    public void startPowerOn() {
        if (linked()) {
            CardSlot.get().powerOn(replies);
        }
    }

    public void powerOffIcc() {
        if (linked()) {
            CardSlot.get().powerOff(replies);
        }
    }

    public void sendApdu(String apdu) {
        if (linked()) {
            CardSlot.get().apdu(apdu, replies);
        }
    }

    public void sendApduWithLength(String apdu, int apduLength) {
        sendApdu(apdu);
    }

    public void initSession(String vendorToken) {
        if (linked()) {
            if (ReaderKeys.get().initSession(vendorToken)) {
                post(() -> listener.onSessionInitialized());
            } else {
                post(() -> listener.onSessionError(BBDeviceController.SessionError.INVALID_VENDOR_TOKEN, "no vendor token"));
            }
        }
    }

    public void startAutoConfig() {
        if (!reader.isLinkedTo(this)) {
            post(() -> listener.onNoAudioDeviceDetected());
            return;
        }
        handler.removeCallbacks(autoConfigStep);
        autoConfigRunning = true;
        autoConfigLevel = 0;
        lowestLevelRead = 0;
        highestLevelRead = 0;
        handler.postDelayed(autoConfigStep, AUTO_CONFIG_STEP_MS);
    }

    /** One step of the auto-configuration, on the main looper: the next level is tried. */
    private void tryNextLevel() {
        int maxLevel = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        autoConfigLevel++;
        if (reader.isLinkedTo(this) && reader.readsAudioAt((double) autoConfigLevel / maxLevel)) {
            lowestLevelRead = lowestLevelRead == 0 ? autoConfigLevel : lowestLevelRead;
            highestLevelRead = autoConfigLevel;
        }
        listener.onAudioAutoConfigProgressUpdate(100.0 * autoConfigLevel / maxLevel);
        if (autoConfigLevel < maxLevel) {
            handler.postDelayed(autoConfigStep, AUTO_CONFIG_STEP_MS);
            return;
        }
        autoConfigRunning = false;
        if (lowestLevelRead == 0) {
            listener.onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError.PHONE_NOT_SUPPORTED);
            return;
        }
        int level = (lowestLevelRead + highestLevelRead) / 2;
        autoConfigSettings = "volume=" + level + "/" + maxLevel;
        listener.onAudioAutoConfigCompleted(level == maxLevel, autoConfigSettings);
    }

    public void cancelAutoConfig() {
        if (autoConfigRunning) {
            handler.removeCallbacks(autoConfigStep);
            autoConfigRunning = false;
            post(() -> listener.onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError.INTERRUPTED));
        }
    }

    public void setAutoConfig(String autoConfigSettings) {
        this.autoConfigSettings = autoConfigSettings;
    }

    public void resetConfig() {
        autoConfigSettings = null;
    }

    /** The settings the driver runs the reader with; null: its defaults. */
    public String getAutoConfig() {
        return autoConfigSettings;
    }

    public void startNfcDetection(Hashtable<String, Object> data) {
        if (linked()) {
            CardSlot.get().startNfcDetection(replies);
        }
    }

    public void stopNfcDetection(Hashtable<String, Object> data) {
        if (linked()) {
            CardSlot.get().stopNfcDetection(replies);
        }
    }

    public void nfcDataExchange(Hashtable<String, Object> data) {
        if (linked()) {
            CardSlot.get().nfcDataExchange(data, replies);
        }
    }

    public void isDeviceHere() {
        final boolean isHere = reader.isLinkedTo(this);
        post(() -> listener.onDeviceHere(isHere));
    }
}
