/*
 * Connects an Android app to a card reader over the audio jack, Bluetooth classic, Bluetooth low
 * energy, serial or USB, and turns app requests into reader commands. Connection state, the
 * drivers, the listener and the single controller returned by getInstance all live in static
 * fields, so every caller shares them. Each public request goes to audioDriver when the mode is
 * AUDIO, to deviceConnection once startConnection has set bluetoothConnected, and otherwise is
 * checked and framed here as a Command that sendCommand passes to audioLink or bluetoothLink.
 * Device events come back through the protected on and notify methods, which mostly reset
 * commandManager and post the listener call to the main thread through handler. A link can start
 * only while the mode is ConnectionModeInternal.NONE, and the disconnect callbacks and the audio,
 * serial and Bluetooth stop methods set it back to NONE.
 */
package com.bbpos.bbdevice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.bbpos.audio.AudioChannel;
import com.bbpos.audio.AudioLogger;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.devicecore.BarcodeReader;
import com.bbpos.driver.BluetoothDriver;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * This class defines the services available through the BbDeviceController,
 * which allows to communicate with a mobile device.
 * <p>
 * This class handles the control and data flows for EMV, magnetic stripe, BLE,
 * audio/headphone/serial communication.
 * <p>
 * The responses are handed to the listener on the UI thread.
 * <p>
 * Bridges device events to the shared listener. Most events first reset the command tracker, then
 * post the listener call to the Android main thread.
 * <p>
 * Entry point for the card reader. Connection state, drivers and the listener are static, so every
 * instance shares them. Events from the drivers come in through the protected callback methods
 * below and reach the listener on the main thread.
 * <p>
 * Each public call takes one of three paths: it delegates to audioDriver when getInternalConnectionMode()
 * reports AUDIO, delegates to deviceConnection when bluetoothConnected is set, and otherwise
 * validates input and builds raw Command frames here. Transaction state is static and shared by
 * all instances; only checkCardMode is per instance.
 * <p>
 * Each public call is routed in a fixed order: the audio driver when getInternalConnectionMode() reports
 * AUDIO, then the bluetooth driver when bluetoothConnected is set, and only then the command path
 * through sendCommand.
 * <p>
 * Each public call is routed three ways. In audio mode it goes to audioDriver, with a Bluetooth
 * link to deviceConnection, and otherwise a raw command is built here or CMD_NOT_AVAILABLE is
 * reported.
 * <p>
 * Controller for BBPOS devices. Commands are passed to the audio driver or to the device connection,
 * or are built here and sent to the device as packets.
 * <p>
* This class is the platform to manage the connection between the device and Android device.
 * <p>
 * All connection state is held in static fields, so every instance shares one connection.
 * connectionMode decides which calls are allowed: only NONE lets a new link start, and each
 * disconnect path sets it back to NONE.
 */
public class BBDeviceController {
	/**
	 * This is created at class load and bound to the main looper, so anything posted through it
	 * runs on the UI thread.
	 * This Handler is bound to the main looper, so posted work runs on the UI thread whichever
	 * thread posts it.
	 * Bound to the main looper, so every listener callback runs on the UI thread in the order it
	 * was posted.
	 * Bound to the main looper, so every listener callback runs on the UI thread, after the
	 * posting thread has moved on.
     * Bound to the main looper, so every listener callback posted below runs on the UI thread.
     * Callbacks run in the order they were posted.
	 * Created at class load and bound to the main looper. Anything posted here runs on the UI
	 * thread, so a sleep inside a posted Runnable blocks the UI for that long.
	 */
	private static Handler handler																	= new Handler(Looper.getMainLooper());

    /**
     * This is compared with AUDIO on the local path, to decide whether to check the headset
     * first.
   * Every connect, attach and disconnect entry point checks this first.
   */
	private static ConnectionModeInternal connectionMode;
	/**
	 * Only the USB path moves this state. startUsb sets CONNECTING and onUsbConnected sets
	 * CONNECTED. onUsbDisconnected and the start-failure errors in dispatchError set IDLE. stopUsb
	 * refuses to run while the state is CONNECTING, so a USB link that is still coming up cannot
	 * be stopped halfway.
	 */
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static int retryCount = 0;
	/**
	 * Cleared by sendCommand each time a full Command is sent. While it is true, handleResponse
	 * and handleCommandReply return at once, so acknowledgements, status frames and replies are
	 * all dropped.
	 */
	private static boolean commandPending = false;
	/**
	 * The link that sendCommand uses when connectionMode is AUDIO. handleResponse and
	 * handleCommandReply report acknowledgements, status frames and reply arrivals to it. The
	 * constructor creates it with the context it was given.
	 */
	private static BluetoothLinkHelper audioLink = null;
	/** 
	 * connection = audio headset 
	 */
	protected static AudioChannel audioDriver = null;
	/**
	 * Callback object handed to AudioChannel.create. releaseBBDeviceController sets it to null,
	 * and getInstance or startAudio build a new one before they create audioDriver again, because
	 * the driver needs it at creation.
	 */
	static AudioListener audioCallback = null;
	/**
	 * Callback handed to the BarcodeReader that the constructor builds. It is made once and,
	 * unlike audioCallback, releaseBBDeviceController does not clear it.
	 */
	static BluetoothCallback bluetoothCallback = null;

	/**
	 * Per-instance value that startConnection passes to setAudioFlag on the driver it builds for
	 * the AUDIO mode. No method in this class assigns it, so it stays at its initial false.
	 */
	private boolean audioFlag = false;
	/**
	 * Set at construction to whether the OTA controller class can be loaded by name. Every forward
	 * to the OTA controller, whether from the disconnect callbacks, dispatchError or
	 * onSessionError, is gated on this flag.
	 */
	protected static boolean otaInProgress = false;

	/**
	 * Amount string last accepted by the local setAmount path. A zero value is stored as "0".
	 * sendTransaction reads it to build the payload and resetTransactionData puts it back to "0".
	 */
	private static String amount = "0";

	/**
	 * Cashback string stored next to amount by setAmount and encoded by sendTransaction in the
	 * same 12-digit form, so a plain "0" becomes six zero bytes in the payload.
	 */
	private static String cashbackAmount = "0";

	/**
	 * Set to true only when the listener is asked for the amount. The preset-type path leaves it
	 * unchanged.
     * Read by the local setAmount path and reset by cancelSetAmount. The defaults are "0"
     * amounts, an empty currency code and a null type.
     */
	private static boolean amountSet = false;

	/**
	 * This starts at -1 rather than 0.
	 * Stays -1 until the first application list is received. After that it holds the size of the
	 * most recent list.
	 * Starts at -1, so selectApplication rejects every index until this count is set to a positive
	 * value.
	 */
	private static int applicationCount = -1;

	/**
	 * Currency code stored by the local setAmount path after zero padding to four digits.
	 * sendTransaction checks it is hex and turns it into two bytes, and it is also the key for
	 * currencyExponents.
	 */
	private static String currencyCode = "";

	/**
	 * Type chosen by the local setAmount path. sendTransaction picks the trailing type byte from
	 * it. If it is null, none of the type branches match, so no amount, currency or type bytes are
	 * written at all.
	 */
	private static TransactionType transactionType = null;

	/**
	 * Holds the vendor token that initSession stores on the local path. isSessionInitialized
	 * treats any non-empty value as an open session, and clearExtraData and resetSession empty it.
	 */
	private String extraInfo = "";

	/**
	 * Hex text that setExtraHexData also converts into Command.extraData. The connect and
	 * disconnect callbacks call clearExtraData, which empties this and turns the extra data off
	 * again.
	 */
	private String extraHexData = "";
	private static final String TAG = BBDeviceController.class.getName();

	/**
	 * Characters stored by setAmount. sendTransaction appends them only when
	 * currencyCharactersEnabled is also true and this array is non-null.
	 */
	private static CurrencyCharacter[] currencyCharacters = null;

	/** Track the commands to/from the device. */
	private CommandTracker commandManager = null;

	/**
	 * Mode set by the last local checkCard call. It is SWIPE_OR_INSERT, SWIPE or INSERT, and it
	 * stays null for any other requested mode, because the switch there has no case for those
	 * values.
	 */
	protected CheckCardMode checkCardMode = null;

	protected static int pendingCommandId = -1;

	protected static int pendingResponseId = -1;

	private static byte[] lastResponse;

	private static int responseLength = 0;

	private static byte[] sessionData;

	/**
	 * Set to true after injectSessionKey queues either of its two key commands successfully.
	 */
	private static boolean autoConfig = false;

	protected static boolean commandInProgress = false;

	protected static boolean sessionActive = false;

	/***********************************/ // OTHER CONSTANTS //
	/***********************************/
	protected static final byte[] HEADER_BYTES       = {(byte) 0xCC, (byte) 0x6D, (byte) 0x61, (byte) 0x1D};
	protected static byte[] LOOKUP_BYTES    = {0x43, 0x42, 0x2F, 0x4E, 0x6F, 0x50, 0x61};
	        /**
	         * Gate read by sendTransaction before it appends the currency exponent, the character
	         * count and the character bytes.
	         */
	        protected static boolean currencyCharactersEnabled = false;

	// first byte of the payloads of the card data, terminal setting, CAPK and EMV report requests
    /**
     * This is the first payload byte of commands 0x7c, 0x7a, 0xfa, 0x70, 0x72 and 0x74.
	 * This byte is always the first byte of the startEmv payload on the command path.
     * Always the first byte of the 0x5C and 0x46 payloads built here.
	 * First byte of every wired command payload that is built in this class except sendApdu.
   * This is the first byte of the payloads internalFunction3 and internalFunction4 frame.
   */
	protected static byte commandPrefix;
	/**
	 * Cleared whenever a Command is sent and at the start of every handleResponse call, then set
	 * only when the status byte is 0xf0 or 0xf2.
	 */
	protected static boolean ackReceived = false;
	/**
	 * Chosen by the static initializer from Build.MODEL as 2000, 4000 or 7350, and then used there
	 * to pick commandPrefix.
	 */
	protected static int bufferSize;

    // key : currency code
    // value: exponent
	/**
	 * This is filled only in the static initializer, so it is complete before any instance exists.
	 * The field is final but the table itself can still be changed.
     * Keys are four-digit zero-padded currency codes, matching the padding done in
     * enableInputAmount.
     */
	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();

	/***************************************/ // LIBRARY INITIALIZATION //
	/***************************************/
	static {

		// Three lists of Build.MODEL values are checked once, at class load. The first list only
		// shifts the prefix value; the second and third choose bufferSize. A model may appear on
		// more than one list, and the combination decides the result below.
		boolean fixDroid = false;
		if (Build.MODEL.equalsIgnoreCase("mb860") ||
		        Build.MODEL.equalsIgnoreCase("droid2") ||
		        Build.MODEL.equalsIgnoreCase("LG-P920") ||
		        Build.MODEL.equalsIgnoreCase("DROIDX") ||
		        Build.MODEL.equalsIgnoreCase("MB525") ||
		        Build.MODEL.equalsIgnoreCase("ME722") ||
		        Build.MODEL.equalsIgnoreCase("MT870") ||
		        Build.MODEL.equalsIgnoreCase("XT800") ||
		        Build.MODEL.equalsIgnoreCase("XT882") ||
		        Build.MODEL.equalsIgnoreCase("ME600") ||
		        Build.MODEL.equalsIgnoreCase("HTC T528w") ||
		        Build.MODEL.equalsIgnoreCase("milestone") ||
		        Build.MODEL.equalsIgnoreCase("MB855") ||
		        Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
		        Build.MODEL.equalsIgnoreCase("MT680") ||
		        Build.MODEL.equalsIgnoreCase("GT-P3110") ||
		        Build.MODEL.equalsIgnoreCase("XT702") ||
		        Build.MODEL.equalsIgnoreCase("ST25i") ||
		        Build.MODEL.equalsIgnoreCase("Q10") ||
		        Build.MODEL.equalsIgnoreCase("ME525+") ||
		        Build.MODEL.equalsIgnoreCase("MB612") ||
		        Build.MODEL.equalsIgnoreCase("XT1058") ||
		        Build.MODEL.equalsIgnoreCase("DROID Pro") ||
		        Build.MODEL.equalsIgnoreCase("DROID X2") ||
		        Build.MODEL.equalsIgnoreCase("Motorola Electrify") ||
		        Build.MODEL.equalsIgnoreCase("MT620"))
		{
			fixDroid = true;
		}

		// The second list wins over the third, because droid4fix is tested first when bufferSize
		// is chosen. A model on both would get 2000.
		boolean droid4fix = false;
		if (Build.MODEL.equalsIgnoreCase("L39H") ||
		        Build.MODEL.equalsIgnoreCase("C6902") ||
		        Build.MODEL.equalsIgnoreCase("C6903") ||
		        Build.MODEL.equalsIgnoreCase("C6906") ||
		        Build.MODEL.equalsIgnoreCase("GT-I8268") ||
		        Build.MODEL.equalsIgnoreCase("vivo S3") ||
		        Build.MODEL.equalsIgnoreCase("G17") ||
		        Build.MODEL.equalsIgnoreCase("GHONG W100") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
		        Build.MODEL.equalsIgnoreCase("XT390") ||
		        Build.MODEL.equalsIgnoreCase("VS930 4G") ||
		        Build.MODEL.equalsIgnoreCase("GT-S6102") ||
		        Build.MODEL.equalsIgnoreCase("SCH-R680") ||
		        Build.MODEL.equalsIgnoreCase("MT620") ||
		        Build.MODEL.equalsIgnoreCase("Huawei-M835") ||
		        Build.MODEL.equalsIgnoreCase("VS840 4G") ||
		        Build.MODEL.equalsIgnoreCase("LG-LS840") ||
		        Build.MODEL.equalsIgnoreCase("LG-P999") ||
		        Build.MODEL.equalsIgnoreCase("SCH-I200") ||
		        Build.MODEL.equalsIgnoreCase("SGH-T769") ||
		        Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
		        Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
		        Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
		        Build.MODEL.equalsIgnoreCase("IM-A850K")
		   ) {
			droid4fix = true;
		}

		// Most entries match the exact model name, ignoring case. The last group upper-cases the
		// model and looks for the code anywhere in it, so longer model names that contain one of
		// those codes also match.
		boolean droid7fix = false;
		if (Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo A789") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo A798T") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo S720") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
		        Build.MODEL.equalsIgnoreCase("Nexus One") ||
		        Build.MODEL.equalsIgnoreCase("HTC One X") ||
		        Build.MODEL.equalsIgnoreCase("HTC X920e") ||
		        Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
		        Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
		        Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
		        Build.MODEL.equalsIgnoreCase("HUAWEI T8951") ||
		        Build.MODEL.equalsIgnoreCase("R801") ||
		        Build.MODEL.equalsIgnoreCase("XT800") ||
		        Build.MODEL.equalsIgnoreCase("MI 1SC") ||
		        Build.MODEL.equalsIgnoreCase("MI-One Plus") ||
		        Build.MODEL.equalsIgnoreCase("MI 2") ||
		        Build.MODEL.equalsIgnoreCase("MI 2S") ||
		        Build.MODEL.equalsIgnoreCase("LG-LS970") ||
		        Build.MODEL.equalsIgnoreCase("LG-E975") ||
		        Build.MODEL.equalsIgnoreCase("ST25i") ||
		        Build.MODEL.equalsIgnoreCase("LT22i") ||
		        Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
				Build.MODEL.equalsIgnoreCase("U705T")||
				Build.MODEL.equalsIgnoreCase("HTC One X+")||
				Build.MODEL.equalsIgnoreCase("C771")||
				Build.MODEL.equalsIgnoreCase("ADR6400L")||
				Build.MODEL.equalsIgnoreCase("VS920 4G") ||
		        Build.MODEL.equalsIgnoreCase("LG-E739") ||
		        Build.MODEL.equalsIgnoreCase("LG-MS840") ||
		        Build.MODEL.equalsIgnoreCase("7260A") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo P700i") ||
		        Build.MODEL.equalsIgnoreCase("R811") ||
		        Build.MODEL.equalsIgnoreCase("GT-I9082i") ||
		        Build.MODEL.equalsIgnoreCase("R821T") ||
		        Build.MODEL.equalsIgnoreCase("2013022") ||
		        Build.MODEL.equalsIgnoreCase("Lenovo A750") ||
		        Build.MODEL.equalsIgnoreCase("H30-T00") ||
		        Build.MODEL.equalsIgnoreCase("HTC S720t") ||
		        Build.MODEL.equalsIgnoreCase("GT-I9082") ||
		        Build.MODEL.equalsIgnoreCase("S36h") ||
		        Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") ||
		        Build.MODEL.equalsIgnoreCase("SM-N9009") ||
		        Build.MODEL.equalsIgnoreCase("SM-N9005") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") ||
		        Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
			droid7fix = true;
		}


		// Worked example: a model only on the second list gets 2000, a model only on the third
		// gets 4000, and a model on none of the lists keeps 7350.
		if (droid4fix) {
			bufferSize = 2000;
		}
		else if (droid7fix) {
			bufferSize = 4000;
		}
		else {
			bufferSize = 7350;
		}

		// Without fixDroid the prefixes are 2, 0 and 16 for buffer sizes 2000, 4000 and 7350. With
		// fixDroid each is one higher: 3, 1 and 17. A model on both the first and third lists
		// therefore ends with bufferSize 4000 and commandPrefix 1.
		if (fixDroid) {
			if (bufferSize == 2000) {
				commandPrefix = 3;
			}
			else if (bufferSize == 4000) {
				commandPrefix = 1;
			}
			else {
				commandPrefix = 17;
			}
		}
		else {
			if (bufferSize == 2000) {
				commandPrefix = 2;
			}
			else if (bufferSize == 4000) {
				commandPrefix = 0;
			}
			else {
				commandPrefix = 16;
			}
		}

