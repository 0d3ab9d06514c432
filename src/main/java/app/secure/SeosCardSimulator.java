/*
 * Emulates a Seos card on a jcardsim Simulator and talks to it with ApduCommand and ApduResponse
 * objects. The static block builds two AIDs from SeosConstants, one for the Seos applet and one
 * for the file-system applet. installApplet must run first. It installs CipherWrapper under the
 * file-system AID and hands it the blob and the profile through setup, then installs SeosApplet
 * and sets appletSelected. Until then selectApplet, transmit, resetFileSystem and
 * getFileSystemApplet throw SecureElementException with SECURE_ELEMENT_INVALID_SESSION. The
 * simulator and the runtime are shared by all of these methods, so applets installed through one
 * are found by lookups through the other.
 */
package app.secure;

import com.assaabloy.apdu.ApduCommand;
import com.assaabloy.apdu.ApduCommandFactory;
import com.assaabloy.apdu.ApduResponse;
import com.assaabloy.seos.SeosConstants;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementError;
import com.assaabloy.mobilekeys.api.internal.se.SecureElementException;
import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.base.SimulatorRuntime;

import javacard.framework.AID;

public class SeosCardSimulator {

    // Opaque-predicate state; has no effect on the simulator.
    public static int opaqueModulus = 2, opaqueStep = 1, opaqueValue, opaqueExpected;
    /**
     * Built once from SeosConstants and used both to install SeosApplet and to select it.
     */
    private static final AID seosAppletAid;
    /**
     * CipherWrapper is installed under this AID, and getFileSystemApplet finds it again by the
     * same bytes.
     */
    private static final AID seosFileSystemAid;

