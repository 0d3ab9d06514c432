/*
 * Map marker item for marker clustering that carries a hotel name and price string.
 */
package com.elterio.me.hottel.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class PriceMarker implements ClusterItem {

    private final LatLng position;
    public final String name;
    public final String price;

    public PriceMarker(LatLng position, String name, String price) {
        this.name = name;
        this.price = price;
        this.position = position;
    }

    @Override
    public LatLng getPosition() {
        // The clustering code places the marker at this fixed position.
        return position;
    }
}
