package com.bbpos.bbdevice;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

/**
 * Controller for BBPOS devices. Commands are passed to the audio driver or to the device connection,
 * or are built here and sent to the device as packets.
 */
public class BBDeviceController {
	
	protected static com.bbpos.device.DeviceDriver deviceConnection = null;
	protected static com.bbpos.audio.AudioDriver audioDriver = null;
	private static AudioDeviceReceiver audioReceiver;
	
	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	};
	private static ConnectionModeInternal connectionMode;
	
	protected static boolean bluetoothConnected = false;
	
	private static boolean cardNumberOnly;
	private static byte[] sendData;
	private static byte[] capkData;
	// offset of the next chunk of sendData or capkData to send
	private static int sendOffset = 0;
	
	// first byte of every command payload
	protected static byte commandPrefix;
	private static ResponseParser responseParser;
	private CommandTracker commandTracker = null;
	
	/**
	 * Values of these four enums are translated by AudioParameterMapper.map or
	 * DeviceUtils.mapParameter before they reach a driver.
	 */
	public enum EncryptionPaddingMethod {
		ZERO_PADDING,
		PKCS7
	}
	
	public enum EncryptionMethod {
		TDES_ECB,
		TDES_CBC,
		AES_ECB,
		AES_CBC,
		MAC_ANSI_X9_9,
		MAC_ANSI_X9_19,
		MAC_METHOD_1,
		MAC_METHOD_2
	}
	
	public enum EncryptionKeyUsage {
		TEK,
		TAK,
		TPK
	}
	
	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BOTH,
		BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY
	}
	
	/**
	 * Reads one terminal setting tag. The busy check and startCommand come before routing, so the
	 * command is tracked whichever channel serves it.
	 */
	public void readTerminalSetting(String dol) {
		DebugLog.log("[BBDeviceController] [readTerminalSetting] dol : " + dol);
		if (commandTracker.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandTracker.getCurrentCommand() + " ***",
					true);
			return;
		}
		commandTracker.startCommand(CommandTracker.Command.READ_TERMINAL_SETTING, 0, dol);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.readTerminalSetting(dol);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.readTerminalSetting(dol);
			return;
		}
		// Reached only when getConnectionMode2() did not report AUDIO and no Bluetooth link is up.
		// An unplugged headset then ends the call with onNoAudioDeviceDetected.
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		// dol must be a non-empty, even-length hex string naming exactly one tag. Empty or
		// odd-length input ends in INPUT_INVALID_FORMAT, not INPUT_INVALID.
		if (dol.length() != 0 && dol.length() % 2 == 0) {
			if (!DeviceUtils.isValidHexString(dol)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			// Only one tag is read per call; zero or several parsed tags are rejected before
			// anything is sent.
			List tags = DeviceUtils.parseTags(dol);
			if (tags.size() > 1) {
				onError(Error.INPUT_INVALID, "Read multiple tags not supported.");
				return;
			}
			if (tags.size() == 0) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			// The whole dol is parsed as a single hex integer, so the range test below compares
			// complete tag values.
			int tagValue = 0;
			try {
				tagValue = Integer.parseInt(dol, 16);
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
			}
			// only these tags and the range DF8500 to DF857F may be read
			if (!dol.equalsIgnoreCase("9F01") && !dol.equalsIgnoreCase("9F1A") && !dol.equalsIgnoreCase("5F2A")
					&& !dol.equalsIgnoreCase("5F36") && !dol.equalsIgnoreCase("9F4E") && !dol.equalsIgnoreCase("9F16")
					&& !dol.equalsIgnoreCase("9F1C") && !dol.equalsIgnoreCase("DF8238") && !dol.equalsIgnoreCase("DF8272")
					&& !dol.equalsIgnoreCase("DF8273") && !dol.equalsIgnoreCase("DF8274")
					&& !dol.equalsIgnoreCase("DF8275") && !dol.equalsIgnoreCase("DF8276")
					&& !dol.equalsIgnoreCase("DF8277") && !dol.equalsIgnoreCase("9F33") && !dol.equalsIgnoreCase("9F35")
					&& !dol.equalsIgnoreCase("DF8367") && !dol.equalsIgnoreCase("DF8370")
					&& !dol.equalsIgnoreCase("DF837B") && !dol.equalsIgnoreCase("DFDF02")
					&& !dol.equalsIgnoreCase("DFDF05") && !dol.equalsIgnoreCase("DFDF45")
					&& !dol.equalsIgnoreCase("DFDF46") && (tagValue < 14648320 || tagValue > 14648447)) {
				onError(Error.INPUT_INVALID, "Tag " + dol + " not allowed to read");
				return;
			}
			if (!DeviceUtils.isValidHexString(dol)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			// The payload is commandPrefix followed by the raw tag bytes, with no length or TLV
			// wrapping.
			byte[] tagBytes = HexUtils.hexToBytes(dol);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(commandPrefix);
			stream.write(tagBytes, 0, tagBytes.length);
			// The parser is reset before every local send so a new response is not mixed with
			// leftovers of the previous one.
			responseParser.reset();
			if (!sendPacket(new CommandPacket((byte) 72, stream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
			return;
		}
		onError(Error.INPUT_INVALID_FORMAT, "");
	}
	
	/**
	 * Available only over Bluetooth. Audio and all other modes report CMD_NOT_AVAILABLE.
	 */
	public void readWiFiSettings() {
		DebugLog.log("[BBDeviceController] [readWiFiSettings]");
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.readWiFiSettings();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * Sends the same packet as getEmvCardNumber. Only cardNumberOnly differs, and it is set before
	 * routing on every channel.
	 */
	public void getEmvCardData() {
		DebugLog.log("[BBDeviceController] [getEmvCardData]");
		cardNumberOnly = false;
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.getEmvCardData();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.getEmvCardData();
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		responseParser.reset();
		if (!sendPacket(new CommandPacket((byte) 44, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * Sets cardNumberOnly to true, then sends the same request as getEmvCardData.
	 */
	public void getEmvCardNumber() {
		DebugLog.log("[BBDeviceController] [getEmvCardNumber]");
		cardNumberOnly = true;
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.getEmvCardNumber();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.getEmvCardNumber();
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		responseParser.reset();
		if (!sendPacket(new CommandPacket((byte) 44, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * Tracked in commandTracker, so a second call while busy gets DEVICE_BUSY instead of a send.
	 */
	public void getCAPKList() {
		DebugLog.log("[BBDeviceController] [getCAPKList]");
		if (commandTracker.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandTracker.getCurrentCommand() + " ***",
					true);
			return;
		}
		commandTracker.startCommand(CommandTracker.Command.GET_CAPK_LIST);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.getCAPKList();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.getCAPKList();
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		responseParser.reset();
		if (!sendPacket(new CommandPacket((byte) 110, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * location must be valid hex and pass isValidCapkData before it is wrapped in a DF824A TLV.
	 */
	public void getCAPKDetail(String location) {
		DebugLog.log("[BBDeviceController] [getCAPKDetail] location : " + location);
		if (commandTracker.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandTracker.getCurrentCommand() + " ***",
					true);
			return;
		}
		commandTracker.startCommand(CommandTracker.Command.GET_CAPK_DETAIL);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.getCAPKDetail(location);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.getCAPKDetail(location);
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		if (!DeviceUtils.isValidHexString(location)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		Hashtable hashtable = new Hashtable<>();
		hashtable.put("location", location);
		if (!DeviceUtils.isValidCapkData(hashtable)) {
			onError(Error.INPUT_INVALID, "Invalid CAPK location");
			return;
		}
		// Odd-length hex gets a leading zero so it forms whole bytes. For example, "ABC" becomes
		// "0ABC", and encodeLength is given 2.
		String paddedLocation = location;
		if (paddedLocation.length() % 2 != 0) {
			paddedLocation = "0" + paddedLocation;
		}
		String tlv = "DF824A" + TlvUtils.encodeLength(paddedLocation.length() / 2) + paddedLocation;
		if (!DeviceUtils.isValidHexString(tlv)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(commandPrefix);
		// tlv passed the hex check, so its byte count is exactly tlv.length() / 2.
		stream.write(HexUtils.hexToBytes(tlv), 0, tlv.length() / 2);
		responseParser.reset();
		if (!sendPacket(new CommandPacket((byte) 100, stream.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	public void findCAPKLocation(Hashtable<String, String> hashtable) {
		DebugLog.log("[BBDeviceController] [findCAPKLocation] data : " + hashtable);
		if (commandTracker.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandTracker.getCurrentCommand() + " ***",
					true);
			return;
		}
		commandTracker.startCommand(CommandTracker.Command.FIND_CAPK_LOCATION);
		findCAPKLocationInternal(hashtable);
	}
	
	/**
	 * Has no busy check or startCommand of its own. Callers must start the command in
	 * commandTracker first.
	 */
	public void findCAPKLocationInternal(Hashtable<String, String> hashtable) {
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.findCAPKLocation(hashtable);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.findCAPKLocation(hashtable);
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		String rid = hashtable.get("rid");
		String index = hashtable.get("index");
		// Both "rid" and "index" are required; if either key is missing the result is
		// INPUT_INVALID.
		if (rid != null && index != null) {
			if (!DeviceUtils.isValidCapkData(hashtable)) {
				onError(Error.INPUT_INVALID, "Invalid input");
				return;
			}
			String prefix = "";
			String suffix = "";
			String paddedIndex = index;
			if (paddedIndex.length() % 2 != 0) {
				paddedIndex = "0" + paddedIndex;
			}
			// Index TLV (9F22) comes before RID TLV (DF824B) in this request.
			String indexTlv = prefix + "9F22" + TlvUtils.encodeLength(paddedIndex.length() / 2) + paddedIndex;
			String paddedRid = rid;
			if (paddedRid.length() % 2 != 0) {
				paddedRid = "0" + paddedRid;
			}
			String tlv = indexTlv + "DF824B" + TlvUtils.encodeLength(paddedRid.length() / 2) + paddedRid;
			if (!DeviceUtils.isValidHexString(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(commandPrefix);
			stream.write(HexUtils.hexToBytes(tlv), 0, tlv.length() / 2);
			responseParser.reset();
			if (!sendPacket(new CommandPacket((byte) 102, stream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
			return;
		}
		onError(Error.INPUT_INVALID, "");
	}
	
	/**
	 * Sends the same location request as findCAPKLocation. Only the command recorded in
	 * commandTracker tells the two apart.
	 */
	public void removeCAPK(Hashtable<String, String> hashtable) {
		DebugLog.log("[BBDeviceController] [removeCAPK] data : " + hashtable);
		if (commandTracker.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandTracker.getCurrentCommand() + " ***",
					true);
			return;
		}
		commandTracker.startCommand(CommandTracker.Command.REMOVE_CAPK);
		findCAPKLocationInternal(hashtable);
	}
	
	public void updateCAPK(CAPK capk) {
		DebugLog.log("[BBDeviceController] [updateCAPK] CAPK : " + DeviceUtils.describeCapk(capk));
		if (commandTracker.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandTracker.getCurrentCommand() + " ***",
					true);
			return;
		}
		commandTracker.startCommand(CommandTracker.Command.UPDATE_CAPK);
		updateCAPKInternal(capk);
	}
	
	/**
	 * Has no busy check or startCommand of its own. Callers must start UPDATE_CAPK first.
	 */
	public void updateCAPKInternal(CAPK capk) {
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.updateCAPK(AudioParameterMapper.toAudioCapk(capk));
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.updateCAPK(DeviceUtils.toDeviceCapk(capk));
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		if (!DeviceUtils.isValidCapk(capk)) {
			onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
			return;
		}
		// The given checksum must equal the one computed from the CAPK fields, ignoring case, or
		// nothing is sent.
		if (!DeviceUtils.calculateCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
			onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
			return;
		}
		// Field order is location, RID, index, exponent, size, modulus, checksum. Each field is
		// padded to whole bytes the same way as elsewhere.
		String prefix = "";
		String suffix = "";
		String location = capk.location;
		if (location.length() % 2 != 0) {
			location = "0" + location;
		}
		String locationTlv = prefix + "DF824A" + TlvUtils.encodeLength(location.length() / 2) + location;
		String rid = capk.rid;
		if (rid.length() % 2 != 0) {
			rid = "0" + rid;
		}
		String ridTlv = locationTlv + "DF824B" + TlvUtils.encodeLength(rid.length() / 2) + rid;
		String index = capk.index;
		if (index.length() % 2 != 0) {
			index = "0" + index;
		}
		String indexTlv = ridTlv + "9F22" + TlvUtils.encodeLength(index.length() / 2) + index;
		String exponent = capk.exponent;
		if (exponent.length() % 2 != 0) {
			exponent = "0" + exponent;
		}
		String exponentTlv = indexTlv + "DF824D" + TlvUtils.encodeLength(exponent.length() / 2) + exponent;
		String size = capk.size;
		if (size.length() % 2 != 0) {
			size = "0" + size;
		}
		String sizeTlv = exponentTlv + "DF8250" + TlvUtils.encodeLength(size.length() / 2) + size;
		String modulus = capk.modulus;
		if (modulus.length() % 2 != 0) {
			modulus = "0" + modulus;
		}
		String modulusTlv = sizeTlv + "DF824E" + TlvUtils.encodeLength(modulus.length() / 2) + modulus;
		String checksum = capk.checksum;
		if (checksum.length() % 2 != 0) {
			checksum = "0" + checksum;
		}
		String tlv = modulusTlv + "DF824F" + TlvUtils.encodeLength(checksum.length() / 2) + checksum;
		if (!DeviceUtils.isValidHexString(tlv)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		// The CAPK is sent in chunks. sendOffset has to restart at 0 before the first chunk,
		// because it is shared with sendData.
		capkData = HexUtils.hexToBytes(tlv);
		sendOffset = 0;
		sendCapkDataChunk();
	}
	
	public void getEmvReportList() {
		DebugLog.log("[BBDeviceController] [getEmvReportList]");
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.getEmvReportList();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.getEmvReportList();
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		responseParser.reset();
		if (!sendPacket(new CommandPacket((byte) 106, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * applicationIndex is wrapped in a DF24 TLV after padding to whole bytes.
	 */
	public void getEmvReport(String applicationIndex) {
		DebugLog.log("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.getEmvReport(applicationIndex);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.getEmvReport(applicationIndex);
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		String paddedIndex = applicationIndex;
		if (paddedIndex.length() % 2 != 0) {
			paddedIndex = "0" + paddedIndex;
		}
		String tlv = "DF24" + TlvUtils.encodeLength(paddedIndex.length() / 2) + paddedIndex;
		if (!DeviceUtils.isValidHexString(tlv)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(commandPrefix);
		stream.write(HexUtils.hexToBytes(tlv), 0, tlv.length() / 2);
		responseParser.reset();
		if (!sendPacket(new CommandPacket((byte) 108, stream.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * Has no local packet path. Without audio or Bluetooth the result is CMD_NOT_AVAILABLE.
	 */
	public void encryptPin(Hashtable<String, Object> hashtable) {
		DebugLog.log("[BBDeviceController] [encryptPin] data keys : " + (hashtable == null ? null : hashtable.keySet()));
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			audioDriver.encryptPin(hashtable);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.encryptPin(hashtable);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * The caller's table is changed in place. Enum values are replaced by the mapped values of the
	 * channel in use.
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> hashtable) {
		DebugLog.log("[BBDeviceController] [encryptDataWithSettings] data keys : " + (hashtable == null ? null : hashtable.keySet()));
		if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
			try {
				if (hashtable.containsKey("encryptionMethod")) {
					hashtable.put("encryptionMethod", AudioParameterMapper.map((EncryptionMethod) hashtable.get("encryptionMethod")));
				}
				if (hashtable.containsKey("encryptionKeySource")) {
					hashtable.put("encryptionKeySource",
							AudioParameterMapper.map((EncryptionKeySource) hashtable.get("encryptionKeySource")));
				}
				if (hashtable.containsKey("encryptionPaddingMethod")) {
					hashtable.put("encryptionPaddingMethod",
							AudioParameterMapper.map((EncryptionPaddingMethod) hashtable.get("encryptionPaddingMethod")));
				}
				if (hashtable.containsKey("keyUsage")) {
					hashtable.put("keyUsage", AudioParameterMapper.map((EncryptionKeyUsage) hashtable.get("keyUsage")));
				}
				audioDriver.encryptDataWithSettings(hashtable);
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
			}
			return;
		}
		if (bluetoothConnected) {
			try {
				if (hashtable.containsKey("encryptionMethod")) {
					hashtable.put("encryptionMethod", DeviceUtils.mapParameter((EncryptionMethod) hashtable.get("encryptionMethod")));
				}
				if (hashtable.containsKey("encryptionKeySource")) {
					hashtable.put("encryptionKeySource",
							DeviceUtils.mapParameter((EncryptionKeySource) hashtable.get("encryptionKeySource")));
				}
				if (hashtable.containsKey("encryptionPaddingMethod")) {
					hashtable.put("encryptionPaddingMethod",
							DeviceUtils.mapParameter((EncryptionPaddingMethod) hashtable.get("encryptionPaddingMethod")));
				}
				if (hashtable.containsKey("keyUsage")) {
					hashtable.put("keyUsage", DeviceUtils.mapParameter((EncryptionKeyUsage) hashtable.get("keyUsage")));
				}
				deviceConnection.encryptDataWithSettings(hashtable);
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
			}
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		responseParser.reset();
		if (!hashtable.containsKey("data")) {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		String data;
		try {
			data = (String) hashtable.get("data");
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		// data must be a whole number of 8-byte blocks, written as 16 hex characters each. For
		// example, 32 characters give 16 bytes.
		if (data.length() % 16 != 0) {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		if (!DeviceUtils.isValidHexString(data)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		// Sent in chunks starting at offset 0. sendOffset is shared with capkData, so it is reset
		// here.
		sendData = HexUtils.hexToBytes(data);
		sendOffset = 0;
		sendEncryptionDataChunk();
	}
}
