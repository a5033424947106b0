/*
 * Stores and reads typed app settings in SharedPreferences, keyed by the lowercased name of a
 * PreferenceType constant. setPreference and getPreference each branch on the key to pick int,
 * long or String storage, and each call is synchronized on the provider. Every write is committed
 * at once. A read returns the boxed stored value, or a per-key default when nothing is stored.
 * Notification settings skip the enum and use caller-supplied string keys.
 */
package com.selnenia.vivabahrain.data.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnenia.vivabahrain.data.Environment;

public class PreferencesProvider {

    /**
     * Each constant's lowercased name is its storage key, so renaming a constant orphans the value
     * already saved under the old name.
     */
    public enum PreferenceType {
        LANGUAGE, USERNAME, PASSWORD, TERMSACCEPTED, VIVAPROFILE, FCMLASTPUSHTIME, FCMTOKEN, PUSH, TIPS, COOKIETIME,
        ONBOARDING_ROAMING, ROAMINGMODE, ONBOARDINGAPP, FORCERELOADDRAWERMENU, ONBOARDINGADDON,
        DEVICEUUID, TRUSTEDKEY, TRUSTEDDEVICEID, ISDEVICETRUSTED,
        FBDEFFEREDAPPLINK, SECURITYPROMPTS, GHO, NOTTRUSTEDDEVICEPROMPT, PUSHSETTINGS_COUNTDOWN, PUSHSETTINGS_POPUP, TOKEN,
        KYC_SIM_ORDER, KYC2_SIM_ORDER, KYC3_DEVICE_ORDER,
        MY_BILL_NUDGE_LAST_SEEN_MS,
        MERCHANTS_VIEW_TYPE,
        OVERLAY_NUDGE_LAST_SEEN_MS,
        GUEST_NTO_NUMBER,
        LOCATION_REQUESTED_REWARDS
    }

    /**
     * Null only if the injected constructor received null. In that case getters return their
     * defaults and setters do nothing.
     */
    private SharedPreferences pref = null;


    public PreferencesProvider() {

        // Opens the private "VIVABHPrefs" file through the context that Environment supplies.
        // Every provider built this way shares that same store.
        pref = Environment.getCurrentContext().getSharedPreferences("VIVABHPrefs", Context.MODE_PRIVATE);

    }

    /**
     * Takes a ready SharedPreferences, which lets a test or another file back the provider.
     */
    public PreferencesProvider(SharedPreferences preferences)
    {
        pref = preferences;

    }

    /**
     * The key is used exactly as given, with no lowercasing, and is stored as an int in the same
     * file as the enum keys.
     */
    public void setNotificationPreference(String pref, int val) {
        setInt(pref, val);
    }

    public int getNotificationPreference(String key) {
        // Defaults to 1, so a notification setting that was never set reads as 1.
        return getInt(key, 1);
    }

