/*
 * Parses TLV byte strings with SeosObjectReader, which reads one object per call and picks its
 * class from the tag. It also encodes objects back, to check round trips. It pins tag byte forms,
 * the reserved tag range, keyset references and HOTP formatting.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.SeosException;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;

public class SeosObjectsTest {

    private static SeosObject read(byte[] tlv) throws Exception {
        return new SeosObjectReader(tlv).readObject();
    }

    @Test
    public void readerPicksParserByTag() throws Exception {
        SeosObjectReader reader = new SeosObjectReader(HexUtils.toBytes(
                "06 03 2A8570  D6 01 01  D1 01 02  CF 02 0102  DF6D 02 0100  DF49 01 FF  53 02 AABB  DF50 01 00"));
        // Each readObject call consumes one TLV, so the casts below follow the order of the
        // objects in the hex string.
        Oid oid = (Oid) reader.readObject();
        assertEquals("2A8570", oid.dataAsHex());
        assertEquals(Oid.OidState.ENABLED, oid.oidState());
        // The next two objects also come back as Oid, each with its own state.
        assertEquals(Oid.OidState.DISABLED, ((Oid) reader.readObject()).oidState());
        assertEquals(Oid.OidState.ENABLED_ONE_USE, ((Oid) reader.readObject()).oidState());
        assertArrayEquals(new byte[]{1, 2}, ((Diversifier) reader.readObject()).seosData());
        // MemoryQuota reads its two content bytes as a big-endian number, so 01 00 gives 256.
        assertEquals(256, ((MemoryQuota) reader.readObject()).size());
        assertTrue(((AdfChangedFlag) reader.readObject()).isChanged());
        SeosObject user = reader.readObject();
        // Tag 53 has no dedicated class, so it falls back to a generic TlvDataObject that equals
        // one built from the same tag and data.
        assertTrue(user instanceof TlvDataObject);
        assertEquals(new TlvDataObject(new SeosTag(0x53), HexUtils.toBytes("AABB")), user);
        SeosObject reserved = reader.readObject();
        // A tag in the reserved range gets an object that is not a TlvDataObject, unlike the
        // unclaimed tag 53 above.
        assertEquals(0xDF50, reserved.seosTag().tag());
        assertFalse(reserved instanceof TlvDataObject);
        assertNull(reader.readObject());
    }

    @Test
    public void tagsAndOids() throws Exception {
        assertEquals("2A864886F70D", Oid.fromDotNotation("1.2.840.113549").dataAsHex());
        assertArrayEquals(HexUtils.toBytes("DF47"), new SeosTag(0xDF47).toBytes());
        assertArrayEquals(HexUtils.toBytes("53"), new SeosTag(0x53).toBytes());
        // These four checks pin both edges of the range: DF30 is the first reserved tag and FF7F
        // the last.
        assertFalse(new SeosTag(0xDF2F).isInSeosReservedRange());
        assertTrue(new SeosTag(0xDF30).isInSeosReservedRange());
        assertTrue(new SeosTag(0xFF7F).isInSeosReservedRange());
        assertFalse(new SeosTag(0xFF80).isInSeosReservedRange());
        assertEquals((byte) 0x81, KeysetId.KEY_1.keyReference(true));
        assertEquals(KeysetId.KEY_1, KeysetId.fromKeyRef((byte) 0x81));
        assertEquals(KeysetId.KEY_1, KeysetId.fromTag(KeysetId.KEY_1.seosTag()));
        try {
            read(HexUtils.toBytes("DF8101 01 00"));
            fail("three byte tag accepted");
        } catch (SeosException expected) {
        }
    }

    @Test
    public void accessRulesRoundTripWithLongList() throws Exception {
        AccessRuleSet rules = new AccessRuleSet(AccessRuleSet.AccessType.GET);
        List<DataReferenceQualifier> permissions = new ArrayList<>();
        // 129 ALWAYS_ACCESS entries plus one key permission make 130, so the list runs past 127
        // entries before the round trip.
        for (int i = 0; i < 129; i++) {
            permissions.add(Permission.ALWAYS_ACCESS);
        }
        permissions.add(new KeyPermission(KeysetId.KEY_2, true, true));
        rules.setPermissionsForTag(new SeosTag(0x53), permissions);

        AccessRuleSet parsed = (AccessRuleSet) read(rules.tlvEncode());
        assertEquals(AccessRuleSet.AccessType.GET, parsed.getType());
        assertEquals(permissions, parsed.getPermissionsForTag(new SeosTag(0x53)));
        assertEquals((byte) 0xC2, parsed.getPermissionsForTag(new SeosTag(0x53)).get(129).dataReferenceQualifier());
    }

    @Test
    public void credentialMetadataRoundTrip() throws Exception {
        Calendar begin = CredentialMetadata.utcCalendar(2024, Calendar.MARCH, 15, 12, 30);
        Calendar end = CredentialMetadata.utcCalendar(2025, Calendar.JANUARY, 1, 0, 5);
        CredentialMetadata.MetadataLayout layout = CredentialMetadata.MetadataLayout.SEOS_TSM;
        CredentialMetadata written = new CredentialMetadata.MetadataBuilder(layout)
                .withCredentialType((byte) 0x85).withExternalId("ext-1").withLabel("Room 12")
                .withBeginDate(begin).withEndDate(end).withConfigUrl("https://config/")
                .withIssuer("Hotel").withType("door").withCardNumber("42").withReadbackUrl("https://rb/")
                .build();
        assertEquals((byte) 0x80, written.encodeContent()[0]);

        // The metadata goes through the reader wrapped in Metadata, and its content is then parsed
        // with the same layout it was built with.
        Metadata metadata = (Metadata) read(new Metadata(written).tlvEncode());
        CredentialMetadata parsed = metadata.parseContent(new CredentialMetadata.MetadataParser(layout));
        assertEquals((byte) 0x85, parsed.credentialType());
        assertEquals("ext-1", parsed.externalId());
        assertEquals("Room 12", parsed.label());
        assertEquals(begin, parsed.beginDate());
        // Calendar.equals also compares the time zone, so parsing must give back UTC calendars,
        // not only the same instants.
        assertEquals(end, parsed.endDate());
        assertEquals("https://config/", parsed.configUrl());
        assertEquals("Hotel", parsed.issuer());
        assertEquals("door", parsed.type());
        assertEquals("42", parsed.cardNumber());
        assertEquals("https://rb/", parsed.readbackUrl());

        CredentialMetadata bare = new CredentialMetadata.MetadataBuilder(layout).build();
        // Unset fields do not parse back the same way: label comes back null, and issuer as an
        // empty string.
        CredentialMetadata bareParsed = new CredentialMetadata.MetadataParser(layout).parseContent(bare.encodeContent());
        assertNull(bareParsed.label());
        assertEquals("", bareParsed.issuer());
    }

    @Test
    public void hotpFormatsTruncatedHmac() throws Exception {
        // RFC 4226 appendix D, count 0
        HotpSecret hotp = (HotpSecret) read(HexUtils.toBytes("DF47 14 cc93cf18508d94934c64b65d8ba7667fb7cde4b0"));
        // The eight-digit code is the same truncated value taken modulo 10^8; the six-digit code
        // keeps only its last six digits.
        assertEquals("755224", hotp.format(6));
        assertEquals("84755224", hotp.format(8));
        // Every byte is zero except byte 3, so the low four bits of the last byte give offset 0.
        // Bytes 0 to 3 then read as 42, which is padded with zeros to six digits.
        byte[] small = new byte[20];
        small[3] = 42;
        assertEquals("000042", new HotpSecret(small).format(6));
        try {
            // A secret built through the two-argument constructor cannot be formatted; format
            // throws IllegalStateException.
            new HotpSecret(1, new byte[20]).format(6);
            fail("format before read");
        } catch (IllegalStateException expected) {
        }
    }
}
