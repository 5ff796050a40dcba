/*
 * Part of the card reader stand-in (see CardReader): a chip transaction as the reader runs it,
 * from startEmv to its result, and what it keeps of the last one (card data, EMV report).
 *
 * Steps, each asked of the app through the driver the transaction was started on:
 * 1. a card presented in the check-card mode (INSERT by default): one already there is taken,
 *    else onWaitingForCard and the next insert or tap; a card without a chip ends it NOT_ICC;
 * 2. the amount, unless startEmv gave it: onRequestSetAmount, then setAmount. Refused with
 *    onError, as the controller's own amount rules say: no type or an unknown ISO 4217 currency
 *    INPUT_INVALID; an amount or cashback not of the currency's digits INPUT_INVALID_FORMAT; no
 *    amount for GOODS, SERVICES, TRANSFER, PAYMENT or REFUND INPUT_INVALID, cashback with them
 *    CASHBACK_NOT_SUPPORTED; CASHBACK without cashback INPUT_INVALID. cancelSetAmount: CANCELED;
 * 3. the application: none on the card NO_EMV_APPS, one is taken, several are offered with
 *    onRequestSelectApplication (labels); an index out of range gives INPUT_OUT_OF_RANGE and ends
 *    it CANCELED, as cancelSelectApplication does;
 * 4. the PIN, onRequestPinEntry (PHONE: sendPinEntryResult; KEYPAD: CardReader.keypad too, Enter
 *    alone bypassing, "C" cancelling): not 4 to 12 digits gives onReturnPinEntryResult
 *    WRONG_PIN_LENGTH and asks again; a card that checks
 *    it offline is sent VERIFY (a wrong PIN: INCORRECT_PIN and asked again; no tries left: DECLINED),
 *    else it goes online encrypted by ReaderKeys (tag 99). bypassPinEntry goes on without;
 *    cancelPinEntry ends it CANCELED;
 * 5. onRequestTerminalTime, then sendTerminalTime (YYMMDDhhmmss, else INPUT_INVALID_FORMAT);
 * 6. onRequestOnlineProcess with the card's and the amount's data as BER-TLV (TlvUtils): 5A
 *    (masked), 5F20, 5F24, 4F, 50, 9F02, 9F03, 5F2A, 9C, 9A, 9F21, 9F37, 9F27 (ARQC), 9F26 and
 *    9F36 from the card, 99 for an online PIN; then sendOnlineProcessResult: APPROVED when its 8A
 *    is "3030" ("00"), else DECLINED (no readable 8A counts as "Z3", unable to go online);
 * 7. an approval that carries issuer scripts (71 or 72) asks onRequestFinalConfirm first;
 *    sendFinalConfirmResult: confirmed APPROVED (its issuer script results kept as 9F5B), else
 *    CANCELED.
 * Removing the card mid-way ends it ICC_CARD_REMOVED. A reply the reader isn't asking for is
 * ignored (setAmount returns false). START and START_WITH_FORCE_ONLINE both go online.
 */
package com.bbpos.reader;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BarcodeRenderer;
import com.bbpos.bbdevice.TlvUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Currency;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Objects;

public final class EmvTransaction {
    private enum Step { CARD, AMOUNT, APPLICATION, PIN, TIME, ONLINE, CONFIRM, DONE }

    private final CardSlot.Replies replies;
    private final BBDeviceController.CheckCardMode mode;
    private final BBDeviceController.PinEntrySource pinSource;
    private final Hashtable<String, Object> start;
    private final Hashtable<String, String> tags = new Hashtable<String, String>();
    private Step step = Step.DONE;
    private ChipCard card;
    private int application = -1;

    /** No transaction yet. */
    EmvTransaction() {
        this(new Hashtable<String, Object>(), null, null);
    }

    /**
     * @param start     startEmv's data, with the driver's own enums
     * @param pinSource where the reader asks for the PIN
     * @param replies   the driver it was started on
     */
    EmvTransaction(Hashtable<String, Object> start, BBDeviceController.PinEntrySource pinSource, CardSlot.Replies replies) {
        this.start = start;
        this.pinSource = pinSource;
        this.replies = replies;
        Object mode = start.get("checkCardMode");
        this.mode = BBDeviceController.CheckCardMode.valueOf(mode == null ? "INSERT" : mode.toString());
    }

    /** Starts with the card now in the slot or on the field, if the mode takes it. */
    synchronized void begin(ChipCard inserted, ChipCard tapped) {
        step = Step.CARD;
        if (inserted != null && mode.name().contains("INSERT")) {
            take(inserted);
        } else if (tapped != null && mode.name().contains("TAP")) {
            take(tapped);
        } else {
            replies.send(a -> a.onWaitingForCard(mode));
        }
    }

