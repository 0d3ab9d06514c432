package com.google.android.gms.maps.model;

/** Stand-in for a Google Maps marker (see LatLng): what GoogleMap.addMarker placed. */
public final class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title, snippet;

    private final java.util.List<Marker> owner;

    public Marker(MarkerOptions options, java.util.List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Only drops it from the owner list; no rendered map changes, unlike Google Maps.
     */
    public void remove() {
        owner.remove(this);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
