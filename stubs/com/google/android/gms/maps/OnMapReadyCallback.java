// Stand-in for Google Play services' OnMapReadyCallback (play-services-maps): told when a map
// stand-in is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
