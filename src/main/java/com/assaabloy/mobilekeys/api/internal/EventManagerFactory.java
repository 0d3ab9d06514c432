/*
 * Gives access to an EventManager; the HCE service casts its API to this.
 */
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;

public interface EventManagerFactory {
    EventManager eventManager();
}