    /** A card is inserted ("INSERT") or tapped ("TAP"). */
    synchronized void cardPresented(ChipCard presented, String way) {
        if (step == Step.CARD && mode.name().contains(way)) {
            take(presented);
        }
    }

    synchronized void cardRemoved() {
        if (step != Step.CARD && step != Step.DONE) {
            end(TransactionResult.ICC_CARD_REMOVED);
        }
    }

    /** The driver is gone: the transaction stops without an answer. */
    synchronized void abandon() {
        step = Step.DONE;
    }

    private void take(ChipCard presented) {
        card = presented;
        if (!card.hasChip()) {
            end(TransactionResult.NOT_ICC);
        } else if (start.get("amount") == null) {
            step = Step.AMOUNT;
            replies.send(a -> a.onRequestSetAmount());
        } else {
            step = Step.AMOUNT;
            if (!setAmount(Objects.toString(start.get("amount"), null), Objects.toString(start.get("cashbackAmount"), null),
                    Objects.toString(start.get("currencyCode"), null), start.get("transactionType"))) {
                end(TransactionResult.TERMINATED);
            }
        }
    }

    /** setAmount, either form: the type is the driver's own enum. */
    public synchronized boolean setAmount(String amount, String cashbackAmount, String currencyCode, Object transactionType) {
        if (step != Step.AMOUNT) {
            return false;
        }
        final Error refusal = amountRefusal(amount, cashbackAmount, currencyCode, transactionType);
        if (refusal != null) {
            replies.send(a -> a.onError(refusal, ""));
            return false;
        }
        ArrayList<String> labels = card.getLabels();
        if (labels.isEmpty()) {
            end(TransactionResult.NO_EMV_APPS);
        } else if (labels.size() == 1) {
            selected(0);
        } else {
            step = Step.APPLICATION;
            replies.send(a -> a.onRequestSelectApplication(labels));
        }
        return true;
    }

    /** Checks the amount as the controller's rules do, and keeps its tags: null when it is taken. */
    private Error amountRefusal(String amount, String cashbackAmount, String currencyCode, Object transactionType) {
        if (transactionType == null || currencyCode == null || !currencyCode.matches("\\d{1,4}")
                || Currency.getAvailableCurrencies().stream().noneMatch(c -> c.getNumericCode() == Integer.parseInt(currencyCode))) {
            return Error.INPUT_INVALID;
        }
        String[] amounts = {amount == null || amount.isEmpty() ? "0" : amount.replace(',', '.'),
                cashbackAmount == null || cashbackAmount.isEmpty() ? "0" : cashbackAmount.replace(',', '.')};
        BBDeviceController.TransactionType type = BBDeviceController.TransactionType.valueOf(transactionType.toString());
        String tlv = amounts[0].matches("\\d+(\\.\\d+)?") && amounts[1].matches("\\d+(\\.\\d+)?")
                ? BarcodeRenderer.encodeTlv(amounts[0], amounts[1], currencyCode, type) : null;
        if (tlv == null) {
            return Error.INPUT_INVALID_FORMAT;
        }
        Hashtable<String, String> amountTags = TlvUtils.parseTlv(tlv);
        boolean hasAmount = Long.parseLong(amountTags.get("9F02")) > 0;
        boolean hasCashback = Long.parseLong(amountTags.get("9F03")) > 0;
        if (type == BBDeviceController.TransactionType.CASHBACK && !hasCashback) {
            return Error.INPUT_INVALID;
        } else if (EnumSet.of(BBDeviceController.TransactionType.GOODS, BBDeviceController.TransactionType.SERVICES,
                BBDeviceController.TransactionType.TRANSFER, BBDeviceController.TransactionType.PAYMENT,
                BBDeviceController.TransactionType.REFUND).contains(type)) {
            if (!hasAmount) {
                return Error.INPUT_INVALID;
            } else if (hasCashback) {
                return Error.CASHBACK_NOT_SUPPORTED;
            }
        }
        tags.putAll(amountTags);
        return null;
    }

    public synchronized void cancelSetAmount() {
        if (step == Step.AMOUNT) {
            end(TransactionResult.CANCELED);
        }
    }

    public synchronized void selectApplication(int index) {
        if (step != Step.APPLICATION) {
            return;
        }
        if (index < 0 || index >= card.getLabels().size()) {
            replies.send(a -> a.onError(Error.INPUT_OUT_OF_RANGE, ""));
            end(TransactionResult.CANCELED);
        } else {
            selected(index);
        }
    }

    public synchronized void cancelSelectApplication() {
        if (step == Step.APPLICATION) {
            end(TransactionResult.CANCELED);
        }
    }

    private void selected(int index) {
        application = index;
        tags.putAll(card.getEmvData(index));
        askPin();
    }

