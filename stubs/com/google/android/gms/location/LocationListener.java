// Stand-in for the Play Services location listener: receives each new fix.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
