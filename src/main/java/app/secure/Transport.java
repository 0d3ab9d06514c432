/*
 * Source of byte arrays through readBytes, with a reset whose effect each implementation defines.
 */
package app.secure;

public interface Transport {

    byte[] readBytes();

    void reset();

}
