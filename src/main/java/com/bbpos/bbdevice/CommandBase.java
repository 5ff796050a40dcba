package com.bbpos.bbdevice;

/**
 * A frame exchanged with the reader: a command id and a status byte.
 */
public abstract class CommandBase {
    private final byte commandId;

    private final byte status;

    protected CommandBase(byte commandId, byte status) {
        this.commandId = commandId;
        this.status = status;
    }

    public byte getCommandId() {
        return commandId;
    }

    public byte getStatus() {
        return status;
    }
}
