// Stand-in for the Play Services client callbacks: only the two listener interfaces the app
// implements.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
