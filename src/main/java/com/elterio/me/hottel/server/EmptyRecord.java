package com.elterio.me.hottel.server;

/**
 * An object whose presence alone is read (a hotel's street view).
 */
public class EmptyRecord {
}
