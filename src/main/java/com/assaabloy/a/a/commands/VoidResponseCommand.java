package com.assaabloy.a.a.commands;

abstract class VoidResponseCommand implements SeosCommand<Void> {
    /**
     * This implementation is suitable for commands that don't return any response data.
     */
    @Override
    public Void parseResponse(byte[] response) {
        return null;
    }

    @Override
    public boolean supportsSecureMessaging() {
        // Secure messaging is on by default. Commands that must run without it override this.
        return true;
    }
}
