package com.assaabloy.seos.objects;

/**
 * A tagged data object: a Seos tag and its value bytes.
 */
public interface SeosObject {

	SeosTag seosTag();

	/**
	 * Returns the data of this SEOS object.
	 * @return SEOS data
	 */
	byte[] seosData();
}
