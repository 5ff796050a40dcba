/*
 * Stand-in for the reader's audio link: the framing of the controller's commands over the
 * headset socket. No reader is to be had here, so it records the frame it is given and sends
 * nothing; it reports no reply yet.
 */
package com.bbpos.bbdevice;

import android.content.Context;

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
        return true;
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
