package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import com.bbpos.driver.BluetoothDriver;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The controller's helpers: hex checks, the printer's barcode raster, TLV fields of command
 * payloads, CAPK checks, log texts, and the values handed to the Bluetooth driver.
 */
public final class BarcodeRenderer {
    private BarcodeRenderer() {
    }

    /**
     * @return true when s is not null and holds only hex digits (any length, empty included)
     */
    public static boolean isHexString(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if ("0123456789ABCDEFabcdef".indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The printer raster of a barcode: each module a column of dots, black for "1", height rows
     * high. Per band of 8 rows: 1B 2A 00, the width low byte first, one byte per column (top row
     * in bit 7), then 0A.
     */
    public static byte[] render(String pattern, int height) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int width = pattern.length();
        for (int band = 0; band * 8 < height; band++) {
            output.write(0x1B);
            output.write(0x2A);
            output.write(0x00);
            output.write(width & 0xff);
            output.write(width >> 8);
            int rows = Math.min(8, height - band * 8);
            int column = (0xff << (8 - rows)) & 0xff;
            for (int x = 0; x < width; x++) {
                output.write(pattern.charAt(x) == '1' ? column : 0);
            }
            output.write(0x0A);
        }
        return output.toByteArray();
    }

    /**
     * Splits concatenated tags (no lengths or values), for example "9F1ADF8401" into "9F1A" and
     * "DF8401". Stops at a tag that is not complete.
     */
    public static List<String> splitTags(String dol) {
        List<String> tags = new ArrayList<String>();
        if (dol == null || dol.length() % 2 != 0 || !isHexString(dol)) {
            return tags;
        }
        int pos = 0;
        while (pos < dol.length()) {
            int start = pos;
            int b = Integer.parseInt(dol.substring(pos, pos + 2), 16);
            pos += 2;
            if ((b & 0x1f) == 0x1f) {
                do {
                    if (pos >= dol.length()) {
                        return tags;
                    }
                    b = Integer.parseInt(dol.substring(pos, pos + 2), 16);
                    pos += 2;
                } while ((b & 0x80) != 0);
            }
            tags.add(dol.substring(start, pos));
        }
        return tags;
    }

    /**
     * One TLV field of a command payload. A String value is hex and goes as it is; a whole
     * number goes big-endian in as few bytes as it takes (100 is "64"); a byte array goes as it
     * is; currency characters go as their display codes; any other enum as one byte, its ordinal.
     *
     * @return tag, length and value in hex, or null when the value cannot be encoded
     */
    public static String encodeTlv(Object value, String tag) {
        String hex;
        if (value instanceof String) {
            String s = (String) value;
            if (s.length() % 2 != 0 || !isHexString(s)) {
                return null;
            }
            hex = s.toUpperCase();
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            long number = ((Number) value).longValue();
            if (number < 0) {
                return null;
            }
            hex = Long.toHexString(number).toUpperCase();
            if (hex.length() % 2 != 0) {
                hex = "0" + hex;
            }
        } else if (value instanceof byte[]) {
            hex = toHex((byte[]) value);
        } else if (value instanceof BBDeviceController.CurrencyCharacter[]) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (BBDeviceController.CurrencyCharacter c : (BBDeviceController.CurrencyCharacter[]) value) {
                if (c == null) {
                    return null;
                }
                byte[] code = Constants.currencyCharacterBytes.get(c);
                bytes.write(code, 0, code.length);
            }
            hex = toHex(bytes.toByteArray());
        } else if (value instanceof Enum) {
            hex = toHex(new byte[] {(byte) ((Enum<?>) value).ordinal()});
        } else {
            return null;
        }
        return tag.toUpperCase() + TlvUtils.encodeLength(hex.length() / 2) + hex;
    }

