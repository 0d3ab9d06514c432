/*
 * Wraps one key found in the secure element. The constructor parses the key's raw metadata once
 * with the SEOS_TSM layout and builds the identifier from the OID hex and the card technology;
 * every getter then reads from that parsed metadata. The activation flag comes from the OID, not
 * from the metadata.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.objects.CredentialMetadata;
import com.assaabloy.seos.objects.Metadata;
import com.assaabloy.seos.objects.Oid;

import java.util.Calendar;

/**
 * A mobile key in the secure element: its ADF OID and the credential metadata the TSM wrote with it.
 * A key without metadata has only its identifier and state.
 */
public class MobileKey {

    private final MobileKeyIdentifier identifier;
    private final boolean activated;
    private final CredentialMetadata metadata;

    public MobileKey(Oid oid, Metadata metadata) {
        // A null metadata object is replaced by an empty one built with the same layout, so the
        // getters always have an object to read. This assignment must stay first, because the
        // identifier line calls getCardTechnology, which reads this field.
        this.metadata = metadata != null
                ? metadata.parseContent(new CredentialMetadata.MetadataParser(CredentialMetadata.MetadataLayout.SEOS_TSM))
                : new CredentialMetadata.MetadataBuilder(CredentialMetadata.MetadataLayout.SEOS_TSM).build();
        this.identifier = new MobileKeyIdentifier(oid.dataAsHex(), getCardTechnology());
        this.activated = oid.active();
    }

    public MobileKeyIdentifier getIdentifier() {
        return identifier;
    }

    public boolean isActivated() {
        return activated;
    }

    public CardTechnology getCardTechnology() {
        return CardTechnology.fromCode(metadata.credentialType());
    }

    public String getExternalId() {
        return metadata.externalId();
    }

    public String getLabel() {
        return metadata.label();
    }

    public Calendar getBeginDate() {
        return metadata.beginDate();
    }

    public Calendar getEndDate() {
        return metadata.endDate();
    }

    public String getConfigurationURL() {
        return metadata.configUrl();
    }

    public String getIssuer() {
        return metadata.issuer();
    }

    public String getType() {
        return metadata.type();
    }

    public String getCardNumber() {
        return metadata.cardNumber();
    }

    public String getReadbackURL() {
        return metadata.readbackUrl();
    }
}
