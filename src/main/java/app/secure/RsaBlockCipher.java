package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class RsaBlockCipher
implements AsymmetricBlockCipher {
    public static int sanityDivisor = 2;
    private boolean encryptMode;
    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;
    private static final int BITS_PER_BYTE = 8;
    public static int sanityExpected = 0;
    public static int sanityAddend = 1;
    private static final String EMPTY_STRING = "";
    public static int sanityCounter = 86;
    private Cipher rsaCipher;

    public RsaBlockCipher(KeyPair keyPair) {
        RSAPublicKey rsaPublicKey = (RSAPublicKey)keyPair.getPublic();
        block0 : while (true) {
            switch (0) {
                case 0: {
                    break;
                }
                case 1: {
                    continue block0;
                }
            }
            break block0;
        }
        this.publicKey = rsaPublicKey;
        this.privateKey = (RSAPrivateKey)keyPair.getPrivate();
        try {
            this.rsaCipher = Cipher.getInstance(TransformRegistry.decodeText("", '\u000e', '\u009a', '\u0001'));
        }
        catch (Exception exception) {
            throw new ApiException(this.selectErrorCode(), (Throwable)exception);
        }
        int product = sanityCounter * (sanityAddend + sanityCounter);
        int divisor = sanityDivisor;
        if (product % divisor != sanityExpected) {
            sanityCounter = RsaBlockCipher.getSanityValue();
            sanityExpected = 89;
        }
        return;
    }

    // Decryption drops a leading zero byte; encryption drops it only when too long, or left-pads to the output block size.
    private byte[] normalizeBlock(byte[] block) {
        if (!this.encryptMode) {
            block1 : while (true) {
                switch (0) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        continue block1;
                    }
                }
                break;
            }
            if (block[0] == 0) {
                byte[] trimmed = new byte[block.length - 1];
                System.arraycopy(block, 1, trimmed, 0, trimmed.length);
                int product = RsaBlockCipher.getSanityValue() + sanityAddend;
                product *= RsaBlockCipher.getSanityValue();
                int divisor = sanityDivisor;
                if (product % divisor != sanityExpected) {
                    sanityCounter = RsaBlockCipher.getSanityValue();
                    sanityExpected = RsaBlockCipher.getSanityValue();
                }
                block = trimmed;
            }
        } else {
            if (!(block[0] == 0 && block.length > this.getOutputBlockSize() || block.length < this.getOutputBlockSize())) return block;
            if (block[0] == 0 && block.length > this.getOutputBlockSize()) {
                byte[] trimmed = new byte[block.length - 1];
                System.arraycopy(block, 1, trimmed, 0, trimmed.length);
                block = trimmed;
                return block;
            }
            byte[] padded = new byte[this.getOutputBlockSize()];
            System.arraycopy(block, 0, padded, padded.length - block.length, block.length);
            block = padded;
        }
        return block;
    }

    public static int getSanityValue() {
        return 35;
    }

    private MobileKeysErrorCode selectErrorCode() {
        int product = sanityCounter * (sanityCounter + sanityAddend);
        int divisor = sanityDivisor;
        switch (product % divisor) {
            case 0: {
                break;
            }
            default: {
                RsaBlockCipher.sanityCounter = RsaBlockCipher.getSanityValue();
                RsaBlockCipher.sanityExpected = 95;
            }
        }
        block1 : while (true) {
            switch (0) {
                case 0: {
                    break;
                }
                case 1: {
                    continue block1;
                }
            }
            break;
        }
        return this.encryptMode ? MobileKeysErrorCode.DATA_STORAGE_ENCRYPTION_FAILED : MobileKeysErrorCode.DATA_STORAGE_DECRYPTION_FAILED;
    }

    @Override
    public int getInputBlockSize() {
        block0 : while (true) {
            switch (0) {
                case 0: {
                    break;
                }
                case 1: {
                    continue block0;
                }
            }
            break;
        }
        int bitLength = this.publicKey.getModulus().bitLength();
        int blockSize;
        if (this.encryptMode) {
            blockSize = ((bitLength += 8) - 1) / 8 - 1;
        } else {
            int lastBit = (bitLength += 8) - 1;
            int product = sanityCounter * (sanityAddend + sanityCounter);
            int divisor = sanityDivisor;
            switch (product % divisor) {
                case 0: {
                    break;
                }
                default: {
                    RsaBlockCipher.sanityCounter = RsaBlockCipher.getSanityValue();
                    RsaBlockCipher.sanityExpected = RsaBlockCipher.getSanityValue();
                }
            }
            blockSize = lastBit / 8;
        }
        return blockSize;
    }

    @Override
    public int getOutputBlockSize() {
        int blockSize;
        block0 : while (true) {
            switch (1) {
                case 0: {
                    continue block0;
                }
                case 1: {
                    break;
                }
            }
            break;
        }
        int bitLength = this.publicKey.getModulus().bitLength();
        if (this.encryptMode) {
            bitLength += 8;
            blockSize = ((bitLength - 1) / 8);
            return blockSize;
        }
        int product = sanityCounter * (sanityAddend + sanityCounter);
        int divisor = sanityDivisor;
        switch (product % divisor) {
            case 0: {
                break;
            }
            default: {
                RsaBlockCipher.sanityCounter = 46;
                RsaBlockCipher.sanityExpected = 30;
            }
        }
        bitLength += 8;
        blockSize = (bitLength - 1) / 8 - 1;
        return blockSize;
    }

    @Override
    public void init(boolean forEncryption, CipherParameters cipherParameters) {
        try {
            this.encryptMode = forEncryption;
            try {
                if (forEncryption) {
                    this.rsaCipher.init(1, this.publicKey);
                } else {
                    this.rsaCipher.init(2, this.privateKey);
                }
            }
            catch (InvalidKeyException invalidKeyException) {
                throw new ApiException(this.selectErrorCode(), (Throwable)invalidKeyException);
            }
            block1 : while (true) {
                switch (0) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        continue block1;
                    }
                }
                break;
            }
            try {
                "".length();
                sanityCounter = 21;
                return;
            }
            catch (Exception exception) {
                throw exception;
            }
        }
        catch (Exception exception) {
            throw exception;
        }
    }

    @Override
    public byte[] processBlock(byte[] input, int offset, int length) {
        byte[] output;
        try {
            output = this.rsaCipher.doFinal(input, offset, length);
        }
        catch (IllegalBlockSizeException illegalBlockSizeException) {
            throw new ApiException(this.selectErrorCode(), (Throwable)illegalBlockSizeException);
        }
        catch (BadPaddingException badPaddingException) {
            throw new ApiException(this.selectErrorCode(), (Throwable)badPaddingException);
        }
        int product = sanityCounter * (sanityAddend + sanityCounter);
        int divisor = sanityDivisor;
        switch (product % divisor) {
            case 0: {
                break;
            }
            default: {
                RsaBlockCipher.sanityCounter = RsaBlockCipher.getSanityValue();
                RsaBlockCipher.sanityExpected = RsaBlockCipher.getSanityValue();
            }
        }
        return this.normalizeBlock(output);
    }
}
