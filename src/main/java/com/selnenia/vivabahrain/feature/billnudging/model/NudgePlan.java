/*
 * Holds one plan offer read from a JSON object, with a title, two part codes, a list of features
 * and a list of benefit strings, and carries it between Android components as a Parcelable.
 * fromJSONObject builds the instance and delegates each feature entry to
 * NudgePlanFeature.fromJSONObject. The Parcel constructor and writeToParcel must process the
 * fields in the same order for a round trip to restore the object.
 */
package com.selnenia.vivabahrain.feature.billnudging.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NudgePlan extends StcParcelable {
    private String planTitle;
    private String planPartCode;
    private String contractPartCode;
    /**
     * Filled only from the optional "btl_benefits" array; it stays empty when that key is absent,
     * null or not an array.
     */
    public ArrayList<String> btlBenefits = new ArrayList<>();
    public BigDecimal planMonthly = null;

    private final ArrayList<NudgePlanFeature> features = new ArrayList<>();

    public NudgePlan() {
    }

    /**
     * Reads in the exact order writeToParcel writes: features, title, plan part code, contract
     * part code, benefits.
     */
    public NudgePlan(Parcel _data) {
        _data.readTypedList(features, NudgePlanFeature.CREATOR);
        planTitle = _data.readString();
        planPartCode = _data.readString();
        contractPartCode = _data.readString();
        _data.readStringList(btlBenefits);
    }

    /**
     * accountType names the JSON key whose array holds this plan's features, so one plan object
     * can hold different feature lists per account type; getJSONArray throws if that key is
     * missing.
     */
    public static NudgePlan fromJSONObject(String accountType, JSONObject plan) throws Exception {
        NudgePlan result = new NudgePlan();

        // parsing json
        {
            result.planTitle = StcObject.readString(plan, "plan_title", false);
            result.planPartCode = StcObject.readString(plan, "plan_partcode", false);
            result.contractPartCode = StcObject.readString(plan, "contract_partcode", false);

            JSONArray features = plan.getJSONArray(accountType);

            for (int j = 0; j < features.length(); j++) {
                JSONObject feature = features.getJSONObject(j);
                // A feature that fails to parse is dropped and parsing goes on with the next one,
                // except when Environment.STAGING is set, where the exception is rethrown and the
                // whole plan fails.
                try {
                    NudgePlanFeature nudgePlanFeature = NudgePlanFeature.fromJSONObject(feature);
                    result.features.add(nudgePlanFeature);
                } catch (Exception ex) {
                    if (Environment.STAGING) {
                        throw ex;
                    }
                }
            }

            if (plan.has("btl_benefits")) {
                if (plan.isNull("btl_benefits")) {
                } else {
                    // optJSONArray returns null for a non-array value, so a string or object under
                    // this key is ignored rather than failing the parse.
                    JSONArray srray = plan.optJSONArray("btl_benefits");
                    if (srray != null) {
                        for (int j = 0; j < srray.length(); j++) {
                            result.btlBenefits.add(srray.getString(j));
                        }
                    }
                }
            }
        }

        return result;
    }

    public ArrayList<NudgePlanFeature> getFeatures() {
        return this.features;
    }

    public ArrayList<String> getBtlBenefits() {
        return this.btlBenefits;
    }

    public String getPlanTitle() {
        return this.planTitle;
    }

    public String getPlanPartCode() {
        return this.planPartCode;
    }

    public String getContractPartCode() {
        return this.contractPartCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor.
        dest.writeTypedList(features);
        dest.writeString(planTitle);
        dest.writeString(planPartCode);
        dest.writeString(contractPartCode);
        dest.writeStringList(this.btlBenefits);
    }

    public static final Parcelable.Creator<NudgePlan> CREATOR = new Parcelable.Creator<NudgePlan>() {

        public NudgePlan createFromParcel(Parcel _data) {
            return new NudgePlan(_data);
        }

        public NudgePlan[] newArray(int size) {
            return new NudgePlan[size];
        }
    };
}
