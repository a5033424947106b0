/*
 * Holds eight boolean flags, named for quest steps such as registration, addon, save_cc and
 * refer_friend, read from flat JSON keys by the static createObject and exposed through getters
 * only.
 */
package com.selnenia.vivabahrain.data;

import org.json.JSONObject;

public class StcQuestStatus extends StcObject {

    // region variables

    private boolean registration;
    private boolean addon;
    private boolean saveCC;
    private boolean recharge;
    private boolean pay;
    private boolean autoRecharge;
    private boolean autoPay;
    private boolean referFriend;

    // endregion

    // region methods

    public static StcQuestStatus createObject(JSONObject jsonObject) throws Exception {
        // Declares throws Exception rather than the JSONException used by the sibling parsers, so
        // callers must catch the broader type.
        StcQuestStatus stcObject = new StcQuestStatus();
        stcObject.registration = readBoolean(jsonObject,"registration",false);
        stcObject.addon = readBoolean(jsonObject,"addon",false);
        // Keys are the field names in snake_case, so saveCC reads save_cc and autoRecharge reads
        // auto_recharge; a renamed key must change here too.
        stcObject.saveCC = readBoolean(jsonObject,"save_cc",false);
        stcObject.recharge = readBoolean(jsonObject,"recharge",false);
        stcObject.pay = readBoolean(jsonObject,"pay",false);
        stcObject.autoRecharge = readBoolean(jsonObject,"auto_recharge",false);
        stcObject.autoPay = readBoolean(jsonObject,"auto_pay",false);
        stcObject.referFriend = readBoolean(jsonObject,"refer_friend",false);
        return stcObject;
    }

    public boolean getRegistration() {
        return registration;
    }

    public boolean getAddon() {
        return addon;
    }

    public boolean getSaveCC() {
        return saveCC;
    }

    public boolean getRecharge() {
        return recharge;
    }

    public boolean getPay() {
        return pay;
    }

    public boolean getAutoRecharge() {
        return autoRecharge;
    }

    public boolean getAutoPay() {
        return autoPay;
    }

    public boolean getReferFriend() {
        return referFriend;
    }

    // endregion

}
