package com.elterio.me.hottel.server;

/**
 * An entry of a "special" slider. No field of it is read.
 */
public class PageItem {
}
