/*
 * Stand-in for the reader's audio link: the framing of the controller's commands over the
 * headset socket. It sends nothing; while the reader (com.bbpos.reader.CardReader) is on the jack,
 * each command frame gets the reader's answer (see answer).
 */
package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.reader.CardReader;

public class BluetoothLinkHelper {
    protected final Context context;
    protected final BBDeviceController controller;
    /** Id of the last frame sent; 0 once its reply came. */
    protected byte pendingCommandId = 0;

    public BluetoothLinkHelper(Context context, BBDeviceController controller) {
        this.context = context;
        this.controller = controller;
    }

    public boolean send(CommandBase packet) {
        pendingCommandId = packet.getCommandId();
        if (CardReader.get().isOnJack()) {
            answer(controller, packet);
        }
        return true;
    }

    /**
     * The reader's answer to a frame that reached it, on the main looper: the reader takes every
     * command, so a status frame with status 0x00 for its id, then its reply frame. The status
     * frames the controller sends (acknowledgements) get no answer.
     */
    static void answer(final BBDeviceController controller, CommandBase packet) {
        if (packet instanceof Command) {
            final byte commandId = packet.getCommandId();
            new Handler(Looper.getMainLooper()).post(() -> {
                controller.handleResponse(new StatusInfo(commandId, (byte) 0x00));
                controller.handleCommandReply(new Command(commandId, null));
            });
        }
    }

    public byte getPendingCommandId() {
        return pendingCommandId;
    }

    public void onAcknowledged(byte commandId) {
    }

    public void onStatus(StatusInfo statusInfo) {
    }

    public void onReplyReceived() {
        pendingCommandId = 0;
    }
}