    /**
     * value must be the boxed type that this key's branch casts to: String, Long or Integer. Any
     * other type throws ClassCastException. A null Long or Integer throws when it is unboxed for
     * storage. A key with no branch here leaves storage unchanged. Example: (FCMLASTPUSHTIME, 5L)
     * stores long 5 under "fcmlastpushtime".
     */
    public void setPreference(PreferenceType key, Object value) {
        synchronized (this) {
            // A key's storage type here must match its read type in getPreference. Reading a key
            // with a different typed getter than the one used to store it throws
            // ClassCastException.
            if (key == PreferenceType.VIVAPROFILE) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.FCMTOKEN) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.FCMLASTPUSHTIME) setLong(key.toString().toLowerCase(), (Long) value);
            else if (key == PreferenceType.TERMSACCEPTED) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.ONBOARDING_ROAMING) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.ROAMINGMODE) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.ONBOARDINGAPP) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.ONBOARDINGADDON) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.FORCERELOADDRAWERMENU) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.PUSHSETTINGS_COUNTDOWN) setLong(key.toString().toLowerCase(), (Long) value);
            else if (key == PreferenceType.PUSHSETTINGS_POPUP) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.DEVICEUUID) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.TRUSTEDKEY) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.TRUSTEDDEVICEID) setLong(key.toString().toLowerCase(), (Long) value);
            else if (key == PreferenceType.ISDEVICETRUSTED) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.SECURITYPROMPTS) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.GHO) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.NOTTRUSTEDDEVICEPROMPT) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.FBDEFFEREDAPPLINK) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.TOKEN) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.KYC_SIM_ORDER) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.KYC2_SIM_ORDER) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.KYC3_DEVICE_ORDER) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.MY_BILL_NUDGE_LAST_SEEN_MS) setLong(key.toString().toLowerCase(), (Long) value);
            else if (key == PreferenceType.MERCHANTS_VIEW_TYPE) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.OVERLAY_NUDGE_LAST_SEEN_MS) setLong(key.toString().toLowerCase(), (Long) value);
            else if (key == PreferenceType.GUEST_NTO_NUMBER) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.LOCATION_REQUESTED_REWARDS) setInt(key.toString().toLowerCase(), (Integer) value);
            else if (key == PreferenceType.PUSH) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.TIPS) setString(key.toString().toLowerCase(), (String) value);
            else if (key == PreferenceType.COOKIETIME) setLong(key.toString().toLowerCase(), (Long) value);
        }
    }

    /**
     * Returns an Integer, a Long or a String as Object, and callers cast to the type of that key's
     * branch. Defaults differ by key: ROAMINGMODE falls back to 1, TRUSTEDDEVICEID to -1, other
     * numeric keys to 0 and String keys to null. Example: a fresh install reads ROAMINGMODE as
     * Integer 1.
     */
    public Object getPreference(PreferenceType key) {
        synchronized (this) {

            if (key == PreferenceType.VIVAPROFILE) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.FCMTOKEN) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.FCMLASTPUSHTIME) return getLong(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.TERMSACCEPTED) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.ONBOARDING_ROAMING) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.ROAMINGMODE) return getInt(key.toString().toLowerCase(), 1);
            else if (key == PreferenceType.ONBOARDINGAPP) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.ONBOARDINGADDON) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.FORCERELOADDRAWERMENU) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.PUSHSETTINGS_COUNTDOWN) return getLong(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.PUSHSETTINGS_POPUP) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.DEVICEUUID) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.TRUSTEDKEY) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.TRUSTEDDEVICEID) return getLong(key.toString().toLowerCase(), -1);
            else if (key == PreferenceType.ISDEVICETRUSTED) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.FBDEFFEREDAPPLINK) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.SECURITYPROMPTS) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.GHO) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.NOTTRUSTEDDEVICEPROMPT) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.TOKEN) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.KYC_SIM_ORDER) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.KYC2_SIM_ORDER) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.KYC3_DEVICE_ORDER) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.MY_BILL_NUDGE_LAST_SEEN_MS) return getLong(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.MERCHANTS_VIEW_TYPE) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.OVERLAY_NUDGE_LAST_SEEN_MS) return getLong(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.GUEST_NTO_NUMBER) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.LOCATION_REQUESTED_REWARDS) return getInt(key.toString().toLowerCase(), 0);
            else if (key == PreferenceType.LANGUAGE) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.USERNAME) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.PASSWORD) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.PUSH) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.TIPS) return getString(key.toString().toLowerCase());
            else if (key == PreferenceType.COOKIETIME) return getLong(key.toString().toLowerCase(), 0);

            // Every PreferenceType constant has a branch above, so this line is reached only when
            // key is null.
            return null;
        }
    }

    /**
     * Boxes the primitive so getPreference can return it as Object. The default is returned when
     * the key is absent or there is no store.
     */
    private Long getLong(String key, long defaultvalue) {
        if (pref != null)
            return pref.getLong(key, defaultvalue);
        else
            return defaultvalue;
    }

    private void setLong(String key, Long value) {
        if (pref != null) {
            // commit writes to disk on the calling thread before it returns, so a later read sees
            // the value even if the process stops right after.
            pref.edit().putLong(key, value).commit();
        }
    }


    /**
     * Same shape as getLong, with an int default that each getPreference branch supplies.
     */
    private Integer getInt(String key, int defaultvalue) {
        if (pref != null)
            return pref.getInt(key, defaultvalue);
        else
            return defaultvalue;
    }

    /**
     * Takes Integer, so a null reaching this point throws while unboxing for putInt.
     */
    private void setInt(String key, Integer value) {
        if (pref != null) {
            pref.edit().putInt(key, value).commit();
        }
    }

    /**
     * Absent keys give null, so callers must handle null for String settings that were never set.
     */
    private String getString(String key) {
        if (pref != null)
            return pref.getString(key, null);
        else
            return null;
    }

    /**
     * A null value is accepted here, and getPreference then returns null for that key.
     */
    private void setString(String key, String value) {
        if (pref != null) {
            pref.edit().putString(key, value).commit();
        }
    }
}
