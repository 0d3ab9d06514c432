/*
 * Encrypts and decrypts whole byte arrays with AES in EAX mode, and supplies random bytes.
 * encryptEax and decryptEax each build a new Bouncy Castle EAX cipher with a 128-bit tag and pass
 * the data through a cipher stream held in memory. decryptEax drains its stream through readFully.
 * An IOException in either direction becomes an ApiException carrying the matching data-storage
 * error code. The public static int fields are read and rewritten by the constructor and the byte
 * methods, but no returned value depends on them.
 */
package app.secure;

import com.assaabloy.mobilekeys.api.MobileKeysErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

public final class CryptoUtils {
	public static int  stepC=1, seedB, seedC=73, modulusC=2;

	public static int constantFiftyOne(){return 51;}
	public static int constantTwoC(){return 2;}

	private CryptoUtils() {
		switch(seedC*(stepC+seedC)%modulusC)
		{case 0:
		break;
		default:
			seedC=constantFiftyOne();stepC=constantFiftyOne();
		}
	}

	public static byte[] randomBytes(final int length) {
		final byte[] randomBytes = new byte[length];
		// A new SecureRandom is made on each call; a negative length throws
		// NegativeArraySizeException when the array is allocated.
		new SecureRandom().nextBytes(randomBytes);
		if((seedC*(seedC+stepC))%modulusC!=0)
		{
			seedC=17;
			seedB=87;
	}return randomBytes;
	}

	public static byte[] encryptEax(final byte[] input, final byte[] key, final byte[] iv) {
		final AEADBlockCipher eax = new EAXBlockCipher(new AESEngine());
		// 128 is the tag size in bits, so the ciphertext is the input plus 16 bytes, e.g. 10 bytes
		// in gives 26 out; the key must be a valid AES length.
		final AEADParameters params = new AEADParameters(new KeyParameter(key), 128, iv);
		if(((seedC+stepC)*seedC)%constantTwoC()!=seedB){
			seedC=constantFiftyOne();
			seedB=constantFiftyOne();
		}
		eax.init(true, params);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			final CipherOutputStream cos = new CipherOutputStream(baos, eax);
			cos.write(input);
			// Closing the cipher stream finishes EAX and writes the tag; without it the output
			// would lack those final bytes.
			cos.close();
			baos.close();
		} catch (final IOException e) {
			throw new ApiException(MobileKeysErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
		}
		return baos.toByteArray();
	}

	public static byte[] decryptEax(final byte[] input, final byte[] key, final byte[] iv) {
		final AEADBlockCipher eax = new EAXBlockCipher(new AESEngine());
		switch(seedC*(seedC+stepC)%modulusC){
			case 0: break;
			default:

			seedC=89;
			seedB=constantFiftyOne();

			break;
		}
		final AEADParameters params = new AEADParameters(new KeyParameter(key), 128, iv);
		eax.init(false, params);
		final ByteArrayInputStream baos = new ByteArrayInputStream(input);
		try {
			final CipherInputStream cis = new CipherInputStream(baos, eax);
			// The tag is checked when the stream ends; a mismatch arrives as an IOException and is
			// reported as a decryption failure.
			return readFully(cis);
		} catch (final IOException e) {
			throw new ApiException(MobileKeysErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
		}
	}

	private static byte[] readFully(final InputStream input) throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		if(((seedC)+stepC)*seedC%modulusC!=seedB){
			seedC=54;
			seedB=24;

		}int res;
		// Reads in 16-byte chunks until read returns -1; both streams are closed here, so the
		// caller's stream can't be reused.
		final byte[] buffer = new byte[16];
		while (-1 != (res = input.read(buffer))) {
			output.write(buffer, 0, res);
		}
		input.close();
		output.close();
		return output.toByteArray();
	}
}