		// Keys are ISO 4217 numeric currency codes left-padded to four digits. Values are the
		// number of minor-unit digits: 0 for the first group, 2 for the large middle group and 3
		// for the last seven entries. setAmount and enableInputAmount reject a code that is
		// missing here, while sendTransaction falls back to two decimals for it.
		currencyExponents.put("0108", 0);
		currencyExponents.put("0152", 0);
		currencyExponents.put("0174", 0);
		currencyExponents.put("0218", 0);
		currencyExponents.put("0262", 0);
		currencyExponents.put("0324", 0);
		currencyExponents.put("0352", 0);
		currencyExponents.put("0392", 0);
		currencyExponents.put("0410", 0);
		currencyExponents.put("0548", 0);
		currencyExponents.put("0600", 0);
		currencyExponents.put("0646", 0);
		currencyExponents.put("0704", 0);
		currencyExponents.put("0800", 0);
		currencyExponents.put("0940", 0);
		currencyExponents.put("0950", 0);
		currencyExponents.put("0952", 0);
		currencyExponents.put("0953", 0);
		currencyExponents.put("0974", 0);
		currencyExponents.put("0990", 0);
		currencyExponents.put("0008", 2);
		currencyExponents.put("0012", 2);
		currencyExponents.put("0032", 2);
		currencyExponents.put("0036", 2);
		currencyExponents.put("0044", 2);
		currencyExponents.put("0050", 2);
		currencyExponents.put("0051", 2);
		currencyExponents.put("0052", 2);
		currencyExponents.put("0060", 2);
		currencyExponents.put("0064", 2);
		currencyExponents.put("0068", 2);
		currencyExponents.put("0072", 2);
		currencyExponents.put("0084", 2);
		currencyExponents.put("0090", 2);
		currencyExponents.put("0096", 2);
		currencyExponents.put("0104", 2);
		currencyExponents.put("0116", 2);
		currencyExponents.put("0124", 2);
		currencyExponents.put("0132", 2);
		currencyExponents.put("0136", 2);
		currencyExponents.put("0144", 2);
		currencyExponents.put("0156", 2);
		currencyExponents.put("0170", 2);
		currencyExponents.put("0188", 2);
		currencyExponents.put("0191", 2);
		currencyExponents.put("0192", 2);
		currencyExponents.put("0203", 2);
		currencyExponents.put("0208", 2);
		currencyExponents.put("0214", 2);
		currencyExponents.put("0222", 2);
		currencyExponents.put("0230", 2);
		currencyExponents.put("0232", 2);
		currencyExponents.put("0238", 2);
		currencyExponents.put("0242", 2);
		currencyExponents.put("0270", 2);
		currencyExponents.put("0292", 2);
		currencyExponents.put("0320", 2);
		currencyExponents.put("0328", 2);
		currencyExponents.put("0332", 2);
		currencyExponents.put("0340", 2);
		currencyExponents.put("0344", 2);
		currencyExponents.put("0348", 2);
		currencyExponents.put("0356", 2);
		currencyExponents.put("0360", 2);
		currencyExponents.put("0364", 2);
		currencyExponents.put("0376", 2);
		currencyExponents.put("0388", 2);
		currencyExponents.put("0398", 2);
		currencyExponents.put("0404", 2);
		currencyExponents.put("0408", 2);
		currencyExponents.put("0417", 2);
		currencyExponents.put("0418", 2);
		currencyExponents.put("0422", 2);
		currencyExponents.put("0426", 2);
		currencyExponents.put("0428", 2);
		currencyExponents.put("0430", 2);
		currencyExponents.put("0440", 2);
		currencyExponents.put("0446", 2);
		currencyExponents.put("0454", 2);
		currencyExponents.put("0458", 2);
		currencyExponents.put("0462", 2);
		currencyExponents.put("0478", 2);
		currencyExponents.put("0480", 2);
		currencyExponents.put("0484", 2);
		currencyExponents.put("0496", 2);
		currencyExponents.put("0498", 2);
		currencyExponents.put("0504", 2);
		currencyExponents.put("0516", 2);
		currencyExponents.put("0524", 2);
		currencyExponents.put("0532", 2);
		currencyExponents.put("0533", 2);
		currencyExponents.put("0554", 2);
		currencyExponents.put("0558", 2);
		currencyExponents.put("0566", 2);
		currencyExponents.put("0578", 2);
		currencyExponents.put("0586", 2);
		currencyExponents.put("0590", 2);
		currencyExponents.put("0598", 2);
		currencyExponents.put("0604", 2);
		currencyExponents.put("0608", 2);
		currencyExponents.put("0634", 2);
		currencyExponents.put("0643", 2);
		currencyExponents.put("0654", 2);
		currencyExponents.put("0678", 2);
		currencyExponents.put("0682", 2);
		currencyExponents.put("0690", 2);
		currencyExponents.put("0694", 2);
		currencyExponents.put("0702", 2);
		currencyExponents.put("0706", 2);
		currencyExponents.put("0710", 2);
		currencyExponents.put("0728", 2);
		currencyExponents.put("0748", 2);
		currencyExponents.put("0752", 2);
		currencyExponents.put("0756", 2);
		currencyExponents.put("0760", 2);
		currencyExponents.put("0764", 2);
		currencyExponents.put("0776", 2);
		currencyExponents.put("0780", 2);
		currencyExponents.put("0784", 2);
		currencyExponents.put("0807", 2);
		currencyExponents.put("0818", 2);
		currencyExponents.put("0826", 2);
		currencyExponents.put("0834", 2);
		currencyExponents.put("0840", 2);
		currencyExponents.put("0858", 2);
		currencyExponents.put("0860", 2);
		currencyExponents.put("0882", 2);
		currencyExponents.put("0886", 2);
		currencyExponents.put("0901", 2);
		currencyExponents.put("0931", 2);
		currencyExponents.put("0932", 2);
		currencyExponents.put("0934", 2);
		currencyExponents.put("0936", 2);
		currencyExponents.put("0937", 2);
		currencyExponents.put("0938", 2);
		currencyExponents.put("0941", 2);
		currencyExponents.put("0943", 2);
		currencyExponents.put("0944", 2);
		currencyExponents.put("0946", 2);
		currencyExponents.put("0947", 2);
		currencyExponents.put("0948", 2);
		currencyExponents.put("0949", 2);
		currencyExponents.put("0951", 2);
		currencyExponents.put("0967", 2);
		currencyExponents.put("0968", 2);
		currencyExponents.put("0969", 2);
		currencyExponents.put("0970", 2);
		currencyExponents.put("0971", 2);
		currencyExponents.put("0972", 2);
		currencyExponents.put("0973", 2);
		currencyExponents.put("0975", 2);
		currencyExponents.put("0976", 2);
		currencyExponents.put("0977", 2);
		currencyExponents.put("0978", 2);
		currencyExponents.put("0979", 2);
		currencyExponents.put("0980", 2);
		currencyExponents.put("0981", 2);
		currencyExponents.put("0984", 2);
		currencyExponents.put("0985", 2);
		currencyExponents.put("0986", 2);
		currencyExponents.put("0997", 2);
		currencyExponents.put("0998", 2);
		currencyExponents.put("0933", 2);
		currencyExponents.put("0048", 3);
		currencyExponents.put("0368", 3);
		currencyExponents.put("0400", 3);
		currencyExponents.put("0414", 3);
		currencyExponents.put("0434", 3);
		currencyExponents.put("0512", 3);
		currencyExponents.put("0788", 3);
	}

	/**
	 * Receives the volume log lines from AudioDeviceReceiver and discards them, since the body is
	 * empty.
	 */
	private void logMessage(String message) {
	}

	/**
	 * Protected, so outside callers go through getInstance, which stores the result in instance.
	 * Order matters here: the links, callbacks and drivers built below all keep a reference back
	 * to this controller, and each callback is created before the driver that takes it.
	 */
	protected BBDeviceController(Context context, BBDeviceControllerListener listener) {
		Logger.log("[BBDeviceController] [BBDeviceController]");

		// Stored in a static field. Since getInstance builds a controller only while instance is
		// null, a later getInstance call with another context does not replace this one.
		appContext = context;
		BBDeviceController.listener = listener;
		Logger.reset();
		CurrencyUtils.controller = this;

		clearExtraData();
		// commandLock is acquired before most local sends, is told about every Command by
		// sendCommand, and receives every reply from handleCommandReply.
		commandLock = new TransportManager(this);
		// bluetoothLink scans for devices, connects them and carries classic and low energy
		// traffic for sendCommand. audioLink plays the same role for the audio mode.
		bluetoothLink = new BluetoothScanner(context, this);
		audioLink = new BluetoothLinkHelper(context, this);
		// Each callback must exist before the driver that takes it. Creating it later would pass
		// null into AudioChannel.create or the BarcodeReader constructor.
		audioCallback = new AudioListener(this);
		audioDriver = AudioChannel.create(context, audioCallback);
		bluetoothCallback = new BluetoothCallback(this);
		barcodeReader = new BarcodeReader(context, bluetoothCallback);
		// Starts disconnected, so the first startAudio, startSerial, startUsb or connectBT call
		// passes its NONE check.
		setConnectionMode(ConnectionModeInternal.NONE);

		// The OTA controller class is looked up by name. If it cannot be loaded, the flag is false
		// and every OTA forward in this class is skipped.
		otaInProgress = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");

		commandManager = new CommandTracker();
		audioReceiver = new AudioDeviceReceiver();
		audioReceiver.controller = this;
		audioReceiver.logController = this;
		// The receiver is registered on the application context, so headset broadcasts keep
		// arriving for as long as the process runs. releaseBBDeviceController unregisters it
		// together with the audio driver, and getInstance or startAudio register it again when
		// they rebuild the driver.
		context.getApplicationContext().registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	/**
	 * Returns true when Class.forName finds and loads the class, and false on
	 * ClassNotFoundException. Other failures, such as an error while the class initializes, are
	 * not caught here.
	 */
	protected static boolean isClassAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Static, although it is built from the constructor's context. startConnection reads its
	 * connectCommand, connectOptions, bleConnection, bleChannel, bleOptions and input pipe to
	 * start the matching driver.
	 */
	private static BluetoothScanner bluetoothLink;

	/**
	 * Shared by every controller instance. Each posted callback dereferences it on the main
	 * thread, so it must be set before any device event arrives.
	 * Static, so all controller instances share one listener. Each posted runnable reads this
	 * field when it runs, not when it was posted, so a listener swapped in between gets the call.
	 */
	protected static BBDeviceControllerListener listener;
	private static Context appContext;

    /**
     * When true, calls not handled by audio mode go to deviceConnection instead of being encoded
     * here.
   * When this is set, commands go through deviceConnection instead of being framed here.
   */
	protected static boolean bluetoothConnected = false;
	/**
	 * Set to true by enableInputAmount and to false by disableInputAmount, both on the local path.
	 * handleResponse reads it to decide whether a reply to command 0x5c is reported as an enable
	 * result or a disable result.
	 */
	protected static boolean amountInputEnabled;

	/**
	 * TLV bytes of the CAPK that updateCAPKInternal is writing. sendUpdateChunk slices it into
	 * 240-byte chunks, using dataOffset as the chunk index.
	 */
	private static byte[] capkData;
	/**
	 * Data bytes given to encryptDataWithSettings on the local path. sendFirmwareChunk slices them
	 * into 80-byte chunks on low energy and 240-byte chunks otherwise.
	 */
	private static byte[] encryptionData;
	// offset of the next chunk of encryptionData or capkData to send
	private static int dataOffset = 0;

	/**
	 *  connection used when bluetoothConnected is set
	 */
	protected static BluetoothDriver deviceConnection = null;
	/**
	 * Set only by getInstance. startConnection and startAudio pass it to the callbacks they
	 * create, so those calls rely on getInstance having run first.
	 */
	protected static BBDeviceController instance;



	/**
	 * Builds a new BluetoothDriver for the current mode and starts it inside a task posted to the
	 * main thread. deviceConnection is set to null at once and stays null until that task runs.
	 * For classic and low energy the driver starts before bluetoothConnected is set; for serial,
	 * USB and audio the flag is set first.
	 */
	protected void startConnection() {
		deviceConnection = null;
		// Only the classic mode clears the link's connected flag here, before the posted task
		// builds and starts the driver.
		if (this.getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
			bluetoothLink.connected = false;
		}

		handler.post(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					bluetoothLink.prepareConnection();
					deviceConnection.startBluetooth2(BluetoothScanner.connectCommand, BluetoothScanner.connectOptions);
					bluetoothConnected = true;
				} else if (getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_4) {
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					// The pipe carries low energy data to the driver. If bluetoothLink has none,
					// the task returns after creating the driver but without starting it, and
					// bluetoothConnected is left as it was.
					PipedInputStream pin = bluetoothLink.openInputStream();
					if (pin == null) {
						return;
					}
					deviceConnection.startBluetooth4(bluetoothLink.bleConnection, bluetoothLink.bleChannel, pin, BluetoothScanner.bleOptions);
					bluetoothConnected = true;
				} else if (getInternalConnectionMode() == ConnectionModeInternal.SERIAL) {
					bluetoothConnected = true;
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					deviceConnection.startSerial();
				} else if (getInternalConnectionMode() == ConnectionModeInternal.USB) {
					bluetoothConnected = true;
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					deviceConnection.startUsb();
				} else if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
					bluetoothConnected = true;
					deviceConnection = new BluetoothDriver(appContext, new DriverCallback(instance));
					deviceConnection.startAudio();
					deviceConnection.setAudioFlag(audioFlag);
				}
			}
		});
	}

	/**
	 * Stops the driver with the stop call that matches its own connection type, then releases it
	 * and drops the reference. connectionMode and bluetoothConnected are not changed here.
	 */
	protected void stopConnection() {
		if (deviceConnection != null) {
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
	
	/**
	 * Empties the vendor token and the extra hex data. The connect and disconnect callbacks and
	 * resetSession call it, so neither value carries over into the next link or session.
	 */
	protected void clearExtraData() {
		this.extraInfo = "";
		clearExtraHexData();
	}

	protected String getExtraInfo() {
		return extraInfo;
	}

	protected void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * Also turns off Command.extraDataEnabled, so commands built after this carry no extra bytes.
	 */
	protected void clearExtraHexData() {
		this.extraHexData = "";
		Command.extraDataEnabled = false;
		Command.extraData = null;
	}

	protected String getExtraHexData() {
		return extraHexData;
	}

	/**
	 * The hex string is stored in extraHexData and its bytes are placed in Command.extraData.
	 * clearExtraHexData undoes both.
	 */
	protected void setExtraHexData(String extraHexData) {
		this.extraHexData = extraHexData;
		Command.extraDataEnabled = true;
		Command.extraData = CurrencyUtils.hexToBytes(this.extraHexData);
	}
	
	
	protected void setConnectionMode(ConnectionModeInternal mode) {
		connectionMode = mode;
	}

	protected void setConnectionState(ConnectionState state) {
		connectionState = state;
	}

	protected ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * Hands a packet to the link that matches connectionMode. For a full Command it first clears
	 * the pending and ack flags and registers the command with commandLock, while a plain
	 * StatusInfo frame skips that step. It returns the link's result. In NONE, SERIAL or USB mode
	 * it reports COMM_LINK_UNINITIALIZED and returns true, so callers that treat false as busy do
	 * not add a DEVICE_BUSY error on top.
	 */
	protected boolean sendCommand(CommandBase command) {
		if (command instanceof Command) {
			commandPending = false;
			ackReceived = false;
			commandLock.onCommandSent((Command) command);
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

	/**
	 * Sends a status frame for the given command id with status byte 0.
	 */
	protected void sendCommand(byte commandValue) {
		sendCommand(new StatusInfo(commandValue, (byte) 0));
	}

	/**
	 * Sends the same frame with status byte 0xf2, the value that handleResponse counts as an
	 * acknowledgement when it arrives from the device.
	 */
	protected void sendAckCommand(byte commandValue) {
		sendCommand(new StatusInfo(commandValue, (byte) 0xf2));
	}

	/**
	 * Dispatches a status frame from the device by its status byte. 0xf0 and 0xf2 acknowledge the
	 * pending command on the active link. 0xf1 rejects it, and acts only when the id matches the
	 * link's pending command. 0xf3 and 0xf7 to 0xf9 raise errors. 0xf5, 0xf6 and any unlisted
	 * status finish the command's steps. Except for the acknowledgements, 0xf4 and unmatched
	 * rejections, the frame is also handed to the link's onStatus.
	 */
	protected void handleResponse(StatusInfo statusInfo) {
		ackReceived = false;
		// While commandPending is true every frame is ignored, acknowledgements included.
		if (commandPending == true) {
			return;
		}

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
				// A rejection for any command other than the one the link is waiting on is dropped
				// without a callback and without onStatus.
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
						if (getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
							sendCommand(BluetoothScanner.connectCommand);
						} else if (getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_4) {
							sendAckCommand(BluetoothScanner.connectCommand);
						}
					} else {
						onError(Error.CMD_NOT_AVAILABLE, "");
					}
					bluetoothLink.onStatus(statusInfo);
				}
			}
		} else if (statusInfo.getStatus() == (byte) 0xf3) {
			// The timeout is reported to the listener before the link sees the frame.
			onError(Error.TIMEOUT, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.onStatus(statusInfo);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2
					|| connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothLink.onStatus(statusInfo);
			}
		} else if (statusInfo.getStatus() == (byte) 0xf4) {
			// Status 0xf4 is ignored: there is no callback and the link is not told.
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
			// Besides finishing the command like a normal reply, status 0xf5 always raises
			// onBatteryLow(LOW). Status 0xf6 below only raises CRITICALLY_LOW and finishes
			// nothing.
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
			// Both 0xf8 and 0xf9 are reported as SessionError.INVALID_SESSION.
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
				// This drives a multi-chunk CAPK upload: each successful reply to 0x68 calls
				// sendUpdateChunk, which sends the slice at the current dataOffset until the data
				// runs out.
				sendUpdateChunk();
			}
		}
	}

	/**
	 * Puts the stored amount fields back to their defaults. currencyCharacters and amountSet are
	 * not changed here.
	 */
	protected void resetTransactionData() {
		amount = "0";
		cashbackAmount = "0";
		transactionType = null;
		currencyCode = "";
	}

	/**
	 * Encodes the stored amount fields into the payload of command 0x04 and then clears them. Each
	 * amount becomes 12 decimal digits that hexToBytes packs two per byte, giving 6 bytes. The
	 * currency code adds 2 bytes and the type one trailing byte, so a typical payload is 15 bytes
	 * before any currency characters.
	 */
	protected void sendTransaction() {

		TransactionType transactionType_ = transactionType;

		String amount_ = amount;

		String cashbackAmount_ = cashbackAmount;

		String currencyCode_ = currencyCode;

		// The decimal count comes from currencyExponents and defaults to 2 for a code the table
		// does not hold.
		int decimalLimit = 2;
		if (currencyExponents.containsKey(currencyCode_) == true) {
			decimalLimit = currencyExponents.get(currencyCode_).intValue();
		}

		// Worked example with two decimals: "12.5" splits into "12" and "5". The whole part is
		// left-padded to 10 digits, "0000000012", and the fraction right-padded to 2, "50", giving
		// "000000001250". hexToBytes turns that into 00 00 00 00 12 50. An amount with no dot gets
		// the fraction "00".
		int decimalIndex = amount_.indexOf(".");
		String amountWhole = decimalIndex != -1 ? amount_.substring(0, decimalIndex) : amount_;
		String amountDecimal = decimalIndex != -1 ? amount_.substring(decimalIndex + 1) : "";
		// The loops only add digits. setAmount's pattern keeps the whole part within 12 minus the
		// exponent digits and the fraction within the exponent, so the joined string is exactly 12
		// digits.
		int wholePadding = 12 - decimalLimit - amountWhole.length();
		while (wholePadding-- > 0) {
			amountWhole = "0" + amountWhole;
		}

		int decimalPadding = decimalLimit - amountDecimal.length();
		while (decimalPadding-- > 0) {
			amountDecimal = amountDecimal + "0";
		}

		amount_ = amountWhole + amountDecimal;
		byte[] amountData = CurrencyUtils.hexToBytes(amount_);

		// cashback amount
		decimalIndex = cashbackAmount_.indexOf(".");
		// The cashback amount is padded the same way, so "0" becomes twelve zeros and six zero
		// bytes.
		String cashbackAmountWhole = decimalIndex != -1 ? cashbackAmount_.substring(0, decimalIndex) : cashbackAmount_;
		String cashbackAmountDecimal = decimalIndex != -1 ? cashbackAmount_.substring(decimalIndex + 1) : "";
		wholePadding = 12 - decimalLimit - cashbackAmountWhole.length();
		while (wholePadding-- > 0) {
			cashbackAmountWhole = "0" + cashbackAmountWhole;
		}

		decimalPadding = decimalLimit - cashbackAmountDecimal.length();
		while (decimalPadding-- > 0) {
			cashbackAmountDecimal = cashbackAmountDecimal + "0";
		}

		cashbackAmount_ = cashbackAmountWhole + cashbackAmountDecimal;
		byte[] cashbackAmountData = CurrencyUtils.hexToBytes(cashbackAmount_);

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// The currency code is checked only here, after both amounts are encoded. An invalid code
		// ends the call before any send and leaves the stored fields and amountSet as they were.
		if (BarcodeRenderer.isHexString(currencyCode_) == false) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] currencyData = CurrencyUtils.hexToBytes(currencyCode_);
		// Every type except INQUIRY writes both amounts and the currency. INQUIRY writes two runs
		// of six zero bytes instead of the amounts. The last byte differs for each type.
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
			byte[] zeroAmountData = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			byteStream.write(zeroAmountData, 0, zeroAmountData.length);
			byteStream.write(zeroAmountData, 0, zeroAmountData.length);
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
				byte[] bytes = Constants.currencyCharacterBytes.get(currencyCharacters[i]);
				byteStream.write(bytes, 0, bytes.length);
			}
		}

		// After the send, amountSet is cleared and the fields are reset, so the next transaction
		// needs a new setAmount call.
		sendCommand(new Command((byte) 0x04, byteStream.toByteArray()));

		amountSet = false;

		resetTransactionData();
	}

	/**
	 * Sends one chunk of encryptionData as command 0x42 from a new thread. The payload is the
	 * prefix, the total chunk count, the 1-based number of this chunk and then the chunk bytes.
	 * Chunks are 80 bytes on low energy and 240 bytes on other links.
	 */
	protected void sendFirmwareChunk() {
		final int chunkSize = connectionMode == ConnectionModeInternal.BLUETOOTH_4 ? 80 : 240;
		// Worked example with 240-byte chunks and 500 bytes of data: offsets 0 and 1 give 240
		// bytes each, offset 2 gives 500 - 480 = 20, and offset 3 gives a negative size, so the
		// method returns without sending.
		int n = dataOffset * chunkSize + chunkSize > encryptionData.length ? encryptionData.length - dataOffset
				* chunkSize : chunkSize;

		if (n <= 0) {
			return;
		}

		final byte[] chunk = new byte[n];
		System.arraycopy(encryptionData, dataOffset * chunkSize, chunk, 0, n);
		final int chunkLength = n;
		// The lock is acquired on the calling thread before the worker starts, so it is already
		// held when the worker queues the command.
		commandLock.acquire();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byteStream.write(commandPrefix);
				// The total is ceil(length / chunkSize), written as a single byte: 500 bytes at
				// 240 per chunk gives 3.
				byteStream.write((int) Math.ceil((double) encryptionData.length / chunkSize));
				// dataOffset is advanced inside the worker before it is written, so chunk numbers
				// on the wire start at 1, while the slice above was cut using the old offset.
				dataOffset++;
				byteStream.write(dataOffset);
				byteStream.write(chunk, 0, chunkLength);
				if (sendCommand(new Command((byte) 0x42, byteStream.toByteArray())) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}

	/**
	 * Sends the next 240-byte slice of capkData as command 0x68, using the same layout as
	 * sendFirmwareChunk: prefix, total count, 1-based chunk number and the bytes. handleResponse
	 * calls it again after each successful reply to 0x68, so the CAPK goes out one chunk per round
	 * trip, and an empty slice ends the upload.
	 */
	protected void sendUpdateChunk() {
		int size = 240;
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
				// The Bluetooth flag is read inside the worker. When it is set, the chunk is not
				// sent and CMD_NOT_AVAILABLE is reported instead.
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
				// Unlike sendFirmwareChunk, the lock is taken on the worker thread, just before
				// the send.
				commandLock.acquire();
				if (sendCommand(new Command((byte) 0x68, byteStream.toByteArray())) == false) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}

	/**
	 * Handles a full reply frame from the device. The active link is told a reply arrived unless
	 * the reply carries a non-zero status for the command commandLock is tracking; commandLock
	 * then processes the reply in every case. Like handleResponse, it drops everything while
	 * commandPending is true.
	 */
	protected void handleCommandReply(Command command) {
		if (commandPending == true) {
			return;
		}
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
	 * Compares two byte arrays as unsigned values, byte by byte over the length of the first
	 * array, and returns 1, -1 or 0. A null first array always counts as smaller, and the second
	 * array must be at least as long as the first. Worked example: {0x03, 0x40} against the bytes
	 * of "0338", {0x03, 0x38}, returns 1 at the second byte. An empty first array returns 0, so
	 * after startUsb sets deviceStatus to an empty array the version checks pass.
	 */
	protected static int compareBytes(byte[] bytes1, byte[] bytes2) {
		int index = 0;
		if (bytes1 == null) {
			return -1;
		}
		while (index < bytes1.length) {
			if ((bytes1[index] & 0xff) > (bytes2[index] & 0xff)) {
				return 1;
			} else if ((bytes1[index] & 0xff) < (bytes2[index] & 0xff)) {
				return -1;
			}
			index++;
		}

		return 0;
	}


	/**
	 * Passes the scan results to the listener on the main thread. Unlike most callbacks it leaves
	 * commandManager alone.
	 */
	protected void notifyScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.log("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : "
				+ BarcodeRenderer.deviceListToString(foundDevices));
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	/**
	 * Set by getEmvCardNumber and cleared by getEmvCardData. onReturnEmvCardDataResult reads it to
	 * decide whether the listener gets the full TLV or only the card number taken from it.
	 */
	private static boolean cardNumberOnly = false;

	/** When set, the device info is passed to the OTA controller instead of the listener. */
	private static boolean isResetPending = false;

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
		/**Condition not satisfied*/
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

		/**
		 * onReturnCheckCardResult waits 100 ms on the main thread before delivering INSERTED_CARD
		 * or MSR; every other value is delivered without a wait.
		 */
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

	/**
	 * Reports a classic Bluetooth connection. The extra data and the command tracker are cleared
	 * first, so nothing from an earlier link carries over. connectionMode is not changed here.
	 */
	protected void notifyBtConnected(final BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);

		clearExtraData();
		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	/**
	 * Cleans up after a classic link drops. When otaInProgress is set the OTA controller is told
	 * first. Then the driver flag and mode are cleared so new connect calls are accepted, the
	 * transaction fields, extra data and tracker are reset, and the listener hears last.
	 */
	protected void notifyBtDisconnected() {
		Logger.log("[BBDeviceController] [onBTDisconnected] (2)");

		if (BBDeviceController.otaInProgress) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Any Throwable from the OTA controller is swallowed, so the listener call
						// below is posted whether or not the forward works.
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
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

	protected void notifyBtScanStopped() {
		Logger.log("[BBDeviceController] [onBTScanStopped] (2)");

		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanStopped();
			}
		});
	}

	/**
	 * A scan timeout only reaches the listener; the tracker and connection state are not touched.
	 */
	protected void notifyBtScanTimeout() {
		Logger.log("[BBDeviceController] [onBTScanTimeout] (2)");

		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanTimeout();
			}
		});

	}

	/**
	 * Low energy counterpart of notifyBtConnected. The listener gets the same onBTConnected call,
	 * so that callback alone does not tell the two link types apart.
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
	 * Mirrors notifyBtDisconnected for low energy, with its own OTA message; the listener again
	 * gets onBTDisconnected.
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
	 * Posts an empty task, which runs after every task already queued on the main thread and does
	 * nothing else.
	 */
	protected void runEmptyTask() {
		handler.post(new Runnable() {
			public void run() {

			}
		});
	}

	/**
	 * Unlike the USB connect callback, this does not change connectionState.
	 */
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

	/**
	 * Clears bluetoothConnected and the extra data but, unlike the USB and Bluetooth disconnect
	 * callbacks, leaves connectionMode and the transaction fields unchanged. stopSerial is the
	 * call that sets the mode back to NONE.
	 */
	protected void onSerialDisconnected() {
		Logger.log("[BBDeviceController] [onSerialDisconnected]");
		bluetoothConnected = false;

		clearExtraData();

		commandManager.reset();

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

	/**
	 * Only the USB path records connectionState, and CONNECTED here is what lets stopUsb go ahead.
	 */
	protected void onUsbConnected() {
		Logger.log("[BBDeviceController] [onUsbConnected]");
		setConnectionState(ConnectionState.CONNECTED);

		clearExtraData();
		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	/**
	 * Resets both state and mode so startUsb is accepted again. It does not reset the transaction
	 * fields that the Bluetooth disconnect callbacks clear.
	 */
	protected void onUsbDisconnected() {
		Logger.log("[BBDeviceController] [onUsbDisconnected]");

		bluetoothConnected = false;
		setConnectionState(ConnectionState.IDLE);
		setConnectionMode(ConnectionModeInternal.NONE);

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

	/**
	 * Form with no decoded data. It resets the tracker, and onReturnCheckCardResult then resets it
	 * a second time.
	 */
	protected void notifyCheckCardResult(final CheckCardResult cardStatus) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);

		commandManager.reset();

		onReturnCheckCardResult(cardStatus, null);
	}

	protected void onReturnCheckCardResult(final CheckCardResult cardStatus,
			final Hashtable<String, String> decodeData) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus
				+ ", decodeData : " + decodeData);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				// The sleep runs inside the posted task, so it holds up the main thread for 100 ms
				// before the listener sees an inserted or swiped card.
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

	/**
	 * Also reached from handleResponse for replies to command 0x7e: false when the device rejects
	 * the cancel, true when it completes.
	 */
	protected void onReturnCancelCheckCardResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}

	/**
	 * If the request came from internalFunction4, the table goes to the OTA controller with an
	 * added isNewProtocol entry holding bluetoothConnected as text, and the listener is not
	 * called. A failure in that forward becomes Error.UNKNOWN. Otherwise the table is posted to
	 * the listener.
	 */
	protected void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
		Logger.log("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);

		commandManager.reset();

		if (isResetPending) {
			try {
				// The OTA forward runs on the calling thread, not through handler, and it adds the
				// entry to the caller's table in place.
				deviceInfoTable.put("isNewProtocol", "" + bluetoothConnected);
				BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfoTable);
			} catch (Throwable e) {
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

	/**
	 * Only logs and resets the tracker; no listener call is posted for this event.
	 */
	protected void notifyEmvTransactionLog(final String[] transactionLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : "
				+ transactionLogs);

		commandManager.reset();
	}

	protected void notifyEmvLoadLog(final String[] loadLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);

		commandManager.reset();
	}

	/**
	 * Only the result value reaches the listener. The data table is logged here and then dropped.
	 */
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

	/**
	 * The listener call is delayed by 100 ms inside the posted task, which means on the main
	 * thread.
	 */
	protected void onReturnAmountConfirmResult(final boolean isConfirmed) {
		Logger.log("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : "
				+ isConfirmed);

		commandManager.reset();

		handler.post(new Runnable() {
			public void run() {
				try {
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

	/**
	 * Both branches reset the tracker and post to the main thread; only the payload differs. With
	 * cardNumberOnly set, the TLV is decoded and onReturnEmvCardNumber gets a cleaned masked PAN
	 * instead of the raw TLV. A failed read gives false and an empty string.
	 */
	protected void onReturnEmvCardDataResult(final boolean isSuccess, final String tlv) {
		Logger.log("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess
				+ ", tlv : " + tlv);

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
						// decodeTlv runs on the main thread inside the task. A missing maskedPAN
						// entry is reported as failure with an empty number.
						String maskedPan = decodeTlv(tlv).get("maskedPAN");
						if (maskedPan == null) {
							listener.onReturnEmvCardNumber(false, "");
						} else {
							// Padding digits become "X" and trailing ones are dropped
							String cardNumber = maskedPan.replaceAll("f", "X").replaceAll("F", "X");
							// Worked example: "1234FFFF5678FF" becomes "1234XXXX5678XX" and then
							// "1234XXXX5678". Inner X characters stay; only the trailing run is
							// removed.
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

	/**
	 * Serves two requests. For removeCAPK, an empty location means there is nothing to remove and
	 * failure is reported; otherwise a placeholder CAPK is written over that location through
	 * updateCAPKInternal and the tracker stays busy. For any other command type the location goes
	 * to the listener.
	 */
	protected void onReturnCAPKLocation(final String location) {
		/*
		 * To remove a CAPK its location is looked up first, then an empty
		 * CAPK is saved at that location.
		 */

		if (commandManager.getCommandType() == CommandTracker.CommandType.REMOVE_CAPK) {
			if (location.equalsIgnoreCase("")) {
				onReturnRemoveCAPKResult(false); // there is no CAPK
				// found
			} else {
				// we need to save an empty CAPK to remove the CAPK
				CAPK capk = new CAPK();
				// Fixed placeholder fields with a precomputed checksum. updateCAPKInternal
				// compares that checksum with calculateCapkChecksum, so changing any field here
				// also needs a matching checksum, or the removal fails with INPUT_INVALID.
				capk.location = location;
				capk.rid = "0000000000";
				capk.index = "01";
				capk.exponent = "03";
				capk.size = "0008";
				capk.modulus = "00";
				capk.checksum = "9289F9BACC19CAAEB62EBB060E2DF0BA82D2EDE2";

				// Marks the tracker as REMOVE_CAPK again, so the update result that comes back is
				// routed by onReturnUpdateCAPKResult to onReturnRemoveCAPKResult.
				commandManager.setCommandType(CommandTracker.CommandType.REMOVE_CAPK, 1); 
				updateCAPKInternal(capk);
			}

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

	/**
	 * Reached from a direct remove result, from an empty location in onReturnCAPKLocation, or from
	 * the update step of a removal through onReturnUpdateCAPKResult.
	 */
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

	/**
	 * Only logs and resets the tracker; the listener is not called.
	 */
	protected void notifyMagStripeCardNumber(final CheckCardResult checkCardResult, 
			final String cardNumber) {

		Logger.log("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : "
				+ checkCardResult + ", cardNumber : " + cardNumber);

		commandManager.reset();
	}

	/**
	 * Public, unlike its neighbours, but it follows the same pattern of log, tracker reset and
	 * post to the main thread.
	 */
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

	/**
	 * Only logs and resets the tracker; no listener method is called for this result.
	 */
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

	/**
	 * When non-null, amount requests are answered through sendTransaction instead of the
	 * listener.
	 */
	private static TransactionType presetTransactionType = null;

	public enum DisplayPromptResult {
		CANCELLED_BY_COMMAND,
		DISPLAY_END,
		CONFIRM_BUTTON_PRESSED,
		CANCEL_BUTTON_PRESSED,
		BUTTON_CONFIRMATION_TIMEOUT
	}

	public enum AccountSelectionResult {
		SUCCESS,
		CANCEL,
		TIMEOUT,
		INVALID_SELECTION
	}

	public enum ContactlessStatusTone {
		SUCCESS,
		ALERT
	}

	public enum ContactlessStatus {
		NOT_READY,
		IDLE,
		READY_TO_READ,
		PROCESSING,
		CARD_READ_SUCCESS,
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED
	}

	public enum PinEntrySource {
		PHONE,
		KEYPAD
	}

	/** The type of connection ACTIVE with the BBDevice. */
	/**
	 * Enumeration of connection mode of the card reader.
	 * Keeps Bluetooth 2 and Bluetooth 4 apart for internal routing. The public ConnectionMode
	 * merges them.
	 * Has separate BLUETOOTH_2 and BLUETOOTH_4 values where the public ConnectionMode has a single
	 * BLUETOOTH.
	 */
	protected enum ConnectionModeInternal {
		/**
		 * NONE is the only mode in which the connect and start methods accept a call; all other
		 * values make them report INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.
		 */
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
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
		INVALID_VALUE
	}

	/**
	 * Defines the status of the battery.
	 */
	public enum BatteryStatus {
		/**
		 * handleResponse raises LOW for status 0xf5 and CRITICALLY_LOW for status 0xf6.
		 */
		LOW,
		CRITICALLY_LOW
	}

    /**
     * Possible values for checkCard method.
	 * the card check mode for EMV flow
	 */
	public enum CheckCardMode {
		/**
		 * This encompasses swipe and insert.
		 */
		SWIPE_OR_INSERT,
		/**
		 * This can only swipe.
		 */
		SWIPE,
		/**
		 * This can only insert.
		 */
		INSERT,
		/**
		 * This can tap.
		 */
		TAP,
		/**
		 * This can only swipe or tap.
		 */
		SWIPE_OR_TAP,
		/**
		 * This can only insert or tap.
		 */
		INSERT_OR_TAP,
		/**
		 * This can only swipe or insert or tap.
		 */
		SWIPE_OR_INSERT_OR_TAP,
		/**
		 * This can only manually enter the PAN.
		 */
		MANUAL_PAN_ENTRY,
		/**
		 * QR code mode.
		 */
		QR_CODE
	}

	protected void onDeviceDisplayingPrompt() {
		Logger.log("[BBDeviceController] [onDeviceDisplayingPrompt]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceDisplayingPrompt();
			}
		});
	}

	protected void onRequestKeypadResponse() {
		Logger.log("[BBDeviceController] [onRequestKeypadResponse]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestKeypadResponse();
			}
		});
	}

	protected void onReturnDisplayPromptResult(final DisplayPromptResult result) {
		Logger.log("[BBDeviceController] [onReturnDisplayPromptResult] result : " + result);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisplayPromptResult(result);
			}
		});
	}

	protected void onReturnEnableAccountSelectionResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEnableAccountSelectionResult(isSuccess);
			}
		});
	}

	protected void onReturnDisableAccountSelectionResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisableAccountSelectionResult(isSuccess);
			}
		});
	}

	protected void onReturnAccountSelectionResult(final AccountSelectionResult accountSelectionResult, final int selectedAccountType) {
		Logger.log("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + accountSelectionResult + ", selectedAccountType : " + selectedAccountType);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnAccountSelectionResult(accountSelectionResult, selectedAccountType);
			}
		});
	}

	protected void onReturnEnableInputAmountResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEnableInputAmountResult(isSuccess);
			}
		});
	}

	protected void onReturnDisableInputAmountResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisableInputAmountResult(isSuccess);
			}
		});
	}

	protected void onPrintDataCancelled() {
		Logger.log("[BBDeviceController] [onPrintDataCancelled]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrintDataCancelled();
			}
		});
	}

	protected void onPrintDataEnd() {
		Logger.log("[BBDeviceController] [onPrintDataEnd]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrintDataEnd();
			}
		});
	}

	/**
	 * Delivered only when the listener also implements
	 * KeyInjectionController.KeyInjectionListener. Otherwise the event is dropped after the
	 * tracker reset.
	 */
	protected void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> ksnTable) {
		Logger.log("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + ksnTable);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener instanceof KeyInjectionController.KeyInjectionListener) {
					((KeyInjectionController.KeyInjectionListener) listener).onReturnKeyExchangeResult(isSuccess, ksnTable);
				}
			}
		});
	}

	protected void onRequestPanConfirm() {
		Logger.log("[BBDeviceController] [onRequestPanConfirm]");
		commandManager.reset();
	}

	protected void onReturnPanConfirmResult(boolean confirmed) {
		Logger.log("[BBDeviceController] [onReturnPanConfirmResult]");
		commandManager.reset();
	}

	protected void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> ksnTable) {
		Logger.log("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + ksnTable);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener instanceof KeyInjectionController.KeyInjectionListener) {
					((KeyInjectionController.KeyInjectionListener) listener).onReturnInjectMasterKeyResult(isSuccess, ksnTable);
				}
			}
		});
	}

	protected void onReturnIntegrityCheckResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener instanceof KeyInjectionController.KeyInjectionListener) {
					((KeyInjectionController.KeyInjectionListener) listener).onReturnIntegrityCheckResult(isSuccess);
				}
			}
		});
	}

	/**
	 * Resets the tracker and posts an empty task, so the result never reaches the listener.
	 */
	protected void onReturnDisableInjectMasterKey(boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	protected void onRequestSetAmount() {
		Logger.log("[BBDeviceController] [onRequestSetAmount]");
		commandManager.reset();
		// With a transaction type already given, the amount is sent without asking the listener
		if (presetTransactionType != null) {
			sendTransaction();
		} else {
			// amountSet tells the local setAmount path to send the amount at once through
			// sendTransaction instead of first sending command 0x7c.
			amountSet = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onRequestSetAmount();
				}
			});
		}
	}

	protected void onRequestSelectApplication(final ArrayList<String> appList) {
		Logger.log("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
		commandManager.reset();
		// The list size is kept in applicationCount so that selectApplication can check the index
		// locally before sending it.
		applicationCount = appList.size();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestSelectApplication(appList);
			}
		});
	}

	protected void onRequestPinEntry(final PinEntrySource pinEntrySource) {
		Logger.log("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestPinEntry(pinEntrySource);
			}
		});
	}

	/**
	 * Answered locally. The posted task reports the server as connected through
	 * sendServerConnectivity, without asking the listener.
	 */
	protected void onRequestCheckServerConnectivity() {
		Logger.log("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendServerConnectivity(true);
			}
		});
	}

	protected void onRequestOnlineProcess(final String tlv) {
		Logger.log("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	protected void onRequestTerminalTime() {
		Logger.log("[BBDeviceController] [onRequestTerminalTime]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestTerminalTime();
			}
		});
	}

	protected void onRequestDisplayText(final DisplayText displayText) {
		Logger.log("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayText(displayText);
			}
		});
	}

	protected void onRequestDisplayAsterisk(final int numofAsterisk) {
		Logger.log("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numofAsterisk);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayAsterisk(numofAsterisk);
			}
		});
	}

	protected void onRequestDisplayLEDIndicator(final ContactlessStatus status) {
		Logger.log("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + status);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayLEDIndicator(status);
			}
		});
	}

	protected void onRequestProduceAudioTone(final ContactlessStatusTone tone) {
		Logger.log("[BBDeviceController] [onRequestProduceAudioTone] tone : " + tone);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestProduceAudioTone(tone);
			}
		});
	}

	protected void onRequestClearDisplay() {
		Logger.log("[BBDeviceController] [onRequestClearDisplay]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestClearDisplay();
			}
		});
	}

	/**
	 * Only logs and resets the tracker; the pan is not passed on.
	 */
	protected void onRequestReferProcess(String pan) {
		Logger.log("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
		commandManager.reset();
	}

	protected void onRequestAdviceProcess(String tlv) {
		Logger.log("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + tlv);
		commandManager.reset();
	}

	protected void onRequestFinalConfirm() {
		Logger.log("[BBDeviceController] [onRequestFinalConfirm]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestFinalConfirm();
			}
		});
	}

	protected void onRequestVerifyID(String tlv) {
		Logger.log("[BBDeviceController] [onRequestVerifyID] tlv : " + tlv);
		commandManager.reset();
	}

	protected void onWaitingForCard(final CheckCardMode checkCardMode) {
		Logger.log("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onWaitingForCard(checkCardMode);
			}
		});
	}

	protected void onWaitingReprintOrPrintNext() {
		Logger.log("[BBDeviceController] [onWaitingReprintOrPrintNext]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onWaitingReprintOrPrintNext();
			}
		});
	}

	protected void onRequestPrintData(final int index, final boolean isReprint) {
		Logger.log("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestPrintData(index, isReprint);
			}
		});
	}

	protected void onReturnUpdateAIDResult(final Hashtable<String, TerminalSettingStatus> resultMap) {
		Logger.log("[BBDeviceController] [onReturnUpdateAIDResult] data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateAIDResult(resultMap);
			}
		});
	}

	protected void onReturnUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> resultMap) {
		Logger.log("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(isSuccess, resultMap);
			}
		});
	}

	protected void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus status) {
		Logger.log("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + status);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(status);
			}
		});
	}

	protected void onReturnUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> resultMap) {
		Logger.log("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(isSuccess, resultMap);
			}
		});
	}

	protected void onReturnReadAIDResult(final Hashtable<String, Object> resultMap) {
		Logger.log("[BBDeviceController] [onReturnReadAIDResult] data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadAIDResult(resultMap);
			}
		});
	}

	protected void onReturnReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> resultMap) {
		Logger.log("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadGprsSettingsResult(isSuccess, resultMap);
			}
		});
	}

	protected void onReturnReadTerminalSettingResult(final Hashtable<String, Object> resultMap) {
		Logger.log("[BBDeviceController] [onReturnReadTerminalSettingResult] data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadTerminalSettingResult(resultMap);
			}
		});
	}

	// Maps the read value (or the error status) to each requested tag, or to "Unknown DOL" when no tag is pending
	protected void handleReadTerminalSettingResult(final TerminalSettingStatus status, final String data) {
		final String settingName;
		// The tag is read from the tracker before the reset below, while it still reports
		// READ_TERMINAL_SETTING. Worked example: a pending "9f33" becomes "9F33", and the map
		// holds 9F33 with the data on success or 9F33 with the status on failure.
		if (commandManager.getCommandType() == CommandTracker.CommandType.READ_TERMINAL_SETTING) {
			settingName = commandManager.getCommandTag().toUpperCase();
		} else {
			settingName = "";
		}
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An empty name means no terminal-setting read was pending, so the value is
				// reported under the fixed key Unknown DOL.
				if (!settingName.equalsIgnoreCase("")) {
					List<String> list = BarcodeRenderer.splitTags(settingName);
					// With several tags each key gets the same data string or status, because the
					// reply is not split per tag here.
					if (list.size() > 1) {
						Hashtable<String, Object> resultMap = new Hashtable<String, Object>();
						for (int i = 0; i < list.size(); i++) {
							if (status == TerminalSettingStatus.SUCCESS) {
								resultMap.put(list.get(i).toUpperCase(), data);
							} else {
								resultMap.put(list.get(i).toUpperCase(), status);
							}
						}
						onReturnReadTerminalSettingResult(resultMap);
					} else {
						Hashtable<String, Object> resultMap = new Hashtable<String, Object>();
						if (status == TerminalSettingStatus.SUCCESS) {
							resultMap.put(settingName, data);
						} else {
							resultMap.put(settingName, status);
						}
						onReturnReadTerminalSettingResult(resultMap);
					}
				} else {
					Hashtable<String, Object> resultMap = new Hashtable<String, Object>();
					if (status == TerminalSettingStatus.SUCCESS) {
						resultMap.put("Unknown DOL", data);
					} else {
						resultMap.put("Unknown DOL", status);
					}
					onReturnReadTerminalSettingResult(resultMap);
				}
			}
		});
	}

	protected void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> resultMap) {
		Logger.log("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + resultMap);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadWiFiSettingsResult(isSuccess, resultMap);
			}
		});
	}

	/**
	 * No tracker reset here, so a command in progress stays tracked while the warning is
	 * delivered.
	 */
	protected void onBatteryLow(final BatteryStatus status) {
		Logger.log("[BBDeviceController] [onBatteryLow] batteryStatus : " + status);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBatteryLow(status);
			}
		});
	}

	/**
	 * Only logged; the listener has no matching callback.
	 */
	protected void onBTv2DeviceNotFound() {
		Logger.log("[BBDeviceController] [onBTv2DeviceNotFound]");
	}

	/**
	 * Called by the local paths when the mode is AUDIO but the receiver has not seen a headset
	 * with a microphone. It does not reset the tracker.
	 */
	protected void onNoAudioDeviceDetected() {
		Logger.log("[BBDeviceController] [onNoAudioDeviceDetected]");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAudioDeviceDetected();
			}
		});
	}

	protected void onDeviceHere(final boolean isHere) {
		Logger.log("[BBDeviceController] [onDeviceHere] isHere : " + isHere);
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceHere(isHere);
			}
		});
	}

	/**
	 * The tracker is reset only when the mode is AUDIO; in other modes the plug event just reaches
	 * the listener.
	 */
	protected void onAudioDevicePlugged() {
		Logger.log("[BBDeviceController] [onAudioDevicePlugged]");
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			commandManager.reset();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioDevicePlugged();
			}
		});
	}

	protected void onAudioDeviceUnplugged() {
		Logger.log("[BBDeviceController] [onAudioDeviceUnplugged]");
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			commandManager.reset();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAudioDeviceUnplugged();
			}
		});
	}

	protected void onSessionInitialized() {
		Logger.log("[BBDeviceController] [onSessionInitialized]");
		commandManager.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSessionInitialized();
			}
		});
	}


    // [START] Enums
	// for onAudioAutoConfigError
    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED
    }

	/** 
	 * Defines the possible connection state of the controller 
	 */
    protected enum ConnectionState {
        // The system is idle and not connected to a device
        IDLE,
        // The system is trying to connect to a device.
        CONNECTING,
        // The system is trying to disconnect from a device.
        DISCONNECTING,
        // The system is connected to a device
        CONNECTED
    }

    /**
     * Indicates the currency characters to be shown on the device.
	 * the currency characters for setting the amount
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
        // INR symbol ₹
        RUPEE,
        // JPY, CNY symbol ¥
        YEN,
        // GBP symbol £
        POUND,
        // Euro symbol €
        EURO,
        // KRW symbol ₩
        WON,
        // AED symbol د.إ
        DIRHAM,
        RIYAL,
        RIYAL_2,
        // USD symbol $
        DOLLAR,
        // Space
        SPACE,
        // /.
        SLASH_AND_DOT,
        // .
        DOT,
        // ￥
        YUAN,
        // ₪
        NEW_SHEKEL
    }

    public enum NfcDetectCardResult {
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED
    }

	/**
	 * Defines the exceptions of the session.
	 */
    public enum SessionError {
        /**
         * handleResponse reports INVALID_SESSION for statuses 0xf8 and 0xf9, and onSessionError
         * sends each value to the OTA controller with its own message.
         */
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

	/**
	 * Defines the payment option available.
     * Transaction type.
	 * the types of transaction for EMV flow
	 */
    public enum TransactionType {
        /**
         * For Goods Transactions.
         */
        /** Transaction for goods. */
        GOODS,
        /**
         * For Services Transactions.
         */
        /** Transaction for services. */
        SERVICES,
        /**
         * For Cashback Transactions.
         */
        /** Transaction for cashback. */
        CASHBACK,
        /**
         * For Inquiry Transactions.
         */
        /** Transaction for inquiry. */
        INQUIRY,
        /**
         * For Transfer Transactions.
         */
        /** Transaction for transfer. */
        TRANSFER,
        /**
         * For Payment Transactions.
         */
        /** Transaction for payment. */
        PAYMENT,
        /**
         * For Refund Transactions.
         */
        /** Transaction for refund. */
        REFUND,
        /**
         * For Void Transactions.
         */
        /** Transaction for void. */
        VOID,
        /**
         * For Reversal Transactions.
         */
        /** Transaction for reversal. */
        REVERSAL
    }

    public enum VASResult {
        SUCCESS,
        VAS_DATA_NOT_FOUND,
        VAS_DATA_NOT_ACTIVATED,
        USER_INTERVENTION_REQUIRED,
        INCORRECT_COMMAND_DATA,
        UNSUPPORTED_APP_VERSION,
        NON_VAS_CARD_DETECTED
    }

    // [END] Enums

    private static AudioDeviceReceiver audioReceiver;
    private static TransportManager commandLock;

    // [START] Callback functions

    protected void onAudioAutoConfigCompleted(boolean isDefaultSettings, String currentSettings) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + currentSettings);
        commandManager.reset();
        final boolean finalIsDefaultSettings = isDefaultSettings;
        final String finalAutoConfigSettings = currentSettings;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(finalIsDefaultSettings, finalAutoConfigSettings);
            }
        });
    }

    protected void onAudioAutoConfigError(AudioAutoConfigError error) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + error);
        commandManager.reset();
        final AudioAutoConfigError finalError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(finalError);
            }
        });
    }

    /**
     * Progress updates skip the tracker reset that the completion and error callbacks perform.
     */
    protected void onAudioAutoConfigProgressUpdate(double percentage) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        final double d = percentage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(d);
            }
        });
    }

    /**
     * Barcode reader events leave the card reader's command tracker alone.
     */
    protected void onBarcodeReaderConnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderConnected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    protected void onBarcodeReaderDisconnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderDisconnected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }

    protected void onBatchDataDetected() {
        Logger.log("[BBDeviceController] [onBatchDataDetected]");
        commandManager.reset();
    }

    protected void onDeviceReset() {
        Logger.log("[BBDeviceController] [onDeviceReset]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    protected void onEnterStandbyMode() {
        Logger.log("[BBDeviceController] [onEnterStandbyMode]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    /**
     * Standard error path: it always resets commandManager before reporting.
     */
    protected void onError(Error error, String errorMessage) {
        dispatchError(error, errorMessage, false);
    }

    /**
     * Logs the error, resets the tracker unless keepCommandManager is set, forwards some errors to
     * the OTA controller, resets the connection for start-up failures and finally posts
     * listener.onError. keepCommandManager is true only for the busy rejections in the CAPK and
     * terminal-setting calls, so an error about a second request does not end the first.
     */
    protected void dispatchError(Error error, String errorMessage, boolean keepCommandManager) {
        Logger.log("[BBDeviceController] [onError] errorState : " + error + ", errorMessage : " + errorMessage);
        if(!keepCommandManager) {
            commandManager.reset();
        }
        // Each forward posts its own task. Only COMM_ERROR, CRC_ERROR, DEVICE_BUSY, INPUT_INVALID,
        // UNKNOWN, CMD_NOT_AVAILABLE and TIMEOUT are sent to the OTA controller.
        if (otaInProgress) {
            if (error == Error.COMM_ERROR) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.CRC_ERROR) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.DEVICE_BUSY) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.INPUT_INVALID) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.UNKNOWN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.CMD_NOT_AVAILABLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.TIMEOUT) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        // These errors mean a link never came up, so the state goes back to IDLE and the mode to
        // NONE, and the next start or connect call passes its NONE check.
        if (error == Error.USB_DEVICE_NOT_FOUND
                || error == Error.USB_DEVICE_PERMISSION_DENIED
                || error == Error.USB_NOT_SUPPORTED
                || error == Error.BLUETOOTH_PERMISSION_DENIED
                || error == Error.BTV4_NOT_SUPPORTED
                || error == Error.FAIL_TO_START_AUDIO
                || error == Error.FAIL_TO_START_BT
                || error == Error.FAIL_TO_START_SERIAL) {
            setConnectionState(ConnectionState.IDLE);
            setConnectionMode(ConnectionModeInternal.NONE);
        }

        final Error finalError = error;
        final String finalErrorMessage = errorMessage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(finalError, finalErrorMessage);
            }
        });
    }

    protected void onOnlineProcessDataDetected() {
        Logger.log("[BBDeviceController] [onOnlineProcessDataDetected]");
        commandManager.reset();
    }

    /**
     * No tracker reset, so a command in progress stays tracked.
     */
    protected void onPowerButtonPressed() {
        Logger.log("[BBDeviceController] [onPowerButtonPressed]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected void onPowerDown() {
        Logger.log("[BBDeviceController] [onPowerDown]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    /**
     * The device asked to end the link. The matching stop or disconnect runs on the main thread,
     * and the mode is read when the task runs, not when the request arrived.
     */
    protected void onRequestDisconnect() {
        Logger.log("[BBDeviceController] [onRequestDisconnect]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
                    disconnectBT();
                } else if(getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if(getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if(getInternalConnectionMode() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if(getInternalConnectionMode() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }

    protected void onRequestStartEmv() {
        Logger.log("[BBDeviceController] [onRequestStartEmv]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }
        });
    }

    protected void onReturnBarcode(String hexEvent) {
        Logger.log("[BBDeviceController] [onReturnBarcode] barcode : " + hexEvent);
        commandManager.reset();
        final String finalHexEvent = hexEvent;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBarcode(finalHexEvent);
            }
        });
    }

    protected void onReturnControlLEDResult(boolean isSuccess, String data) {
        Logger.log("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + data);
        commandManager.reset();
        final boolean finalIsSuccess = isSuccess;
        final String finalData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(finalIsSuccess, finalData);
            }
        });
    }

    protected void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
        commandManager.reset();
        final boolean finalIsSuccess = isSuccess;
        final Hashtable<String, String> finalData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(finalIsSuccess, finalData);
            }
        });
    }

    protected void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);
        commandManager.reset();
        final NfcDetectCardResult finalNfcDetectCardResult = nfcDetectCardResult;
        final Hashtable<String, Object> finalData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(finalNfcDetectCardResult, finalData);
            }
        });
    }

    public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [onReturnVasResult] result : " + vasResult + ", data : " + data);
        commandManager.reset();
        final VASResult finalVasResult = vasResult;
        final Hashtable<String, Object> finalData = data;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(finalVasResult, finalData);
            }
        });
    }

    protected void onReversalDataDetected() {
        Logger.log("[BBDeviceController] [onReversalDataDetected]");
        commandManager.reset();
    }

    /**
     * Mirrors dispatchError for session errors: it resets the tracker, sends each error kind to
     * the OTA controller with its own message when otaInProgress is set, and then posts the
     * listener call.
     */
    protected void onSessionError(SessionError error, String errorMessage) {
        Logger.log("[BBDeviceController] [onSessionError] sessionError : " + error + ", errorMessage : " + errorMessage);
        commandManager.reset();

        if (otaInProgress) {
            if (error == SessionError.SESSION_NOT_INITIALIZED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Session not initialized");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (error == SessionError.FIRMWARE_NOT_SUPPORTED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Fimware not supported");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (error == SessionError.INVALID_SESSION) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid session");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (error == SessionError.INVALID_VENDOR_TOKEN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid Vendor Token");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        final SessionError finalError = error;
        final String finalErrorMessage = errorMessage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(finalError, finalErrorMessage);
            }
        });
    }

    /**
     * Same as onRequestPinEntry with PinEntrySource.PHONE.
     */
    protected void requestPhonePinEntry() {
        Logger.log("[BBDeviceController] [onRequestPinEntry]");
        commandManager.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    // [END] Callback functions

    // Posts a no-op task to the main thread; the argument is ignored.
    protected void postEmptyTask(String logValue) {
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns the shared controller and creates it on first use. The listener must be non-null on
     * every call and replaces the stored one on later calls. The context is needed, and checked,
     * only on the first call.
     */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        Logger.log("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        }
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new BBDeviceController(context, listener);
        } else {
            BBDeviceController.listener = listener;
        }

        // The callback and audio driver are created lazily. After releaseBBDeviceController
        // cleared them, the next getInstance call builds them again using the instance's context.
        if (audioCallback == null) {
            audioCallback = new AudioListener(instance);
        }
        if (audioDriver == null) {
            audioDriver = AudioChannel.create(appContext, audioCallback);
            // registered again with the driver, so the sticky plug broadcast reaches the new listener
            appContext.getApplicationContext().registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
        return instance;
    }

    /**
     * Stops any driver connection, releases the audio driver, unregisters the headset receiver and
     * sets the mode to NONE. instance, the Bluetooth link and the barcode reader remain, so a
     * later getInstance call rebuilds only the audio parts.
     */
    public void releaseBBDeviceController() {
        Logger.log("[BBDeviceController] [releaseBBDeviceController]");
        if (deviceConnection != null) {
            stopConnection();
        }
        if (audioDriver != null) {
            if (audioDriver instanceof AudioChannel) {
                audioDriver.release();
            } else {
                audioDriver.release();
            }
            audioDriver = null;
            // Unregistered only when an audio driver existed, which pairs with the registration
            // made each time a driver is created.
            appContext.getApplicationContext().unregisterReceiver(audioReceiver);
        }
        audioCallback = null;
        setConnectionMode(ConnectionModeInternal.NONE);
    }

    /**
     * The local path sends command 0x08 with the prefix and clears isResetPending, so
     * onReturnDeviceInfo hands the answer to the listener and not to the OTA controller.
     */
    public void getDeviceInfo() {
        Logger.log("[BBDeviceController] [getDeviceInfo]");
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.getDeviceInfo();
        } else if (bluetoothConnected) {
            deviceConnection.getDeviceInfo();
        } else {
            // getInternalConnectionMode returns this same field, so once AUDIO has been routed
            // above, this headset check can only fire when an override of that method reports
            // another mode.
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            isResetPending = false;
            sendCommand(new Command((byte) 0x08, new byte[]{commandPrefix}));
        }
    }

    /**
     * There is no local command; without a driver the call reports CMD_NOT_AVAILABLE.
     */
    protected void getKsn() {
        Logger.log("[BBDeviceController] [getKsn]");
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.getKsn();
        } else if (bluetoothConnected) {
            deviceConnection.getKsn();
        } else {
            onError(Error.CMD_NOT_AVAILABLE, "");
            return;
        }
    }

    /**
     * Routes the table form of setAmount. For the drivers the caller's table is changed in place:
     * transactionType is replaced with the driver's own type, and currencyCharacters is removed
     * for audio or converted for Bluetooth. The local path reads each value with a cast and passes
     * them to the five-argument setAmount.
     */
    public boolean setAmount(Hashtable<String, Object> amountData) {
        Logger.log("[BBDeviceController] [setAmount] data : " + BarcodeRenderer.describe(amountData));
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            TransactionType transactionType = null;
            if (amountData.containsKey("transactionType")) {
                try {
                    // A value of another type fails the cast and is reported as INPUT_INVALID.
                    transactionType = (TransactionType) amountData.get("transactionType");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                com.bbpos.audio.AudioTypes.AudioTransactionType mappedType = AudioParameterMapper.toAudioTransactionType(transactionType);
                if (mappedType == null) {
                    onError(Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                amountData.put("transactionType", mappedType);
            }
            if (amountData.containsKey("currencyCharacters")) {
                amountData.remove("currencyCharacters");
            }
            // Returns the driver's own result, so the caller sees whatever the audio driver
            // reports.
            return audioDriver.setAmount(amountData);
        } else if (bluetoothConnected) {
            if (amountData.containsKey("transactionType")) {
                TransactionType transactionType = null;
                try {
                    transactionType = (TransactionType) amountData.get("transactionType");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                BluetoothDriver.DriverTransactionType mappedType = BarcodeRenderer.convertValue(transactionType);
                if (mappedType == null) {
                    onError(Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                amountData.put("transactionType", mappedType);
            }
            if (amountData.containsKey("currencyCharacters")) {
                CurrencyCharacter[] currencyCharacters = null;
                try {
                    currencyCharacters = (CurrencyCharacter[]) amountData.get("currencyCharacters");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
                    return false;
                }
                BluetoothDriver.DriverCurrencyCharacter[] mappedCharacters = BarcodeRenderer.encodeCurrencyCharacters(currencyCharacters);
                if (mappedCharacters == null) {
                    onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
                    return false;
                }
                amountData.put("currencyCharacters", mappedCharacters);
            }
            return deviceConnection.setAmount(amountData);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return true;
            }
            // A value of the wrong type makes its cast throw; the variable then keeps its starting
            // value, an empty string for the strings and null for the others, and the
            // five-argument overload checks it.
            String amount = "";
            try {
                amount = (String) amountData.get("amount");
            } catch (Exception e) {
            }
            String cashbackAmount = "";
            try {
                cashbackAmount = (String) amountData.get("cashbackAmount");
            } catch (Exception e) {
            }
            String currencyCode = "";
            try {
                currencyCode = (String) amountData.get("currencyCode");
            } catch (Exception e) {
            }
            TransactionType transactionType = null;
            try {
                transactionType = (TransactionType) amountData.get("transactionType");
            } catch (Exception e) {
            }
            CurrencyCharacter[] currencyCharacters = null;
            try {
                currencyCharacters = (CurrencyCharacter[]) amountData.get("currencyCharacters");
            } catch (Exception e) {
            }
            return setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
        }
    }


    /**
     * Method to set the transaction amount, cashback amount, currency code, transaction type, and currency characters of the transaction.
     *
     * @param amount           a string representing the transaction amount.
     * @param cashbackAmount   a string representing the transaction cashback amount. Set to 0 or pass in empty string for non-cashback transaction types.
     * @param currencyCode     a string representing the ISO4217 currency code in 4-digits.
     * @param transactionType  the type of transaction.
     * @param currencyCharacters the currency characters to be displayed.
     * @return true if successful, false otherwise.
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        Logger.log("[BBDeviceController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : "
                + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " +
                BarcodeRenderer.describeCurrencyCharacters(currencyCharacters));
        // In audio mode only the amounts, the currency code and the mapped type reach the driver;
        // currency characters are dropped.
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            return audioDriver.setAmount(amount, cashbackAmount, currencyCode, AudioParameterMapper.toAudioTransactionType(transactionType));
        } else if (bluetoothConnected) {
            // Bluetooth gets a new table. A type the converter cannot map is reported as
            // INPUT_INVALID before anything is sent.
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("amount", amount);
            data.put("cashbackAmount", cashbackAmount);
            data.put("currencyCode", currencyCode);
            BluetoothDriver.DriverTransactionType type = BarcodeRenderer.convertValue(transactionType);
            if (type == null) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            data.put("transactionType", type);
            if (currencyCharacters != null) {
                data.put("currencyCharacters", BarcodeRenderer.encodeCurrencyCharacters(currencyCharacters));
            }
            return deviceConnection.setAmount(data);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return true;
            }

            // Local path: a null or empty amount counts as "0", and commas become dots, so "12,50"
            // is handled as "12.50".
            if (amount == null || amount.equals("")) {
                amount = "0";
            }
            if (cashbackAmount == null || cashbackAmount.equals("")) {
                cashbackAmount = "0";
            }
            amount = amount.replaceAll(",", ".");
            cashbackAmount = cashbackAmount.replaceAll(",", ".");

            // Worked example: "36" becomes "0036", which hexToBytes turns into two bytes. A code
            // longer than four digits gives more bytes and is rejected.
            while (currencyCode.length() < 4) {
                currencyCode = "0" + currencyCode;
            }
            try {
                if (CurrencyUtils.hexToBytes(currencyCode).length != 2) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }

            if (transactionType == null) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }

            // Only codes present in currencyExponents are accepted locally; any other code ends in
            // INPUT_INVALID at the bottom.
            if (currencyExponents.containsKey(currencyCode)) {
                int exponent = currencyExponents.get(currencyCode);

                if (currencyCharacters != null &&
                        (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }

                // at most 12 digits in total, of which up to "exponent" are decimals
                String regex = "";
                // Worked example: exponent 2 gives \d{1,10}(\.\d{1,2})?, so "1234.56" passes,
                // while "1234.567" or ".5" fails with INPUT_INVALID_FORMAT. Exponent 0 allows 1 to
                // 12 digits and no decimal point.
                if (exponent > 0) {
                    regex = "\\d{1," + (12 - exponent) + "}(\\.\\d{1," + exponent + "})?";
                } else {
                    regex = "\\d{1,12}";
                }

                if (!Pattern.matches(regex, amount)) {
                    onError(Error.INPUT_INVALID_FORMAT, "");
                    return false;
                }
                double amountValue = Double.parseDouble(amount);

                if (!Pattern.matches(regex, cashbackAmount)) {
                    onError(Error.INPUT_INVALID_FORMAT, "");
                    return false;
                }
                double cashbackValue = Double.parseDouble(cashbackAmount);

                // Purchase-like types need a positive amount and no cashback. CASHBACK needs a
                // positive cashback. INQUIRY, VOID and REVERSAL get no value checks here.
                if (transactionType == TransactionType.GOODS
                        || transactionType == TransactionType.SERVICES
                        || transactionType == TransactionType.TRANSFER
                        || transactionType == TransactionType.PAYMENT
                        || transactionType == TransactionType.REFUND) {
                    if (amountValue <= 0) {
                        onError(Error.INPUT_INVALID, "");
                        return false;
                    }
                    if (cashbackValue > 0) {
                        onError(Error.CASHBACK_NOT_SUPPORTED, "");
                        return false;
                    }

                } else if (transactionType == TransactionType.CASHBACK) {
                    if (cashbackValue <= 0) {
                        onError(Error.INPUT_INVALID, "");
                        return false;
                    }
                }

                // A zero value is stored as "0", so "0.00" and "000" are stored alike before
                // sendTransaction pads them.
                BBDeviceController.amount = (amountValue == 0F ? "0" : amount);
                BBDeviceController.cashbackAmount = (cashbackValue == 0F ? "0" : cashbackAmount);
                BBDeviceController.currencyCode = currencyCode;
                BBDeviceController.transactionType = transactionType;
                BBDeviceController.currencyCharacters = currencyCharacters;

                // If the device has already asked for the amount, the payload goes out now.
                // Otherwise command 0x7c with the prefix is sent and the values wait in the static
                // fields.
                if (amountSet) {
                    sendTransaction();
                } else {
                    commandLock.acquire();
                    if (sendCommand(new Command((byte) 0x7c, new byte[]{commandPrefix}))) {

                    } else {
                        onError(Error.DEVICE_BUSY, "");
                    }
                }
            } else {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
        }

        // The local path also returns true after a DEVICE_BUSY report, so false from it means only
        // that a check failed.
        return true;
    }

    /**
     * Method to cancel setting the transaction amount.
     */
    public void cancelSetAmount() {
        Logger.log("[BBDeviceController] [cancelSetAmount]");

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.cancelSetAmount();
        } else if (bluetoothConnected) {
            deviceConnection.cancelSetAmount();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // The local path forgets the stored amount fields and sends command 0x04 with the
            // single byte 0xf4, the same command id that sendTransaction uses for the real
            // payload.
            amountSet = false;
            BBDeviceController.amount = BBDeviceController.cashbackAmount = "0";
            currencyCode = "";
            transactionType = null;

            if (sendCommand(new Command((byte) 0x04, new byte[]{(byte) 0xf4}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to start check card process, including swipe, insert, or tap.
     *
     * @param data A Hashtable containing the following data:
     *             <ul>
     *             <li> checkCardMode : checkCardMode
     *             <li> checkCardTimeout : checkCardTimeout
     *             <li> orderID : orderID
     *             <li> randomNumber : randomNumber
     *             <li> encPinKey : encPinKey
     *             <li> encDataKey : encDataKey
     *             <li> encMacKey : encMacKey
     *             <li> amount : amount
     *             <li> data : data
     *             <li> qrCodeData : data for QR code transactions
     */
    public void checkCard(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [checkCard] data : " + data);

        // Audio mode changes the caller's table in place and defaults the mode to SWIPE_OR_INSERT.
        // Bluetooth copies only the listed keys into a new table with the same default. The local
        // path supports SWIPE_OR_INSERT, SWIPE and INSERT through command 0x7a.
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            if (data == null) {
                data = new Hashtable<String, Object>();
            }
            if (data.containsKey("checkCardMode")) {
                CheckCardMode mode = null;
                try {
                    mode = (CheckCardMode)data.get("checkCardMode");
                } catch (Exception e ) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                com.bbpos.audio.AudioTypes.AudioCheckCardMode audioCheckCardMode =
                        AudioParameterMapper.toAudioCheckCardMode(mode);
                if (audioCheckCardMode == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                data.put("checkCardMode", audioCheckCardMode);
            } else {
                data.put("checkCardMode", com.bbpos.audio.AudioTypes.AudioCheckCardMode.SWIPE_OR_INSERT);
            }
            audioDriver.checkCard(data);
        } else if (bluetoothConnected) {
            // Keys other than the ones copied below never reach the Bluetooth driver.
            Hashtable<String, Object> bluetoothData = new Hashtable<String, Object>();
            if (data == null) {
                data = new Hashtable<String, Object>();
            }
            if (data.containsKey("checkCardMode")) {
                CheckCardMode mode = null;
                try {
                    mode = (CheckCardMode)data.get("checkCardMode");
                } catch (Exception e ) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                BluetoothDriver.DriverCheckCardMode driverCheckCardMode =
                        BarcodeRenderer.convertValue(mode);
                if (driverCheckCardMode == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                bluetoothData.put("checkCardMode", driverCheckCardMode);
            } else {
                bluetoothData.put("checkCardMode", BluetoothDriver.DriverCheckCardMode.SWIPE_OR_INSERT);
            }

            if (data.containsKey("checkCardTimeout")) {
                bluetoothData.put("checkCardTimeout", data.get("checkCardTimeout"));
            }
            if (data.containsKey("orderID")) {
                bluetoothData.put("orderID", data.get("orderID"));
            }
            if (data.containsKey("randomNumber")) {
                bluetoothData.put("randomNumber", data.get("randomNumber"));
            }
            if (data.containsKey("encPinKey")) {
                bluetoothData.put("encPinKey", data.get("encPinKey"));
            }
            if (data.containsKey("encDataKey")) {
                bluetoothData.put("encDataKey", data.get("encDataKey"));
            }
            if (data.containsKey("encMacKey")) {
                bluetoothData.put("encMacKey", data.get("encMacKey"));
            }
            if (data.containsKey("amount")) {
                bluetoothData.put("amount", data.get("amount"));
            }
            if (data.containsKey("data")) {
                bluetoothData.put("data", data.get("data"));
            }
            if (data.containsKey("qrCodeData")) {
                bluetoothData.put("qrCodeData", data.get("qrCodeData"));
            }

            deviceConnection.checkCard(bluetoothData);
        } else {
            // On the local path a null data table makes data.get throw, and the catch reports
            // INPUT_INVALID.
            CheckCardMode checkCardMode = null;

            try {
                checkCardMode = (CheckCardMode)data.get("checkCardMode");
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            this.checkCardMode = null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(commandPrefix);

            if (checkCardMode == null) {
                checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
            }
            // Worked payloads: SWIPE gives {prefix, 0x02}, INSERT gives {prefix, 0x01} and
            // SWIPE_OR_INSERT gives just {prefix}. Other modes such as TAP match no case, so they
            // also send {prefix} and leave this.checkCardMode null.
            switch (checkCardMode) {
                case SWIPE_OR_INSERT:
                    this.checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                    break;
                case SWIPE:
                    this.checkCardMode = BBDeviceController.CheckCardMode.SWIPE;
                    baos.write(0x02);
                    break;
                case INSERT:
                    this.checkCardMode = BBDeviceController.CheckCardMode.INSERT;
                    baos.write(0x01);
                    break;
            }
            commandLock.acquire();
            if (sendCommand(new Command((byte) 0x7a, baos.toByteArray()))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to start the swipe process.
     */
    public void startSwipe() {
        Logger.log("[BBDeviceController] [startSwipe]");

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.startSwipe();
        } else if (bluetoothConnected) {
            // Bluetooth reuses the driver's checkCard with SWIPE mode, while the local path sends
            // command 0xfa with the prefix.
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("checkCardMode", BluetoothDriver.DriverCheckCardMode.SWIPE);
            deviceConnection.checkCard(data);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            if (sendCommand(new Command((byte) 0xfa, new byte[]{commandPrefix}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to cancel check card process, including swipe, insert, or tap.
     */
    public void cancelCheckCard() {
        Logger.log("[BBDeviceController] [cancelCheckCard]");

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.cancelCheckCard();
        } else if (bluetoothConnected) {
            deviceConnection.cancelCheckCard();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            commandLock.acquire();
            // Command 0x7e carries no payload. handleResponse turns the device's reply to it into
            // onReturnCancelCheckCardResult.
            if (sendCommand(new Command((byte) 0x7e, null))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to start Pin Entry Process. Not available in audio mode.
     *
     * @param data A Hashtable containing the following data:
     *             <ul>
     *             <li> randomNumber : randomNumber
     *             <li> pinEntryTimeout : pinEntryTimeout
     *             <li> pan : pan
     */
    public void startPinEntry(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [startPinEntry] data keys : " + data.keySet());

        // Not available over audio. Bluetooth passes on only randomNumber, pinEntryTimeout and
        // pan. The local path sends command 0x70 with the prefix, followed by the pan as a DF03
        // TLV when one is given.
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "startPinEntry is not available in audio channel");
        } else if (bluetoothConnected) {
            Hashtable<String, Object> bluetoothData = new Hashtable<String, Object>();

            if (data.containsKey("randomNumber")) {
                bluetoothData.put("randomNumber", data.get("randomNumber"));
            }
            if (data.containsKey("pinEntryTimeout")) {
                bluetoothData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
            }
            if (data.containsKey("pan")) {
                bluetoothData.put("pan", data.get("pan"));
            }

            deviceConnection.startPinEntry(bluetoothData);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();

            boolean result;
            if (data.containsKey("pan")) {
                String pan = "";
                try {
                    Object panObject = data.get("pan");
                    if (panObject != null) {
                        String panTlv = BarcodeRenderer.encodeTlv(panObject, "DF03");
                        if (panTlv != null) {
                            pan += panTlv;
                        } else {
                            onError(Error.INPUT_INVALID, "");
                            return;
                        }
                    }
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }

                // The payload is the prefix byte followed by the DF03 TLV bytes, built by copying
                // the TLV one position to the right.
                byte[] tlv = CurrencyUtils.hexToBytes(pan);
                byte[] byteArray = new byte[1 + tlv.length];
                System.arraycopy(tlv, 0, byteArray, 1, tlv.length);
                byteArray[0] = commandPrefix;
                result = sendCommand(new Command((byte) 0x70, byteArray));
            } else {
                result = sendCommand(new Command((byte) 0x70, new byte[]{commandPrefix}));
            }
            if (!result) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to cancel Pin Entry Process.
     */
    public void cancelPinEntry() {
        Logger.log("[BBDeviceController] [cancelPinEntry]");

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
        } else if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.cancelPinEntry();
        } else if (bluetoothConnected) {
            deviceConnection.cancelPinEntry();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            // Command 0x0a with byte 0xfe cancels the entry; bypassPinEntry uses the same command
            // with 0xff.
            if (sendCommand(new Command((byte) 0x0a, new byte[]{(byte) 0xfe}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to bypass Pin Entry Process.
     */
    public void bypassPinEntry() {
        Logger.log("[BBDeviceController] [bypassPinEntry]");

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.bypassPinEntry();
        } else if (bluetoothConnected) {
            deviceConnection.bypassPinEntry();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            if (sendCommand(new Command((byte) 0x0a, new byte[]{(byte) 0xff}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to send the entered PIN.
     *
     * @param pinEntry the PIN entered.
     */
    public void sendPinEntryResult(String pinEntry) {
        Logger.log("[BBDeviceController] [sendPinEntryResult]");

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.sendPinEntryResult(pinEntry);
        } else if (bluetoothConnected) {
            deviceConnection.sendPinEntryResult(pinEntry);
        } else {
            // Only the drivers can deliver the PIN; the local path reports CMD_NOT_AVAILABLE.
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * Method to start get phone number.
     */
    public void startGetPhoneNumber() {
        Logger.log("[BBDeviceController] [startGetPhoneNumber]");

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
        } else if (bluetoothConnected) {
            deviceConnection.startGetPhoneNumber();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            // The local path sends command 0x72 with the prefix, and cancelGetPhoneNumber sends
            // 0x74 the same way.
            if (sendCommand(new Command((byte) 0x72, new byte[]{commandPrefix}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Method to stop get phone number.
     */
    public void cancelGetPhoneNumber() {
        Logger.log("[BBDeviceController] [cancelGetPhoneNumber]");

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
        } else if (bluetoothConnected) {
            deviceConnection.cancelGetPhoneNumber();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
            commandLock.acquire();
            if (sendCommand(new Command((byte) 0x74, new byte[]{commandPrefix}))) {

            } else {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

	/**
	 * Version bytes compared with compareBytes to pick newer payload formats: at least 0338 for
	 * the TLV form of startEmv and at least 0321 for the amount input type byte. It starts null,
	 * which compares as lower, and startUsb sets it to an empty array, which compares as equal.
	 */
	protected static byte[] deviceStatus = null;
	
	/**
	 * the options of initializing EMV transaction
	 */
	public enum EmvOption {
		/**
		 * startEmv accepts the option as this enum or as its name, and an empty string also means
		 * START.
		 */
		START,
		START_WITH_FORCE_ONLINE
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
		Logger.log("[BBDeviceController] [startEmv] data : " + BarcodeRenderer.describe(data));

		// Audio mode changes the caller's table in place, defaulting the option to START and the
		// card mode to INSERT, and removes currencyCharacters.
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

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
			data.put("emvOption", AudioParameterMapper.convert(emvOption));

			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}
			
			if (data.containsKey("transactionType")) {
				TransactionType transactionType = null;
				try {
					transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.audio.AudioTypes.AudioTransactionType audioTransactionType = AudioParameterMapper.toAudioTransactionType(transactionType);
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
				com.bbpos.audio.AudioTypes.AudioCheckCardMode audioCheckCardMode = AudioParameterMapper.toAudioCheckCardMode(checkCardMode);
				if (audioCheckCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("checkCardMode", audioCheckCardMode);
			} else {
				data.put("checkCardMode", com.bbpos.audio.AudioTypes.AudioCheckCardMode.INSERT);
			}
			/* EMV optional parameter checking end */

			audioDriver.startEmv(data);
			return;
		}
		
		if (bluetoothConnected) {
			// Bluetooth copies only the listed keys into a new table and converts option, type,
			// card mode and currency characters to driver values; any other key in data is not
			// forwarded.
			Hashtable<String, Object> driverData = new Hashtable<String, Object>();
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
					driverData.put("emvOption", com.bbpos.driver.BluetoothDriver.DriverEmvOption.START);
				break;
				case START_WITH_FORCE_ONLINE:
					driverData.put("emvOption", com.bbpos.driver.BluetoothDriver.DriverEmvOption.START_WITH_FORCE_ONLINE);
				break;
				default:
					onError(Error.INPUT_INVALID, "");
					return;
			}
			if (data.containsKey("orderID")) {
				driverData.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				driverData.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("epbRandomNumber")) {
				driverData.put("epbRandomNumber", data.get("epbRandomNumber"));
			}
			if (data.containsKey("checkCardTimeout")) {
				driverData.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				driverData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				driverData.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				driverData.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				driverData.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				driverData.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				driverData.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				driverData.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				driverData.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object currencyCharacters = data.get("currencyCharacters");
				if (currencyCharacters instanceof CurrencyCharacter[]) {
					CurrencyCharacter[] charactersInternal = (CurrencyCharacter[])currencyCharacters;
					driverData.put("currencyCharacters", BarcodeRenderer.encodeCurrencyCharacters(charactersInternal));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			if (data.containsKey("encPinKey")) {
				driverData.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				driverData.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				driverData.put("encMacKey", data.get("encMacKey"));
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
					driverData.put("transactionType", transactionTypeObj);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			if (data.containsKey("terminalTime")) {
				driverData.put("terminalTime", data.get("terminalTime"));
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
					driverData.put("checkCardMode", checkCardModeObj);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				driverData.put("checkCardMode", com.bbpos.driver.BluetoothDriver.DriverCheckCardMode.INSERT);
			}

			if (data.containsKey("enableDisplayText")) {
				driverData.put("enableDisplayText", data.get("enableDisplayText"));
			}
			if (data.containsKey("systemRef")) {
				driverData.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				driverData.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				driverData.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				driverData.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				driverData.put("authCode", data.get("authCode"));
			}
			if (data.containsKey("data")) {
				driverData.put("data", data.get("data"));
			}
			if (data.containsKey("agnosInitTransactionParameter")) {
				driverData.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
			}
			if (data.containsKey("disableQuickChip")) {
				driverData.put("disableQuickChip", data.get("disableQuickChip"));
			}
			if (data.containsKey("currencyExponent")) {
				driverData.put("currencyExponent", data.get("currencyExponent"));
			}
			if (data.containsKey("qrCodeData")) {
				driverData.put("qrCodeData", data.get("qrCodeData"));
			}
			/* EMV optional parameter checking end */


			deviceConnection.startEmv(driverData);
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		
		// On the local path commandLock is acquired here, before the option is parsed.
		commandLock.acquire();
		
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
		if (compareBytes(deviceStatus, CurrencyUtils.hexToBytes("0338")) >= 0) {
			// The TLV always starts with DF39 carrying 100, then each optional value under its
			// tag. A value that encodeTlv cannot encode ends the call with INPUT_INVALID.
			String optionalTlv = "";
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
					// systemRef must be exactly 24 characters, transactionDate 4 and authCode 12.
					// A value there that is not a String makes the cast throw, and the outer catch
					// reports INPUT_INVALID.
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

				if (data.get("checkCardMode") != null) {
					Object value = data.get("checkCardMode");
					String str = BarcodeRenderer.encodeTlv(value, "DF0E");
					if (str == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					optionalTlv += str;
				}

				Object amount = data.get("amount");
				Object cashbackAmount = data.get("cashbackAmount");
				// Amount, cashback, currency and type are encoded together by one encodeTlv
				// overload, and only when an amount or cashback is present.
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

			// Payload layout: the prefix, the option byte (0 for START, 1 for force online) and
			// then the TLV bytes. Older devices get only the first two bytes.
			byte[] optionalTlvBytes = CurrencyUtils.hexToBytes(optionalTlv);
			byte[] payload = new byte[optionalTlvBytes.length+2];
			System.arraycopy(optionalTlvBytes, 0, payload, 2, optionalTlvBytes.length);
			payload[0] = commandPrefix;
			if (emvOption == EmvOption.START) {
				payload[1] = 0x00;
				isSuccess = sendCommand(new Command((byte) 0x86, payload));
			} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
				payload[1] = 0x01;
				isSuccess = sendCommand(new Command((byte) 0x86, payload));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			if (emvOption == EmvOption.START) {
				isSuccess = sendCommand(new Command((byte) 0x86, new byte[]{commandPrefix,0x00}));
			} else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
				isSuccess = sendCommand(new Command((byte) 0x86, new byte[]{commandPrefix,0x01}));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}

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
		Logger.log("[BBDeviceController] [selectApplication] index : " + applicationIndex);
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		
		// Worked example: with three applications, index 2 is sent as 3, because the device
		// numbers them from 1. An index outside 0 to applicationCount - 1, including any index
		// before the first list arrives, reports INPUT_OUT_OF_RANGE and then cancels the
		// selection.
		if (applicationIndex >= 0 && applicationIndex < applicationCount) {
			byte index = (byte) (applicationIndex + 1);
			byte[] data = new byte[]{index};
			boolean isSuccess = sendCommand(new Command((byte) 0x06, data));
			if (!isSuccess) {
				onError(Error.DEVICE_BUSY, "");
			}
		} else {
			onError(Error.INPUT_OUT_OF_RANGE, "");
			cancelSelectApplication();
		}
	}
	
	/**
	 * cancels the application selection
	 */
	public void cancelSelectApplication() {
		Logger.log("[BBDeviceController] [cancelSelectApplication]");
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		
		// Sends 0 on command 0x06. selectApplication never sends 0, because it adds 1 to the
		// index.
		byte[] data = new byte[]{0x00};
		boolean isSuccess = sendCommand(new Command((byte) 0x06, data));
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
		Logger.log("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.sendServerConnectivity(isConnected);
			return;
		}
		if (bluetoothConnected) {
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		// The local payload is one byte: 0x00 for connected and 0x01 for not connected, on command
		// 0x0c.
		byte[] data = new byte[] {
			(byte) (isConnected ? 0x00 : 0x01)
		};
		boolean isSuccess = sendCommand(new Command((byte) 0x0c, data));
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
		Logger.log("[BBDeviceController] [sendOnlineProcessResult] tlv : " + result);
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		// A null result sends command 0x12 with no payload. Otherwise the hex string is sent as
		// raw bytes with no prefix byte.
		if (result != null) {
			if (!BarcodeRenderer.isHexString(result)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			isSuccess = sendCommand(new Command((byte) 0x12, CurrencyUtils.hexToBytes(result)));
		} else {
			isSuccess = sendCommand(new Command((byte) 0x12, null));
		}
		
		if (!isSuccess) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

    public enum AmountInputType {
        AMOUNT_ONLY,
        AMOUNT_AND_CASHBACK,
        CASHBACK_ONLY,
        TIPS_ONLY,
        AMOUNT_AND_TIPS
    }

    public enum DisplayPromptOption {
        DISPLAY_ONLY,
        DISPLAY_WITH_CONFIRM_BUTTONS
    }

    public void sendTerminalTime(String terminalTime) {
        Logger.log("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
            audioDriver.sendTerminalTime(terminalTime);
		}
        else if (bluetoothConnected) {
            deviceConnection.sendTerminalTime(terminalTime);
        }
        else {
            // Routing uses getInternalConnectionMode(), but this headset check reads the connectionMode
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
                // Each pair of characters is parsed as a decimal number, not hex, and stored as
                // one byte: "102030405059" gives 10, 20, 30, 40, 50, 59, that is 0x0A, 0x14, 0x1E,
                // 0x28, 0x32, 0x3B. A pair that is not digits throws and is reported as
                // INPUT_INVALID_FORMAT.
                terminalTimeData = new byte[terminalTime.length() / 2];

                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    terminalTimeData[i / 2] = (byte) (Integer.parseInt(terminalTime.substring(i, i + 2)) & 0xFF);
                }
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            if (!sendCommand(new Command((byte) 0x80, terminalTimeData))) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
		}
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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

            // The local payload is one byte on command 0x24: 0x00 when confirmed, 0x01 when not.
            byte[] data = (isConfirmed) ? new byte[]{(byte) 0x00} : new byte[]{(byte) 0x01};
            if (!sendCommand(new Command((byte) 0x24, data))) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
		}
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String issuerScriptResults) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + issuerScriptResults);

        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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

            // On the local path issuerScriptResults is not sent; the payload is the same single
            // byte as in the one-argument form.
            byte[] data = (isConfirmed) ? new byte[]{(byte) 0x00} : new byte[]{(byte) 0x01};
            if (!sendCommand(new Command((byte) 0x24, data))) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
		}
    }

    public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
		Logger.log("[BBDeviceController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNextTimeout);
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
		}
        else if (bluetoothConnected) {
            // Printing exists only through the Bluetooth driver; numOfReceipt and the timeout go
            // in a new table.
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("numOfReceipt", numOfReceipt);
            data.put("reprintTimeout", reprintOrPrintNextTimeout);
            deviceConnection.startPrint(data);
        }
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void sendPrintData(byte[] data) {
        Logger.log("[BBDeviceController] [sendPrintData] data : " + data);
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "displayPrompt is not available in audio channel");
            return;
        }

        // The option is cast before the Bluetooth check, so a value of the wrong type is rejected
        // on every route. The caller's table is then changed in place to hold the driver's option
        // value.
        DisplayPromptOption option = null;
        try {
            option = (DisplayPromptOption) data.get("option");
        }
        catch (Exception e) {
            onError(Error.INPUT_INVALID, "Invalid option");
            return;
        }

        if (bluetoothConnected) {
            if (option != null) {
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
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
     * Sets the device to enter amount
     *
     * @param  data a <Hashtable> containing currencyCode, currencyCharacters (optional), currencyExponent (optional), amountInputType (optional), and setAmountTimeout (optional)
     * <font color="red"><b>Important:</b></font>
     * <br>
     * Use <b>1 to 3 currency characters only</b>
     */
    public void enableInputAmount(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [enableInputAmount] data : " + data);
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
			return;
		}

        // All three casts happen before routing, so a value of the wrong type is rejected whether
        // the call would go to Bluetooth or to the local path.
        String currencyCode = null;
        try {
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

        // Bluetooth gets a new table with only the known keys, each converted where needed.
        // Currency code checks happen only on the local path below.
        if (bluetoothConnected) {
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
            // Unlike sendTransaction, there is no default here: a code missing from
            // currencyExponents is rejected.
            if (currencyExponents.containsKey(currencyCode)) {
                exponent = currencyExponents.get(currencyCode);
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            // 1 length of currency characters and n currency characters
            if (currencyCharacters != null) {
                if (currencyCharacters.length < 1 || currencyCharacters.length > 3) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            }
            else {
                // Without characters given, the device is sent the DOLLAR character alone.
                currencyCharacters = new CurrencyCharacter[] {CurrencyCharacter.DOLLAR};
            }

            // Local payload: the prefix, 0x00 for enable, two currency bytes, the exponent, the
            // character count, each character's bytes and an optional type byte. Worked example
            // with code "36", no characters and exponent 2: prefix, 00, 00 36, 02, 01, then the
            // DOLLAR bytes. The flag is set before sending so handleResponse reports the reply as
            // an enable result.
            amountInputEnabled = true;
            ByteArrayOutputStream baOS = new ByteArrayOutputStream();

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
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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

            // The payload is the prefix then 0x01 on the same command 0x5C. Clearing the flag
            // first makes handleResponse report the reply as a disable result.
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

    public void updateAID(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateAID] data : " + data);
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.updateAID(data);
		}
        else if (bluetoothConnected) {
            deviceConnection.updateAID(data);
		}
        else {
            // There is no local command; without a driver the call reports CMD_NOT_AVAILABLE.
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void updateGprsSettings(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateGprsSettings] data : " + data);
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.updateGprsSettings(data);
		}
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void updateTerminalSetting(String tlvData) {
		Logger.log("[BBDeviceController] [updateTerminalSetting] tlv : " + tlvData);
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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

			// The limits count hex characters: 480 characters are 240 bytes, and an odd count
			// cannot form whole bytes.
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

			// Exactly one TLV is allowed. A parse that finds none is reported as TLV_INCORRECT
			// through the result callback rather than as an error.
			Hashtable<String, String> tlvDataTable = TlvUtils.parseTlv(tlvData);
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
					tagInt = Integer.parseInt(node, 16);
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
				}
				// Tags 9F33 and 9F35 can be read through readTerminalSetting but are not in this
				// writable list.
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
					// Value lengths are in hex characters, so 12 characters are the 6 bytes named
					// in the message. 9F4E and the other DF82 and DFDF tags in the list have no
					// length check.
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

			// The payload is the prefix followed by the TLV bytes, on command 0x46.
			byte[] tlvDataBytes = CurrencyUtils.hexToBytes(tlvData);

			ByteArrayOutputStream baOS = new ByteArrayOutputStream();
			baOS.write(commandPrefix);
			baOS.write(tlvDataBytes, 0, tlvDataBytes.length);

			// acquire() runs on this path only, just before the 0x46 command is queued.
			commandLock.acquire();
			if (!sendCommand(new Command((byte) 0x46, baOS.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
				return;
			}
		}
    }

    public void updateWiFiSettings(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [updateWiFiSettings] data : " + data);
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
        if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
		}
        else if (bluetoothConnected) {
            deviceConnection.readGprsSettings();
		}
        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }
	
	/**
	 * Values of these four enums are translated by AudioParameterMapper.map or
	 * BarcodeRenderer.mapParameter before they reach a driver.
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
	 * Reads one terminal setting tag. The busy check and setCommandType come before routing, so the
	 * command is tracked whichever channel serves it.
	 */
	public void readTerminalSetting(String dol) {
		Logger.log("[BBDeviceController] [readTerminalSetting] dol : " + dol);
		// A busy tracker ends the call with DEVICE_BUSY and keeps the earlier command tracked,
		// since keepCommandManager is true.
		if (commandManager.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandManager.getCommandType() + " ***",
					true);
			return;
		}
		// The tag is stored with the command so that handleReadTerminalSettingResult can key the
		// result by it.
		commandManager.setCommandType(CommandTracker.CommandType.READ_TERMINAL_SETTING, 0, dol);
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.readTerminalSetting(dol);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.readTerminalSetting(dol);
			return;
		}
		// Reached only when getInternalConnectionMode() did not report AUDIO and no Bluetooth link is up.
		// An unplugged headset then ends the call with onNoAudioDeviceDetected.
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		// Worked example: "DF8401" is six hex characters and parses to 0xDF8401, inside the
		// allowed range, so when splitTags finds one tag it is sent on command 0x48 as the prefix
		// followed by DF 84 01. An empty or odd-length dol ends with INPUT_INVALID_FORMAT.
		if (dol.length() != 0 && dol.length() % 2 == 0) {
			if (!BarcodeRenderer.isHexString(dol)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			List tags = BarcodeRenderer.splitTags(dol);
			if (tags.size() > 1) {
				onError(Error.INPUT_INVALID, "Read multiple tags not supported.");
				return;
			}
			if (tags.size() == 0) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			int tagValue = 0;
			try {
				tagValue = Integer.parseInt(dol, 16);
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			// only these tags and the range DF8400 to DF847F may be read
			if (!dol.equalsIgnoreCase("9F01") && !dol.equalsIgnoreCase("9F1A") && !dol.equalsIgnoreCase("5F2A")
					&& !dol.equalsIgnoreCase("5F36") && !dol.equalsIgnoreCase("9F4E") && !dol.equalsIgnoreCase("9F16")
					&& !dol.equalsIgnoreCase("9F1C") && !dol.equalsIgnoreCase("DF8238") && !dol.equalsIgnoreCase("DF8272")
					&& !dol.equalsIgnoreCase("DF8273") && !dol.equalsIgnoreCase("DF8274")
					&& !dol.equalsIgnoreCase("DF8275") && !dol.equalsIgnoreCase("DF8276")
					&& !dol.equalsIgnoreCase("DF8277") && !dol.equalsIgnoreCase("9F33") && !dol.equalsIgnoreCase("9F35")
					&& !dol.equalsIgnoreCase("DF8367") && !dol.equalsIgnoreCase("DF8370")
					&& !dol.equalsIgnoreCase("DF837B") && !dol.equalsIgnoreCase("DFDF02")
					&& !dol.equalsIgnoreCase("DFDF05") && !dol.equalsIgnoreCase("DFDF45")
					&& !dol.equalsIgnoreCase("DFDF46") && (tagValue < 0xDF8400 || tagValue > 0xDF847F)) {
				onError(Error.INPUT_INVALID, "Tag " + dol + " not allowed to read");
				return;
			}
			if (!BarcodeRenderer.isHexString(dol)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] tagBytes = CurrencyUtils.hexToBytes(dol);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(commandPrefix);
			stream.write(tagBytes, 0, tagBytes.length);
			// The command lock is taken before every local send so a new response is not mixed with
			// leftovers of the previous one.
			commandLock.acquire();
			if (!sendCommand(new Command((byte) 0x48, stream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
			return;
		}
		onError(Error.INPUT_INVALID_FORMAT, "");
	}
	
	public void readWiFiSettings() {
		Logger.log("[BBDeviceController] [readWiFiSettings]");
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.readWiFiSettings();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	public void getEmvCardData() {
		Logger.log("[BBDeviceController] [getEmvCardData]");
		// getEmvCardData and getEmvCardNumber both send command 0x2c; only the cardNumberOnly flag
		// set here decides what onReturnEmvCardDataResult delivers.
		cardNumberOnly = false;
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		commandLock.acquire();
		if (!sendCommand(new Command((byte) 0x2c, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	public void getEmvCardNumber() {
		Logger.log("[BBDeviceController] [getEmvCardNumber]");
		cardNumberOnly = true;
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		commandLock.acquire();
		if (!sendCommand(new Command((byte) 0x2c, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	/**
	 * Tracked in commandManager, so a second call while busy gets DEVICE_BUSY instead of a send.
	 */
	public void getCAPKList() {
		Logger.log("[BBDeviceController] [getCAPKList]");
		// keepCommandManager is true here, so the rejected call leaves the earlier command
		// tracked.
		if (commandManager.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandManager.getCommandType() + " ***",
					true);
			return;
		}
		commandManager.setCommandType(CommandTracker.CommandType.GET_CAPK_LIST);
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		commandLock.acquire();
		if (!sendCommand(new Command((byte) 0x6e, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	public void getCAPKDetail(String location) {
		Logger.log("[BBDeviceController] [getCAPKDetail] location : " + location);
		if (commandManager.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandManager.getCommandType() + " ***",
					true);
			return;
		}
		commandManager.setCommandType(CommandTracker.CommandType.GET_CAPK_DETAIL);
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		if (!BarcodeRenderer.isHexString(location)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		Hashtable hashtable = new Hashtable<>();
		hashtable.put("location", location);
		if (!BarcodeRenderer.isValidCapkData(hashtable)) {
			onError(Error.INPUT_INVALID, "Invalid CAPK location");
			return;
		}
		// Worked example: location "3" is padded to "03" and wrapped as tag DF824A with a one-byte
		// length. The payload is the prefix followed by those TLV bytes, on command 0x64.
		String paddedLocation = location;
		if (paddedLocation.length() % 2 != 0) {
			paddedLocation = "0" + paddedLocation;
		}
		String tlv = "DF824A" + TlvUtils.encodeLength(paddedLocation.length() / 2) + paddedLocation;
		if (!BarcodeRenderer.isHexString(tlv)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(commandPrefix);
		stream.write(CurrencyUtils.hexToBytes(tlv), 0, tlv.length() / 2);
		commandLock.acquire();
		if (!sendCommand(new Command((byte) 0x64, stream.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	public void findCAPKLocation(Hashtable<String, String> hashtable) {
		Logger.log("[BBDeviceController] [findCAPKLocation] data : " + hashtable);
		if (commandManager.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandManager.getCommandType() + " ***",
					true);
			return;
		}
		// Marking the tracker as FIND_CAPK_LOCATION makes onReturnCAPKLocation pass the answer to
		// the listener.
		commandManager.setCommandType(CommandTracker.CommandType.FIND_CAPK_LOCATION);
		findCAPKLocationInternal(hashtable);
	}
	
	/**
	 * Has no busy check or setCommandType of its own. Callers must start the command in
	 * commandManager first.
	 */
	public void findCAPKLocationInternal(Hashtable<String, String> hashtable) {
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		// Both rid and index are needed. The TLV is the index under 9F22 followed by the rid under
		// DF824B, each padded to whole bytes, and it is sent on command 0x66 after the prefix.
		String rid = hashtable.get("rid");
		String index = hashtable.get("index");
		if (rid != null && index != null) {
			if (!BarcodeRenderer.isValidCapkData(hashtable)) {
				onError(Error.INPUT_INVALID, "Invalid input");
				return;
			}
			String prefix = "";
			String suffix = "";
			String paddedIndex = index;
			if (paddedIndex.length() % 2 != 0) {
				paddedIndex = "0" + paddedIndex;
			}
			String indexTlv = prefix + "9F22" + TlvUtils.encodeLength(paddedIndex.length() / 2) + paddedIndex;
			String paddedRid = rid;
			if (paddedRid.length() % 2 != 0) {
				paddedRid = "0" + paddedRid;
			}
			String tlv = indexTlv + "DF824B" + TlvUtils.encodeLength(paddedRid.length() / 2) + paddedRid;
			if (!BarcodeRenderer.isHexString(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(commandPrefix);
			stream.write(CurrencyUtils.hexToBytes(tlv), 0, tlv.length() / 2);
			commandLock.acquire();
			if (!sendCommand(new Command((byte) 0x66, stream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
			return;
		}
		onError(Error.INPUT_INVALID, "");
	}
	
	/**
	 * Sends the same location request as findCAPKLocation. Only the command recorded in
	 * commandManager tells the two apart.
	 */
	public void removeCAPK(Hashtable<String, String> hashtable) {
		Logger.log("[BBDeviceController] [removeCAPK] data : " + hashtable);
		if (commandManager.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandManager.getCommandType() + " ***",
					true);
			return;
		}
		// The REMOVE_CAPK type is what makes onReturnCAPKLocation write a placeholder CAPK instead
		// of reporting the location.
		commandManager.setCommandType(CommandTracker.CommandType.REMOVE_CAPK);
		findCAPKLocationInternal(hashtable);
	}
	
	public void updateCAPK(CAPK capk) {
		Logger.log("[BBDeviceController] [updateCAPK] CAPK : " + BarcodeRenderer.formatCapk(capk));
		if (commandManager.isBusy()) {
			dispatchError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandManager.getCommandType() + " ***",
					true);
			return;
		}
		commandManager.setCommandType(CommandTracker.CommandType.UPDATE_CAPK);
		updateCAPKInternal(capk);
	}
	
	/**
	 * Has no busy check or setCommandType of its own. Callers must start UPDATE_CAPK first.
	 */
	public void updateCAPKInternal(CAPK capk) {
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.updateCAPK(AudioParameterMapper.toAudioCapk(capk));
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.updateCAPK(BarcodeRenderer.toDeviceCapk(capk));
			return;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		// The CAPK must pass the format check, and its checksum must equal the one
		// calculateCapkChecksum computes, compared without regard to case.
		if (!BarcodeRenderer.isValidCapk(capk)) {
			onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
			return;
		}
		if (!BarcodeRenderer.calculateCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
			onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
			return;
		}
		// Fields are written in a fixed tag order: location DF824A, rid DF824B, index 9F22,
		// exponent DF824D, size DF8250, modulus DF824E and checksum DF824F, each padded to whole
		// bytes.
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
		if (!BarcodeRenderer.isHexString(tlv)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		// The CAPK is sent in chunks. dataOffset has to restart at 0 before the first chunk,
		// because it is shared with encryptionData.
		capkData = CurrencyUtils.hexToBytes(tlv);
		dataOffset = 0;
		sendUpdateChunk();
	}
	
	public void getEmvReportList() {
		Logger.log("[BBDeviceController] [getEmvReportList]");
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		commandLock.acquire();
		// Local command 0x6a carries only the prefix.
		if (!sendCommand(new Command((byte) 0x6a, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	public void getEmvReport(String applicationIndex) {
		Logger.log("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		// Worked example: applicationIndex "1" is padded to "01" and sent as tag DF24 with a
		// one-byte length, after the prefix, on command 0x6c.
		String paddedIndex = applicationIndex;
		if (paddedIndex.length() % 2 != 0) {
			paddedIndex = "0" + paddedIndex;
		}
		String tlv = "DF24" + TlvUtils.encodeLength(paddedIndex.length() / 2) + paddedIndex;
		if (!BarcodeRenderer.isHexString(tlv)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(commandPrefix);
		stream.write(CurrencyUtils.hexToBytes(tlv), 0, tlv.length() / 2);
		commandLock.acquire();
		if (!sendCommand(new Command((byte) 0x6c, stream.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
	
	public void encryptPin(Hashtable<String, Object> hashtable) {
		Logger.log("[BBDeviceController] [encryptPin] data keys : " + (hashtable == null ? null : hashtable.keySet()));
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.encryptPin(hashtable);
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.encryptPin(hashtable);
			return;
		}
		// Only the drivers can encrypt a PIN; there is no local command.
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	public void encryptDataWithSettings(Hashtable<String, Object> hashtable) {
		Logger.log("[BBDeviceController] [encryptDataWithSettings] data keys : " + (hashtable == null ? null : hashtable.keySet()));
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			// Audio and Bluetooth replace the enum values in the caller's table in place. A value
			// of the wrong type throws inside the try and becomes INPUT_INVALID. The local path
			// sends only the data entry, in chunks, and ignores the other settings.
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
					hashtable.put("encryptionMethod", BarcodeRenderer.mapParameter((EncryptionMethod) hashtable.get("encryptionMethod")));
				}
				if (hashtable.containsKey("encryptionKeySource")) {
					hashtable.put("encryptionKeySource",
							BarcodeRenderer.mapParameter((EncryptionKeySource) hashtable.get("encryptionKeySource")));
				}
				if (hashtable.containsKey("encryptionPaddingMethod")) {
					hashtable.put("encryptionPaddingMethod",
							BarcodeRenderer.mapParameter((EncryptionPaddingMethod) hashtable.get("encryptionPaddingMethod")));
				}
				if (hashtable.containsKey("keyUsage")) {
					hashtable.put("keyUsage", BarcodeRenderer.mapParameter((EncryptionKeyUsage) hashtable.get("keyUsage")));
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
		// On the local path the lock is acquired here, before the data checks below.
		commandLock.acquire();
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
		// 16 hex characters are 8 bytes, so the data must be whole 8-byte blocks.
		if (data.length() % 16 != 0) {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		if (!BarcodeRenderer.isHexString(data)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		// Sent in chunks starting at offset 0. dataOffset is shared with capkData, so it is reset
		// here.
		encryptionData = CurrencyUtils.hexToBytes(data);
		dataOffset = 0;
		sendFirmwareChunk();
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
	
	protected static com.bbpos.devicecore.BarcodeReader barcodeReader = null;
	protected static boolean apduLengthOmitted = false;

	public void injectSessionKey(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [injectSessionKey] data : " + data.keySet());
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		// Two local forms. A non-empty data entry is sent as a DF827D TLV on command 0xA2.
		// Otherwise index, encSK and kcv are all needed and are sent on command 0x90. Either
		// successful send sets autoConfig.
		String plainSkID = data.get("data");
		String sessionKeyID = data.get("index");
		String encryptedSessionKey = data.get("encSK");
		String sessionKeyVerValue = data.get("kcv");

		if (plainSkID != null && !plainSkID.equals("")) {
			commandLock.acquire();
			String tag = "DF827D";
			String rawDataStr = "";
			String tlvField = "";
			Object obj = data.get("data");

			if (obj != null) {
				tlvField = BarcodeRenderer.encodeTlv(obj, tag);
				if (tlvField == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				rawDataStr += tlvField;
			}
			
			if (!BarcodeRenderer.isHexString(rawDataStr)) {
				this.onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] datas = CurrencyUtils.hexToBytes(rawDataStr);
			stream.write(this.commandPrefix);
			stream.write(datas, 0, datas.length);
			
			boolean success = sendCommand(new Command((byte) 0xA2, stream.toByteArray()));
			if (!success) {
				this.onError(Error.DEVICE_BUSY, "");
			} else {
				this.autoConfig = true;
			}
		} else if (sessionKeyID != null && encryptedSessionKey != null && sessionKeyVerValue != null
				&& !sessionKeyID.equals("") && !encryptedSessionKey.equals("")
				&& !sessionKeyVerValue.equals("")) {
			// encSk format check
			int sessionKeyIDNum = 0;
			// index must be a decimal number from 0 to 4; encSK must decode to 8 or 16 bytes and
			// kcv to 3.
			try {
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
				if (sessionKeyVerValueBytes.length != 3) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}

			commandLock.acquire();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
			String cmdType = "A800";
			String paramsType = "0101";
			// Worked example with a 16-byte key: the length is 1 + 16 + 3 = 20, so the header is
			// A8 00 01 01 14, and the payload is the prefix, that header, the key index byte, 16
			// key bytes and 3 check bytes, 26 bytes in all.
			byte length = (byte) (1 + encryptedSessionKeyBytes.length + sessionKeyVerValueBytes.length); 
			String cmdStr = cmdType + paramsType + CurrencyUtils.byteToHex(length);
			byte[] datas = CurrencyUtils.hexToBytes(cmdStr);
			
			stream.write(this.commandPrefix);
			stream.write(datas, 0, datas.length);
			stream.write(sessionKeyIDNum);	// Key Index
			stream.write(encryptedSessionKeyBytes, 0, encryptedSessionKeyBytes.length);
			stream.write(sessionKeyVerValueBytes, 0, sessionKeyVerValueBytes.length);

			boolean success = sendCommand(new Command((byte) 0x90, stream.toByteArray()));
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
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			// Audio ignores data and calls startPowerOn; the local path sends command 0x26 with
			// only the prefix.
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
		commandLock.acquire();
		byte[] commandByte = new byte[1];
		commandByte[0] = this.commandPrefix;
		boolean success = sendCommand(new Command((byte) 0x26, commandByte));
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
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		commandLock.acquire();
		byte[] commandByte = new byte[1];
		commandByte[0] = this.commandPrefix;
		// Local command 0x28 carries only the prefix.
		boolean success = sendCommand(new Command((byte) 0x28, commandByte));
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
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			// Audio accepts the length as a String or an Integer; any other type, a missing apdu
			// or a non-String apdu gives INPUT_INVALID.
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

		// apduLengthOmitted records whether the caller gave a length; a length that is not given
		// is sent as zero.
		if (data.containsKey("apduLength")) {
			apduLengthOmitted = false;
		} else {
			apduLengthOmitted = true;
		}
		
		commandLock.acquire();
		if (!BarcodeRenderer.isHexString(apdu)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Expected response length as two bytes, high byte first
		int lengthData = apduLength;
		stream.write((byte) ((lengthData >> 8) & 0xFF));
		stream.write((byte) (lengthData & 0xFF));
		
		byte[] datas = CurrencyUtils.hexToBytes(apdu);
		stream.write(datas, 0, datas.length);
		
		boolean success = sendCommand(new Command((byte) 0x78, stream.toByteArray()));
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
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		commandLock.acquire();
		
		// Encoded field for tag DF8303, only added when a vendor token is given
		String tag = "DF8303";
		String rawDataStr = "";
		String tlvField = "";
		try {
			if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
				// Dummy value
				tlvField = BarcodeRenderer.encodeTlv("00", tag);
				if (tlvField == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				rawDataStr += tlvField;
			}
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}
		
		// Only the token's presence is encoded: a non-empty token adds tag DF8303 with the value
		// "00", and the token itself is kept in extraInfo, where isSessionInitialized finds it.
		// The payload is the prefix, 0x00, 0xFA and then that TLV, on command 0x50.
		setExtraInfo(vendorToken);
		byte[] cmdDatas = CurrencyUtils.hexToBytes(rawDataStr);
		byte cmdBuffer[] = new byte[3 + cmdDatas.length];
		System.arraycopy(cmdDatas, 0, cmdBuffer, 3, cmdDatas.length);
		cmdBuffer[0] = this.commandPrefix;
		cmdBuffer[1] = 0;
		cmdBuffer[2] = (byte) 0xFA;
		sendCommand(new Command((byte) 0x50, cmdBuffer));
	}

	/**
	 * This method is used to check if a VAS/smartcard session has been started.
	 * @return true if the session has been initialized, false otherwise
	 */
	public boolean isSessionInitialized() {
		Logger.log("[BBDeviceController] [isSessionInitialized]");
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			return audioDriver.isSessionInitialized();
		}
		if (bluetoothConnected) {
			return deviceConnection.isSessionInitialized();
		}
		// Off audio and Bluetooth, the session counts as started whenever the token that
		// initSession keeps is non-null and non-empty.
		if (extraInfo == null || extraInfo.equalsIgnoreCase("")) {
			return false;
		}
		return true;
	}
	
	/**
	 * This method is to reset/end any on-going session.
	 */
	public void resetSession() {
		Logger.log("[BBDeviceController] [resetSession]");
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			audioDriver.resetSession();
			return;
		}
		if (bluetoothConnected) {
			deviceConnection.resetSession();
			return;
		}
		// There is no local device command; clearing extraInfo makes isSessionInitialized report
		// false.
		this.clearExtraData();
	}

	/**
	 * This method is used to start auto configuration of an audio jack reader.
	 */
	public void startAudioAutoConfig() {
		Logger.log("[BBDeviceController] [startAudioAutoConfig]");
		// Calls the audio driver directly in any mode. After releaseBBDeviceController,
		// audioDriver is null until getInstance or startAudio creates it again.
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
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			// Only the drivers support NFC detection; vasTerminalMode is converted in place in the
			// caller's table.
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode mode;
				try {
					mode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				com.bbpos.audio.AudioTypes.VasTerminalMode convertedMode = AudioParameterMapper.convert(mode);
				if (convertedMode == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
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
				BluetoothDriver.VasTerminalMode convertedMode = BarcodeRenderer.toNfcMode(mode);
						
				if (convertedMode == null) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", convertedMode);
			}
			deviceConnection.startNfcDetection(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	public void startBarcodeReader() {
		Logger.log("[BBDeviceController] [startBarcodeReader]");
		// Barcode calls go to the reader built in the constructor, independent of the card reader
		// link.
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
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			// Works on a shallow clone, so the caller's table keeps its ReadNdefRecord value while
			// the driver gets its own converted one.
			Hashtable<String, Object> copyData = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				copyData.put("readNdefRecord", AudioParameterMapper.convert((ReadNdefRecord) data.get("readNdefRecord")));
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
		// Only the driver connection supports this; audio and the local path report
		// CMD_NOT_AVAILABLE.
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
		if (bluetoothConnected) {
			// Keys are visited in sorted order, so they must all be Strings. Each ledIndex entry's
			// mode is converted inside its nested table, which is changed in place.
			Object[] keys = data.keySet().toArray();
			Arrays.sort(keys);
			for (Object key : keys) {
				if (((String) key).startsWith("ledIndex")) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> ledTable = (Hashtable<String, Object>) data.get(key);
					if (ledTable.containsKey("mode")) {
						LEDMode mode;
						try {
							mode = (LEDMode) ledTable.get("mode");  
						} catch (Exception e) {
							this.onError(Error.INPUT_INVALID, "");
							return;
						}
						BluetoothDriver.LedMode convertedMode = BarcodeRenderer.toLedMode(mode);
						if (convertedMode == null) {
							this.onError(Error.INPUT_INVALID, "");
							return;
						}
						ledTable.put("mode", convertedMode);
						data.put((String) key, ledTable);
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
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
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
		// Asks the audio driver, not AudioDeviceReceiver, and returns false once the driver has
		// been released.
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
		// BLUETOOTH_2 and BLUETOOTH_4 both become BLUETOOTH; each other internal value maps to the
		// public value of the same name.
		ConnectionMode result = ConnectionMode.NONE;
		if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
			result = ConnectionMode.AUDIO;
		} else if (getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
			result = ConnectionMode.BLUETOOTH;
		} else if (getInternalConnectionMode() == ConnectionModeInternal.BLUETOOTH_4) {
			result = ConnectionMode.BLUETOOTH;
		} else if (getInternalConnectionMode() == ConnectionModeInternal.NONE) {
			result = ConnectionMode.NONE;
		} else if (getInternalConnectionMode() == ConnectionModeInternal.SERIAL) {
			result = ConnectionMode.SERIAL;
		} else if (getInternalConnectionMode() == ConnectionModeInternal.USB) {
			result = ConnectionMode.USB;
		}
		Logger.log("[BBDeviceController] [getConnectionMode] result : " + result);
		return result;
	}
	
	/**
	 * Routing decisions go through this accessor, while the connect and disconnect guards read
	 * connectionMode directly.
	 */
	protected ConnectionModeInternal getInternalConnectionMode() {
		return connectionMode;
	}
	
	public static byte[] getImageCommand(Bitmap image, int threshold) {
		Logger.log("[BBDeviceController] [getImageCommand] bitmap : " + image + ", threshold : " + threshold);

		// Builds printer bytes for a bitmap up to 384 pixels wide and returns null for anything
		// wider. The image is encoded twice, as per-line run lengths and as 8-row bands of packed
		// bits, and the shorter encoding is returned.
		if (image.getWidth() > 384) {
			return null;
		}

	    boolean checkBlack;
	    int color, len, lineEndpos, bytesWidth;
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	        
	    // imageData holds 1 for each dark pixel, row by row, for the packed encoding below.
	    byte[] imageData = new byte[image.getWidth()*image.getHeight()];

	    // first format: run lengths of alternating white and black pixels per line
	    for (int y = 0; y < image.getHeight(); y++) {
	        len = 0;
	        lineEndpos = 1;
	        checkBlack = false;
	        
	        // Each line starts with the three header bytes and the width as two bytes, low byte
	        // first: 384 becomes 0x80, 0x01.
	        byte[] cmdNum = CurrencyUtils.hexToBytes("1B2A43");  
	        output.write(cmdNum, 0, cmdNum.length);  
	        output.write((byte)image.getWidth());
	        output.write((byte) (image.getWidth()>>8));
	        for (int x = 0; x < image.getWidth(); x++) {
	            color = image.getPixel(x, y);
	            int r = (color>>16)&0xFF;
	            int g = (color>>8)&0xFF;
	            int b = (color>>0)&0xFF;
	            int alpha = (color>>24)&0xFF;
	            // A pixel is dark when alpha is at least 50 and the average of red, green and blue
	            // is below threshold, so mostly transparent pixels count as light whatever their
	            // colour.
	            if ((alpha>=50)&&(((r+g+b)/3)<threshold)) {
	            	imageData[x+y*image.getWidth()] = 1;
	            	    // Runs alternate light then dark and start with light, so a line that
	            	    // begins dark first writes a zero-length light run. Worked example for a
	            	    // 5-pixel line light, light, light, dark, dark: the bytes after the header
	            	    // are 3 and 2, then 0x0A.
	            	    if (checkBlack) {
	                         len += lineEndpos;
	                         // A run longer than 255 is split by writing 255 and a zero-length run
	                         // of the other colour: 300 light pixels become 255, 0, 45.
	                         if (len > 255) {
	                        	 output.write(255);
		                         output.write(0);
		                         len -= 255;
	                         }
	                     } else {
	                         checkBlack = true;
	                         output.write((byte)len);
	                         len = 0;
	                         len += lineEndpos;
	                     }
	            } else {
	            	imageData[x+y*image.getWidth()] = 0;
	                if (!checkBlack) {
	                    len += lineEndpos;
	                    if (len > 255) {
	                   	 output.write(255);
	                     output.write(0);
	                     len -= 255;
	                    }
	                } else {
	                    checkBlack = false;
	                    output.write((byte)len);
	                    len = 0;
	                    len += lineEndpos;
	                }
	            }
	        }
	        if (len > 0) {
	        	 output.write((byte)len);
	             len = 0;
	        }
	        output.write(0x0A);
	    }
	    byte[] runLengthBytes = output.toByteArray();

	    // second format: 8 vertical pixels packed into each byte
	    byte[] packedBytes;
	    // Worked example: height 10 gives ceil(10 / 8) = 2 bands, and the second band uses only
	    // its top two bits, for rows 8 and 9.
	    byte[] packedBands = new byte[image.getWidth()*(int)Math.ceil(image.getHeight()/8.0)];
	    for (int x = 0; x < image.getWidth(); x++) {
	        for (int y = 0; y < (int) Math.ceil(image.getHeight()/8.0); y++) {	        	        	
	            for (int bit = 0; bit < 8; bit++) {
	                if (y*8+bit < image.getHeight()) {
	                    // Row y*8+bit lands in bit 7-bit, so the top row of each band is the most
	                    // significant bit.
	                    packedBands[x+y*image.getWidth()] |= imageData[x+(y*8+bit)*image.getWidth()]<<(7-bit);
	                }
	            }
	        }
	    }	
	    
	    
	    // The first format's bytes were already copied into runLengthBytes, so the stream is reused
	    // for the second.
	    output.reset();
	    bytesWidth = image.getWidth();
	    
	    // One band per pass: the header, the width as two bytes low first, one byte per column,
	    // then 0x0A.
	    for (int i = 0; i < packedBands.length/bytesWidth; i++) {
	    	 
	    	 byte[] cmdNumTemp = CurrencyUtils.hexToBytes("1B2A00");  
		     output.write(cmdNumTemp, 0, cmdNumTemp.length);
	    	 output.write((byte)bytesWidth);
	    	 output.write((byte) (bytesWidth>>8));
	    	 byte[] b  = new byte[bytesWidth];
	    	 System.arraycopy(packedBands, i*bytesWidth, b, 0, b.length);
	    	 output.write(b, 0, b.length);
	    	 output.write(0x0A);
	    	 
	    }
	
	    packedBytes = output.toByteArray();
	    
	    // use whichever format is shorter
	    byte[] result;
	    
	    // On a tie the packed encoding is returned.
	    if (runLengthBytes.length < packedBytes.length) {
	    	result = runLengthBytes;
	    } else {
	    	result = packedBytes;
	    }
	    
		return result;
	}
	
	public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
		Logger.log("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);
		// Builds a printed barcode from barcodeDataString, barcodeHeight and barcodeType, which
		// must be "39" or "128". A missing value, empty data, a non-numeric height, an unknown
		// type or an unsupported character gives null.
		String barcodeDataString = barcodeData.get("barcodeDataString");
		String barcodeHeight = barcodeData.get("barcodeHeight");
		String barcodeType = barcodeData.get("barcodeType");
		if (barcodeDataString==null || barcodeHeight==null || barcodeType==null) {
			return null;
		}
		if (barcodeDataString.equals("")) {
			return null;
		}
		int height;
		try {
			height = Integer.parseInt(barcodeHeight);
		} catch (Exception e) {
			return null;
		}
		String barcode = "";
		if (barcodeType.equals("39")) {
			// Code 39: the start pattern, then each character's pattern followed by one 0 module
			// as the gap, then the end pattern.
			String startPattern = "1001011011010";
			String endPattern   = "100101101101";
			barcode += startPattern;
			
			for (int i=0; i<barcodeDataString.length(); i++) {
				Character character = barcodeDataString.charAt(i);
				if (!BarcodeTables.code39Index.containsKey(character)) {
					return null;
				}
				int pos = BarcodeTables.code39Index.get(character);
				barcode += BarcodeTables.code39Patterns[pos] + "0";
			}
			
			barcode += endPattern;
			// The module string is limited to 384 characters, the same limit as the image width;
			// longer data returns null.
			if (barcode.length() > 384) {
				return null;
			}
			return BarcodeRenderer.render(barcode, height);
		} else if (barcodeType.equals("128")) {
			String startPattern = "11010010000"; // code128B
			String stopPattern  = "1100011101011";
			
			barcode += startPattern;
			
			// The Code 128 checksum starts at 104 and adds each character's table position times
			// its 1-based place; the pattern at the sum modulo 103 follows the data. Worked
			// example: positions 1 and 2 give 104 + 1 + 4 = 109, and 109 % 103 = 6.
			int checksum = 104;
			for (int i=0; i<barcodeDataString.length(); i++) {
				Character character = barcodeDataString.charAt(i);
				if (!BarcodeTables.code128Index.containsKey(character)) {
					return null;
				}
				int pos = BarcodeTables.code128Index.get(character);
				barcode += BarcodeTables.code128Patterns[pos];
				checksum += pos * (i+1);
			}
			barcode += BarcodeTables.code128Patterns[checksum%103];
			barcode += stopPattern;
			if (barcode.length() > 384) {
				return null;
			}
			return BarcodeRenderer.render(barcode, height);
		} else {
			return null;
		}			
	}

	public static byte[] getUnicodeCommand(String str) {
		Logger.log("[BBDeviceController] [getUnicodeCommand] s : " + str);

		// Returns 0x1c 0x55, the byte count as two bytes low byte first, then each char as two
		// bytes high byte first. Null gives an empty array.
		if (str == null) {
			return new byte[0];
		}

		str = UnicodeConverter.convert(str);

		// Worked example: if the converter leaves "AB" unchanged, strBytes is 00 41 00 42 and the
		// result is 1C 55 04 00 00 41 00 42.
		byte[] strBytes = new byte[str.length() * 2];;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			strBytes[i*2]   = (byte)((c >> 8) & 0xff);
			strBytes[i*2+1] = (byte)((c     ) & 0xff);
		}
		byte[] byteArray = new byte[4 + strBytes.length];
		byteArray[0] = (byte)0x1c;
		byteArray[1] = (byte)0x55;
		byteArray[2] = (byte)((strBytes.length     ) & 0xFF);
		byteArray[3] = (byte)((strBytes.length >> 8) & 0xFF);
		System.arraycopy(strBytes, 0, byteArray, 4, strBytes.length);

		return byteArray;
	}

	public void startSerial() {
		Logger.log("[BBDeviceController] [startSerial]");
		Logger.log("[BBDeviceController] [startSerial] " + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);
		
		// The custom serial permission is required. From NONE the mode becomes SERIAL and
		// startConnection builds the serial driver; any other mode reports which link is already
		// active.
		boolean permission = checkBbposPermission();
		if (!permission) {
			onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		if (connectionMode==ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.SERIAL);
			startConnection();
			
		} else if (connectionMode==ConnectionModeInternal.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
			return;
		}
	}
	
	/**
	 * Stops the serial driver if one exists and sets the mode to NONE. deviceConnection keeps its
	 * reference and bluetoothConnected is not cleared here.
	 */
	public void stopSerial() {
		Logger.log("[BBDeviceController] [stopSerial]");

		boolean permission = checkBbposPermission();
		if (!permission) {
			onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}
		
		if (connectionMode==ConnectionModeInternal.SERIAL) {
			if (deviceConnection!=null) {
				deviceConnection.stopSerial();
			}
			setConnectionMode(ConnectionModeInternal.NONE);
			
		} else if (connectionMode==ConnectionModeInternal.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.NONE) {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
			return;
		}		
	}

	public void startAudio() {
		Logger.log("[BBDeviceController] [startAudio]");
		Logger.log("[BBDeviceController] [startAudio] " + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);
		
		// Needs RECORD_AUDIO. From NONE the callback and driver are rebuilt if
		// releaseBBDeviceController cleared them, re-registering the headset receiver with a new
		// driver, and then the driver starts. The mode is set to AUDIO before the driver starts.
		boolean permission = checkAudioPermission();
		if (!permission) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}
		
		if (connectionMode==ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.AUDIO);
			
			if (audioCallback==null) {
				audioCallback = new AudioListener(instance);
			}
			
			if (audioDriver==null) {
				audioDriver = AudioChannel.create(appContext, audioCallback);
				appContext.getApplicationContext().registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			}
			audioDriver.startAudio();
			
		} else if (connectionMode==ConnectionModeInternal.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
			return;
			
		}
	}

	public void stopAudio() {
		Logger.log("[BBDeviceController] [stopAudio]");
		
		boolean permission = checkAudioPermission();
		if (!permission) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}
		
		// The driver's session is ended before audio stops, and then the mode returns to NONE.
		if (connectionMode==ConnectionModeInternal.AUDIO) {
			audioDriver.resetSession();
			audioDriver.stopAudio();
			setConnectionMode(ConnectionModeInternal.NONE);
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
			return;
			
		} else if (connectionMode==ConnectionModeInternal.NONE) {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
			return;
		}
	}

	public void startUsb() {
		Logger.log("[BBDeviceController] [startUsb]");
		Logger.log("[BBDeviceController] [startUsb] " + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);
		
		// Needs API 15 and the USB host feature. From NONE it sets USB and CONNECTING, empties
		// deviceStatus, stops any old driver and starts a new one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getInternalConnectionMode()==ConnectionModeInternal.NONE) {
				setConnectionMode(ConnectionModeInternal.USB);
				setConnectionState(ConnectionState.CONNECTING);
				// An empty deviceStatus compares as equal in compareBytes, so local version checks
				// treat the device as new enough.
				deviceStatus = new byte[0];
				// Stopping first drops any driver left from an earlier link before startConnection
				// builds the USB one.
				stopConnection(); 
				startConnection();
				
			} else if (connectionMode==ConnectionModeInternal.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
				return;
				
			} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
				return;
				
			} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
				return;
				
			} else if (connectionMode==ConnectionModeInternal.USB) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
				return;
				
			} else if (connectionMode==ConnectionModeInternal.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
				return;
			}
			
		} else {
			onError(Error.USB_NOT_SUPPORTED, "");
			return;
		}
	}

	public void stopUsb() {
		Logger.log("[BBDeviceController] [stopUsb]");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			// Refused while the state is CONNECTING. Otherwise the driver is stopped and released;
			// this method does not change connectionMode or connectionState.
			if (getInternalConnectionMode()==ConnectionModeInternal.USB) {
				if (getConnectionState()==ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
					return;
				}
				
				stopConnection();
				
			} else if (connectionMode==ConnectionModeInternal.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
				return;
				
			} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
				return;
				
			} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
				return;
				
			} else if (connectionMode==ConnectionModeInternal.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
				return;
				
			} else if (connectionMode==ConnectionModeInternal.NONE) {
				onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
				return;
			}
			
		} else {
			onError(Error.USB_NOT_SUPPORTED, "");
			return;
		}
	}

	public void startBTScan(String[] deviceNamePrefix, int scanTimeout) {
		Logger.log("[BBDeviceController] [startBTScan] deviceNamePrefix : " + java.util.Arrays.toString(deviceNamePrefix) + ", scanTimeout : " + scanTimeout);

		// Needs the Bluetooth and location permissions. From NONE a negative timeout is raised to
		// 0 and the scan runs through bluetoothLink.
		boolean permission = checkBluetoothPermission();
		if (!permission) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		permission = checkLocationPermission();
		if (!permission) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}

		if (connectionMode==ConnectionModeInternal.NONE) {
			if (scanTimeout < 0) {
				scanTimeout = 0;
			}
			scanBTv2(deviceNamePrefix, scanTimeout);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			}
			
		} else if (connectionMode==ConnectionModeInternal.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
			
		} else if (connectionMode==ConnectionModeInternal.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
			
		} else if (connectionMode==ConnectionModeInternal.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
			
		}		
	}

	private void scanBTv2(String[] deviceNamePrefix, int scanTimeout) {
		if (connectionMode==ConnectionModeInternal.NONE) {
			bluetoothLink.scan(deviceNamePrefix, scanTimeout);
			
		} else if (connectionMode==ConnectionModeInternal.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
			
		} else if (connectionMode==ConnectionModeInternal.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
			
		} else if (connectionMode==ConnectionModeInternal.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
			
		} else if (connectionMode==ConnectionModeInternal.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
			
		}		
	}

  protected enum NotifyID {
    NotifyOnBTv2Disconnected,
    NotifyOnError
  }

  /**
   * This function is used to stop scanning for Bluetooth devices.
   */
  public void stopBTScan() {
    Logger.log("[BBDeviceController] [stopBTScan]");

    if (!checkBluetoothPermission()) {
      onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
      return;
    }

    if (!checkLocationPermission()) {
      onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
      return;
    }

    if (connectionMode == ConnectionModeInternal.NONE) {
      // stopScan also posts onBTScanStopped to the listener.
      stopScan();
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
        && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      }
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
    }
  }

  private void stopScan() {
    bluetoothLink.stopScan();
    notifyBtScanStopped();
  }

  /**
   * This function is used to connect to a Bluetooth device. It is recommended to stop scanning before connecting a Bluetooth device.
   *
   * @param bluetoothDevice the Bluetooth device
   */
  public void connectBT(BluetoothDevice bluetoothDevice) {
    Logger.log("[BBDeviceController] [connectBT] bluetoothDevice : " + BarcodeRenderer.toDisplayString(bluetoothDevice));
    Logger.log("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

    if (!checkBluetoothPermission()) {
      onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
      return;
    }

    // The link type comes from the device. Classic, dual and unknown types use Bluetooth classic.
    // A low energy device also uses classic when bluetoothLink finds a paired classic device for
    // it, and connects over low energy otherwise. Below API 18 or without the low energy feature,
    // classic is always used. Any scan is stopped first.
    if (connectionMode == ConnectionModeInternal.NONE) {
      bluetoothLink.stopScan();

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
        && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      }

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {// 4.3
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
          if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) { // type classic
            startBTv2(bluetoothDevice);
          } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {// Bluetooth low energy
            BluetoothDevice pairedClassicDevice = bluetoothLink.getPairedClassicDevice(bluetoothDevice);
            if (pairedClassicDevice == null) {
              connectBLE(bluetoothDevice);
            } else {
              startBTv2(pairedClassicDevice);
            }
          } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) { // type dual
            startBTv2(bluetoothDevice);
          } else {
            startBTv2(bluetoothDevice);
          }
        } else {// Bluetooth 2.0
          startBTv2(bluetoothDevice);
        }
      } else {
        startBTv2(bluetoothDevice);
      }
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
    }
  }

  private void startBTv2(final BluetoothDevice bluetoothDevice) {
    // BLUETOOTH_2 is set before bluetoothLink is asked to connect, so a second connect call is
    // refused while this one is under way.
    if (connectionMode == ConnectionModeInternal.NONE) {
      setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
      bluetoothLink.connectBTv2(bluetoothDevice);
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
    }
  }

  /**
   * This function is for internal use only.
   */
  public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
    Logger.log("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);
    // Same guard as startBTv2, but it attaches a socket the caller already opened instead of
    // connecting.
    if (connectionMode == ConnectionModeInternal.NONE) {
      setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
      bluetoothLink.attachBTv2Socket(bluetoothDevice, bluetoothSocket);
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
    }
  }

  /**
   * This function is used to disconnect a Bluetooth device.
   */
  public void disconnectBT() {
    Logger.log("[BBDeviceController] [disconnectBT]");

    if (!checkBluetoothPermission()) {
      onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
      return;
    }

    // For low energy the disconnect happens only on API 18 and up with the feature present;
    // otherwise nothing is done and no error is raised.
    if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      stopBTv2();
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {// 4.3
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
          disconnectBLE();
        }
      }
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
    } else {
      // COMM_LINK_UNINITIALIZED
      onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
    }
  }

  private void stopBTv2() {
    if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      // With a driver running, communication is stopped and the driver disconnects before the link
      // itself is closed; the mode is then NONE.
      if (bluetoothConnected) {
        deviceConnection.stopCommunication();
        deviceConnection.disconnectBTv2();
      }
      bluetoothLink.disconnectBTv2(NotifyID.NotifyOnBTv2Disconnected);
      setConnectionMode(ConnectionModeInternal.NONE);
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
    } else {
      // COMM_LINK_UNINITIALIZED
      onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
    }
  }

  @Deprecated
  private void connectBLE(final BluetoothDevice bluetoothDevice) {
    if (connectionMode == ConnectionModeInternal.NONE) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {// 4.3
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
          // The mode is set to BLUETOOTH_4 before the link is set up and connected. On older
          // platforms BTV4_NOT_SUPPORTED is reported, which dispatchError treats as a start
          // failure.
          setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
          bluetoothLink.initBLE();
          bluetoothLink.connectBLE(bluetoothDevice);
        } else {
          onError(Error.BTV4_NOT_SUPPORTED, "");
        }
      } else {
        onError(Error.BTV4_NOT_SUPPORTED, "");
      }
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
    }
  }

  /**
   * This function is for internal use only.
   */
  public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
    Logger.log("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);
    // Low energy counterpart of internalFunction1: it attaches an already open GATT connection,
    // its characteristic, the input pipe and a lock object.
    if (connectionMode == ConnectionModeInternal.NONE) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
          setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
          bluetoothLink.attachBLE(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
        } else {
          onError(Error.BTV4_NOT_SUPPORTED, "");
        }
      } else {
        onError(Error.BTV4_NOT_SUPPORTED, "");
      }
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
    }
  }

  /**
   * This function is for internal use only.
   */
  public void internalFunction3(String data) {
    Logger.log("[BBDeviceController] [internalFunction3] command : " + data);
    if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
      audioDriver.sendRawCommand(data);
    } else {
      if (bluetoothConnected) {
        deviceConnection.sendRawCommand(data);
      } else {
        // This is reached only when getInternalConnectionMode() is not AUDIO while connectionMode is. In
        // that case a missing headset stops the send.
        if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
          onNoAudioDeviceDetected();
          return;
        }

        // Caller-supplied hex is sent as command 0x90 after the prefix byte; empty or non-hex
        // input reports INPUT_INVALID.
        if (data == null || data.equals("")) {
          onError(Error.INPUT_INVALID, "");
        } else if (!BarcodeRenderer.isHexString(data)) {
          onError(Error.INPUT_INVALID, "Invalid HEX string");
        } else {
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          outputStream.write(commandPrefix);

          byte[] byteArr = CurrencyUtils.hexToBytes(data);
          outputStream.write(byteArr, 0, byteArr.length);

          if (!sendCommand(new Command((byte) 0x90, outputStream.toByteArray()))) {
            onError(Error.DEVICE_BUSY, "");
          }
        }
      }
    }
  }

  /**
   * This function is for internal use only.
   */
  public void internalFunction4() {
    Logger.log("[BBDeviceController] [internalFunction4]");
    if (getInternalConnectionMode() == ConnectionModeInternal.AUDIO) {
      audioDriver.resetDevice();
    } else {
      if (bluetoothConnected) {
        deviceConnection.resetDevice();
      } else {
        if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
          onNoAudioDeviceDetected();
          return;
        }

        // Sends the same command 0x08 as getDeviceInfo but sets isResetPending, so the reply goes
        // to the OTA controller instead of the listener.
        commandLock.acquire();
        isResetPending = true;
        sendCommand(new Command((byte) 0x08, new byte[]{commandPrefix}));
      }
    }
  }

  @Deprecated
  private void disconnectBLE() {
    if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
          // Mirrors stopBTv2 for low energy: the driver stops and disconnects first, then the
          // link, then the mode returns to NONE.
          if (bluetoothConnected) {
            deviceConnection.stopCommunication();
            deviceConnection.disconnectBLE();
          }
          bluetoothLink.disconnectBLE();
          setConnectionMode(ConnectionModeInternal.NONE);
        } else {
          onError(Error.BTV4_NOT_SUPPORTED, "");
        }
      } else {
        onError(Error.BTV4_NOT_SUPPORTED, "");
      }
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
    } else if (connectionMode == ConnectionModeInternal.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
    } else if (connectionMode == ConnectionModeInternal.USB) {
      onError(
        Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
    } else {
      // COMM_LINK_UNINITIALIZED
      onError(Error.COMM_LINK_UNINITIALIZED,
        "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
    }
  }

  /**
   * This function is used to enable or disable detection of audio device plug event.
   */
  public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
    Logger.log("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);
    // Calls audioDriver directly, so the driver must exist when this runs.
    audioDriver.setDetectDevicePlugged(detectDeviceChange);
  }

  /**
   * This function is used to check whether detection of audio device plug event is enabled or disabled.
   *
   * @return true if detection of audio device plug event is enabled, else false.
   */
  public boolean getDetectAudioDevicePlugged() {
    boolean result = audioDriver.getDetectDevicePlugged();
    Logger.log("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);
    return result;
  }

  /**
   * This function is used to decode the TLV string returned by the Card Reader during transaction processing.
   *
   * @param tlv the input TLV string
   * @return the {@code Hashtable<String, String>} containing the decoded object from the TLV string
   */
  public static Hashtable<String, String> decodeTlv(String tlv) {
    Logger.log("[BBDeviceController] [decodeTlv] tlv : " + tlv);
    // Static wrapper over TlvUtils.decodeTlv; onReturnEmvCardDataResult uses it to pull out
    // maskedPAN.
    return TlvUtils.decodeTlv(tlv);
  }

  /**
   * This function is used to encode data into a TLV string, which can be sent to the Card Reader.
   *
   * @param parameters the input data
   * @return the TLV string
   */
  public static String encodeTlv(Hashtable<String, String> parameters) {
    Logger.log("[BBDeviceController] [encodeTlv] data : " + parameters);
    return TlvUtils.encodeTlv(parameters);
  }

  /**
   * This function is used to enable or disable SDK logging.
   *
   * @param isEnabled true if SDK logging should be enabled, false if SDK logging should be disabled.
   */
  public static void setDebugLogEnabled(boolean isEnabled) {
    Logger.log("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);
    // Passes instance, which is still null before the first getInstance call.
    Logger.setEnabled(isEnabled, instance);
    AudioLogger.setEnabled(isEnabled);
  }

  /**
   * This function is used to check whether SDK logging is enabled.
   *
   * @return true if SDK logging is enabled, false otherwise
   */
  public static boolean isDebugLogEnabled() {
    boolean result = Logger.isDebugLogEnabled();
    Logger.log("[BBDeviceController] [isDebugLogEnabled] result : " + result);
    return result;
  }

  /**
   * This function is used to check whether ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission is granted. Before Android 6.0
   * this always returns true.
   *
   * @return true if one of the permissions is granted, false if neither permission is granted
   */
  protected boolean checkLocationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0
      // Passes when either location permission is granted and fails only when both are missing.
      if (ContextCompat.checkSelfPermission(appContext,
        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(appContext,
          Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * This function is used to check if android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN permissions are granted.
   *
   * @return true if both permissions are granted, false if either permission is not granted
   */
  protected boolean checkBluetoothPermission() {
    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * This function is used to check if android.permission.RECORD_AUDIO permission is granted.
   *
   * @return true if the permission is granted, otherwise false
   */
  protected boolean checkAudioPermission() {
    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      return false;
    }
  }

	protected boolean checkBbposPermission() {
		boolean result = true;

		// The custom permission is checked only on API 21 and up; older platforms always pass.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			int permission = ContextCompat.checkSelfPermission(appContext, "android.permission.BBPOS");
			if (permission != PackageManager.PERMISSION_GRANTED) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Each method is called on the main thread through handler. Key injection results go to a
	 * separate listener type that is checked with instanceof.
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
	 * Tracks the headset plug broadcast. getHeadsetPlugged feeds the local paths' no-device check.
	 * On plug it raises the music volume to the maximum minus a per-model offset, and on unplug it
	 * sets the music volume to 0.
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

				// Bundle.getInt returns 0 for a missing extra, so a broadcast without a microphone
				// entry counts as unplugged.
				final int state = intent.getExtras().getInt("state");
				final int microphone = intent.getExtras().getInt("microphone");
				// Both extras must be non-zero: a headset without a microphone counts as
				// unplugged.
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
					// A final copy of the offset, so the posted task and the new thread can read
					// it.
					final int capturedVolumeOffset = volumeOffset;

						// Three timings: one model group sets the volume in a main-thread task
						// after 50 ms, another from a new thread after 300 ms, and all others
						// directly in onReceive after a 50 ms sleep, which also runs on the main
						// thread.
						if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Worked example: with a maximum music volume of 15 and an
									// offset of 2, the volume is set to 13.
									int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - capturedVolumeOffset;
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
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
					// Unplugging drops the music volume to 0, with the same 300 ms delay on a new
					// thread for that one model group.
					controller.onAudioDeviceUnplugged();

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
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						logController.logMessage("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
					}
				}
			}
		}
	}

	protected enum SerialDriverStatus {

		OK,

		POS_LIB_ERROR,

		POS_LIB_NOT_FOUND,

		SERIAL_PORT_LIB_ERROR,

		SERIAL_PORT_LIB_NOT_FOUND;
	}

	public enum VASProtocolMode {

		URL,

		FULL;
	}

	/**
	 * Card scheme.
	 */
	public enum CardScheme {

		VISA,

		MASTER,

		UNIONPAY;
	}

	/**
	 * Connection interface used between phone and device.
	 */
	public enum ConnectionMode {

		/**
		 * getConnectionMode maps the six internal modes onto these five values.
		 */
		NONE,

		AUDIO,

		BLUETOOTH,

		SERIAL,

		USB;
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

	public enum Error {

		/**
		 * dispatchError treats the USB, Bluetooth permission and start-failure values as a failed
		 * link start and resets the connection state for them.
		 */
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

}
