package com.bbpos.bbdevice;

/**
 * A command frame with its payload. Replies from the reader come back as Command frames too.
 */
public class Command extends CommandBase {
    /** Set by setExtraHexData, cleared by clearExtraHexData. */
    public static boolean extraDataEnabled = false;

    /** Session bytes a link appends to every command frame while extraDataEnabled is set. */
    public static byte[] extraData = null;

    private final byte[] data;

    /**
     * @param data the payload; null is an empty payload
     */
    public Command(byte commandId, byte[] data) {
        super(commandId, (byte) 0x00);
        this.data = data == null ? new byte[0] : data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }
}
