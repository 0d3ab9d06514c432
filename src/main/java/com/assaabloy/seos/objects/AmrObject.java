/*
 * Contract for objects placed in an AMR: priority, TLV encoding and write-empty flag.
 */
package com.assaabloy.seos.objects;

public interface AmrObject extends SeosObject {

    Priority amrObjectPriority();

    byte[] tlvEncode();

    boolean writeEmpty();
}
