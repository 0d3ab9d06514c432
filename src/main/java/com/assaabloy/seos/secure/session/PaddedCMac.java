/*
 * Extends Bouncy Castle's CMac so that a caller can feed a message followed by its ISO 7816-4
 * padding when padMessage is set.
 */
package com.assaabloy.seos.secure.session;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;

class PaddedCMac extends CMac {

    private BlockCipherPadding cipherPadding = new ISO7816d4Padding();
    private boolean padMessage;
    private int blockSize;

    PaddedCMac(BlockCipher cipher, boolean padMessage) {
        super(cipher);
        this.padMessage = padMessage;
        this.blockSize = cipher.getBlockSize();
    }

    public void updateWithPadding(byte[] data) {
        update(data, 0, data.length);
        if (padMessage) {
            // Pads up to the next block boundary and adds a full block when the data is already
            // aligned. With a 16-byte block, 5 bytes get 11 padding bytes and 16 bytes get 16;
            // addPadding fills them with 0x80 followed by zeros.
            byte[] paddingBytes = new byte[data.length % blockSize == 0 ? blockSize : blockSize - (data.length % blockSize)];
            cipherPadding.addPadding(paddingBytes, 0);
            update(paddingBytes, 0, paddingBytes.length);
        }
    }
}
