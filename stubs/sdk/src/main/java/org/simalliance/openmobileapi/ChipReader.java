package org.simalliance.openmobileapi;

import java.util.Arrays;
import java.util.function.UnaryOperator;

/**
 * Stand-in for a secure element reader of the device (see SEService), e.g. its SIM slot: each channel
 * selects its applet on the chip and then hands the chip each command APDU, answering with the chip's
 * response. The chip is given as a function from command APDU to response APDU.
 */
public class ChipReader implements Reader {

    private final String name;
    private final UnaryOperator<byte[]> chip;

    public ChipReader(String name, UnaryOperator<byte[]> chip) {
        this.name = name;
        this.chip = chip;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isSecureElementPresent() {
        return true;
    }

    @Override
    public Session openSession() {
        return new ChipSession();
    }

    /**
     * Sessions stay open in this stub; the Open Mobile API closes every session opened on this
     * reader.
     */
    @Override
    public void closeSessions() {
    }

    private class ChipSession implements Session {
        private boolean closed;

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public Channel openBasicChannel(byte[] aid) {
            // The Open Mobile API opens the basic channel 0 here; this stub returns the same kind
            // of channel as openLogicalChannel.
            return openLogicalChannel(aid);
        }

        /** Null when the chip refuses the select, as the service answers. */
        @Override
        public Channel openLogicalChannel(byte[] aid) {
            byte[] select = new byte[aid.length + 6];
            System.arraycopy(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, 0, select, 0, 5);
            System.arraycopy(aid, 0, select, 5, aid.length);
            final byte[] response = chip.apply(select);
            if (response.length < 2 || response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0) {
                return null;
            }
            return new Channel() {
                @Override
                public boolean isClosed() {
                    return closed;
                }

                @Override
                public byte[] transmit(byte[] command) {
                    return chip.apply(command);
                }

                @Override
                public byte[] getSelectResponse() {
                    return Arrays.copyOf(response, response.length);
                }
            };
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
