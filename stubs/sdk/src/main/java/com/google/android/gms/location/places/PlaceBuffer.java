package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the legacy Places place buffer (see Places): the places a run answers with. */
public class PlaceBuffer implements Result, Releasable {
    private final List<Place> places = new ArrayList<>();

    public PlaceBuffer(List<Place> places) {
        this.places.addAll(places);
    }

    @Override
    public Status getStatus() {
        // Only an empty buffer gives a non-success status here; the real buffer carries the status
        // of the request itself.
        return places.isEmpty() ? new Status(13) : Status.RESULT_SUCCESS;
    }

    public Place get(int index) {
        return places.get(index);
    }

    @Override
    public void release() {
        places.clear();
    }
}
