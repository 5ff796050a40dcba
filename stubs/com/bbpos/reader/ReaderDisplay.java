/*
 * Part of the card reader stand-in (see CardReader): its display, LEDs and what it asks a person
 * to key. A driver hands each command over with its adapter and its way of posting to the main
 * looper, and the reader answers through that adapter. Keys come from CardReader.keypad(keys):
 * the keys a person presses and then Enter, "C" being the Cancel key and "" Enter alone.
 * - displayPrompt: onDeviceDisplayingPrompt; with DISPLAY_WITH_CONFIRM_BUTTONS also
 *   onRequestKeypadResponse, and the keys answer onReturnDisplayPromptResult (Cancel:
 *   CANCEL_BUTTON_PRESSED, else CONFIRM_BUTTON_PRESSED). The prompt stays until answered or
 *   cancelDisplayPrompt (CANCELLED_BY_COMMAND); it has no timeout.
 * - controlLED: its four LEDs are ledIndex_0 to ledIndex_3, each set by a table with its "mode";
 *   another key or a table without a mode fails the whole call.
 * - enableInputAmount (with a currencyCode; currencyExponent 2 if none): until disabled the keypad
 *   takes amounts in the currency's smallest unit, one entry for each amount of amountInputType
 *   (AMOUNT_ONLY if none; AMOUNT_AND_CASHBACK asks the amount, then the cashback), and each
 *   whole entry answers onReturnAmount: amount, cashbackAmount or tipsAmount as decimals, and
 *   the currencyCode. Keys that are not digits are not taken.
 * - enableAccountSelection: until disabled the keypad takes an account type, one digit
 *   (SUCCESS), or Cancel (CANCEL, -1); other keys give INVALID_SELECTION, -1.
 * - startGetPhoneNumber: the keys answer onReturnPhoneNumber: ENTERED with 1 to 15 digits,
 *   WRONG_LENGTH for more, BYPASS for Enter alone, CANCEL for Cancel or cancelGetPhoneNumber.
 * The display shows one entry at a time, a new one in place of the one on show; a disable or
 * cancel ends the one on show, and a disable answers whether there was one.
 */
package com.bbpos.reader;

import com.bbpos.bbdevice.BBDeviceController.AccountSelectionResult;
import com.bbpos.bbdevice.BBDeviceController.DisplayPromptResult;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.DriverCallback;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executor;

public final class ReaderDisplay {
    private static final String CANCEL = "C";

    private static final ReaderDisplay display = new ReaderDisplay();

    private final CardReader reader = CardReader.get();
    /** The keypad request of the entry on show; null when none is. */
    private CardReader.KeypadRequest entry;
    /** The modes of the four LEDs, as set last. */
    private final Object[] leds = new Object[4];

    private ReaderDisplay() {
    }

    /** The reader's display. */
    public static ReaderDisplay get() {
        return display;
    }

    public synchronized void displayPrompt(Hashtable<String, Object> data, DriverCallback to, Executor post) {
        end();
        to.onDeviceDisplayingPrompt();
        if ("DISPLAY_WITH_CONFIRM_BUTTONS".equals(data.get("option"))) {
            to.onRequestKeypadResponse();
            ask(post, keys -> to.onReturnDisplayPromptResult(CANCEL.equals(keys) ? DisplayPromptResult.CANCEL_BUTTON_PRESSED
                    : DisplayPromptResult.CONFIRM_BUTTON_PRESSED));
        }
    }

    public synchronized void cancelDisplayPrompt(DriverCallback to) {
        end();
        to.onReturnDisplayPromptResult(DisplayPromptResult.CANCELLED_BY_COMMAND);
    }

    public synchronized void controlLED(Hashtable<String, Object> data, DriverCallback to) {
        Object[] modes = leds.clone();
        for (String key : data.keySet()) {
            Object led = data.get(key);
            int index = key.matches("ledIndex_[0-3]") ? key.charAt(9) - '0' : -1;
            if (index < 0 || !(led instanceof Hashtable) || ((Hashtable<?, ?>) led).get("mode") == null) {
                to.onReturnControlLEDResult(false, "Invalid LED setting " + key);
                return;
            }
            modes[index] = ((Hashtable<?, ?>) led).get("mode");
        }
        System.arraycopy(modes, 0, leds, 0, leds.length);
        to.onReturnControlLEDResult(true, "");
    }

