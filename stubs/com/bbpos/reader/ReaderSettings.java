/*
 * Part of the card reader stand-in (see CardReader): the keys and settings the reader stores, in
 * memory. A fresh reader holds no CA public key, terminal setting, AID, GPRS or Wi-Fi setting.
 * A driver hands each command over with its adapter, on the main looper, and the reader answers
 * through that adapter:
 * - CA public keys, one a location (1 to 4 hex digits): the list, a location's key (null when it
 *   holds none), the location of a RID and index ("" when none) and an update. A key is taken
 *   only whole and with the check sum its RID, index, modulus and exponent give; a key with RID
 *   0000000000 empties its location. Bad input is refused with onError INPUT_INVALID, in the
 *   words of the controller's own checks.
 * - Terminal settings, one value a tag, written as TLVs and read by a DOL (one tag: its value;
 *   more: their TLVs). Writable are the tags of TERMINAL_TAGS, with the value lengths given there,
 *   and DF8400 to DF847F; a write is taken whole or refused (TLV_INCORRECT, LENGTH_INCORRECT,
 *   TAG_NOT_ALLOWED_TO_ACCESS); a tag never written reads as TAG_NOT_FOUND.
 * - AIDs, each a table of EMV tag to hex value, the AID under 9F06 (5 to 16 bytes). Each entry
 *   of an update gets its status (a key that is not one tag: TLV_INCORRECT; a value that is not
 *   whole bytes of hex: INVALID_VALUE); reading an AID never written gives 9F06 TAG_NOT_FOUND.
 * - GPRS settings (apn, username, password) and Wi-Fi settings (ssid, password), by name; an
 *   update is taken whole, or fails with TAG_NOT_FOUND for each name the reader has not.
 */
package com.bbpos.reader;

