/*
 * Base for tag-plus-data objects: it rejects a null tag or null data, passes data through
 * ArrayUtils.copy on the way in and out, and defines equality by tag and data bytes.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.util.bytes.Validator;

import java.util.Arrays;

abstract class SeosObjectBase implements SeosObject {

	private final SeosTag tag;
	private final byte[] data;

	SeosObjectBase(SeosTag tag, byte[] data) {
		Validator.notNull(tag, "seosTag");
		Validator.notNull(data, "data");

		this.tag = tag;
		this.data = ArrayUtils.copy(data);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Compares against any SeosObject, not only this class, by reading the other object's tag
		// and data.
		if (!(o instanceof SeosObject)) return false;

		SeosObject that = (SeosObject) o;

		if (!this.tag.equals(that.seosTag())) return false;
		if (!Arrays.equals(this.data, that.seosData())) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = tag.hashCode();
		// Uses the same two fields as equals, so equal objects get equal hash codes.
		result = 31 * result + Arrays.hashCode(data);
		return result;
	}

	@Override
	public byte[] seosData() {
		return ArrayUtils.copy(data);
	}

	@Override
	public SeosTag seosTag() {
		return tag;
	}

	@Override
	public String toString() {
		// Data is printed as hex.
		return "SeosObjectBase{" + "tag=" + tag + ", data=" + HexUtils.toHex(data) + "}";
	}
}