    /**
     * The amount group of startEmv as TLVs: amount (9F02) and cashback (9F03) as 12 BCD digits
     * with the currency's exponent (2 unless currencyExponents says otherwise), the currency code
     * (5F2A) as 4 digits, and the transaction type (9C) in the code sendTransaction sends. An
     * absent (null) value is left out.
     *
     * @return the TLVs, or null when a value is not of its kind
     */
    public static String encodeTlv(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType) {
        String code = null;
        if (currencyCode != null) {
            if (!(currencyCode instanceof String) || !((String) currencyCode).matches("[0-9]{1,4}")) {
                return null;
            }
            code = "0000".substring(((String) currencyCode).length()) + currencyCode;
        }
        Integer exponent = code == null ? null : BBDeviceController.currencyExponents.get(code);
        int decimals = exponent == null ? 2 : exponent;
        StringBuilder tlv = new StringBuilder();
        Object[] amounts = {amount, cashbackAmount};
        String[] tags = {"9F02", "9F03"};
        for (int i = 0; i < 2; i++) {
            if (amounts[i] == null) {
                continue;
            }
            if (!(amounts[i] instanceof String) || !((String) amounts[i]).matches("[0-9]*(\\.[0-9]*)?")) {
                return null;
            }
            String[] parts = (amounts[i] + ".").split("\\.", -1);
            String fraction = parts[1];
            if (fraction.length() > decimals) {
                return null;
            }
            while (fraction.length() < decimals) {
                fraction += "0";
            }
            String digits = parts[0] + fraction;
            if (digits.length() > 12) {
                return null;
            }
            digits = "000000000000".substring(digits.length()) + digits;
            tlv.append(tags[i]).append("06").append(digits);
        }
        if (code != null) {
            tlv.append("5F2A02").append(code);
        }
        if (transactionType != null) {
            if (!(transactionType instanceof BBDeviceController.TransactionType)) {
                return null;
            }
            String[] typeCodes = {"04", "08", "02", "06", "10", "12", "14", "5A", "5B"};
            tlv.append("9C01").append(typeCodes[((BBDeviceController.TransactionType) transactionType).ordinal()]);
        }
        return tlv.toString();
    }

