/*
 * Encodes and decodes credential metadata as a sequence of implicitly tagged DER fields. The
 * builder collects field values, set directly or by MetadataParser as it walks the DER input, and
 * build copies them into a CredentialMetadata. A layout fixes one tag offset shared by the
 * builder, the encoder and the parser, so tag numbers run from 1 to 10 in one layout and from 0 to
 * 9 in the other. Dates are handled as UTC calendars with minute precision.
 */
package com.assaabloy.seos.objects;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.mobilekeys.common.tools.StringUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.util.Strings;
import com.assaabloy.seos.SeosException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.TimeZone;

public class CredentialMetadata implements TlvContent {

    /**
     * Decodes the UTC time text of the date fields.
     */
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Selects the tag numbering: each field's tag is its field number plus this offset, so
     * SPECIFICATION uses tags 1 to 10 and SEOS_TSM uses 0 to 9.
     */
    public enum MetadataLayout {
        SPECIFICATION(0),
        SEOS_TSM(-1);

        private final int offset;

        MetadataLayout(int offset) {
            this.offset = offset;
        }

        int getOffset() {
            return offset;
        }
    }

    public static class MetadataParser implements TlvContent.ContentParser<CredentialMetadata> {

        private MetadataLayout offset;

        public MetadataParser(MetadataLayout offset) {
            this.offset = offset;
        }

        /**
         * Reads the two decimal digits that start at pos; non-digit text throws
         * NumberFormatException.
         */
        private int parseTwoDigits(String isoDate, int pos) {
            return Integer.parseInt(isoDate.substring(pos, pos + 2));
        }

        private String decodeString(DEROctetString derOctetString) {
            return Strings.fromByteArray(derOctetString.getOctets());
        }

        private Calendar parseDate(DERUTCTime obj) {
            // Positions 0, 2, 4, 6 and 8 take the year, month, day, hour and minute of the
            // yyMMddHHmm prefix, so seconds are dropped. Years are placed in the 2000s, and the
            // month is lowered by one because Calendar months are zero-based, so digits 03 give
            // index 2.
            String isoDate = obj.getTime();
            return utcCalendar(
                    parseTwoDigits(isoDate, 0) + 2000,
                    parseTwoDigits(isoDate, 2) - 1,
                    parseTwoDigits(isoDate, 4),
                    parseTwoDigits(isoDate, 6),
                    parseTwoDigits(isoDate, 8));
        }

        private void applyField(MetadataBuilder builder, ASN1TaggedObject obj, DEROctetString derOctetString) {
            // Subtracting the layout offset maps the tag back to a field number; for example,
            // under SEOS_TSM tag 0 gives 0 - (-1) = 1, the credential type. Field numbers outside
            // 1 to 10 match no case and are ignored.
            switch (obj.getTagNo() - offset.getOffset()) {
                case 1:
                    // Only the first content byte is kept.
                    builder.withCredentialType(derOctetString.getOctets()[0]);
                    break;
                case 2:
                    builder.withExternalId(decodeString(derOctetString));
                    break;
                case 3:
                    builder.withLabel(decodeString(derOctetString));
                    break;
                case 4:
                    // The octets hold the UTC time text, which is rebuilt as a DERUTCTime and cut
                    // down to minutes by parseDate.
                    builder.withBeginDate(parseDate(new DERUTCTime(new String(derOctetString.getOctets(), utf8Charset))));
                    break;
                case 5:
                    builder.withEndDate(parseDate(new DERUTCTime(new String(derOctetString.getOctets(), utf8Charset))));
                    break;
                case 6:
                    // URLs go through Strings.fromByteArray directly, the same conversion that
                    // decodeString uses.
                    builder.withConfigUrl(Strings.fromByteArray(derOctetString.getOctets()));
                    break;
                case 7:
                    builder.withIssuer(decodeString(derOctetString));
                    break;
                case 8:
                    builder.withType(decodeString(derOctetString));
                    break;
                case 9:
                    builder.withCardNumber(decodeString(derOctetString));
                    break;
                case 10:
                    builder.withReadbackUrl(Strings.fromByteArray(derOctetString.getOctets()));
                    break;
            }
        }

        @Override
        public CredentialMetadata parseContent(byte[] data) {
            ASN1InputStream ais = null;
            MetadataBuilder builder = new MetadataBuilder(offset);
            try {
                ais = new ASN1InputStream(data);
                ASN1TaggedObject obj;
                // Each element is cast to a tagged object holding an octet string, so other
                // element types end the parse with ClassCastException rather than SeosException.
                // Reading stops when readObject returns null at the end of the data.
                while ((obj = (ASN1TaggedObject) ais.readObject()) != null) {
                    applyField(builder, obj, (DEROctetString) obj.getBaseObject());
                }
            } catch (IOException ex) {
                throw new SeosException("Failed to read metadata from stream, data: " + HexUtils.toHex(data), ex);
            } finally {
                if (ais != null) {
                    try {
                        ais.close();
                    } catch (IOException ex) { /* Do nothing */ }
                }
            }
            // Fields absent from the input stay null, or zero for the credential type.
            return builder.build();
        }

    }

    public static class MetadataBuilder {

        private Calendar beginDate;
        private String cardNumber;
        private String configUrl;
        private byte credentialType;
        private Calendar endDate;
        private String externalId;
        private String issuer;
        private String label;
        private String readbackUrl;
        private String type;
        /**
         * Kept so that build passes the layout's offset on to the metadata, making a later
         * encodeContent use the same tag numbering.
         */
        private final int tagOffset;

