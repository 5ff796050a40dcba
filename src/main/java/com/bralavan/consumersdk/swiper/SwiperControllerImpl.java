/*
 * Sits between a swiper device driver and the app's SwiperControllerListener. Driver callbacks
 * arrive through SwiperDriverCallback and are reposted to the listener on the main looper. Card
 * reads are sent to the tokenizer, and the returned account is filled in from the local card data.
 * Capture restarts after tokenization and after most errors, but only while captureEnabled is
 * true. That flag is set by onConnected and cleared by onDisconnected and release. After release
 * the driver, handler and listener are all null.
 */
package com.bralavan.consumersdk.swiper;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bralavan.consumersdk.CCConsumer;
import com.bralavan.consumersdk.CCConsumerTokenCallback;
import com.bralavan.consumersdk.domain.CCConsumerAccount;
import com.bralavan.consumersdk.domain.CCConsumerError;
import com.bralavan.consumersdk.network.CardDataTokenizer;
import com.bralavan.consumersdk.swiper.reader.callback.SwiperDriverCallback;
import com.bralavan.consumersdk.swiper.reader.device.CardData;
import com.bralavan.consumersdk.swiper.reader.device.SwiperDevice;
import com.bralavan.consumersdk.swiper.reader.device.factory.SwiperDeviceFactory;
import com.bralavan.consumersdk.swiper.enums.BatteryState;
import com.bralavan.consumersdk.swiper.enums.SwiperCaptureMode;
import com.bralavan.consumersdk.swiper.enums.SwiperError;
import com.bralavan.consumersdk.swiper.enums.SwiperType;
import com.bralavan.consumersdk.swiper.format.SwiperCommandFormatter;
import com.bralavan.consumersdk.utils.CCConsumerCardUtils;
import com.bralavan.consumersdk.utils.SdkLogger;

/**
 * Implementation of {@link SwiperController}.
 */

final class SwiperControllerImpl implements SwiperController, SwiperDriverCallback {
    private static final String logTag = SwiperControllerImpl.class.getName();

    /**
     * Every notify runnable reads this field when it runs, so events already queued when release
     * clears it are dropped.
     */
    private SwiperControllerListener listener;
    private SwiperDevice driver;
    private Handler handler;

    /**
     * True only between onConnected and the next onDisconnected or release; every capture restart
     * is gated on it.
     */
    private boolean captureEnabled;

    SwiperControllerImpl(@NonNull Context context, @NonNull SwiperType type, @NonNull SwiperControllerListener listener) {
        this.listener = listener;
        // Uses the application context's main looper, so posted listener callbacks run on the UI
        // thread whatever thread the driver reports from.
        handler = new Handler(context.getApplicationContext().getMainLooper());
        // Passes this controller as the driver's callback, so the driver's events arrive in the
        // methods below.
        driver = new SwiperDeviceFactory().createController(type, context, this);
    }

    @Override
    public void onReadyForCard() {
        notifyReadyForCard();
    }

    @Override
    public void onConnected() {
        notifyConnected();
        captureEnabled = true;
    }

    @Override
    public void onDisconnected() {
        notifyDisconnected();
        captureEnabled = false;
    }

    @Override
    public void onCardRead(final CardData cardData) {
        // The start notification is posted before the tokenization request is made.
        notifyTokenGenerationStarted();
        ((CardDataTokenizer) CCConsumer.getInstance().getApi()).tokenizeRawData(SwiperCommandFormatter.formatSwipeData(cardData), new CCConsumerTokenCallback() {
            @Override
            public void onCCConsumerTokenResponseError(@NonNull CCConsumerError error) {
                // The listener is called directly on the thread the tokenizer uses for its
                // callback, not posted through handler, with a null account and the error.
                if (listener != null)
                    listener.onTokenGenerated(null, error);
                // The restart is scheduled even after a failed token request.
                restartCaptureDelayed(2000);
            }

            @Override
            public void onCCConsumerTokenResponse(@NonNull CCConsumerAccount account) {
                // Expiration, cardholder name and account type are taken from the locally read
                // card data, not from the token response.
                account.setExpirationDate(cardData.getExpirationMonth() + cardData.getExpirationYear());
                account.setName(cardData.getCardholderName());
                // The issuer is derived from the masked PAN.
                account.setAccountType(CCConsumerCardUtils.getIssuerFromCardNumber(cardData.getMaskedPan()));
                SdkLogger.logDebug(logTag, "[Account created]::" + account.toString());
                if (listener != null)
                    listener.onTokenGenerated(account, null);
                restartCaptureDelayed(2000);
            }
        });


    }

