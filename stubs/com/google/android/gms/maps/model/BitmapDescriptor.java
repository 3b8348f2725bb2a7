// Stand-in for the Play Services marker image handle: only remembers the hue it was made with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
