/*
 * Enumerates three room states that have no fields or behavior of their own.
 */
package com.elterio.me.hottel.server;

public enum RoomStatus {

    AVAILABLE,

    SOLDOUT,

    VACANCY,
}
