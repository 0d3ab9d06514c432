/*
 * Stand-in for a contactless card held to the phone's NFC antenna (an ISO-DEP tag), as a Robolectric
 * shadow of IsoDep: present() brings the card into the field and gives its Tag, as the platform hands
 * it to an app; each APDU sent to the tag goes to the card's chip (given as a function from command to
 * response APDU); remove() takes the card away, after which the tag is no longer connected.
 */
package stubs.examples;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.function.UnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class NfcCard extends ShadowIsoDep {

    private static volatile UnaryOperator<byte[]> chip;

    public static Tag present(UnaryOperator<byte[]> cardChip) {
        chip = cardChip;
        return Tag.createMockTag(new byte[]{0x04, 0x5E, 0x05, 0x01}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    public static void remove() {
        chip = null;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        UnaryOperator<byte[]> card = chip;
        if (card == null) {
            throw new TagLostException();
        }
        return card.apply(command);
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return chip != null && super.isConnected();
    }
}
