// Stand-in for Google Play services' BitmapDescriptor (play-services-maps): names the image of a
// marker (a drawable resource); nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
