/*
 * Called from tearDown: resets ParsePlugins, then turns the local datastore off.
 */
package com.parse;

/** Lets a test class build the app (and with it Parse) again for each of its tests. */
public final class ParseReset {

    public static void reset() {
        ParsePlugins.reset();
        Parse.disableLocalDatastore();
    }
}
