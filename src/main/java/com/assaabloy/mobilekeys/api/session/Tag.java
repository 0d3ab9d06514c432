/*
 * Exposes a data object's tag only as a plain int.
 */
package com.assaabloy.mobilekeys.api.session;

/**
 * The tag of a data object in a mobile key.
 */
public interface Tag {

    int number();
}