    static {
        opaqueValue = 47;
        // 37 * (1 + 37) = 1406, which is even, so while opaqueModulus stays 2 the result is 0 and
        // case 0 leaves the fields unchanged.
        switch (constantThirtySeven() * (opaqueStep + constantThirtySeven()) % opaqueModulus) {
            case 0: {
                break;
            }
            default: {
                opaqueValue = constantThirtySeven();
                opaqueExpected = constantThirtySeven();
                break;
            }
        }
        outer:
        while (true) {
            // switch (1) takes case 1, whose break leaves only the switch, so control reaches the
            // AID setup below and the final break ends the loop after one pass.
            inner:
            switch (1) {
                case 0: {
                    continue;
                }
                case 1: {
                    break;
                }
                default: {
                    while (true) {
                        switch (1) {
                            case 0: {
                                continue outer;
                            }
                            case 1: {
                                break inner;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                }
            }
            byte[] seosAppletAidBytes = SeosConstants.getSeosAppletAid();
            // The javacard AID constructor accepts only 5 to 16 bytes, so for any AID it accepts,
            // the cast to byte keeps the length intact.
            byte seosAppletAidBytesLength = (byte) SeosConstants.getSeosAppletAid().length;
            seosAppletAid = new AID(seosAppletAidBytes, (short) 0, seosAppletAidBytesLength);
            byte[] seosFileSystemAidBytes = SeosConstants.getSeosFileSystemAppletAid();
            byte seosFileSystemAidBytesLength = (byte) SeosConstants.getSeosFileSystemAppletAid().length;
            seosFileSystemAid = new AID(seosFileSystemAidBytes, (short) 0, seosFileSystemAidBytesLength);
            break;
        }
    }

    private final Simulator simulator;
    private final SimulatorRuntime runtime;
    private final CipherStore profile;
    /**
     * Set only by installApplet after both installs succeed, and cleared by none of the shown
     * methods, including the two resets.
     */
    private boolean appletSelected;

    /**
     * Uses a fresh simulator runtime. The profile is later handed to the file-system applet in
     * installApplet.
     */
    public SeosCardSimulator(CipherStore profile) {
        this(new SimulatorRuntime(), profile);
        if ((opaqueValue + opaqueStep) * opaqueValue % opaqueModulus != opaqueExpected) {
            opaqueValue = constantThirtySeven();
            opaqueExpected = constantThirtySeven();
        }
    }

    /**
     * The Simulator is built on the given runtime, so runtime.lookupAID and lookupApplet in
     * installApplet and getFileSystemApplet see the applets the simulator installs.
     */
    public SeosCardSimulator(SimulatorRuntime runtime, CipherStore profile) {
        this.runtime = runtime;
        this.simulator = new Simulator(runtime);
        switch (opaqueValue * (opaqueStep + opaqueValue) % constantTwo()) {
            case 0: {
                break;
            }
            default : {
                opaqueValue = constantThirtySeven();
                opaqueExpected = 63;
                break;
            }
        }
        this.profile = profile;
    }

    public static int constantTwo() {
        return 2;
    }
    
    public static int constantOne() {
        return 1;
    }

    public static int constantThirtySeven() {
        return 37;
    }

    /**
     * Resets the jcardsim state but leaves appletSelected true, so guarded methods still pass
     * their check afterwards.
     */
    public void resetSimulator() {
        simulator.reset();
        // Both blocks throw on purpose; only the state updates in the handlers run.
        try {
            String key = null;
            key.length();
        } catch (Exception e) {
            opaqueValue = 5;
            try {
                int[] is = new int[-1];
            } catch (Exception engineError) {
                opaqueValue = 91;
            }
        }
        
    }
    
    /**
     * After the session check, sends a SELECT for the Seos applet AID and wraps the raw reply
     * bytes, data and status word, in an ApduResponse.
     */
    public ApduResponse selectApplet() {
        if (!appletSelected) {
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_INVALID_SESSION);
        }
        byte[] response = simulator.selectAppletWithResult(seosAppletAid);
        switch (opaqueValue * (opaqueStep + opaqueValue) % opaqueModulus) {
            case 0: {
                break;
            }
            default : {
                opaqueValue = 54;
                opaqueExpected = 97;
                break;
            }
        }
        return new ApduResponse(response);
    }
    
    /**
     * Changes the protocol on the runtime that backs the simulator. constantOne() returns 1, so
     * case 1 applies the change and returns on the first pass.
     */
    public void setProtocol(byte protocol) {
        final SimulatorRuntime simulator = this.runtime;
        switch (opaqueValue * (opaqueStep + opaqueValue) % opaqueModulus) {
            case 0: {
                break;
            }
            default : {
                opaqueValue = 73;
                opaqueExpected = 43;
                break;
            }
        }
        outer:while(true) {
            switch (constantOne()) {
                case 0: {
                    continue;
                }
                case 1: {
                    simulator.changeProtocol(protocol);
                    return;
                }
                default : {
                    while(true) {
                        switch (0) {
                            case 0: {
                                simulator.changeProtocol(protocol);
                                return;
                            }
                            case 1: {
                                continue outer;
                            }
                            default : {
                                continue;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs CipherWrapper with the block suffix as install data and looks the instance back up
     * through the runtime. It passes that instance the blob and the constructor's profile, then
     * installs SeosApplet with the combined block bytes. appletSelected is set only after the
     * second install returns, so if either install or setup throws, the simulator stays unusable.
     */
    public void installApplet(CryptoBlock block, SecureBlob secureBlob) {
        this.simulator.installApplet(seosFileSystemAid, CipherWrapper.class, block.getSuffix(), (short) 0, (byte) block.getSuffix().length);
        // Looking up the AID by its bytes returns the runtime's own AID object, which lookupApplet
        // needs in order to reach the installed instance.
        final AID aid = this.runtime.lookupAID(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
        final CipherWrapper applet = (CipherWrapper) this.runtime.lookupApplet(aid).getApplet();
        if ((opaqueValue + opaqueStep) * opaqueValue % constantTwo() != opaqueExpected) {
            opaqueValue = constantThirtySeven();
            opaqueExpected = constantThirtySeven();
        }

        applet.setup(secureBlob, this.profile);

        outer:while(true) {
            switch (constantOne()) {
                case 0: {
                    continue;
                }
                case 1: {
                    // The install data for SeosApplet depends on whether the blob carries key
                    // bytes, since that flag is passed to getCombined.
                    byte[] appletBytes = block.getCombined(secureBlob.hasKeyBytes());
                    this.simulator.installApplet(seosAppletAid, SeosApplet.class, appletBytes, (short) 0, (byte) appletBytes.length);
                    this.appletSelected = true;
                    return;
                }
                default : {
                    while(true) {
                        switch (0) {
                            case 0: {
                                byte[] appletBytes = block.getCombined(secureBlob.hasKeyBytes());
                                this.simulator.installApplet(seosAppletAid, SeosApplet.class, appletBytes, (short) 0, (byte) appletBytes.length);
                                this.appletSelected = true;
                                return;
                            }
                            case 1: {
                                continue outer;
                            }
                            default : {
                                continue;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects the Seos applet, sends a clear-file-system command, then initializes the file system
     * with the default block's bytes. Finally it resets the simulator, and appletSelected stays
     * true.
     */
    public void resetFileSystem() {
        if (!this.appletSelected) {
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_INVALID_SESSION);
        }
        // The clear and initialize commands go to whichever applet is selected, so the Seos applet
        // is selected first.
        this.selectApplet();
        final ApduCommand command = ApduCommandFactory.clearFileSystemCommand();
        this.transmit(command);
        if (((opaqueValue + opaqueStep) * opaqueValue) % opaqueModulus != opaqueExpected) {
            opaqueValue = 18;
            opaqueExpected = constantThirtySeven();
        }
        final CryptoBlock block = CryptoBlock.getDefault();
        // The responses to both commands are discarded, so a failing status word does not stop the
        // reset.
        this.transmit(ApduCommandFactory.initializeFileSystemCommand(block.getBytes()));
        this.simulator.reset();
    }

    /**
     * True once installApplet has completed, and from then on for the life of this object.
     */
    public boolean isSelected() {
        switch (constantThirtySeven() * (opaqueStep + constantThirtySeven()) % opaqueModulus) {
            case 0: {
                break;
            }
            default: {
                opaqueValue = constantThirtySeven();
                opaqueExpected = constantThirtySeven();
                break;
            }
        }
        return this.appletSelected;
    }

    public ApduResponse transmit(ApduCommand command) {
        if (!this.appletSelected) {
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_INVALID_SESSION);
        }
        final Simulator simulator = this.simulator;
        // The command is turned into raw bytes for jcardsim, and the response bytes are wrapped
        // back into a ApduResponse.
        // jcardsim's short APDU buffer holds 260 bytes, so a full 255-byte chunk goes without its Le.
        final byte[] commandBytes = command.getData().length == 255 ? command.toBytesIgnoreLe() : command.toBytes();
        final byte[] response = simulator.transmitCommand(commandBytes);
        if (((opaqueValue + opaqueStep) * opaqueValue) % opaqueModulus != opaqueExpected) {
            opaqueValue = 69;
            opaqueExpected = constantThirtySeven();
        }
        return new ApduResponse(response);
    }
    
    /**
     * Returns the instance installed under the file-system AID, which installApplet installs as
     * CipherWrapper, cast here to SecureApplet.
     */
    public SecureApplet getFileSystemApplet() {
        if (!appletSelected) {
            throw new SecureElementException(SecureElementError.SECURE_ELEMENT_INVALID_SESSION);
        }
        AID aid = runtime.lookupAID(SeosConstants.getSeosFileSystemAppletAid(), (short) 0,
                (byte) SeosConstants.getSeosFileSystemAppletAid().length);
        switch (opaqueValue * (constantOne() + opaqueValue) % opaqueModulus) {
            case 0: {
                break;
            }
            default : {
                opaqueValue = constantThirtySeven();
                opaqueExpected = 34;
                break;
            }
        }
        return (SecureApplet) runtime.lookupApplet(aid).getApplet();
    }
}
