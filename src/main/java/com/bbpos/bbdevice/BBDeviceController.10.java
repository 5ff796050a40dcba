package com.bbpos.bbdevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
* This class is the platform to manage the connection between the device and Android device.
*/
public class BBDeviceController {

	/**
	 * Keeps Bluetooth 2 and Bluetooth 4 apart for internal routing. The public ConnectionMode
	 * merges them.
	 */
	protected enum ConnectionModeInternal {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB;
	}

	public enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH, SERIAL, USB;
	}

	/**
	 * Specifies how VAS is run in the device.
	 */
	public enum VASTerminalMode {
		VAS,
		DUAL,
		SINGLE,
		PAYMENT
	}

	/**
	 * Specifies the status of the LED.
	 */
	public enum LEDMode {
		/** Go back to default LED behavior. */
		DEFAULT,
		/** LED at specific ledIndex is on. */
		ON,
		/** LED at specific ledIndex is off. */
		OFF,
		/** LED at specific ledIndex is flashing. */
		FLASH;
	}

	/**
	 * Specifies which record to read in nfcDataExchange function.
	 */
	public enum ReadNdefRecord {
		/** Read the first record */
		READ_1ST,
		/** Read the next record */
		READ_NEXT
	}

	/** 
	 * connection = audio headset 
	 */
	protected static com.bbpos.audiocore.AudioDriver audioDriver = null;
	/**
	 *  connection used when bluetoothConnected is set
	 */
	protected static com.bbpos.devicecore.DeviceConnection deviceConnection = null;
	
	/**
	 * Static fields are shared by every controller instance, so a connection opened through one
	 * instance is seen by all of them.
	 */
	protected static com.bbpos.devicecore.BarcodeReader barcodeReader = null;
	
	protected static boolean bluetoothConnected = false;
	private static AudioDeviceReceiver audioReceiver;

	private static ConnectionModeInternal connectionMode;
	private static TransportManager commandLock;

	/**
	 * First byte of every wired command payload that is built in this class except sendApdu.
	 */
	protected static byte commandPrefix;
	protected static boolean autoConfig = false;
	protected static boolean apduLengthOmitted = false;
	private String deviceName = "";

	/**
	 * Routing order: the audio channel is rejected, Bluetooth delegates the whole table, and the
	 * wired path checks the headset, then validates and sends.
	 */
	public void injectSessionKey(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [injectSessionKey] data : " + data.keySet());
		// Audio mode is rejected before Bluetooth is checked, so injection is never attempted over
		// audio.
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.injectSessionKey(data);
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}
		String plainSkID = data.get("data");
		String sessionKeyID = data.get("index");
		String encryptedSessionKey = data.get("encSK");
		String sessionKeyVerValue = data.get("kcv");

		// A non-empty "data" entry takes priority. The index/encSK/kcv triple is used only when
		// "data" is absent or empty.
		if (plainSkID != null && !plainSkID.equals("")) {
			commandLock.prepareCommand();
			String tag = "DF827D";
			String rawDataStr = "";
			String rawDataTemp = "";
			Object obj = data.get("data");

			if (obj != null) {
				rawDataTemp = BarcodeRenderer.encodeField(obj, tag);
				if (rawDataTemp == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				rawDataStr += rawDataTemp;
			}
			
			rawDataTemp = rawDataStr + rawDataTemp;
			if (!BarcodeRenderer.isHexString(rawDataTemp)) {
				this.onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] datas = CurrencyUtils.hexToBytes(rawDataTemp);
			stream.write(this.commandPrefix);
			stream.write(datas, 0, datas.length);
			
			boolean success = sendCommand(new CommandResult((byte) 0xA2, stream.toByteArray()));
			// A false result from sendCommand means the command was not sent, and it is reported
			// as DEVICE_BUSY.
			if (!success) {
				this.onError(Error.DEVICE_BUSY, "");
			} else {
				// autoConfig is set only after the command has been accepted for sending. A busy
				// device leaves it unchanged.
				this.autoConfig = true;
			}
		} else if (sessionKeyID != null && encryptedSessionKey != null && sessionKeyVerValue != null
				&& !sessionKeyID.equals("") && !encryptedSessionKey.equals("")
				&& !sessionKeyVerValue.equals("")) {
			// encSk format check
			int sessionKeyIDNum = 0;
			try {
				// Non-numeric text throws NumberFormatException and is reported as INPUT_INVALID.
				sessionKeyIDNum = Integer.parseInt(sessionKeyID);

				// SessionKeyID range from 0 to 4
				if (sessionKeyIDNum < 0 || sessionKeyIDNum > 4) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}

			byte[] encryptedSessionKeyBytes = null;
			try {
				// Any exception while decoding the hex is reported as INPUT_INVALID, the same as a
				// wrong length.
				encryptedSessionKeyBytes = CurrencyUtils.hexToBytes(encryptedSessionKey);
				// Encrypted session key must be 8 or 16 bytes
				if (encryptedSessionKeyBytes.length != 16
						&& encryptedSessionKeyBytes.length != 8) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}

			byte[] sessionKeyVerValueBytes = null;
			try {
				sessionKeyVerValueBytes = CurrencyUtils.hexToBytes(sessionKeyVerValue);
				// The check value must be exactly 3 bytes.
				if (sessionKeyVerValueBytes.length != 3) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}

			// Reserves the transport only after every field has passed validation, so rejected
			// input never takes it.
			commandLock.prepareCommand();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
			String cmdType = "A800";
			String paramsType = "0101";
			// The length byte counts the key index, the encrypted key and the check value. A
			// 16-byte key gives 1 + 16 + 3 = 20, and an 8-byte key gives 12.
			byte length = (byte) (1 + encryptedSessionKeyBytes.length + sessionKeyVerValueBytes.length); 
			String cmdStr = cmdType + paramsType + CurrencyUtils.byteToHex(length);
			byte[] datas = CurrencyUtils.hexToBytes(cmdStr);
			
			stream.write(this.commandPrefix);
			stream.write(datas, 0, datas.length);
			// Writes only the low byte of the index. The 0 to 4 range check above keeps the index
			// within one byte.
			stream.write(sessionKeyIDNum);	// Key Index
			stream.write(encryptedSessionKeyBytes, 0, encryptedSessionKeyBytes.length);
			stream.write(sessionKeyVerValueBytes, 0, sessionKeyVerValueBytes.length);

			boolean success = sendCommand(new CommandResult((byte) 0x90, stream.toByteArray()));
			if (!success) {
				this.onError(Error.DEVICE_BUSY, "");
			} else {
				this.autoConfig = true;
			}
		} else {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
	}

	/**
	 * This method is used to initialize a smart card.
	 * @param data initialization parameters will be sent to the device
	 */
	public void powerOnIcc(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [powerOnIcc]");
		// The audio path starts power-on without using data.
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.startPowerOn();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.powerOnIcc(data);
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}
		// The wired command carries only the prefix byte, and data is not sent.
		commandLock.prepareCommand();
		byte[] commandByte = new byte[1];
		commandByte[0] = this.commandPrefix;
		boolean success = sendCommand(new CommandResult((byte) 0x26, commandByte));
		if (!success) {
			this.onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * This method is used to power off the smart card inserted.
	 * No data is required
	 */
	public void powerOffIcc() {
		Logger.log("[BBDeviceController] [powerOffIcc]");
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.powerOffIcc();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.powerOffIcc();
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}
		commandLock.prepareCommand();
		byte[] commandByte = new byte[1];
		commandByte[0] = this.commandPrefix;
		boolean success = sendCommand(new CommandResult((byte) 0x28, commandByte));
		if (!success) {
			this.onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * This method is used to send an APDU to the smart card inserted.
	 * @param data APDU will send to the device
	 * <br> data.get("apdu") <i>&lt;String&gt;</i> APDU in HEX format.
	 * <br> data.get("apduLength") <i>&lt;String or int&gt;</i> Expected response length of APDU
	 */
	public void sendApdu(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [sendApdu] data : " + data);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			// On audio, "apdu" must be a String. "apduLength" may be a numeric String or an
			// Integer, and any other type is INPUT_INVALID.
			if (data.containsKey("apdu")) {
				if (data.get("apdu") instanceof String) {
					String apdu = (String) data.get("apdu");
					if (data.containsKey("apduLength")) {
						if (data.get("apduLength") instanceof String) {
							try {
								audioDriver.sendApduWithLength(apdu, Integer.parseInt((String) data.get("apduLength")));
							} catch (Exception e) {
								this.onError(Error.INPUT_INVALID, "");
							}
						} else {
							if (data.get("apduLength") instanceof Integer) {
								audioDriver.sendApduWithLength(apdu, (Integer) data.get("apduLength"));
							} else {
								this.onError(Error.INPUT_INVALID, "");
							}
						}
					} else {
						audioDriver.sendApdu(apdu);
					}
				} else {
					this.onError(Error.INPUT_INVALID, "");
				}
			} else {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.sendApdu(data);
			return;
		}

		String apdu = "";
		int apduLength = 0;
		// Wired path: the same type rules as audio, and in addition the APDU must be non-empty
		// hex.
		if (data.containsKey("apdu") && data.get("apdu") instanceof String) {
			apdu = (String) data.get("apdu");
			if (data.containsKey("apduLength")) {
				if (data.get("apduLength") instanceof String) {
					try {
						apduLength = Integer.parseInt((String) data.get("apduLength"));
					} catch (Exception e) {
						this.onError(Error.INPUT_INVALID, "");
						return;
					}
				} else {
					if (data.get("apduLength") instanceof Integer) {
						apduLength = (Integer) data.get("apduLength");
					} else {
						this.onError(Error.INPUT_INVALID, "");
						return;
					}
				}
			}
		} else {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		if (apdu.length() == 0 || !BarcodeRenderer.isHexString(apdu)) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		// Records whether the caller gave a length, because a zero sent for an omitted length
		// looks the same as an explicit zero.
		if (data.containsKey("apduLength")) {
			apduLengthOmitted = false;
		} else {
			apduLengthOmitted = true;
		}
		
		commandLock.prepareCommand();
		String rawDataTemp = apdu;
		if (!BarcodeRenderer.isHexString(rawDataTemp)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Expected response length as two bytes, high byte first
		int lengthData = apduLength;
		// Expected response length as big-endian 16 bits. For example, 258 is sent as 0x01 0x02.
		// Only the low 16 bits reach the device, and the value is 0 when "apduLength" is omitted.
		stream.write((byte) ((lengthData >> 8) & 0xFF));
		stream.write((byte) (lengthData & 0xFF));
		
		byte[] datas = CurrencyUtils.hexToBytes(rawDataTemp);
		stream.write(datas, 0, datas.length);
		
		boolean success = sendCommand(new CommandResult((byte) 0x78, stream.toByteArray()));
		if (!success) {
			this.onError(Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * This method is used to start a VAS/smartcard session.
	 * @param vendorToken vendorToken the service provider identification
	 */
	public void initSession(String vendorToken) {
		Logger.log("[BBDeviceController] [initSession] vendorToken : " + vendorToken);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.initSession(vendorToken);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.initSession(vendorToken);
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}
		commandLock.prepareCommand();
		
		// Encoded field for tag DF8303, only added when a vendor token is given
		String tag = "DF8303";
		String rawDataStr = "";
		String rawDataTemp = "";
		try {
			// The DF8303 field is added only for a non-empty token, and its value is always "00",
			// never the token itself.
			if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
				// Dummy value
				rawDataTemp = BarcodeRenderer.encodeField("00", tag);
				if (rawDataTemp == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				rawDataStr += rawDataTemp;
			}
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		// Called even when vendorToken is null or empty. The token is kept here and is not placed
		// in the command bytes.
		setExtraInfo(vendorToken);
		byte[] cmdDatas = BarcodeRenderer.hexToBytes(rawDataStr);
		// Command layout: prefix, 0x00, 0xFA, then the optional encoded DF8303 field.
		byte cmdBuffer[] = new byte[3 + cmdDatas.length];
		System.arraycopy(cmdDatas, 0, cmdBuffer, 3, cmdDatas.length);
		cmdBuffer[0] = this.commandPrefix;
		cmdBuffer[1] = 0;
		cmdBuffer[2] = (byte) 0xFA;
		sendCommand(new CommandResult((byte) 0x50, cmdBuffer));
	}

	/**
	 * This method is used to check if a VAS/smartcard session has been started.
	 * @return true if the session has been initialized, false otherwise
	 */
	public boolean isSessionInitialized() {
		Logger.log("[BBDeviceController] [isSessionInitialized]");
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			return audioDriver.isSessionInitialized();
		}
		if (bluetoothConnected) {
			return deviceConnection.isSessionInitialized();
		}
		// Off audio and Bluetooth, the session counts as started whenever deviceName is non-null
		// and non-empty.
		if (deviceName == null || deviceName.equalsIgnoreCase("")) {
			return false;
		}
		return true;
	}
	
	/**
	 * This method is to reset/end any on-going session.
	 */
	public void resetSession() {
		Logger.log("[BBDeviceController] [resetSession]");
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.resetSession();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.resetSession();
			return;
		}
		// Off audio and Bluetooth, ending a session only clears the data held on this side, and no
		// command is sent.
		this.clearExtraData();
	}

	/**
	 * This method is used to start auto configuration of an audio jack reader.
	 */
	public void startAudioAutoConfig() {
		Logger.log("[BBDeviceController] [startAudioAutoConfig]");
		// Uses audioDriver without checking the connection mode, so an audio driver must already
		// exist.
		audioDriver.startAutoConfig();
	}
	
	/**
	 * This method is used to cancel auto-configuration of an audio jack reader.
	 */
	public void cancelAudioAutoConfig() {
		Logger.log("[BBDeviceController] [cancelAudioAutoConfig]");
		audioDriver.cancelAutoConfig();
	}
	
	/**
	 * This method is used to set auto-configuration of an audio jack reader.
	 */
	public void setAudioAutoConfig(String autoConfigSettings) {
		Logger.log("[BBDeviceController] [setAudioAutoConfig] settings : " + autoConfigSettings);
		audioDriver.setAutoConfig(autoConfigSettings);
	}
	
	/**
	 * This method is used to reset audio configurations to default settings
	 */
	public void resetAudioConfig() {
		Logger.log("[BBDeviceController] [resetConfig]");
		audioDriver.resetConfig();
	}
	
	/**
	 * This method is used to start NFC detection.
	 * @param data initialization parameters will be sent to the device
	 */
	public void startNfcDetection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [startNfcDetection] data : " + data);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode mode;
				try {
					// A value that is not a VASTerminalMode is reported as INPUT_INVALID through
					// the caught ClassCastException.
					mode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.audiocore.AudioTypes.VasTerminalMode convertedMode = ParameterMapper.convert(mode);
				if (convertedMode == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				// Overwrites the caller's table with the audio-core enum, so the same table cannot
				// be passed in again unchanged.
				data.put("vasTerminalMode", convertedMode);
			}
			audioDriver.startNfcDetection(data);
			return;
		}
		if (bluetoothConnected) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode mode;
				try {
					mode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.devicecore.DeviceConnection.VasTerminalMode convertedMode = BarcodeRenderer.toNfcMode(mode); 
						
				if (convertedMode == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				// Overwrites the caller's table with the device-core enum.
				data.put("vasTerminalMode", convertedMode);
			}
			deviceConnection.startNfcDetection(data);
			return;
		}

		// NFC detection is offered only over audio or Bluetooth.
		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	public void startBarcodeReader() {
		Logger.log("[BBDeviceController] [startBarcodeReader]");
		// Uses barcodeReader directly, so a reader must already exist before this is called.
		barcodeReader.startBarcodeReader();
	}
	
	public void stopBarcodeReader() {
		Logger.log("[BBDeviceController] [stopBarcodeReader]");
		barcodeReader.stopBarcodeReader();
	}
	
	public boolean getBarcode() {
		Logger.log("[BBDeviceController] [getBarcode]");
		return barcodeReader.getBarcode();
	}
	
	/**
	 * This method is used to stop NFC detection.
	 * @param data initialization parameters will be sent to the device
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [stopNfcDetection] data : " + data);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.stopNfcDetection(data);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.stopNfcDetection(data);
			return;
		}
		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * This method is used to exchange data with the contactless processor.
	 * @param data parameters will be sent to the device
	 * <br> data.get("readNdefRecord") <i>&lt;ReadNdefRecord&gt;</i> See ReadNdefRecord enum.
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [nfcDataExchange] data : " + data);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			// Works on a shallow copy, so the caller's table keeps its ReadNdefRecord value,
			// unlike startNfcDetection.
			Hashtable<String, Object> copyData = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				copyData.put("readNdefRecord", ParameterMapper.convert((ReadNdefRecord) data.get("readNdefRecord")));
			}
			audioDriver.nfcDataExchange(copyData);
			return;
		}
		if (bluetoothConnected) {
			Hashtable<String, Object> copyData = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				copyData.put("readNdefRecord", BarcodeRenderer.toNfcReadNdef((ReadNdefRecord) data.get("readNdefRecord")));
			}
			deviceConnection.nfcDataExchange(copyData);
			return;
		}
		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * This method is used to set the unit into power saving mode
	 */
	public void powerDown() {
		Logger.log("[BBDeviceController] [powerDown]");
		// Only Bluetooth supports powering down. Every other channel reports CMD_NOT_AVAILABLE.
		if (bluetoothConnected) {
			deviceConnection.powerDown();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
		return;
	}

	/**
	 * This method is used to set the unit into standby power saving mode
	 */
	public void enterStandbyMode() {
		Logger.log("[BBDeviceController] [enterStandbyMode]");
		// Only Bluetooth supports standby. Every other channel reports CMD_NOT_AVAILABLE.
		if (bluetoothConnected) {
			deviceConnection.enterStandbyMode();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
		return;
	}

	/**
	 * This method is used to turn the LEDs on the device on or off, or flash it.
	 * @param data LED display settings will be sent to the device
	 * <br> data.get("ledIndex_XYZ") settings of the led to control
	 * <br> data.get("mode") <i>&lt;LEDMode&gt;</i> State of the LEDs. Use LEDMode enumeration.
	 */
	public void controlLED(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [controlLED] data : " + data);
		// LED control is available only over Bluetooth.
		if (bluetoothConnected) {
			Object[] keys = data.keySet().toArray();
			// Keys are sorted so the nested LED tables are converted in name order. Every key must
			// be a String.
			Arrays.sort(keys);
			for (Object s : keys) {
				if (((String) s).startsWith("ledIndex")) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> d = (Hashtable<String, Object>) data.get((String) s);
					// Each nested table is changed in place. If a mode is invalid, the method
					// stops with INPUT_INVALID, and any tables earlier in the order are left
					// already converted.
					if (d.containsKey("mode")) {
						LEDMode mode;
						try {
							// A value that is not an LEDMode throws ClassCastException here, which
							// is reported as INPUT_INVALID.
							mode = (LEDMode) d.get("mode");  
						} catch (Exception e) {
							this.onError(Error.INPUT_INVALID, "");
							return;
						}
						com.bbpos.devicecore.DeviceConnection.LedMode convertedMode = BarcodeRenderer.toLedMode(mode);
						if (convertedMode == null) {
							this.onError(Error.INPUT_INVALID, "");
							return;
						}
						d.put("mode", convertedMode);
						data.put((String) s, d);
					}
				}
			}
			deviceConnection.controlLED(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
		return;
	}

	/**
	 * This method is used to check if the device is present.
	 */
	public void isDeviceHere() {
		Logger.log("[BBDeviceController] [isDeviceHere]");
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.isDeviceHere();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.isDeviceHere();
			return;
		}
		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * This method is used to check if the audio device is plugged in.
	 * @return true if the headset is plugged in, false otherwise .
	 */
	public boolean isAudioDevicePlugged() {
		Logger.log("[BBDeviceController] [isAudioDevicePlugged]");
		// Returns false when no audio driver has been created, instead of calling through a null
		// reference.
		if (audioDriver != null) {
			return audioDriver.isDevicePlugged();
		}
		return false;
	}
	
	/**
	 * This method is used to get the version of this API.
	 * @return current API version
	 */
	public static String getApiVersion() {
		String result = "3.4.1";
		Logger.log("[BBDeviceController] [getApiVersion] versionStr " + result);
		return result;
	}
	
	/**
	 * This method is used to get connection mode of current controller object
	 * @return current connection mode
	 */
	public ConnectionMode getConnectionMode() {
		ConnectionMode result = ConnectionMode.NONE;
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			result = ConnectionMode.AUDIO;
		} else if (getConnectionMode2() == ConnectionModeInternal.BLUETOOTH_2) {
			result = ConnectionMode.BLUETOOTH;
		} else if (getConnectionMode2() == ConnectionModeInternal.BLUETOOTH_4) {
			result = ConnectionMode.BLUETOOTH;
		} else if (getConnectionMode2() == ConnectionModeInternal.NONE) {
			result = ConnectionMode.NONE;
		} else if (getConnectionMode2() == ConnectionModeInternal.SERIAL) {
			result = ConnectionMode.SERIAL;
		} else if (getConnectionMode2() == ConnectionModeInternal.USB) {
			result = ConnectionMode.USB;
		}
		Logger.log("[BBDeviceController] [getConnectionMode] result : " + result);
		return result;
	}
	
	/**
	 * Returns the raw internal mode, which keeps the Bluetooth version. The public
	 * getConnectionMode hides that version.
	 */
	protected ConnectionModeInternal getConnectionMode2() {
		return connectionMode;
	}
}
