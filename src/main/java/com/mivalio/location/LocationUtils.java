package com.mivalio.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.mivalio.utility.Prefs;

/**
 * Keeps the device's last known location and the location chosen as the catalogue filter, with the
 * filter's address, in preferences. A location is stored as "latitude,longitude"; an empty value
 * means none is stored.
 */
public class LocationUtils {

    private static final String PROVIDER = "saved_location";
    private static final String KEY_LAST_LOCATION = "last_location";
    private static final String KEY_FILTER_LOCATION = "filter_location";
    private static final String KEY_FILTER_ADDRESS = "filter_address";

    /**
     * The last known device coordinates, kept in memory for screens that read them directly; 0.0
     * until a location has been saved or read back from preferences.
     */
    public static double LATITUDE = 0.0;
    public static double LONGITUDE = 0.0;

    private LocationUtils() {
    }

    /**
     * @return the last saved device location, at 0.0, 0.0 when none has been saved yet
     */
    public static Location getLastLocation(Context context) {
        Location location = read(context, KEY_LAST_LOCATION);
        if (location == null) {
            // Falls back to 0.0, 0.0 so callers always get a Location. A real fix at that point
            // cannot be told apart from the fallback.
            location = toLocation(0.0, 0.0);
        }
        // The in-memory copies are refreshed on every read, including from the fallback.
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();
        return location;
    }

    /**
     * @return the last saved device location, or null when none has been saved yet
     */
    public static LatLng getLastLatLng(Context context) {
        Location location = read(context, KEY_LAST_LOCATION);
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static void saveLocation(Context context, Location location) {
        write(context, KEY_LAST_LOCATION, location);
        // Keeps the in-memory copies in step with what was just stored.
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();
    }

    /**
     * @return the saved filter location, or null when it has been cleared or never saved
     */
    public static Location getFilterLocation(Context context) {
        return read(context, KEY_FILTER_LOCATION);
    }

    public static void saveFilterLocation(Context context, Location location) {
        write(context, KEY_FILTER_LOCATION, location);
    }

    public static void clearFilterLocation(Context context) {
        // An empty string, not removal, marks "none", and read() turns it into null. The filter
        // address is left as it is.
        Prefs.with(context).save(KEY_FILTER_LOCATION, "");
    }

    public static String getFilterAddress(Context context) {
        return Prefs.with(context).getString(KEY_FILTER_ADDRESS, "");
    }

    public static void setFilterAddress(Context context, String address) {
        // null is stored as an empty string, the same value used for "no address".
        Prefs.with(context).save(KEY_FILTER_ADDRESS, address == null ? "" : address);
    }

    public static boolean isGPSEnabled(Context context) {
        // Returns false when no LocationManager is available. Only the GPS provider is checked.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static Location toLocation(double latitude, double longitude) {
        // Only latitude and longitude are set. Accuracy, time and altitude stay unset.
        Location location = new Location(PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static Location toLocation(LatLng latLng) {
        return toLocation(latLng.latitude, latLng.longitude);
    }

    private static Location read(Context context, String key) {
        String value = Prefs.with(context).getString(key, "");
        if (value == null || value.isEmpty()) {
            return null;
        }
        // "12.5,77.25" splits into 12.5 and 77.25. Double.toString never writes a comma, so a
        // value from write() always gives exactly two parts.
        String[] coordinates = value.split(",");
        return toLocation(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
    }

    private static void write(Context context, String key, Location location) {
        // Concatenation uses Double.toString, which does not depend on locale, so read() can
        // always parse it back.
        Prefs.with(context).save(key, location.getLatitude() + "," + location.getLongitude());
    }
}
