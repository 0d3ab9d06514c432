/*
 * Makes sure a Parse backend answers before a test uses it. A health request to the given URL
 * decides first; only when it fails is the start script run, and a non-zero exit fails the test. A
 * shutdown hook is added only after a start, so a server that was already up is never stopped
 * here. Being synchronized keeps two callers from starting it twice.
 */
package com.elterio.me.hottel;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Parse backend for the tests that need it: runs build/parse-server.sh start unless the server at the
 * app's setting already answers, and stops what it started when the test JVM ends.
 */
public final class ParseTestServer {

    public static synchronized void ensureRunning(String serverUrl) throws Exception {
        if (answers(serverUrl)) {
            return;
        }
        if (run("start") != 0) {
            throw new AssertionError("parse-server did not start: see build/parse/run and build/app/target/parse-server.log");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                run("stop");
            } catch (Exception ignored) {
            }
        }));
    }

    /**
     * Any I/O failure, such as a refused connection, counts as not answering; serverUrl needs a
     * trailing slash for "health" to form the path.
     */
    private static boolean answers(String serverUrl) {
        try {
            return ((HttpURLConnection) new URL(serverUrl + "health").openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private static int run(String command) throws Exception {
        // The script is found two levels above the working directory, while both output streams
        // are appended to a log under target in the working directory.
        File root = new File(System.getProperty("user.dir"), "../..");
        return new ProcessBuilder("bash", new File(root, "build/parse-server.sh").getPath(), command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/parse-server.log")))
                .start().waitFor();
    }
}
