/*
 * Instances come only from noOpening and open, because the constructor is private. noOpening
 * always returns one shared instance.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * What an opening trigger decided for a scanned reader: nothing, or open it in one way.
 */
public class OpeningResult {

    public enum OpeningAction {
        NONE, OPEN
    }

    /**
     * Shared NONE result whose reader and opening type are null, so callers must check action
     * before reading them, as BleScanService does.
     */
    private static final OpeningResult NO_OPENING = new OpeningResult(OpeningAction.NONE, null, null);

    private final OpeningAction action;
    private final Reader reader;
    private final OpeningType openingType;

    private OpeningResult(OpeningAction action, Reader reader, OpeningType openingType) {
        this.action = action;
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningResult noOpening() {
        return NO_OPENING;
    }

    public static OpeningResult open(Reader reader, OpeningType openingType) {
        return new OpeningResult(OpeningAction.OPEN, reader, openingType);
    }

    public OpeningAction action() {
        return action;
    }

    public Reader reader() {
        return reader;
    }

    public OpeningType openingType() {
        return openingType;
    }
}
