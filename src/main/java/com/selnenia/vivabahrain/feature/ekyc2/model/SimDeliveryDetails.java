/*
 * Holds a SIM delivery address (house, building, road, block, city), a contact number, an email
 * and a free-text description, and moves them between constructors, a Parcel and a JSON object.
 * Parcel reads and writes use the same eight-field order. JSON uses the keys house, building,
 * road, block, city, contact_number, email and description in both directions. Only contactNumber
 * and email have setters; the address fields stay as a constructor or fromJsonObject set them.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * This class represents the delivery details for the delivery method of a sim.
 */
public class SimDeliveryDetails implements Parcelable {

    public static final Creator<SimDeliveryDetails> CREATOR = new Creator<SimDeliveryDetails>() {
        @Override
        public SimDeliveryDetails createFromParcel(Parcel in) {
            return new SimDeliveryDetails(in);
        }

        @Override
        public SimDeliveryDetails[] newArray(int size) {
            return new SimDeliveryDetails[size];
        }
    };

    private String house;
    private String building;
    private String road;
    private String block;
    private String city;
    private String contactNumber;
    private String email;
    private String description;

    /**
     * Leaves every field null; fromJsonObject uses it and then assigns the fields directly.
     */
    public SimDeliveryDetails() {}

    /**
     * Address-only form: contactNumber and email stay null until setContactNumber and setEmail are
     * called.
     */
    public SimDeliveryDetails(String house, String building, String road, String block, String city, String description) {

        this.house = house;
        this.building = building;
        this.road = road;
        this.block = block;
        this.city = city;

        this.description = description;
    }

    public SimDeliveryDetails(
            String house,
            String building,
            String road,
            String block,
            String city,
            String contactNumber,
            String email,
            String description) {

        this.house = house;
        this.building = building;
        this.road = road;
        this.block = block;
        this.city = city;

        this.description = description;
        this.contactNumber = contactNumber;
        this.email = email;
    }

    /**
     * Reads the eight strings in the order writeToParcel writes them; a change to one order must
     * be made in the other too.
     */
    public SimDeliveryDetails(Parcel parcel) {

        this.house = parcel.readString();
        this.building = parcel.readString();
        this.road = parcel.readString();
        this.block = parcel.readString();
        this.city = parcel.readString();
        this.contactNumber = parcel.readString();
        this.email = parcel.readString();
        this.description = parcel.readString();
    }

    /**
     * Uses JSONObject.getString, so a missing key throws JSONException and no partially filled
     * object is returned.
     */
    public static SimDeliveryDetails fromJsonObject(JSONObject ob) throws Exception {

        SimDeliveryDetails simDeliveryDetails = new SimDeliveryDetails();
        simDeliveryDetails.house = ob.getString("house");
        simDeliveryDetails.building = ob.getString("building");
        simDeliveryDetails.road = ob.getString("road");
        simDeliveryDetails.block = ob.getString("block");
        simDeliveryDetails.city = ob.getString("city");
        simDeliveryDetails.contactNumber = ob.getString("contact_number");
        simDeliveryDetails.email = ob.getString("email");
        simDeliveryDetails.description = ob.getString("description");

        return simDeliveryDetails;
    }

    /**
     * JSONObject.put removes a key whose value is null, so a null field is left out of the result.
     * Feeding such output back to fromJsonObject then throws on that missing key.
     */
    public JSONObject toJSONObject() throws Exception {

        JSONObject ob = new JSONObject();
        ob.put("house", house);
        ob.put("building", building);
        ob.put("road", road);
        ob.put("block", block);
        ob.put("city", city);
        ob.put("contact_number", contactNumber);
        ob.put("email", email);
        ob.put("description", description);

        return ob;
    }

    public String getBlock() {

        return block;
    }

    public String getCity() {

        return city;
    }

    public String getContactNumber() {

        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {

        this.contactNumber = contactNumber;
    }

    public String getDescription() {

        return description;
    }

    public String getEmail() {

        return email;
    }

    public void setEmail(String email) {

        this.email = email;
    }

    public String getBuilding() {

        return building;
    }

    public String getHouse() {

        return house;
    }

    public String getRoad() {

        return road;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * Parcel.writeString accepts null, so unset fields come back as null on the reading side.
     */
    @Override
    public void writeToParcel(Parcel dest, int i) {

        dest.writeString(house);
        dest.writeString(building);
        dest.writeString(road);
        dest.writeString(block);
        dest.writeString(city);
        dest.writeString(contactNumber);
        dest.writeString(email);
        dest.writeString(description);
    }
}
