// Stand-in for the Play Services marker image handle: nothing draws markers, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
