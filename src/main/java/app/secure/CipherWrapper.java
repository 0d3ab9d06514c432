/*
 * A Java Card applet whose install reads its buffer size from the last two bytes of the install
 * data. setup copies the stored image into that buffer and loads the profile's key, so setup must
 * run after install.
 */
package app.secure;

/**
 * The file-system applet of the soft secure element: a SecureApplet that starts from the stored file
 * system image and is keyed with the profile's key.
 */
public class CipherWrapper extends SecureApplet {

    public CipherWrapper(short size) {
        super(size);
    }

    /**
     * Java Card install entry. The install data (CryptoBlock's suffix) ends with the buffer size;
     * the applet registers under the AID it is installed at.
     */
    public static void install(byte[] buffer, short offset, byte length) {
        // Util.getShort reads big-endian, so install data ending in 01 00 give a 256-byte buffer.
        new CipherWrapper(javacard.framework.Util.getShort(buffer, (short) (offset + length - 2))).register();
    }

    /**
     * Loads the stored image (its length is the blob's key id) and the profile's key.
     */
    public void setup(SecureBlob blob, CipherStore profile) {
        if (blob.hasKeyBytes()) {
            byte[] image = blob.getKeyBytes();
            // At most getLength() bytes are copied, so an image longer than the buffer is cut off.
            encryptChunk(image, (short) 0, (short) 0, (short) Math.min(image.length, getLength()));
            setLength(blob.getKeyId());
        }
        loadBuffer(profile.getKey(), (short) 0);
    }
}
