package com.bbpos.bbdevice;

/**
 * A status frame: the id of the command it is about and a status byte (0xf0 to 0xf9, see
 * BBDeviceController.handleResponse). The controller also sends one to acknowledge (0xf2).
 */
public class StatusInfo extends CommandBase {
    public StatusInfo(byte commandId, byte status) {
        super(commandId, status);
    }
}
