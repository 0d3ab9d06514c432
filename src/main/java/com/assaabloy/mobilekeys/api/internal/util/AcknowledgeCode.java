/*
 * Extracts an 8-byte acknowledge code from a DER-encoded SNMP response and exposes it as hex.
 * parseFromSnmpResponse reads the top-level ASN.1 objects in order and keeps the octets of the
 * last DEROctetString seen. It builds an instance only when that value has exactly 8 bytes; null
 * input, no octet string or any other length give null. isLastAcknowledgeCode reports whether the
 * final byte is 0xFF.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

import java.io.IOException;

public final class AcknowledgeCode {

    private static final byte SUFIX_LAST_ENTRY = (byte) 0xFF;

    private static final int EXPECTED_ACK_CODE_LENGTH = 8;
    private byte[] data;

    private AcknowledgeCode(byte[] data) {
        this.data = ArrayUtils.copy(data);
    }

    public static AcknowledgeCode parseFromSnmpResponse(byte[] snmpResponse) {
        if (snmpResponse == null) {
            return null;
        }

        ASN1InputStream asn = null;
        ASN1Primitive primitive;

        byte[] responseArray = new byte[0];

        try {
            asn = new ASN1InputStream(snmpResponse);

            // The last octet string in the response holds the acknowledge code
            while ((primitive = asn.readObject()) != null) {
                if (primitive instanceof DEROctetString) {
                    DEROctetString derData = (DEROctetString) primitive;
                    responseArray = derData.getOctets();
                }
            }
        } catch (IOException ioe) {
            //do nothing
        } finally {
            try {
                if (asn != null) {
                    asn.close();
                }
            } catch (IOException e) {
                //do nothing
            }
        }

        AcknowledgeCode parsedResult;

        // An 8-byte final octet string gives a code; 7 or 9 bytes give null.
        if (responseArray.length == EXPECTED_ACK_CODE_LENGTH) {
            parsedResult = new AcknowledgeCode(responseArray);
        } else {
            parsedResult = null;
        }

        return parsedResult;
    }

    public boolean isLastAcknowledgeCode() {
        // Parsed instances always hold 8 bytes, so this reads index 7.
        byte sufix = data[data.length - 1];

        return sufix == SUFIX_LAST_ENTRY;
    }

    @Override
    public String toString() {
        return valueAsString();
    }

    public String valueAsString() {
        return HexUtils.toHex(data);
    }
}
