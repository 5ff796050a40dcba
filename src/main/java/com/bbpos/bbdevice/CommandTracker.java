package com.bbpos.bbdevice;

/**
 * Tracks the one command that waits for its result callback. The controller starts it with
 * setCommandType, asks isBusy before starting another, and resets it when a result arrives.
 * Called from the main thread and from worker threads, so every method is synchronized.
 */
public class CommandTracker {

    public enum CommandType {
        READ_TERMINAL_SETTING,
        GET_CAPK_LIST,
        GET_CAPK_DETAIL,
        FIND_CAPK_LOCATION,
        REMOVE_CAPK,
        UPDATE_CAPK
    }

    private CommandType commandType = null;

    /** Step within a command of several requests; a CAPK removal is a location lookup (0), then a save (1). */
    private int step = 0;

    /** The tags a READ_TERMINAL_SETTING asked for; the result is keyed by them. */
    private String commandTag = null;

    public synchronized void reset() {
        commandType = null;
        step = 0;
        commandTag = null;
    }

    public synchronized boolean isBusy() {
        return commandType != null;
    }

    /**
     * @return the command waiting for its result, or null when none is
     */
    public synchronized CommandType getCommandType() {
        return commandType;
    }

    /**
     * @return the tag given with the command, or "" when none was given
     */
    public synchronized String getCommandTag() {
        return commandTag == null ? "" : commandTag;
    }

    public synchronized void setCommandType(CommandType type) {
        setCommandType(type, 0, null);
    }

    /**
     * Moves to another step of a command and keeps its tag.
     */
    public synchronized void setCommandType(CommandType type, int commandStep) {
        setCommandType(type, commandStep, commandTag);
    }

    public synchronized void setCommandType(CommandType type, int commandStep, String tag) {
        commandType = type;
        step = commandStep;
        commandTag = tag;
    }
}
