package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.Hashtable;
import java.util.List;

/**
 * This class handles the control and data flows for EMV, magnetic stripe, BLE,
 * audio/headphone/serial communication.
 * <p>
 * The responses are handed to the listener on the UI thread.
 */
public class BBDeviceController {

	/**
	 * Shared by every controller instance. Each posted callback dereferences it on the main
	 * thread, so it must be set before any device event arrives.
	 */
	protected static BBDeviceControllerListener listener = null;
	protected static boolean bluetoothConnected = false;

	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread in the order it
	 * was posted.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/** Track the commands to/from the device. */
	private CommandTracker commandManager = null;

	/**
	 * Read only in onReturnEmvCardDataResult, where it picks between the TLV callback and the
	 * card-number callback.
	 */
	private static boolean cardNumberOnly = false;

	/** When set, the device info is passed to the OTA controller instead of the listener. */
	private static boolean isResetPending = false;

	/**
	 * Read by every disconnect path, which then notifies the OTA controller before the listener.
	 */
	protected static boolean otaInProgress = false;

	/** 
	 * Defines the possible connection state of the controller 
	 */
	protected enum ConnectionState {
		IDLE, // The system is idle and not connected to a device
		CONNECTING, // The system is trying to connect to a device.
		DISCONNECTING, // The system is trying to disconnect from a device.
		CONNECTED, // The system is connected to a device

	};

	/** The type of connection ACTIVE with the BBDevice. */
	protected enum ConnectionModeInternal {

		NONE,

		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,

		SERIAL, USB,

	}

	/** Results of a transaction. */
	public enum TransactionResult {

		APPROVED, // Transaction approved.
		TERMINATED, // Transaction aborted by EMV kernel.
		DECLINED, // Transaction declined.
		CANCELED_OR_TIMEOUT, // Transaction canceled or timeout.
		CAPK_FAIL, // CA public key failure.
		NOT_ICC, // Card is not smart card.
		SELECT_APP_FAIL, // Application selection failed.
		DEVICE_ERROR, // Error occurred in device.

		APPLICATION_BLOCKED,
		ICC_CARD_REMOVED,
		CARD_BLOCKED,
		CARD_NOT_SUPPORTED,
		CONDITION_NOT_SATISFIED,
		INVALID_ICC_DATA,
		MISSING_MANDATORY_DATA,
		NO_EMV_APPS,
		CARD_SCHEME_NOT_MATCHED,

		CANCELED,
		TIMEOUT,

	}

	/** Results of printing */
	public enum PrintResult {

		SUCCESS, // Print successfully.

		NO_PAPER_OR_COVER_OPENED, // No paper or the printer cover is opened.

		WRONG_PRINTER_COMMAND, // Wrong printer command.

		OVERHEAT, // Printer is overheated.

		PRINTER_ERROR, // Printer generic error.

	}

	/**
	 * Supported Pin Entry Results
	 */
	public enum PinEntryResult {

		ENTERED, // Pin entered correctly.
		BYPASS, // Bypass pin entry.
		CANCEL, // Cancel pin entry.
		TIMEOUT, // Pin entry operation timed out.
		WRONG_PIN_LENGTH, // Wrong length of pin.
		INCORRECT_PIN, // Incorrect pin number.

	}

	/**
	 * Results of the operation for verifying the phone number.
	 */
	public enum PhoneEntryResult {

		ENTERED, // Phone number entered.
		TIMEOUT, // Timed out.
		CANCEL, // Entry canceled.
		WRONG_LENGTH, // Wrong length of the entered phone number.
		BYPASS, // Phone number bypassed.

	}

	/**
	 * Supported responses for the processing of the card
	 */
	public enum CheckCardResult {

		NO_CARD, // Card not detected.
		INSERTED_CARD, // Inserted card.
		NOT_ICC, // Inserted card is not a smart card.
		BAD_SWIPE, // Magnetic stripe card is badly swiped.
		MSR, // Magnetic stripe card is swiped without error.
		MAG_HEAD_FAIL,
		USE_ICC_CARD, // Use the chip reader.
		TAP_CARD_DETECTED,
		MANUAL_PAN_ENTRY,

	}

	protected void notifyBtConnected(final BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);

