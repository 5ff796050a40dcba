/*
 * Part of the card reader stand-in (see CardReader): the reader's keys and what it encrypts with
 * them, with javax.crypto.
 *
 * Its own key (16 bytes, triple DES with two keys, or AES-128) is made at random when the reader
 * starts. A session key injected (injectSessionKey: index 0 to 4, encSK the key encrypted under
 * the reader's own key with triple DES ECB, kcv the first 3 bytes of the key's encryption of
 * zeros) is checked against its kcv and, until resetSession, is the key the reader works with
 * (the last one injected); before that it works with its own key.
 * - PINs are put in an ISO 9564 PIN block (format 0 with a PAN, format 1 without) and encrypted
 *   with triple DES ECB under that key.
 * - encryptDataWithSettings takes "data" (hex), "encryptionMethod" (TDES_ECB by default, TDES_CBC,
 *   AES_ECB, AES_CBC; or a MAC: MAC_ANSI_X9_9 single DES CBC-MAC, MAC_ANSI_X9_19 retail MAC,
 *   MAC_METHOD_1 / MAC_METHOD_2 triple DES CBC-MAC with ISO 9797-1 padding 1 / 2),
 *   "encryptionPaddingMethod" (ZERO_PADDING by default, PKCS7), "iv" (hex, zeros by default) and
 *   "encryptionKeySource": STORED_IN_DEVICE_16_BYTES_KEY (the default) uses that key;
 *   BY_DEVICE_16/8_BYTES_RANDOM_NUMBER encrypts a random number of its own under it and uses the
 *   result, giving back the number; BY_SERVER_16/8_BYTES_WORKING_KEY decrypts "encWorkingKey"
 *   with it; BOTH does as BY_DEVICE_16 with its number XOR the server's "randomNumber". The
 *   result holds "encData" or "mac", and "randomNumber" where the reader made one.
 * - startPinEntry asks the person for the PIN on the reader's keypad (CardReader.keypad, the keys
 *   then Enter): 4 to 12 digits answer ENTERED with "epb", the PIN block encrypted (format 0 with
 *   the "pan" given), Enter alone BYPASS, the Cancel key "C" CANCEL, other keys WRONG_PIN_LENGTH; a "pan" not of 13 to 19 digits INPUT_INVALID; cancelPinEntry
 *   answers CANCEL.
 * A VAS/smartcard session is open after initSession with a vendor token, until resetSession.
 */
