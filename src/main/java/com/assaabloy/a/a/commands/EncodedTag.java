package com.assaabloy.a.a.commands;

import com.assaabloy.seos.objects.SeosTag;
import com.assaabloy.util.bytes.TlvWriter;
import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

/**
 * For internal use! Wraps any Seos-Tag inside a constructed tag.
 */
final class EncodedTag {
  /**
   * Immutable pair of a tag and its wrapped encoding.
   */
  private final SeosTag tag;
  private final byte[] bytes;

  private EncodedTag(SeosTag tagObj, byte[] encodedTag) {
    this.tag = tagObj;
    this.bytes = ArrayUtils.copy(encodedTag);
  }

  /**
   * Wrap tag alone
   *
   * @param tag the seos-tag to construct from
   * @return a constructed tag
   */
  static EncodedTag wrapTag(SeosTag tag) {
    // Layout is 0x5C, then the tag's byte length, then the tag bytes. A two-byte tag gives 0x5C,
    // length 2, then its two bytes.
    byte[] wantedTag = new TlvWriter().write((byte) 0x5C)
                                      .writeLength(tag.toBytes().length)
                                      .write(tag.toBytes())
                                      .toByteArray();
    return new EncodedTag(tag, wantedTag);
  }

  /**
   * Wrap tag with value
   *
   * @param tag the seos-tag to construct from
   * @param value the value written after the tag
   * @return a constructed tag with value
   */
  static EncodedTag wrapTagWithValue(SeosTag tag, byte[] value) {

    // The inner TLV (tag, value length, value) is built first because the outer header needs its
    // total length.
    byte[] encData = new TlvWriter().write(tag.toBytes())
                                    .writeLength(value.length)
                                    .write(value)
                                    .toByteArray();

    // The outer 0x4D header carries the length of the whole inner TLV, not just the value.
    byte[] wrapped = new TlvWriter().write((byte) 0x4D)
                                    .writeLength(encData.length)
                                    .write(encData)
                                    .toByteArray();
    return new EncodedTag(tag, wrapped);
  }

  /**
   * Returns the encoded tag as byte[]
   *
   * @return the encoded tag
   */
  byte[] getBytes() {
    return ArrayUtils.copy(bytes);
  }

  /**
   * Returns the seos-tag
   *
   * @return the tag
   */
  SeosTag getTag() {
    return tag;
  }
}
