package uk.co.elririx.cpstatus.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Keeps the latest location from the GPS and network providers. StatusManager.setContext starts
 * it; until the location permission is granted and start runs again, nothing is received.
 */
public class GpsHelper {

    private static final long MIN_UPDATE_INTERVAL_MS = 10 * 1000;
    private static final float MIN_UPDATE_DISTANCE_M = 0;

    private static GpsHelper instance;

    public static synchronized GpsHelper getInstance() {
        if (instance == null) {
            instance = new GpsHelper();
        }
        return instance;
    }

    private Context context;
    private LocationManager locationManager;
    private boolean listening;
    private volatile Location currentLocation;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
        }
    };

    private GpsHelper() {
    }

    /**
     * Begins listening for location updates on the main thread once the permission is granted.
     * A later call with the permission granted starts what an earlier one could not.
     */
    public synchronized void start(Context context) {
        Context appContext = context.getApplicationContext();
        if (this.context != appContext) {
            if (locationManager != null && listening) {
                locationManager.removeUpdates(listener);
            }
            this.context = appContext;
            this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            this.listening = false;
            this.currentLocation = null;
        }
        if (listening || locationManager == null || !hasGpsPermission()) {
            return;
        }

        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M, listener, Looper.getMainLooper());
                if (currentLocation == null) {
                    currentLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        }
        listening = true;
    }

    public boolean hasGpsPermission() {
        Context c = context;
        return c != null && c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isGpsEnabled() {
        LocationManager manager = locationManager;
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean hasLocation() {
        return currentLocation != null;
    }

    /**
     * The latest location, or null before the first one arrives.
     */
    public GpsResult getCurrentLocation() {
        Location location = currentLocation;
        return location == null ? null : new GpsResult(location);
    }

    /**
     * A location in the form a job stores it: coordinates and provider as text, accuracy in whole
     * metres.
     */
    public static class GpsResult {
        private final String lat;
        private final String lon;
        private final String provider;
        private final int accuracy;

        GpsResult(Location location) {
            this.lat = String.valueOf(location.getLatitude());
            this.lon = String.valueOf(location.getLongitude());
            this.provider = location.getProvider();
            this.accuracy = Math.round(location.getAccuracy());
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }

        public String getProvider() {
            return provider;
        }

        public int getAccuracy() {
            return accuracy;
        }
    }
}