    private void askPin() {
        step = Step.PIN;
        replies.send(a -> a.onRequestPinEntry(pinSource));
        if (pinSource == BBDeviceController.PinEntrySource.KEYPAD) {
            CardReader.get().askKeypad(keys -> {
                if (keys.isEmpty()) {
                    bypassPinEntry();
                } else if (keys.equals("C")) {
                    cancelPinEntry();
                } else {
                    sendPinEntryResult(keys);
                }
            });
        }
    }

    public synchronized void sendPinEntryResult(String pin) {
        if (step != Step.PIN) {
            return;
        }
        if (pin == null || !pin.matches("\\d{4,12}")) {
            pinResult(BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH);
            askPin();
            return;
        }
        if (card.checksPinOffline()) {
            StringBuilder block = new StringBuilder("2").append(Integer.toHexString(pin.length())).append(pin);
            while (block.length() < 16) {
                block.append('F');
            }
            String status = card.answer("0020008008" + block);
            if (status.startsWith("63C")) {
                pinResult(BBDeviceController.PinEntryResult.INCORRECT_PIN);
                askPin();
                return;
            } else if (!status.equals("9000")) {
                pinResult(BBDeviceController.PinEntryResult.INCORRECT_PIN);
                end(TransactionResult.DECLINED);
                return;
            }
        } else {
            tags.put("99", ReaderKeys.get().encryptPin(pin, card.getPan()));
        }
        askTime();
    }

    private void pinResult(BBDeviceController.PinEntryResult result) {
        replies.send(a -> a.onReturnPinEntryResult(result, null));
    }

    public synchronized void bypassPinEntry() {
        if (step == Step.PIN) {
            CardReader.get().askKeypad(null);
            askTime();
        }
    }

    public synchronized void cancelPinEntry() {
        if (step == Step.PIN) {
            CardReader.get().askKeypad(null);
            end(TransactionResult.CANCELED);
        }
    }

    private void askTime() {
        step = Step.TIME;
        replies.send(a -> a.onRequestTerminalTime());
    }

    public synchronized void sendTerminalTime(String terminalTime) {
        if (step != Step.TIME) {
            return;
        }
        if (terminalTime == null || !terminalTime.matches("\\d{12}")) {
            replies.send(a -> a.onError(Error.INPUT_INVALID_FORMAT, ""));
            return;
        }
        tags.put("9A", terminalTime.substring(0, 6));
        tags.put("9F21", terminalTime.substring(6));
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        tags.put("9F37", ReaderKeys.hex(unpredictable));
        tags.put("9F27", "80");
        tags.putAll(card.generateAc(tags.get("9F02") + tags.get("9F03") + tags.get("5F2A") + tags.get("9A")
                + tags.get("9C") + tags.get("9F37")));
        step = Step.ONLINE;
        final String tlv = TlvUtils.encodeTlv(tags);
        replies.send(a -> a.onRequestOnlineProcess(tlv));
    }

    public synchronized void sendOnlineProcessResult(String tlv) {
        if (step != Step.ONLINE) {
            return;
        }
        Hashtable<String, String> response = TlvUtils.parseTlv(tlv);
        tags.put("8A", response.containsKey("8A") ? response.get("8A") : "5A33");
        if (!tags.get("8A").equals("3030")) {
            end(TransactionResult.DECLINED);
        } else if (response.containsKey("71") || response.containsKey("72")) {
            step = Step.CONFIRM;
            replies.send(a -> a.onRequestFinalConfirm());
        } else {
            end(TransactionResult.APPROVED);
        }
    }

    public synchronized void sendFinalConfirmResult(boolean isConfirmed, String issuerScriptResults) {
        if (step != Step.CONFIRM) {
            return;
        }
        if (issuerScriptResults != null && !issuerScriptResults.isEmpty()) {
            tags.put("9F5B", issuerScriptResults);
        }
        end(isConfirmed ? TransactionResult.APPROVED : TransactionResult.CANCELED);
    }

    private void end(TransactionResult result) {
        step = Step.DONE;
        replies.send(a -> a.onReturnTransactionResult(result, null));
    }

    /** The card data of the last transaction as TLV, null before one has read a card's application. */
    public synchronized String getCardData() {
        return application < 0 ? null : TlvUtils.encodeTlv(card.getEmvData(application));
    }

    /** The EMV reports held, by application index (hex): that of the last transaction's application. */
    public synchronized Hashtable<String, String> getReportList() {
        Hashtable<String, String> list = new Hashtable<String, String>();
        if (step == Step.DONE && tags.containsKey("8A")) {
            list.put(String.format("%02X", application), card.getAid(application));
        }
        return list;
    }

    /** The EMV report of the application at this index (hex) as TLV: "" when none is held. */
    public synchronized String getReport(String applicationIndex) {
        return getReportList().containsKey(applicationIndex == null ? "" : applicationIndex.toUpperCase())
                ? TlvUtils.encodeTlv(tags) : "";
    }
}
