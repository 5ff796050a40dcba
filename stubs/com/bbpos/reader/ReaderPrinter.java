/*
 * Part of the card reader stand-in (see CardReader): its receipt printer, 384 dots wide. A driver
 * hands each command over with its adapter, on the main looper, and the printer answers through
 * it. startPrint (numOfReceipt) asks for each receipt's data in turn, onRequestPrintData(index,
 * false); after the last one it answers onPrintDataEnd, then onReturnPrintResult(SUCCESS). It
 * does not wait between receipts, so the reprint timeout is not used. It reads the data it is
 * sent command by command, and prints it only when it knows every one of them:
 * - text: printable ASCII, CR and LF;
 * - Unicode text: 1C 55, the byte count (little-endian, even), the text in UTF-16BE;
 * - a raster line: 1B 2A 43, the width in dots (little-endian), run lengths of white and black
 *   dots in turn that fill the width exactly, 0A;
 * - a band of 8 dot rows: 1B 2A 00, the width in dots (little-endian), one byte a column, 0A;
 * widths of 384 dots at most. Data with anything else ends the job: onReturnPrintResult
 * (WRONG_PRINTER_COMMAND). Data sent while it asks for none is not taken.
 */
package com.bbpos.reader;

import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.DriverCallback;

import java.util.Hashtable;

public final class ReaderPrinter {
    private static final int WIDTH = 384;

    private static final ReaderPrinter printer = new ReaderPrinter();

    /** Receipts of the job, and the index of the one asked for; no job: both 0. */
    private int receipts;
    private int index;

    private ReaderPrinter() {
    }

    /** The reader's printer. */
    public static ReaderPrinter get() {
        return printer;
    }

    public synchronized void startPrint(Hashtable<String, Object> data, DriverCallback to) {
        receipts = (Integer) data.get("numOfReceipt");
        index = 0;
        if (receipts > 0) {
            to.onRequestPrintData(0, false);
        } else {
            to.onPrintDataEnd();
        }
    }

    public synchronized void sendPrintData(byte[] data, DriverCallback to) {
        if (index >= receipts) {
            return;
        }
        if (!isKnown(data)) {
            receipts = index = 0;
            to.onReturnPrintResult(PrintResult.WRONG_PRINTER_COMMAND);
        } else if (++index < receipts) {
            to.onRequestPrintData(index, false);
        } else {
            receipts = index = 0;
            to.onPrintDataEnd();
            to.onReturnPrintResult(PrintResult.SUCCESS);
        }
    }

    /** @return whether the data is all commands the printer knows */
    private static boolean isKnown(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xff;
            if (b >= 0x20 && b < 0x7f || b == 0x0a || b == 0x0d) {
                i++;
            } else if (b == 0x1c && i + 3 < data.length && data[i + 1] == 0x55) {
                int count = (data[i + 2] & 0xff) | (data[i + 3] & 0xff) << 8;
                i += 4 + count;
                if (count % 2 != 0 || i > data.length) {
                    return false;
                }
            } else if (b == 0x1b && i + 4 < data.length && data[i + 1] == 0x2a && (data[i + 2] == 0x00 || data[i + 2] == 0x43)) {
                int width = (data[i + 3] & 0xff) | (data[i + 4] & 0xff) << 8;
                boolean runs = data[i + 2] == 0x43;
                i += 5;
                if (width > WIDTH) {
                    return false;
                }
                int dots = 0;
                while (dots < width && i < data.length) {
                    dots += runs ? data[i] & 0xff : 1;
                    i++;
                }
                if (dots != width || i >= data.length || data[i++] != 0x0a) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }
}
