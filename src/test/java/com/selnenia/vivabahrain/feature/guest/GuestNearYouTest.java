/*
 * Feeds Robolectric's location manager a GPS reading and launches the app as a guest. The rewards
 * tab's near-you section must then offer "view all", and the full list must name only the
 * merchants near that point. Two recursive helpers walk the shown view tree. One finds the
 * section's view-all link; the other collects names from clickable views tagged with a Merchant.
 */
package com.selnenia.vivabahrain.feature.guest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenia.vivabahrain.AppTestBase;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Guest near-you (the device's location as DeviceFusedLocation reads it): the rewards tab of a guest whose device knows where it is lists the merchants nearby. */
public class GuestNearYouTest extends AppTestBase {

    @Test
    public void rewardsTabListsTheMerchantsNearTheGuest() {
        // The permission is granted before launch so the app can read the location when the tab
        // loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER); // central Manama, next to Corner Cafe
        here.setLatitude(26.2270);
        here.setLongitude(50.5850);
        here.setAccuracy(10);
        // Time and elapsed realtime are set to now rather than left at zero, so the reading is
        // current.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        org.robolectric.shadows.ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // Location and the GPS provider are enabled before the reading is simulated, so it is
        // delivered to the app.
        device.setLocationEnabled(true);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.simulateLocation(here);

        launchLauncher();
        Activity guest = waitForNextActivity();
        assertEquals(ActivityGuestMain.class, guest.getClass());
        guest.findViewById(R.id.llTabThree).performClick();
        View[] viewAll = new View[1];
        // The lambda stores the link it found in a one-element array, because captured locals must
        // be effectively final.
        waitUntil(() -> (viewAll[0] = nearYouViewAll(guest.getWindow().getDecorView())) != null, TIMEOUT_MS,
                "no merchants near you: " + visibleTexts(guest));
        viewAll[0].performClick();

        Activity all = waitForNextActivity();
        assertEquals(ActivityGuestNTONearYou.class, all.getClass());
        List<String> merchants = new ArrayList<>();
        // The list is cleared on each poll so repeated walks don't pile up duplicate names.
        waitUntil(() -> { merchants.clear(); return !shownMerchants(all.getWindow().getDecorView(), merchants).isEmpty(); }, TIMEOUT_MS, "near you: " + visibleTexts(all));
        assertEquals(Collections.singletonList("Corner Cafe"), merchants); // City Cinema's branch is 11 km away
    }

    /**
     * Depth-first search in child order that skips hidden subtrees. At viewNearYou it returns the
     * txtViewAll inside it if that is a TextView. Otherwise it returns null for that branch and
     * the search moves on to later siblings.
     */
    private static View nearYouViewAll(View view) {
        if (!view.isShown()) return null;
        if (view.getId() == R.id.viewNearYou) return view.findViewById(R.id.txtViewAll) instanceof TextView ? view.findViewById(R.id.txtViewAll) : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = nearYouViewAll(((ViewGroup) view).getChildAt(i));
                if (hit != null) return hit;
            }
        return null;
    }

    /**
     * Appends to names in tree order and returns the same list. Hidden subtrees are skipped, and
     * only clickable views tagged with a Merchant count. A merchant shown twice is listed twice.
     */
    private static List<String> shownMerchants(View view, List<String> names) {
        if (!view.isShown()) return names;
        if (view.getTag() instanceof Merchant && view.hasOnClickListeners()) names.add(((Merchant) view.getTag()).getName());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownMerchants(((ViewGroup) view).getChildAt(i), names);
        return names;
    }
}
