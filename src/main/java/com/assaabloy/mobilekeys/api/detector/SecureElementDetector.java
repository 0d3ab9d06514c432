/*
 * A single-method lookup that returns the secure elements of its kind as a list.
 */
package com.assaabloy.mobilekeys.api.detector;

import com.assaabloy.mobilekeys.api.secureelement.SecureElement;

import java.util.List;

/**
 * Finds the secure elements of one kind on the device.
 */
public interface SecureElementDetector {

    List<SecureElement> detectSecureElements();
}
