/*
 * Carries the progress numbers of a quest campaign (days left, quests remaining and completed, and
 * GB earned, waiting and per milestone), read once by the static createObject and exposed through
 * getters only.
 */
package com.selnenia.vivabahrain.data;

import org.json.JSONException;
import org.json.JSONObject;

public class StcQuestCampaignInfo extends StcObject {

    // region variables

    private int daysLeft;
    /**
     * The GB amounts are doubles so fractional amounts are kept, while days and quest counts are
     * ints.
     */
    private double gbEarned;
    private double gbWaiting;
    private double gbPerMilestone;
    private int questsRemaining;
    private int questsCompleted;

    // endregion

    // region methods

    public static StcQuestCampaignInfo createObject(JSONObject jsonObject) throws JSONException {
        // All six values are top-level keys of the given object, read through StcObject's
        // readInteger and readDouble. With no setters, an instance keeps the values it was parsed
        // with.
        StcQuestCampaignInfo stcObject = new StcQuestCampaignInfo();
        stcObject.daysLeft = readInteger(jsonObject,"days_left",false);
        stcObject.gbEarned = readDouble(jsonObject,"gb_earned",false);
        stcObject.gbWaiting = readDouble(jsonObject,"gb_waiting",false);
        stcObject.gbPerMilestone =  readDouble(jsonObject,"gb_per_milestone",false);
        stcObject.questsRemaining = readInteger(jsonObject,"quests_remaining",false);
        stcObject.questsCompleted = readInteger(jsonObject,"quests_completed",false);
        return stcObject;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public double getGbEarned() {
        return gbEarned;
    }

    public double getGbWaiting() {
        return gbWaiting;
    }

    public double getGbPerMilestone() {
        return gbPerMilestone;
    }

    public int getQuestsCompleted() {
        return questsCompleted;
    }

    public int getQuestsRemaining() {
        return questsRemaining;
    }

    // endregion

}
