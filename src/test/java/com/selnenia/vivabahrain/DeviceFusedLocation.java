package com.selnenia.vivabahrain;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * The test device has no Play services: this plays their fused location (robolectric.properties), whose last fix is
 * the one the device's location manager holds (Robolectric's ShadowLocationManager); no fresh fixes come.
 */
@Implements(LocationServices.class)
public class DeviceFusedLocation {
    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> method.getName().equals("getLastLocation")
                        ? Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) : null);
    }
}
