/*
 * Builds ApduCommand instances with fixed class, instruction and parameter bytes, filling in only
 * the caller-supplied parts such as an AMR in P2, data or flag bits. ADF identifiers are wrapped
 * by wrapAdfData into tag, length, value triples, and methods taking several ADFs concatenate
 * those triples into one data field. Most commands either end with a 0x00 Le (zeroLe) or have none
 * (noLe); getResponseCommand takes its Le from a status word.
 */
package com.assaabloy.apdu;

import com.assaabloy.seos.objects.Oid;
import com.assaabloy.util.bytes.BitUtils;
import com.assaabloy.util.bytes.TlvWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Factory methods for creating ApduCommand objects for commonly used commands.
 */
public final class ApduCommandFactory {

    /**
     * Tag 0x06 with a zero length byte, the empty form that wrapAdfData itself refuses to build.
     */
    private static final byte[] listAdfData = new byte[] { 0x06, 0x00 };

    /**
     * zeroLe makes encode append a 0x00 Le byte, while noLe leaves Le out entirely.
     */
    private static final Byte zeroLe = 0x00;
    private static final Byte noLe = null;

    /**
     * Produces tag, length byte and ADF bytes; for ADF 01 02 the result is 06 02 01 02 without
     * wildcard and 0d 02 01 02 with it. Null or empty input throws IllegalArgumentException.
     */
    private static byte[] wrapAdfData(byte[] adf, boolean wildcard) {
        byte[] tag = new byte[] { wildcard ? (byte) 0x0d : (byte) 0x06 };
        if (adf != null && adf.length > 0) {
            return new TlvWriter().write(tag).write((byte) adf.length).write(adf).toByteArray();
        } else {
            throw new IllegalArgumentException("No data supplied");
        }
    }

    /**
     * Activate and deactivate share CLA 0x80, INS 0x15 and P1 0x02 and differ only in P2, 0x00
     * versus 0x01.
     */
    public static ApduCommand activateAdfCommand(byte[] adf, boolean wildcard) {
        byte[] data = wrapAdfData(adf, wildcard);
        return new ApduCommand((byte) 0x80, (byte) 0x15, (byte) 0x02, (byte) 0x00, data, noLe);
    }

    /**
     * The global variants use P1 0x03 and choose activate, one-time activate or deactivate through
     * P2 values 0x00, 0x01 and 0x02.
     */
    public static ApduCommand activateGlobal() {
        return new ApduCommand((byte) 0x80, (byte) 0x15, (byte) 0x03, (byte) 0x00, noLe);
    }

    public static ApduCommand activateGlobalOneTime() {
        return new ApduCommand((byte) 0x80, (byte) 0x15, (byte) 0x03, (byte) 0x01, noLe);
    }

    public static ApduCommand adminSelectAdfCommand(byte[][] adfs) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // An empty array yields empty data, so the command is encoded without Lc; a null or empty
        // entry aborts with IllegalArgumentException.
        for (byte[] adf : adfs) {
            byte[] data = wrapAdfData(adf, false);
            // The three-argument write of ByteArrayOutputStream declares no IOException, so no try
            // block is needed here, unlike in selectAdfCommand.
            os.write(data, 0, data.length);
        }
        return new ApduCommand((byte) 0x80, (byte) 0x15, (byte) 0x04, (byte) 0x00, os.toByteArray(), zeroLe);
    }

    public static ApduCommand amrCommand() {
        return new ApduCommand((byte) 0x00, (byte) 0x41, (byte) 0x0c, (byte) 0x03, noLe);
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand((byte) 0x80, (byte) 0xe6, (byte) 0x01, (byte) 0x00, noLe);
    }

    public static ApduCommand deactivateAdfCommand(byte[] adf, boolean wildcard) {
        byte[] data = wrapAdfData(adf, wildcard);
        return new ApduCommand((byte) 0x80, (byte) 0x15, (byte) 0x02, (byte) 0x01, data, noLe);
    }

    public static ApduCommand deactivateGlobalCommand() {
        return new ApduCommand((byte) 0x80, (byte) 0x15, (byte) 0x03, (byte) 0x02, noLe);
    }

    public static ApduCommand getChallengeCommand(byte amr, byte[] data) {
        // Produces the same bytes as mutualAuthenticationCommand for the same arguments.
        return new ApduCommand((byte) 0x00, (byte) 0x87, (byte) 0x00, amr, data, zeroLe);
    }

    public static ApduCommand getDataCommand(byte[] data) {
        return new ApduCommand((byte) 0x00, (byte) 0xcb, (byte) 0x3f, (byte) 0xff, data, zeroLe);
    }

    public static ApduCommand getResponseCommand(StatusWord status) {
        // Le is taken from the status word's bytesRemaining value.
        return new ApduCommand((byte) 0x00, (byte) 0xc0, (byte) 0x00, (byte) 0x00, Byte.valueOf(status.bytesRemaining()));
    }

    public static ApduCommand initializeFileSystemCommand(byte[] data) {
        return new ApduCommand((byte) 0x80, (byte) 0xe6, (byte) 0x00, (byte) 0x00, data, noLe);
    }

    public static ApduCommand listAdfCommand(boolean installed, boolean uninstalled){
        // These flags are passed as P2; P1 is fixed at 0x01.
        int p1 = 0;
        p1 = BitUtils.setBit(p1, 0, installed);
        p1 = BitUtils.setBit(p1, 1, uninstalled);
        return new ApduCommand((byte) 0x80, (byte) 0x15, (byte) 0x01, (byte) p1, listAdfData, zeroLe);
    }

    public static ApduCommand mutualAuthenticationCommand(byte amr, byte[] data) {
        return new ApduCommand((byte) 0x00, (byte) 0x87, (byte) 0x00, amr, data, zeroLe);
    }

    public static ApduCommand putDataCommand() {
        return new ApduCommand((byte) 0x00, (byte) 0xdb, (byte) 0x3f, (byte) 0xff, noLe);
    }

    public static ApduCommand removeApplicationCommand(Oid aid) {
        return new ApduCommand((byte) 0x00, (byte) 0xed, (byte) 0x06, (byte) 0x00, aid.tlvEncode(), noLe);
    }

    public static ApduCommand selectAdfCommand(byte amr, byte[][] adfs) {
        // OutputStream.write(byte[]) declares IOException, so the checked exception is caught and
        // rethrown as IllegalStateException.
        try {
            ByteArrayOutputStream adfData = new ByteArrayOutputStream();
            for (byte[] adf : adfs) {
                adfData.write(wrapAdfData(adf, false));
            }
            // The AMR goes into P2 and the concatenated ADF triples form the data.
            return new ApduCommand((byte) 0x80, (byte) 0xa5, (byte) 0x04, amr, adfData.toByteArray(), zeroLe);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand((byte) 0x00, (byte) 0xa4, (byte) 0x04, (byte) 0x00, aid, zeroLe);
    }

    public static ApduCommand selectGlobalAdfCommand() {
        return new ApduCommand((byte) 0x80, (byte) 0xa5, (byte) 0x00, (byte) 0x00, noLe);
    }

    /**
     * Differs from selectGlobalAdfCommand only in P1 0x07 and a trailing 0x00 Le.
     */
    public static ApduCommand selectGlobalAdfWithResponseCommand() {
        return new ApduCommand((byte) 0x80, (byte) 0xa5, (byte) 0x07, (byte) 0x00, zeroLe);
    }

}
