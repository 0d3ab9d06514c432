/*
 * Connects to an external tag, exchanges raw byte frames with it, reports whether it is connected,
 * and closes it.
 */
package com.assaabloy.mobilekeys.api.internal.se.connection.external;

import java.io.IOException;

/**
 * An external tag
 */
interface ExternalTag {

    void close() throws IOException;

    void connect() throws IOException;

    boolean isConnected();

    byte[] transceive(byte[] bytes) throws IOException;
}
