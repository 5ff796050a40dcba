package com.bbpos.bbdevice;
import java.util.Hashtable;

/**
 * Each public call is routed in a fixed order: the audio driver when getConnectionMode() reports
 * AUDIO, then the bluetooth driver when bluetoothConnected is set, and only then the command path
 * through sendCommand.
 */
public class BBDeviceController {

	private static ConnectionModeInternal connectionMode;
	
	private static CommandQueue commandLock;
	private static AudioDeviceReceiver audioReceiver;
	/**
	 * Starts at -1, so selectApplication rejects every index until this count is set to a positive
	 * value.
	 */
	private static int applicationCount = -1;
	

	protected static com.bbpos.audio.AudioReader audioDriver = null;
	
	protected static com.bbpos.driver.BluetoothDriver deviceConnection = null;
	protected static boolean bluetoothConnected = false;
	protected static byte[] deviceStatus = null;
	/**
	 * This byte is always the first byte of the startEmv payload on the command path.
	 */
	protected static byte commandPrefix;
	
	/**
	 * the options of initializing EMV transaction
	 */
	public enum EmvOption {
		START,
		START_WITH_FORCE_ONLINE
	}
	
	/**
	 * the types of transaction for EMV flow
	 */
	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
		VOID,
		REVERSAL
	}

	/**
	 * the card check mode for EMV flow
	 */
	public enum CheckCardMode {
		SWIPE_OR_INSERT,
		SWIPE,
		INSERT,
		TAP,
		SWIPE_OR_TAP,
		INSERT_OR_TAP,
		SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY,
		QR_CODE
	}

	/**
	 * the currency characters for setting the amount
	 */
	public static enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M,
		N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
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
		NEW_SHEKEL
	}


	/**
	 * Enumeration of connection mode of the card reader.
	 */
	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}
	
	// @formatter:off
	/**
	 * Starts the EMV (Europay, Mastercard and Visa) transaction.
	 * <p>Parameters that may be included in data.</p>
	 * <table border="1">
	 *   <thead><th>Parameter</th><th>Description</th><th>TLV Tag</th></thead>
	 *   <tbody>
	 *   <tr><td>emvOption</td><td>Option of initializing EMV transaction (EmvOption or its name).</td><td>-</td></tr>
	 *   <tr><td>randomNumber</td><td>Random number to use for the challenge response authentication.</td><td>-</td></tr>
	 *   <tr><td>checkCardTimeout</td><td>Time allowed for the user to check the card.</td><td>DF60</td></tr>
	 *   <tr><td>pinEntryTimeout</td><td>Time allowed for the user to enter the pin.</td><td>DF61</td></tr>
	 *   <tr><td>selectApplicationTimeout</td><td>Time allowed for the user to select application.</td><td>DF64</td></tr>
	 *   <tr><td>setAmountTimeout</td><td>Time allowed for the user to set the amount.</td><td>DF65</td></tr>
	 *   <tr><td>amount</td><td>Amount of the transaction.</td><td>-</td></tr>
	 *   <tr><td>cashbackAmount</td><td>Cashback amount of the transaction.</td><td>-</td></tr>
	 *   <tr><td>currencyCode</td><td>Currency code of the amount.</td><td>-</td></tr>
	 *   <tr><td>transactionType</td><td>Type of transaction (TransactionType).</td><td>-</td></tr>
	 *   <tr><td>terminalTime</td><td>Terminal time.</td><td>-</td></tr>
	 *   <tr><td>checkCardMode</td><td>Type of card check function (CheckCardMode).</td><td>DF0E</td></tr>
	 *   <tr><td>enableDisplayText</td><td>Enable or disable display text</td><td>-</td></tr>
	 *   </tbody>
	 * </table>
	 *
	 * @param data	Hashtable&lt;String, Object&gt;
	 */
	// @formatter:on
	public void startEmv(Hashtable<String, Object> data) {
		DebugLog.log("[BBDeviceController] [startEmv] data : " + BarcodeRenderer.describe(data));

		if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
			// Only the audio branch tolerates a null table, by replacing it with an empty one.
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			/* EMV optional parameter checking begin */
			EmvOption emvOption = null;
			// A missing emvOption or an empty string both mean START. Any other string, or a value
			// of any other type, is reported as INPUT_INVALID and nothing is sent. The bluetooth
			// branch and the command path repeat the same rule.
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption)data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			// The audio branch rewrites the caller's own table in place, so after this call the
			// caller sees converted values under emvOption, transactionType and checkCardMode.
			data.put("emvOption", AudioParameterConverter.convert(emvOption));

			// currencyCharacters is dropped before the table reaches the audio driver, so amount
			// symbols are never passed on this connection.
			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}
			
			if (data.containsKey("transactionType")) {
				TransactionType transactionType = null;
				try {
					// A value of the wrong type fails this cast with ClassCastException, which is
					// turned into INPUT_INVALID before anything is sent.
					transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.audio.AudioTypes.AudioTransactionType audioTransactionType = AudioParameterConverter.convert(transactionType);
				if (audioTransactionType == null) {
					onError(Error.INPUT_INVALID,
							"");
					return;
				}
				data.put("transactionType", audioTransactionType);
			}

			
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode = null;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.audio.AudioTypes.AudioCheckCardMode audioCheckCardMode = AudioParameterConverter.convert(checkCardMode);
				if (audioCheckCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("checkCardMode", audioCheckCardMode);
			} else {
				// When no checkCardMode is given, the audio driver defaults to INSERT. The
				// bluetooth branch does the same.
				data.put("checkCardMode", com.bbpos.audio.AudioTypes.AudioCheckCardMode.INSERT);
			}
			/* EMV optional parameter checking end */

			audioDriver.startEmv(data);
			return;
		}
		
		if (bluetoothConnected) {
			// The bluetooth driver receives a new table built from the keys listed below. Any
			// other key in data, such as cardScheme, is not passed on.
			Hashtable<String, Object> data2 = new Hashtable<String, Object>();
			/* EMV optional parameter checking begin */
			EmvOption emvOption = null;
			if (data.get("emvOption") == null) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			switch (emvOption) {
				case START:
					data2.put("emvOption", com.bbpos.driver.BluetoothDriver.DriverEmvOption.START);
				break;
				case START_WITH_FORCE_ONLINE:
					data2.put("emvOption", com.bbpos.driver.BluetoothDriver.DriverEmvOption.START_WITH_FORCE_ONLINE);
				break;
				default:
					onError(Error.INPUT_INVALID, "");
					return;
			}
			if (data.containsKey("orderID")) {
				data2.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				data2.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("epbRandomNumber")) {
				data2.put("epbRandomNumber", data.get("epbRandomNumber"));
			}
			if (data.containsKey("checkCardTimeout")) {
				data2.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				data2.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				data2.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				data2.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				data2.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				data2.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				data2.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				data2.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				data2.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object currencyCharacters = data.get("currencyCharacters");
				// Unlike the other keys, currencyCharacters is checked here. It must be a
				// CurrencyCharacter array and is encoded before it is handed to the driver.
				if (currencyCharacters instanceof CurrencyCharacter[]) {
					CurrencyCharacter[] charactersInternal = (CurrencyCharacter[])currencyCharacters;
					data2.put("currencyCharacters", BarcodeRenderer.encodeCurrencyCharacters(charactersInternal));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			if (data.containsKey("encPinKey")) {
				data2.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				data2.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				data2.put("encMacKey", data.get("encMacKey"));
			}

			if (data.containsKey("transactionType")) {
				TransactionType transactionType = null;
				try {
					transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.driver.BluetoothDriver.DriverTransactionType transactionTypeObj = BarcodeRenderer.convertValue(transactionType);
				if (transactionTypeObj != null) {
					data2.put("transactionType", transactionTypeObj);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			if (data.containsKey("terminalTime")) {
				data2.put("terminalTime", data.get("terminalTime"));
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode = null;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.driver.BluetoothDriver.DriverCheckCardMode checkCardModeObj = BarcodeRenderer.convertValue(checkCardMode);
				if (checkCardModeObj != null) {
					data2.put("checkCardMode", checkCardModeObj);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				data2.put("checkCardMode", com.bbpos.driver.BluetoothDriver.DriverCheckCardMode.INSERT);
			}

			if (data.containsKey("enableDisplayText")) {
				data2.put("enableDisplayText", data.get("enableDisplayText"));
			}
			if (data.containsKey("systemRef")) {
				data2.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				data2.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				data2.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				data2.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				data2.put("authCode", data.get("authCode"));
			}
			if (data.containsKey("data")) {
				data2.put("data", data.get("data"));
			}
			if (data.containsKey("agnosInitTransactionParameter")) {
				data2.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
			}
			if (data.containsKey("disableQuickChip")) {
				data2.put("disableQuickChip", data.get("disableQuickChip"));
			}
			if (data.containsKey("currencyExponent")) {
				data2.put("currencyExponent", data.get("currencyExponent"));
			}
			if (data.containsKey("qrCodeData")) {
				data2.put("qrCodeData", data.get("qrCodeData"));
			}
			/* EMV optional parameter checking end */


			deviceConnection.startEmv(data2);
			return;
		}
		
		// Audio mode with no headset plugged reports a missing device and sends nothing.
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		
		// This runs before the input checks below, so the queue is cleared even when the input is
		// then rejected.
		commandLock.clear();
		
		/* EMV optional parameter checking begin */
		EmvOption emvOption = null;
		if (data.get("emvOption") == null) {
			emvOption = EmvOption.START;
		} else if (data.get("emvOption") instanceof EmvOption) {
			emvOption = (EmvOption)data.get("emvOption");
		} else if (data.get("emvOption") instanceof String) {
			if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
				emvOption = EmvOption.START;
			} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				emvOption = EmvOption.START_WITH_FORCE_ONLINE;
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		/* EMV optional parameter checking end */	
		
		boolean isSuccess;
		// from device version 0338 on, the optional parameters are sent as TLV
		if (compareBytes(deviceStatus, HexUtils.hexToBytes("0338")) >= 0) {
			String optionalTlv = "";
			// The TLV string always begins with the DF39 entry carrying 100, whatever the caller
			// passed.
			optionalTlv += BarcodeRenderer.encodeTlv(Integer.valueOf(100), "DF39");
			try {
				/* optional parameter checking begin */
				if (data.get("checkCardTimeout") != null) {
					Object value = data.get("checkCardTimeout");
					String str = BarcodeRenderer.encodeTlv(value, "DF60");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("pinEntryTimeout") != null) {
					Object value = data.get("pinEntryTimeout");
					String str = BarcodeRenderer.encodeTlv(value, "DF61");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				
				if (data.get("selectApplicationTimeout") != null) {
					Object value = data.get("selectApplicationTimeout");
					String str = BarcodeRenderer.encodeTlv(value, "DF64");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("setAmountTimeout") != null) {
					Object value = data.get("setAmountTimeout");
					String str = BarcodeRenderer.encodeTlv(value, "DF65");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("onlineProcessTimeout") != null) {
					Object value = data.get("onlineProcessTimeout");
					String str = BarcodeRenderer.encodeTlv(value, "DF67");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("finalConfirmTimeout") != null) {
					Object value = data.get("finalConfirmTimeout");
					String str = BarcodeRenderer.encodeTlv(value, "DF68");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}

				if (data.get("systemRef") != null) {
					Object value = data.get("systemRef");
					String str = BarcodeRenderer.encodeTlv(value, "DF8236");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					// The length check runs after encoding. If the value is not a String, the cast
					// throws, and the catch below reports INPUT_INVALID. The same applies to
					// transactionDate (4 characters) and authCode (12 characters).
					if (((String)data.get("systemRef")).length() != 24) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("transactionNo") != null) {
					Object value = data.get("transactionNo");
					String str = BarcodeRenderer.encodeTlv(value, "DF826C");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("transactionDate") != null) {
					Object value = data.get("transactionDate");
					String str = BarcodeRenderer.encodeTlv(value, "DF826D");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					if (((String)data.get("transactionDate")).length() != 4) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("voidType") != null) {
					Object value = data.get("voidType");
					String str = BarcodeRenderer.encodeTlv(value, "DF8234");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("authCode") != null) {
					Object value = data.get("authCode");
					String str = BarcodeRenderer.encodeTlv(value, "DF8235");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					if (((String)data.get("authCode")).length() != 12) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}

				// There is no checkCardMode default on this path. It is sent only when the caller
				// supplies it.
				if (data.get("checkCardMode") != null) {
					Object value = data.get("checkCardMode");
					String str = BarcodeRenderer.encodeTlv(value, "DF0E");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}

				// Amount, cashback, currency code and transaction type are encoded together as one
				// unit. currencyCode and transactionType are sent only when an amount or a
				// cashback amount is present.
				Object amount = data.get("amount");
				Object cashbackAmount = data.get("cashbackAmount");
				if (amount != null || cashbackAmount != null) {
					Object currencyCode = data.get("currencyCode");
					Object transactionType = data.get("transactionType");
					String str = BarcodeRenderer.encodeTlv(
						amount, cashbackAmount, currencyCode, transactionType
					);
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}

				if (data.get("currencyCharacters") != null) {
					Object value = data.get("currencyCharacters");
					String str = BarcodeRenderer.encodeTlv(value, "DF32");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				if (data.get("cardScheme") != null) {
					Object value = data.get("cardScheme");
					String str = BarcodeRenderer.encodeTlv(value, "DF8318");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}
				/* optional parameter checking end */
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// Payload layout is [commandPrefix, option byte, TLV bytes]. For example, a TLV of 10
			// bytes gives a 12-byte payload, with the TLV copied starting at index 2.
			byte[] optionalTlvBytes = BarcodeRenderer.hexStringToBytes(optionalTlv);
			byte[] optionalTlvBytes2 = new byte[optionalTlvBytes.length+2];
			System.arraycopy(optionalTlvBytes, 0, optionalTlvBytes2, 2, optionalTlvBytes.length);
			optionalTlvBytes2[0] = commandPrefix;
			// Both options use the same command byte. Only the second payload byte differs: 0x00
			// for START and 0x01 for START_WITH_FORCE_ONLINE.
			if (emvOption == EmvOption.START) {
				optionalTlvBytes2[1] = 0x00;
				isSuccess = sendCommand(new Command((byte) -122, optionalTlvBytes2));
			} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
				optionalTlvBytes2[1] = 0x01;
				isSuccess = sendCommand(new Command((byte) -122, optionalTlvBytes2));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			if (emvOption == EmvOption.START) {
				// Devices below the version in deviceStatus get only the two-byte payload, so
				// every optional parameter is ignored for them.
				isSuccess = sendCommand(new Command((byte) -122, new byte[]{commandPrefix,0x00}));
			} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
				isSuccess = sendCommand(new Command((byte) -122, new byte[]{commandPrefix,0x01}));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}

		// A false result from sendCommand is always reported as DEVICE_BUSY.
		if (!isSuccess) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * select the application in application selection
	 * application index start from 0 for the first application.
	 *
     * @param applicationIndex	the index of the application
	 */
	public void selectApplication(int applicationIndex) {
		DebugLog.log("[BBDeviceController] [selectApplication] index : " + applicationIndex);
		if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.selectApplication(applicationIndex);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.selectApplication(applicationIndex);
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		
		// Valid indexes run from 0 to applicationCount - 1.
		if (applicationIndex >= 0 && applicationIndex < applicationCount) {
			// The index is sent one-based because a payload of 0x00 on this same command is the
			// cancel sent by cancelSelectApplication. For example, index 0 is sent as 1 and index
			// 2 as 3.
			byte index = (byte) (applicationIndex + 1);
			byte[] data = new byte[]{index};
			boolean isSuccess = sendCommand(new Command((byte) 6, data));
			if (!isSuccess) {
				onError(Error.DEVICE_BUSY, "");
			}
		} else {
			// An out-of-range index is reported as an error and also cancels the selection on the
			// device, so the device is not left waiting for a choice.
			onError(Error.INPUT_OUT_OF_RANGE, "");
			cancelSelectApplication();
		}
	}
	
	/**
	 * cancels the application selection
	 */
	public void cancelSelectApplication() {
		DebugLog.log("[BBDeviceController] [cancelSelectApplication]");
		if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.cancelSelectApplication();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.cancelSelectApplication();
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		
		// A zero byte on the selection command means cancel. selectApplication never sends 0
		// because it shifts indexes up by one.
		byte[] data = new byte[]{0x00};
		boolean isSuccess = sendCommand(new Command((byte) 6, data));
		if (!isSuccess) {
			onError(Error.DEVICE_BUSY, "");
		}
	}


    /**
	 * Send backend server connected or disconnected state to the device.
	 * Does nothing on the bluetooth connection.
	 *
     * @param isConnected	backend server connected or disconnected
	 */
	protected void sendServerConnectivity(boolean isConnected) {
		DebugLog.log("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);
		if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.sendServerConnectivity(isConnected);
			return;
		}
		// On bluetooth this returns without sending anything and without an error callback.
		if (bluetoothConnected) {
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		// Connected is sent as 0x00 and disconnected as 0x01.
		byte[] data = new byte[] {
			(byte) (isConnected ? 0x00 : 0x01)
		};
		boolean isSuccess = sendCommand(new Command((byte) 12, data));
		if (!isSuccess) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * Send online process result TLV to the unit after doing online processing in your backend server
	 *
     * @param result	TLV hex string of the online process result, or null
	 */
	public void sendOnlineProcessResult(String result) {
		DebugLog.log("[BBDeviceController] [sendOnlineProcessResult] tlv : " + result);
		if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.sendOnlineProcessResult(result);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.sendOnlineProcessResult(result);
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		
		boolean isSuccess;
		// A null result sends the command with no payload. A non-null result must be valid hex,
		// and this check happens only on the command path. The audio and bluetooth drivers receive
		// the string as given.
		if (result != null) {
			if (!BarcodeRenderer.isValidHex(result)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			isSuccess = sendCommand(new Command((byte) 18, HexUtils.hexToBytes(result)));
		} else {
			isSuccess = sendCommand(new Command((byte) 18, null));
		}
		
		if (!isSuccess) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
		
}
