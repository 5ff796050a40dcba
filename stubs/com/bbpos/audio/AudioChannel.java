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
 * linked to the reader, and so the commands it shares with BluetoothDriver answer as
 * com.bbpos.reader.ReaderDriver says (card check and its timeout, device info, the chip
 * transaction with the PIN asked for on the PHONE, chip power, APDUs, NFC, encryption, the
 * session, the reader's CA public keys, terminal settings and AIDs); without a linked reader a
 * command answers onNoAudioDeviceDetected. Its own:
 * - startSwipe waits for a swipe; setAmount takes the audio transaction type too; sendApdu
 *   with a length sends the APDU (the length is not used);
 * - startAutoConfig tries the phone's music-stream levels one by one (AUTO_CONFIG_STEP_MS apart),
 *   asking the reader whether it reads frames sent at each, with a progress update after each; it
 *   completes with the middle of the levels read ("volume=<level>/<max>", the default being the
 *   full level), or PHONE_NOT_SUPPORTED when none was read; cancelAutoConfig interrupts it. The
 *   driver then runs with those settings, as with setAutoConfig; resetConfig goes back to its
 *   defaults (getAutoConfig: null).
 * isDevicePlugged tells whether the reader is on the jack. sendServerConnectivity answers
 * nothing: the reader never asks for a connectivity check.
 */
package com.bbpos.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.bbpos.bbdevice.AudioListener;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.reader.CardSlot;
import com.bbpos.reader.ReaderDriver;

public class AudioChannel extends ReaderDriver<AudioListener> {
    private static AudioChannel instance;
    /** Time between two levels tried by the auto-configuration. */
    public static final long AUTO_CONFIG_STEP_MS = 100;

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
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onHeadset(intent);
        }
    };

    protected AudioChannel(Context context, AudioListener listener) {
        super(context, listener, BBDeviceController.PinEntrySource.PHONE);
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

    @Override
    protected Runnable silentAnswer() {
        return () -> listener.onNoAudioDeviceDetected();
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

    public void startSwipe() {
        if (linked()) {
            waitForCard(BBDeviceController.CheckCardMode.SWIPE);
        }
    }

    public void sendServerConnectivity(boolean isConnected) {
    }

    public void sendApduWithLength(String apdu, int apduLength) {
        sendApdu(apdu);
    }

    public void startAutoConfig() {
        if (!linked()) {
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
}
