/*
 * Tracks the device location through Android's LocationManager and reports fixes to a
 * LocationCallback. loadSettings fills the static poll interval, minimum distance and tracking
 * flag, or configure sets them directly. configure then acts on the most recently constructed
 * instance, held in the static instance field. getLocation registers this listener with each
 * enabled provider in turn and returns a copy of the best fix found, and onLocationChanged stores
 * each later fix and forwards it. Stored fixes go into one static Location shared by all instances
 * and are also saved to preferences. A static dialog asks the user to open location settings when
 * GPS and network are both off.
 */
package com.pelvino.triton;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.apputils.LocationState;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.StringUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ThemeManager;

public class LocationService extends Service implements LocationListener
{
    /**
     * Used for the system service lookup and the permission checks; a null context makes
     * requestLocation return null at once.
     */
    private final Context context;

    private LocationManager locationManager;
    /**
     * Set to true by requestLocation when any provider is enabled; nothing in this class sets it
     * back to false.
     */
    private boolean providerAvailable = false;
    private LocationCallback callback;
    private static LocationService instance = null;

    /**
     * Both are overwritten by loadSettings or configure and are read at each
     * requestLocationUpdates call, so new values apply only from the next registration.
     */
    private static long minDistance = 10;               //10 meters
    private static long minTimeMillis = 1000 * 5;       //5 seconds
    /**
     * Shared by all instances: storeLocation copies fields into it with set, and the getters hand
     * out copies so callers cannot change it.
     */
    private final static Location lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
    private static boolean tracking = false;
    private static boolean locationAllowed = false;
    /**
     * Set when the user cancels the enable-location dialog so promptIfDisabled stops asking; the
     * Settings button and configure(false) clear it.
     */
    private static boolean dialogDismissed = false;
    /**
     * Kept so showEnableLocationDialog can avoid opening a second dialog over one that is still
     * showing.
     */
    private static AlertDialog dialog = null;

    public LocationService(Context ctx, LocationCallback callback)
    {
        context = ctx;
        this.callback = callback;
        // A newer instance replaces this reference and removes the updates registered by the
        // instance it replaces.
        if (LocationService.instance != null)
            LocationService.instance.stopUpdates();
        LocationService.instance = this;
    }

    /**
     * Registers this listener with GPS, then network, then passive, stopping at the first provider
     * whose last known location is non-null. Registrations made before that point stay active, so
     * with GPS on but no cached GPS fix, both GPS and network updates reach onLocationChanged. Any
     * exception is swallowed and the value reached so far is returned, which may be null.
     */
    private Location requestLocation()
    {
        Location location = null;

        try
        {
            if (context == null)
                return location;

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean isGPSEnabled =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean isNetworkEnabled =
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            boolean isPassiveEnabled =
                    locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

            // At least one provider must be enabled to obtain a location
            if (isGPSEnabled || isNetworkEnabled || isPassiveEnabled)
                providerAvailable = true;
            else
                return location;

            // Either fine or coarse permission is enough; with neither, a toast shows the
            // fine-location rationale and null is returned.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                // If GPS enabled, get location via GPS Services
                if (isGPSEnabled)
                {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            minTimeMillis,
                            minDistance, this);

                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (location != null)
                        return location;
                }

                // Then try the network provider
                if (isNetworkEnabled)
                {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            minTimeMillis,
                            minDistance, this);

                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (location != null)
                        return location;
                }

