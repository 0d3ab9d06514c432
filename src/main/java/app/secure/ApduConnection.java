/*
 * Connects the library to the software secure element. Every command goes through the
 * SeosCardSimulator, and after each response the file-system applet's current content, sized by
 * its counter, is copied out and passed to ChunkWriter. applyKeyMaterial installs the applets only
 * while the simulator is not yet selected, so it has to come before the first select. sessionOpen
 * is set by select and cleared by close, and every state-changing method is synchronized on the
 * connection.
 */
package app.secure;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.mobilekeys.api.SecureElementType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * The soft secure element's connection: APDUs go to the Seos card simulator, and after each one the
 * file system applet's data is handed to the chunk writer, which stores it.
 */
public class ApduConnection implements SecureElementConnection {

    /**
     * Each constructor call increments this; nothing shown here ever decrements it.
     */
    public static int instanceCount;

    private static final String DEFAULT_NAME = "Soft";

    private final SeosCardSimulator simulator;
    private final ChunkWriter chunkWriter;
    private final String name;
    private boolean sessionOpen;

    public ApduConnection(SeosCardSimulator simulator, ChunkWriter chunkWriter) {
        this(simulator, chunkWriter, DEFAULT_NAME);
    }

    public ApduConnection(SeosCardSimulator simulator, ChunkWriter chunkWriter, String name) {
        this.simulator = simulator;
        this.chunkWriter = chunkWriter;
        this.name = name;
        instanceCount++;
    }

    /**
     * Installs the applets with the stored file system, once per connection.
     */
    public synchronized void applyKeyMaterial(SecureBlob secureBlob) {
        // Skipped once the simulator reports that it is selected, so repeated calls don't install
        // the applets again.
        if (!simulator.isSelected()) {
            simulator.installApplet(CryptoBlock.getDefault(), secureBlob);
        }
    }

    public synchronized boolean isSessionOpen() {
        return sessionOpen;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SecureElementType getSecureElementType() {
        return SecureElementType.EMULATED;
    }

    @Override
    public synchronized void close() {
        sessionOpen = false;
    }

    @Override
    public boolean requiresSelectAid() {
        return true;
    }

    @Override
    public ApduResponse select(byte[] aid) {
        return select(aid, false);
    }

    @Override
    public synchronized ApduResponse select(byte[] aid, boolean keepOpen) {
        // keepOpen is ignored here; the session is marked open whatever status the select
        // returned.
        ApduResponse response = send(ApduCommandFactory.selectAidCommand(aid));
        sessionOpen = true;
        return response;
    }

    @Override
    public synchronized ApduResponse send(ApduCommand request) {
        ApduResponse response = simulator.transmit(request);
        SecureApplet fileSystem = simulator.getFileSystemApplet();
        // The counter is taken as the size of the data to persist; a counter of 0 gives an empty
        // array, which is still passed on.
        short size = fileSystem.getCounter();
        byte[] data = new byte[size];
        fileSystem.writeChunk((short) 0, data, (short) 0, size);
        // Runs after every command, including ones that changed nothing, so the stored copy always
        // follows the latest state.
        chunkWriter.writeChunk(data, size);
        return response;
    }

    @Override
    public String getCardUniqueData() {
        // No card, issuer or SSD diversification data is reported; callers get null from all three
        // methods.
        return null;
    }

    @Override
    public String getIssuerId() {
        return null;
    }

    @Override
    public String getSsdDiversificationData() {
        return null;
    }

    /**
     * Clears the file system and the stored data; done at once.
     */
    @Override
    public synchronized UninstallResult uninstall(AsynchronousUninstallParameters asynchronousUninstallParameters) {
        // The file system is cleared before the stored data are flushed; OK rather than
        // ASYNCHRONOUS means no later acknowledgement step follows.
        simulator.resetFileSystem();
        chunkWriter.flush();
        return UninstallResult.OK;
    }
}
