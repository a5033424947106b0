/*
 * Holds the choices made for one device order (device, storage, colours, payment terms, plan,
 * number, sumsub data, SIM type, eSIM option and delivery) and converts them to and from two
 * forms. Screens fill it through setters. writeToParcel and the Parcel constructor copy the fields
 * in one fixed order so the order can be passed as an Android Parcelable. toJSONString and
 * fromJSONObject turn most fields into JSON text and back. Both forms store enums by ordinal, and
 * the plan carries a class tag so its concrete subclass survives a round trip.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;
import com.selnenia.vivabahrain.feature.ekyc.model.SimCardType;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2SumSubInfo;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryDetails;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimTypeCard;
import com.selnenia.vivabahrain.feature.eshoponapp.element.SheetDeviceEsimActivation;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends StcParcelable, whose map helpers the Parcel code calls. Fields may be null except the
 * four enum fields and the two collections, which start non-null. writeToParcel and toJSONString
 * call ordinal() on every enum field, so setting one to null through a setter makes both fail.
 */
public class DeviceOrder extends StcParcelable {
    /**
     * Stored by ordinal in the Parcel and in the JSON "state" key, so inserting or reordering
     * constants changes how saved orders read back. A stored ordinal past the end makes either
     * reader throw ArrayIndexOutOfBoundsException.
     */
    public enum SaveState {
        NA,
        ALMOST_DONE,
        DELIVERY_DETAILS,
        CART_DETAILS
    };
    /**
     * Also stored by ordinal: INSTALLMENTS is 0 and FULL is 1, so swapping them would flip the
     * terms of every saved order.
     */
    public enum PaymentTerms { INSTALLMENTS, FULL };
    private String transactionID = null;
    private SaveState saveState = SaveState.NA;
    private String sessionId = null;
    private Device selectedDevice = null;
    private DeviceConfiguration selectedStorage = null;
    private DeviceColor selectedColor = null;
    /**
     * Final, so the getter, fillMapSelectedBundleColors and both readers all work on this one map
     * and fill it in place instead of replacing it.
     */
    private final HashMap<String, DeviceColor> mapSelectedBundleColors = new HashMap<>();
    private PaymentTerms selectedPaymentTerms = PaymentTerms.FULL;
    private InstallmentOption selectedInstallmentOption = null;
    /**
     * Stored by ordinal like the other enums; NEW, ordinal 0, is also the field default.
     */
    public enum PlanType { NEW, EXISTING }
    private PlanType selectedPlanType = PlanType.NEW;
    /**
     * May hold a SimPrepaidPlan, a SimPostpaidPlan or another Ekyc2Plan; only the two subclasses
     * reach the JSON form.
     */
    private Ekyc2Plan selectedPlan = null;
    private String selectedNumber = null;
    private String selectedNumberDuration = null;
    private String sumsubUserID = null;
    private Ekyc2SumSubInfo sumSubInfo = null;
    private SimTypeCard simCardType = null;
    private SheetDeviceEsimActivation.Option esimOptionSelected = SheetDeviceEsimActivation.Option.NA;
    private SimDeliveryMethod deliveryMethod = null;
    private SimDeliveryDetails deliveryDetails = null;
    /**
     * Starts empty and fromJSONObject appends to it; setDeliveryMethods replaces the reference, so
     * the caller's list becomes the order's list.
     */
    private ArrayList<SimDeliveryMethod> deliveryMethods = new ArrayList<>();
    /**
     * deviceID, disclaimer and transactionID travel only in the Parcel; toJSONString leaves them
     * out, so an order rebuilt from JSON has them null.
     */
    private String deviceID = null;
    private String disclaimer;
    
