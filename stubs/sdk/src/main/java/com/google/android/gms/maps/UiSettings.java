package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings (see GoogleMap): the stand-in draws no controls. */
public final class UiSettings {
    /**
     * These setters change nothing in this stub; the real ones toggle map controls.
     */
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
