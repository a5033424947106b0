/*
 * Holds the fields shared by every add-on model: identity and text, price and data amounts, call
 * and SMS allowances as text, country and application lists, recurrence, activation date, and the
 * active and deactivatable flags. fillObject copies them from a JSON object, and subclasses call
 * it from their own createObject before reading their extra keys. The Parcel constructor and
 * writeToParcel define one fixed field order, which subclasses extend by calling super first and
 * then appending their own fields. getPrice and getRecurrentState derive display values from the
 * raw fields instead of returning them as stored.
 */
package com.selnenia.vivabahrain.feature.addons.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class StcAddon extends StcObject implements Parcelable {

    private String  partCode                = null;
    private String  displayName             = null;
    private String  description             = null;
    private String  category                = null;
    private String  subCategory             = null;
    private String  validity                = null;
    /**
     * Stored as read. getPrice hides negative values, so this field itself may be below zero.
     */
    private double  price                   = 0;
    private double  data                    = 0;
    private String  onNetMinutes            = null;
    private String  offNetMinutes           = null;
    private String  localMinutes            = null;
    private String  gccMinutes              = null;
    private String  incomingCalls           = null;
    private String  internationalMinutes    = null;
    private String  discountedCallingRate   = null;
    private String  sms                     = null;
    /**
     * Starts as an empty list so the Parcel constructor's readStringList has a list to fill.
     * fillObject replaces it with the list read from JSON.
     */
    private ArrayList<String>    countries  = new ArrayList<String>();
    private String  autoRenewal             = null;
    private String  contractDuration        = null;
    private ArrayList<String>    applications = new ArrayList<String>();
    private String  recurrence              = null;
    private String  activationDate          = null;
    /**
     * Protected so subclasses can set it directly, as StcAddonActive does after fillObject.
     */
    protected boolean active                = false;
    /**
     * Defaults to true for objects built with the no-argument constructor. fillObject and the
     * Parcel constructor both assign it.
     */
    private boolean deactivatable            = true;

    /**
     * Recurrence categories. getRecurrentState maps the recurrence text onto ONETIME, RECURRENT or
     * NA only.
     */
    public enum State {
        NA,
        ACTIVE,
        ONETIMEANDRECURRENT,
        ONETIME,
        RECURRENT,
    }

    public StcAddon() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which is not declaration order:
     * the two lists come after active and before deactivatable. Any new field must be added at the
     * same position on both sides.
     */
    public StcAddon(Parcel in) {
        partCode = in.readString();
        displayName = in.readString();
        description = in.readString();
        category = in.readString();
        subCategory = in.readString();
        validity = in.readString();
        price = in.readDouble();
        data = in.readDouble();
        onNetMinutes = in.readString();
        offNetMinutes = in.readString();
        localMinutes = in.readString();
        gccMinutes = in.readString();
        incomingCalls = in.readString();
        internationalMinutes = in.readString();
        discountedCallingRate = in.readString();
        sms = in.readString();
        autoRenewal = in.readString();
        contractDuration = in.readString();
        recurrence = in.readString();
        activationDate = in.readString();
        // Read as an int, where 1 means true and anything else means false.
        active = in.readInt() == 1;
        // Fills the lists already created by the field initialisers rather than assigning new
        // ones.
        in.readStringList(countries);
        in.readStringList(applications);
        deactivatable = in.readInt() == 1;
    }

    /**
     * Android uses this static CREATOR to rebuild plain StcAddon instances. Each subclass declares
     * its own so that its extra fields are read too.
     */
    public static final Creator<StcAddon> CREATOR = new Creator<StcAddon>() {
        public StcAddon createFromParcel(Parcel in) {
            return new StcAddon(in);
        }

        public StcAddon[] newArray(int size) {
            return new StcAddon[size];
        }
    };

    /**
     * Overwrites every shared field of the given addon from the JSON keys, including active and
     * deactivatable. A caller that wants a fixed value for either must set it after this call.
     */
    public static void fillObject(JSONObject nObj, StcAddon mNotification) throws Exception {

        mNotification.partCode = readString(nObj, "part_code", false);
        mNotification.displayName = readString(nObj, "display_name", false);
        mNotification.description = readString(nObj, "description", false);
        mNotification.category = readString(nObj, "category", false);
        mNotification.subCategory = readString(nObj, "sub_category", false);
        mNotification.validity = readString(nObj, "validity", false);
        mNotification.price = readDouble(nObj, "price", false);
        mNotification.data = readDouble(nObj, "data", false);
        mNotification.onNetMinutes = readString(nObj, "on_net_minutes", false);
        mNotification.offNetMinutes = readString(nObj, "off_net_minutes", false);
        mNotification.localMinutes = readString(nObj, "local_minutes", false);
        mNotification.gccMinutes = readString(nObj, "gcc_minutes", false);
        mNotification.incomingCalls = readString(nObj, "incoming_calls", false);
        mNotification.internationalMinutes = readString(nObj, "international_minutes", false);
        mNotification.discountedCallingRate = readString(nObj, "discounted_calling_rate", false);
        mNotification.sms = readString(nObj, "sms", false);
        mNotification.countries = readStringList(nObj, "countries", false);
        mNotification.autoRenewal = readString(nObj, "auto_renewal", false);
        mNotification.contractDuration = readString(nObj, "contract_duration", false);
        mNotification.applications = readStringList(nObj, "applications", false);
        mNotification.recurrence = readString(nObj, "recurrence", false);
        mNotification.activationDate = readString(nObj, "activation_date", false);
        // Reads the JSON active flag; StcAddonActive replaces it with true afterwards.
        mNotification.active = readBoolean(nObj, "active", false);
        mNotification.deactivatable = readBoolean(nObj, "deactivatable", false);

    }

    /**
     * Builds a base add-on with only the shared fields; subclasses use their own createObject to
     * add theirs.
     */
    public static StcAddon createObject(JSONObject nObj) throws Exception {

        final StcAddon mNotification = new StcAddon();

        fillObject(nObj, mNotification);

        return mNotification;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    /**
     * Clamps negative prices to zero for callers: a stored -1.5 returns 0.0, while 2.5 is returned
     * as is.
     */
    public double getPrice() {
        if (price < 0){
            return 0.0d;
        }
        return price;
    }

    /**
     * Takes a Float, which is unboxed and widened into the double field.
     */
    public void setPrice(Float price) {
        this.price = price;
    }

    public double getData() {
        return data;
    }

    public String getOnNetMinutes() {
        return onNetMinutes;
    }

    public void setOnNetMinutes(String onNetMinutes) {
        this.onNetMinutes = onNetMinutes;
    }

    public String getOffNetMinutes() {
        return offNetMinutes;
    }

    public void setOffNetMinutes(String offNetMinutes) {
        this.offNetMinutes = offNetMinutes;
    }

    public String getLocalMinutes() {
        return localMinutes;
    }

    public void setLocalMinutes(String localMinutes) {
        this.localMinutes = localMinutes;
    }

    public String getGccMinutes() {
        return gccMinutes;
    }

    public void setGccMinutes(String gccMinutes) {
        this.gccMinutes = gccMinutes;
    }

    public String getIncomingCalls() {
        return incomingCalls;
    }

    public void setIncomingCalls(String incomingCalls) {
        this.incomingCalls = incomingCalls;
    }

    public String getInternationalMinutes() {
        return internationalMinutes;
    }

    public void setInternationalMinutes(String internationalMinutes) {
        this.internationalMinutes = internationalMinutes;
    }

    public String getDiscountedCallingRate() {
        return discountedCallingRate;
    }

    public void setDiscountedCalling_Rate(String discountedCalling_Rate) {
        this.discountedCallingRate = discountedCalling_Rate;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    /**
     * Returns the stored list itself, so changes a caller makes show up in this addon and in what
     * writeToParcel later writes.
     */
    public ArrayList<String> getCountries() {
        return countries;
    }

    public String getAutoRenewal() {
        return autoRenewal;
    }

    public void setAutoRenewal(String autoRenewal) {
        this.autoRenewal = autoRenewal;
    }

    public String getContractDuration() {
        return contractDuration;
    }

    public void setContractDuration(final String mContractDuration) {
        this.contractDuration = mContractDuration;
    }

    public void setActivationDate(final String pActivationDate) {
        this.activationDate = pActivationDate;
    }
    /**
     * Lets callers change the flag after creation. The value survives parcelling through the int
     * written in writeToParcel.
     */
    public void setActive(final boolean pActive) {
        this.active = pActive;
    }

    public ArrayList<String> getApplications() {
        return applications;
    }

    /**
     * Treats a missing, empty or case-insensitive "onetime" recurrence as ONETIME, and a
     * case-insensitive "recurring" as RECURRENT. Anything else, for example "monthly", gives NA.
     */
    public State getRecurrentState() {
        if (recurrence == null) {
            return State.ONETIME;
        } else if (recurrence.equals("") || recurrence.compareToIgnoreCase("onetime") == 0) {
            return State.ONETIME;
        } else if (recurrence.equalsIgnoreCase("recurring")) {
            return State.RECURRENT;
        } else {
            return State.NA;
        }
    }

    public boolean isActive() {
        return active;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public Boolean isDeactivatable() {
        return deactivatable;
    }

    public void setDeactivatable(Boolean deactivatable) {
        this.deactivatable = deactivatable;
    }

    /**
     * Booleans go out as 1 or 0 ints and lists go out through writeStringList, matching the reads
     * in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(partCode);
        parcel.writeString(displayName);
        parcel.writeString(description);
        parcel.writeString(category);
        parcel.writeString(subCategory);
        parcel.writeString(validity);
        parcel.writeDouble(price);
        parcel.writeDouble(data);
        parcel.writeString(onNetMinutes);
        parcel.writeString(offNetMinutes);
        parcel.writeString(localMinutes);
        parcel.writeString(gccMinutes);
        parcel.writeString(incomingCalls);
        parcel.writeString(internationalMinutes);
        parcel.writeString(discountedCallingRate);
        parcel.writeString(sms);
        parcel.writeString(autoRenewal);
        parcel.writeString(contractDuration);
        parcel.writeString(recurrence);
        parcel.writeString(activationDate);
        parcel.writeInt(active ? 1 : 0);
        parcel.writeStringList(countries);
        parcel.writeStringList(applications);
        parcel.writeInt(deactivatable ? 1 : 0);
    }

    /**
     * Returns 0 because nothing written holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
