/*
 * Holds the state of one order as it moves through the flow, and copies that state between Android
 * components and saved JSON. There are two serial forms. writeToParcel and the Parcel constructor
 * carry every field in one fixed order. toJSONString and createObject carry only the core
 * selection fields, and hand nested objects to their own toJSONObject and createObject methods.
 * Enums travel as their ordinals in both forms, so the constant order of State, InformationType,
 * SimType and UserOrigin is part of the stored format. setPlan ties the chosen number to the plan,
 * and resetInformation clears the identity data together.
 */
package com.selnenia.vivabahrain.feature.ekyc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class Order implements Parcelable {

    /**
     * Every enum field starts with a value so that writeToParcel and toJSONString can call
     * ordinal() without a null check, while object fields start null.
     */
    private State state = State.NA;
    private InformationType informationType = InformationType.NOT_ELLIGIBLE;

    private DeliveryDetails deliveryDetails = null;
    private DeliveryMethod deliveryMethod = null;

    private Plan plan = null;
    private SimCardType simCardType = null;
    private SimType simType = SimType.VOICE;
    private UserOrigin userOrigin = UserOrigin.NA;
    private SumSubInformation sumsubInformation = null;
    private String sessionID = null;
    private String sumsubUserID = null;
    private String selectedNumber = null;
    private String salaryRange = null;

    // manual
    private String manualFullName = null;
    private String manualContactNumber = null;

    // otp confirm page
    private String otp = null;

    // receipt
    private Receipt receipt = null;

    private String transactionID = null;
    private String totalAmountToPay = null;
    private String vat = null;

    public Order() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding, removing or moving a
     * field in one place but not the other shifts every later read. An enum ordinal outside the
     * current constant range makes values()[...] throw ArrayIndexOutOfBoundsException.
     */
    public Order(Parcel in) {
        state = State.values()[in.readInt()];

        informationType = InformationType.values()[in.readInt()];
        // readParcelable gives back null where null was written, so nested objects that were never
        // set come back as null.
        deliveryDetails = in.readParcelable(DeliveryDetails.class.getClassLoader());
        deliveryMethod = in.readParcelable(DeliveryMethod.class.getClassLoader());
        plan = in.readParcelable(Plan.class.getClassLoader());
        simCardType = in.readParcelable(SimCardType.class.getClassLoader());
        simType = SimType.values()[in.readInt()];
        userOrigin = UserOrigin.values()[in.readInt()];
        sumsubInformation = in.readParcelable(SumSubInformation.class.getClassLoader());
        sessionID = in.readString();
        sumsubUserID = in.readString();
        selectedNumber = in.readString();
        salaryRange = in.readString();

        // manual
        manualFullName = in.readString();
        manualContactNumber = in.readString();

        // otp confirm page
        otp = in.readString();

        // receipt
        receipt = in.readParcelable(Receipt.class.getClassLoader());

        transactionID = in.readString();
        totalAmountToPay = in.readString();
        vat = in.readString();
    }

    /**
     * Makes a shallow copy. Enum and String fields are immutable, but the nested DeliveryDetails,
     * DeliveryMethod, Plan, SimCardType, SumSubInformation and Receipt objects are shared with the
     * source, so a change made inside one of them through either order is seen by both.
     * Reassigning a field on the copy, for example through setPlan, leaves the source untouched.
     */
    @Override
    public Order clone() {
        Order order = new Order();
        order.state = state;

        order.informationType = informationType;
        order.deliveryDetails = deliveryDetails;
        order.deliveryMethod = deliveryMethod;
        order.plan = plan;
        order.simCardType = simCardType;
        order.simType = simType;
        order.userOrigin = userOrigin;
        order.sumsubInformation = sumsubInformation;
        order.sessionID = sessionID;
        order.sumsubUserID = sumsubUserID;
        order.selectedNumber = selectedNumber;
        order.salaryRange = salaryRange;

        // manual
        order.manualFullName = manualFullName;
        order.manualContactNumber = manualContactNumber;

        // otp confirm page
        order.otp = otp;

        // receipt
        order.receipt = receipt;

        order.transactionID = transactionID;
        order.totalAmountToPay = totalAmountToPay;
        order.vat = vat;

        return order;
    }

    /**
     * Rebuilds an order from the JSON that toJSONString produces. Each nested object stays null
     * when its key is missing or is not an object. Fields that toJSONString never writes (manual
     * name and contact, otp, receipt, transaction ID, amount to pay, VAT) keep their defaults.
     * Exceptions from the StcObject readers or the nested factories propagate to the caller.
     */
    public static Order createObject(JSONObject data) throws Exception {
        Order order = new Order();
        // The stored integer indexes the enum's current constants, for example 2 becomes
        // APPLICANT_DETAILS_CONFIRMED, and a value outside the range throws.
        order.state = State.values()[StcObject.readInteger(data, "state", true)];
        order.informationType = InformationType.values()[StcObject.readInteger(data, "information_type", true)];

        JSONObject temp = data.optJSONObject("delivery_details");
        if (temp != null) {
            order.deliveryDetails = DeliveryDetails.createObject(temp);
        }

        temp = data.optJSONObject("delivery_method");
        if (temp != null) {
            order.deliveryMethod = DeliveryMethod.createObject(temp);
        }

        temp = data.optJSONObject("plan");
        if (temp != null) {
            // The one-argument Plan.createObject reads the plan type back from the ordinal that
            // Plan.toJSONObject stored.
            order.plan = Plan.createObject(temp);
        }

        temp = data.optJSONObject("sim_card_type");
        if (temp != null) {
            order.simCardType = SimCardType.createObject(temp);
        }

        temp = data.optJSONObject("sumsub_information");
        if (temp != null) {
            order.sumsubInformation = SumSubInformation.createObject(temp);
        }

        order.simType = SimType.values()[StcObject.readInteger(data, "sim_type", true)];
        order.userOrigin = UserOrigin.values()[StcObject.readInteger(data, "user_origin", true)];
        order.sessionID = StcObject.readString(data, "session_id", true);
        order.sumsubUserID = StcObject.readString(data, "sumsub_user_id", false);
        order.selectedNumber = StcObject.readString(data, "selected_number", false);
        order.salaryRange = StcObject.readString(data, "salary_range", false);

        return order;
    }

    /**
     * The state written is the argument, not this order's state field, so the caller decides which
     * step is recorded. Any exception while building the JSON is swallowed and null is returned,
     * so callers must handle a null result.
     */
    public String toJSONString(State state) {
        try {
            JSONObject object = new JSONObject();
            object.put("state", state.ordinal());

            object.put("information_type", informationType.ordinal());
            if (deliveryDetails != null) {
                object.put("delivery_details", deliveryDetails.toJSONObject());
            }
            if (deliveryMethod != null) {
                object.put("delivery_method", deliveryMethod.toJSONObject());
            }
            if (plan != null) {
                object.put("plan", plan.toJSONObject());
            }
            if (simCardType != null) {
                object.put("sim_card_type", simCardType.toJSONObject());
            }
            if (sumsubInformation != null) {
                object.put("sumsub_information", sumsubInformation.toJSONObject());
            }
            object.put("sim_type", simType.ordinal());
            object.put("user_origin", userOrigin.ordinal());
            // org.json removes a key when it is put with a null value, so unset strings are absent
            // from the output rather than written as null.
            object.put("session_id", sessionID);
            object.put("sumsub_user_id", sumsubUserID);
            object.put("selected_number", selectedNumber);
            object.put("salary_range", salaryRange);

            return object.toString();
        } catch (Exception ex) {
        }

        return null;
    }

    public UserOrigin getUserOrigin() {
        return userOrigin;
    }

    public void setUserOrigin(UserOrigin userOrigin) {
        this.userOrigin = userOrigin;
    }

    public SimType getSimType() {
        return simType;
    }

    public void setSimType(SimType simType) {
        this.simType = simType;
    }

    /**
     * Clears the selected number unless the new plan has the same plan part code as the current
     * one, so a number picked under one plan code never stays with a plan of another code.
     * Example: current code "A" and new code "A" keeps the number, while new code "B", or no
     * current plan, clears it. The plan itself is replaced in every case.
     */
    public void setPlan(Plan plan) {
        if (this.plan == null || !this.plan.getPlanPartCode().equals(plan.getPlanPartCode())) {
            this.selectedNumber = null;
        }
        this.plan = plan;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public Plan getPlan() {
        return plan;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getSelectedNumber() {
        return selectedNumber;
    }

    public void setSelectedNumber(String selectedNumber) {
        this.selectedNumber = selectedNumber;
    }

    public void setInformationType(InformationType informationType) {
        this.informationType = informationType;
    }

    public void setSumsubInformation(SumSubInformation sumsubInformation) {
        this.sumsubInformation = sumsubInformation;
    }

    public SumSubInformation getSumsubInformation() {
        return sumsubInformation;
    }

    public InformationType getInformationType() {
        return informationType;
    }

    public void setManualContactNumber(String manualContactNumber) {
        this.manualContactNumber = manualContactNumber;
    }

    public void setManualFullName(String manualFullName) {
        this.manualFullName = manualFullName;
    }

    public String getManualContactNumber() {
        return manualContactNumber;
    }

    public String getManualFullName() {
        return manualFullName;
    }

    /**
     * Clears the manually entered details and the SumSub details together, and leaves
     * informationType as it is, so callers set that separately.
     */
    public void resetInformation() {
        this.manualContactNumber = null;
        this.manualFullName = null;
        this.sumsubInformation = null;
    }

    public String getSalaryRange() {
        return salaryRange;
    }

    public void setSalaryRange(String salaryRange) {
        this.salaryRange = salaryRange;
    }

    public void setSimCardType(SimCardType simCardType) {
        this.simCardType = simCardType;
    }

    public SimCardType getSimCardType() {
        return simCardType;
    }

    public void setDeliveryMethod(DeliveryMethod deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setDeliveryDetails(DeliveryDetails deliveryDetails) {
        this.deliveryDetails = deliveryDetails;
    }

    public DeliveryDetails getDeliveryDetails() {
        return deliveryDetails;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getTotalAmountToPay() {
        return totalAmountToPay;
    }

    public void setTotalAmountToPay(String totalAmountToPay) {
        this.totalAmountToPay = totalAmountToPay;
    }

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getSumsubUserID() {
        return sumsubUserID;
    }

    public void setSumsubUserID(String sumsubUserID) {
        this.sumsubUserID = sumsubUserID;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Lets Android rebuild an Order from a Parcel through the Parcel constructor.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, including those toJSONString leaves out, in the order the Parcel
     * constructor reads them, so any new field must go at the same position in both.
     * writeParcelable accepts null for nested objects, but the enum fields must be non-null
     * because their ordinals are written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(state.ordinal());
        parcel.writeInt(informationType.ordinal());
        parcel.writeParcelable(deliveryDetails, 0);
        parcel.writeParcelable(deliveryMethod, 0);
        parcel.writeParcelable(plan, 0);
        parcel.writeParcelable(simCardType, 0);
        parcel.writeInt(simType.ordinal());
        parcel.writeInt(userOrigin.ordinal());
        parcel.writeParcelable(sumsubInformation, 0);
        parcel.writeString(sessionID);
        parcel.writeString(sumsubUserID);
        parcel.writeString(selectedNumber);
        parcel.writeString(salaryRange);

        // manual
        parcel.writeString(manualFullName);
        parcel.writeString(manualContactNumber);

        // otp confirm page
        parcel.writeString(otp);

        // receipt
        parcel.writeParcelable(receipt, 0);

        parcel.writeString(transactionID);
        parcel.writeString(totalAmountToPay);
        parcel.writeString(vat);
    }


    /**
     * Stored by ordinal in both JSON and Parcel form, so new constants belong at the end and
     * existing ones must keep their positions, or saved orders decode to the wrong step.
     */
    public enum State {
        NA,
        NUMBER_RESERVED,
        APPLICANT_DETAILS_CONFIRMED,
        ORDER_SUMMARY,
        NUMBER_RESERVATION
    }

    /**
     * Also stored by ordinal, so the same rule about keeping constant positions applies.
     */
    public enum InformationType {
        NOT_ELLIGIBLE,
        MANUAL,
        SUMSUB_GCC,
        SUMSUB_PASSPORT,
        NOT_KNOWN,
    }

    public enum SimType {
        VOICE,
        DATA
    }

    public enum UserOrigin {
        NA,
        VISITOR,
        RESIDENT
    }
}
