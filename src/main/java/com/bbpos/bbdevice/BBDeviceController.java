package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.audio.AudioChannel;
import com.bbpos.transport.DeviceLink;
import com.bbpos.transport.UsbTransport;
import java.util.Hashtable;
import java.util.Locale;

public class BBDeviceController {
	/**
	 * This is created at class load and bound to the main looper, so anything posted through it
	 * runs on the UI thread.
	 */
	private static Handler handler																	= new Handler(Looper.getMainLooper());

	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED,
	};

	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	};

	private static ConnectionModeInternal connectionMode;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static int retryCount = 0;
	private static boolean commandPending = false;
	private static Context appContext = null;
	private static BluetoothLinkHelper audioLink = null;
	private static BluetoothScanner bluetoothLink = null;
	protected static BBDeviceController instance = null;
	private static AudioDeviceReceiver audioReceiver = null;
	private static TransportManager commandLock = null;

	protected static DeviceLink deviceLink = null;
	protected static AudioChannel audioDriver = null;
	static AudioListener audioCallback = null;
	protected static UsbTransport barcodeReader = null;
	static BluetoothCallback bluetoothCallback = null;

	public static enum CurrencyCharacter {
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
		NEW_SHEKEL,
	};

	public static enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
		VOID,
		REVERSAL,
	};

	public static enum CheckCardMode {
		SWIPE_OR_INSERT,
		SWIPE,
		INSERT,
		TAP,
		SWIPE_OR_TAP,
		INSERT_OR_TAP,
		SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY,
		QR_CODE,
	};

	static private boolean isResetPending = false;

	private boolean audioFlag = false;
	protected static boolean otaInProgress = false;

	/**
	 * Amounts are kept as strings and start as "0", not empty. amountSet records separately
	 * whether a caller has supplied a value.
	 */
	private static String amount = "0";

	private static String cashbackAmount = "0";

	private static boolean amountSet = false;

	/**
	 * This starts at -1 rather than 0.
	 */
	private static int applicationCount = -1;

	private static String currencyCode = "";

	private static TransactionType transactionType = null;

	private String deviceAddress = "";

	private String deviceName = "";
	private static final String TAG = BBDeviceController.class.getName();
	protected static BBDeviceControllerListener listener = null;

	private static CurrencyCharacter[] currencyCharacters = null;

	private CommandTracker commandManager = null;

	protected CheckCardMode checkCardMode = null;

	protected static byte[] capkData = null;

	/**
	 * Both ids start at -1 rather than 0.
	 */
	protected static int pendingCommandId = -1;

	protected static int pendingResponseId = -1;

	private static byte[] lastResponse;

	private static int responseLength = 0;

	private static byte[] sessionData;

	protected static boolean amountInputEnabled = false;

	private static boolean autoConfig = false;

	protected static boolean cardNumberOnly = false;

	protected static boolean commandInProgress = false;

	protected static boolean sessionActive = false;

	/***********************************/ // OTHER CONSTANTS //
	/***********************************/
	protected static final byte[] HEADER_BYTES       = {(byte) 0xCC, (byte) 0x6D, (byte) 0x61, (byte) 0x1D};
	protected static byte[] LOOKUP_BYTES    = {0x43, 0x42, 0x2F, 0x4E, 0x6F, 0x50, 0x61};
	        protected static boolean currencyCharactersEnabled = false;
	protected static byte[] encryptionData    = null;

	protected static byte commandPrefix;
	protected static boolean ackReceived = false;
	protected static int bufferSize;

	/**
	 * This is filled only in the static initializer, so it is complete before any instance exists.
	 * The field is final but the table itself can still be changed.
	 */
	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();

	/***************************************/ // LIBRARY INITIALIZATION //
	/***************************************/
	static {

		// This runs once, when the class is first loaded and before any constructor. Build.MODEL
		// decides three flags that only set bufferSize and commandPrefix below.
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

		boolean droid7fix = false;
		// The first entries need the whole model name to match, ignoring case. The later entries
		// use contains(), so any model name that includes the code also matches, for example one
		// with an added suffix.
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


		// droid4fix is tested first, so a model in both buffer lists gets 2000. Models in neither
		// list get 7350. bufferSize is set once per class load and never changes for the life of
		// the process.
		if (droid4fix) {
			bufferSize = 2000;
		}
		else if (droid7fix) {
			bufferSize = 4000;
		}
		else {
			bufferSize = 7350;
		}

		// commandPrefix is bufferSize's base code with the low bit set when fixDroid is true: 2000
		// gives 2 or 3, 4000 gives 0 or 1, 7350 gives 16 or 17. A model can be in fixDroid and in
		// one of the buffer lists at once, so the two choices are independent.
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
			// bufferSize can only be 2000, 4000 or 7350 here, so the final else covers 7350.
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

		// Keys are four-digit strings with a leading zero, and a Hashtable lookup needs the exact
		// string. "0840" finds an entry, but "840" does not. The values are 0, 2 or 3, grouped by
		// value.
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

	private void logMessage(String s) {
	}

	/**
	 * Most state here is static. Each new controller overwrites the shared context, listener and
	 * CurrencyUtils.controller, so the latest instance wins for all callers.
	 */
	protected BBDeviceController(Context context, BBDeviceControllerListener listener) {
		Logger.log("[BBDeviceController] [BBDeviceController]");

		appContext = context;
		BBDeviceController.listener = listener;
		Logger.reset();
		CurrencyUtils.controller = this;

		// Per-transaction data is cleared before any transport object is built, so no callback can
		// see values left over from an earlier instance.
		clearExtraData();
		commandLock = new TransportManager(this);
		bluetoothLink = new BluetoothScanner(context, this);
		// Each callback must exist before the driver that takes it. Creating it later would pass
		// null into AudioChannel.create or the UsbTransport constructor.
		audioCallback = new AudioListener(this);
		audioDriver = AudioChannel.create(context, audioCallback);
		bluetoothCallback = new BluetoothCallback(this);
		barcodeReader = new UsbTransport(context, bluetoothCallback);
		// The mode is set to NONE only after every transport is built, so nothing treats a link as
		// chosen during setup.
		setConnectionMode(ConnectionModeInternal.NONE);

		// This is true whenever the OTA controller class can be loaded. It reflects what is
		// packaged with the app, not whether an update is running.
		otaInProgress = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");

		commandManager = new CommandTracker();
	}

	/**
	 * Class.forName also runs the named class's static initializer. Only ClassNotFoundException
	 * gives false; any other error thrown while loading propagates to the caller.
	 */
	protected static boolean isClassAvailable(String s) {
		try {
			Class.forName(s);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

}
