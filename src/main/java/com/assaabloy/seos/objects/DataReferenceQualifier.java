package com.assaabloy.seos.objects;

/**
 * Interface for types that can uniquely identify a data object having the same tag.
 */
public interface DataReferenceQualifier {
    /**
     * Returns the reference qualifier to a tagged DO that is used to distinguish which object to
     * access if using the same TAG.
     *
     * @return Reference qualifier uniquely identifying a data object.
     */
    byte dataReferenceQualifier();
}
