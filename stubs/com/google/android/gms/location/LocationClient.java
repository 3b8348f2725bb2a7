// Stand-in for the Play Services location client: connects locally (reporting onConnected on the
// main looper) and hands location queries and updates on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private static final String[] LAST_LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
    };
    private static final String[] UPDATE_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connecting;
    private boolean connected;

    private final Runnable finishConnect = new Runnable() {
        @Override
        public void run() {
            if (connecting) {
                connecting = false;
                connected = true;
                connectionCallbacks.onConnected(null);
            }
        }
    };

    /**
     * The failure listener is dropped and never called, unlike Play Services, which reports failed
     * connections to it.
     */
    public LocationClient(Context context,
                          GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(finishConnect);
    }

    public void disconnect() {
        mainHandler.removeCallbacks(finishConnect);
        connecting = false;
        connected = false;
        for (android.location.LocationListener wrapper : listeners.values()) {
            locationManager().removeUpdates(wrapper);
        }
        listeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Answers whether or not the client is connected, unlike Play Services, which throws
     * IllegalStateException before onConnected; here the newest of the GPS, network and passive
     * last fixes wins.
     */
    public Location getLastLocation() {
        LocationManager lm = locationManager();
        Location best = null;
        for (String provider : LAST_LOCATION_PROVIDERS) {
            Location location;
            try {
                location = lm.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                return null;
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        LocationManager lm = locationManager();
        android.location.LocationListener wrapper = listeners.get(listener);
        if (wrapper == null) {
            wrapper = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, wrapper);
        } else {
            lm.removeUpdates(wrapper);
        }
        for (String provider : UPDATE_PROVIDERS) {
            try {
                // Only the request's interval reaches the platform, with no minimum distance, so
                // its priority has no effect, unlike the fused provider in Play Services.
                lm.requestLocationUpdates(provider, request.getInterval(), 0f, wrapper, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Without location permission no updates arrive.
            } catch (IllegalArgumentException e) {
                // This device has no such provider.
            }
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener wrapper = listeners.remove(listener);
        if (wrapper != null) {
            locationManager().removeUpdates(wrapper);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
