package com.bbpos.bbdevice;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.bbpos.audio.AudioChannel;
import com.bbpos.audio.AudioLogger;
import com.bbpos.driver.BluetoothDriver;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Hashtable;

/**
 * All connection state is held in static fields, so every instance shares one connection.
 * connectionMode decides which calls are allowed: only NONE lets a new link start, and each
 * disconnect path sets it back to NONE.
 */
public class BBDeviceController {
  /**
   * This is the first byte of every payload framed in this class.
   */
  protected static byte commandPrefix;
  private static Context appContext;
  protected static BBDeviceController instance;
  private static CommandLock commandLock;
  private static AudioDeviceReceiver audioReceiver;
  private static BluetoothLink bluetoothLink;
  protected static BluetoothDriver deviceConnection = null;
  protected static AudioChannel audioDriver = null;
  /**
   * When this is set, commands go through deviceConnection instead of being framed here.
   */
  protected static boolean bluetoothConnected = false;
  /**
   * Every connect, attach and disconnect entry point checks this first.
   */
  private static ConnectionModeInternal connectionMode;
  /**
   * Set to true just before the 0x08 reset command is sent.
   */
  private static boolean isResetPending = false;

  protected enum NotifyID {
    NotifyOnBTv2Disconnected,
    NotifyOnError
  }

  protected enum ConnectionModeInternal {
    NONE,
    AUDIO,
    BLUETOOTH_2,
    BLUETOOTH_4,
    SERIAL,
    USB
  }

