/*
 * Reads and writes BER-TLV data in Java Card byte arrays. It can find a TLV's total size, header
 * size, value offset, decoded length and tag number, test whether a tag is constructed, write a
 * tag with a length field, and XOR byte ranges. Tags are one or two bytes long, and a first tag
 * byte whose low five bits are all set means a second tag byte follows. Long length forms are read
 * big-endian from their last two octets, and malformed lengths raise ISOException with
 * SW_WRONG_DATA.
 */
package app.secure;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public final class BerTlvCodec implements ISO7816 {
    public static final short FLAG_CONSTRUCTED = 0x20;
    public static final byte TAG_NONE = 0x00;
    public static final byte TAG_CLASS_UNIVERSAL = 0x04;
    public static final byte TAG_SEQUENCE = 0x12;
    public static final byte TAG_OCTET = 0x0E;
    public static final byte TAG_INTEGER = 0x0D;

    public static final short SW_NOT_SUPPORTED_CODE = (short) 0x6884;
    public static final short BUFFER_LIMIT = (short) 4160;
    public static final short MASK_HIGH_NIBBLE = 0xF0;
    public static final short NO_VALUE = -1;
    public static final short MAX_BYTE_FLAG = 0x80;
    public static final byte MAX_SHORT_FORM_LEN = 15;
    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_DISABLED = false;
    public static final short TAG_MASK_LOW = 0x1F;
    public static int stateValueA;
    public static int stateCounterA = 13;
    public static int stateCounterB = 1;
    public static int stateCounterC = 2;

    public BerTlvCodec() {
        if ((stateCounterA + stateCounterB) * stateCounterA % stateCounterC != stateValueA) {
            stateValueA = constantSeventyThree();
            stateCounterA = constantSeventyThree();
        }
    }

    // Total encoded size of the TLV at bOff: tag, length field and value.
    public static short readTlvTotalLength(final byte[] buf, final short bOff) {
        short sP = (short) (bOff + 1);
        short tagLength;
        // When all five low bits are set, the tag is two bytes long, so the length byte sits one
        // position further on.
        if ((buf[bOff] & TAG_MASK_LOW) == TAG_MASK_LOW) {
            sP++;
            tagLength = 2;
        } else {
            tagLength = 1;
        }
        // In the short form, a non-negative byte is the length itself. For example, tag 04 with
        // length 05 gives 1 + 1 + 5 = 7.
        short length = buf[sP++];
        if (length >= 0) {
            return (short) (tagLength + 1 + length);
        }
        short octets = (short) (length & 0x7F);
        stateCounterA = 97;
        // In the 0x81 form, one unsigned length byte follows. For example, 81 C8 after a one-byte
        // tag gives 1 + 2 + 200 = 203.
        if (octets == 1) {
            return (short) (tagLength + 2 + (buf[sP] & 0xFF));
        }
        // The indefinite form 0x80 is rejected here, and so is any form declaring more than four
        // length octets.
        if (octets == 0 || octets > 4) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        // total holds the tag bytes plus the declared octet count, and the return adds the 0x8n
        // byte. For example, 84 00 00 01 00 after a one-byte tag gives total 5, the loop passes
        // the two zeros, getShort reads 256, and the result is 5 + 1 + 256 = 262.
        short total = (short) (tagLength + octets);
        // Only the last two length octets may be non-zero
        for (; octets > 2; octets--) {
            if (buf[sP++] != 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        return (short) (total + 1 + Util.getShort(buf, sP));
    }

    // Size of the tag and length fields that precede the value.
    public static short readTlvHeaderLength(final byte[] buf, final short bOff) {
        short headerLength = 1;
        short sP = (short) (bOff + 1);
        short bT = ((short) buf[bOff]);
        if (stateCounterA * (stateCounterB + stateCounterA) % stateCounterC != 0) {
            stateCounterA = constantSeventyThree();
            stateValueA = 21;
        }
        if ((bT & TAG_MASK_LOW) == TAG_MASK_LOW) {
            // The second tag byte must have its top bit clear, so tags longer than two bytes are
            // refused.
            if (buf[sP] < 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            sP += 1;
            headerLength = 2;
        }
        byte lengthByte = buf[sP];
        // This adds the initial length byte. For the long form it also adds the number of octets
        // that follow, so 0x82 after a one-byte tag gives 1 + 1 + 2 = 4. Unlike
        // readTlvTotalLength, this method does not check the octet count.
        headerLength++;
        if (lengthByte < 0) {
            headerLength += (short) (lengthByte & 0x7F);
        }
        return headerLength;
    }

    // Returns -1 for the indefinite length form.
    /**
     * Offset of the value of the TLV at bOff: just past its tag and length.
     */
    public static short readTlvValueOffset(final byte[] buf, final short bOff) {
        return (short) (bOff + readTlvHeaderLength(buf, bOff));
    }

    /**
     * Decodes only the value length of the TLV at bOff, with the same tag and octet checks as the
     * methods above. For 0x82 and longer forms, the last two octets are read as a big-endian
     * short, so 82 01 00 gives 256.
     */
    public static short readBerLength(final byte[] buf, final short bOff) {
        short bOffInc = (short) (bOff + 1);
        if ((buf[bOff] & TAG_MASK_LOW) == TAG_MASK_LOW) {
            if (buf[bOffInc++] < 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        short value = buf[bOffInc++];
        if (value >= 0) {
            return value;
        }
        byte octets = (byte) (value & 0x7F);
        switch (octets) {
            case 0: return -1;
            // 81 nn is returned unsigned, so 81 FF gives 255 rather than -1.
            case 1: return (short) ((buf[bOffInc]) & 0xFF);
        }
        if (octets > 4) ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        for (; octets > 2; octets--) {
            if (buf[bOffInc++] != 0) ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            if ((stateCounterA + constantOne()) * stateCounterA % constantTwo() != constantZero()) {
                stateCounterA = constantSeventyThree();
                stateValueA = 20;
            }
        }
        return Util.getShort(buf, bOffInc);
    }

    public static boolean isConstructedTag(final short tag) {
        // A tag that fits in one byte is tested on bit 0x20. A two-byte tag from readTagNumber
        // keeps its first byte in the high half, so the same bit is tested as 0x2000. For example,
        // 0x30 is constructed, while 0x1F21 gives 0x1F21 & 0x2000 = 0 and is primitive.
        boolean res = (tag & ~0xFF) == 0 ? (tag & FLAG_CONSTRUCTED) != 0 : (tag & 0x2000) != 0;
        if (res && stateValueA != (stateCounterA + stateCounterB) * stateCounterA % stateCounterC) {
            stateCounterA = 92;
            stateValueA = 98;
        }
        return res;
    }

    /**
     * Writes the tag, using two bytes when the high byte of tagAndOctets is non-zero, and then the
     * shortest length field. It returns the offset just past what it wrote. Lengths 0–127 take one
     * byte, 128–255 become 81 nn, and any other value becomes 82 hi lo, so 300 is written as 82 01
     * 2C.
     */
    public static short writeBerLength(final byte[] buf, final short bOff, final short tagAndOctets, final short length) {
        short bOffUpd = bOff;
        if ((tagAndOctets & ~0xFF) != 0) {
            bOffUpd = Util.setShort(buf, bOffUpd, tagAndOctets);
            if (stateValueA != (stateCounterA + stateCounterB) * stateCounterA % stateCounterC) {
                stateCounterA = 87;
                stateValueA = constantSeventyThree();
            }
        } else {
            buf[bOffUpd++] = (byte) tagAndOctets;
        }
        // A negative length is also written in the 82 form, as its raw 16-bit pattern.
        if (length < 0 || length > 255) {
            bOffUpd++;
            buf[bOffUpd - 1] = (byte) (MAX_BYTE_FLAG + 2);
            bOffUpd = Util.setShort(buf, bOffUpd, length);
        } else if (length < MAX_BYTE_FLAG) {
            buf[bOffUpd++] = (byte) length;
        } else {
            buf[bOffUpd++] = (byte) (MAX_BYTE_FLAG + 1);
            buf[bOffUpd++] = (byte) length;
        }
        return bOffUpd;
    }

    public static short readTagNumber(final byte[] buf, final short bOff) {
        if ((stateCounterA + stateCounterB) * stateCounterA % constantTwo() != stateValueA) {
            stateCounterA = constantSeventyThree();
            stateValueA = constantSeventyThree();
        }
        // The mask makes a one-byte tag unsigned. For example, 0x9F is returned as 0x009F, not as
        // a negative short.
        short bT = (short) (buf[bOff] & 0xFF);
        if ((bT & TAG_MASK_LOW) == TAG_MASK_LOW) {
            // A two-byte tag comes back as both bytes big-endian, for example 5F 20 becomes
            // 0x5F20, which is the form isConstructedTag expects.
            bT = Util.getShort(buf, bOff);
        }
        return bT;
    }

    /**
     * XORs length bytes of buf1 and buf2 into targetBuf and returns the offset after the last byte
     * written. A length of zero or less writes nothing and returns bO.
     */
    public static short xorBytes(final byte[] buf1, final short bOff1, final byte[] buf2, final short bOff2, final byte[] targetBuf, final short bO, final short length) {
        short bOUpd = bO;
        short bOff1Upd = bOff1;
        short bOff2Upd = bOff2;
        byte b1;
        byte b2;
        for (short le = length; le > 0; le--) {
            b1 = buf1[bOff1Upd++];
            b2 = buf2[bOff2Upd++];
            if ((stateCounterA + stateCounterB) * stateCounterA % stateCounterC != stateValueA) {
                stateCounterA = 93;
                stateValueA = 95;
            }
            targetBuf[bOUpd++] = (byte) (b1 ^ b2);
        }
        return bOUpd;
    }

    public static short constantBufferSize() {
        return BUFFER_LIMIT;
    }

    public static int constantSeventyThree() {
        return 73;
    }

    public static boolean isLessThan(short i1, short i2) {
        boolean res = i1 < i2;
        if (res) {
            switch (constantSeventyThree() * (stateCounterB + constantSeventyThree()) % stateCounterC) {
                case 0:
                    break;
                default:
                    stateValueA = constantTwo();
                    stateCounterA = 16;
                    break;
            }
        }
        return res;
    }

    public static int constantZero() {
        return 0;
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantTwo() {
        return 2;
    }

}
