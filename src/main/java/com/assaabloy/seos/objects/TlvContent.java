/*
 * Content that encodes itself to bytes, paired with a ContentParser that rebuilds it from those
 * bytes.
 */
package com.assaabloy.seos.objects;

public interface TlvContent {

    interface ContentParser<T extends TlvContent> {

        T parseContent(byte[] content);
    }

    byte[] encodeContent();
}
