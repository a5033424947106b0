/*
 * Builds an account-summary add-on entry from a JSON object. Four string fields are copied through
 * StcObject.readString and exposed through getters only. With no setters, fromJSONObject is the
 * only place these fields get filled.
 */
package com.selnenia.vivabahrain.feature.addons.revamp.model;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class AccountSummaryAddon {




    private String title;

    private String backgroundImage;
    private String nativeLink;
    private String description;

    public static AccountSummaryAddon fromJSONObject(JSONObject jsonObject) throws Exception {
        AccountSummaryAddon accountSummaryAddon = new AccountSummaryAddon();

        accountSummaryAddon.title = StcObject.readString(jsonObject, "title", false);
        accountSummaryAddon.backgroundImage = StcObject.readString(jsonObject, "background_image", false);
        accountSummaryAddon.description = StcObject.readString(jsonObject, "description", false);
        // The native link is read from the addon_category key, not from a link or url key.
        accountSummaryAddon.nativeLink = StcObject.readString(jsonObject, "addon_category", false);

        return accountSummaryAddon;
    }

    public String getTitle() {
        return title;
    }

    public String getNativeLink() {
        return nativeLink;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getDescription() {
        return description;
    }
}
