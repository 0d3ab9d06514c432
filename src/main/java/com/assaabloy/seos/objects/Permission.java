/*
 * Fixed access rules that each carry their own data reference qualifier byte: 0xA1 for contact,
 * 0xA2 for contactless and 0xA3 for both.
 */
package com.assaabloy.seos.objects;

public enum Permission implements DataReferenceQualifier {

    ALWAYS_ACCESS_CONTACT((byte) 0xA1),
    ALWAYS_ACCESS_CONTACTLESS((byte) 0xA2),
    ALWAYS_ACCESS((byte) 0xA3);

    private byte qualifier;

    Permission(byte qualifier) {
        this.qualifier = qualifier;
    }

    /**
     * Scans the constants linearly. A byte with no matching constant throws
     * EnumConstantNotPresentException.
     */
    static Permission fromQualifier(byte qualifier) {
        for (Permission permission : Permission.values()) {
            if (permission.qualifier == qualifier) {
                return permission;
            }
        }
        throw new EnumConstantNotPresentException(Permission.class, "Missing permission with data reference qualifier: " + qualifier);
    }

    @Override
    public byte dataReferenceQualifier() {
        return qualifier;
    }
}
