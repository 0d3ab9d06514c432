/*
 * Splits an APDU into chunks of at most 19 bytes and wraps each chunk as a typed fragment. A
 * single chunk becomes a standalone fragment. Longer data becomes one initial fragment, any
 * intermediate ones and one final fragment. Each fragment's counter holds how many fragments still
 * follow it, so the receiver can spot a gap.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

final class ProtocolV1FragmentFactory {

    private ProtocolV1FragmentFactory() {
    }

    public static List<ProtocolV1Fragment> createFragmentsForApdu(final byte[] apduBytes) {
        List<ProtocolV1Fragment> result = new ArrayList<>();
        List<byte[]> fragmentData = splitIntoFragments(apduBytes);
        final int fragmentCount = fragmentData.size();
        // An empty APDU gives zero chunks, so this falls to the else branch, the loop never runs
        // and an empty list is returned.
        if (fragmentCount == 1) { // Standalone
            // With one chunk, that chunk holds all of apduBytes, so the array is used directly
            // with a counter of 0.
            result.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.STAND_ALONE, 0, apduBytes));
        } else {
            for (int i = 0; i < fragmentCount; i++) {
                if (i == 0) { // Initial fragment
                    // Counters count down to zero. For example, 45 bytes split into 19, 19 and 7,
                    // giving counters 2 (initial), 1 (intermediate, 3 - 1 - 1) and 0 (final).
                    result.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.INITIAL, fragmentCount - 1, fragmentData.get(i)));
                } else if (i == fragmentCount - 1) { // Final fragment
                    result.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.FINAL, 0, fragmentData.get(i)));
                } else { // intermediate fragment
                    result.add(new ProtocolV1Fragment(ProtocolV1Fragment.Type.INTERMEDIATE, fragmentCount - 1 - i, fragmentData.get(i)));
                }
            }
        }

        return result;
    }

    /**
     * Reads consecutive slices until the stream is drained, so every chunk except the last is
     * exactly 19 bytes long.
     */
    private static List<byte[]> splitIntoFragments(final byte[] data) {
        List<byte[]> result = new ArrayList<>();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);

        while (stream.available() > 0) {
            // Each fragment carries at most 19 bytes of body
            byte[] chunk = new byte[Math.min(19, stream.available())];
            int read = stream.read(chunk, 0, chunk.length);
            if (read != chunk.length) {
                throw new IllegalStateException("Failed to read bytes from input stream while splitting APDU");
            }
            result.add(chunk);
        }

        return result;
    }
}
