package com.selnenia.vivabahrain.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.selnenia.vivabahrain.base.AppCompatActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * Wraps the fused location client. It checks and requests permission, then delivers either a
 * recent, accurate cached location or one fresh fix.
 */
public class LocationHelper {
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
    private final FusedLocationProviderClient fusedLocationClient;
    private final Context context;
    private static final float ACCURACY_THRESHOLD = 50.0f; // Only accept location with <50m accuracy
    /**
     * 10L makes the whole product long: 600,000,000,000 ns. With int arithmetic it would overflow.
     */
    private static final long RECENCY_THRESHOLD_NS = 10L * 60 * 1_000_000_000; // 10 minutes in nanos

    public LocationHelper(Context context) {
        this.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Check if location permissions are granted
     */
    public boolean hasPermissions() {
        // Either fine or coarse permission counts as granted.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if location permissions flow can be requested
     */
    public boolean canRequestPermissions() {
        // The preference stays 0 until a requestPermissions overload stores 1, so the prompt is
        // offered at most once through this helper.
        return ((Integer) (DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.LOCATION_REQUESTED_REWARDS))) == 0;
    }

    /**
     * Request location permissions (call this from your Activity or Fragment)
     */
    public void requestPermissions(AppCompatActivityBase activity) {
        // Set before prompting, so the request counts as made even if the user dismisses the
        // dialog.
        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.LOCATION_REQUESTED_REWARDS, 1);
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                LOCATION_PERMISSION_REQUEST_CODE
        );
    }public void requestPermissions(FragmentBase activity) {
        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.LOCATION_REQUESTED_REWARDS, 1);
        // The result arrives in the fragment's onRequestPermissionsResult, not the activity's.
        activity.requestPermissions(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                LOCATION_PERMISSION_REQUEST_CODE
        );
    }

    /**
     * Handle the result of permission request in your Activity/Fragment
     */
    public void handlePermissionResult(int requestCode, @NonNull int[] grantResults,
                                       LocationResultListener listener) {
        // Other request codes are ignored and the listener is not called. Either fine or coarse
        // permission being held counts as granted.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && hasPermissions()) {
                getCurrentLocation(listener);
            } else {
                listener.onPermissionDenied();
            }
        }
    }

    /**
     * Get current location (tries last known first, then fresh fix if needed)
     */
    @SuppressLint("MissingPermission")
    public void getCurrentLocation(LocationResultListener listener) {
        if (!hasPermissions()) {
            listener.onPermissionDenied();
            return;
        }

        // The listener is called asynchronously once the last-location task completes.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null && isLocationValid(location)) {
                // Last location is good enough
                listener.onLocationResult(location);
            } else {
                // Need fresh update
                listener.onRequestingFreshLocation();
                requestFreshLocationUpdate(listener);
            }
        }).addOnFailureListener(e -> {
            // A failed task is handled as a missing last location: a fresh fix is requested.
            listener.onRequestingFreshLocation();
            requestFreshLocationUpdate(listener);
        });
    }

    /**
     * Check if location meets accuracy and age requirements
     */
    private boolean isLocationValid(Location location) {
        // Requires accuracy <= 50 m and age <= 10 minutes. Age uses elapsed realtime, so
        // wall-clock changes do not affect it.
        boolean isAccurate = location.getAccuracy() <= ACCURACY_THRESHOLD;
        boolean isRecent = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())
                <= RECENCY_THRESHOLD_NS;
        return isAccurate && isRecent;
    }

    /**
     * Request a fresh location update
     */
    @SuppressLint("MissingPermission")
    private void requestFreshLocationUpdate(LocationResultListener listener) {
        // High-accuracy request with a 5000 ms interval. It waits for an accurate fix and delivers
        // at most one update.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                .setWaitForAccurateLocation(true)
                .setMaxUpdates(1)
                .build();

        LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // Unregisters on the first result. If that result has no location, the listener is
                // not called.
                fusedLocationClient.removeLocationUpdates(this);
                if (locationResult.getLastLocation() != null) {
                    listener.onLocationResult(locationResult.getLastLocation());
                }
            }
        };

        // Callbacks run on the main thread.
        fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
        );
    }

    /**
     * Callback interface for location results
     */
    public interface LocationResultListener {
        void onLocationResult(@Nullable Location location);
        void onPermissionDenied();
        void onRequestingFreshLocation();
    }
}