    public synchronized void enableInputAmount(Hashtable<String, Object> data, DriverCallback to, Executor post) {
        String currencyCode = (String) data.get("currencyCode");
        if (currencyCode == null) {
            to.onReturnEnableInputAmountResult(false);
            return;
        }
        int exponent = data.containsKey("currencyExponent") ? Integer.parseInt(String.valueOf(data.get("currencyExponent"))) : 2;
        List<String> amounts = new ArrayList<String>();
        Object type = data.containsKey("amountInputType") ? data.get("amountInputType") : "AMOUNT_ONLY";
        for (String part : type.toString().replace("_ONLY", "").split("_AND_")) {
            amounts.add(part.equals("AMOUNT") ? "amount" : part.toLowerCase() + "Amount");
        }
        to.onReturnEnableInputAmountResult(true);
        askAmounts(new Hashtable<String, String>(), amounts, currencyCode, exponent, to, post);
    }

    /** Asks for the amounts still to key; once all are keyed, answers them and asks again. */
    private void askAmounts(Hashtable<String, String> keyed, List<String> amounts, String currencyCode, int exponent,
            DriverCallback to, Executor post) {
        ask(post, keys -> {
            if (keys.matches("\\d+")) {
                keyed.put(amounts.get(keyed.size()), new BigDecimal(new BigInteger(keys), exponent).toPlainString());
            }
            if (keyed.size() < amounts.size()) {
                askAmounts(keyed, amounts, currencyCode, exponent, to, post);
                return;
            }
            keyed.put("currencyCode", currencyCode);
            to.onReturnAmount(keyed);
            askAmounts(new Hashtable<String, String>(), amounts, currencyCode, exponent, to, post);
        });
    }

    public synchronized void disableInputAmount(DriverCallback to) {
        to.onReturnDisableInputAmountResult(end());
    }

    public synchronized void enableAccountSelection(DriverCallback to, Executor post) {
        to.onReturnEnableAccountSelectionResult(true);
        askAccount(to, post);
    }

    private void askAccount(DriverCallback to, Executor post) {
        ask(post, keys -> {
            if (keys.matches("\\d")) {
                to.onReturnAccountSelectionResult(AccountSelectionResult.SUCCESS, Integer.parseInt(keys));
            } else {
                to.onReturnAccountSelectionResult(CANCEL.equals(keys) ? AccountSelectionResult.CANCEL
                        : AccountSelectionResult.INVALID_SELECTION, -1);
            }
            askAccount(to, post);
        });
    }

    public synchronized void disableAccountSelection(DriverCallback to) {
        to.onReturnDisableAccountSelectionResult(end());
    }

    public synchronized void startGetPhoneNumber(DriverCallback to, Executor post) {
        ask(post, keys -> {
            boolean number = keys.matches("\\d{1,15}");
            to.onReturnPhoneNumber(CANCEL.equals(keys) ? PhoneEntryResult.CANCEL : keys.isEmpty() ? PhoneEntryResult.BYPASS
                    : number ? PhoneEntryResult.ENTERED : PhoneEntryResult.WRONG_LENGTH, number ? keys : "");
        });
    }

    public synchronized void cancelGetPhoneNumber(DriverCallback to) {
        end();
        to.onReturnPhoneNumber(PhoneEntryResult.CANCEL, "");
    }

    /**
     * Shows an entry in place of the one on show: the keys pressed next go to it, and then to the
     * handler on the main looper, unless the entry was ended or replaced before.
     */
    private void ask(Executor post, CardReader.KeypadRequest handler) {
        entry = new CardReader.KeypadRequest() {
            @Override
            public void onKeys(String keys) {
                CardReader.KeypadRequest request = this;
                post.execute(() -> {
                    synchronized (ReaderDisplay.this) {
                        if (entry == request) {
                            entry = null;
                            handler.onKeys(keys);
                        }
                    }
                });
            }
        };
        reader.askKeypad(entry);
    }

    /** @return whether an entry was on show; it is not any more */
    private boolean end() {
        boolean shown = entry != null;
        if (shown) {
            reader.askKeypad(null);
        }
        entry = null;
        return shown;
    }
}