package com.bbpos.reader;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ReaderKeys {
    private static final ReaderKeys keys = new ReaderKeys();

    private final SecureRandom random = new SecureRandom();
    private final byte[] ownKey = new byte[16];
    private final byte[][] sessionKeys = new byte[5][];
    private byte[] sessionKey;
    private String vendorToken;
    /** The driver a PIN entry on the keypad answers to, null when there is none. */
    private CardSlot.Replies pinEntry;

    private ReaderKeys() {
        random.nextBytes(ownKey);
    }

    /** The reader's keys. */
    public static ReaderKeys get() {
        return keys;
    }

    private synchronized byte[] workingKey() {
        return sessionKey != null ? sessionKey : ownKey;
    }

    /** @return the PIN block of this PIN (and PAN, or null) encrypted under the working key, in hex */
    public String encryptPin(String pin, String pan) {
        StringBuilder block = new StringBuilder(pan == null ? "1" : "0").append(Integer.toHexString(pin.length())).append(pin);
        while (block.length() < 16) {
            block.append(pan == null ? Integer.toHexString(random.nextInt(16)) : "F");
        }
        byte[] pinBlock = bytes(block.toString());
        if (pan != null) {
            String digits = "000000000000" + pan.substring(0, pan.length() - 1);
            byte[] panBlock = bytes("0000" + digits.substring(digits.length() - 12));
            for (int i = 0; i < 8; i++) {
                pinBlock[i] ^= panBlock[i];
            }
        }
        return hex(crypt("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, workingKey(), null, pinBlock));
    }

    /** startPinEntry: the reader asks for the PIN on its keypad. */
    public synchronized void startPinEntry(final String pan, CardSlot.Replies replies) {
        if (pan != null && !pan.matches("\\d{13,19}")) {
            replies.send(a -> a.onError(BBDeviceController.Error.INPUT_INVALID, ""));
            return;
        }
        pinEntry = replies;
        CardReader.get().askKeypad(keys -> {
            final Hashtable<String, String> result = new Hashtable<String, String>();
            if (keys.matches("\\d{4,12}")) {
                result.put("epb", encryptPin(keys, pan));
            }
            pinEntered(!result.isEmpty() ? PinEntryResult.ENTERED : keys.isEmpty() ? PinEntryResult.BYPASS
                    : keys.equals("C") ? PinEntryResult.CANCEL : PinEntryResult.WRONG_PIN_LENGTH, result);
        });
    }

    /** @return whether a PIN entry on the keypad was cancelled */
    public synchronized boolean cancelPinEntry() {
        if (pinEntry != null) {
            CardReader.get().askKeypad(null);
        }
        return pinEntered(PinEntryResult.CANCEL, new Hashtable<String, String>());
    }

    private synchronized boolean pinEntered(final PinEntryResult entry, final Hashtable<String, String> result) {
        if (pinEntry == null) {
            return false;
        }
        pinEntry.send(a -> a.onReturnPinEntryResult(entry, result));
        pinEntry = null;
        return true;
    }

    /** @return the result of encryptDataWithSettings (see the top), or null for settings it can't take */
    public Hashtable<String, String> encryptData(Hashtable<String, Object> settings) {
        try {
            String method = setting(settings, "encryptionMethod", "TDES_ECB");
            String source = setting(settings, "encryptionKeySource", "STORED_IN_DEVICE_16_BYTES_KEY");
            byte[] data = bytes((String) settings.get("data"));
            byte[] iv = bytes(setting(settings, "iv", "0000000000000000" + (method.startsWith("AES") ? "0000000000000000" : "")));
            Hashtable<String, String> result = new Hashtable<String, String>();
            byte[] key = workingKey();
            if (source.startsWith("BY_DEVICE") || source.equals("BOTH")) {
                byte[] number = new byte[source.contains("8_BYTES") ? 8 : 16];
                random.nextBytes(number);
                result.put("randomNumber", hex(number));
                if (source.equals("BOTH")) {
                    byte[] server = bytes((String) settings.get("randomNumber"));
                    for (int i = 0; i < number.length; i++) {
                        number[i] ^= server[i];
                    }
                }
                key = crypt("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, number);
            } else if (source.startsWith("BY_SERVER")) {
                key = crypt("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, key, null, bytes((String) settings.get("encWorkingKey")));
                if (key.length != (source.contains("8_BYTES") ? 8 : 16)) {
                    return null;
                }
            } else if (!source.equals("STORED_IN_DEVICE_16_BYTES_KEY")) {
                return null;
            }
            if (method.startsWith("MAC")) {
                result.put("mac", hex(mac(method, key, data)));
                return result;
            }
            if (setting(settings, "encryptionPaddingMethod", "ZERO_PADDING").equals("PKCS7")) {
                int blockSize = method.startsWith("AES") ? 16 : 8;
                int pad = blockSize - data.length % blockSize;
                data = Arrays.copyOf(data, data.length + pad);
                Arrays.fill(data, data.length - pad, data.length, (byte) pad);
            }
            String[] parts = method.split("_");
            String algorithm = parts[0].equals("TDES") ? "DESede" : parts[0];
            result.put("encData", hex(crypt(algorithm + "/" + parts[1] + "/NoPadding", Cipher.ENCRYPT_MODE, key,
                    parts[1].equals("CBC") ? iv : null, pad(data, algorithm.equals("AES") ? 16 : 8))));
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String setting(Hashtable<String, Object> settings, String name, String otherwise) {
        return settings.containsKey(name) ? settings.get(name).toString() : otherwise;
    }

    /** The MAC of data under the key by the method's rule (see the top). */
    private static byte[] mac(String method, byte[] key, byte[] data) {
        byte[] leftKey = Arrays.copyOf(key, 8);
        byte[] zeros = new byte[8];
        if (method.equals("MAC_METHOD_1") || method.equals("MAC_METHOD_2")) {
            byte[] padded = pad(method.endsWith("2") ? Arrays.copyOf(data, data.length + 1) : data, 8);
            if (method.endsWith("2")) {
                padded[data.length] = (byte) 0x80;
            }
            byte[] chain = crypt("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, zeros, padded);
            return Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        }
        byte[] chain = crypt("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, leftKey, zeros, pad(data, 8));
        byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        if (method.equals("MAC_ANSI_X9_19") && key.length == 16) {
            last = crypt("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), null, last);
            last = crypt("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, leftKey, null, last);
        } else if (!method.equals("MAC_ANSI_X9_9") && !method.equals("MAC_ANSI_X9_19")) {
            throw new IllegalArgumentException(method);
        }
        return last;
    }

    /**
     * Takes a session key: index 0 to 4, encSK (8 or 16 bytes, hex) decrypted with the reader's
     * own key, kcv (3 bytes, hex) checked against it.
     *
     * @return index and kcv when the key is taken, null when it isn't
     */
    public synchronized Hashtable<String, String> injectSessionKey(Hashtable<String, String> data) {
        try {
            int index = Integer.parseInt(data.get("index"));
            byte[] key = crypt("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, ownKey, null, bytes(data.get("encSK")));
            String kcv = hex(crypt("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, new byte[8])).substring(0, 6);
            if (!kcv.equalsIgnoreCase(data.get("kcv")) || key.length != 8 && key.length != 16) {
                return null;
            }
            sessionKeys[index] = key;
            sessionKey = key;
            Hashtable<String, String> result = new Hashtable<String, String>();
            result.put("index", "" + index);
            result.put("kcv", kcv);
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Opens a session with the vendor token: false when there is none. */
    public synchronized boolean initSession(String vendorToken) {
        this.vendorToken = vendorToken == null || vendorToken.isEmpty() ? null : vendorToken;
        return this.vendorToken != null;
    }

    public synchronized boolean isSessionInitialized() {
        return vendorToken != null;
    }

    /** Ends the session; the session keys go with it. */
    public synchronized void resetSession() {
        vendorToken = null;
        sessionKey = null;
        Arrays.fill(sessionKeys, null);
    }

    /** Pads with zeros to whole blocks, at least one (nothing when they are whole). */
    private static byte[] pad(byte[] data, int blockSize) {
        int length = (data.length + blockSize - 1) / blockSize * blockSize;
        return Arrays.copyOf(data, Math.max(length, blockSize));
    }

    private static byte[] crypt(String transformation, int mode, byte[] key, byte[] iv, byte[] data) {
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        byte[] cipherKey = key;
        if (algorithm.equals("DESede")) {
            cipherKey = new byte[24];
            for (int i = 0; i < 24; i++) {
                cipherKey[i] = key[key.length == 8 ? i % 8 : i % 16];
            }
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(cipherKey, algorithm);
            if (iv == null) {
                cipher.init(mode, spec);
            } else {
                cipher.init(mode, spec, new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            throw new IllegalArgumentException(hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
