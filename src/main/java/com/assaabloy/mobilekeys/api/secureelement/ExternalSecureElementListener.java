package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Callbacks when connecting to an external secure element.
 */
public interface ExternalSecureElementListener {

    void onCardPresented();

    void onCardRemoved();

}
