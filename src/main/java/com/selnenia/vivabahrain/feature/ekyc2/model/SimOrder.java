/*
 * Holds one SIM order as the user moves through its screens: line and SIM type, plan, chosen
 * number, identity-check data, delivery choices and payment results, with defaults set in the
 * field declarations. The order can be saved as a JSON string with toJSONString and rebuilt with
 * fromJsonObject. It can also be written to a Parcel and rebuilt through CREATOR. All enums are
 * stored by ordinal in both forms, so the order of their constants is part of the saved format.
 * setPlan and doSkipAddressPage change other fields as a side effect, and clone copies references,
 * so nested objects are shared between copies.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.eshoponapp.model.PrepaidPlanAdvance;
import com.selnenia.vivabahrain.feature.home5gbb.model.HBBOrder;

import java.math.BigDecimal;

import org.json.JSONObject;

public class SimOrder implements Parcelable {

    public SimOrder() {
    }

    /**
     * Copies every field by reference. The plan, delivery, receipt, identity-check, home broadband
     * and advance objects end up shared, so changing one of them through the clone also changes it
     * in the original. Only reassigning a field on the clone leaves the original untouched.
     */
    public SimOrder clone() {
        SimOrder clone = new SimOrder();
        clone.state = this.state;
        clone.informationType = this.informationType;
        clone.deliveryDetails = this.deliveryDetails;
        clone.deliveryMethod = this.deliveryMethod;
        clone.plan = this.plan;
        clone.simCardType = this.simCardType;
        clone.lineType = this.lineType;
        clone.flowPath = this.flowPath;
        clone.simType = this.simType;
        clone.userOrigin = this.userOrigin;
        clone.sumsubInformation = this.sumsubInformation;
        clone.sessionID = this.sessionID;
        clone.sumsubUserID = this.sumsubUserID;
        clone.selectedNumber = this.selectedNumber;
        clone.selectedNumberDuration = this.selectedNumberDuration;
        clone.selectedNumberCategory = this.selectedNumberCategory;
        clone.selectedNumberCategoryId = this.selectedNumberCategoryId;
        clone.salaryRange = this.salaryRange;
        clone.manualFullName = this.manualFullName;
        clone.manualContactNumber = this.manualContactNumber;
        clone.otp = this.otp;
        clone.paymentOption = this.paymentOption;
        clone.receipt = this.receipt;
        clone.transactionID = this.transactionID;
        clone.totalAmountToPay = this.totalAmountToPay;
        clone.vat = this.vat;
        clone.hbbOrder = this.hbbOrder;
        clone.activateSimCode = this.activateSimCode;
        clone.activateSimNumber = this.activateSimNumber;
        clone.prepaidPlanAdvance = this.prepaidPlanAdvance;
        return clone;
    }

    /**
     * Rebuilds an order from the output of toJSONString. Each enum is found by indexing values()
     * with the stored ordinal, so a number outside the enum's range throws
     * ArrayIndexOutOfBoundsException. The error reaches the caller, because this method declares
     * throws Exception and catches nothing.
     */
    public static SimOrder fromJsonObject(JSONObject jsonObject) throws Exception {
        SimOrder object = new SimOrder();
        object.state        = State.values()[StcObject.readInteger(jsonObject, "state", true)];
        object.informationType = InformationType.values()[StcObject.readInteger(jsonObject, "information_type", true)];
        JSONObject deliveryDetailsJson = jsonObject.optJSONObject("delivery_details");
        if (deliveryDetailsJson != null) { object.deliveryDetails = SimDeliveryDetails.fromJsonObject(deliveryDetailsJson); }
        JSONObject deliveryMethodJson = jsonObject.optJSONObject("delivery_method");
        if (deliveryMethodJson != null) { object.deliveryMethod = SimDeliveryMethod.createObject(deliveryMethodJson); }
        // line_type and flow_path use optInt, which yields 0 when the key is missing. A missing
        // line_type therefore becomes LineType.NA, and a missing flow_path becomes
        // FlowPath.PLAN_FIRST. Both must be read before the plan, because the plan's class depends
        // on lineType and simType.
        object.lineType = LineType.values()[jsonObject.optInt("line_type")];
        object.flowPath = FlowPath.values()[jsonObject.optInt("flow_path")];
        object.simType = SimType.values()[StcObject.readInteger(jsonObject, "sim_type", true)];
        // Chooses the plan class from the two enums read above. PREPAID gives SimPrepaidPlan; any
        // other line type, NA included, gives SimPostpaidPlan. VOICE passes "voice", and DATA, HBB
        // and NA pass "data". Example: line_type 2 and sim_type 1 give POSTPAID and DATA, so the
        // result is SimPostpaidPlan.fromJsonObject("data", planJson).
        JSONObject planJson = jsonObject.optJSONObject("plan");
        if (planJson != null) {
            if (object.lineType.equals(LineType.PREPAID)) {
                if (object.simType.equals(SimType.VOICE)) {
                    object.plan = SimPrepaidPlan.fromJsonObject("voice", planJson);
                } else {
                    object.plan = SimPrepaidPlan.fromJsonObject("data", planJson);
                }
            } else {
                if (object.simType.equals(SimType.VOICE)) {
                    object.plan = SimPostpaidPlan.fromJsonObject("voice", planJson);
                } else {
                    object.plan = SimPostpaidPlan.fromJsonObject("data", planJson);
                }
            }
        }
        JSONObject simCardTypeJson = jsonObject.optJSONObject("sim_card_type");
        if (simCardTypeJson != null) { object.simCardType = SimTypeCard.fromJsonObject(simCardTypeJson); }
        JSONObject sumsubInformationJson = jsonObject.optJSONObject("sumsub_information");
        if (sumsubInformationJson != null) { object.sumsubInformation = Ekyc2SumSubInfo.fromJsonObject(sumsubInformationJson); }
        object.userOrigin = UserOrigin.values()[StcObject.readInteger(jsonObject, "user_origin", true)];
        object.sessionID = StcObject.readString(jsonObject, "session_id", true);
        object.sumsubUserID = StcObject.readString(jsonObject, "sumsub_user_id", false);
        object.selectedNumber = StcObject.readString(jsonObject, "selected_number", false);
        object.selectedNumberDuration = StcObject.readString(jsonObject, "selected_number_duration", false);
        object.selectedNumberCategory = StcObject.readString(jsonObject, "selected_number_category", false);
        object.selectedNumberCategoryId = StcObject.readString(jsonObject, "selected_number_categoryid", false);
        object.salaryRange = StcObject.readString(jsonObject, "salary_range", false);
        object.paymentOption = StcObject.readString(jsonObject, "payment_option", false);
        JSONObject hbbJsonObject = jsonObject.optJSONObject("HBB_ORDER");
        if (hbbJsonObject != null) { object.hbbOrder = HBBOrder.fromJSONObject(hbbJsonObject); }
        object.activateSimCode = StcObject.readString(jsonObject, "ACTIVATE_SIM_CODE", false);
        object.activateSimNumber = StcObject.readString(jsonObject, "ACTIVATE_SIM_NUMBER", false);
        JSONObject prepaidAdvanceJsonObject = jsonObject.optJSONObject("PREPAID_ADVANCE");
        if (prepaidAdvanceJsonObject != null) { object.prepaidPlanAdvance = PrepaidPlanAdvance.fromJSONObject(prepaidAdvanceJsonObject); }
        return object;
    }


    /**
     * Writes the state passed in, not this.state, and leaves the field unchanged. Any exception,
     * such as a null enum field or a failing nested toJSONObject, makes the method return null
     * instead of throwing. A null string value leaves its key out, because org.json's put removes
     * the key on null. The manual name and contact number, OTP, receipt, transaction ID, total
     * amount and VAT are not written, so fromJsonObject cannot restore them. Only clone and the
     * Parcel path carry those fields.
     */
    public String toJSONString(State state) {
        try {
            JSONObject json = new JSONObject();
            json.put("state", state.ordinal());
            json.put("information_type", informationType.ordinal());
            if (deliveryDetails != null) {json.put("delivery_details", deliveryDetails.toJSONObject());}
            if (deliveryMethod != null) {json.put("delivery_method", deliveryMethod.toJSONObject());}
            if (plan != null) {json.put("plan", plan.toJSONObject());}
            if (simCardType != null) {json.put("sim_card_type", simCardType.toJSONObject());}
            json.put("line_type", lineType.ordinal());
            json.put("flow_path", flowPath.ordinal());
            if (sumsubInformation != null) {json.put("sumsub_information", sumsubInformation.toJSONObject());}
            json.put("sim_type", simType.ordinal());
            json.put("user_origin", userOrigin.ordinal());
            json.put("session_id", sessionID);
            json.put("sumsub_user_id", sumsubUserID);
            json.put("selected_number", selectedNumber);
            json.put("selected_number_duration", selectedNumberDuration);
            json.put("selected_number_category", selectedNumberCategory);
            json.put("selected_number_categoryid", selectedNumberCategoryId);
            json.put("salary_range", salaryRange);
            json.put("payment_option", paymentOption);
            if (hbbOrder != null) {json.put("HBB_ORDER", hbbOrder.toJSONObject());}
            json.put("ACTIVATE_SIM_CODE", activateSimCode);
            json.put("ACTIVATE_SIM_NUMBER", activateSimNumber);
            if (prepaidPlanAdvance != null) { json.put("PREPAID_ADVANCE", prepaidPlanAdvance.toJSONObject()); }
            return json.toString();
        } catch (Exception e) { return null; }
    }




    /**
     * These initial values are what a new order from the no-argument constructor starts with. Enum
     * fields start non-null, and toJSONString and writeToParcel need them non-null to call
     * ordinal().
     */
    private State state = State.NA;
    private InformationType informationType = InformationType.NOT_ELLIGIBLE;
    private SimDeliveryDetails deliveryDetails = null;
    private LineType lineType = LineType.NA;
    private FlowPath flowPath = FlowPath.PLAN_FIRST;
    private SimDeliveryMethod deliveryMethod = null;
    /**
     * The declared type is Ekyc2Plan. When loaded from JSON, the actual object is a SimPrepaidPlan
     * or a SimPostpaidPlan, chosen in fromJsonObject.
     */
    private Ekyc2Plan plan = null;
    private SimTypeCard simCardType = null;
    private SimType simType = SimType.VOICE;
    private UserOrigin userOrigin = UserOrigin.NA;
    private Ekyc2SumSubInfo sumsubInformation = null;
    private String activateSimCode = null; // from activate SIM
    private String activateSimNumber = null; // from activate SIM
    private PrepaidPlanAdvance prepaidPlanAdvance = null;

    private String sessionID = null;
    private String sumsubUserID = null;
    private String selectedNumber = null;
    private String selectedNumberDuration  = null;
    private String selectedNumberCategory = null;
    private String selectedNumberCategoryId = null;
    private String salaryRange = null;
    private String paymentOption = null;


    // Manual inputs
    private String manualFullName = null;
    private String manualContactNumber = null;


    private String otp = null;


    private SimReceipt receipt = null;


    private String transactionID = null;
    private String totalAmountToPay = null;
    private String vat = null;


    private HBBOrder hbbOrder = null;


    /**
     * The position of each constant in this enum is its stored value, so reordering or inserting
     * constants changes what previously saved JSON and Parcels decode to. The same rule holds for
     * every enum in this class.
     */
    public enum UserOrigin {NA, VISITOR, RESIDENT }

    public UserOrigin getUserOrigin() { return this.userOrigin; }
    public void setUserOrigin(UserOrigin uo) { this.userOrigin = uo; }

    
    public enum SimType {
        VOICE, DATA, HBB, NA
    }

    public SimType getSimType() { return this.simType; }

    public void setSimType(SimType type) { this.simType = type; }

    /**
     * Clears the four selected-number fields unless both the old and the new plan are non-null and
     * share a plan part code. Example: replacing a plan that has part code P with another that has
     * part code P keeps the number. Setting null, or a plan with a different code, wipes the
     * number. The new plan is stored in every case.
     */
    public void setPlan(Ekyc2Plan value) {
        if (this.plan == null || value == null || !this.plan.getPlanPartCode().equals(value.getPlanPartCode())) {
            this.selectedNumber = null;
            this.selectedNumberDuration = null;
            this.selectedNumberCategoryId = null;
            this.selectedNumberCategory = null;
        }

        this.plan = value;
    }

    public PrepaidPlanAdvance getPrepaidPlanAdvance() { return prepaidPlanAdvance; }

    public void setPrepaidPlanAdvance(PrepaidPlanAdvance prepaidPlanAdvance) { this.prepaidPlanAdvance = prepaidPlanAdvance; }

    /**
     * A one-month advance counts as no advance. A count of 1 returns false, while 3 returns true.
     */
    public boolean hasPrepaidPlanAdvance() { return (prepaidPlanAdvance != null && prepaidPlanAdvance.getCountOfMonths() > 1) ? true : false; }

    public void setSessionID(String value) {
        this.sessionID = value;
    }

    public Ekyc2Plan getPlan() { return plan; }

    public String getSessionID() { return sessionID; }

    public String getSelectedNumber() { return this.selectedNumber; }

    /**
     * A null duration is reported as the string "0". The field itself stays null, and JSON and the
     * Parcel carry that null.
     */
    public String getSelectedNumberDuration() { return (this.selectedNumberDuration == null ? "0" : this.selectedNumberDuration); }

    public String getSelectedNumberCategory() { return this.selectedNumberCategory; }

    public String getSelectedNumberCategoryId() { return this.selectedNumberCategoryId; }

    public void setSelectedNumber(String value) { this.selectedNumber = value; }

    public void setSelectedNumberDuration(String value) { this.selectedNumberDuration = value; }

    public void setSelectedNumberCategory(String value) { this.selectedNumberCategory = value; }

    public void setSelectedNumberCategoryId(String value) { this.selectedNumberCategoryId = value; }

    public void setInformationType(InformationType type) { this.informationType = type; }

    public void setSumsubInformation(Ekyc2SumSubInfo info) { this.sumsubInformation = info; }
    
    public Ekyc2SumSubInfo getSumsubInformation() {return sumsubInformation; }
    
    /**
     * Calling this method can change the order. When the identity-check info says to skip the
     * address page and no delivery details exist, it installs details made of six empty strings.
     * After that call, getDeliveryDetails returns non-null in that case.
     */
    public boolean doSkipAddressPage() {
        boolean skip = (sumsubInformation != null && sumsubInformation.doSkipAddressPage());
        if (skip && deliveryDetails == null) { deliveryDetails = new SimDeliveryDetails("", "", "", "", "", ""); }
        return skip;
    }

    public InformationType getInformationType() { return this.informationType; }

    public void setManualContactNumber(String value) { this.manualContactNumber = value; }

    public void setManualFullName(String value) { this.manualFullName = value; }

    public String getManualContactNumber() { return this.manualContactNumber; }

    public String getManualFullName() { return this.manualFullName; }

    /**
     * Clears the manual inputs, identity-check info, activate-SIM values and prepaid advance. The
     * plan, selected number, delivery choices, session ID, identity-check user ID, payment fields
     * and state are left as they are.
     */
    public void resetInformation() {
        manualContactNumber = null;
        manualFullName = null;
        sumsubInformation = null;
        this.activateSimCode = null;
        this.activateSimNumber = null;
        prepaidPlanAdvance = null;
    }

    public String getSalaryRange() { return salaryRange; }

    public void setSalaryRange(String salaryRange) { this.salaryRange = salaryRange; }

    public void setSimCardType(SimTypeCard simCardType) { this.simCardType = simCardType;}

    public SimTypeCard getSimCardType() { return simCardType; }

    public void setDeliveryMethod(SimDeliveryMethod deliveryMethod) { this.deliveryMethod = deliveryMethod; }

    public SimDeliveryMethod getDeliveryMethod() { return this.deliveryMethod; }

    public void setDeliveryDetails(SimDeliveryDetails details) { this.deliveryDetails = details; }

    public SimDeliveryDetails getDeliveryDetails() { return this.deliveryDetails; }

    public String getPaymentOption() { return this.paymentOption; }

    public void setPaymentOption(String value) { this.paymentOption = value; }

    public String getOtp() { return this.otp; }

    public void setOtp(String value) { this.otp = value; }

    public void setReceipt(SimReceipt receipt) { this.receipt = receipt; }

    public SimReceipt getReceipt() { return this.receipt; }

    public String getTransactionID() { return this.transactionID; }

    public void setTransactionID(String transactionID) { this.transactionID = transactionID; }

    public String getTotalAmountToPay() { return this.totalAmountToPay; }

    public void setTotalAmountToPay(String value) { this.totalAmountToPay = value; }

    /**
     * Parses the stored text as a double, strips trailing zeros, and hands the result to
     * Environment.formatBigDecimal. Example: "0.500" parses to 0.5, which stays 0.5 after
     * stripping. Text that fails to parse, such as "abc", and a null value both throw inside the
     * try block. In those cases the raw stored value is returned, so null gives null.
     */
    public String getVat() {
        try {
            BigDecimal number = BigDecimal.valueOf(Double.parseDouble(vat)).stripTrailingZeros();
            return Environment.formatBigDecimal(number).toPlainString();
        } catch (Exception e) {
            return this.vat;
        }
    }

    public void setVat(String vat) { this.vat = vat; }

    public String getSumsubUserID() { return this.sumsubUserID; }

    public void setSumsubUserID(String value) { this.sumsubUserID = value; }

    public enum LineType {NA, PREPAID, POSTPAID }

    public enum InformationType { NOT_ELLIGIBLE, MANUAL, SUMSUB_GCC, SUMSUB_PASSPORT, NOT_KNOWN }

    public enum FlowPath { PLAN_FIRST, NUMBER_FIRST, ACTIVATE_SIM }

    /**
     * The stored state is saved by ordinal like the other enums. toJSONString takes its state as
     * an argument, so the saved state can differ from this field.
     */
    public enum State {
        NA, NUMBER_RESERVED, APPLICANT_DETAILS_CONFIRMED,
        ORDER_SUMMARY, NUMBER_RESERVATION, APPLICANT_FINGERPRINT_CONFIRMED
    }

    public State getState() { return this.state; }

    public void setState(State state) { this.state = state; }

    public LineType getLineType() {return lineType;}

    /**
     * True only for a POSTPAID line with a DATA SIM. A prepaid data SIM or a postpaid HBB SIM
     * gives false.
     */
    public boolean is4gMbb() {
        return (lineType != null &&
                lineType.equals(LineType.POSTPAID) &&
                simType != null &&
                simType.equals(SimType.DATA));
    }

    /**
     * True only for a PREPAID line with a VOICE SIM. A null line or SIM type gives false rather
     * than throwing.
     */
    public boolean isPrepaidVoice() {
        return (lineType != null &&
                lineType.equals(LineType.PREPAID) &&
                simType != null &&
                simType.equals(SimType.VOICE));
    }

    public FlowPath getFlowPath() { return this.flowPath; }

    public void setLineType(LineType value) { this.lineType = value; }

    public void setFlowPath(FlowPath value) { this.flowPath = value; }

    public HBBOrder getHbbOrder() {
        return hbbOrder;
    }

    public void setHbbOrder(HBBOrder hbbOrder) {
        this.hbbOrder = hbbOrder;
    }

    /**
     * False only for NUMBER_FIRST. ACTIVATE_SIM is treated the same as PLAN_FIRST. flowPath must
     * be non-null here, because equals is called on it directly.
     */
    public boolean isPlanFirstFlow() {
        return (flowPath.equals(FlowPath.PLAN_FIRST) || flowPath.equals(FlowPath.ACTIVATE_SIM));
    }

    public String getActivateSimCode() {
        return activateSimCode;
    }

    public void setActivateSimCode(String activateSimCode) {
        this.activateSimCode = activateSimCode;
    }

    public String getActivateSimNumber() {
        return activateSimNumber;
    }

    public void setActivateSimNumber(String activateSimNumber) {
        this.activateSimNumber = activateSimNumber;
    }


    //region Parcelable
    public SimOrder(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them. Every change to one
        // method needs the same change, at the same position, in the other, or later values are
        // read from the wrong slots. Enums are rebuilt by indexing values() with the stored
        // ordinal.
        state = State.values()[in.readInt()];
        informationType = InformationType.values()[in.readInt()];
        // A null object written by writeParcelable is read back as null. Each class loader named
        // here must be able to load the class that was actually written.
        deliveryDetails = in.readParcelable(SimDeliveryDetails.class.getClassLoader());
        deliveryMethod = in.readParcelable(SimDeliveryMethod.class.getClassLoader());
        plan = in.readParcelable(Ekyc2Plan.class.getClassLoader());
        simCardType = in.readParcelable(SimTypeCard.class.getClassLoader());
        lineType = LineType.values()[in.readInt()];
        flowPath = FlowPath.values()[in.readInt()];
        simType = SimType.values()[in.readInt()];
        userOrigin = UserOrigin.values()[in.readInt()];
        sumsubInformation = in.readParcelable(Ekyc2SumSubInfo.class.getClassLoader());
        sessionID = in.readString();
        sumsubUserID = in.readString();
        selectedNumber = in.readString();
        selectedNumberDuration = in.readString();
        selectedNumberCategory = in.readString();
        selectedNumberCategoryId = in.readString();
        salaryRange = in.readString();
        manualFullName = in.readString();
        manualContactNumber = in.readString();
        otp = in.readString();
        paymentOption = in.readString();
        receipt = in.readParcelable(SimReceipt.class.getClassLoader());
        transactionID = in.readString();
        totalAmountToPay = in.readString();
        vat = in.readString();
        hbbOrder = in.readParcelable(HBBOrder.class.getClassLoader());
        activateSimCode = in.readString();
        activateSimNumber = in.readString();
        prepaidPlanAdvance = in.readParcelable(PrepaidPlanAdvance.class.getClassLoader());
    }

    /**
     * Android's Parcel machinery looks up this static field to rebuild SimOrder objects and
     * arrays. createFromParcel simply delegates to the Parcel constructor above.
     */
    public static final Creator<SimOrder> CREATOR = new Creator<SimOrder>() {
        @Override
        public SimOrder createFromParcel(Parcel in) {
            return new SimOrder(in);
        }

        @Override
        public SimOrder[] newArray(int size) {
            return new SimOrder[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state.ordinal());
        dest.writeInt(informationType.ordinal());
        dest.writeParcelable(deliveryDetails, 0);
        dest.writeParcelable(deliveryMethod, 0);
        dest.writeParcelable(plan, 0);
        dest.writeParcelable(simCardType, 0);
        dest.writeInt(lineType.ordinal());
        dest.writeInt(flowPath.ordinal());
        dest.writeInt(simType.ordinal());
        dest.writeInt(userOrigin.ordinal());
        dest.writeParcelable(sumsubInformation, 0);
        dest.writeString(sessionID);
        dest.writeString(sumsubUserID);
        dest.writeString(selectedNumber);
        dest.writeString(selectedNumberDuration);
        dest.writeString(selectedNumberCategory);
        dest.writeString(selectedNumberCategoryId);
        dest.writeString(salaryRange);
        dest.writeString(manualFullName);
        dest.writeString(manualContactNumber);
        dest.writeString(otp);
        dest.writeString(paymentOption);
        dest.writeParcelable(receipt, 0);
        dest.writeString(transactionID);
        dest.writeString(totalAmountToPay);
        dest.writeString(vat);
        dest.writeParcelable(hbbOrder, 0);
        dest.writeString(activateSimCode);
        dest.writeString(activateSimNumber);
        // The prepaid advance is written last, so the Parcel constructor must also read it last.
        dest.writeParcelable(prepaidPlanAdvance, 0);
    }
    //endregion
}
