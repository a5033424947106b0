/*
 * Models one support ticket, built from a JSON object by createObject or rebuilt from a Parcel
 * through CREATOR. The Parcel constructor and writeToParcel move the same fourteen strings in the
 * same order, so they must change together. The date getters cut the time part off the stored
 * text. The boolean helpers classify the ticket from its status, tier1, tier2 and return flag.
 */
package com.selnenia.vivabahrain.feature.helpcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

/**
 * {"CreationDate":"2015-09-13 20:03:49.0","TroubleTicketID":"94903","Status":"Acknowledged","LastUpdated":"2015-10-13*20:03:49.0","ClosedDate":null,
 * "ExpectedCloseDate":null,"Tier1":"CoreHealth","Tier2":"Network Health - Cell","Tier3":"Performance degraded"}
 **/
public class SupportTicket implements Parcelable {

    /**
     * Every field starts as null and is set only by createObject or the Parcel constructor; the
     * class has no setters, so a built ticket keeps its values.
     */
    private String creationDate = null;
    private String troubleTicketID = null;
    private String Status = null;
    private String lastUpdated = null;

    private String closedDate = null;
    private String expectedCloseDate = null;

    private String tier1 = null;
    private String tier2 = null;
    private String tier3 = null;

    //Properties returned for termination tickets
    private String queueName = null;
    private String stcResponseValue = null;
    private String stcReturnFlag = null;
    //til here.

    private String msisdn = null;
    private String subscriberServicePlan = null;

    public SupportTicket() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; if a field is added,
     * removed or moved in one method but not the other, every later field is read into the wrong
     * slot.
     */
    public SupportTicket(Parcel in) {
        creationDate  = in.readString();
        troubleTicketID  = in.readString();
        Status  = in.readString();
        lastUpdated  = in.readString();
        closedDate  = in.readString();
        expectedCloseDate  = in.readString();
        tier1  = in.readString();
        tier2  = in.readString();
        tier3  = in.readString();
        queueName = in.readString();
        stcResponseValue = in.readString();
        stcReturnFlag = in.readString();
        msisdn = in.readString();
        subscriberServicePlan = in.readString();
    }

    /**
     * Builds a ticket from jsonObject, one key per field, with the keys spelled as in the sample
     * above the class; any exception from the StcObject reads propagates to the caller.
     */
    public static SupportTicket createObject(JSONObject jsonObject) throws Exception {
        SupportTicket t = new SupportTicket();

        t.creationDate = StcObject.readString(jsonObject, "CreationDate", false);
        t.troubleTicketID = StcObject.readString(jsonObject, "TroubleTicketID", false);
        t.Status = StcObject.readString(jsonObject, "Status", false);
        t.lastUpdated = StcObject.readString(jsonObject, "LastUpdated", false);

        t.closedDate = StcObject.readString(jsonObject, "ClosedDate", false);
        t.expectedCloseDate = StcObject.readString(jsonObject, "ExpectedCloseDate", false);

        t.tier1 = StcObject.readString(jsonObject, "Tier1", false);
        t.tier2 = StcObject.readString(jsonObject, "Tier2", false);
        t.tier3 = StcObject.readString(jsonObject, "Tier3", false);

        t.queueName = StcObject.readString(jsonObject, "QueueName", false);
        t.stcResponseValue = StcObject.readString(jsonObject, "STCResponseValue", false);
        // From here on the reads use the four-argument overload, passing null for STCReturnFlag
        // and MSISDN and an empty string for SubscriberServicePlan as the extra argument.
        t.stcReturnFlag = StcObject.readString(jsonObject, "STCReturnFlag", null, false);

        t.msisdn = StcObject.readString(jsonObject, "MSISDN", null, false);
        t.subscriberServicePlan = StcObject.readString(jsonObject, "SubscriberServicePlan", "", false);

        return t;
    }

    /**
     * Expects a value containing a space and returns the text before the last one, so 2015-09-13
     * 20:03:49.0 becomes 2015-09-13; a null value is returned as null.
     */
    public String getCreationDate() {
        if (creationDate == null) {
            return creationDate;
        }
        return creationDate.substring(0, creationDate.lastIndexOf(" "));
    }

    public String getTroubleTicketID() {
        return troubleTicketID;
    }

    public String getStatus() {
        return Status;
    }

    /**
     * Needs a non-null status; true only when it reads closed in any letter case.
     */
    public boolean isCancelled() {
        return getStatus().equalsIgnoreCase("closed");
    }

    /**
     * A closed status counts here too, so every ticket for which isCancelled is true is also
     * completed.
     */
    public boolean isCompleted() {
        return getStatus().equalsIgnoreCase("completed") || getStatus().equalsIgnoreCase("closed");
    }

    /**
     * Trims the time part the same way as getCreationDate and needs a space in the value as well.
     */
    public String getLastUpdated() {
        if (lastUpdated == null) {
            return lastUpdated;
        }
        return lastUpdated.substring(0, lastUpdated.lastIndexOf(" "));
    }

    public String getClosedDate() {
        if (closedDate == null) {
            return closedDate;
        }

        return closedDate.substring(0, closedDate.lastIndexOf(" "));
    }

    /**
     * Unlike the other dates, this one is returned exactly as stored, with its time part.
     */
    public String getExpectedCloseDate() {
        return expectedCloseDate;
    }

    public String getTier1() {
        return tier1;
    }

    public String getTier2() {
        return tier2;
    }

    public String getTier3() {
        return tier3;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getStcResponseValue() {
        return stcResponseValue;
    }

    /**
     * True when tier1 is termination in any case and tier2 is not migration; a null tier2 still
     * counts, so Termination with no tier2 gives true. This and isMigrationTicket are never both
     * true.
     */
    public boolean isTerminationTicket() {
        if (tier1 != null && tier1.equalsIgnoreCase("termination")) {
            if (tier2 != null && tier2.equalsIgnoreCase("migration")) {
                return false;
            }
            return true;
        }
        return false;
    }

    //tier1 Termination, tier2 Migration
    public boolean isMigrationTicket() {
        if ((tier1 != null && tier1.equalsIgnoreCase("termination"))) {
            if(tier2 != null && tier2.equalsIgnoreCase("migration")) {
                return true;
            }
        }
        return false;
    }

    //STCReturnFlag "n"
    public boolean isTerminationReturn() {
        // A null flag gives false.
        return stcReturnFlag != null && stcReturnFlag.equalsIgnoreCase("n");
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getSubscriberServicePlan() {
        return subscriberServicePlan;
    }

    /**
     * Lets Android rebuild tickets from a Parcel: createFromParcel delegates to the Parcel
     * constructor, and newArray returns an array of nulls.
     */
    public static final Creator<SupportTicket> CREATOR = new Creator<SupportTicket>() {
        @Override
        public SupportTicket createFromParcel(Parcel in) {
            return new SupportTicket(in);
        }

        @Override
        public SupportTicket[] newArray(int size) {
            return new SupportTicket[size];
        }
    };

    public static Parcelable.Creator<SupportTicket> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fourteen fields in the order the Parcel constructor reads them; writeString
     * accepts null, so unset fields come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(creationDate);
        dest.writeString(troubleTicketID);
        dest.writeString(Status);
        dest.writeString(lastUpdated);

        dest.writeString(closedDate);
        dest.writeString(expectedCloseDate);

        dest.writeString(tier1);
        dest.writeString(tier2);
        dest.writeString(tier3);

        dest.writeString(queueName);
        dest.writeString(stcResponseValue);
        dest.writeString(stcReturnFlag);

        dest.writeString(msisdn);
        dest.writeString(subscriberServicePlan);
    }
}
