package com.bbpos.bbdevice;

/**
 * The command lock: knows which command frame is out and waiting for its reply. acquire() is
 * called before a command is built, so nothing of the previous command is still taken for the
 * new one's; the controller reports each frame it sends and each reply it receives. It never
 * blocks.
 */
public class TransportManager {

    /** Id of the command waiting for its reply; 0 when none is. */
    private byte currentCommandId = 0;

    /**
     * @param controller the controller whose commands this lock follows
     */
    public TransportManager(BBDeviceController controller) {
    }

    /**
     * Begins a new command: whatever the previous one left is dropped.
     */
    public synchronized void acquire() {
        currentCommandId = 0;
    }

    public synchronized void onCommandSent(Command command) {
        currentCommandId = command.getCommandId();
    }

    public synchronized byte getCurrentCommandId() {
        return currentCommandId;
    }

    /**
     * A reply with status 0x00 to the current command completes it. A reply with another status
     * leaves the command current.
     */
    public synchronized void handleReply(Command reply) {
        if (reply.getCommandId() == currentCommandId && reply.getStatus() == 0x00) {
            currentCommandId = 0;
        }
    }
}
