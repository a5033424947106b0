package com.selnenia.vivabahrain.feature.ekyc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixrerex.defaultui.IxrerexActivity;
import com.selnenia.vivabahrain.feature.ixrerex.controller.ControllerIxrerex;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import backend.EkycEndpoints;

/** The customer's side of an ID scan: the scanning screen the app started, and the vendor's reading of the card. */
public final class EkycScan {

    private EkycScan() {
    }

    /** A valid CPR card of the seeded prepaid account's holder. */
    public static EkycEndpoints.IdDocument saraNewCard() {
        return new EkycEndpoints.IdDocument("900112345", "Sara Ahmed", "12/01/1990", "Bahraini", "BH", "31/01/2031");
    }

    /**
     * Runs the scanning screen that the app started for a result (the intent taken from the app's started
     * activities), taps Scan or presses back, and hands its result back to the app's screen.
     */
    public static void finish(Activity caller, Intent started, boolean scan) {
        if (!started.hasExtra(IxrerexActivity.EXTRA_TOKEN)) throw new AssertionError("the app started " + started + " " + started.getExtras());
        ActivityController<IxrerexActivity> sdk = Robolectric.buildActivity(IxrerexActivity.class, started).setup();
        if (scan) sdk.get().findViewById(android.R.id.button1).performClick();
        else sdk.get().onBackPressed();
        shadowOf(caller).receiveResult(started, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        sdk.destroy();
    }

    /** The user lets the app use the camera (besides the permissions the manifest grants). */
    public static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA);
    }

    /** Shortens the controller's waits between polls (its public delays), keeping their count. */
    public static void shortenPolls() {
        try {
            java.lang.reflect.Field field = ControllerIxrerex.class.getDeclaredField("instance");
            field.setAccessible(true);
            ControllerIxrerex controller = (ControllerIxrerex) field.get(null);
            controller.delays = new long[controller.delays.length];
            java.util.Arrays.fill(controller.delays, 20);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void vendorReads(BackendServer backend, EkycEndpoints.IdDocument card) {
        EkycEndpoints.deliverScan(backend.store, card);
    }

    /** The shown view of this id, the first in the window's order (a pager holds several). */
    static View shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static View shown(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }
}
