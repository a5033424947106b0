/*
 * Holds one delivery address and moves it between three forms: JSON from address responses, read
 * by fromJsonObject and written back by toJSONObject under the same keys; JSON from order data,
 * read by createObjectForOrders under different keys; and an Android Parcel. The two JSON readers
 * fill different fields. Only the order reader fills email, and only the address reader fills id
 * and isDefault. The Parcel constructor and writeToParcel share one fixed field order, and both
 * must keep it.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class DeliveryAddress extends StcObject implements Parcelable {
    /**
     * id stays null unless fromJsonObject or setId sets it; createObjectForOrders never fills it.
     */
    private String id = null;
    private String type = null;
    private String tag;
    private String description;
    private String city;
    private String block;
    private String building;
    private String road;
    private boolean isDefault = false;
    private String floor;
    private String altNumber = null;
    private String email = null;

    public DeliveryAddress() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, type, floor, building,
     * road, block, city, description, tag, isDefault, altNumber, email. Reordering either side
     * shifts every later value into the wrong field.
     */
    public DeliveryAddress(Parcel in) {
        id = in.readString();
        type = in.readString();
        floor = in.readString();
        building = in.readString();
        road = in.readString();
        block = in.readString();
        city = in.readString();
        description = in.readString();
        tag = in.readString();
        // isDefault travels as an int, 1 for true and 0 for false, so any value other than 1 reads
        // back as false.
        isDefault = (in.readInt() == 1);
        altNumber = in.readString();
        email = in.readString();
    }

    /**
     * Maps the address response keys onto fields. address_id is read with the flag set to true,
     * while every other key passes false. email is not read here and keeps its default of null.
     */
    public static DeliveryAddress fromJsonObject(JSONObject jsonObject) throws Exception {
        DeliveryAddress object = new DeliveryAddress();
        object.id = readString(jsonObject, "address_id", true);
        object.type = readString(jsonObject, "type", false);
        object.block = readString(jsonObject, "blockNumber", false);
        object.building = readString(jsonObject, "BuildNo", false);
        object.floor = readString(jsonObject, "floorNumber", false);
        object.description = readString(jsonObject, "description", false);
        object.tag = readString(jsonObject, "tag", false);
        object.city = readString(jsonObject, "city", false);
        object.road = readString(jsonObject, "RoadNo", false);
        object.isDefault = readBoolean(jsonObject, "isDefault", false);
        object.altNumber = readString(jsonObject, "altnumber", false);
        return object;
    }

    /**
     * Writes the same keys fromJsonObject reads, so a parsed address written back keeps its key
     * names; email is not written. In org.json, putting a null value removes the key, so unset
     * fields are left out of the result.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("address_id", id);
        jsonObject.put("type", type);
        jsonObject.put("blockNumber", block);
        jsonObject.put("BuildNo", building);
        jsonObject.put("floorNumber", floor);
        jsonObject.put("description", description);
        jsonObject.put("tag", tag);
        jsonObject.put("city", city);
        jsonObject.put("RoadNo", road);
        jsonObject.put("isDefault", isDefault);
        jsonObject.put("altnumber", altNumber);
        return jsonObject;
    }

    /**
     * Builds an address from order data, whose keys differ from the address response (addresstype,
     * block, building, floor, road) and which also carries email. id and isDefault are not read,
     * so they keep their defaults of null and false.
     */
    public static DeliveryAddress createObjectForOrders(JSONObject jsonObject) throws Exception {
        DeliveryAddress object = new DeliveryAddress();

        object.type = readString(jsonObject, "addresstype", false);
        object.block = readString(jsonObject, "block", false);
        object.building = readString(jsonObject, "building", false);
        object.floor = readString(jsonObject, "floor", false);
        object.email = readString(jsonObject, "email", false);
        object.description = readString(jsonObject, "description", false);
        object.tag = readString(jsonObject, "tag", false);
        object.city = readString(jsonObject, "city", false);
        object.road = readString(jsonObject, "road", false);
        object.altNumber = readString(jsonObject, "altnumber", false);
        return object;
    }

    public String getRoad() {
        return road;
    }

    public String getBuilding() {
        return building;
    }

    public String getBlock() {
        return block;
    }

    public String getCity() {
        return city;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getFloor() {
        return floor;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public String getAltNumber() {
        return altNumber;
    }

    public void setAltNumber(String altNumber) {
        this.altNumber = altNumber;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor, and allocate
     * typed arrays of them.
     */
    public static final Creator<DeliveryAddress> CREATOR = new Creator<DeliveryAddress>() {
        @Override
        public DeliveryAddress createFromParcel(Parcel in) {
            return new DeliveryAddress(in);
        }

        @Override
        public DeliveryAddress[] newArray(int size) {
            return new DeliveryAddress[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(floor);
        dest.writeString(building);
        dest.writeString(road);
        dest.writeString(block);
        dest.writeString(city);
        dest.writeString(description);
        dest.writeString(tag);
        // Must stay in step with the reads in the Parcel constructor. isDefault goes as 1 or 0,
        // and email is written last, after altNumber.
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeString(altNumber);
        dest.writeString(email);
    }
}
