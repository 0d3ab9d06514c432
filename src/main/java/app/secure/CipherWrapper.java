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
     * Java Card install entry; the install data carries the buffer size after the AID, as for
     * SecureApplet.
     */
    public static void install(byte[] buffer, short offset, byte length) {
        short size = javacard.framework.Util.getShort(buffer, (short) (buffer[offset] + offset + 4));
        new CipherWrapper(size).register(buffer, (short) (offset + 1), buffer[offset]);
    }

    /**
     * Loads the stored image (its length is the blob's key id) and the profile's key.
     */
    public void setup(SecureBlob blob, CipherStore profile) {
        if (blob.hasKeyBytes()) {
            byte[] image = blob.getKeyBytes();
            encryptChunk(image, (short) 0, (short) 0, (short) Math.min(image.length, getLength()));
            setLength(blob.getKeyId());
        }
        loadBuffer(profile.getKey(), (short) 0);
    }
}
