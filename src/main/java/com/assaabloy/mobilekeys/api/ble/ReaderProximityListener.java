/*
 * Callback pair for reader presence: one fires when readers come into range, the other when none
 * are left.
 */
package com.assaabloy.mobilekeys.api.ble;

interface ReaderProximityListener {
    void readersInRange();

    void noReadersInRange();
}