        public MetadataBuilder(MetadataLayout layout) {
            this.tagOffset = layout.getOffset();
        }

        public CredentialMetadata build() {
            return new CredentialMetadata(credentialType, externalId, label, beginDate, endDate, configUrl, issuer, type, cardNumber, readbackUrl, tagOffset);
        }

        public MetadataBuilder withBeginDate(Calendar beginDate) {
            this.beginDate = beginDate;
            return this;
        }

        public MetadataBuilder withCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        public MetadataBuilder withConfigUrl(String configUrl) {
            this.configUrl = configUrl;
            return this;
        }

        public MetadataBuilder withCredentialType(byte credentialType) {
            this.credentialType = credentialType;
            return this;
        }

        public MetadataBuilder withEndDate(Calendar endDate) {
            this.endDate = endDate;
            return this;
        }

        public MetadataBuilder withExternalId(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public MetadataBuilder withIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public MetadataBuilder withLabel(String label) {
            this.label = label;
            return this;
        }

        public MetadataBuilder withReadbackUrl(String readbackUrl) {
            this.readbackUrl = readbackUrl;
            return this;
        }

        public MetadataBuilder withType(String type) {
            this.type = type;
            return this;
        }
    }

    private byte credentialType;
    private String externalId;
    private String label;
    private Calendar beginDate;
    private Calendar endDate;
    private String configUrl;
    private String issuer;
    private String type;
    private String cardNumber;
    private String readbackUrl;
    /**
     * Added to each field number when encoding; it is 0 or -1 depending on the layout.
     */
    private int tagOffset;

    CredentialMetadata(
            byte credentialType,
            String externalId,
            String label,
            Calendar beginDate,
            Calendar endDate,
            String configUrl,
            String issuer,
            String type,
            String cardNumber,
            String readbackUrl,
            int tagOffset) {

        this.credentialType = credentialType;
        this.externalId = externalId;
        this.label = label;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.configUrl = configUrl;
        this.issuer = issuer;
        this.type = type;
        this.cardNumber = cardNumber;
        this.readbackUrl = readbackUrl;
        this.tagOffset = tagOffset;
    }

    private String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Calendar.getInstance starts from the current time, so seconds and milliseconds are cleared
     * explicitly and only year, month, day, hour and minute come from the arguments. The month
     * argument is zero-based.
     */
    static Calendar utcCalendar(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public Calendar beginDate() {
        return beginDate;
    }

    public String cardNumber() {
        return cardNumber;
    }

    public String configUrl() {
        return configUrl;
    }

    public byte credentialType() {
        return credentialType;
    }

    @Override
    public byte[] encodeContent() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ASN1OutputStream dos = ASN1OutputStream.create(baos, ASN1Encoding.DER);

            // The credential type is always written, as an INTEGER under field 1, which is tag 1
            // under SPECIFICATION and tag 0 under SEOS_TSM.
            dos.writeObject(new DERTaggedObject(false, tagOffset + 1, new ASN1Integer(this.credentialType)));

            // External ID, issuer and type are always written, as empty strings when null, so
            // decoding them yields empty text rather than null.
            dos.writeObject(new DERTaggedObject(false, tagOffset + 2, new DERVisibleString(emptyIfNull(this.externalId))));
            // Label, card number and both URLs are written only when StringUtils.isEmpty reports
            // them non-empty; decoding leaves absent ones null.
            if (!StringUtils.isEmpty(this.label))
                dos.writeObject(new DERTaggedObject(false, tagOffset + 3, new DERVisibleString(emptyIfNull(this.label))));

            // Dates are written only when set, converted from the calendar's instant to UTC time
            // text by DERUTCTime.
            if (this.beginDate != null)
                dos.writeObject(new DERTaggedObject(false, tagOffset + 4, new DERUTCTime(this.beginDate.getTime())));
            if (this.endDate != null)
                dos.writeObject(new DERTaggedObject(false, tagOffset + 5, new DERUTCTime(this.endDate.getTime())));

            // URLs use PrintableString rather than VisibleString; the parser reads both kinds back
            // as plain bytes.
            if (!StringUtils.isEmpty(this.configUrl))
                dos.writeObject(new DERTaggedObject(false, tagOffset + 6, new DERPrintableString(emptyIfNull(this.configUrl))));

            dos.writeObject(new DERTaggedObject(false, tagOffset + 7, new DERVisibleString(emptyIfNull(this.issuer))));
            dos.writeObject(new DERTaggedObject(false, tagOffset + 8, new DERVisibleString(emptyIfNull(this.type))));

            if (!StringUtils.isEmpty(this.cardNumber))
                dos.writeObject(new DERTaggedObject(false, tagOffset + 9, new DERVisibleString(emptyIfNull(this.cardNumber))));
            if (!StringUtils.isEmpty(this.readbackUrl))
                dos.writeObject(new DERTaggedObject(false, tagOffset + 10, new DERPrintableString(emptyIfNull(this.readbackUrl))));

            return baos.toByteArray();
        } catch (IOException ex) {
            // I/O failures on the in-memory stream are rethrown as an unchecked exception.
            throw new IllegalStateException("Failed to DER encode metadata", ex);
        }
    }

    public Calendar endDate() {
        return endDate;
    }

    public String externalId() {
        return externalId;
    }

    public String issuer() {
        return issuer;
    }

    public String label() {
        return label;
    }

    public String readbackUrl() {
        return readbackUrl;
    }

    public String type() {
        return type;
    }

}