import com.bbpos.bbdevice.AudioListener;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BarcodeRenderer;
import com.bbpos.bbdevice.CAPK;
import com.bbpos.bbdevice.DriverCallback;
import com.bbpos.bbdevice.TlvUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReaderSettings {

    /** The terminal settings' tags, each with the value lengths in bytes it takes (none listed: any). */
    private static final String TERMINAL_TAGS = " 9F01=6 9F1A=2 5F2A=2 5F36=1 9F4E 9F16=15 9F1C=8 DF8238 DF8272"
            + " DF8273 DF8274 DF8275 DF8276 DF8277 DF8367=1 DF8370=1=4 DF837B=1 DFDF02 DFDF05 DFDF45 DFDF46 ";
    private static final List<String> GPRS_NAMES = Arrays.asList("apn", "username", "password");
    private static final List<String> WIFI_NAMES = Arrays.asList("ssid", "password");

    private static final ReaderSettings settings = new ReaderSettings();

    /** The CA public keys by location. */
    private final TreeMap<Integer, CAPK> capks = new TreeMap<Integer, CAPK>();
    private final Hashtable<String, String> terminal = new Hashtable<String, String>();
    private final Hashtable<String, Hashtable<String, Object>> aids = new Hashtable<String, Hashtable<String, Object>>();
    private final Hashtable<String, Object> gprs = new Hashtable<String, Object>();
    private final Hashtable<String, Object> wifi = new Hashtable<String, Object>();

    private ReaderSettings() {
    }

    /** The reader's store. */
    public static ReaderSettings get() {
        return settings;
    }

    public synchronized void getCAPKList(AudioListener to) {
        List<CAPK> list = new ArrayList<CAPK>();
        for (CAPK capk : capks.values()) {
            list.add(toCapk(BarcodeRenderer.toDeviceCapk(capk)));
        }
        to.onReturnCAPKList(list);
    }

    public synchronized void getCAPKDetail(String location, AudioListener to) {
        if (location == null || !location.matches("[0-9A-Fa-f]{1,4}")) {
            to.onError(Error.INPUT_INVALID, "Invalid CAPK location");
            return;
        }
        CAPK capk = capks.get(Integer.valueOf(location, 16));
        to.onReturnCAPKDetail(capk == null ? null : toCapk(BarcodeRenderer.toDeviceCapk(capk)));
    }

    public synchronized void findCAPKLocation(Hashtable<String, String> data, AudioListener to) {
        if (data.get("rid") == null || data.get("index") == null || !BarcodeRenderer.isValidCapkData(data)) {
            to.onError(Error.INPUT_INVALID, "Invalid input");
            return;
        }
        String location = "";
        for (CAPK capk : capks.values()) {
            if (capk.rid.equalsIgnoreCase(data.get("rid")) && capk.index.equalsIgnoreCase(data.get("index"))) {
                location = capk.location;
            }
        }
        to.onReturnCAPKLocation(location);
    }

    public synchronized void updateCAPK(Hashtable<String, String> data, AudioListener to) {
        CAPK capk = toCapk(data);
        if (!BarcodeRenderer.isValidCapk(capk)) {
            to.onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
            return;
        }
        if (!BarcodeRenderer.calculateCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
            to.onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
            return;
        }
        if (capk.rid.matches("0+")) {
            capks.remove(Integer.valueOf(capk.location, 16));
        } else {
            capks.put(Integer.valueOf(capk.location, 16), capk);
        }
        to.onReturnUpdateCAPKResult(true);
    }

    public synchronized void updateTerminalSetting(String tlv, AudioListener to) {
        Hashtable<String, String> tlvs = TlvUtils.parseTlv(tlv);
        TerminalSettingStatus status = tlvs.isEmpty() ? TerminalSettingStatus.TLV_INCORRECT : TerminalSettingStatus.SUCCESS;
        for (String tag : tlvs.keySet()) {
            Matcher known = Pattern.compile(" " + tag + "((=\\d+)*) ").matcher(TERMINAL_TAGS);
            if (known.find()) {
                String lengths = known.group(1) + "=";
                if (lengths.length() > 1 && !lengths.contains("=" + tlvs.get(tag).length() / 2 + "=")) {
                    status = TerminalSettingStatus.LENGTH_INCORRECT;
                }
            } else if (tag.length() != 6 || tag.compareTo("DF8400") < 0 || tag.compareTo("DF847F") > 0) {
                status = TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
            }
        }
        if (status == TerminalSettingStatus.SUCCESS) {
            terminal.putAll(tlvs);
        }
        to.onReturnUpdateTerminalSettingResult(status);
    }

    public synchronized void readTerminalSetting(String dol, AudioListener to) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        for (String tag : BarcodeRenderer.splitTags(dol)) {
            if (terminal.containsKey(tag.toUpperCase())) {
                values.put(tag.toUpperCase(), terminal.get(tag.toUpperCase()));
            } else {
                values.clear();
                break;
            }
        }
        if (values.isEmpty()) {
            to.onReturnReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_FOUND, "");
        } else {
            to.onReturnReadTerminalSettingResult(TerminalSettingStatus.SUCCESS,
                    values.size() == 1 ? values.values().iterator().next() : TlvUtils.encodeTlv(values));
        }
    }

    public synchronized void updateAID(Hashtable<String, String> data, AudioListener to) {
        Hashtable<String, TerminalSettingStatus> result = new Hashtable<String, TerminalSettingStatus>();
        String aid = data.get("9F06");
        if (aid == null || !aid.matches("([0-9A-Fa-f]{2}){5,16}")) {
            result.put("9F06", TerminalSettingStatus.INVALID_VALUE);
            to.onReturnUpdateAIDResult(result);
            return;
        }
        Hashtable<String, Object> stored = aids.get(aid.toUpperCase());
        if (stored == null) {
            stored = new Hashtable<String, Object>();
            aids.put(aid.toUpperCase(), stored);
        }
        for (String tag : data.keySet()) {
            if (!BarcodeRenderer.splitTags(tag).equals(Collections.singletonList(tag))) {
                result.put(tag, TerminalSettingStatus.TLV_INCORRECT);
            } else if (!data.get(tag).matches("([0-9A-Fa-f]{2})*")) {
                result.put(tag, TerminalSettingStatus.INVALID_VALUE);
            } else {
                stored.put(tag.toUpperCase(), data.get(tag));
                result.put(tag, TerminalSettingStatus.SUCCESS);
            }
        }
        to.onReturnUpdateAIDResult(result);
    }

    public synchronized void readAID(String aid, AudioListener to) {
        Hashtable<String, Object> stored = aid == null ? null : aids.get(aid.toUpperCase());
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        if (stored == null) {
            result.put("9F06", TerminalSettingStatus.TAG_NOT_FOUND);
        } else {
            result.putAll(stored);
        }
        to.onReturnReadAIDResult(result);
    }

    public synchronized void updateGprsSettings(Hashtable<String, String> data, DriverCallback to) {
        Hashtable<String, TerminalSettingStatus> result = update(gprs, GPRS_NAMES, data);
        to.onReturnUpdateGprsSettingsResult(!result.contains(TerminalSettingStatus.TAG_NOT_FOUND), result);
    }

    public synchronized void readGprsSettings(DriverCallback to) {
        to.onReturnReadGprsSettingsResult(true, new Hashtable<String, Object>(gprs));
    }

    public synchronized void updateWiFiSettings(Hashtable<String, String> data, DriverCallback to) {
        Hashtable<String, TerminalSettingStatus> result = update(wifi, WIFI_NAMES, data);
        to.onReturnUpdateWiFiSettingsResult(!result.contains(TerminalSettingStatus.TAG_NOT_FOUND), result);
    }

    public synchronized void readWiFiSettings(DriverCallback to) {
        to.onReturnReadWiFiSettingsResult(true, new Hashtable<String, Object>(wifi));
    }

    /** Takes the settings when it has every one named; a name it has not gets TAG_NOT_FOUND. */
    private static Hashtable<String, TerminalSettingStatus> update(Hashtable<String, Object> settings, List<String> names,
            Hashtable<String, String> data) {
        Hashtable<String, TerminalSettingStatus> result = new Hashtable<String, TerminalSettingStatus>();
        for (String name : data.keySet()) {
            result.put(name, names.contains(name) ? TerminalSettingStatus.SUCCESS : TerminalSettingStatus.TAG_NOT_FOUND);
        }
        if (!result.contains(TerminalSettingStatus.TAG_NOT_FOUND)) {
            settings.putAll(data);
        }
        return result;
    }

    private static CAPK toCapk(Hashtable<String, String> fields) {
        CAPK capk = new CAPK();
        capk.location = fields.get("location");
        capk.rid = fields.get("rid");
        capk.index = fields.get("index");
        capk.exponent = fields.get("exponent");
        capk.size = fields.get("size");
        capk.modulus = fields.get("modulus");
        capk.checksum = fields.get("checksum");
        return capk;
    }
}
