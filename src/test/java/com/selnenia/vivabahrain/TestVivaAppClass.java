package com.selnenia.vivabahrain;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.provider.Settings;

import com.segment.analytics.Analytics;
import com.squareup.picasso.PicassoProvider;
import com.selnenia.vivabahrain.data.DataAccess;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The app's Application under Robolectric (robolectric.properties names it), made as a device would make it:
 * the manifest's normal permissions granted at install (Robolectric grants none, and the analytics client checks
 * INTERNET), the Bluetooth name a phone has, and none of the singletons that an earlier test's Application left in this JVM.
 */
public class TestVivaAppClass extends VivaAppClass {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            Analytics previous = (Analytics) setStatic(Analytics.class, "singleton", null);
            if (previous != null) previous.shutdown();
            setStatic(DataAccess.class, "dataAccess", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A phone keeps its Bluetooth name (its model) in this setting, which the app shows as this device's name.
        Settings.Secure.putString(getContentResolver(), "bluetooth_name", Build.MODEL);
        super.onCreate();
        // The system makes the manifest's providers before the app runs; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.selnenia.vivabahrain.com.squareup.picasso");
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
