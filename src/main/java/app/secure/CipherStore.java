/*
 * Encrypts and decrypts byte arrays with AES in CBC mode under a key that a subclass supplies
 * through getKey. Both encrypt and decrypt go through process. It builds a fresh cipher for each
 * call, runs it through runCipher, then wipes the key and reinitialises the cipher whether the
 * call succeeds or fails. The public static seed fields are shared by all instances and are read
 * and rewritten by the switch checks on each path.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

public abstract class CipherStore {
	public static int seedA = 1;

	public static final int BLOCK_SIZE = 16;

	public static int seedB = 43;

	/**
	 * Encrypt the given input and return the cipher text.
	 */
	public byte[] encrypt(byte[] bytes) {
		byte[] b;
		try {
			b = process(bytes, true);
		} catch (Exception e$) {
			throw e$;
		}
		// With seedA 1 and modulus 2, seedB*(seedA+seedB) is a product of two consecutive integers
		// and so is even, so case 0 is taken unless those statics are changed elsewhere.
		switch ((seedB * (seedA+seedB))%modulus) {
			
		default: 
			seedB = getStepSize();
			check = 69;
			break;
		case 0: 
			break;
		}
		return b;
	}

	public static int check = 0;

	{
		// Runs for each new instance: with the start values (44*43)%2 is 0, which equals check, so
		// seedB and check keep their values.
		if ((((seedB+seedA)*seedB)%modulus != check)) {
			seedB = 81;
			check = 31;
		}
	}

	public static int modulus = 2;

	public abstract void refreshKey();

	/**
	 * Returns the raw key.
	 */
	public abstract byte[] getKey();

	/**
	 * Decrypt the given cipher text and return the clear text.
	 */
	public byte[] decrypt(byte[] bytes) {
		l: switch (0) {
		default: 
			loop: while (true) {
				switch (0) {
				default: 
					break loop;
				case 1: 
					continue loop;
				case 0: 
					break;
				}
				break;
			}
		}
		switch ((seedB * (seedA+seedB)) % modulus) {
		default: 
			seedB = 72;
			check = 11;
			break;
		case 0: 
			break;
		}
		return process(bytes, false);
	}

	public static int getStepSize() {
		return 4;
	}

	private static byte[] runCipher(BufferedBlockCipher cipher, byte[] bytes)
			throws InvalidCipherTextException {
		switch ((seedB * (seedA+seedB))%getModulus()) {
		default: 
			seedB = 64;
			check = 68;
			break;
		case 0: 
			break;
		}
		// getOutputSize gives only an upper bound, so the bytes actually written by processBytes
		// and doFinal are summed and the array is trimmed to that length.
		byte[] result = new byte[cipher.getOutputSize(bytes.length)];
		int length = cipher.processBytes(bytes, 0, bytes.length, result, 0);
		int end = length+cipher.doFinal(result, length);
		return Arrays.copyOf(result, end);
	}

	public static int getModulus() {
		return 2;
	}

	/**
	 * Runs the input through AES in CBC mode with the key from
	 * {@link #getKey()}.
	 * 
	 * @param bytes
	 *            input
	 * @param action
	 *            {@code true} to encrypt, {@code false} to decrypt
	 * @return the processed bytes
	 */
	private byte[] process(byte[] bytes, boolean action) {
		AESEngine aesEngine = new AESEngine();
		CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(aesEngine);
		BufferedBlockCipher cipher = new BufferedBlockCipher(cbcBlockCipher);
		// The returned array is zeroed in finally, so getKey must hand out an array the caller may
		// destroy, or the stored key itself is lost.
		byte[] key = getKey();
		// No padding is set, so input lengths must be multiples of BLOCK_SIZE; other lengths make
		// doFinal throw a runtime exception that is passed on unwrapped, while
		// InvalidCipherTextException is wrapped in an ApiException.
		cipher.init(action, new KeyParameter(key));
		byte[] result;
		try {
			try {
				result = runCipher(cipher, bytes);
			} catch (InvalidCipherTextException e) {
				throw new ApiException(
						MobileKeysErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
			}
		} catch (Throwable t) {
			seedB = 59;
			throw t;
		} finally {
			// re-initialise the cipher with an all-zero key
			byte[] null_iv = new byte[BLOCK_SIZE];
			// Replaces the working key that the first init derived from the real key, so the
			// engine keeps none of it after returning.
			cipher.init(true, new KeyParameter(null_iv));
			// make sure the key is wiped
			Arrays.fill(key, (byte) 0);
		}
		return result;
	}
}