  /**
   * This function is used to stop scanning for Bluetooth devices.
   */
  public void stopBTScan() {
    Logger.logApiCall("[BBDeviceController] [stopBTScan]");

    // The Bluetooth permissions are checked before location. The first missing permission is
    // reported and the method returns.
    if (!checkBluetoothPermission()) {
      onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
      return;
    }

    // Only stopping a scan needs location permission. Connecting and disconnecting check the
    // Bluetooth permissions alone.
    if (!checkLocationPermission()) {
      onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
      return;
    }

    // A scan can be stopped only while no link is open. Every other mode reports
    // INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.
    if (connectionMode == ConnectionModeInternal.NONE) {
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

  /**
   * Listeners are notified only after the link has stopped scanning.
   */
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
    Logger.logApiCall("[BBDeviceController] [connectBT] bluetoothDevice : " + BarcodeRenderer.toDisplayString(bluetoothDevice));
    Logger.logApiCall("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

    if (!checkBluetoothPermission()) {
      onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
      return;
    }

    if (connectionMode == ConnectionModeInternal.NONE) {
      // Scanning is stopped on the link directly here. Unlike stopScan(), this does not call
      // notifyBtScanStopped.
      bluetoothLink.stopScan();

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
        && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      }

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {// 4.3
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
          // The values 1, 2 and 3 are Android's DEVICE_TYPE_CLASSIC, DEVICE_TYPE_LE and
          // DEVICE_TYPE_DUAL. Dual and unknown (0) devices also go to classic Bluetooth.
          if (bluetoothDevice.getType() == 1) { // type classic
            startBTv2(bluetoothDevice);
          } else if (bluetoothDevice.getType() == 2) {// Bluetooth low energy
            // A low-energy device is reached over classic Bluetooth whenever bluetoothLink returns
            // a paired classic device for it. BLE is used only when that lookup gives null.
            BluetoothDevice bluetoothDevice_2 = bluetoothLink.getPairedClassicDevice(bluetoothDevice);
            if (bluetoothDevice_2 == null) {
              connectBLE(bluetoothDevice);
            } else {
              startBTv2(bluetoothDevice_2);
            }
          } else if (bluetoothDevice.getType() == 3) { // type dual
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
    if (connectionMode == ConnectionModeInternal.NONE) {
      // The mode is set before the link starts. A second connect call made while this one is in
      // progress then sees BLUETOOTH_2 and is rejected instead of opening a second link.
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
    Logger.logDebug("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);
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
    Logger.logApiCall("[BBDeviceController] [disconnectBT]");

    if (!checkBluetoothPermission()) {
      onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
      return;
    }

    // NONE falls through to the final branch and reports COMM_LINK_UNINITIALIZED.
    if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
      stopBTv2();
    } else if (connectionMode == ConnectionModeInternal.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
    } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      // On a BLUETOOTH_4 link, disconnectBLE is called only when the API-level and feature checks
      // both pass.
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
      // The device side is stopped only when bluetoothConnected is set. Its communication is
      // stopped before its link is dropped. The bluetoothLink teardown and the return to NONE
      // happen in either case.
      if (bluetoothConnected) {
        deviceConnection.stopCommunication();
        deviceConnection.disconnectBTv2();
      }
      // NotifyOnBTv2Disconnected is passed so the disconnect is reported through that notification
      // id.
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
          setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
          // initBLE runs before connectBLE on every BLE connect.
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
    Logger.logDebug("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);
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
    Logger.logDebug("[BBDeviceController] [internalFunction3] command : " + data);
    // There are three routes. In audio mode the string goes straight to audioDriver. With
    // bluetoothConnected it goes raw to deviceConnection. Otherwise it is checked, hex-decoded and
    // framed as a 0x90 command here.
    if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
      audioDriver.sendRawCommand(data);
    } else {
      if (bluetoothConnected) {
        deviceConnection.sendRawCommand(data);
      } else {
        // This is reached only when getConnectionMode2() is not AUDIO while connectionMode is. In
        // that case a missing headset stops the send.
        if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
          onNoAudioDeviceDetected();
          return;
        }

        // Null and empty input are rejected before the hex check, so the two cases give different
        // messages.
        if (data == null || data.equals("")) {
          onError(Error.INPUT_INVALID, "");
        } else if (!BarcodeRenderer.isHexString(data)) {
          onError(Error.INPUT_INVALID, "Invalid HEX string");
        } else {
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          // The payload always starts with commandPrefix. For example, "0A1B" becomes
          // commandPrefix, 0x0A, 0x1B.
          outputStream.write(commandPrefix);

          byte[] byteArr = CurrencyUtils.hexStringToBytes(data);
          outputStream.write(byteArr, 0, byteArr.length);

          // A false result from sendCommand is reported as DEVICE_BUSY.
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
    Logger.logDebug("[BBDeviceController] [internalFunction4]");
    if (getConnectionMode2() == ConnectionModeInternal.AUDIO) {
      audioDriver.resetDevice();
    } else {
      if (bluetoothConnected) {
        deviceConnection.resetDevice();
      } else {
        if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.getHeadsetPlugged()) {
          onNoAudioDeviceDetected();
          return;
        }

        // The lock is taken and isResetPending is set before the 0x08 command is sent. Both are
        // therefore already in place when any reply to it is handled.
        commandLock.lock();
        isResetPending = true;
        // The reset payload is only the single commandPrefix byte.
        sendCommand(new Command((byte) 0x08, new byte[]{commandPrefix}));
      }
    }
  }

  @Deprecated
  private void disconnectBLE() {
    if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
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
    Logger.logApiCall("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);
    // audioDriver starts out as null and must be assigned before this is called.
    audioDriver.setDetectDevicePlugged(detectDeviceChange);
  }

  /**
   * This function is used to check whether detection of audio device plug event is enabled or disabled.
   *
   * @return true if detection of audio device plug event is enabled, else false.
   */
  public boolean getDetectAudioDevicePlugged() {
    // Also depends on audioDriver being assigned.
    boolean result = audioDriver.getDetectDevicePlugged();
    Logger.logApiCall("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);
    return result;
  }

  /**
   * This function is used to decode the TLV string returned by the Card Reader during transaction processing.
   *
   * @param tlv the input TLV string
   * @return the {@code Hashtable<String, String>} containing the decoded object from the TLV string
   */
  public static Hashtable<String, String> decodeTlv(String tlv) {
    Logger.logApiCall("[BBDeviceController] [decodeTlv] tlv : " + tlv);
    return LengthUtils.decodeTlv(tlv);
  }

  /**
   * This function is used to encode data into a TLV string, which can be sent to the Card Reader.
   *
   * @param parameters the input data
   * @return the TLV string
   */
  public static String encodeTlv(Hashtable<String, String> parameters) {
    Logger.logApiCall("[BBDeviceController] [encodeTlv] data : " + parameters);
    return BluetoothDriver.encodeTlv(parameters);
  }

  /**
   * This function is used to enable or disable SDK logging.
   *
   * @param isEnabled true if SDK logging should be enabled, false if SDK logging should be disabled.
   */
  public static void setDebugLogEnabled(boolean isEnabled) {
    Logger.logApiCall("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);
    // The SDK logger and AudioLogger always take the same flag.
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
    Logger.logApiCall("[BBDeviceController] [isDebugLogEnabled] result : " + result);
    return result;
  }

  /**
   * This function is used to check whether ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission is granted. Before Android 6.0
   * this always returns true.
   *
   * @return true if one of the permissions is granted, false if neither permission is granted
   */
  protected boolean checkLocationPermission() {
    // Before API 23 this returns true without checking. From API 23 on, either coarse or fine
    // location is enough.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0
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
    // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted. Either one missing gives false.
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
    // Only RECORD_AUDIO is checked.
    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      return true;
    } else {
      return false;
    }
  }
}