    /**
     * Leaves every field at its declared default; fromJSONObject starts from this and then fills
     * the fields.
     */
    public DeviceOrder() {
        
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them, so moving, adding or
     * removing a read without the matching write shifts every later value. An out-of-range enum
     * ordinal throws ArrayIndexOutOfBoundsException.
     */
    public DeviceOrder(Parcel in) {
        saveState  = SaveState.values()[in.readInt()];
        transactionID = in.readString();
        sessionId = in.readString();
        selectedDevice = in.readParcelable(Device.class.getClassLoader());
        selectedStorage = in.readParcelable(DeviceConfiguration.class.getClassLoader());
        selectedColor = in.readParcelable(DeviceColor.class.getClassLoader());
        // Fills the final map in place through the inherited helper, pairing with
        // writeParcelableMap in writeToParcel.
        readParcelableMap(in, mapSelectedBundleColors, DeviceColor.class);
        selectedPaymentTerms = PaymentTerms.values()[in.readInt()];
        selectedInstallmentOption = in.readParcelable(InstallmentOption.class.getClassLoader());
        selectedPlanType = PlanType.values()[in.readInt()];
        // The plan is preceded by a tag naming its concrete class
        var planClassName = in.readString();
        // writeToParcel always writes "SimPrepaidPlan", "SimPostpaidPlan" or "other", so the null
        // branch only serves parcels from other writers. The match ignores case, and "other" falls
        // to the last branch, which uses the Ekyc2Plan class loader.
        if(planClassName == null)
            selectedPlan = in.readParcelable(Ekyc2Plan.class.getClassLoader());
        else if(planClassName.equalsIgnoreCase("SimPrepaidPlan"))
            selectedPlan = in.readParcelable(SimPrepaidPlan.class.getClassLoader());
        else if(planClassName.equalsIgnoreCase("SimPostpaidPlan"))
            selectedPlan = in.readParcelable(SimPostpaidPlan.class.getClassLoader());
        else
            selectedPlan = in.readParcelable(Ekyc2Plan.class.getClassLoader());
        selectedNumber = in.readString();
        selectedNumberDuration = in.readString();
        sumsubUserID = in.readString();
        sumSubInfo = in.readParcelable(Ekyc2SumSubInfo.class.getClassLoader());
        simCardType = in.readParcelable(SimCardType.class.getClassLoader());
        esimOptionSelected = SheetDeviceEsimActivation.Option.values()[in.readInt()];
        deliveryMethod = in.readParcelable(SimDeliveryMethod.class.getClassLoader());
        deliveryDetails = in.readParcelable(SimDeliveryDetails.class.getClassLoader()); 
        // Pairs with writeList in writeToParcel; the list read here replaces the initial empty
        // list.
        deliveryMethods = in.readArrayList(SimDeliveryMethod.class.getClassLoader());
        deviceID = in.readString();
        disclaimer = in.readString();
    }
    
    /**
     * Builds an order from the text written by toJSONString. "device", "storage" and
     * "delivery_methods" are read with get and throw when missing. The other nested objects are
     * optional and leave their fields at defaults when absent. Every exception reaches the caller.
     */
    public static DeviceOrder fromJSONObject(JSONObject jsonObject) throws Exception {
        var deviceOrder = new DeviceOrder();
        
        // The stored number indexes SaveState.values(); for example, 2 restores DELIVERY_DETAILS.
        deviceOrder.saveState = SaveState.values()[StcObject.readInteger(jsonObject, "state", true)];
        deviceOrder.sessionId = StcObject.readString(jsonObject, "session_id", true);
        deviceOrder.selectedDevice = Device.fromJSONObject(jsonObject.getJSONObject("device"));
        deviceOrder.selectedStorage = DeviceConfiguration.fromJSONObject(jsonObject.getJSONObject("storage"));
        
        var colorJsonObject = jsonObject.optJSONObject("color");
        if(colorJsonObject != null)
            deviceOrder.selectedColor = DeviceColor.fromJSONObject(colorJsonObject);
        
        // Each entry holds a "key" and a "bundle_device_color" object; a repeated key overwrites
        // the earlier entry in the map.
        var arrayColors = jsonObject.optJSONArray("selected_bundle_colors");
        if(arrayColors != null) {
            for(var index = 0; index < arrayColors.length(); index++) {
                var objColor = arrayColors.getJSONObject(index);
                var deviceColor = DeviceColor.fromJSONObject(objColor.getJSONObject("bundle_device_color"));
                deviceOrder.mapSelectedBundleColors.put(objColor.getString("key"), deviceColor);
            }
        }
        
        deviceOrder.selectedPaymentTerms = PaymentTerms.values()[StcObject.readInteger(jsonObject, "payment_terms", true)];
        var objInstallmentOption = jsonObject.optJSONObject("installment_option");
        if(objInstallmentOption != null)
            deviceOrder.selectedInstallmentOption = InstallmentOption.fromJSONObject(objInstallmentOption);
        
        deviceOrder.selectedPlanType = PlanType.values()[StcObject.readInteger(jsonObject, "plan_type", 0, false)];
        // Both plan keys are checked in turn, so if both are present the postpaid plan replaces
        // the prepaid one; toJSONString writes at most one of them.
        var jsonObjectPrepaidPlan =  jsonObject.optJSONObject("prepaid_plan");
        if(jsonObjectPrepaidPlan != null)
            deviceOrder.selectedPlan = SimPrepaidPlan.fromJsonObject("voice", jsonObjectPrepaidPlan);
        var jsonObjectPostpaidPlan =  jsonObject.optJSONObject("postpaid_plan");
        if(jsonObjectPostpaidPlan != null)
            deviceOrder.selectedPlan = SimPostpaidPlan.fromJsonObject("voice", jsonObjectPostpaidPlan);
        
        deviceOrder.selectedNumber = StcObject.readString(jsonObject, "number", null, false);
        deviceOrder.selectedNumberDuration = StcObject.readString(jsonObject, "number_duration", null, false);
        deviceOrder.sumsubUserID = StcObject.readString(jsonObject, "sumsub_user_id", null, false);
        var jsonObjectSumSubInfo = jsonObject.optJSONObject("sumsub_information");
        if(jsonObjectSumSubInfo != null)
            deviceOrder.sumSubInfo = Ekyc2SumSubInfo.fromJsonObject(jsonObjectSumSubInfo);
        var jsonObjectSim = jsonObject.optJSONObject("sim_card_type");
        if(jsonObjectSim != null)
            deviceOrder.simCardType = SimTypeCard.fromJsonObject(jsonObjectSim);
        // ESIM_OPTION is an ordinal into SheetDeviceEsimActivation.Option.values(), and
        // toJSONString always writes it.
        deviceOrder.esimOptionSelected = SheetDeviceEsimActivation.Option.values()[StcObject.readInteger(jsonObject, "ESIM_OPTION", 0, false)];
        var jsonObjectDeliveryDetails = jsonObject.optJSONObject("delivery_details");
        if(jsonObjectDeliveryDetails != null)
            deviceOrder.deliveryDetails = SimDeliveryDetails.fromJsonObject(jsonObjectDeliveryDetails);
        var jsonObjectDeliveryMethod = jsonObject.optJSONObject("delivery_method");
        if(jsonObjectDeliveryMethod != null)
            deviceOrder.deliveryMethod = SimDeliveryMethod.createObject(jsonObjectDeliveryMethod);
        
        // Each entry's own "name" is passed along with the entry to
        // SimDeliveryMethod.fromJsonObject; an empty array leaves the list empty.
        var jsonDeliveryMethods = jsonObject.getJSONArray("delivery_methods");
        for(var i = 0; i < jsonDeliveryMethods.length(); i++)
            deviceOrder.deliveryMethods.add(SimDeliveryMethod.fromJsonObject(jsonDeliveryMethods.getJSONObject(i).getString("name"), jsonDeliveryMethods.getJSONObject(i)));
        
        return deviceOrder;
    }
    
    /**
     * Stores the given saveState rather than the field, so the caller records the step being
     * saved. Any exception in the body, including one from a null device or storage, makes the
     * method return null instead of throwing.
     */
    public String toJSONString(SaveState saveState) {
        try {
            var jsonObjectDeviceOrder = new JSONObject();
            jsonObjectDeviceOrder.put("state", saveState.ordinal());
            jsonObjectDeviceOrder.put("session_id", sessionId);
            // Device and storage are written without a null check, matching fromJSONObject, which
            // requires both keys.
            jsonObjectDeviceOrder.put("device", selectedDevice.toJSONObject());
            jsonObjectDeviceOrder.put("storage", selectedStorage.toJSONObject());
            if(selectedColor != null)
                jsonObjectDeviceOrder.put("color", selectedColor.toJSONObject());
            
            // Omitted when empty, which the reader treats the same as an empty map. HashMap
            // iteration order is unspecified, so the array order can differ between calls.
            if(mapSelectedBundleColors.size() > 0) {
                var colorsJsonArray = new JSONArray();
                for(var entry : mapSelectedBundleColors.entrySet()) {
                    var key = entry.getKey();
                    var deviceColor = entry.getValue();
                    var jsonColorObject = new JSONObject();
                    jsonColorObject.put("key", key);
                    jsonColorObject.put("bundle_device_color", deviceColor.toJSONObject());
                    colorsJsonArray.put(jsonColorObject);
                }
                jsonObjectDeviceOrder.put("selected_bundle_colors", colorsJsonArray);
            }
            
            jsonObjectDeviceOrder.put("payment_terms", selectedPaymentTerms.ordinal());
            if(selectedInstallmentOption != null)
                jsonObjectDeviceOrder.put("installment_option", selectedInstallmentOption.toJSONObject());
            jsonObjectDeviceOrder.put("plan_type", selectedPlanType.ordinal());
            // A plan of any other Ekyc2Plan type matches neither check and is not written, so
            // fromJSONObject brings it back as null.
            if(selectedPlan != null) {
                if(selectedPlan instanceof SimPrepaidPlan)
                    jsonObjectDeviceOrder.put("prepaid_plan", selectedPlan.toJSONObject());
                if(selectedPlan instanceof SimPostpaidPlan)
                    jsonObjectDeviceOrder.put("postpaid_plan", selectedPlan.toJSONObject());
            }
            if(selectedNumber != null)
                jsonObjectDeviceOrder.put("number", selectedNumber);
            if(selectedNumberDuration != null)
                jsonObjectDeviceOrder.put("number_duration", selectedNumberDuration);
            if(sumsubUserID != null)
                jsonObjectDeviceOrder.put("sumsub_user_id", sumsubUserID);
            if(sumSubInfo != null)
                jsonObjectDeviceOrder.put("sumsub_information", sumSubInfo.toJSONObject());
            if(simCardType != null)
                jsonObjectDeviceOrder.put("sim_card_type", simCardType.toJSONObject());
            jsonObjectDeviceOrder.put("ESIM_OPTION", esimOptionSelected.ordinal());
            if(deliveryDetails != null)
                jsonObjectDeviceOrder.put("delivery_details", deliveryDetails.toJSONObject());
            if(deliveryMethod != null)
                jsonObjectDeviceOrder.put("delivery_method", deliveryMethod.toJSONObject());
            
            // Always written, even when empty, because fromJSONObject reads this key with
            // getJSONArray and throws without it.
            var jsonDeliveryMethods = new JSONArray();
            for(var deliveryMethod : deliveryMethods)
                jsonDeliveryMethods.put(deliveryMethod.toJSONObject());
                
            jsonObjectDeviceOrder.put("delivery_methods", jsonDeliveryMethods);
        
            return jsonObjectDeviceOrder.toString();
        } catch (Exception ex) {
            return null;
        }
    }
    
    public String getDeviceID() {
        return deviceID;
    }
    
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    public Device getSelectedDevice() {
        return selectedDevice;
    }
    
    public DeviceColor getSelectedColor() {
        return selectedColor;
    }
    
    /**
     * Returns the live map, so the caller's changes alter this order and both of its serialised
     * forms.
     */
    public HashMap<String, DeviceColor> getMapSelectedBundleColors() {
        return mapSelectedBundleColors;
    }
    
    public DeviceConfiguration getSelectedStorage() {
        return selectedStorage;
    }
    
    public void setSelectedDevice(Device selectedDevice) {
        this.selectedDevice = selectedDevice;
    }
    
    public void setSelectedStorage(DeviceConfiguration selectedStorage) {
        this.selectedStorage = selectedStorage;
    }
    
    public void setSelectedColor(DeviceColor selectedColor) {
        this.selectedColor = selectedColor;
    }
    
    /**
     * Merges into the existing map, overwriting keys already present and keeping the rest, so
     * earlier choices are not cleared.
     */
    public void fillMapSelectedBundleColors(HashMap<String, DeviceColor> mapBundleColors) {
        this.mapSelectedBundleColors.putAll(mapBundleColors);
    }
    
    public InstallmentOption getSelectedInstallment() {
        return selectedInstallmentOption;
    }
    
    public PaymentTerms getSelectedPaymentTerms() {
        return selectedPaymentTerms;
    }
    
    public void setSelectedInstallment(InstallmentOption selectedInstallmentOption) {
        this.selectedInstallmentOption = selectedInstallmentOption;
    }
    
    public void setSelectedPaymentTerms(PaymentTerms selectedPaymentTerms) {
        this.selectedPaymentTerms = selectedPaymentTerms;
    }
    
    public String getSelectedNumber() {
        return selectedNumber;
    }
    
    /**
     * Yields the string "0" when no duration is set; the field itself stays null and is still left
     * out of the JSON.
     */
    public String getSelectedNumberDuration() {
        return selectedNumberDuration != null ? selectedNumberDuration : "0";
    }
    
    public Ekyc2Plan getSelectedPlan() {
        return selectedPlan;
    }
    
    public PlanType getSelectedPlanType() {
        return selectedPlanType;
    }
    
    public void setSelectedNumber(String selectedNumber) {
        this.selectedNumber = selectedNumber;
    }
    
    public void setSelectedNumberDuration(String selectedNumberDuration) {
        this.selectedNumberDuration = selectedNumberDuration;
    }
    
    /**
     * The plan's concrete class decides which JSON key and which Parcel tag are written.
     */
    public void setSelectedPlan(Ekyc2Plan selectedPlan) {
        this.selectedPlan = selectedPlan;
    }
    
    public void setSelectedPlanType(PlanType selectedPlanType) {
        this.selectedPlanType = selectedPlanType;
    }

    public String getSumsubUserID() {
        return sumsubUserID;
    }

    public void setSumsubUserID(String sumsubUserID) {
        this.sumsubUserID = sumsubUserID;
    }

    public Ekyc2SumSubInfo getSumSubInfo() {
        return sumSubInfo;
    }

    public void setSumSubInfo(Ekyc2SumSubInfo sumSubInfo) {
        this.sumSubInfo = sumSubInfo;
    }

    public SimDeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public void setDeliveryMethod(SimDeliveryMethod deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }
    
    public void setDeliveryMethods(ArrayList<SimDeliveryMethod> deliveryMethods) {
        this.deliveryMethods = deliveryMethods;
    }
    
    /**
     * Returns the live list; both writers serialise whatever it holds when they are called.
     */
    public ArrayList<SimDeliveryMethod> getDeliveryMethods() {
        return deliveryMethods;
    }
    
    public SimDeliveryDetails getDeliveryDetails() {
        return deliveryDetails;
    }

    public void setDeliveryDetails(SimDeliveryDetails deliveryDetails) {
        this.deliveryDetails = deliveryDetails;
    }
    
    public String getTransactionID() {
        return transactionID;
    }
    
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public SaveState getSaveState() {
        return saveState;
    }

    public SimTypeCard getSimCardType() {
        return simCardType;
    }

    public SheetDeviceEsimActivation.Option getEsimOptionSelected() {
        return esimOptionSelected;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }
    
    public void setSimCardType(SimTypeCard simCardType) {
        this.simCardType = simCardType;
    }

    public void setEsimOptionSelected(SheetDeviceEsimActivation.Option esimOption) {
        this.esimOptionSelected = esimOption;
    }

    /**
     * Reports no special contents such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. writeParcelable and
     * writeString accept null objects and strings, but the enum fields must be non-null because
     * ordinal() is called on them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(saveState.ordinal());
        dest.writeString(transactionID);
        dest.writeString(sessionId);
        dest.writeParcelable(selectedDevice, 0);
        dest.writeParcelable(selectedStorage, 0);
        dest.writeParcelable(selectedColor, 0);
        writeParcelableMap(dest, mapSelectedBundleColors);
        dest.writeInt(selectedPaymentTerms.ordinal());
        dest.writeParcelable(selectedInstallmentOption, 0);
        dest.writeInt(selectedPlanType.ordinal());
        // The class tag goes before the plan so the reader can choose a class loader; a null plan
        // writes "other" followed by a null parcelable.
        if(selectedPlan instanceof SimPrepaidPlan)
            dest.writeString("SimPrepaidPlan");
        else if(selectedPlan instanceof SimPostpaidPlan)
            dest.writeString("SimPostpaidPlan");
        else
            dest.writeString("other");
        dest.writeParcelable(selectedPlan, 0);
        dest.writeString(selectedNumber);
        dest.writeString(selectedNumberDuration);
        dest.writeString(sumsubUserID);
        dest.writeParcelable(sumSubInfo, 0);
        dest.writeParcelable(simCardType, 0);
        dest.writeInt(esimOptionSelected.ordinal());
        dest.writeParcelable(deliveryMethod, 0);
        dest.writeParcelable(deliveryDetails, 0);
        dest.writeList(deliveryMethods);
        dest.writeString(deviceID);
        dest.writeString(disclaimer);
    }
    
    /**
     * Android uses this to rebuild an order from a Parcel; it delegates to the Parcel constructor,
     * and newArray only allocates an empty typed array.
     */
    public static final Parcelable.Creator<DeviceOrder> CREATOR = new Parcelable.Creator<>() {
        public DeviceOrder createFromParcel(Parcel in) {
            return new DeviceOrder(in);
        }

        public DeviceOrder[] newArray(int size) {
            return new DeviceOrder[size];
        }
    };
}
