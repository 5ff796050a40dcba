package com.bbpos.bbdevice;

import com.bbpos.audio.AudioChannel;
import com.bbpos.bluetooth.BluetoothDriver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Each public call is routed three ways. In audio mode it goes to audioDriver, with a Bluetooth
 * link to deviceConnection, and otherwise a raw command is built here or CMD_NOT_AVAILABLE is
 * reported.
 */
public class BBDeviceController {

	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

    /**
     * In the direct-command encoding the tips types have no byte and are dropped.
     */
    public enum AmountInputType {
        AMOUNT_ONLY,
        AMOUNT_AND_CASHBACK,
        CASHBACK_ONLY,
        TIPS_ONLY,
        AMOUNT_AND_TIPS
    }

    /**
     * enableInputAmount takes one to three of these, each mapped to bytes through
     * Constants.currencyCharacterBytes.
     */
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
        RUPEE,  // INR symbol ₹
        YEN,    // JPY, CNY symbol ¥
        POUND,  // GBP symbol £
        EURO,   // Euro symbol €
        WON,    // KRW symbol ₩
        DIRHAM, // AED symbol د.إ
        RIYAL,
        RIYAL_2,
        DOLLAR, // USD symbol $
        SPACE,  // Space
        SLASH_AND_DOT,  // /.
        DOT, // .
        YUAN, // ￥
        NEW_SHEKEL // ₪
    }

    public enum DisplayPromptOption {
        DISPLAY_ONLY,
        DISPLAY_WITH_CONFIRM_BUTTONS
    }

    public enum TerminalSettingStatus {
        SUCCESS,
        TAG_NOT_FOUND,
        LENGTH_INCORRECT,
        TLV_INCORRECT,
        BOOTLOADER_NOT_SUPPORT,
        TAG_NOT_ALLOWED_TO_ACCESS,
        USER_DEFINED_DATA_NOT_ENALBLED,
        TAG_NOT_WRITTEN_CORRECTLY,
        INVALID_VALUE
    }

    /**
     * Keys are four-digit zero-padded currency codes, matching the padding done in
     * enableInputAmount.
     */
    protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();
    /**
     * Always the first byte of the 0x5C and 0x46 payloads built here.
     */
    protected static byte commandPrefix;

    private static CommandQueue commandLock;
    protected static BluetoothDriver deviceConnection = null;
    protected static AudioChannel audioDriver = null;
    /**
     * Compared against 0x0321 to decide whether an amount input type byte is sent.
     */
    protected static byte[] deviceStatus = null;
    /**
     * When true, calls not handled by audio mode go to deviceConnection instead of being encoded
     * here.
     */
    protected static boolean bluetoothConnected = false;

    private static ConnectionModeInternal connectionMode;

    private static AudioDeviceReceiver audioReceiver;

    public void sendTerminalTime(String terminalTime) {
        Logger.log("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);

        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
            audioDriver.sendTerminalTime(terminalTime);
		}
        else if (bluetoothConnected) {
            deviceConnection.sendTerminalTime(terminalTime);
        }
        else {
            // Routing uses getConnectionMode2(), but this headset check reads the connectionMode
            // field. A direct command is built only when neither the audio nor the Bluetooth
            // branch took the call.
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // check terminalTime length
            if (terminalTime.length() != 12) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            byte[] terminalTimeData = null;
            try {
                terminalTimeData = new byte[terminalTime.length() / 2];

                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    // Each two-character pair is parsed as a decimal number, not hex, so "59" is
                    // sent as the byte 0x3B. Twelve digits become six bytes. A non-digit pair
                    // throws here and is reported as INPUT_INVALID_FORMAT.
                    terminalTimeData[i / 2] = (byte) (Integer.parseInt(terminalTime.substring(i, i + 2)) & 0xFF);
                }
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            // A false return from sendCommand is reported as DEVICE_BUSY. Nothing is retried.
            if (!sendCommand(new Command((byte) 0x80, terminalTimeData))) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
		}
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);

        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
            audioDriver.sendFinalConfirmResult(isConfirmed);
		}
        else if (bluetoothConnected) {
            deviceConnection.sendFinalConfirmResult(isConfirmed);
        }
        else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // The encoding is inverted: confirmed is sent as 0x00 and declined as 0x01.
            byte[] data = (isConfirmed) ? new byte[]{(byte) 0x00} : new byte[]{(byte) 0x01};
            if (!sendCommand(new Command((byte) 0x24, data))) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
		}
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String issuerScriptResults) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + issuerScriptResults);

        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
            audioDriver.sendFinalConfirmResult(isConfirmed, issuerScriptResults);
		}
        else if (bluetoothConnected) {
            deviceConnection.sendFinalConfirmResult(isConfirmed, issuerScriptResults);
        }
        else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // issuerScriptResults is forwarded only by the audio and Bluetooth branches. This
            // branch sends the same one-byte payload as the single-argument overload.
            byte[] data = (isConfirmed) ? new byte[]{(byte) 0x00} : new byte[]{(byte) 0x01};
            if (!sendCommand(new Command((byte) 0x24, data))) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
		}
    }

    /**
     * Printing is available only over Bluetooth. The reprint timeout is passed under the key
     * "reprintTimeout".
     */
    public void startPrint(int numOfReceipt, int reprintOrPrintNexTimeout) {
		Logger.log("[BBDeviceController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNexTimeout);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
		}
        else if (bluetoothConnected) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("numOfReceipt", numOfReceipt);
            data.put("reprintTimeout", reprintOrPrintNexTimeout);
            deviceConnection.startPrint(data);
        }
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void sendPrintData(byte[] data) {
        Logger.log("[BBDeviceController] [sendPrintData] data : " + data);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
        }
        else if (bluetoothConnected) {
            deviceConnection.sendPrintData(data);
        }
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void displayPrompt(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [displayPrompt] data : " + data);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "displayPrompt is not available in audio channel");
            return;
        }

        DisplayPromptOption option = null;
        try {
            // A value of the wrong type throws ClassCastException and is reported as an invalid
            // option. A null table throws inside this try and is reported the same way. A missing
            // option stays null and is passed on unencoded.
            option = (DisplayPromptOption) data.get("option");
        }
        catch (Exception e) {
            onError(Error.INPUT_INVALID, "Invalid option");
            return;
        }

        if (bluetoothConnected) {
            if (option != null) {
			    // The caller's table is changed in place. Its "option" entry is replaced by the
			    // encoded value before being passed on.
			    data.put("option", BarcodeRenderer.encodeDisplayPromptOption(option));
            }
            deviceConnection.displayPrompt(data);
        }
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void cancelDisplayPrompt() {
		Logger.log("[BBDeviceController] [cancelDisplayPrompt]");
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelDisplayPrompt is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.cancelDisplayPrompt();
        }
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void enableAccountSelection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [enableAccountSelection] data : " + data);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.enableAccountSelection(data);
        }
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void disableAccountSelection() {
		Logger.log("[BBDeviceController] [disableAccountSelection]");
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.disableAccountSelection();
        }
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * Tracks the last enable or disable sent as a direct command.
     */
    protected static boolean amountInputEnabled;

    /**
     * Sets the device to enter amount
     *
     * @param  data a <Hashtable> containing currencyCode, currencyCharacters (optional), currencyExponent (optional), amountInputType (optional), and setAmountTimeout (optional)
     * <font color="red"><b>Important:</b></font>
     * <br>
     * Use <b>1 to 3 currency characters only</b>
     */
    public void enableInputAmount(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [enableInputAmount] data : " + data);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
			return;
		}

        String currencyCode = null;
        try {
            // Each optional key is cast in its own try so the error names the key with the wrong
            // type. A null table fails at this first cast. currencyExponent is never type-checked.
            currencyCode = (String) data.get("currencyCode");
        }
        catch (Exception e) {
            onError(Error.INPUT_INVALID, "Invalid currencyCode");
            return;
        }

        CurrencyCharacter[] currencyCharacters = null;
        try {
            currencyCharacters = (CurrencyCharacter[]) data.get("currencyCharacters");
        }
        catch (Exception e) {
            onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
            return;
        }

        AmountInputType amountInputType = null;
        try {
            amountInputType = (AmountInputType) data.get("amountInputType");
        }
        catch (Exception e) {
            onError(Error.INPUT_INVALID, "Invalid amountInputType");
            return;
        }

        Object currencyExponent = data.get("currencyExponent");

        if (bluetoothConnected) {
            // A fresh table is built so only keys that are present are passed on, with enum values
            // converted by BarcodeRenderer.
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();
            if (currencyCode != null) {
                parameters.put("currencyCode", currencyCode);
            }
            if (currencyCharacters != null) {
                parameters.put("currencyCharacters", BarcodeRenderer.encodeCurrencyCharacters(currencyCharacters));
            }
            if (currencyExponent != null) {
                parameters.put("currencyExponent", currencyExponent);
            }
            if (amountInputType != null) {
                parameters.put("amountInputType", BarcodeRenderer.encodeAmountInputType(amountInputType));
            }
            if (data.containsKey("setAmountTimeout")) {
                parameters.put("setAmountTimeout", data.get("setAmountTimeout"));
            }
            deviceConnection.enableInputAmount(parameters);
		}
        else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // check currency code
            if (currencyCode == null) {
                onError(Error.INPUT_INVALID, "currencyCode is missing");
                return;
            }

            // Left-pads to four hex digits so the code fills exactly two bytes: "840" becomes
            // "0840", sent as 0x08 0x40. A code longer than four digits is not trimmed and fails
            // the length check below.
            while (currencyCode.length() < 4) {
                currencyCode = "0" + currencyCode;
            }

            // 2-byte currency code
            byte[] currencyCodeData = null;
            try {
                currencyCodeData = CurrencyUtils.hexToBytes(currencyCode);
                if (currencyCodeData.length != 2) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            // 1 currency exponent
            int exponent;
            // The exponent comes only from the currencyExponents table, keyed by the padded
            // four-digit code. A caller's currencyExponent is used only on the Bluetooth path. An
            // unknown code is rejected here.
            if (currencyExponents.containsKey(currencyCode)) {
                exponent = currencyExponents.get(currencyCode);
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            // 1 length of currency characters and n currency characters
            if (currencyCharacters != null) {
                // The device accepts one to three currency characters. With none given, a single
                // DOLLAR is used.
                if (currencyCharacters.length < 1 || currencyCharacters.length > 3) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            }
            else {
                currencyCharacters = new CurrencyCharacter[] {CurrencyCharacter.DOLLAR};
            }

            // Set only on the direct-command path. The Bluetooth path leaves it unchanged.
            amountInputEnabled = true;
            ByteArrayOutputStream baOS = new ByteArrayOutputStream();

            // Payload layout is prefix, type 0x00 for enable, two currency-code bytes, exponent,
            // character count, the character bytes, then an optional type byte. For "0840",
            // exponent 2 and DOLLAR that is prefix, 00, 08, 40, 02, 01, then the DOLLAR bytes.
            baOS.write(commandPrefix);

            // command type
            baOS.write(0x00);

            baOS.write(currencyCodeData, 0, currencyCodeData.length);
            baOS.write(exponent);
            baOS.write(currencyCharacters.length);

            for (int i = 0; i < currencyCharacters.length; i++) {
                byte[] bytes = Constants.currencyCharacterBytes.get(currencyCharacters[i]);
                baOS.write(bytes, 0, bytes.length);
            }

            // if device does not support input amount type, don't send amountInputType
            if (compareBytes(deviceStatus, CurrencyUtils.hexToBytes("0321")) >= 0) {
                if (amountInputType != null) {
                    if (amountInputType == AmountInputType.AMOUNT_ONLY) {
                        baOS.write(0x00);
                    } else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
                        baOS.write(0x01);
                    } else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
                        baOS.write(0x02);
                    }
                }
            }

            if (!sendCommand(new Command((byte) 0x5C, baOS.toByteArray()))) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
		}
    }

    public void disableInputAmount() {
		Logger.log("[BBDeviceController] [disableInputAmount]");
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.disableInputAmount();
		}
        else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            amountInputEnabled = false;

            ByteArrayOutputStream baOS = new ByteArrayOutputStream();

            baOS.write(commandPrefix);

            // command type
            baOS.write(0x01);

            if (!sendCommand(new Command((byte) 0x5C, baOS.toByteArray()))) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
		}
    }

    /**
     * There is no direct-command path, so without audio mode or Bluetooth this only reports
     * CMD_NOT_AVAILABLE.
     */
    public void updateAID(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateAID] data : " + data);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.updateAID(data);
		}
        else if (bluetoothConnected) {
            deviceConnection.updateAID(data);
		}
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void updateGprsSettings(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateGprsSettings] data : " + data);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.updateGprsSettings(data);
		}
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * On the direct path the TLV is checked for hex format, a single tag, an allowed tag and its
     * length before it is sent as command 0x46.
     */
    public void updateTerminalSetting(String tlvData) {
		Logger.log("[BBDeviceController] [updateTerminalSetting] tlv : " + tlvData);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.updateTerminalSetting(tlvData);
		}
        else if (bluetoothConnected) {
            deviceConnection.updateTerminalSetting(tlvData);
		}
        else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

			// A limit of 480 hex characters caps the TLV at 240 bytes. An odd length cannot be
			// split into whole bytes.
			if (tlvData.length() > 480) {
				onError(Error.INPUT_OUT_OF_RANGE, "");
				return;
			}
			if (tlvData.length() % 2 != 0) {
				onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			if (!BarcodeRenderer.isHexString(tlvData)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> tlvDataTable = LengthUtils.parseTlv(tlvData);
			// Exactly one TLV per call. An input that parses to nothing is answered with a
			// TLV_INCORRECT result rather than an error callback.
			if (tlvDataTable.size() > 1) {
				onError(Error.INPUT_INVALID, "Multiple TLV");
				return;
			}
			if (tlvDataTable.size() == 0) {
				onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
				return;
			}

			Object[] nodeArray = tlvDataTable.keySet().toArray();
            Arrays.sort(nodeArray);
			int tagInt;
			for (Object aNodeSet : nodeArray) {
				String node = (String) aNodeSet;
				tagInt = 0;
				try {
					// After a parse failure the error is reported but the loop goes on with tagInt
					// at 0. That is outside DF8400 to DF847F, so an unlisted tag also gets
					// TAG_NOT_ALLOWED_TO_ACCESS.
					tagInt = Integer.parseInt(node, 16);
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
				}
				// Only these tags and the DF8400 to DF847F range may be written. The length checks
				// below count hex characters, twice the byte length: 9F01 needs 12 characters for
				// 6 bytes. Tags with no branch below, and range tags, accept any length.
				if (!node.equalsIgnoreCase("9F01") &&		// Acquirer Identifier
						!node.equalsIgnoreCase("9F1A") &&	// Terminal Country Code
						!node.equalsIgnoreCase("5F2A") &&	// Transaction Currency Code
						!node.equalsIgnoreCase("5F36") &&	// Transaction Currency Exponent
						!node.equalsIgnoreCase("9F4E") &&	// Merchant Name And Location
						!node.equalsIgnoreCase("9F16") &&	// Merchant Identifier
						!node.equalsIgnoreCase("9F1C") &&	// Terminal Identification
						!node.equalsIgnoreCase("DF8238") &&
						!node.equalsIgnoreCase("DF8272") &&
						!node.equalsIgnoreCase("DF8273") &&
						!node.equalsIgnoreCase("DF8274") &&
						!node.equalsIgnoreCase("DF8275") &&
						!node.equalsIgnoreCase("DF8276") &&
						!node.equalsIgnoreCase("DF8277") &&
						!node.equalsIgnoreCase("DF8367") &&
						!node.equalsIgnoreCase("DF8370") &&
						!node.equalsIgnoreCase("DF837B") &&
						!node.equalsIgnoreCase("DFDF02") &&
						!node.equalsIgnoreCase("DFDF05") &&
						!node.equalsIgnoreCase("DFDF45") &&
						!node.equalsIgnoreCase("DFDF46")
						) {
					// tags from DF8400 to DF847F are accepted as well
					if (tagInt < 0xDF8400 || tagInt > 0xDF847F) {
						onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
						return;
					}
				}
				else {
					String tlvValue = tlvDataTable.get(node);
					if (node.equalsIgnoreCase("9F01")) {
						if (tlvValue.length() != 12) {
							onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
							return;
						}
					}
					else if (node.equalsIgnoreCase("9F1A")) {
						if (tlvValue.length() != 4) {
							onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
							return;
						}
					}
					else if (node.equalsIgnoreCase("5F2A")) {
						if (tlvValue.length() != 4) {
							onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
							return;
						}
					}
					else if (node.equalsIgnoreCase("5F36")) {
						if (tlvValue.length() != 2) {
                            onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
                            return;
                        }
					}
					else if (node.equalsIgnoreCase("9F4E")) {
						// no length check
                    }
					else if (node.equalsIgnoreCase("9F16")) {
						if (tlvValue.length() != 30) {
							onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
							return;
						}
					}
					else if (node.equalsIgnoreCase("9F1C")) {
						if (tlvValue.length() != 16) {
							onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
							return;
						}
					} else if (node.equalsIgnoreCase("DF8367")) {
						if (tlvValue.length() != 2) {
							onError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
							return;
						}
					}
					else if (node.equalsIgnoreCase("DF8370")) {
						if (tlvValue.length() != 2 && tlvValue.length() != 8) {
							onError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
							return;
						}
					}
					else if (node.equalsIgnoreCase("DF837B")) {
						if (tlvValue.length() != 2) {
							onError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
							return;
						}
					}
				}
			}

			// check again after parsing
			if (!BarcodeRenderer.isHexString(tlvData)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			byte[] tlvDataBytes = CurrencyUtils.hexToBytes(tlvData);

			ByteArrayOutputStream baOS = new ByteArrayOutputStream();
			baOS.write(commandPrefix);
			// The device receives the prefix followed by the raw TLV bytes, with no added length
			// or tag framing.
			baOS.write(tlvDataBytes, 0, tlvDataBytes.length);

			// prepare() runs on this path only, just before the 0x46 command is queued.
			commandLock.prepare();
			if (!sendCommand(new Command((byte) 0x46, baOS.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
    }

    public void updateWiFiSettings(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateWiFiSettings] data : " + data);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.updateWiFiSettings(data);
		}
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void readAID(String aid) {
		Logger.log("[BBDeviceController] [readAID] appIndex : " + aid);
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.readAID(aid);
		}
        else if (bluetoothConnected) {
            deviceConnection.readAID(aid);
		}
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void readGprsSettings() {
		Logger.log("[BBDeviceController] [readGprsSettings]");
        if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.readGprsSettings();
		}
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

}
