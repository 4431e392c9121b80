/*
 * Stand-in for androidx.core.location.LocationManagerCompat (androidx core library, not served by
 * the registries this project reaches): asks the platform LocationManager.
 */
package androidx.core.location;

import android.location.LocationManager;
import android.os.Build;

/**
 * Location switch check as the Bluetooth screen calls it.
 */
public class LocationManagerCompat {

    /**
     * Whether location is switched on: the system switch on API 28 and later, else any of the
     * GPS and network providers.
     */
    public static boolean isLocationEnabled(LocationManager locationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
