/*
 * Holds an action id fixed at construction, plus a user-info string map and a text that stay null
 * until their setters are called.
 */
package com.daldario.cloud.integration.bot.models;

import java.util.Map;

@Deprecated
public class NRAction {

    /**
     * actionId has no setter, so it keeps the value given here.
     */
    public NRAction(String actionId) {
        this.actionId = actionId;
    }


    private String actionId;
    private Map<String, String> userInfo;
    private String text;

    public String getActionId() {
        return actionId;
    }


    public void setUserInfo(Map<String, String> userInfo) {
        this.userInfo = userInfo;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