    @Override
    public void onBatteryState(BatteryState state) {
        notifyBatteryState(state);
    }

    @Override
    public void onError(SwiperError error, String message) {
        // Every case reports the error. The cases differ only in restart: some restart at once,
        // COMMAND_NOT_AVAILABLE after 2000 ms, ERROR_PROCESSING after 3000 ms.
        // WARNING_VOLUME_NOT_ACCEPTED, COMMUNICATION_ERROR, UNKNOWN, DEVICE_BUSY and NOT_CONNECTED
        // do not restart. A value with no case here is neither reported nor restarted.
        switch (error) {
            case USE_ICC:
                notifyError(error);
                restartCapture();
                break;
            case WARNING_VOLUME_NOT_ACCEPTED:
                notifyError(error);
                break;
            case NOT_ICC:
                notifyError(error);
                restartCapture();
                break;
            case COMMAND_NOT_AVAILABLE:
                // Only a non-empty driver message is attached, so a null or empty message leaves
                // the error as it is.
                if (!TextUtils.isEmpty(message)) error.setExceptionMessage(message);
                notifyError(error);
                restartCaptureDelayed(2000);
                break;
            case CASH_BACK_NOT_SUPPORTED:
                notifyError(error);
                restartCapture();
                break;
            case INVALID_INPUT_DATA:
                notifyError(error);
                restartCapture();
                break;
            case USB_NOT_SUPPORTED:
                notifyError(error);
                restartCapture();
                break;
            case BT_NOT_SUPPORTED:
                notifyError(error);
                restartCapture();
                break;
            case SWIPE_CARD:
                notifyError(error);
                restartCapture();
                break;
            case COMMUNICATION_ERROR:
                if (!TextUtils.isEmpty(message)) error.setExceptionMessage(message);
                notifyError(error);
                break;
            case UNKNOWN:
                if (!TextUtils.isEmpty(message)) error.setExceptionMessage(message);
                notifyError(error);
                break;
            case DEVICE_BUSY:
                notifyError(error);
                break;
            case BAD_READ:
                notifyError(error);
                restartCapture();
                break;
            case ERROR_PROCESSING:
                if (!TextUtils.isEmpty(message)) error.setExceptionMessage(message);
                notifyError(error);
                restartCaptureDelayed(3000);
                break;
            case CARD_READ_TIME_OUT:
                notifyError(error);
                restartCapture();
                break;
            case EMV_CARD_NOT_SUPPORTED:
                notifyError(error);
                restartCapture();
                break;
            case CONTACTLESS_NOT_SUPPORTED:
                notifyError(error);
                restartCapture();
                break;
            case NOT_CONNECTED:
                notifyError(error);
                break;
        }
    }

    /**
     * Runs synchronously on the caller's thread and always re-arms in SWIPE_INSERT mode.
     */
    private void restartCapture() {
        if (captureEnabled) {
            driver.startCapture(SwiperCaptureMode.SWIPE_INSERT);
        }
    }

    private void restartCaptureDelayed(int delay) {
        // A no-argument Handler uses the calling thread's looper. captureEnabled is checked when
        // the runnable fires, so a disconnect or release during the delay cancels the restart
        // instead of touching a null driver.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (captureEnabled) {
                    driver.startCapture(SwiperCaptureMode.SWIPE_INSERT);
                }
            }
        }, delay);
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
        // Toggles SdkLogger globally, not just for this controller.
        SdkLogger.setLoggingEnabled(enabled);
    }

    @Override
    public void release() {
        // Clearing the flag first makes pending delayed restarts skip. stopCapture must run before
        // driver is nulled, and the controller cannot be reused afterwards.
        captureEnabled = false;
        driver.stopCapture();
        listener = null;
        handler = null;
        driver = null;
    }

    /**
     * The start is logged at once, while the listener call is queued on the main looper.
     */
    private void notifyTokenGenerationStarted() {
        SdkLogger.logDebug(logTag, "[onStartTokenGeneration]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStartTokenGeneration();
            }
        });
    }

    private void notifyBatteryState(final BatteryState state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBatteryState(state);
            }
        });
    }


    private void notifyReadyForCard() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onSwiperReadyForCard();
            }
        });
    }

    private void notifyDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onSwiperDisconnected();
            }
        });
    }

    private void notifyConnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onSwiperConnected();
            }
        });
    }

    private void notifyError(final SwiperError error) {
        // Logged on the reporting thread before the listener call is posted.
        SdkLogger.logDebug(logTag, "[onError]::[" + error + "]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onError(error);
            }
        });
    }
}
