// Stand-in for Google Play services' LocationSettingsResponse (play-services-location): the
// answer of a successful location settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
