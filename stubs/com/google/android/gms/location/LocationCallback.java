// Stand-in for Google Play services' LocationCallback (play-services-location): receives the
// fused location updates (here the GPS fixes of Android's LocationManager).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
