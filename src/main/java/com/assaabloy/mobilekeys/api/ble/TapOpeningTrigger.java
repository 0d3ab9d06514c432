/*
 * Keeps the addresses of readers it has already opened and uses the result of the set's add to
 * open each reader once per stay in range.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens a reader that offers proximity opening once it is seen within its proximity range. The same
 * reader opens again only after it has left that range, or after a session with it failed.
 */
public class TapOpeningTrigger implements BleOpeningTrigger {

    private final Set<String> openedReaders = ConcurrentHashMap.newKeySet();

    public TapOpeningTrigger(Context context) {
    }

    @Override
    public void noReadersInRange() {
        openedReaders.clear();
    }

    /**
     * Trace: the first in-range scan adds the address and opens. Later in-range scans find the
     * address present and return no opening. One out-of-range scan removes it, so the next
     * in-range scan opens again.
     */
    @Override
    public OpeningResult scanReceived(Reader reader) {
        if (!reader.isOpeningTypeSupported(OpeningType.PROXIMITY) || !reader.isInProximityRange()) {
            openedReaders.remove(reader.address());
            return OpeningResult.noOpening();
        }
        return openedReaders.add(reader.address()) ? OpeningResult.open(reader, OpeningType.PROXIMITY) : OpeningResult.noOpening();
    }

    @Override
    public void sessionFinished(String sessionId, OpeningStatus openingStatus, OpeningType openingType) {
        // Removal works only when sessionId equals the reader address added in scanReceived.
        if (openingStatus != OpeningStatus.SUCCESS) {
            openedReaders.remove(sessionId);
        }
    }

    @Override
    public void shutdown() {
        openedReaders.clear();
    }
}
