/*
 * Models one command APDU as a four-byte header, optional data and an optional Le byte, and
 * converts between that model and its byte or hex form. parse splits raw bytes into these fields
 * and encode joins them again, so toBytes, toHexString, toString and equals all work from the
 * encoded bytes. copyWithoutData derives a header-only command whose class bits and Le follow its
 * two flags.
 */
package com.assaabloy.apdu;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.util.bytes.BitUtils;
import com.assaabloy.util.bytes.TlvWriter;

import java.util.Arrays;

public final class ApduCommand {

    /**
     * Largest data length a single Lc byte can count; longer data makes encode throw.
     */
    public static final int APDU_DATA_MAX_LENGTH = 255;
    /**
     * Index of the first data byte: four header bytes plus the Lc byte.
     */
    public static final int DATA_OFFSET = 5;

    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    /**
     * Null means the encoded command ends without an Le byte.
     */
    private Byte le = null;
    private byte[] data;

    public ApduCommand(byte cla, byte ins, byte p1, byte p2,  Byte le)  {
        this(cla, ins, p1, p2, new byte[0], le);
    }

    /**
     * Full constructor, all input is copied.
     */
    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, Byte le)  {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
        this.data = ArrayUtils.copy(data);
    }

    /**
     * Writes CLA INS P1 P2, then Lc and data only when data is non-empty, then Le when asked for
     * and present; for example header 00 A4 04 00 with three data bytes and Le 0x00 gives the nine
     * bytes 00 A4 04 00 03 d1 d2 d3 00.
     */
    private byte[] encode(boolean withLe) {
        TlvWriter tlv = new TlvWriter()
                .write(cla)
                .write(ins)
                .write(p1)
                .write(p2);

        if (data.length > APDU_DATA_MAX_LENGTH) {
            throw new IllegalStateException("Data is too large for one APDU, only one byte Lc supported");
        }

        if (data.length > 0) {
            // Lengths up to 255 fit the single byte; 255 is written as 0xFF.
            tlv.write((byte) data.length);
            tlv.write(data);
        }

        if (withLe && le != null) {
            tlv.write(le.byteValue());
        }

        return tlv.toByteArray();
    }

    /**
     * Reads Lc from byte 4 only when more than five bytes are given, since a five-byte input is
     * header plus Le; an Lc larger than the bytes that follow makes arraycopy throw
     * IndexOutOfBoundsException, and fewer than four bytes fail on the header reads.
     */
    public static ApduCommand parse(byte[] bytes) {
        int lc = 0;
        if (bytes.length > DATA_OFFSET) {
            lc = bytes[4] & 0xff;
        }

        byte[] data = new byte[lc];
        if (lc > 0) {
            System.arraycopy(bytes, DATA_OFFSET, data, 0, lc);
        }

        // A trailing Le byte is assumed for a bare header or when exactly one byte follows the data
        Byte le = null;
        // With Lc 3, a nine-byte input (3 + 5 + 1) takes its last byte as Le, while an eight-byte
        // input gets none.
        if (bytes.length == 5 || bytes.length == lc + DATA_OFFSET + 1) {
            le = bytes[bytes.length-1];
        }

        return new ApduCommand(bytes[0], bytes[1], bytes[2], bytes[3], data, le);

    }

    public static ApduCommand parseHexString(String str) {
        return parse(HexUtils.toBytes(str));
    }

    public ApduCommand copyWithoutData(boolean secureMessaging, boolean truncateLe){
        // The byte is widened to int, sign-extended for values from 0x80 upward, and narrowed back
        // with BitUtils.asByte before use.
        int modifiedCla = this.cla;
        
        // bits 2 and 3 follow secureMessaging, bit 4 follows truncateLe
        modifiedCla = BitUtils.setBit(modifiedCla, 2, secureMessaging);
        modifiedCla = BitUtils.setBit(modifiedCla, 3, secureMessaging);
        modifiedCla = BitUtils.setBit(modifiedCla, 4, truncateLe);
        
        // The copy carries no data; secure messaging forces Le to 0x00, otherwise the original Le,
        // possibly null, is kept.
        return new ApduCommand(BitUtils.asByte(modifiedCla), this.ins, this.p1, this.p2, secureMessaging ? Byte.valueOf((byte) 0x0) : this.le);
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the full encoding including Le, so two commands match exactly when
        // their bytes match.
        return this == o || o instanceof ApduCommand && toHexString().equals(((ApduCommand) o).toHexString());
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public byte[] getHeader() {
        return new TlvWriter()
                .write(cla)
                .write(ins)
                .write(p1)
                .write(p2)
                .toByteArray();
    }

    /**
     * @return null, if no Le present
     */
    public Byte getLe(){
        return le;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that the encoding holds; cla, ins, p1 and p2 are sign-extended
        // into the int.
        int result = cla;
        result = 31 * result + (int) ins;
        result = 31 * result + (int) p1;
        result = 31 * result + (int) p2;
        result = 31 * result + (data != null ? Arrays.hashCode(data) : 0);
        result = 31 * result + (le != null ? le.hashCode() : 0);
        return result;
    }

    public boolean isSelectAid() {
        return ins == (byte)0xa4;
    }

    public void setData(byte[] data) {
        this.data = ArrayUtils.copy(data);
    }

    public byte[] toBytes() {
        return encode(true);
    }

    /**
     * Same as toBytes but leaves out the Le byte even when one is set.
     */
    public byte[] toBytesIgnoreLe() {
        return encode(false);
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public String toString() {
        return toHexString();
    }

}
