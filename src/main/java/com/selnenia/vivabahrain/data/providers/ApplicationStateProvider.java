/*
 * Tracks activity lifecycle states so the app can tell whether it is in the foreground, in the
 * background or not running, and can find a running activity. Activities report changes through
 * updateActivity; only ActionBarActivityBase and ActionBarMapViewActivityBase subclasses are
 * recorded, and ActivitySplash is excluded. Entries are keyed by the activity's UID plus its class
 * name, and every query scans the map. topActivity follows the last activity reported ACTIVE.
 */
package com.selnenia.vivabahrain.data.providers;

import android.app.Activity;

import com.selnenia.vivabahrain.ActivitySplash;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.ActionBarMapViewActivityBase;

import java.util.HashMap;
import java.util.Map;

public class ApplicationStateProvider {
    public enum APPSTATE {FOREGROUND, BACKGROUND, NOTRUNNING}

    public enum ACTIVITYSTATE {ACTIVE, PAUSED, DESTROYED}

    private HashMap<String, ActivityInfo> activityStates;
    private Activity topActivity = null;

    public ApplicationStateProvider() {
        activityStates = new HashMap<>();
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public void updateActivity(Activity act, ACTIVITYSTATE state) {
        if (!(act instanceof ActionBarActivityBase) && !(act instanceof ActionBarMapViewActivityBase)) {
            return;
        }

        if (act instanceof ActivitySplash) {
            return;
        }

        // The UID in the key keeps two instances of the same class apart.
        StringBuffer key = new StringBuffer();
        if (act instanceof ActionBarActivityBase) {
            key.append(((ActionBarActivityBase) act).getUID());
        } else {
            key.append(((ActionBarMapViewActivityBase) act).getUID());
        }
        key.append(act.getClass().getName());
        ActivityInfo info;

        // The old record is always removed here and is put back below unless the activity was
        // destroyed after a pause.
        if (activityStates.containsKey(key.toString())) {
            info = activityStates.get(key.toString());
            activityStates.remove(key.toString());
        } else {
            info = null;
        }

        // Any non-destroyed state replaces the record with a fresh one holding the new state.
        if (state != ACTIVITYSTATE.DESTROYED) {
            if (state == ACTIVITYSTATE.ACTIVE) {
                topActivity = act;
            }

            ActivityInfo newInfo = new ActivityInfo();
            newInfo.act = act;
            newInfo.state = state;
            activityStates.put(key.toString(), newInfo);
        } else if (info != null && info.state == ACTIVITYSTATE.PAUSED) {
            if (activityStates.size() == 0) {
                topActivity = null;
            }
        } else {
            // Destroyed without a prior pause restores the previous record; for a key seen for the
            // first time this stores null, which counts toward the map size but is skipped by the
            // queries.
            activityStates.put(key.toString(), info);
        }
    }

    /**
     * Empty map gives NOTRUNNING, any ACTIVE entry gives FOREGROUND, and entries that are all
     * paused or null give BACKGROUND.
     */
    public APPSTATE getAppState() {
        APPSTATE res = APPSTATE.NOTRUNNING;
        if (activityStates.size() != 0) {
            res = APPSTATE.BACKGROUND;
            for (Map.Entry<String, ActivityInfo> entry : activityStates.entrySet()) {
                ActivityInfo info = entry.getValue();
                if (info != null) {
                    if (info.state == ACTIVITYSTATE.ACTIVE) {
                        res = APPSTATE.FOREGROUND;
                        break;
                    }
                }
            }
        }
        return res;
    }

    public Activity getActiveActivity() {
        Activity res = null;
        if (activityStates.size() != 0) {
            // Returns the first ACTIVE entry in HashMap iteration order, so with several ACTIVE
            // entries the choice is unspecified.
            for (Map.Entry<String, ActivityInfo> entry : activityStates.entrySet()) {
                ActivityInfo info = entry.getValue();
                if (info != null) {
                    if (info.state == ACTIVITYSTATE.ACTIVE) {
                        return info.act;
                    }
                }
            }
        }
        return res;
    }

    public void setRefreshOnStackedActivities() {
        if (activityStates != null) {
            // Exceptions are swallowed per entry so one failing activity does not stop the others
            // from being marked.
            for (Map.Entry<String, ActivityInfo> entry : activityStates.entrySet()) {
                ActivityInfo info = entry.getValue();
                if (info != null && (info.act instanceof ActionBarActivityBase)) {
                    try {
                        ((ActionBarActivityBase) info.act).setRefreshOnResume();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    //requests refresh on stacked ActionBarActivityBase activities of the given type
    public void setRefreshOnStackedActivity(String actName) {
        if (activityStates != null) {
            for (Map.Entry<String, ActivityInfo> entry : activityStates.entrySet()) {
                ActivityInfo info = entry.getValue();
                if (info != null && (info.act instanceof ActionBarActivityBase)) {
                    try {
                        // refresh only for specified activity
                        if (info.act.getClass().getSimpleName().compareTo(actName) == 0) {
                            ((ActionBarActivityBase) info.act).setRefreshOnResume();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    //returns the activity specified (same type)
    public Activity getActivity(String actName) {
        if (activityStates != null) {
            for (Map.Entry<String, ActivityInfo> entry : activityStates.entrySet()) {
                ActivityInfo info = entry.getValue();
                try {
                    // With several instances of the same class, HashMap order decides which one is
                    // returned.
                    if (info != null && info.act.getClass().getSimpleName().compareTo(actName) == 0) {
                        return info.act;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * New records start as DESTROYED with no activity; updateActivity sets both fields.
     */
    private class ActivityInfo {
        // the activity
        private Activity act = null;
        // activity status (active, paused, destroyed)
        private ACTIVITYSTATE state = ACTIVITYSTATE.DESTROYED;
    }
}
