/*
 * Parses a server JSON payload of nudges, popups and wheels and indexes each kind by profile
 * number, so that callers can ask for one profile's items on one screen. fromJSONObject fills both
 * the flat lists and the per-number maps in one pass. The getters then filter a profile's list by
 * screen, while removePopup and removeSpin change only the map lists, so a removal shows up in
 * later lookups but not in the flat lists. Every key goes through
 * Environment.removeCodeFromMsisdn, both when it is stored and when it is looked up, so both sides
 * are normalised the same way.
 */
package com.selnenia.vivabahrain.feature.engagementfw.model;

import com.selnenia.vivabahrain.data.Environment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngagementData {
    /**
     * Every item that parsed is kept here in arrival order, whatever its number.
     */
    private final ArrayList<EngagementNudge> nudges = new ArrayList<>();
    private final ArrayList<EngagementPopup> popups = new ArrayList<>();
    private final ArrayList<EngagementSpin> spins = new ArrayList<>();

    /**
     * Keys are normalised numbers, and each list keeps input order. A key exists only once at
     * least one item for it has parsed.
     */
    private final HashMap<String, ArrayList<EngagementNudge>> mapMsisdnNudges = new HashMap<>();
    private final HashMap<String, ArrayList<EngagementPopup>> mapMsisdnPopups = new HashMap<>();
    private final HashMap<String, ArrayList<EngagementSpin>> mapMsisdnSpins = new HashMap<>();

    /**
     * optJSONArray yields null for a missing or non-array key, so that kind is skipped rather than
     * failing. Each element is parsed on its own: a bad element is dropped in production, but with
     * Environment.STAGING it is rethrown and the whole parse aborts.
     */
    public static EngagementData fromJSONObject(JSONObject obj) throws Exception {
        final EngagementData engagementData = new EngagementData();

        final JSONArray arrNudges = obj.optJSONArray("nudges");
        if (arrNudges != null) {
            for (int i = 0; i < arrNudges.length(); i++) {
                try {
                    EngagementNudge nudge = new EngagementNudge(arrNudges.getJSONObject(i));
                    engagementData.nudges.add(nudge);

                    // The bucket is made lazily when the first item for a normalised number
                    // arrives, so the get below never returns null.
                    if (!engagementData.mapMsisdnNudges.containsKey(Environment.removeCodeFromMsisdn(nudge.msisdn)))
                        engagementData.mapMsisdnNudges.put(Environment.removeCodeFromMsisdn(nudge.msisdn), new ArrayList<>());

                    engagementData.mapMsisdnNudges.get(Environment.removeCodeFromMsisdn(nudge.msisdn)).add(nudge);
                } catch (Exception ex) {
                    if(Environment.STAGING)
                        throw ex;
                }
            }
        }

        final JSONArray arrPopups = obj.optJSONArray("popups");
        if (arrPopups != null) {
            for (int i = 0; i < arrPopups.length(); i++) {
                try {
                    EngagementPopup popup = new EngagementPopup(arrPopups.getJSONObject(i));
                    engagementData.popups.add(popup);

                    if (!engagementData.mapMsisdnPopups.containsKey(Environment.removeCodeFromMsisdn(popup.msisdn)))
                        engagementData.mapMsisdnPopups.put(Environment.removeCodeFromMsisdn(popup.msisdn), new ArrayList<>());

                    engagementData.mapMsisdnPopups.get(Environment.removeCodeFromMsisdn(popup.msisdn)).add(popup);
                } catch (Exception ex) {
                    if(Environment.STAGING)
                        throw ex;
                }
            }
        }

        // The server key for spins is "wheels", not "spins".
        final JSONArray arrSpins = obj.optJSONArray("wheels");
        if (arrSpins != null) {
            for (int i = 0; i < arrSpins.length(); i++) {
                try {
                    EngagementSpin spin = new EngagementSpin(arrSpins.getJSONObject(i));
                    engagementData.spins.add(spin);

                    if (!engagementData.mapMsisdnSpins.containsKey(Environment.removeCodeFromMsisdn(spin.msisdn)))
                        engagementData.mapMsisdnSpins.put(Environment.removeCodeFromMsisdn(spin.msisdn), new ArrayList<>());

                    engagementData.mapMsisdnSpins.get(Environment.removeCodeFromMsisdn(spin.msisdn)).add(spin);
                } catch (Exception ex) {
                    if(Environment.STAGING)
                        throw ex;
                }
            }
        }

        return engagementData;
    }

    /**
     * Always returns a new list, never null, and it is empty when the number has no bucket or no
     * item matches. The match ignores case, so a nudge stored with screen "homepage" is returned
     * for Screen.HOMEPAGE.
     */
    public ArrayList<EngagementNudge> getNudges(final String msisdn, final Screen screen) {
        ArrayList<EngagementNudge> filteredNudges = new ArrayList<>();

        if (mapMsisdnNudges.containsKey(Environment.removeCodeFromMsisdn(msisdn))) {
            ArrayList<EngagementNudge> profileNudges = mapMsisdnNudges.get(Environment.removeCodeFromMsisdn(msisdn));

            for (EngagementNudge nudge : profileNudges) {
                if (nudge.screen.equalsIgnoreCase(screen.getValue())) {
                    filteredNudges.add(nudge);
                }
            }
        }

        return filteredNudges;
    }

    /**
     * Works like getNudges, but over the spin buckets.
     */
    public ArrayList<EngagementSpin> getSpins(final String msisdn, final Screen screen) {
        ArrayList<EngagementSpin> filteredSpins = new ArrayList<>();

        if (mapMsisdnSpins.containsKey(Environment.removeCodeFromMsisdn(msisdn))) {
            ArrayList<EngagementSpin> profileSpins = mapMsisdnSpins.get(Environment.removeCodeFromMsisdn(msisdn));

            for (EngagementSpin spin : profileSpins) {
                if (spin.screen.equalsIgnoreCase(screen.getValue())) {
                    filteredSpins.add(spin);
                }
            }
        }

        return filteredSpins;
    }

    /**
     * Works like getNudges, but over the popup buckets, so a popup dropped by removePopup no
     * longer appears here.
     */
    public ArrayList<EngagementPopup> getPopups(final String msisdn, final Screen screen) {
        ArrayList<EngagementPopup> filteredPopups = new ArrayList<>();

        if (mapMsisdnPopups.containsKey(Environment.removeCodeFromMsisdn(msisdn))) {
            ArrayList<EngagementPopup> profilePopups = mapMsisdnPopups.get(Environment.removeCodeFromMsisdn(msisdn));

            for (EngagementPopup popup : profilePopups) {
                if (popup.screen.equalsIgnoreCase(screen.getValue())) {
                    filteredPopups.add(popup);
                }
            }
        }

        return filteredPopups;
    }

    /**
     * Does nothing when the number has no bucket. Otherwise List.remove drops only the first
     * element equal to popup, and it does nothing if none is found.
     */
    public void removePopup(final String msisdn, final EngagementPopup popup) {
        if (!mapMsisdnPopups.containsKey(Environment.removeCodeFromMsisdn(msisdn)))
            return;

        mapMsisdnPopups.get(Environment.removeCodeFromMsisdn(msisdn)).remove(popup);
    }

    public void removeSpin(final String msisdn, final EngagementSpin spin) {
        if (!mapMsisdnSpins.containsKey(Environment.removeCodeFromMsisdn(msisdn)))
            return;

        mapMsisdnSpins.get(Environment.removeCodeFromMsisdn(msisdn)).remove(spin);
    }

    /**
     * The value is the string that item screen fields are compared against, ignoring case.
     */
    public enum Screen {
        HOMEPAGE("homepage"),
        PLAN_COMPARISON("plan comparison"),
        RENEWAL_UPGRADE_RECEIPT("renewal receipt"),
        RECHARGE("recharge3"),
        SHEET_RECHARGE_AMOUNTS("recharge4"),
        PAYMENT("payment"),
        RECHARGE_RECEIPT("recharge receipt"),
        PAYMENT_RECEIPT("payment receipt");

        private final String value;

        Screen(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The value is the string that item triggers are compared against by isPageLoad and
     * isExitIntent.
     */
    public enum Trigger {
        PAGE_LOAD("page load"),
        EXIT_INTENT("exit intent");

        private final String value;

        Trigger(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