    /**
     * Checks the location, rid and index entries that are present: non-empty hex of at most 4,
     * 10 and 2 digits.
     */
    public static boolean isValidCapkData(Hashtable<String, String> data) {
        String[] keys = {"location", "rid", "index"};
        int[] maxLengths = {4, 10, 2};
        for (int i = 0; i < keys.length; i++) {
            String value = data.get(keys[i]);
            if (value != null && (value.length() == 0 || value.length() > maxLengths[i] || !isHexString(value))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when every field is hex, location, rid and index pass isValidCapkData, the
     *         size has 4 digits and the checksum 40
     */
    public static boolean isValidCapk(CAPK capk) {
        String[] fields = {capk.location, capk.rid, capk.index, capk.exponent, capk.size, capk.modulus, capk.checksum};
        for (String field : fields) {
            if (field == null || field.length() == 0 || !isHexString(field)) {
                return false;
            }
        }
        return isValidCapkData(toDeviceCapk(capk)) && capk.size.length() == 4 && capk.checksum.length() == 40;
    }

    /**
     * @return the key's check sum: SHA-1 of RID, index, modulus and exponent, 40 upper-case hex
     *         digits
     */
    public static String calculateCapkChecksum(CAPK capk) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            for (String field : new String[] {capk.rid, capk.index, capk.modulus, capk.exponent}) {
                sha1.update(CurrencyUtils.hexToBytes(field));
            }
            return toHex(sha1.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the key's fields by name, for the drivers
     */
    public static Hashtable<String, String> toDeviceCapk(CAPK capk) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        String[] names = {"location", "rid", "index", "exponent", "size", "modulus", "checksum"};
        String[] fields = {capk.location, capk.rid, capk.index, capk.exponent, capk.size, capk.modulus, capk.checksum};
        for (int i = 0; i < names.length; i++) {
            if (fields[i] != null) {
                table.put(names[i], fields[i]);
            }
        }
        return table;
    }

    public static String formatCapk(CAPK capk) {
        if (capk == null) {
            return "null";
        }
        return "location : " + capk.location + ", rid : " + capk.rid + ", index : " + capk.index
                + ", exponent : " + capk.exponent + ", size : " + capk.size + ", modulus : " + capk.modulus
                + ", checksum : " + capk.checksum;
    }

    public static String formatCapkList(List<CAPK> capkList) {
        if (capkList == null) {
            return "null";
        }
        List<String> texts = new ArrayList<String>();
        for (CAPK capk : capkList) {
            texts.add("{" + formatCapk(capk) + "}");
        }
        return texts.toString();
    }

    /**
     * @return the table as text, arrays with their elements
     */
    public static String describe(Hashtable<String, Object> data) {
        if (data == null) {
            return "null";
        }
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            entries.add(entry.getKey() + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        }
        return entries.toString();
    }

    public static String describeCurrencyCharacters(BBDeviceController.CurrencyCharacter[] currencyCharacters) {
        return Arrays.toString(currencyCharacters);
    }

    public static String deviceListToString(List<BluetoothDevice> devices) {
        if (devices == null) {
            return "null";
        }
        List<String> texts = new ArrayList<String>();
        for (BluetoothDevice device : devices) {
            texts.add(toDisplayString(device));
        }
        return texts.toString();
    }

    /**
     * @return "name(address)"; without the permission to read the name, only the address
     */
    public static String toDisplayString(BluetoothDevice device) {
        if (device == null) {
            return "null";
        }
        String name;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            name = "";
        }
        return name + "(" + device.getAddress() + ")";
    }

    public static BluetoothDriver.DriverTransactionType convertValue(BBDeviceController.TransactionType transactionType) {
        return transactionType == null ? null : BluetoothDriver.DriverTransactionType.valueOf(transactionType.name());
    }

    public static BluetoothDriver.DriverCheckCardMode convertValue(BBDeviceController.CheckCardMode checkCardMode) {
        return checkCardMode == null ? null : BluetoothDriver.DriverCheckCardMode.valueOf(checkCardMode.name());
    }

    public static BluetoothDriver.DriverCurrencyCharacter[] encodeCurrencyCharacters(BBDeviceController.CurrencyCharacter[] currencyCharacters) {
        if (currencyCharacters == null) {
            return null;
        }
        BluetoothDriver.DriverCurrencyCharacter[] result = new BluetoothDriver.DriverCurrencyCharacter[currencyCharacters.length];
        for (int i = 0; i < currencyCharacters.length; i++) {
            result[i] = BluetoothDriver.DriverCurrencyCharacter.valueOf(currencyCharacters[i].name());
        }
        return result;
    }

    public static BluetoothDriver.VasTerminalMode toNfcMode(BBDeviceController.VASTerminalMode mode) {
        return mode == null ? null : BluetoothDriver.VasTerminalMode.valueOf(mode.name());
    }

    public static BluetoothDriver.LedMode toLedMode(BBDeviceController.LEDMode mode) {
        return mode == null ? null : BluetoothDriver.LedMode.valueOf(mode.name());
    }

    public static Object encodeDisplayPromptOption(BBDeviceController.DisplayPromptOption option) {
        return option.name();
    }

    public static Object encodeAmountInputType(BBDeviceController.AmountInputType amountInputType) {
        return amountInputType.name();
    }

    public static Object toNfcReadNdef(BBDeviceController.ReadNdefRecord readNdefRecord) {
        return readNdefRecord.name();
    }

    public static Object mapParameter(BBDeviceController.EncryptionMethod value) {
        return value.name();
    }

    public static Object mapParameter(BBDeviceController.EncryptionKeySource value) {
        return value.name();
    }

    public static Object mapParameter(BBDeviceController.EncryptionPaddingMethod value) {
        return value.name();
    }

    public static Object mapParameter(BBDeviceController.EncryptionKeyUsage value) {
        return value.name();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(CurrencyUtils.byteToHex(b));
        }
        return hex.toString();
    }
}
