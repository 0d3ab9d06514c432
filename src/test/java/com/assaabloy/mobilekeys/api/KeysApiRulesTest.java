/*
 * Checks standalone rules of the key library's API. These cover invitation code format and
 * environment, reading an acknowledge code from an SNMP response, and mapping status words to
 * error codes. They also cover the defaults of device statistics and the default behaviour of an
 * external card detector. No Android runtime or secure element is needed, so the class runs as a
 * plain JUnit test.
 */
package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.assaabloy.apdu.StatusWord;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.detector.ExternalCardDetector;
import com.assaabloy.mobilekeys.api.internal.util.AcknowledgeCode;
import com.assaabloy.mobilekeys.api.internal.util.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;
import com.assaabloy.mobilekeys.api.secureelement.SecureElement;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class KeysApiRulesTest {

    @Test
    public void invitationCodeFormatAndEnvironment() {
        // A valid code is four groups of four characters joined by dashes. Three groups, other
        // separators, or null are all refused.
        assertTrue(InvitationCode.validateCodeFormat("2ABC-DEF1-2345-6789"));
        assertFalse(InvitationCode.validateCodeFormat("2ABC-DEF1-2345"));
        assertFalse(InvitationCode.validateCodeFormat("2ABC_DEF1_2345_6789"));
        assertFalse(InvitationCode.validateCodeFormat(null));
        // A code with a leading '2' maps to the TEST environment.
        assertEquals(Environment.TEST, Environment.fromEnvironmentCode(InvitationCode.environmentFromCode("2ABC-DEF1-2345-6789")));
        // 'F' is 15 in base 36: the environment with no server
        assertEquals(Environment.NONE, Environment.fromEnvironmentCode(InvitationCode.environmentFromCode("fABC-DEF1-2345-6789")));
        // The catch returns on success, so any malformed code that gets through falls out to the
        // AssertionError.
        try {
            InvitationCode.environmentFromCode("not a code");
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("malformed code accepted");
    }

    @Test
    public void acknowledgeCodeIsTheLastEightByteOctetString() {
        AcknowledgeCode code = AcknowledgeCode.parseFromSnmpResponse(
                HexUtils.toBytes("0402AABB" + "04080102030405060708" + "0408A1A2A3A4A5A6A7FF"));
        assertEquals("A1A2A3A4A5A6A7FF", code.toString().toUpperCase());
        assertTrue(code.isLastAcknowledgeCode());
        // A single eight-byte code here is not the last one, so being last is not decided by
        // position alone.
        assertFalse(AcknowledgeCode.parseFromSnmpResponse(HexUtils.toBytes("04080102030405060708")).isLastAcknowledgeCode());
        // A seven-byte octet string gives no code, and neither does null input.
        assertNull(AcknowledgeCode.parseFromSnmpResponse(HexUtils.toBytes("0407A1A2A3A4A5A6A7")));
        assertNull(AcknowledgeCode.parseFromSnmpResponse(null));
    }

    @Test
    public void onlyPermissionStatusWordsMeanPermissionDenied() {
        // 6982, 6985 and COMMAND_NOT_ALLOWED all map to ENDPOINT_PERMISSION_DENIED. File-not-found
        // and a null status word fall back to SECURE_ELEMENT_ERROR.
        assertEquals(MobileKeysErrorCode.ENDPOINT_PERMISSION_DENIED, MobileKeysErrorCode.fromStatusWord(StatusWord.SECURITY_STATUS_NOT_SATISFIED));
        assertEquals(MobileKeysErrorCode.ENDPOINT_PERMISSION_DENIED, MobileKeysErrorCode.fromStatusWord(StatusWord.parse(new byte[]{0x69, (byte) 0x85})));
        assertEquals(MobileKeysErrorCode.ENDPOINT_PERMISSION_DENIED, MobileKeysErrorCode.fromStatusWord(StatusWord.COMMAND_NOT_ALLOWED));
        assertEquals(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, MobileKeysErrorCode.fromStatusWord(StatusWord.FILE_NOT_FOUND));
        assertEquals(MobileKeysErrorCode.SECURE_ELEMENT_ERROR, MobileKeysErrorCode.fromStatusWord(null));
    }

    @Test
    public void statisticsWithoutFiguresHoldNothingAgainstTheDevice() {
        // LOUD is not a known sensitivity, so it falls back to NORMAL. With no performance object,
        // nothing is marked unsupported.
        ThunderhoofStatistics none = ThunderhoofStatistics.fromJson("{\"rssiCompensation\":\"LOUD\"}");
        assertTrue(none.supportsNfc());
        assertTrue(none.supportsOpeningType(OpeningType.MOTION));
        assertEquals(RssiSensitivity.NORMAL, none.rssiCompensation());
        // A BLACKLISTED BLE_TG entry turns off motion opening only; proximity stays supported.
        ThunderhoofStatistics some = ThunderhoofStatistics.fromJson("{\"performance\":{\"BLE_TG\":\"BLACKLISTED\"},\"rssiCompensation\":\"HIGH\"}");
        assertFalse(some.supportsOpeningType(OpeningType.MOTION));
        assertTrue(some.supportsOpeningType(OpeningType.PROXIMITY));
        assertEquals(RssiSensitivity.HIGH, some.rssiCompensation());
    }

    @Test
    public void anExternalCardDetectorListsOneCardAndRegistersOnce() {
        final List<ExternalCardDetector.DetectionListener> listeners = new ArrayList<>();
        // Only registerDetectionListener is overridden; everything else is the interface's default
        // behaviour.
        ExternalCardDetector detector = new ExternalCardDetector() {
            @Override
            public void registerDetectionListener(DetectionListener listener) {
                listeners.add(listener);
            }
        };
        SecureElement card = detector.detectSecureElements().get(0);
        assertEquals(SecureElementType.EXTERNAL_CARD, card.getType());
        // Two detect calls return the same connection, yet the listener is registered just once.
        assertSame(card.getConnection(), detector.detectSecureElements().get(0).getConnection());
        assertEquals(1, listeners.size());
    }
}
