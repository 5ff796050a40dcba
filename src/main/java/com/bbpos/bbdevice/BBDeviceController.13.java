package com.bbpos.bbdevice;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {
	/**
	 * Shared by every instance and null until assigned. checkBbposPermission reads it, so it must
	 * be set before that call.
	 */
	private static Context appContext = null;

	/**
	 * Created at class load and bound to the main looper. Anything posted here runs on the UI
	 * thread, so a sleep inside a posted Runnable blocks the UI for that long.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Returns true without any check below API 21. From API 21 it returns true only when
	 * "android.permission.BBPOS" is granted to the app.
	 */
	protected boolean checkBbposPermission() {
		boolean result = true;

		if (android.os.Build.VERSION.SDK_INT >= 21) {
			int permission = ContextCompat.checkSelfPermission(appContext, "android.permission.BBPOS");
			if (permission != PackageManager.PERMISSION_GRANTED) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Every callback is abstract, so an implementation must define all of them, even those it
	 * ignores.
	 */
	public interface BBDeviceControllerListener {
		void onWaitingForCard(CheckCardMode checkCardMode);

		void onWaitingReprintOrPrintNext();

		void onBTReturnScanResults(List<BluetoothDevice> devices);

		void onBTScanTimeout();

		void onBTScanStopped();

		void onBTConnected(BluetoothDevice bluetoothDevice);

		void onBTDisconnected();

		void onUsbConnected();

		void onUsbDisconnected();

		void onSerialConnected();

		void onSerialDisconnected();

		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		void onReturnTransactionResult(TransactionResult transactionResult);

		void onReturnBatchData(String tlv);

		void onReturnReversalData(String tlv);

		void onReturnAmountConfirmResult(boolean isSuccess);

		void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData);

		void onReturnPrintResult(PrintResult printResult);

		void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int accountType);

		void onReturnAmount(Hashtable<String, String> decodeData);

		void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> result);

		void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> result);

		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);

		void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> result);

		void onReturnReadAIDResult(Hashtable<String, Object> data);

		void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data);

		void onReturnReadTerminalSettingResult(Hashtable<String, Object> data);

		void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data);

		void onReturnEnableAccountSelectionResult(boolean isSuccess);

		void onReturnEnableInputAmountResult(boolean isSuccess);

		void onReturnCAPKList(List<CAPK> capkList);

		void onReturnCAPKDetail(CAPK capkDetail);

		void onReturnCAPKLocation(String capkLocation);

		void onReturnUpdateCAPKResult(boolean isSuccess);

		void onReturnRemoveCAPKResult(boolean isSuccess);

		void onReturnEmvReportList(Hashtable<String, String> emvReportList);

		void onReturnEmvReport(String emvReport);

		void onReturnDisableAccountSelectionResult(boolean isSuccess);

		void onReturnDisableInputAmountResult(boolean isSuccess);

		void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);

		void onReturnEmvCardDataResult(boolean isSuccess, String cardData);

		void onReturnEmvCardNumber(boolean isSuccess, String fallback);

		void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData);

		void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData);

		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> decodeData);

		/**
		 * atrLength is passed alongside the atr string; callers should not assume it equals the
		 * string's length.
		 */
		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		void onReturnPowerOffIccResult(boolean isSuccess);

		void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResult);

		void onRequestSelectApplication(ArrayList<String> applicationLabelList);

		void onRequestSetAmount();

		void onRequestPinEntry(PinEntrySource pinEntrySource);

		void onRequestOnlineProcess(String tlv);

		void onRequestTerminalTime();

		void onRequestDisplayText(DisplayText displayText);

		void onRequestDisplayAsterisk(int amountOfAsterisk);

		void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);

		void onRequestProduceAudioTone(ContactlessStatusTone tone);

		void onRequestClearDisplay();

		void onRequestFinalConfirm();

		void onRequestPrintData(int index, boolean isUserInterfaceEnabled);

		void onPrintDataCancelled();

		void onPrintDataEnd();

		void onBatteryLow(BatteryStatus status);

		void onAudioDevicePlugged();

		void onAudioDeviceUnplugged();

		void onError(Error errorState, String errorMessage);

		void onSessionInitialized();

		void onSessionError(SessionError errorState, String errorMessage);

		void onAudioAutoConfigProgressUpdate(double percentage);

		void onAudioAutoConfigCompleted(boolean isDefaultSettings, String configString);

		void onAudioAutoConfigError(AudioAutoConfigError error);

		void onNoAudioDeviceDetected();

		void onDeviceHere(boolean isHere);

		void onPowerDown();

		void onPowerButtonPressed();

		void onDeviceReset();

		void onEnterStandbyMode();

		void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> decodeData);

		void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> decodeData);

		void onReturnControlLEDResult(boolean isSuccess, String response);

		void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> decodeData);

		void onRequestStartEmv();

		void onDeviceDisplayingPrompt();

		void onRequestKeypadResponse();

		void onReturnDisplayPromptResult(DisplayPromptResult result);

		void onBarcodeReaderConnected();

		void onBarcodeReaderDisconnected();

		void onReturnBarcode(String barcode);
	}

	/**
	 * Watches headset plug broadcasts and, for an audio connection, pushes the music stream to a
	 * per-model level on plug-in and to zero on unplug. It reports through controller and
	 * logController, which must be set before a broadcast arrives.
	 */
	private class AudioDeviceReceiver extends BroadcastReceiver {
		private BBDeviceController controller;
		BBDeviceController logController;
		private boolean headsetPlugged;

		private boolean getHeadsetPlugged() {
			return headsetPlugged;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

				final int state = intent.getExtras().getInt("state");
				final int microphone = intent.getExtras().getInt("microphone");
				// Only a plug event that reports both a connection and a microphone counts as
				// plugged. Plain headphones without a microphone take the unplugged path and mute
				// the music stream.
				headsetPlugged = state != 0 && microphone != 0;
				final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (headsetPlugged == true) {
					// number of steps below the maximum music volume, chosen per device model
					int volumeOffset = 0;
					controller.onAudioDevicePlugged();
					if (Build.MODEL.equalsIgnoreCase("HTC One"))	{
						volumeOffset = 4;
					}
					else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6"))	{
						volumeOffset = 3;
					}
                    else if (Build.MODEL.equalsIgnoreCase("milestone")
                            || Build.MODEL.equalsIgnoreCase("mb860")
                            || Build.MODEL.equalsIgnoreCase("DROID RAZR")
                            || Build.MODEL.equalsIgnoreCase("droid2")
                            || Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("GT-P3113")
                            || Build.MODEL.equalsIgnoreCase("GT-I8250")
                            || Build.MODEL.equalsIgnoreCase("GT-S5570I")
                            || Build.MODEL.equalsIgnoreCase("ME525+")) {
                        volumeOffset = 2;
                    }
					else if (Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
                            || Build.MODEL.equalsIgnoreCase("GT-P7510")
                            || Build.MODEL.equalsIgnoreCase("U9500")
                            || Build.MODEL.equalsIgnoreCase("T9200")
                            || Build.MODEL.equalsIgnoreCase("MT870")
                            || Build.MODEL.equalsIgnoreCase("GT-I9300")
                            || Build.MODEL.equalsIgnoreCase("GT-I9500")
                            || Build.MODEL.equalsIgnoreCase("GT-I9505")
                            || Build.MODEL.equalsIgnoreCase("GT-S7568")
							|| Build.MODEL.equalsIgnoreCase("ZTE N881E")
                            || Build.MODEL.equalsIgnoreCase("XT1058")
							|| Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
						volumeOffset = 1;
					}
					// The anonymous Runnables below can only capture effectively final locals, and
					// volumeOffset is reassigned above, so they read this copy instead.
					final int capturedVolumeOffset = volumeOffset;

						// This model's volume change is posted to the main-looper handler, so it
						// runs after onReceive returns and then sleeps 50 ms on the main thread
						// before setting the level.
						if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										// An interrupted sleep is only printed, and the volume is
										// still set straight away.
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// The offset is subtracted from the stream's own maximum, so
									// the result depends on the device. Nothing here clamps it, so
									// the offsets assume a maximum of at least 4.
									int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - capturedVolumeOffset;
									// A flags value of 0 changes the level without showing the
									// volume UI or playing a feedback sound.
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
									// The "(2)", "(3)" and "(4)" suffixes show in the log which
									// path set the volume.
									logController.logMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + " (2)");
								}
							});
                        } else if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
							new Thread(new Runnable() {
								@Override
                                public void run() {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - capturedVolumeOffset;
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
									logController.logMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(2)");
                                }
                            }).start();
						}
						else {
							// Every other model sleeps 50 ms inside onReceive itself, which holds
							// up the thread delivering the broadcast for that time.
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - volumeOffset;
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
							logController.logMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(3)");


						}
				} else {
					// The listener is told before the volume is changed, the same order as the
					// plugged path.
					controller.onAudioDeviceUnplugged();

                    // The same three models that delay the plug-in change also delay muting by 300
                    // ms on a separate thread. Keep the two lists in step.
                    if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						new Thread (new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
								logController.logMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
							}
						}).start();

					}
                    else {
						// Unplugging always sets the music stream to 0, whatever level the user
						// had chosen.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						logController.logMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
					}
				}
			}
		}
	}

	protected enum NotifyID {

		NotifyOnBTv2Disconnected,

		NotifyOnError;
	}

	protected enum SerialDriverStatus {

		OK,

		POS_LIB_ERROR,

		POS_LIB_NOT_FOUND,

		SERIAL_PORT_LIB_ERROR,

		SERIAL_PORT_LIB_NOT_FOUND;
	}

	public enum DisplayPromptResult {

		CANCELLED_BY_COMMAND,

		DISPLAY_END,

		CONFIRM_BUTTON_PRESSED,

		CANCEL_BUTTON_PRESSED,

		BUTTON_CONFIRMATION_TIMEOUT;
	}

	public enum DisplayPromptOption {

		DISPLAY_ONLY,

		DISPLAY_WITH_CONFIRM_BUTTONS;
	}

	public enum VASProtocolMode {

		URL,

		FULL;
	}

	public enum VASResult {

		SUCCESS,

		VAS_DATA_NOT_FOUND,

		VAS_DATA_NOT_ACTIVATED,

		USER_INTERVENTION_REQUIRED,

		INCORRECT_COMMAND_DATA,

		UNSUPPORTED_APP_VERSION,

		NON_VAS_CARD_DETECTED;
	}

	public enum VASTerminalMode {

		VAS,

		DUAL,

		SINGLE,

		PAYMENT;
	}

	public enum LEDMode {

		DEFAULT,

		ON,

		OFF,

		FLASH;
	}

	public enum AccountSelectionResult {

		SUCCESS,

		CANCEL,

		TIMEOUT,

		INVALID_SELECTION;
	}

	public enum ContactlessStatusTone {

		SUCCESS,

		ALERT;
	}

	public enum ContactlessStatus {

		NOT_READY,

		IDLE,

		READY_TO_READ,

		PROCESSING,

		CARD_READ_SUCCESS,

		PROCESSING_ERROR_OR_CARD_NOT_REMOVED;
	}

	public enum ReadNdefRecord {

		READ_1ST,

		READ_NEXT;
	}

	public enum NfcDetectCardResult {

		WAITING_FOR_CARD,

		CARD_DETECTED,

		WAITING_CARD_REMOVAL,

		CARD_REMOVED,

		TIMEOUT,

		CARD_NOT_SUPPORTED,

		MULTIPLE_CARD_DETECTED;
	}

	public enum SessionError {

		FIRMWARE_NOT_SUPPORTED,

		INVALID_SESSION,

		INVALID_VENDOR_TOKEN,

		SESSION_NOT_INITIALIZED;
	}

	/**
	 * Card scheme.
	 */
	public enum CardScheme {

		VISA,

		MASTER,

		UNIONPAY;
	}

	public enum PinEntrySource {

		PHONE,

		KEYPAD;
	}
	public enum EncryptionPaddingMethod {

		ZERO_PADDING,

		PKCS7;
	}
	public enum EncryptionMethod {

		TDES_ECB,

		TDES_CBC,

		AES_ECB,

		AES_CBC,

		MAC_ANSI_X9_9,

		MAC_ANSI_X9_19,

		MAC_METHOD_1,

		MAC_METHOD_2;
	}
	public enum EncryptionKeyUsage {

		TEK,

		TAK,

		TPK;
	}
	public enum EncryptionKeySource {

		BY_DEVICE_16_BYTES_RANDOM_NUMBER,

		BY_DEVICE_8_BYTES_RANDOM_NUMBER,

		BOTH,

		BY_SERVER_16_BYTES_WORKING_KEY,

		BY_SERVER_8_BYTES_WORKING_KEY,

		STORED_IN_DEVICE_16_BYTES_KEY;
	}

	// for onAudioAutoConfigError
	public enum AudioAutoConfigError {

		PHONE_NOT_SUPPORTED,

		INTERRUPTED;
	}

	protected enum ConnectionState {

		IDLE,

		CONNECTING,

		DISCONNECTING,

		CONNECTED;
	}

	/**
	 * Connection interface used between phone and device.
	 */
	public enum ConnectionMode {

		NONE,

		AUDIO,

		BLUETOOTH,

		SERIAL,

		USB;
	}

	/**
	 * Has separate BLUETOOTH_2 and BLUETOOTH_4 values where the public ConnectionMode has a single
	 * BLUETOOTH.
	 */
	protected enum ConnectionModeInternal {

		NONE,

		AUDIO,

		BLUETOOTH_2,

		BLUETOOTH_4,

		SERIAL,

		USB;
	}

	public enum AmountInputType {

		AMOUNT_ONLY,

		AMOUNT_AND_CASHBACK,

		CASHBACK_ONLY,

		TIPS_ONLY,

		AMOUNT_AND_TIPS;
	}

	public enum TerminalSettingStatus {
		/**
		 * Success.
		 */
		SUCCESS,

		/**
		 * Tag not found.
		 */
		TAG_NOT_FOUND,

		/**
		 * Length is incorrect.
		 */
		LENGTH_INCORRECT,

		/**
		 * TLV is incorrect (for example, there is L but no V).
		 */
		TLV_INCORRECT,

		/**
		 * Bootloader does not support this function.
		 */
		BOOTLOADER_NOT_SUPPORT,

		/**
		 * Tag is not available to access.
		 */
		TAG_NOT_ALLOWED_TO_ACCESS,

		/**
		 * 'User defined data' is not enabled.
		 */
		USER_DEFINED_DATA_NOT_ENALBLED,

		/**
		 * Tag was not written correctly.
		 */
		TAG_NOT_WRITTEN_CORRECTLY,

		/**
		 * Invalid value input.
		 */
		INVALID_VALUE;
	}

	public enum CurrencyCharacter {

		A,

		B,

		C,

		D,

		E,

		F,

		G,

		H,

		I,

		J,

		K,

		L,

		M,

		N,

		O,

		P,

		Q,

		R,

		S,

		T,

		U,

		V,

		W,

		X,

		Y,

		Z,

		RUPEE,

		YEN,

		POUND,

		EURO,

		WON,

		DIRHAM,

		RIYAL,

		RIYAL_2,

		DOLLAR,

		SPACE,

		SLASH_AND_DOT,

		DOT,

		YUAN,

		NEW_SHEKEL;
	}

	public enum PrintResult {

		SUCCESS,

		NO_PAPER_OR_COVER_OPENED,

		WRONG_PRINTER_COMMAND,

		OVERHEAT,

		PRINTER_ERROR;
	}

	public enum PhoneEntryResult {

		ENTERED,

		TIMEOUT,

		CANCEL,

		WRONG_LENGTH,

		BYPASS;
	}

	public enum PinEntryResult {

		ENTERED,

		BYPASS,

		CANCEL,

		TIMEOUT,

		WRONG_PIN_LENGTH,

		INCORRECT_PIN;
	}

	public enum BatteryStatus {

		LOW,

		CRITICALLY_LOW;
	}

	public enum DisplayText {

		APPROVED,

		CALL_YOUR_BANK,

		DECLINED,

		ENTER_AMOUNT,

		ENTER_PIN,

		INCORRECT_PIN,

		INSERT_CARD,

		NOT_ACCEPTED,

		PIN_OK,

		PLEASE_WAIT,

		REMOVE_CARD,

		USE_MAG_STRIPE,

		TRY_AGAIN,

		REFER_TO_YOUR_PAYMENT_DEVICE,

		TRANSACTION_TERMINATED,

		PROCESSING,

		LAST_PIN_TRY,

		PRESENT_CARD,

		SELECT_ACCOUNT,

		APPROVED_PLEASE_SIGN,

		PRESENT_CARD_AGAIN,

		AUTHORISING,

		INSERT_SWIPE_OR_TRY_ANOTHER_CARD,

		INSERT_OR_SWIPE_CARD,

		MULTIPLE_CARDS_DETECTED,

		TIMEOUT,

		APPLICATION_EXPIRED,

		FINAL_CONFIRM,

		SHOW_THANK_YOU,

		PIN_TRY_LIMIT_EXCEEDED,

		NOT_ICC_CARD,

		CARD_INSERTED,

		CARD_REMOVED,

		NO_EMV_APPS;
	}

	public enum TransactionResult {

		APPROVED,

		TERMINATED,

		DECLINED,

		CANCELED_OR_TIMEOUT,

		CAPK_FAIL,

		NOT_ICC,

		SELECT_APP_FAIL,

		DEVICE_ERROR,

		APPLICATION_BLOCKED,

		ICC_CARD_REMOVED,

		CARD_BLOCKED,

		CARD_NOT_SUPPORTED,
		/**Condition not satisfied*/
		CONDITION_NOT_SATISFIED,

		INVALID_ICC_DATA,

		MISSING_MANDATORY_DATA,

		NO_EMV_APPS,

		CARD_SCHEME_NOT_MATCHED,

		CANCELED,

		TIMEOUT;
	}

	/**
	 * Transaction type.
	 */
	public enum TransactionType {
		/** Transaction for goods. */
		GOODS,

		/** Transaction for services. */
		SERVICES,

		/** Transaction for cashback. */
		CASHBACK,

		/** Transaction for inquiry. */
		INQUIRY,

		/** Transaction for transfer. */
		TRANSFER,

		/** Transaction for payment. */
		PAYMENT,

		/** Transaction for refund. */
		REFUND,

		/** Transaction for void. */
		VOID,

		/** Transaction for reversal. */
		REVERSAL;
	}

	public enum CheckCardResult {

		NO_CARD,

		INSERTED_CARD,

		NOT_ICC,

		BAD_SWIPE,

		MSR,

		MAG_HEAD_FAIL,

		USE_ICC_CARD,

		TAP_CARD_DETECTED,

		MANUAL_PAN_ENTRY;
	}

	public enum Error {

		UNKNOWN,

		CMD_NOT_AVAILABLE,

		TIMEOUT,

		DEVICE_BUSY,

		INPUT_OUT_OF_RANGE,

		INPUT_INVALID_FORMAT,

		INPUT_INVALID,

		CASHBACK_NOT_SUPPORTED,

		CRC_ERROR,

		COMM_ERROR,

		FAIL_TO_START_BT,

		VOLUME_WARNING_NOT_ACCEPTED,

		FAIL_TO_START_AUDIO,

		INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,

		COMM_LINK_UNINITIALIZED,

		/**
		 * Still declared, so code that names or switches on this constant keeps compiling, but it
		 * is marked deprecated.
		 */
		@Deprecated
		BTV4_NOT_SUPPORTED,

		FAIL_TO_START_SERIAL,

		USB_DEVICE_NOT_FOUND,

		USB_DEVICE_PERMISSION_DENIED,

		USB_NOT_SUPPORTED,

		CHANNEL_BUFFER_FULL,

		BLUETOOTH_PERMISSION_DENIED,

		HARDWARE_NOT_SUPPORTED,

		TAMPER,

		PCI_ERROR,

		AUDIO_PERMISSION_DENIED,

		BLUETOOTH_LOCATION_PERMISSION_DENIED,

		SERIAL_PERMISSION_DENIED;
	}

	public enum CheckCardMode {

		SWIPE_OR_INSERT,

		SWIPE,

		INSERT,

		TAP,

		SWIPE_OR_TAP,

		INSERT_OR_TAP,

		SWIPE_OR_INSERT_OR_TAP,

		MANUAL_PAN_ENTRY,

		QR_CODE;
	}

	public enum EmvOption {

		START,

		START_WITH_FORCE_ONLINE;
	}
}
