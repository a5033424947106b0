package com.selnenia.vivabahrain.feature.engagementfw.controller;

import android.os.Handler;
import android.os.Looper;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementNudge;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;

import java.util.ArrayList;

/**
 * Entry point for screen engagement content. It reads the per-profile cache in DataAccess and,
 * only when no nudges are cached, fetches them on a background thread.
 */
public class ControllerDigitalEngagement {
    private static ControllerDigitalEngagement instance = null;

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static ControllerDigitalEngagement getInstance() {
        if (instance == null) {
            instance = new ControllerDigitalEngagement();
        }
        return instance;
    }

    /**
     * Collects any pop-up with the exit intent trigger based on given screen and profile.
     * A pop-up that does not appear always is removed from the cache once collected.
     *
     * @param screen: The full screen that wants the collect the pop-up for.
     * @return a pop-up if available from cache.
     */
    public EngagementPopup getCashedScreenExitPopup(final String msisdn, EngagementData.Screen screen) {
        final DataAccess _dataAccess = DataAccess.getInstance();

        ArrayList<EngagementPopup> lstPopups = _dataAccess.getCashedEngagementPopups(msisdn, screen);

        if(lstPopups == null)
            return null;

        EngagementPopup exitIntentPopup = null;

        for (EngagementPopup screenPopup : lstPopups) {
            // The screen strings are compared ignoring case. The model constructors store screens
            // lower-cased, so this matches the Screen enum values.
            if (screenPopup.getScreen().equalsIgnoreCase(screen.getValue())) {
                if (screenPopup.isExitIntent()) {
                    exitIntentPopup = screenPopup;
                    // Only the first exit-intent popup for the screen is returned, and later
                    // matches stay in the list. Once a one-time popup is removed, the next exit
                    // returns the next match, if any.
                    break;
                }
            }
        }

        if (exitIntentPopup != null && !exitIntentPopup.isAppearAlways()) {
            _dataAccess.removeEngagementPopup(msisdn, exitIntentPopup);
        }

        return exitIntentPopup;
    }

    /**
     * Collects any wheel with the exit intent trigger based on given screen and profile.
     *
     * @param screen: The full screen that wants the collect the wheel for.
     * @return a wheel if available from cache.
     */
    public EngagementSpin getCashedScreenExitSpin(final String msisdn, EngagementData.Screen screen) {
        final DataAccess _dataAccess = DataAccess.getInstance();

        ArrayList<EngagementSpin> lstSpins = _dataAccess.getCashedEngagementSpins(msisdn, screen);

        if(lstSpins == null)
            return null;

        // Unlike popups, spins are never removed here, so the same wheel is returned on every exit
        // from the screen.
        EngagementSpin exitIntentSpin = null;

        for (EngagementSpin screenSpin : lstSpins) {
            if (screenSpin.getScreen().equalsIgnoreCase(screen.getValue())) {
                if (screenSpin.isExitIntent()) {
                    exitIntentSpin = screenSpin;
                    break;
                }
            }
        }

        return exitIntentSpin;
    }

    /**
     * Collects any nudges/popups/spins based on given screen and profile.
     *
     * @param msisdn:   The username that wants to retrieve the content for.
     * @param screen:   The full screen that wants the collect the content for.
     * @param listener: A callback to set the collected nudges/popups/spins.
     */
    public void getDigitalEngagementItems(final String msisdn, final EngagementData.Screen screen, final IEngagementNudgesListener listener) {
        final DataAccess _dataAccess = DataAccess.getInstance();

        // first of all, check cache
        ArrayList<EngagementNudge> lstNudges = _dataAccess.getCashedEngagementNudges(msisdn, screen);

        // if nudges are available in cache.
        if (lstNudges != null) {
            // Any non-null cached nudge list, even an empty one, counts as a cache hit. Popups and
            // spins are then read without a fetch, and null lists become empty so the listener
            // never receives null.
            ArrayList<EngagementPopup> lstPopups = _dataAccess.getCashedEngagementPopups(msisdn, screen);
            ArrayList<EngagementSpin> lstSpins = _dataAccess.getCashedEngagementSpins(msisdn, screen);

            if (lstPopups == null)
                lstPopups = new ArrayList<>();

            if (lstSpins == null)
                lstSpins = new ArrayList<>();

            listener.onDigitalengagementReady(lstNudges, lstPopups, lstSpins);
            return;
        }

        // fetch nudges.
        listener.onNudgesLoading();

        // The fetch blocks, so it runs off the main thread. The result is posted to the main
        // looper, so the listener is always called on the main thread.
        Thread t = new Thread(() -> {
            final DataResult res = _dataAccess.fetchMultiNudgeNative(msisdn, true);

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                if (res.succeeded() && res.hasValidData(ParseProvider.MultiNudgeResult.class)) {
                    // On success the lists are read back from the cache by msisdn and screen
                    // rather than taken from res.
                    ArrayList<EngagementNudge> lstNudgesTemp = _dataAccess.getCashedEngagementNudges(msisdn, screen);
                    ArrayList<EngagementPopup> lstPopupsTemp = _dataAccess.getCashedEngagementPopups(msisdn, screen);
                    ArrayList<EngagementSpin> lstSpinsTemp = _dataAccess.getCashedEngagementSpins(msisdn, screen);

                    if (lstNudgesTemp == null)
                        lstNudgesTemp = new ArrayList<>();

                    if (lstPopupsTemp == null)
                        lstPopupsTemp = new ArrayList<>();

                    if (lstSpinsTemp == null)
                        lstSpinsTemp = new ArrayList<>();

                    listener.onDigitalengagementReady(lstNudgesTemp, lstPopupsTemp, lstSpinsTemp);
                } else {
                    // On failure or invalid data the listener still gets three empty lists. That
                    // way a loading state started by onNudgesLoading always ends.
                    listener.onDigitalengagementReady(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
                }
            });
        });
        t.start();
    }

         /**
          * onNudgesLoading fires only when a fetch starts. onDigitalengagementReady fires once per
          * request, with lists that are never null.
          */
         public interface IEngagementNudgesListener {
                public void onNudgesLoading();

                public void onDigitalengagementReady(ArrayList<EngagementNudge> lstNudges, ArrayList<EngagementPopup> lstPopups, ArrayList<EngagementSpin> lstSpins);
            }

            public interface IDigitalEngagementListener {
                public void onDigitalEngagementLoading();

                public void onDigitalEngagementLoadingComplete(ArrayList<EngagementPopup> lstPopups, ArrayList<EngagementSpin> lstSpins);
            }
}
