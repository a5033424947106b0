/*
 * Records one user's answers to two prompts, saving credentials and enabling biometrics, as STATE
 * values, and converts them to and from JSON shaped like
 * {"user1":{"savecredentials":true,"enablebiometrics":false}}. A flag key is read or written only
 * as a boolean. YES and NO map to true and false, and every other state leaves the key out.
 * Reading JSON therefore never produces NOTAPPLICABLE or NEEDSSETUP; those states exist only in
 * memory.
 */
package com.selnenia.vivabahrain.data;

import org.json.JSONObject;

public class SecurityPrompts {
    public static enum STATE {
        UNDEFINED, YES, NO, NOTAPPLICABLE, NEEDSSETUP;
    }
    private String username;

    /**
     * Both prompts start UNDEFINED, which means the question has no recorded answer.
     */
    private STATE saveCredentials = STATE.UNDEFINED;
    private STATE enableBiometrics = STATE.UNDEFINED;

    public SecurityPrompts(String username) {
        this.username = username;
    }

    /**
     * Throws if jsonStr is not valid JSON or has no object under username. A missing or JSON-null
     * flag keeps the UNDEFINED default.
     */
    public static SecurityPrompts createSecurityPrompts(String jsonStr, String username) throws Exception {
        SecurityPrompts sp = new SecurityPrompts(username);
        JSONObject jsonObject = new JSONObject(jsonStr);
        jsonObject = jsonObject.getJSONObject(username);
        if (jsonObject.has("savecredentials") && !jsonObject.isNull("savecredentials")) {
            if (jsonObject.getBoolean("savecredentials")) {
                sp.saveCredentials = STATE.YES;
            } else {
                sp.saveCredentials = STATE.NO;
            }
        }

        if (jsonObject.has("enablebiometrics") && !jsonObject.isNull("enablebiometrics")) {
            if (jsonObject.getBoolean("enablebiometrics")) {
                sp.enableBiometrics = STATE.YES;
            } else {
                sp.enableBiometrics = STATE.NO;
            }
        }
        return sp;
    }

    public static STATE getBiometricState(String jsonStr) throws Exception {
        JSONObject jsonObject = new JSONObject(jsonStr);
        // Uses the first key that names() returns instead of a known username, so it fits JSON
        // holding a single user. For an empty object names() returns null, and this line throws.
        String ukey = jsonObject.names().getString(0);
        jsonObject = jsonObject.getJSONObject(ukey);
        if (jsonObject.has("enablebiometrics") && !jsonObject.isNull("enablebiometrics")) {
            if (jsonObject.getBoolean("enablebiometrics")) {
                return STATE.YES;
            } else {
                return STATE.NO;
            }
        }
        return STATE.UNDEFINED;
    }

    public JSONObject toJSONObject() throws Exception {
        JSONObject jsonObject = new JSONObject();
        JSONObject details = new JSONObject();
        // UNDEFINED, NOTAPPLICABLE and NEEDSSETUP add no key here, so reading the result back
        // gives UNDEFINED.
        if (saveCredentials == STATE.YES) {
            details.put("savecredentials", true);
        } else if (saveCredentials == STATE.NO) {
            details.put("savecredentials", false);
        }

        if (enableBiometrics == STATE.YES) {
            details.put("enablebiometrics", true);
        } else if (enableBiometrics == STATE.NO) {
            details.put("enablebiometrics", false);
        }
        // Example: username "user1" with saveCredentials YES and enableBiometrics UNDEFINED
        // produces {"user1":{"savecredentials":true}}.
        jsonObject.put(username, details);
        return jsonObject;
    }

    public STATE isSaveCredentials() {
        return saveCredentials;
    }

    public void setSaveCredentials(STATE saveCredentials) {
        this.saveCredentials = saveCredentials;
    }

    public STATE isEnableBiometrics() {
        return enableBiometrics;
    }

    public void setEnableBiometrics(STATE enableBiometrics) {
        this.enableBiometrics = enableBiometrics;
    }
}
