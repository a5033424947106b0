/*
 * Holds the content of one engagement popup: titles, subtitles, up to two actions, its appearance
 * rule, and the screen and trigger that select it. It is built from JSON and written back with the
 * same keys, so the output of toJSONObject can be passed to the JSON constructor again. Screen and
 * trigger are read as required and lowercased, and channel is lowercased with "" as its default.
 * The profile number falls back to the current profile's username from the DataAccess singleton,
 * so constructing from JSON needs a current profile.
 */
package com.selnenia.vivabahrain.feature.engagementfw.model;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONException;
import org.json.JSONObject;

public class EngagementPopup extends StcObject {
    /**
     * Every field starts as null, so an instance made with the no-argument constructor has no
     * screen or trigger.
     */
    protected String msisdn = null;
    protected String title = null;
    protected String image = null;
    protected String icon = null;
    protected String firstSubTitle = null;
    protected String secondSubTitle = null;
    protected String thirdSubTitle = null;
    protected String channel = null;
    protected String firstActionTitle = null;
    protected String firstActionUrl = null;
    protected String firstActionAppUrl = null;
    protected String firstActionPartCode = null;
    protected String secondActionTitle = null;
    protected String secondActionUrl = null;
    protected String secondActionPartCode = null;
    protected String secondActionAppUrl = null;
    protected String appearance = null;
    protected String elementId = null;
    protected String screen = null;
    protected String trigger = null;

    public EngagementPopup() {
        super();
    }

    /**
     * The string keys here are the same ones that toJSONObject writes, so a change to a key must
     * be made in both places.
     */
    public EngagementPopup(JSONObject obj) throws JSONException {
        title = readString(obj, "title", false);
        image = readString(obj, "image", false);
        icon = readString(obj, "icon", false);
        firstSubTitle = readString(obj, "first_subtitle", false);
        secondSubTitle = readString(obj, "second_subtitle", false);
        thirdSubTitle = readString(obj, "third_subtitle", false);
        firstActionTitle = readString(obj, "first_action_title", false);
        firstActionUrl = readString(obj, "first_action_url", false);
        firstActionAppUrl = readString(obj, "first_action_app_url", false);
        firstActionPartCode = readString(obj, "first_action_partcode", false);
        secondActionTitle = readString(obj, "second_action_title", false);
        secondActionUrl = readString(obj, "second_action_url", false);
        secondActionAppUrl = readString(obj, "second_action_app_url", false);
        secondActionPartCode = readString(obj, "second_action_partcode", false);
        appearance = readString(obj, "appearance", false);
        elementId = readString(obj, "element_id", false);
        channel = readString(obj, "channel", "", false).toLowerCase();
        screen = readString(obj, "screen", true).toLowerCase();
        trigger = readString(obj, "trigger", true).toLowerCase();
        // Java evaluates the default argument even when "msisdn" is present, so
        // DataAccess.getInstance().getCurrentProfile() is called on every parse.
        msisdn = readString(obj, "msisdn", DataAccess.getInstance().getCurrentProfile().getUsername(), false);
    }

    /**
     * With org.json, put with a null value removes that key, so fields that are null are left out
     * of the output. Because msisdn has already been filled, parsing the output again does not
     * fall back to the profile username.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("title", title);
        obj.put("image", image);
        obj.put("icon", icon);
        obj.put("first_subtitle", firstSubTitle);
        obj.put("second_subtitle", secondSubTitle);
        obj.put("third_subtitle", thirdSubTitle);
        obj.put("first_action_title", firstActionTitle);
        obj.put("first_action_url", firstActionUrl);
        obj.put("first_action_app_url", firstActionAppUrl);
        obj.put("first_action_partcode", firstActionPartCode);
        obj.put("second_action_title", secondActionTitle);
        obj.put("second_action_url", secondActionUrl);
        obj.put("second_action_app_url", secondActionAppUrl);
        obj.put("second_action_partcode", secondActionPartCode);
        obj.put("appearance", appearance);
        obj.put("element_id", elementId);
        obj.put("channel", channel);
        obj.put("screen", screen);
        obj.put("trigger", trigger);
        obj.put("msisdn", msisdn);

        return obj;
    }

    /**
     * Compares against Trigger.PAGE_LOAD ignoring case. A stored "PAGE LOAD" has already been
     * lowercased by the constructor, but it would match either way.
     */
    public boolean isPageLoad() {
        return trigger.equalsIgnoreCase(EngagementData.Trigger.PAGE_LOAD.getValue());
    }

    public boolean isExitIntent() {
        return trigger.equalsIgnoreCase(EngagementData.Trigger.EXIT_INTENT.getValue());
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getIcon() {
        return icon;
    }

    public String getFirstSubTitle() {
        return firstSubTitle;
    }

    /**
     * A null, empty or whitespace-only value counts as absent, so "  " gives false. The second and
     * third subtitle checks use the same rule.
     */
    public boolean hasFirstSubTitle() {
        return firstSubTitle != null && !firstSubTitle.trim().isEmpty();
    }

    public String getSecondSubTitle() {
        return secondSubTitle;
    }

    public boolean hasSecondSubTitle() {
        return secondSubTitle != null && !secondSubTitle.trim().isEmpty();
    }

    public String getThirdSubTitle() {
        return thirdSubTitle;
    }

    public boolean hasThirdSubTitle() {
        return thirdSubTitle != null && !thirdSubTitle.trim().isEmpty();
    }

    public String getChannel() {
        return channel;
    }

    public String getFirstActionTitle() {
        return firstActionTitle;
    }

    public String getFirstActionUrl() {
        return firstActionUrl;
    }

    public String getFirstActionAppUrl() {
        return firstActionAppUrl;
    }

    public String getFirstActionPartCode() {
        return firstActionPartCode;
    }

    public String getSecondActionTitle() {
        return secondActionTitle;
    }

    public String getSecondActionUrl() {
        return secondActionUrl;
    }

    public String getSecondActionPartCode() {
        return secondActionPartCode;
    }

    public String getSecondActionAppUrl() {
        return secondActionAppUrl;
    }

    public String getAppearance() {
        return appearance;
    }

    /**
     * Only "always", in any case, is true, and null or any other value is false.
     * getCashedScreenExitPopup in ControllerDigitalEngagement drops an exit popup from the cache
     * when this returns false, so it is shown once.
     */
    public boolean isAppearAlways() {
        return appearance != null && appearance.equalsIgnoreCase("always");
    }

    public String getElementId() {
        return elementId;
    }

    public String getScreen() {
        return screen;
    }
    public String getTrigger() {
        return trigger;
    }
}