                //last resort passive
                if (isPassiveEnabled)
                {
                    locationManager.requestLocationUpdates(
                            LocationManager.PASSIVE_PROVIDER,
                            minTimeMillis,
                            minDistance, this);

                    location = locationManager
                            .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            }
            else
            {
                ToastHelper.showToastWithDuration(Permission.ACCESS_FINE_LOCATION.getRationale(), -1);
            }
        }
        catch (Exception ex)
        {

        }

        return location;
    }

    public static void promptIfDisabled(Context context)
    {
        if (!dialogDismissed)
        {
            if (!isLocationEnabled(context))
            {
                showEnableLocationDialog(context);
            }
        }
    }

    public static boolean isLocationAllowed() {
        return locationAllowed;
    }

    public static boolean isTracking() {
        return tracking;
    }

    /**
     * Counts only GPS and network; unlike requestLocation, an enabled passive provider on its own
     * does not make this return true.
     */
    public static boolean isLocationEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled)
        {
            return true;
        }
        else
        {
            // Fall back to the network provider
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Reads the user's location preferences. The poll interval is stored in seconds and converted
     * here, so a value of 30 becomes 30000 ms; registrations already made keep their old values.
     */
    public static void loadSettings()
    {
        ChatHelper.UserSettings prefs = SettingsManager.getInstance().getPrefs();
        tracking = prefs.location.broadcast;
        locationAllowed = prefs.location.enabled;
        minTimeMillis = StringUtils.toLong(Integer.parseInt(prefs.location.pollInterval.getValue()) * 1000, 5L);
        minDistance = StringUtils.toLong(Integer.parseInt(prefs.location.minDistance.getValue()), 10L);
    }

    /**
     * updateSeconds is in seconds, so 5 gives 5000 ms. With track true, the current instance
     * re-registers through getLocation and reports its result, which falls back to the shared fix,
     * with trackMode true. With track false it removes its updates and clears dialogDismissed so
     * the next promptIfDisabled can show the dialog again. Without an instance only the static
     * values change.
     */
    public static void configure(boolean track, long updateSeconds, long distance)
    {
        minDistance = distance;
        minTimeMillis = updateSeconds * 1000;

        tracking = track;

        if (instance != null)
        {
            if (track)
            {
                Location loc = instance.getLocation();

                if (loc != null)
                {
                    if (instance.callback != null)
                    {
                        instance.callback.onLocationResult(true, loc, true);
                    }
                }
            }
            else
            {
                instance.stopUpdates();
                dialogDismissed = false;
            }
        }
    }

    /**
     * Returns early while the previous dialog is still showing; a dismissed one is dropped and
     * rebuilt. The dialog theme follows ThemeManager's dark setting.
     */
    private static void showEnableLocationDialog(final Context context)
    {
        if (dialog != null)
        {
            if (dialog.isShowing())
                return;
            else
                dialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, (ThemeManager.isDark() ? android.R.style.Theme_DeviceDefault_Dialog_Alert: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        LanguageManager.getLocalized("W243", "Required Location");
        builder.setTitle("Required Location");
        LanguageManager.getLocalized("W244",  "Location is not enabled. Do you want to go to settings menu?");
        builder.setMessage("Location is not enabled. Do you want to go to settings menu?");
        LanguageManager.getLocalized("D6",  "Settings");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Choosing Settings leaves prompting allowed, so the dialog can appear again if
                // location is still off when the user comes back.
                dialogDismissed = false;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
        LanguageManager.getLocalized("D22",  "Cancel");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialogDismissed = true;
                dialog.cancel();
            }
        });


        dialog = builder.show();
        // Tinting needs the dialog's window, which exists once show has run.
        ThemeManager.getInstance().tintWindow(dialog.getWindow());
    }

    /**
     * locationManager stays null until requestLocation has run, so an instance that never
     * registered has nothing to remove.
     */
    private void stopUpdates()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Only fixes that pass LocationState.hasCoordinates replace the shared fix and the saved
     * preferences; the coordinates are saved as decimal strings.
     */
    private void storeLocation(Location loc)
    {
        if (LocationState.hasCoordinates(loc))
        {
            lastLocation.set(loc);

            AppPrefs.saveLocation("" + loc.getLatitude(), "" + loc.getLongitude());
        }
    }

    public boolean isProviderAvailable()
    {
        return this.providerAvailable;
    }
    /**
     * Registers updates as a side effect and always returns a new Location: a copy of the fresh
     * fix if a provider had one, otherwise a copy of the shared fix. Before any fix is stored,
     * that copy carries only the passive provider name.
     */
    public Location getLocation()
    {
        Location location = requestLocation();

        if (location != null)
        {
            storeLocation(location);
            return new Location(location);
        }

        return new Location(LocationService.lastLocation);
    }

    /**
     * A copy of the last stored fix, without asking any provider.
     */
    public static Location getLastKnownLocation()
    {
        return new Location(LocationService.lastLocation);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Every update is forwarded with trackMode false, including one that storeLocation declined to
     * keep.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        storeLocation(location);

        if (callback != null)
            callback.onLocationResult(true, location, false);
    }

    @Override
    public void onProviderDisabled(String provider)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    /**
     * trackMode is true only for results pushed by configure and false for listener updates.
     */
    public interface LocationCallback
    {
        void onLocationResult(boolean success, Location location, boolean trackMode);
    }
}
