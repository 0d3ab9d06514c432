/*
 * Holds one key pair between calls, so init must run before agree, and each init replaces the pair
 * that later agree calls use. Both methods work over P-256 domain parameters that are built once
 * per class. init returns the public point as affine coordinates in a java.security ECPoint. agree
 * turns the peer's coordinates back into a curve point before the basic ECDH agreement.
 */
package com.assaabloy.mobilekeys.cdm.ecdh;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.security.SecureRandom;
import java.security.spec.ECPoint;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ephemeral ECDH on P-256: init makes this side's key pair and returns its public point, agree
 * gives the shared secret (the x coordinate, 32 bytes) with the other side's point.
 */
public class EcdhKeyAgreementBC {

    /**
     * Looked up by name once per class load; DOMAIN repackages its curve, generator, order and
     * cofactor in the form that the generator and the agreement take.
     */
    private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("P-256");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    private AsymmetricCipherKeyPair keyPair;

    public ECPoint init() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        keyPair = generator.generateKeyPair();
        // normalize puts the point in affine form, which the affine-coordinate getters need.
        org.bouncycastle.math.ec.ECPoint q = ((ECPublicKeyParameters) keyPair.getPublic()).getQ().normalize();
        return new ECPoint(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
    }

    public SecretKey agree(ECPoint otherPublicKey) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(keyPair.getPrivate());
        // validatePoint rejects coordinates that are not on the curve with an exception, before
        // any agreement is computed.
        org.bouncycastle.math.ec.ECPoint q = CURVE.getCurve().validatePoint(otherPublicKey.getAffineX(), otherPublicKey.getAffineY());
        // getFieldSize is 32 bytes for P-256, and asUnsignedByteArray pads the x coordinate with
        // leading zeros to that length. An x whose top byte is zero has 31 significant bytes and
        // still comes out as 32.
        byte[] secret = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(),
                agreement.calculateAgreement(new ECPublicKeyParameters(q, DOMAIN)));
        return new SecretKeySpec(secret, "ECDH");
    }
}
