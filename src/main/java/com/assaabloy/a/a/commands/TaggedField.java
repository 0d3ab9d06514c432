/*
 * Names a Seos data tag, optionally with a value, and encodes it for a request. Constants cover
 * the built-in ADF objects, and the type parameter ties each one to its object class at compile
 * time. User tags come from dataObject and keysets from keysetObject. encode() hands off to
 * EncodedTag, which wraps a bare tag in a 0x5C entry and a tag with a value in a 0x4D entry.
 */
package com.assaabloy.a.a.commands;

import com.assaabloy.seos.objects.AccessRuleSet;
import com.assaabloy.seos.objects.AuthenticationInfo;
import com.assaabloy.seos.objects.AdfChangedFlag;
import com.assaabloy.seos.objects.TlvDataObject;
import com.assaabloy.seos.objects.EndpointParams;
import com.assaabloy.seos.objects.HotpSecret;
import com.assaabloy.seos.objects.KeyRecord;
import com.assaabloy.seos.objects.KeysetId;
import com.assaabloy.seos.objects.LastAccessedDisabledAdf;
import com.assaabloy.seos.objects.MemoryQuota;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.SeosTag;
import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

/**
 * Object representation of any SeosTag to be created or edited.
 */
public class TaggedField<T> {
  // APP DATA
  
  /** Total memory quota for Adf application storage */
  public static final TaggedField<MemoryQuota> ADF_MEMORY_QUOTA = new TaggedField<MemoryQuota>(MemoryQuota.MEMORY_QUOTA_TAG);
  /** Permissions to GET objects in adf application */
  public static final TaggedField<AccessRuleSet> GET_PERMISSIONS = new TaggedField<AccessRuleSet>(AccessRuleSet.AccessType.GET.seosTag());
  /** Permissions to PUT objects to the adf application */
  public static final TaggedField<AccessRuleSet> PUT_PERMISSIONS = new TaggedField<AccessRuleSet>(AccessRuleSet.AccessType.PUT.seosTag());
  /** Last authentication event in adf */
  public static final TaggedField<AuthenticationInfo> LAST_AUTHENTICATION_INFO = new TaggedField<AuthenticationInfo>(AuthenticationInfo.AUTHENTICATION_INFO_TAG);
  /** Adf metadata */
  public static final TaggedField<Metadata> METADATA = new TaggedField<Metadata>(Metadata.METADATA_TAG);
  /** Adf endpoint parameters */
  public static final TaggedField<EndpointParams> ENDPOINT_PARAMETERS = new TaggedField<EndpointParams>(EndpointParams.ENDPOINT_PARAM_TAG);
  /**
   * Last accessed disabled adf
   */
  public static final TaggedField<LastAccessedDisabledAdf> LAST_ACCESSED_DISABLED_ADF = new TaggedField<LastAccessedDisabledAdf>(LastAccessedDisabledAdf.LAST_ACCESSED_DISABLED_ADF_TAG);
  /** HOTP object */

  public static final TaggedField<HotpSecret> SEOS_HOTP = new TaggedField<HotpSecret>(HotpSecret.HOTP_TAG);

  /** 
   * Flag indicating that an adf was changed.
   */
  public static final TaggedField<AdfChangedFlag> ADF_CHANGED_FLAG = new TaggedField<AdfChangedFlag>(AdfChangedFlag.ADF_CHANGED_FLAG);
  
  private final SeosTag tag;
  /**
   * encode() takes the tag-only path when this is null and the tag-with-value path otherwise, even
   * for an empty array.
   */
  private final byte[] value;

  
  /**
   * Tag-only constructor used by the constants, by keysetObject and by the one-argument
   * dataObject.
   */
  TaggedField(SeosTag tag) {
    this(tag, null);
  }

  TaggedField(SeosTag tag, byte[] value) {
    this.tag = tag;
    this.value = ArrayUtils.copy(value);
  }

  public static TaggedField<TlvDataObject> dataObject(SeosTag tag) {
    // The reserved-range check is the only validation: a caller's tag in the proprietary range is
    // refused, while the constants get around it through the package-private constructor.
    if (tag.isInSeosReservedRange())
      throw new IllegalArgumentException("Proprietary tag range (primitive DF30 - DF7F and constructed FF30 - FF7F) is reserved for internal use");
    return new TaggedField<TlvDataObject>(tag);
  }

  public static TaggedField<TlvDataObject> dataObject(SeosTag tag, byte[] value) {
    if (tag.isInSeosReservedRange())
      throw new IllegalArgumentException("Proprietary tag range (primitive DF30 - DF7F and constructed FF30 - FF7F) is reserved for internal use");
    return new TaggedField<TlvDataObject>(tag, value);
  }
  
  /**
   * Skips the reserved-range check, since the tag comes from the KeysetId itself.
   */
  public static TaggedField<KeyRecord> keysetObject(KeysetId keysetId) {
    return new TaggedField<KeyRecord>(keysetId.seosTag());
  }

  /**
   * Example: a tag with the value 01 02 becomes the tag bytes, a length of 2 and the two value
   * bytes, nested in a 0x4D entry whose length covers that inner encoding.
   */
  EncodedTag encode() {
    if (value == null)
      return EncodedTag.wrapTag(tag);
    return EncodedTag.wrapTagWithValue(tag, value);
  }
}
