package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

/** Stand-in for a legacy Places prediction (see Places). */
public interface AutocompletePrediction {
    String getDescription();

    CharSequence getPrimaryText(CharacterStyle style);

    CharSequence getSecondaryText(CharacterStyle style);

    CharSequence getFullText(CharacterStyle style);

    String getPlaceId();
}
