package com.assaabloy.mobilekeys.api.internal.util;

final class BuildProfile {

    private BuildProfile() {
    }

    // A build counts as release build when the soft in-memory factory is not on the class path
    static boolean isReleaseBuild() {
        // Defaults to release; only a successful class lookup turns it off.
        boolean releaseBuild = true;
        try {
            Class.forName("com.assaabloy.mobilekeys.api.soft.SoftInMemoryFactory");
            releaseBuild = false;
        } catch (ClassNotFoundException e) {
            //do nothing
        }
        return releaseBuild;
    }
}
