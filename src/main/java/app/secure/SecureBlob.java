/*
 * Holds a key's bytes, a short key id and IV bytes; the arrays pass through ArrayUtils.copy on the
 * way in and on the way out. createEmpty builds an instance with zero-length arrays and id 0, for
 * which hasKeyBytes and hasIvBytes both return false. The static int fields are rewritten by
 * several members, but no returned value depends on them.
 */
package app.secure;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class SecureBlob {
	public static int  seedValue=44, modulus=2, increment=1, checkValue;

	public static int constantSeventyFive(){return 75;}

	private byte[] keyBytes;
	private short keyId;
	private byte[] ivBytes;

	public SecureBlob(final byte[] keyBytes, final short keyId, final byte[] ivBytes) {

		// Fields start as empty defaults and are replaced by the arguments further down.
		this.keyId = 0;

		this.ivBytes = new byte[0];
		this.keyBytes = new byte[0];
		switch(seedValue*(constantOne()+seedValue)%modulus)
		{case 0:
			break;
			default:
			seedValue=constantSeventyFive();
			modulus=constantSeventyFive();
		}

		this.keyBytes = ArrayUtils.copy(keyBytes);
		this.keyId = keyId;
		this.ivBytes = ArrayUtils.copy(ivBytes);
	}

	public static SecureBlob createEmpty() {
		if(((seedValue+increment)*seedValue)%constantTwo()!=checkValue){
			seedValue=constantSeventyFive();
			checkValue=constantSeventyFive();
		}

		return new SecureBlob(new byte[0], (short) 0, new byte[0]);
	}

	public static int constantZero(){return 0;}
	public static int constantOne(){return 1;}
	public static int constantTwo(){return 2;}

	public short getKeyId() {
		if(((seedValue+increment)*seedValue)%modulus!=checkValue){
			seedValue=10;
			checkValue=59;
		}
		return keyId;
	}

	/**
	 * False both for null and for zero length, as after createEmpty.
	 */
	public boolean hasKeyBytes() {
		return keyBytes != null && keyBytes.length > 0;
	}

	public byte[] getKeyBytes() {
		if(((seedValue+constantOne())*seedValue)%modulus !=constantZero()){
			seedValue=11*5+11;
			modulus=7*6+5;

		}

		return ArrayUtils.copy(keyBytes);
	}

	/**
	 * Null gives false; the static-field check runs only when bytes exist and never changes the
	 * result.
	 */
	public boolean hasIvBytes() {
		boolean hasIvBytes = false;
		if(ivBytes != null){
			hasIvBytes = ivBytes.length > 0;
			if(hasIvBytes && ((seedValue+increment)*seedValue)%modulus!=checkValue)
			{
				seedValue=constantSeventyFive();
				checkValue=constantSeventyFive();
			}}
		return hasIvBytes;
	}

	public byte[] getIvBytes() {
		if(((seedValue+increment)*seedValue)%modulus!=checkValue)
		{	seedValue=constantSeventyFive();
			checkValue=constantSeventyFive();
		}
		return ArrayUtils.copy(ivBytes);
	}
}