		// Extra data and the command tracker are cleared before the post. The listener's
		// onBTConnected therefore starts with no command left over from an earlier link.
		clearExtraData();
		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	protected void notifyBtDisconnected() {
		Logger.log("[BBDeviceController] [onBTDisconnected] (2)");

		// During OTA the OTA controller is told of the disconnect first. The main looper runs
		// posts in order, so it hears before the listener's onBTDisconnected. Throwables are
		// swallowed so the listener callback still runs.
		if (BBDeviceController.otaInProgress) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
					} catch (Throwable t) {}
				}
			});
		}

		// Clearing the flag and the mode before the post means the listener sees a disconnected
		// controller inside onBTDisconnected.
		bluetoothConnected = false;
		setConnectionMode(ConnectionModeInternal.NONE);

		// Transaction state is discarded so that a new connection does not continue a
		// half-finished transaction.
		resetTransactionData();
		clearExtraData();
		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onBTDisconnected();
			}
		});
	}

	protected void notifyBtScanStopped() {
		Logger.log("[BBDeviceController] [onBTScanStopped] (2)");

		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanStopped();
			}
		});
	}

	protected void notifyBtScanTimeout() {
		Logger.log("[BBDeviceController] [onBTScanTimeout] (2)");

		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanTimeout();
			}
		});

	}

	/**
	 * BLE connections reach the listener through the same onBTConnected callback as classic
	 * Bluetooth.
	 */
	protected void notifyBleConnected(final BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);

		clearExtraData();

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	/**
	 * BLE disconnects reach the listener through the same onBTDisconnected callback as classic
	 * Bluetooth.
	 */
	protected void notifyBleDisconnected() {
		Logger.log("[BBDeviceController] [onBTDisconnected] (4)");

		if (BBDeviceController.otaInProgress) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "BLE disconnected");
					} catch (Throwable t) {}
				}
			});
		}

		bluetoothConnected = false;
		setConnectionMode(ConnectionModeInternal.NONE);

		resetTransactionData();
		clearExtraData();

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onBTDisconnected();
			}
		});
	}

	/**
	 * Posts a no-op that runs only after every runnable already queued on the main looper.
	 */
	protected void runEmptyTask() {
		handler.post(new Runnable() {
			public void run() {

			}
		});
	}

	protected void onSerialConnected() {
		Logger.log("[BBDeviceController] [onSerialConnected]");

		clearExtraData();

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onSerialConnected();
			}

		});
	}

	protected void onSerialDisconnected() {
		Logger.log("[BBDeviceController] [onSerialDisconnected]");
		bluetoothConnected = false;

		clearExtraData();

		commandManager.reset();

		// The OTA notice is posted before the listener's, so the OTA controller still hears first.
		if (BBDeviceController.otaInProgress) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true,
								"Serial disconnected");
					} catch (Throwable t) {}
				}
			});
		}

		handler.post(new Runnable() {
			public void run() {
				listener.onSerialDisconnected();
			}
		});
	}

	protected void onUsbConnected() {
		Logger.log("[BBDeviceController] [onUsbConnected]");
		// The state is set before the post, so the listener already sees CONNECTED when
		// onUsbConnected runs.
		setConnectionState(ConnectionState.CONNECTED);

		clearExtraData();
		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	protected void onUsbDisconnected() {
		Logger.log("[BBDeviceController] [onUsbDisconnected]");

		bluetoothConnected = false;
		// The state returns to IDLE before the listener is told of the disconnect.
		setConnectionState(ConnectionState.IDLE);

		clearExtraData();
		commandManager.reset();

		if (BBDeviceController.otaInProgress) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true,
								"USB disconnected");
					} catch (Throwable t) {}
				}
			});
		}

		handler.post(new Runnable() {
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	protected void notifyCheckCardResult(final CheckCardResult cardStatus) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);

		commandManager.reset();

		// The result is forwarded with no decode data, so the listener receives null for it.
		onReturnCheckCardResult(cardStatus, null);
	}

	protected void onReturnCheckCardResult(final CheckCardResult cardStatus,
			final Hashtable<String, String> decodeData) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus
				+ ", decodeData : " + decodeData);

		// The tracker is reset before posting. The listener callback therefore runs with no
		// command outstanding and may issue the next command at once.
		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				// Inserted-card and swipe results reach the listener 100 ms after this runnable
				// starts. Other card results are not delayed.
				if (cardStatus == CheckCardResult.INSERTED_CARD) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
				} else if (cardStatus == CheckCardResult.MSR) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
				}

				listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}

	protected void onReturnCancelCheckCardResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}

	protected void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
		Logger.log("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);

		commandManager.reset();

		// While a reset is pending, the device info goes only to the OTA controller, on the
		// calling thread rather than the main thread. The listener never sees it.
		if (isResetPending) {
			try {
				// This writes into the caller's table, so any other holder of the same table also
				// sees the isNewProtocol entry.
				deviceInfoTable.put("isNewProtocol", "" + bluetoothConnected);
				BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfoTable);
			} catch (Throwable e) {
				// Any failure in the OTA controller is reported through onError with an empty
				// message.
				onError(Error.UNKNOWN, "");
			}
		} else {
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnDeviceInfo(deviceInfoTable);
				}
			});
		}
	}

	protected void notifyEmvTransactionLog(final String[] transactionLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : "
				+ transactionLogs);

		commandManager.reset();
	}

	protected void notifyEmvLoadLog(final String[] loadLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);

		commandManager.reset();
	}

	protected void notifyTransactionResult(final TransactionResult transResult,
			Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnTransactionResult] transResult : " + transResult
				+ ", data : " + data);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnTransactionResult(transResult);
			}
		});
	}

	protected void onReturnBatchData(final String tlvTable) {
		Logger.log("[BBDeviceController] [onReturnBatchData] tlvTable : " + tlvTable);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnBatchData(tlvTable);
			}
		});
	}

	protected void onReturnReversalData(final String tlvTable) {
		Logger.log("[BBDeviceController] [onReturnReversalData] tlvTable : " + tlvTable);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReversalData(tlvTable);
			}
		});
	}

	protected void onReturnAmountConfirmResult(final boolean isConfirmed) {
		Logger.log("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : "
				+ isConfirmed);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				try {
					// Confirmation results are always delivered 100 ms after this runnable starts,
					// and an interrupt only shortens the wait.
					Thread.sleep(100);
				} catch (Exception e) {
				}

				listener.onReturnAmountConfirmResult(isConfirmed);
			}
		});

	}

	protected void onReturnPinEntryResult(final PinEntryResult pinEntryResult,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : "
				+ pinEntryResult + ", data : " + data);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPinEntryResult(pinEntryResult, data);
			}
		});
	}

	protected void onReturnPhoneNumber(final PhoneEntryResult phoneEntryResult,
			final String phoneNumber) {
		Logger.log("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : "
				+ phoneEntryResult + ", phoneNumber : " + phoneNumber);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
			}
		});
	}

	protected void notifyEmvCardBalance(final boolean isSuccess, final String tlv) {
		Logger.log("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : " + isSuccess
				+ ",  tlv : " + tlv);

		commandManager.reset();
	}

	protected void onReturnEmvCardDataResult(final boolean isSuccess, final String tlv) {
		Logger.log("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess
				+ ", tlv : " + tlv);

		// With cardNumberOnly set, the TLV is never handed to the listener. Only the card number
		// derived from its maskedPAN is sent, through onReturnEmvCardNumber.
		if (!cardNumberOnly) {
			commandManager.reset();

			handler.post(new Runnable() {
				public void run() {
					listener.onReturnEmvCardDataResult(isSuccess, tlv);
				}
			});
		} else {
			commandManager.reset();

			handler.post(new Runnable() {
				public void run() {
					if (!isSuccess) {
						listener.onReturnEmvCardNumber(false, "");
					} else {
						// A failed call or a missing maskedPAN tag both give
						// onReturnEmvCardNumber(false, "").
						String maskedPan = decodeTlv(tlv).get("maskedPAN");
						if (maskedPan == null) {
							listener.onReturnEmvCardNumber(false, "");
						} else {
							// Padding digits become "X" and trailing ones are dropped
							String cardNumber = maskedPan.replaceAll("f", "X").replaceAll("F", "X");
							// Only trailing X characters are stripped, so padding in the middle
							// stays masked. For example, "541333FFFFFF0011F" becomes
							// "541333XXXXXX0011X" and then "541333XXXXXX0011". If every digit is
							// padding, an empty string is reported as success.
							while (cardNumber.endsWith("X"))
								cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
							listener.onReturnEmvCardNumber(true, cardNumber);
						}
					}
				}
			});


		}
	}

	protected void onReturnEmvCardNumber(final boolean isSuccess, final String cardNumber) {
		Logger.log("[BBDeviceController] [onReturnEmvCardNumber] cardNumber : " + cardNumber);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvCardNumber(isSuccess, cardNumber);
			}
		});
	}

	protected void onReturnCAPKList(final List<CAPK> capkList) {
		Logger.log("[BBDeviceController] [onReturnCAPKList] capkList : "
				+ BarcodeRenderer.formatCapkList(capkList));

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKList(capkList);
			}
		});
	}

	protected void onReturnCAPKDetail(final CAPK capk) {
		Logger.log("[BBDeviceController] [onReturnCAPKDetail] capk : "
				+ BarcodeRenderer.formatCapk(capk));

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKDetail(capk);
			}
		});
	}

	protected void onReturnCAPKLocation(final String location) {
		/*
		 * To remove a CAPK its location is looked up first, then an empty
		 * CAPK is saved at that location.
		 */

		if (commandManager.getCommandType() == CommandTracker.CommandType.REMOVE_CAPK) {
			// An empty location means the device holds no CAPK to remove, so the removal is
			// reported as failed at once.
			if (location.equalsIgnoreCase("")) {
				onReturnRemoveCAPKResult(false); // there is no CAPK
				// found
			} else {
				// we need to save an empty CAPK to remove the CAPK
				CAPK capk = new CAPK();
				// Only the location comes from the device. Every other field is a fixed value, so
				// saving this CAPK overwrites whatever key occupied that slot.
				capk.location = location;
				capk.rid = "0000000000";
				capk.index = "01";
				capk.exponent = "03";
				capk.size = "0008";
				capk.modulus = "00";
				capk.checksum = "9289F9BACC19CAAEB62EBB060E2DF0BA82D2EDE2";

				// Keeping the command type at REMOVE_CAPK makes onReturnUpdateCAPKResult report
				// the coming save result as a removal result.
				commandManager.setCommandType(CommandTracker.CommandType.REMOVE_CAPK, 1); 
				// The tracker is not reset here, because the removal is still in progress until
				// the update result arrives.
				updateCAPKInternal(capk);
			}

			// A location looked up for a removal is never logged or passed to
			// onReturnCAPKLocation.
			return;
		} 

		Logger.log("[BBDeviceController] [onReturnCAPKLocation] location : " + location);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKLocation(location);
			}
		});
	}

	protected void onReturnUpdateCAPKResult(final boolean isSuccess) {
		// A removal saves an empty CAPK, so its result is reported as a removal
		if (commandManager.getCommandType() == CommandTracker.CommandType.REMOVE_CAPK) {
			// onReturnRemoveCAPKResult resets the tracker, which ends the removal sequence.
			onReturnRemoveCAPKResult(isSuccess);
			return;
		}

		Logger.log("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnUpdateCAPKResult(isSuccess);
			}
		});
	}

	protected void onReturnRemoveCAPKResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnRemoveCAPKResult] isSuccess : " + isSuccess);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnRemoveCAPKResult(isSuccess);
			}
		});

	}

	protected void onReturnEmvReportList(final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEmvReportList] data : " + data);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvReportList(data);
			}
		});
	}

	protected void onReturnEmvReport(final String tlv) {
		Logger.log("[BBDeviceController] [onReturnEmvReport] tlv : " + tlv);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvReport(tlv);
			}
		});
	}

	protected void notifyMagStripeCardNumber(final CheckCardResult checkCardResult, 
			final String cardNumber) {

		Logger.log("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : "
				+ checkCardResult + ", cardNumber : " + cardNumber);

		commandManager.reset();
	}

	public void onReturnEncryptPinResult(final boolean isSuccess,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEncryptPinResult] data : " + data);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEncryptPinResult(isSuccess, data);
			}
		});
	}

	protected void onReturnEncryptDataResult(final boolean isSuccess,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess
				+ ", data : " + data);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEncryptDataResult(isSuccess, data);
			}
		});
	}

	protected void onReturnInjectSessionKeyResult(final boolean isSuccess,
			final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess
				+ ", data : " + data);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnInjectSessionKeyResult(isSuccess, data);
			}
		});
	}

	protected void notifyViposBatchExchangeApduResult(
			final Hashtable<Integer, String> data) {
		Logger.log("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : " + data);

		commandManager.reset();
	}

	protected void notifyViposExchangeApduResult(final String apdu) {
		Logger.log("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : " + apdu);

		commandManager.reset();
	}

	protected void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn,
			final String atr, final int atrLength) {
		Logger.log("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess
				+ ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
			}
		});
	}

	protected void onReturnPowerOffIccResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPowerOffIccResult(isSuccess);
			}
		});
	}

	protected void onReturnApduResult(final boolean isSuccess,
			final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnApduResult] isSuccess : " + isSuccess
				+ ", data : " + data);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnApduResult(isSuccess, data);
			}
		});
	}

	protected void onReturnPrintResult(final PrintResult printResult) {
		Logger.log("[BBDeviceController] [onReturnPrintResult] printResult : " + printResult);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPrintResult(printResult);
			}
		});

	}

	protected void onReturnAmount(final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnAmount] data : " + data);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnAmount(data);
			}
		});
	}

}
