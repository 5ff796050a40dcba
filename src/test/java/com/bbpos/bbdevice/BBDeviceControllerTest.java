/*
 * Tests the card reader controller under Robolectric, using the new controller and recording
 * listener that ControllerTestBase sets up for each test. The tests cover singleton creation and
 * headset-plug reporting, TLV encoding and decoding, input checks on terminal settings, framing of
 * session commands on a link swapped in through reflection, and the printer's text, image and
 * barcode commands. Most checks compare either the callback strings that idle() returns after
 * running the main looper, or the exact bytes that a static command builder returns. The helpers
 * at the end build barcode requests and read back the module pattern of a command's first band.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerTest extends ControllerTestBase {
    @Test
    public void getInstanceMakesTheControllerWithItsDriversAndAdapters() {
        // getInstance hands back the controller already made in @Before rather than a new one.
        assertSame(controller, BBDeviceController.getInstance(context, recorder()));
        assertNotNull(BBDeviceController.audioDriver);
        assertNotNull(BBDeviceController.barcodeReader);
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
        assertEquals("3.4.1", BBDeviceController.getApiVersion());

        // the audio driver keeps the plug-detection setting
        controller.setDetectAudioDevicePlugged(true);
        assertTrue(controller.getDetectAudioDevicePlugged());

        // the headset receiver is registered and reports to the listener
        plug(true);
        // The events list is not cleared between calls to idle(), so the second check sees both
        // callbacks in order.
        assertEquals(Arrays.asList("onAudioDevicePlugged"), idle());
        plug(false);
        assertEquals(Arrays.asList("onAudioDevicePlugged", "onAudioDeviceUnplugged"), idle());
    }

    @Test(expected = IllegalArgumentException.class)
    public void getInstanceRefusesANullListener() {
        BBDeviceController.getInstance(context, null);
    }

    @Test
    public void tlvTableEncodesAndDecodesBack() {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("9F02", "000000001250");
        table.put("5F2A", "0840");
        table.put("DF8401", "01");
        String tlv = BBDeviceController.encodeTlv(table);
        // Each entry is tag, a one-byte length, then the value, e.g. 5F2A, 02, 0840. The tags come
        // out in ascending order whatever order they were put in.
        assertEquals("5F2A0208409F0206000000001250DF84010101", tlv);
        assertEquals(table, BBDeviceController.decodeTlv(tlv));

        // The inputs are: null; a value shorter than its declared length (06 declared, 3 bytes
        // present); an odd digit count; a non-hex 'G'; and a tag with no length. Each gives an
        // empty table rather than an exception.
        for (String malformed : new String[] {null, "9F0206000000", "5F2A020", "5F2A02084G", "9F", "DF8401"}) {
            assertTrue(malformed, BBDeviceController.decodeTlv(malformed).isEmpty());
        }
    }

    @Test
    public void tlvLengthsAndConstructedTags() {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("9F1A", "0840");
        // 0xC8 (200) bytes is over 127, so the length takes the long form 81 C8; 0x12C (300) bytes
        // needs two length bytes, 82 01 2C.
        table.put("DF8401", repeat("AB", 0xC8));
        table.put("DF8402", repeat("CD", 0x12C));
        String tlv = BBDeviceController.encodeTlv(table);
        assertTrue(tlv.startsWith("9F1A020840DF840181C8ABAB"));
        assertTrue(tlv.contains("DF840282012CCDCD"));
        assertEquals(table, BBDeviceController.decodeTlv(tlv));

        // lower-case hex is read, tags come back in upper case; the TLVs inside a constructed tag
        // are read too, and the card number is given as maskedPAN
        Hashtable<String, String> decoded = BBDeviceController.decodeTlv("e10a5a08541333ffffff0011");
        assertEquals("5a08541333ffffff0011", decoded.get("E1"));
        assertEquals("541333ffffff0011", decoded.get("5A"));
        assertEquals("541333ffffff0011", decoded.get("maskedPAN"));
        // a long length form that runs past the end
        assertTrue(BBDeviceController.decodeTlv("DF84018180" + repeat("00", 0x7F)).isEmpty());
    }

    @Test
    public void terminalSettingChecksHexAndTlvBeforeSending() {
        // In order: an odd digit count, a non-hex digit, a length of 2 over a 1-byte value, two
        // TLVs, a 1-byte 9F1A, and a 1-byte 9F1C. Each maps to the callback at the same position
        // in the list below.
        controller.updateTerminalSetting("9F1A02084");
        controller.updateTerminalSetting("9F1A02084G");
        controller.updateTerminalSetting("9F1A0208");
        controller.updateTerminalSetting("9F1A020840DF84010101");
        controller.updateTerminalSetting("9F1A0108");
        controller.updateTerminalSetting("9F1C0101");
        // a valid TLV passes every check and is refused only for want of a link
        controller.updateTerminalSetting("9f1a020840");
        assertEquals(Arrays.asList(
                "onError INPUT_INVALID_FORMAT ",
                "onError INPUT_INVALID Invalid HEX string",
                "onReturnUpdateTerminalSettingResult TLV_INCORRECT",
                "onError INPUT_INVALID Multiple TLV",
                "onError INPUT_INVALID The length of 9F1A is not equal to 2",
                "onError INPUT_INVALID The length of 9F1C is not equal to 8",
                "onError COMM_LINK_UNINITIALIZED "), idle());
    }

    @Test
    public void sessionCommandsFramedForTheLink() throws Exception {
        // a link that keeps the frames the controller sends on it
        final List<Command> sent = new ArrayList<Command>();
        // The static bluetoothLink is replaced through reflection with a scanner whose send
        // records the frame and reports success, so nothing leaves the test.
        Field link = BBDeviceController.class.getDeclaredField("bluetoothLink");
        link.setAccessible(true);
        link.set(null, new BluetoothScanner(context, controller) {
            @Override
            public boolean send(CommandBase packet) {
                sent.add((Command) packet);
                return true;
            }
        });
        // This mode makes the controller send its commands on the substituted link.
        controller.setConnectionMode(BBDeviceController.ConnectionModeInternal.BLUETOOTH_2);

        controller.injectSessionKey(table("data", "0123456789ABCDEF"));
        // the command prefix, then the key's TLV once
        byte[] frame = sent.get(0).getData();
        // The first byte of the frame is skipped. The rest is tag DF827D, length 08, then the
        // eight bytes of the "data" hex.
        assertArrayEquals(CurrencyUtils.hexToBytes("DF827D080123456789ABCDEF"), Arrays.copyOfRange(frame, 1, frame.length));
        // Injecting a key alone does not mark the session initialized; only initSession does.
        assertFalse(controller.isSessionInitialized());
        controller.initSession("vendor");
        assertTrue(controller.isSessionInitialized());
    }

    @Test
    public void printerCommands() {
        // After the five fixed bytes, each character takes two bytes with its low byte first, so
        // 'A' gives 41 00. A null string gives an empty array, not null.
        assertArrayEquals(bytes(0x1C, 0x55, 0x04, 0x00, 0x00, 0x41, 0x00, 0x42), BBDeviceController.getUnicodeCommand("AB"));
        assertArrayEquals(new byte[0], BBDeviceController.getUnicodeCommand(null));

        // one black row: the run format (a white run of 0, a black run of 8) is the shorter
        Bitmap row = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        row.eraseColor(Color.BLACK);
        assertArrayEquals(bytes(0x1B, 0x2A, 0x43, 0x08, 0x00, 0x00, 0x08, 0x0A), BBDeviceController.getImageCommand(row, 128));
        // a checkerboard: the packed format (8 rows a byte per column, top row in bit 7) is the shorter
        Bitmap board = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Pixels where x + y is even are black, so column 0 reads 10101010 (0xAA) from the
                // top row down and column 1 reads 0x55.
                board.setPixel(x, y, (x + y) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        assertArrayEquals(bytes(0x1B, 0x2A, 0x00, 0x08, 0x00, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55, 0x0A),
                BBDeviceController.getImageCommand(board, 128));
        // A width of 385 pixels yields null, one more than the 384 modules the barcode test
        // allows.
        assertNull(BBDeviceController.getImageCommand(Bitmap.createBitmap(385, 1, Bitmap.Config.ARGB_8888), 128));

        // Code 39 "A": start, A and a gap, stop; 10 rows make a full band and a band of 2 rows
        byte[] code39 = BBDeviceController.getBarcodeCommand(barcode("A", "10", "39"));
        assertEquals("1001011011010" + "110101001011" + "0" + "100101101101", modules(code39, 0xFF));
        // Start 13 + A 12 + gap 1 + stop 12 gives 38 columns. Height 10 splits into a full band of
        // 8 rows (0xFF) and a band of 2 rows (0xC0, the top two bits). Each band is 5 header
        // bytes, 38 columns and 1 trailing byte: 44 bytes, 88 in all.
        assertEquals(2 * (5 + 38 + 1), code39.length);
        // The second band starts at byte 44 and repeats the first band's pattern in 0xC0 columns.
        assertEquals(modules(code39, 0xFF), modules(Arrays.copyOfRange(code39, 44, 88), 0xC0));
        // Code 128 "A" (value 33): start B, A, check symbol (104 + 33) % 103 = 34, stop
        assertEquals("11010010000" + "10100011000" + "10001011000" + "1100011101011",
                modules(BBDeviceController.getBarcodeCommand(barcode("A", "8", "128")), 0xFF));
    }

    @Test
    public void barcodeCommandRefusesBadInput() {
        // In order: a missing height, empty data, a height that is not a number, an unsupported
        // type "93", a lower-case letter outside the Code 39 set, and a character outside Code 128
        // set B. Each gives null.
        Hashtable<String, String> noHeight = barcode("A", "8", "39");
        noHeight.remove("barcodeHeight");
        assertNull(BBDeviceController.getBarcodeCommand(noHeight));
        assertNull(BBDeviceController.getBarcodeCommand(barcode("", "8", "39")));
        assertNull(BBDeviceController.getBarcodeCommand(barcode("A", "high", "39")));
        assertNull(BBDeviceController.getBarcodeCommand(barcode("A", "8", "93")));
        assertNull(BBDeviceController.getBarcodeCommand(barcode("a", "8", "39")));
        assertNull(BBDeviceController.getBarcodeCommand(barcode("\u00e9", "8", "128")));
        // 384 modules at most: 27 Code 39 characters fit, 28 do not
        assertNotNull(BBDeviceController.getBarcodeCommand(barcode(repeat("A", 27), "8", "39")));
        assertNull(BBDeviceController.getBarcodeCommand(barcode(repeat("A", 28), "8", "39")));
    }

    @Test
    public void barcodeTablesHoldWholeSymbols() {
        // every Code 39 character: 5 bars and 4 spaces, 3 of them wide, then the gap
        for (char c : "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".toCharArray()) {
            String symbol = modules(BBDeviceController.getBarcodeCommand(barcode("" + c, "8", "39")), 0xFF);
            // Cutting off the 13-module start and the 12-module stop leaves one symbol and its
            // gap. Nine elements in 12 modules, narrow 1 and wide 2, means exactly 3 are wide.
            symbol = symbol.substring(13, symbol.length() - 12);
            assertTrue(c + " " + symbol, symbol.matches("(1{1,2}0{1,2}){4}1{1,2}0") && symbol.length() == 13);
        }
        // every Code 128 set B character and its check symbol: 3 bars and 3 spaces in 11 modules
        for (char c = ' '; c <= '~'; c++) {
            // Space through tilde is the 95 characters of set B. Each command holds start,
            // character, check and stop: 11 + 11 + 11 + 13 = 46 modules.
            String symbols = modules(BBDeviceController.getBarcodeCommand(barcode("" + c, "8", "128")), 0xFF);
            assertEquals("" + c, 46, symbols.length());
            for (String symbol : new String[] {symbols.substring(11, 22), symbols.substring(22, 33)}) {
                assertTrue(c + " " + symbol, symbol.matches("(1{1,4}0{1,4}){3}"));
            }
        }
    }

    private static Hashtable<String, String> barcode(String data, String height, String type) {
        Hashtable<String, String> barcode = new Hashtable<String, String>();
        barcode.put("barcodeDataString", data);
        barcode.put("barcodeHeight", height);
        barcode.put("barcodeType", type);
        return barcode;
    }

    /** The module string of a barcode command's first band: "1" where a column byte is black. */
    private static String modules(byte[] command, int black) {
        // The width is read low byte first from bytes 3 and 4, and the columns start at byte 5. A
        // column that is neither 0 nor the given black value fails the assertion, so partly filled
        // columns are caught.
        int width = (command[3] & 0xff) | (command[4] & 0xff) << 8;
        StringBuilder modules = new StringBuilder();
        for (int i = 0; i < width; i++) {
            int column = command[5 + i] & 0xff;
            assertTrue(column == 0 || column == black);
            modules.append(column == black ? '1' : '0');
        }
        return modules.toString();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, which lets tests write unsigned values such as 0xAA.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static String repeat(String s, int times) {
        StringBuilder repeated = new StringBuilder();
        for (int i = 0; i < times; i++) {
            repeated.append(s);
        }
        return repeated.toString();
    }
}
