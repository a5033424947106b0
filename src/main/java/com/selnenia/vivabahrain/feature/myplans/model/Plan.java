/*
 * Holds one subscriber line's plan details. A Plan is built from a JSON object by
 * createPlanFromJson, or rebuilt from an Android Parcel and written back out by writeToParcel. The
 * Parcel constructor and writeToParcel must handle the eleven fields in the same order, with the
 * three booleans carried as ints. Setters can change most fields, but the two family flags are set
 * only by the JSON factory and the Parcel constructor.
 */
package com.selnenia.vivabahrain.feature.myplans.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class Plan extends StcParcelable {

    private String msisdn;
    private String serviceType;
    private String servicePlanCategory;
    private String servicePlan;
    private String packageType;
    private boolean isAdminLine;
    private String lineStatus;
    private String lineStatusColor;
    private String iconCode;
    /**
     * Both family flags start false, so a Plan made with the no-arg constructor and never filled
     * reports neither flag.
     */
    private boolean familyLine = false;
    private boolean familyHead = false;

    public Plan() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value into the wrong field. A boolean counts as true only when its stored int is
     * 1.
     */
    public Plan(Parcel in) {
        this.msisdn = in.readString();
        this.serviceType = in.readString();
        this.servicePlanCategory = in.readString();
        this.servicePlan = in.readString();
        this.packageType = in.readString();
        this.isAdminLine = in.readInt() == 1;
        this.lineStatus = in.readString();
        this.lineStatusColor = in.readString();
        this.iconCode = in.readString();
        this.familyLine = in.readInt() == 1;
        this.familyHead = in.readInt() == 1;
    }

    /**
     * Android finds this static field by name to recreate Plan instances from a Parcel and to
     * allocate arrays of them.
     */
    public static final Parcelable.Creator<Plan> CREATOR = new Parcelable.Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel in) {
            return new Plan(in);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };

    /**
     * Copies keys from the JSON into a new Plan. Key names mix styles (MSISDN, camelCase,
     * snake_case), so each must match the payload exactly. The method declares throws Exception,
     * so a failing read aborts the whole Plan rather than returning a partial one.
     */
    public static Plan createPlanFromJson(JSONObject json) throws Exception {

        Plan plan = new Plan();

        plan.msisdn = StcObject.readString(json, "MSISDN", true);
        plan.serviceType = StcObject.readString(json, "serviceType", false);
        plan.servicePlanCategory = StcObject.readString(json, "servicePlanCategory", false);
        plan.servicePlan = StcObject.readString(json, "servicePlan", false);
        plan.packageType = StcObject.readString(json, "package_type", false);
        // The admin flag arrives as an integer, not a boolean; only 1 marks an admin line, so 0 or
        // 2 both give false.
        int adminInt = StcObject.readInteger(json, "is_admin_line", 0, false);
        plan.isAdminLine = adminInt == 1;
        plan.lineStatus = StcObject.readString(json, "line_status", false);
        // The colour and icon reads pass an explicit fallback value as their third argument,
        // unlike the plain string reads above.
        plan.lineStatusColor = StcObject.readColorString(json, "line_status_color", "#C80025", false);
        plan.iconCode = StcObject.readString(json, "icon", "\uf2ac", false);

        // Unlike is_admin_line, the family keys are read as booleans.
        plan.familyLine = StcObject.readBoolean(json, "is_family_line", false, false);
        plan.familyHead = StcObject.readBoolean(json, "is_family_head", false, false);

        return plan;
    }

    public String getServicePlanCategory() {
        return servicePlanCategory;
    }

    public String getServicePlan() {
        return servicePlan;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getIconCode() {
        return iconCode;
    }

    public String getLineStatus() {
        return lineStatus;
    }

    public String getLineStatusColor() {
        return lineStatusColor;
    }

    public String getPackageType() {
        return packageType;
    }

    public boolean isAdminLine() {
        return isAdminLine;
    }

    public void setAdminLine(boolean adminLine) {
        isAdminLine = adminLine;
    }

    public void setIconCode(String iconCode) {
        this.iconCode = iconCode;
    }

    public void setLineStatus(String lineStatus) {
        this.lineStatus = lineStatus;
    }

    public void setLineStatusColor(String lineStatusColor) {
        this.lineStatusColor = lineStatusColor;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setServicePlan(String servicePlan) {
        this.servicePlan = servicePlan;
    }

    public void setServicePlanCategory(String servicePlanCategory) {
        this.servicePlanCategory = servicePlanCategory;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public boolean isFamilyHead() {
        return familyHead;
    }

    public boolean isFamilyLine() {
        return familyLine;
    }

    /**
     * Writes in the same order the Parcel constructor reads, with each boolean written as 1 or 0.
     * The flags argument i is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.msisdn);
        parcel.writeString(this.serviceType);
        parcel.writeString(this.servicePlanCategory);
        parcel.writeString(this.servicePlan);
        parcel.writeString(this.packageType);
        parcel.writeInt(this.isAdminLine ? 1 : 0);
        parcel.writeString(this.lineStatus);
        parcel.writeString(this.lineStatusColor);
        parcel.writeString(this.iconCode);
        parcel.writeInt(this.familyLine ? 1 : 0);
        parcel.writeInt(this.familyHead ? 1 : 0);
    }

    /**
     * 0 declares that the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
