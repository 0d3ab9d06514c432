/*
 * Reads version.txt from beside this class as the API version string, returning "n/a" when the
 * resource is missing or a read fails.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import java.io.IOException;
import java.io.InputStream;

public final class FileVersionReader {

    private static final String VERSION_FILE_NAME = "version.txt";

    public String getApiVersion() {
        String version = "n/a";
        final InputStream stream = getClass().getResourceAsStream(VERSION_FILE_NAME);
        try {
            if (stream != null) {
                StringBuilder str = new StringBuilder();
                // Each byte is cast straight to char, so only single-byte characters come through
                // unchanged; trailing newlines are kept.
                for (int character = stream.read(); character != -1; ) {
                    str.append((char) character);
                    character = stream.read();
                }
                // Assigned only after the whole stream is read, so an IOException mid-read leaves
                // "n/a".
                version = str.toString();
            }
        } catch (IOException e) {
            //do nothing
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                //do nothing
            }
        }
        return version;
    }
}
