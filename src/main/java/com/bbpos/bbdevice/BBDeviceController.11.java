package com.bbpos.bbdevice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.bbpos.audio.AudioChannel;
import com.bbpos.driver.BluetoothDriver;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class BBDeviceController {

	private static Context appContext;
	protected static BBDeviceController instance;

	protected enum ConnectionState {
		IDLE, CONNECTING, DISCONNECTING, CONNECTED
	}

	private static BluetoothScanner bluetoothLink;
	protected static BluetoothDriver deviceConnection = null;
	protected static AudioChannel audioDriver = null;
	static AudioListener audioCallback = null;

	protected static byte[] deviceStatus = null;

	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	private static ConnectionModeInternal connectionMode;
	
	public static byte[] getImageCommand(Bitmap image, int threshold) {
		Logger.debug("[BBDeviceController] [getImageCommand] bitmap : " + image + ", threshold : " + threshold);

		// Images wider than 384 pixels return null. Barcode bit patterns get the same 384 limit.
		if (image.getWidth() > 384) {
			return null;
		}

	    boolean checkBlack;
	    int color, len, lineEndpos, bytesWidth;
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	        
	    // This holds one byte per pixel, 1 for dark and 0 for light. The first pass fills it and
	    // the second pass packs it.
	    byte[] imageData = new byte[image.getWidth()*image.getHeight()];

	    // first format: run lengths of alternating white and black pixels per line
	    for (int y = 0; y < image.getHeight(); y++) {
	        // Every row starts with a white run. If the first pixel is dark, a zero-length white
	        // run is written first.
	        len = 0;
	        lineEndpos = 1;
	        checkBlack = false;
	        
	        // Each row is 1B 2A 43, then the width low byte first, then the runs. For example,
	        // width 384 = 0x0180 is written as 80 01.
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
	            // A pixel counts as dark only when its alpha is at least 50 and its RGB average is
	            // below threshold. For example, r=g=b=100 with threshold 128 is dark, and any
	            // pixel with alpha under 50 is light whatever its colour.
	            if ((alpha>=50)&&(((r+g+b)/3)<threshold)) {
	            	imageData[x+y*image.getWidth()] = 1;
	            	    if (checkBlack) {
	                         len += lineEndpos;
	                         // A run longer than 255 is split by writing 255 and then a
	                         // zero-length run of the other colour, so the runs keep alternating.
	                         // For example, a white run of 300 becomes 255, 0, 45.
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
	        // This writes the last run of the row. With at least one pixel in the row it is always
	        // at least 1.
	        if (len > 0) {
	        	 output.write((byte)len);
	             len = 0;
	        }
	        // 0x0A ends each row in both formats.
	        output.write(0x0A);
	    }
	    byte[] data1Bytes = output.toByteArray();

	    // second format: 8 vertical pixels packed into each byte
	    byte[] data2Bytes;
	    // There is one byte per column for each band of 8 rows. For example, height 20 gives
	    // ceil(20/8) = 3 bands, and only 4 rows of the third band are real pixels.
	    byte[] data2BytesTemp = new byte[image.getWidth()*(int)Math.ceil(image.getHeight()/8.0)];
	    for (int x = 0; x < image.getWidth(); x++) {
	        for (int y = 0; y < (int) Math.ceil(image.getHeight()/8.0); y++) {	        	        	
	            for (int bit = 0; bit < 8; bit++) {
	                // The last band may hang past the image bottom. Those rows are skipped and
	                // their bits stay 0.
	                if (y*8+bit < image.getHeight()) {
	                    // The top row of each 8-row band goes into bit 7 and the bottom row into
	                    // bit 0.
	                    data2BytesTemp[x+y*image.getWidth()] |= imageData[x+(y*8+bit)*image.getWidth()]<<(7-bit);
	                }
	            }
	        }
	    }	
	    
	    
	    // The first format's bytes were already copied into data1Bytes, so the stream is reused
	    // for the second.
	    output.reset();
	    bytesWidth = image.getWidth();
	    
	    for (int i = 0; i < data2BytesTemp.length/bytesWidth; i++) {
	    	 
	    	 // Each band is 1B 2A 00, the width little-endian, one byte per column, then 0x0A.
	    	 byte[] cmdNumTemp = CurrencyUtils.hexToBytes("1B2A00");  
		     output.write(cmdNumTemp, 0, cmdNumTemp.length);
	    	 output.write((byte)bytesWidth);
	    	 output.write((byte) (bytesWidth>>8));
	    	 byte[] b  = new byte[bytesWidth];
	    	 System.arraycopy(data2BytesTemp, i*bytesWidth, b, 0, b.length);
	    	 output.write(b, 0, b.length);
	    	 output.write(0x0A);
	    	 
	    }
	
	    data2Bytes = output.toByteArray();
	    
	    // use whichever format is shorter
	    byte[] result;
	    
	    // On a tie the packed format is used.
	    if (data1Bytes.length < data2Bytes.length) {
	    	result = data1Bytes;
	    } else {
	    	result = data2Bytes;
	    }
	    
		return result;
	}
	
	public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
		Logger.debug("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);
		String barcodeDataString = barcodeData.get("barcodeDataString");
		String barcodeHeight = barcodeData.get("barcodeHeight");
		String barcodeType = barcodeData.get("barcodeType");
		// A missing key, empty data, non-numeric height or unknown type all give null, not an
		// exception.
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
		// Code 39 puts a "0" after every character pattern to separate symbols, and before the end
		// pattern.
		if (barcodeType.equals("39")) {
			String startPattern = "1001011011010";
			String endPattern   = "100101101101";
			barcode += startPattern;
			
			for (int i=0; i<barcodeDataString.length(); i++) {
				Character character = barcodeDataString.charAt(i);
				// One unsupported character rejects the whole barcode.
				if (!BarcodeTables.code39Index.containsKey(character)) {
					return null;
				}
				int pos = BarcodeTables.code39Index.get(character);
				barcode += BarcodeTables.code39Patterns[pos] + "0";
			}
			
			barcode += endPattern;
			// Each pattern character is one module. More than 384 modules returns null.
			if (barcode.length() > 384) {
				return null;
			}
			return BarcodeRenderer.render(barcode, height);
		} else if (barcodeType.equals("128")) {
			String startPattern = "11010010000"; // code128B
			String stopPattern  = "1100011101011";
			
			barcode += startPattern;
			
			// This Code 128 checksum starts at 104. Each character's table index is added,
			// weighted by its 1-based position, and the total is taken mod 103. For example,
			// indices 33 then 34 give 104 + 33 + 68 = 205, and 205 % 103 = 102.
			int index = 104;
			for (int i=0; i<barcodeDataString.length(); i++) {
				Character character = barcodeDataString.charAt(i);
				if (!BarcodeTables.code128Index.containsKey(character)) {
					return null;
				}
				int pos = BarcodeTables.code128Index.get(character);
				barcode += BarcodeTables.code128Patterns[pos];
				// The weight is i+1 because the first data character has weight 1.
				index += pos * (i+1);
			}
			// The checksum symbol comes from the same pattern table, so code128Patterns needs at
			// least 103 entries.
			barcode += BarcodeTables.code128Patterns[index%103];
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
		Logger.debug("[BBDeviceController] [getUnicodeCommand] s : " + str);

		// Null gives an empty array with no 1C 55 header.
		if (str == null) {
			return new byte[0];
		}

		// Conversion happens before sizing, so the length field describes the converted text.
		str = UnicodeConverter.convert(str);

		// Each UTF-16 code unit takes two bytes. A character outside the BMP becomes two units,
		// four bytes.
		byte[] strBytes = new byte[str.length() * 2];;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			strBytes[i*2]   = (byte)((c >> 8) & 0xff);
			strBytes[i*2+1] = (byte)((c     ) & 0xff);
		}
		byte[] byteArray = new byte[4 + strBytes.length];
		byteArray[0] = (byte)0x1c;
		byteArray[1] = (byte)0x55;
		// The length field counts bytes, not characters, and is little-endian, while each
		// character is written high byte first. For example, "AB" gives 1C 55 04 00 00 41 00 42.
		// Only the low 16 bits of the length are kept.
		byteArray[2] = (byte)((strBytes.length     ) & 0xFF);
		byteArray[3] = (byte)((strBytes.length >> 8) & 0xFF);
		System.arraycopy(strBytes, 0, byteArray, 4, strBytes.length);

		return byteArray;
	}

	public void startSerial() {
		Logger.debug("[BBDeviceController] [startSerial]");
		Logger.debug("[BBDeviceController] [startSerial] " + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);
		
		// The permission is checked before the mode, so a denial never changes the connection
		// mode.
		boolean permission = checkBbposPermission();
		if (!permission) {
			onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		// Only NONE starts a connection. Every other mode reports an error and leaves the mode as
		// it is.
		if (connectionMode==ConnectionModeInternal.NONE) {
			// The mode is set before startConnection runs, so that call sees SERIAL.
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
	
	public void stopSerial() {
		Logger.debug("[BBDeviceController] [stopSerial]");

		boolean permission = checkBbposPermission();
		if (!permission) {
			onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}
		
		if (connectionMode==ConnectionModeInternal.SERIAL) {
			// The mode returns to NONE even when there is no driver to stop.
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
		Logger.debug("[BBDeviceController] [startAudio]");
		Logger.debug("[BBDeviceController] [startAudio] " + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);
		
		boolean permission = checkAudioPermission();
		if (!permission) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}
		
		if (connectionMode==ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.AUDIO);
			
			// The listener and the driver are created once and reused on later start/stop cycles.
			if (audioCallback==null) {
				audioCallback = new AudioListener(instance);
			}
			
			if (audioDriver==null) {
				audioDriver = AudioChannel.getInstance(appContext, audioCallback);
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
		Logger.debug("[BBDeviceController] [stopAudio]");
		
		// Stopping also needs the record-audio permission. Without it the mode stays AUDIO.
		boolean permission = checkAudioPermission();
		if (!permission) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}
		
		if (connectionMode==ConnectionModeInternal.AUDIO) {
			// The session is reset before audio stops, and the mode goes back to NONE afterwards.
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
		Logger.debug("[BBDeviceController] [startUsb]");
		Logger.debug("[BBDeviceController] [startUsb] " + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);
		
		// USB needs API level 15 or higher and the USB host feature. Otherwise USB_NOT_SUPPORTED
		// is reported with an empty message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionMode2()==ConnectionModeInternal.NONE) {
				setConnectionMode(ConnectionModeInternal.USB);
				// The state is CONNECTING and the cached status is emptied before the connection
				// is stopped and restarted under the USB mode.
				setConnectionState(ConnectionState.CONNECTING);
				deviceStatus = new byte[0];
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
		Logger.debug("[BBDeviceController] [stopUsb]");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionMode2()==ConnectionModeInternal.USB) {
				// Stopping is refused while the state is CONNECTING. This method does not set the
				// mode itself.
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
		Logger.debug("[BBDeviceController] [startBTScan] deviceNamePrefix : " + java.util.Arrays.toString(deviceNamePrefix) + ", scanTimeout : " + scanTimeout);

		// The Bluetooth permissions are checked first, then location. Either denial ends the call
		// before any scan starts.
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
			// A negative timeout is clamped to 0.
			if (scanTimeout < 0) {
				scanTimeout = 0;
			}
			scanBluetooth2(deviceNamePrefix, scanTimeout);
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

	private void scanBluetooth2(String[] deviceNamePrefix, int scanTimeout) {
		// The mode is checked again here, so this only scans from NONE.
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

}
