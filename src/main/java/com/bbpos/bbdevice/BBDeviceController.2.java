package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.driver.BluetoothDriver;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * This class defines the services available through the BbDeviceController,
 * which allows to communicate with a mobile device.
 */
public class BBDeviceController {

	protected enum ConnectionState {
		IDLE, CONNECTING, DISCONNECTING, CONNECTED
	}

	/**
	 * Defines the exceptions of the session.
	 */
	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED, INVALID_SESSION, INVALID_VENDOR_TOKEN, SESSION_NOT_INITIALIZED
	}

	/**
	 * Defines the status of the battery.
	 */
	public enum BatteryStatus {
		LOW, CRITICALLY_LOW
	}

	/**
	 * Defines the payment option available.
	 */
	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	protected enum ConnectionModeInternal {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}
	
	private static BluetoothLinkHelper audioLink;
	private static BluetoothScanner bluetoothLink;
	private static CommandQueue commandLock;

	protected static BBDeviceControllerListener listener;
	private static Context appContext;

	protected static boolean bluetoothConnected = false;

	private static ConnectionModeInternal connectionMode;
	private static ConnectionState connectionState = ConnectionState.IDLE;

	protected static boolean ackReceived = false;
	private static boolean commandPending = false;
	private static boolean amountSet = false;
	private static String amount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;
	protected static boolean currencyCharactersEnabled = false;
	protected static boolean amountInputEnabled;

	private static byte[] capkData;
	private static byte[] encryptionData;
	private static int dataOffset = 0;
	protected static byte commandPrefix;

	private String deviceAddress = "";
	private String deviceName = "";

	protected static BluetoothDriver deviceConnection = null;

	private boolean audioFlag = false;

	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();
	protected static BBDeviceController instance;
	
	/**
	 * This Handler is bound to the main looper, so posted work runs on the UI thread whichever
	 * thread posts it.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());



	/**
	 * The driver is cleared at once, but the new one is built later on the main looper. Until that
	 * runnable runs, deviceConnection stays null.
	 */
	protected void startConnection() {
		deviceConnection = null;
		if (this.getActiveConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
			bluetoothLink.connected = false;
		}

		handler.post(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (getActiveConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					bluetoothLink.prepareConnection();
					// prepareConnection must run before startBluetooth2, since the scanner's
					// connect command and options are passed straight to the driver.
					deviceConnection.startBluetooth2(BluetoothScanner.connectCommand, BluetoothScanner.connectOptions);
					bluetoothConnected = true;
				} else if (getActiveConnectionMode() == ConnectionModeInternal.BLUETOOTH_4) {
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					PipedInputStream pin = bluetoothLink.openInputStream();
					// On BLUETOOTH_4, if no input stream is available the connection is abandoned,
					// and bluetoothConnected keeps its previous value.
					if (pin == null) {
						return;
					}
					deviceConnection.startBluetooth4(bluetoothLink.bleConnection, bluetoothLink.bleChannel, pin, BluetoothScanner.bleOptions);
					bluetoothConnected = true;
				} else if (getActiveConnectionMode() == ConnectionModeInternal.SERIAL) {
					bluetoothConnected = true;
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					deviceConnection.startSerial();
				} else if (getActiveConnectionMode() == ConnectionModeInternal.USB) {
					bluetoothConnected = true;
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					deviceConnection.startUsb();
				} else if (getActiveConnectionMode() == ConnectionModeInternal.AUDIO) {
					bluetoothConnected = true;
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					deviceConnection.startAudio();
					deviceConnection.setAudioFlag(audioFlag);
				}
			}
		});
	}

	protected void stopConnection() {
		if (deviceConnection != null) {
				// Teardown follows the driver's own connection type rather than connectionMode.
				// release and null follow, so calling this twice does nothing the second time.
				if (deviceConnection.getConnectionType() == BluetoothDriver.ConnectionType.AUDIO) {
					deviceConnection.stopAudio();
				} else if (deviceConnection.getConnectionType() == BluetoothDriver.ConnectionType.USB) {
					deviceConnection.stopUsb();
				} else if (deviceConnection.getConnectionType() == BluetoothDriver.ConnectionType.BLUETOOTH_2) {
					deviceConnection.stopBluetooth2();
				} else if (deviceConnection.getConnectionType() == BluetoothDriver.ConnectionType.BLUETOOTH_4) {
					deviceConnection.stopBluetooth4();
				} else if (deviceConnection.getConnectionType() == BluetoothDriver.ConnectionType.SERIAL) {
					deviceConnection.stopSerial();
				}
			deviceConnection.release();
			deviceConnection = null;
		}
	}
	
	protected void clearExtraData() {
		this.deviceAddress = "";
		clearExtraHexData();
	}

	protected String getExtraInfo() {
		return deviceAddress;
	}

	protected void setExtraInfo(String add) {
		this.deviceAddress = add;
	}

	protected void clearExtraHexData() {
		this.deviceName = "";
		Command.extraDataEnabled = false;
		Command.extraData = null;
	}

	protected String getExtraHexData() {
		return deviceName;
	}

	/**
	 * The hex string is stored in deviceName and its bytes are placed in Command.extraData.
	 * clearExtraHexData undoes both.
	 */
	protected void setExtraHexData(String name) {
		this.deviceName = name;
		Command.extraDataEnabled = true;
		Command.extraData = BarcodeRenderer.hexToBytes(this.deviceName);
	}
	
	
	protected void setConnectionMode(ConnectionModeInternal connectionMode_) {
		connectionMode = connectionMode_;
	}
	
	protected ConnectionModeInternal getConnectionMode() {
		return connectionMode;
	}

	protected void setConnectionState(ConnectionState state) {
		connectionState = state;
	}

	protected ConnectionState getConnectionState() {
		return connectionState;
	}

	protected boolean sendCommand(Packet command) {
		if (command instanceof Command) {
			// Only full Command packets reset the pending and acknowledgement flags. StatusInfo
			// packets, such as acks, leave them as they are.
			commandPending = false;
			ackReceived = false;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			return audioLink.send(command);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
				|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			return bluetoothLink.send(command);
		} else {
			onError(Error.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
	}

	protected void sendCommand(byte commandValue) {
		sendCommand(new StatusInfo(commandValue, (byte) 0));
	}

	protected void sendAckCommand(byte commandValue) {
		sendCommand(new StatusInfo(commandValue, (byte) 0xf2));
	}

	/**
	 * Dispatches a status packet by its status byte and forwards it to whichever link matches
	 * connectionMode. SERIAL and USB reach no link here.
	 */
	protected void handleResponse(StatusInfo statusInfo) {
		ackReceived = false;
		if (commandPending == true) {
			return;
		}

		// Both 0xf0 and 0xf2 count as an acknowledgement. 0xf2 is also the status byte that
		// sendAckCommand puts on outgoing packets.
		if (statusInfo.getStatus() == (byte) 0xf0 || statusInfo.getStatus() == (byte) 0xf2) {
			ackReceived = true;
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onAcknowledged(statusInfo.getCommandId());
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onAcknowledged();
			}
		} else if (statusInfo.getStatus() == (byte) 0xf1) {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				// A 0xf1 status is acted on only when its command id matches the link's pending
				// command. Any other 0xf1 is dropped without notifying the link.
				if (audioLink.getPendingCommandId() == statusInfo.getCommandId()) {
					if (statusInfo.getCommandId() == (byte) 0x7e) {
						onReturnCancelCheckCardResult(false);
					} else if (statusInfo.getCommandId() == (byte) 0x5c) {
						if (amountInputEnabled) {
							onReturnEnableInputAmountResult(false);
						} else {
							onReturnDisableInputAmountResult(false);
						}
					} else {
						onError(Error.CMD_NOT_AVAILABLE, "");
					}
					audioLink.onStatus(statusInfo);
				}
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				if (bluetoothLink.getPendingCommandId() == statusInfo.getCommandId()) {
					if (statusInfo.getCommandId() == (byte) 0x7e) {
						onReturnCancelCheckCardResult(false);
					} else if (statusInfo.getCommandId() == (byte) 0x5c) {
						if (amountInputEnabled) {
							onReturnEnableInputAmountResult(false);
						} else {
							onReturnDisableInputAmountResult(false);
						}
					} else if (statusInfo.getCommandId() == (byte) 0x50) {
						if (getActiveConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
							sendCommand(BluetoothScanner.connectCommand);
						} else if (getActiveConnectionMode() == ConnectionModeInternal.BLUETOOTH_4) {
							sendAckCommand(BluetoothScanner.connectCommand);
						}
					} else {
						onError(Error.CMD_NOT_AVAILABLE, "");
					}
					bluetoothLink.onStatus(statusInfo);
				}
			}
		} else if (statusInfo.getStatus() == (byte) 0xf3) {
			onError(Error.TIMEOUT, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onStatus(statusInfo);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onStatus(statusInfo);
			}
		} else if (statusInfo.getStatus() == (byte) 0xf4) {
			// 0xf4 is ignored completely, and the link's onStatus is not called.
			;
		} else if (statusInfo.getStatus() == (byte) 0xf5) {
			if (statusInfo.getCommandId() == (byte) 0x7e) {
				onReturnCancelCheckCardResult(true);
			} else if (statusInfo.getCommandId() == (byte) 0x5c) {
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (statusInfo.getCommandId() == (byte) 0x68) {
				sendUpdateChunk();
			}
			// After any id-specific result, 0xf5 also reports a low battery.
			onBatteryLow(BatteryStatus.LOW);
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onStatus(statusInfo);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onStatus(statusInfo);
			}
		} else if (statusInfo.getStatus() == (byte) 0xf6) {
			onBatteryLow(BatteryStatus.CRITICALLY_LOW);
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onStatus(statusInfo);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onStatus(statusInfo);
			}
		} else if (statusInfo.getStatus() == (byte) 0xf7) {
			onError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onStatus(statusInfo);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onStatus(statusInfo);
			}
		} else if (statusInfo.getStatus() == (byte) 0xf8) {
			// 0xf8 and 0xf9 both surface as INVALID_SESSION.
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onStatus(statusInfo);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onStatus(statusInfo);
			}
		} else if (statusInfo.getStatus() == (byte) 0xf9) {
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onStatus(statusInfo);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onStatus(statusInfo);
			}
		} else {
			// For any other status, the link is notified before the cancel, amount-input or
			// update-chunk follow-up runs.
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onStatus(statusInfo);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onStatus(statusInfo);
			}
			if (statusInfo.getCommandId() == (byte) 0x7e) {
				onReturnCancelCheckCardResult(true);
			} else if (statusInfo.getCommandId() == (byte) 0x5c) {
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (statusInfo.getCommandId() == (byte) 0x68) {
				sendUpdateChunk();
			}
		}
	}

	protected void resetTransactionData() {
		amount = "0";
		cashbackAmount = "0";
		transactionType = null;
		currencyCode = "";
	}

	protected void sendTransaction() {

		TransactionType transactionType_ = transactionType;

		String amount_ = amount;

		String cashbackAmount_ = cashbackAmount;

		String currencyCode_ = currencyCode;

		// Two decimals are used unless currencyExponents has an entry for this currency code.
		int decimalLimit = 2;
		if (currencyExponents.containsKey(currencyCode_) == true) {
			decimalLimit = currencyExponents.get(currencyCode_).intValue();
		}

		int decimalIndex = amount_.indexOf(".");
		String amountWhole = decimalIndex != -1 ? amount_.substring(0, decimalIndex) : amount_;
		String amountDecimal = decimalIndex != -1 ? amount_.substring(decimalIndex + 1) : "";
		// Each amount is left-padded to 12 - decimalLimit whole digits and right-padded to
		// decimalLimit fraction digits, giving 12 digits in all. For example, "12.5" with exponent
		// 2 becomes "0000000012" + "50" = "000000001250".
		int n1 = 12 - decimalLimit - amountWhole.length();
		while (n1-- > 0) {
			amountWhole = "0" + amountWhole;
		}

		int n2 = decimalLimit - amountDecimal.length();
		while (n2-- > 0) {
			amountDecimal = amountDecimal + "0";
		}

		amount_ = amountWhole + amountDecimal;
		byte[] amountData = CurrencyUtils.hexToBytes(amount_);

		// cashback amount
		decimalIndex = cashbackAmount_.indexOf(".");
		String cashbackAmountWhole = decimalIndex != -1 ? cashbackAmount_.substring(0, decimalIndex) : cashbackAmount_;
		String cashbackAmountDecimal = decimalIndex != -1 ? cashbackAmount_.substring(decimalIndex + 1) : "";
		n1 = 12 - decimalLimit - cashbackAmountWhole.length();
		while (n1-- > 0) {
			cashbackAmountWhole = "0" + cashbackAmountWhole;
		}

		n2 = decimalLimit - cashbackAmountDecimal.length();
		while (n2-- > 0) {
			cashbackAmountDecimal = cashbackAmountDecimal + "0";
		}

		cashbackAmount_ = cashbackAmountWhole + cashbackAmountDecimal;
		byte[] cashbackAmountData = CurrencyUtils.hexToBytes(cashbackAmount_);

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// The currency code must be valid hex. Otherwise INPUT_INVALID is reported, nothing is
		// sent, and the stored transaction data is left untouched.
		if (BarcodeRenderer.isValidHex(currencyCode_) == false) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] currencyData = CurrencyUtils.hexToBytes(currencyCode_);
		// Each payload is amount, cashback, currency and then a one-byte type code. A null
		// transactionType matches no branch, so only the optional currency-character block is
		// written.
		if (transactionType_ == TransactionType.GOODS) {
			byteStream.write(amountData, 0, amountData.length);
			byteStream.write(cashbackAmountData, 0, cashbackAmountData.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x04);
		} else if (transactionType_ == TransactionType.SERVICES) {
			byteStream.write(amountData, 0, amountData.length);
			byteStream.write(cashbackAmountData, 0, cashbackAmountData.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x08);
		} else if (transactionType_ == TransactionType.CASHBACK) {
			byteStream.write(amountData, 0, amountData.length);
			byteStream.write(cashbackAmountData, 0, cashbackAmountData.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x02);
		} else if (transactionType_ == TransactionType.INQUIRY) {
			// INQUIRY ignores the stored amounts and sends six zero bytes for each of them.
			byte[] zero6Data = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			byteStream.write(zero6Data, 0, zero6Data.length);
			byteStream.write(zero6Data, 0, zero6Data.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x06);
		} else if (transactionType_ == TransactionType.TRANSFER) {
			byteStream.write(amountData, 0, amountData.length);
			byteStream.write(cashbackAmountData, 0, cashbackAmountData.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x10);
		} else if (transactionType_ == TransactionType.PAYMENT) {
			byteStream.write(amountData, 0, amountData.length);
			byteStream.write(cashbackAmountData, 0, cashbackAmountData.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x12);
		} else if (transactionType_ == TransactionType.REFUND) {
			byteStream.write(amountData, 0, amountData.length);
			byteStream.write(cashbackAmountData, 0, cashbackAmountData.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x14);
		} else if (transactionType_ == TransactionType.VOID) {
			byteStream.write(amountData, 0, amountData.length);
			byteStream.write(cashbackAmountData, 0, cashbackAmountData.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x5a);
		} else if (transactionType_ == TransactionType.REVERSAL) {
			byteStream.write(amountData, 0, amountData.length);
			byteStream.write(cashbackAmountData, 0, cashbackAmountData.length);
			byteStream.write(currencyData, 0, currencyData.length);
			byteStream.write(0x5b);
		}

		// currency character
		if (currencyCharactersEnabled == true && currencyCharacters != null) {
			byteStream.write((byte) decimalLimit);
			byteStream.write((byte) currencyCharacters.length);
			for (int i = 0; i < currencyCharacters.length; i++) {
				Object obj = CurrencyCharacterCodes.codes.get(currencyCharacters[i]);
				byteStream.write((byte[]) obj, 0, ((byte[]) obj).length);
			}
		}

		sendCommand(new Command((byte) 0x04, byteStream.toByteArray()));

		// Amount, cashback, type and currency are cleared after every send, so the next
		// transaction must set them again.
		amountSet = false;

		resetTransactionData();
	}

	protected void sendFirmwareChunk() {
		// BLUETOOTH_4 sends firmware in 80-byte chunks and every other mode uses 240. For example,
		// 500 bytes at 240 gives chunks of 240, 240 and 20, and a fourth call finds n negative and
		// sends nothing.
		final int chunkSize = connectionMode == ConnectionModeInternal.BLUETOOTH_4 ? 80 : 240;
		int n = dataOffset * chunkSize + chunkSize > encryptionData.length ? encryptionData.length - dataOffset
				* chunkSize : chunkSize;

		if (n <= 0) {
			return;
		}

		final byte[] chunk = new byte[n];
		System.arraycopy(encryptionData, dataOffset * chunkSize, chunk, 0, n);
		final int chunkLength = n;
		// The command lock is taken on the calling thread, before the worker starts.
		// sendUpdateChunk takes it inside its worker instead.
		commandLock.beginCommand();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byteStream.write(commandPrefix);
				byteStream.write((int) Math.ceil((double) encryptionData.length / chunkSize));
				// dataOffset advances on the worker thread, after the chunk was copied at the old
				// offset. The index written to the packet is therefore 1-based: the first chunk
				// goes out as 1 of ceil(length / chunkSize).
				dataOffset++;
				byteStream.write(dataOffset);
				byteStream.write(chunk, 0, chunkLength);
				if (sendCommand(new Command((byte) 0x42, byteStream.toByteArray())) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}

	protected void sendUpdateChunk() {
		int size = 240;
		// Update data always uses 240-byte chunks, whatever the connection mode. Once dataOffset *
		// 240 reaches capkData.length, n is zero or less and nothing is sent.
		int n = dataOffset * size + size > capkData.length ? capkData.length - dataOffset * size : size;

		if (n <= 0) {
			return;
		}

		final byte[] chunk = new byte[n];
		System.arraycopy(capkData, dataOffset * size, chunk, 0, n);
		final int chunkLength = n;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The chunk is sent only while bluetoothConnected is false. startConnection sets
				// that flag for every mode, not only Bluetooth.
				if (bluetoothConnected == true) {
					onError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byteStream.write(commandPrefix);
				byteStream.write((int) Math.ceil((double) capkData.length / 240.0));
				dataOffset++;
				byteStream.write(dataOffset);
				byteStream.write(chunk, 0, chunkLength);
				commandLock.beginCommand();
				if (sendCommand(new Command((byte) 0x68, byteStream.toByteArray())) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}

	protected void handleCommandReply(Command command) {
		if (commandPending == true) {
			return;
		}
		// A reply to the current command with a non-zero status does not mark the link's reply as
		// received. The command lock still sees every reply.
		if (commandLock.getCurrentCommandId() == command.getCommandId() && command.getStatus() != (byte) 0x00) {

		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onReplyReceived();
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onReplyReceived();
			}
		}
		commandLock.handleReply(command);
	}

	protected void onReturnNothing() {

	}

	/**
	 * Compares bytes as unsigned values over the length of bytes1, so 0x80 ranks above 0x7f. A
	 * null bytes1 gives -1, and bytes2 must be at least as long as bytes1.
	 */
	protected static int compareBytes(byte[] bytes1, byte[] bytes2) {
		int dataOffset = 0;
		if (bytes1 == null) {
			return -1;
		}
		while (dataOffset < bytes1.length) {
			if ((bytes1[dataOffset] & 0xff) > (bytes2[dataOffset] & 0xff)) {
				return 1;
			} else if ((bytes1[dataOffset] & 0xff) < (bytes2[dataOffset] & 0xff)) {
				return -1;
			}
			dataOffset++;
		}

		return 0;
	}


	/**
	 * The scan results are logged on the calling thread, and the listener is called on the main
	 * thread.
	 */
	protected void notifyScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : "
				+ BarcodeRenderer.deviceListToString(foundDevices));
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

}
