package com.telvavan.infoviewsims.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.telvavan.infoviewsims.UserPreference;

/**
 * Location helper. new GPSTracker(activity, 0) only tells whether a location provider is on
 * (isGPSEnabled). new GPSTracker(activity) also stores the last known position in UserPreference
 * and asks for one fresh fix, which it stores when it arrives; the request ends with that fix or
 * when the activity is destroyed. Screens read the position back with UserPreference.getLocation().
 */
public class GPSTracker implements LocationListener {

    /**
     * Whether the GPS or the network location provider is enabled.
     */
    public boolean isGPSEnabled;

    private final LocationManager locationManager;
    private final UserPreference pref;

    /**
     * Checks the providers only.
     */
    public GPSTracker(Activity activity, int checkOnly) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        pref = new UserPreference(activity);
        isGPSEnabled = isProviderOn();
    }

    /**
     * Checks the providers and, with location permission, stores the current position.
     */
    public GPSTracker(Activity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        pref = new UserPreference(activity);
        isGPSEnabled = isProviderOn();
        if (isGPSEnabled && hasPermission(activity)) {
            getLocation();
            if (activity instanceof LifecycleOwner) {
                ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        locationManager.removeUpdates(this);
                    }
                });
            }
        }
    }

    private boolean isProviderOn() {
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean hasPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    private void getLocation() {
        try {
            String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null && !provider.equals(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location != null) {
                onLocationChanged(location);
            }
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        pref.setLocation(location.getLatitude(), location.getLongitude());
        // one fresh fix is enough: the screens create a new tracker when they need another
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
