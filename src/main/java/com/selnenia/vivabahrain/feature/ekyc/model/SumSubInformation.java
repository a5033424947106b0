/*
 * Holds five identity strings (full name, date of birth, nationality, id, expiry date) and copies
 * them to and from JSON and Parcels in one fixed field order.
 */
package com.selnenia.vivabahrain.feature.ekyc.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SumSubInformation implements Parcelable {

    private String fullname,  dateOfBirth,  nationality,  id,  expiryDate;

    public SumSubInformation() {
    }

    public SumSubInformation(String fullname, String dateOfBirth, String nationality, String id, String expiryDate) {
        this.fullname = fullname;
        this.dateOfBirth = dateOfBirth;
        this.nationality = nationality;
        this.id = id;
        this.expiryDate = expiryDate;
    }

    /**
     * Reads the five strings in the same order writeToParcel writes them.
     */
    public SumSubInformation(Parcel in) {
        fullname = in.readString();
        dateOfBirth = in.readString();
        nationality = in.readString();
        id = in.readString();
        expiryDate = in.readString();
    }

    /**
     * Uses getString, so all five keys are required and a missing one throws a JSONException,
     * which Order.createObject passes on. Non-string values such as numbers are converted to their
     * string form.
     */
    public static SumSubInformation createObject(JSONObject object) throws Exception {
        final SumSubInformation sumSubInformation = new SumSubInformation();
        sumSubInformation.fullname = object.getString("fullname");
        sumSubInformation.dateOfBirth = object.getString("date_of_birth");
        sumSubInformation.nationality = object.getString("nationality");
        sumSubInformation.id = object.getString("id");
        sumSubInformation.expiryDate = object.getString("expiry_date");
        return sumSubInformation;
    }

    /**
     * Null fields are left out of the result because org.json removes a key put with null.
     * createObject needs all five keys, so only objects with every field set read back from this
     * JSON.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject object = new JSONObject();
        object.put("fullname", fullname);
        object.put("date_of_birth", dateOfBirth);
        object.put("nationality", nationality);
        object.put("id", id);
        object.put("expiry_date", expiryDate);
        return object;
    }

    public String getId() {
        return id;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getFullname() {
        return fullname;
    }

    public String getNationality() {
        return nationality;
    }

    public static final Creator<SumSubInformation> CREATOR = new Creator<SumSubInformation>() {
        @Override
        public SumSubInformation createFromParcel(Parcel in) {
            return new SumSubInformation(in);
        }

        @Override
        public SumSubInformation[] newArray(int size) {
            return new SumSubInformation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fullname);
        parcel.writeString(dateOfBirth);
        parcel.writeString(nationality);
        parcel.writeString(id);
        parcel.writeString(expiryDate);
    }
}
