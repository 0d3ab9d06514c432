/*
 * Maps the one-byte result code a reader sends to an opening status. parseCode scans all values in
 * order, and any unknown byte, such as 5, gives UNDEFINED, which maps to READER_FAILURE.
 */
package com.assaabloy.mobilekeys.api.ble;

enum ReaderSessionResultCode {
    SUCCESS((byte) 1, OpeningStatus.SUCCESS),
    AID_SELECT_FAILED((byte) 2, OpeningStatus.MOBILE_KEY_NOT_FOUND),
    ANTI_PASSBACK((byte) 3, OpeningStatus.READER_ANTI_PASSBACK),
    UNDEFINED((byte) -1, OpeningStatus.READER_FAILURE);

    private final byte code;
    private final OpeningStatus statusMapping;

    ReaderSessionResultCode(final byte code, final OpeningStatus statusMapping) {
        this.code = code;
        this.statusMapping = statusMapping;
    }

    static ReaderSessionResultCode parseCode(final byte code) {
        for (ReaderSessionResultCode candidate : values()) {
            if (candidate.code() == code) {
                return candidate;
            }
        }
        return UNDEFINED;
    }

    byte code() {
        return code;
    }

    OpeningStatus statusMapping() {
        return statusMapping;
    }
}
