/*
 * Reads a byte stream of tag-length-value objects one at a time. A custom ASN.1 input stream reads
 * every element as an octet string while keeping its tag bytes, which are then turned into a one-
 * or two-byte SeosTag. readObject offers each object to the registered parsers in list order and
 * returns the first match's result, or a generic object if none matches. readRawObject skips the
 * parsers, and both return null at the end of the input.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.seos.SeosException;
import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SeosObjectReader {
    /**
     * The first parser whose canParse accepts an object wins, so reordering this list can change
     * which type readObject returns.
     */
    static List<TlvParser> parsers = new ArrayList<>();
    private ASN1InputStream input;

    static {
        parsers.add(new Metadata.Parser());
        parsers.add(new Oid.Parser());
        parsers.add(new Diversifier.Parser());
        parsers.add(new EndpointParams.Parser());
        parsers.add(new AuthenticationInfo.AuthenticationInfoParser());
        parsers.add(new HotpSecret.HotpParser());
        parsers.add(new AccessRuleSet.AccessRuleSetParser());
        parsers.add(new PrivacyKeyset.PrivacyKeyParser());
        parsers.add(new Keyset.KeysetParser());
        parsers.add(new LastAccessedDisabledAdf.Parser());
        parsers.add(new com.assaabloy.seos.objects.MemoryQuota.Parser());
        parsers.add(new AdfChangedFlag.AdfChangedFlagParser());
        parsers.add(new TlvDataObject.Parser());
   }

    public SeosObjectReader(byte[] stream) {
        this.input = new TaggedInputStream(ArrayUtils.copy(stream));
    }

    SeosObject readRawObject() throws IOException {
        // Bypasses the parser list; callers such as AccessRuleSet's parser get plain tag and data
        // objects.
        TaggedOctetString object = (TaggedOctetString) input.readObject();
        return object == null ? null : new ParsedObject(object.toSeosTag(), object.getOctets());
    }

	public SeosObject readObject() throws IOException {
		TaggedOctetString object = (TaggedOctetString) input.readObject();
		if (object != null) {
			byte[] data = object.getOctets();
			SeosTag tag = object.toSeosTag();

			for (TlvParser parser : parsers) {
				if (parser.canParse(tag, data)) {
					return (SeosObject) parser.parse(tag, data);
				}
			}

			// No parser matched, so the object is kept as plain tag and data.
			return new ParsedObject(tag, data);
		} else {
			return null;
		}
	}

    private static class TaggedInputStream extends ASN1InputStream {
        public TaggedInputStream(byte[] input) {
            super(input);
        }

        // Every tag is read as an octet string; the original tag bytes are kept
        @Override
        protected ASN1Primitive buildObject(int tag, int tagNo, int length) throws IOException {
            // Decodes the content as if it were tagged OCTET STRING, so any tag, including
            // application or private ones, yields raw bytes.
            DEROctetString x = (DEROctetString) super.buildObject(BERTags.OCTET_STRING, BERTags.OCTET_STRING, length);
            // tag is the raw first tag byte and tagNo the decoded tag number; both are kept for
            // toSeosTag.
            return new TaggedOctetString(tag, tagNo, x);
        }
    }

    private static class TaggedOctetString extends DEROctetString {
        private int tagNumber;
        private int tagSecondByte;

        TaggedOctetString(int tagNumber, int tagSecondByte, DEROctetString octetString) {
            super(octetString.getOctets());

            this.tagNumber = tagNumber;
            this.tagSecondByte = tagSecondByte;
        }

        SeosTag toSeosTag() {
            int tagValue = tagNumber;
            // Five low bits all set mark a multi-byte tag, e.g. first byte DF with tag number 47
            // gives 0xDF47.
            if ((tagNumber & 0x1F) == 0x1F) {
                // A tag number of 128 or more would need a third tag byte, so it is rejected.
                if ((tagSecondByte & 0x80) != 0) {
                    throw new SeosException("Seos supports max two byte tags");
                }

                tagValue = (tagValue << 8) + tagSecondByte;
            }

            return new SeosTag(tagValue);
        }
    }

    private static class ParsedObject extends SeosObjectBase {
        ParsedObject(SeosTag seosTag, byte[] seosData) {
            super(seosTag, seosData);
        }
    }
}
