/*
 * Checks the reader's stored keys, terminal and AID settings, network settings, printer, prompt,
 * LEDs and keypad entry through the controller, the way an app would use them. Each test sends
 * commands and then reads back, with next(), the callbacks those commands produced, in order.
 * Tables that come back through callbacks are compared after sorting their keys with sorted().
 * Work starts on the headset jack with audio running, and serial() moves to a serial connection
 * for commands that refuse the audio channel. Typed input goes through press(), which first lets
 * the reader finish what it was sent.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bbpos.reader.CardReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reader's stored keys and settings, its printer, display and keypad, as an app reaches them
 * through the controller: with the reader (the stand-in) on the headset jack and audio started,
 * or moved to a serial connection for what only the device connection serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest extends ControllerTestBase {
    /**
     * Every test starts with the reader plugged in and audio started, and the events list is
     * cleared so that the plug and start callbacks do not show up in the first next().
     */
    @Before
    public void setUp() {
        plug(true);
        controller.startAudio();
        events.clear();
    }

    /** A table the last call of a callback gave, in key order. */
    private String sorted(String callback, int index) {
        // A callback gives a Hashtable, whose iteration order is not fixed, so copying it into a
        // TreeMap makes toString list the keys in order, for example {9F06=…, 9F09=…, 9F1B=…}, and
        // the assertions can compare strings.
        return new TreeMap<Object, Object>(this.<Map<?, ?>>arg(callback, index)).toString();
    }

    /**
     * Builds a key that differs only in location, modulus and checksum. RID, index, exponent and
     * size stay fixed, so the list, detail and find calls all see the same RID/index pair.
     */
    private static CAPK capk(String location, String modulus, String checksum) {
        CAPK capk = new CAPK();
        capk.location = location;
        capk.rid = "A000000999";
        capk.index = "92";
        capk.exponent = "03";
        capk.size = "0080";
        capk.modulus = modulus;
        capk.checksum = checksum;
        return capk;
    }

    /**
     * 32 hex characters, which makes a 16-byte modulus; with CHECKSUM it is the pair the reader
     * accepts, as the first test shows.
     */
    private static final String MODULUS = "C1D2E3F405162738495A6B7C8D9EAFB0";
    private static final String CHECKSUM = "C5B8CDD14836AEF7DFFE66436174B08FC153205A";

    @Test
    public void caPublicKeysAreStoredListedFoundAndRemoved() {
        // A key is stored at location 01. It then shows up in the list as location:RID/index, can
        // be read back field by field, and is found again from its RID and index.
        controller.updateCAPK(capk("01", MODULUS, CHECKSUM));
        assertEquals(Arrays.asList("onReturnUpdateCAPKResult true"), next());
        controller.getCAPKList();
        assertEquals(Arrays.asList("onReturnCAPKList [01:A000000999/92]"), next());
        controller.getCAPKDetail("01");
        assertEquals(Arrays.asList("onReturnCAPKDetail 01:A000000999/92"), next());
        CAPK detail = arg("onReturnCAPKDetail", 0);
        assertEquals(Arrays.asList("03", "0080", MODULUS, CHECKSUM), Arrays.asList(detail.exponent, detail.size, detail.modulus, detail.checksum));
        controller.findCAPKLocation(table("rid", "A000000999", "index", "92"));
        assertEquals(Arrays.asList("onReturnCAPKLocation 01"), next());

        // a removal finds the key's location and saves an empty key there
        controller.removeCAPK(table("rid", "A000000999", "index", "92"));
        // Once a key is removed, the list is empty, the detail is null, the location lookup gives
        // an empty string, and a second removal fails because the key cannot be found.
        assertEquals(Arrays.asList("onReturnRemoveCAPKResult true"), next());
        controller.getCAPKList();
        assertEquals(Arrays.asList("onReturnCAPKList []"), next());
        controller.getCAPKDetail("01");
        assertEquals(Arrays.asList("onReturnCAPKDetail null"), next());
        controller.findCAPKLocation(table("rid", "A000000999", "index", "92"));
        assertEquals(Arrays.asList("onReturnCAPKLocation "), next());
        controller.removeCAPK(table("rid", "A000000999", "index", "92"));
        assertEquals(Arrays.asList("onReturnRemoveCAPKResult false"), next());
    }

    @Test
    public void terminalSettingsAndAidsReadBackWhatWasWritten() {
        // The setting is written as one TLV: tag 9F1A, length 02 and value 0840. It is read back
        // with a lowercase tag, and the reply still uses the uppercase tag with only the value.
        controller.updateTerminalSetting("9F1A020840");
        assertEquals(Arrays.asList("onReturnUpdateTerminalSettingResult SUCCESS"), next());
        controller.readTerminalSetting("9f1a");
        assertEquals(Arrays.asList("onReturnReadTerminalSettingResult {…}"), next());
        assertEquals("{9F1A=0840}", sorted("onReturnReadTerminalSettingResult", 0));

        // An AID update answers with one status per tag. It is read back with the AID in
        // lowercase, and every written tag is returned with its value.
        controller.updateAID(table("9F06", "A0000009991010", "9F09", "0002", "9F1B", "00002710"));
        next();
        assertEquals("{9F06=SUCCESS, 9F09=SUCCESS, 9F1B=SUCCESS}", sorted("onReturnUpdateAIDResult", 0));
        controller.readAID("a0000009991010");
        next();
        assertEquals("{9F06=A0000009991010, 9F09=0002, 9F1B=00002710}", sorted("onReturnReadAIDResult", 0));
    }

    @Test
    public void badKeysAreRefusedAndOneKeyCommandWaitsForTheLast() {
        // Changing every C to D in the checksum keeps it well formed but no longer matching, so
        // the result is a checksum error and not a format error.
        controller.updateCAPK(capk("02", MODULUS, CHECKSUM.replace('C', 'D')));
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid input. CAPK checksum error"), next());
        // A trailing G is not hex, and the five-digit location 10002 is rejected too; both count
        // as format errors.
        controller.updateCAPK(capk("02", MODULUS + "G", CHECKSUM));
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid input. CAPK format error"), next());
        controller.updateCAPK(capk("10002", MODULUS, CHECKSUM));
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid input. CAPK format error"), next());
        controller.getCAPKDetail("G2");
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid CAPK location"), next());
        // Without an index there is no RID/index pair to search for, so the input is refused as a
        // whole.
        controller.findCAPKLocation(table("rid", "A000000999"));
        assertEquals(Arrays.asList("onError INPUT_INVALID Invalid input"), next());

        // nothing was stored; a second key command before the first one's answer is refused
        controller.getCAPKList();
        // getCAPKList has not been answered yet when getCAPKDetail arrives. The busy error for the
        // second call comes first, and the list answer still arrives afterwards.
        controller.getCAPKDetail("02");
        assertEquals(Arrays.asList("onError DEVICE_BUSY Device busy with command or waiting for callback: GET_CAPK_LIST ***",
                "onReturnCAPKList []"), next());
    }

    @Test
    public void settingsRefuseMalformedOrUnknownTagsAndKeepTheirValues() {
        // The writes are answered in order. 9F1A0208 declares two bytes but carries one, so it
        // fails as TLV_INCORRECT. 9F1A0108 is well formed but has the wrong length for this tag,
        // so it gets LENGTH_INCORRECT. The single write 5F2A…9F1C… fails as a whole.
        controller.updateTerminalSetting("9F1A0208");
        controller.updateTerminalSetting("9F33036028C8");
        controller.updateTerminalSetting("DF8500010A");
        controller.updateTerminalSetting("9F1A0108");
        controller.updateTerminalSetting("DF8370020001");
        controller.updateTerminalSetting("5F2A0208409F1C0131");
        controller.updateTerminalSetting("DF837004000000FF");
        controller.updateTerminalSetting("DF8401030A0B0C");
        assertEquals(Arrays.asList("onReturnUpdateTerminalSettingResult TLV_INCORRECT",
                "onReturnUpdateTerminalSettingResult TAG_NOT_ALLOWED_TO_ACCESS",
                "onReturnUpdateTerminalSettingResult TAG_NOT_ALLOWED_TO_ACCESS",
                "onReturnUpdateTerminalSettingResult LENGTH_INCORRECT",
                "onReturnUpdateTerminalSettingResult LENGTH_INCORRECT",
                "onReturnUpdateTerminalSettingResult LENGTH_INCORRECT",
                "onReturnUpdateTerminalSettingResult SUCCESS",
                "onReturnUpdateTerminalSettingResult SUCCESS"), next());
        // a refused write keeps nothing of it; a DOL of two tags gives both their TLVs
        controller.readTerminalSetting("5F2A");
        // 5F2A was also carried in the refused two-tag write, and reading it now shows
        // TAG_NOT_FOUND, so a failed write stores none of its TLVs.
        assertEquals(Arrays.asList("onReturnReadTerminalSettingResult {…}"), next());
        assertEquals("{5F2A=TAG_NOT_FOUND}", sorted("onReturnReadTerminalSettingResult", 0));
        // A read of two tags gives both keys the same value: the two stored TLVs joined, DF8370
        // first, whatever order they were asked for in.
        controller.readTerminalSetting("DF8401DF8370");
        next();
        assertEquals("{DF8370=DF837004000000FFDF8401030A0B0C, DF8401=DF837004000000FFDF8401030A0B0C}",
                sorted("onReturnReadTerminalSettingResult", 0));

        // Each tag is judged on its own. The non-hex value of 9F09 and the incomplete tag 9F are
        // refused, while 9F06 and 9F1B are stored, so the later read returns only those two.
        controller.updateAID(table("9F06", "A0000009992020", "9F09", "00ZZ", "9F", "01", "9F1B", "0001F4"));
        next();
        assertEquals("{9F=TLV_INCORRECT, 9F06=SUCCESS, 9F09=INVALID_VALUE, 9F1B=SUCCESS}", sorted("onReturnUpdateAIDResult", 0));
        // A value too short to be an AID is refused and does not overwrite the AID stored just
        // before.
        controller.updateAID(table("9F06", "A000"));
        next();
        assertEquals("{9F06=INVALID_VALUE}", sorted("onReturnUpdateAIDResult", 0));
        controller.readAID("A0000009992020");
        next();
        assertEquals("{9F06=A0000009992020, 9F1B=0001F4}", sorted("onReturnReadAIDResult", 0));
        controller.readAID("A0000009993030");
        assertEquals(Arrays.asList("onReturnReadAIDResult {…}"), next());
        assertEquals("{9F06=TAG_NOT_FOUND}", sorted("onReturnReadAIDResult", 0));

        // with the reader off the jack nothing answers but the driver
        plug(false);
        // With the reader unplugged, the read gets no reader answer, only the unplug and no-device
        // callbacks.
        controller.readAID("A0000009992020");
        assertEquals(Arrays.asList("onAudioDeviceUnplugged", "onNoAudioDeviceDetected"), next());
    }

    @Test
    public void gprsAndWiFiSettingsReadBackWhatWasWritten() {
        // GPRS settings are refused on the audio channel and work only after serial() changes the
        // connection.
        controller.readGprsSettings();
        assertEquals(Arrays.asList("onError CMD_NOT_AVAILABLE readGprsSettings is not available in audio channel"), next());
        serial();
        // Both commands are sent before next(), and it collects the update result and the read
        // result together.
        controller.updateGprsSettings(table("apn", "internet.example", "username", "shop"));
        controller.readGprsSettings();
        next();
        // Argument 0 is the overall success and argument 1 the table of per-name statuses.
        assertEquals(true, arg("onReturnUpdateGprsSettingsResult", 0));
        assertEquals("{apn=SUCCESS, username=SUCCESS}", sorted("onReturnUpdateGprsSettingsResult", 1));
        assertEquals("{apn=internet.example, username=shop}", sorted("onReturnReadGprsSettingsResult", 1));

        // an update with a name the reader has not is refused whole
        controller.updateWiFiSettings(table("ssid", "shop", "password", "secret"));
        // The first Wi-Fi update is stored. The second one contains channel, which is unknown, so
        // the whole update fails. Its ssid is still reported as SUCCESS but is not stored, and the
        // read returns shop and secret from the first update.
        controller.updateWiFiSettings(table("ssid", "cafe", "channel", "6"));
        controller.readWiFiSettings();
        next();
        assertEquals("{channel=TAG_NOT_FOUND, ssid=SUCCESS}", sorted("onReturnUpdateWiFiSettingsResult", 1));
        assertEquals(false, arg("onReturnUpdateWiFiSettingsResult", 0));
        assertEquals("{password=secret, ssid=shop}", sorted("onReturnReadWiFiSettingsResult", 1));
    }

    @Test
    public void receiptsArePrinted() {
        serial();
        // The first argument is the number of data parts the printer asks for. With 2, it asks for
        // part 0 and then part 1, and after the second part it reports that data has ended and
        // gives the print result.
        controller.startPrint(2, 10);
        assertEquals(Arrays.asList("onRequestPrintData 0 false"), next());
        Hashtable<String, String> barcode = table("barcodeDataString", "A1", "barcodeHeight", "16", "barcodeType", "128");
        // One part can mix plain text, a Unicode text command and a barcode command joined into
        // one byte array.
        controller.sendPrintData(concat("THANK YOU\n".getBytes(), BBDeviceController.getUnicodeCommand("Caf\u00e9"),
                BBDeviceController.getBarcodeCommand(barcode)));
        assertEquals(Arrays.asList("onRequestPrintData 1 false"), next());
        // A 300×2 all-black bitmap is the second part, sent as an image command.
        Bitmap logo = Bitmap.createBitmap(300, 2, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        controller.sendPrintData(BBDeviceController.getImageCommand(logo, 128));
        assertEquals(Arrays.asList("onPrintDataEnd", "onReturnPrintResult SUCCESS"), next());
    }

    @Test
    public void thePrinterRefusesWhatItDoesNotKnow() {
        // Each sequence breaks one printer rule, as its note says. The last one is a plain
        // character followed by a control byte.
        byte[][] refused = {
                {0x1B, 0x2A, 0x43, 0x08, 0x00, 0x00, 0x09, 0x0A}, // runs past the width
                {0x1B, 0x2A, 0x43, 0x08, 0x00, 0x00, 0x08}, // no line end
                {0x1B, 0x2A, 0x00, (byte) 0x81, 0x01, 0x0A}, // wider than 384 dots
                {0x1C, 0x55, 0x03, 0x00, 0x00, 0x41, 0x00}, // odd byte count
                {0x1C, 0x55, 0x04, 0x00, 0x00, 0x41}, // text cut short
                {'A', 0x07}};
        serial();
        for (byte[] data : refused) {
            // Each refused sequence gets a new one-part job, because the refusal ends the job
            // before it asks for more.
            controller.startPrint(1, 10);
            controller.sendPrintData(data);
            assertEquals(Arrays.asList("onRequestPrintData 0 false", "onReturnPrintResult WRONG_PRINTER_COMMAND"), next());
        }
        // data is taken only while the printer asks for it
        controller.sendPrintData("A".getBytes());
        // By now no print job is open, so the data is dropped without any callback.
        assertEquals(Arrays.asList(), next());
    }

    @Test
    public void theReaderShowsAPromptAndSetsItsLeds() {
        serial();
        Hashtable<String, Object> prompt = new Hashtable<String, Object>();
        // With confirm buttons, the prompt waits for a key. Pressing no keys counts as the confirm
        // button.
        prompt.put("option", BBDeviceController.DisplayPromptOption.DISPLAY_WITH_CONFIRM_BUTTONS);
        controller.displayPrompt(prompt);
        assertEquals(Arrays.asList("onDeviceDisplayingPrompt", "onRequestKeypadResponse"), next());
        press("");
        assertEquals(Arrays.asList("onReturnDisplayPromptResult CONFIRM_BUTTON_PRESSED"), next());
        prompt.put("option", BBDeviceController.DisplayPromptOption.DISPLAY_ONLY);
        // A display-only prompt does not ask for the keypad, and it ends when cancelled by
        // command.
        controller.displayPrompt(prompt);
        controller.cancelDisplayPrompt();
        assertEquals(Arrays.asList("onDeviceDisplayingPrompt", "onReturnDisplayPromptResult CANCELLED_BY_COMMAND"), next());

        Hashtable<String, Object> led = new Hashtable<String, Object>();
        led.put("mode", BBDeviceController.LEDMode.FLASH);
        // LEDs are addressed by keys of the form ledIndex_N, each mapping to its own settings
        // table. A successful result ends with an empty message.
        Hashtable<String, Object> leds = new Hashtable<String, Object>();
        leds.put("ledIndex_0", led);
        controller.controlLED(leds);
        assertEquals(Arrays.asList("onReturnControlLEDResult true "), next());
    }

    @Test
    public void amountsAccountsAndPhoneNumbersAreKeyedOnTheReader() {
        serial();
        Hashtable<String, Object> currency = new Hashtable<String, Object>();
        // With no exponent given for currency 840, the keyed 1250 is read with two decimal places
        // and comes back as 12.50.
        currency.put("currencyCode", "840");
        controller.enableInputAmount(currency);
        assertEquals(Arrays.asList("onReturnEnableInputAmountResult true"), next());
        press("1250");
        next();
        assertEquals("{amount=12.50, currencyCode=840}", sorted("onReturnAmount", 0));
        // After input is disabled, keys pressed on the reader give no amount callback.
        controller.disableInputAmount();
        press("100");
        assertEquals(Arrays.asList("onReturnDisableInputAmountResult true"), next());

        controller.enableAccountSelection(new Hashtable<String, Object>());
        assertEquals(Arrays.asList("onReturnEnableAccountSelectionResult true"), next());
        // The selected account 2 is reported before the disable result, because the key press is
        // handled before the disable command.
        press("2");
        controller.disableAccountSelection();
        assertEquals(Arrays.asList("onReturnAccountSelectionResult SUCCESS 2", "onReturnDisableAccountSelectionResult true"), next());

        controller.startGetPhoneNumber();
        press("5551234");
        assertEquals(Arrays.asList("onReturnPhoneNumber ENTERED 5551234"), next());
        // Cancelling before any keys are pressed ends the entry with CANCEL and an empty number,
        // and the keys pressed afterwards are ignored.
        controller.startGetPhoneNumber();
        controller.cancelGetPhoneNumber();
        press("5551234");
        assertEquals(Arrays.asList("onReturnPhoneNumber CANCEL "), next());
    }

    @Test
    public void keyedEntriesFollowTheirRules() {
        // LED control is refused on the audio channel before any LED table is checked, with an
        // empty message.
        controller.controlLED(new Hashtable<String, Object>());
        assertEquals(Arrays.asList("onError CMD_NOT_AVAILABLE "), next());
        serial();
        Hashtable<String, Object> prompt = new Hashtable<String, Object>();
        prompt.put("option", BBDeviceController.DisplayPromptOption.DISPLAY_WITH_CONFIRM_BUTTONS);
        controller.displayPrompt(prompt);
        // C on a prompt with buttons counts as the cancel button.
        press("C");
        Hashtable<String, Object> leds = new Hashtable<String, Object>();
        // ledIndex_4 is refused by name, and the message names it.
        leds.put("ledIndex_4", new Hashtable<String, Object>());
        controller.controlLED(leds);
        // An amount entry with no currency code is refused, and then there is nothing open for
        // disable to close, so that also reports false.
        controller.enableInputAmount(new Hashtable<String, Object>());
        controller.disableInputAmount();
        assertEquals(Arrays.asList("onDeviceDisplayingPrompt", "onRequestKeypadResponse",
                "onReturnDisplayPromptResult CANCEL_BUTTON_PRESSED", "onReturnControlLEDResult false Invalid LED setting ledIndex_4",
                "onReturnEnableInputAmountResult false", "onReturnDisableInputAmountResult false"), next());

        // amount and cashback: two entries, keys that are not digits not taken, in the currency's exponent
        Hashtable<String, Object> currency = new Hashtable<String, Object>();
        // Exponent 0 reads 1500 as a whole amount. The two-entry type asks for an amount and then
        // a cashback, and the C between them is not taken into either.
        currency.put("currencyCode", "392");
        currency.put("currencyExponent", 0);
        currency.put("amountInputType", BBDeviceController.AmountInputType.AMOUNT_AND_CASHBACK);
        controller.enableInputAmount(currency);
        next();
        // next() runs after each press so that the last onReturnAmount, with both entries, is the
        // one that sorted() reads.
        for (String keys : new String[] {"1500", "C", "500"}) {
            press(keys);
            next();
        }
        assertEquals("{amount=1500, cashbackAmount=500, currencyCode=392}", sorted("onReturnAmount", 0));

        controller.enableAccountSelection(new Hashtable<String, Object>());
        // 12 is not a valid account selection and is reported with -1; the C that follows cancels
        // the selection, also with -1.
        press("12");
        press("C");
        controller.disableAccountSelection();
        // A new phone entry is opened for each key string. No keys bypasses, sixteen digits is the
        // wrong length, and C cancels; each result has an empty number.
        for (String keys : new String[] {"", "1234567890123456", "C"}) {
            controller.startGetPhoneNumber();
            press(keys);
        }
        assertEquals(Arrays.asList("onReturnEnableAccountSelectionResult true", "onReturnAccountSelectionResult INVALID_SELECTION -1",
                "onReturnAccountSelectionResult CANCEL -1", "onReturnDisableAccountSelectionResult true",
                "onReturnPhoneNumber BYPASS ", "onReturnPhoneNumber WRONG_LENGTH ", "onReturnPhoneNumber CANCEL "), next());
    }

    /** A person presses these keys on the reader, once it has taken what it was sent. */
    private void press(String keys) {
        // idle() runs first so that the reader has handled the command that opened the entry
        // before any keys arrive.
        idle();
        CardReader.keypad(keys);
    }

    /**
     * Joins the parts in order into one array, used for a print part made of several commands.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }
}
