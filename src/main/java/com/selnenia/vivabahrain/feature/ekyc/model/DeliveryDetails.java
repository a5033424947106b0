/*
 * Holds eight delivery address and contact strings for an eKYC order and moves them between JSON,
 * parcels and callers. An object can come from the public constructor, from a Parcel, or from
 * createObject reading a JSON object. toJSONObject writes the same keys that createObject reads.
 * writeToParcel and the Parcel constructor must keep the same field order. Apart from parsing and
 * unparcelling, the fields are set only through the constructor, since only getters are exposed.
 */
package com.selnenia.vivabahrain.feature.ekyc.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class DeliveryDetails implements Parcelable
{
    private String                                      house                       = null;
    private String                                      floor                       = null;
    private String                                      road                        = null;
    private String                                      block                       = null;
    private String                                      city                        = null;
    private String                                      contactNumber               = null;
    private String                                      email                       = null;
    private String                                      description                 = null;

    /**
     * Only createObject uses this constructor; it fills the fields itself after construction.
     */
    private DeliveryDetails()
    {}

    /**
     * Reads the strings in exactly the order writeToParcel writes them, and moving either side
     * shifts every field; null strings survive because Parcel's writeString and readString carry
     * null.
     */
    public DeliveryDetails(Parcel in)
    {
        this.house = in.readString();
        this.floor = in.readString();
        this.road = in.readString();
        this.block = in.readString();
        this.city = in.readString();
        this.contactNumber = in.readString();
        this.email = in.readString();
        this.description = in.readString();
    }

    public DeliveryDetails(String house, String floor, String road, String block, String city, String contactNumber, String email, String description)
    {
        this.house = house;
        this.floor = floor;
        this.road = road;
        this.block = block;
        this.city = city;
        this.contactNumber = contactNumber;
        this.email = email;
        this.description = description;
    }

    /**
     * getString throws when a key is missing, so the absence of any of the eight keys fails the
     * whole parse and no partial object is returned; the contact number uses the key
     * "contact_number".
     */
    public static DeliveryDetails createObject(JSONObject jsonObject) throws Exception
    {
        DeliveryDetails deliveryDetails = new DeliveryDetails();
        deliveryDetails.house = jsonObject.getString("house");
        deliveryDetails.floor = jsonObject.getString("floor");
        deliveryDetails.road = jsonObject.getString("road");
        deliveryDetails.block = jsonObject.getString("block");
        deliveryDetails.city = jsonObject.getString("city");
        deliveryDetails.contactNumber = jsonObject.getString("contact_number");
        deliveryDetails.email = jsonObject.getString("email");
        deliveryDetails.description = jsonObject.getString("description");
        return(deliveryDetails);
    }

    /**
     * A null field leaves its key out of the output, because Android's JSONObject.put removes the
     * mapping when given null.
     */
    public JSONObject toJSONObject() throws Exception
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("house", this.house);
        jsonObject.put("floor", this.floor);
        jsonObject.put("road", this.road);
        jsonObject.put("block", this.block);
        jsonObject.put("city", this.city);
        jsonObject.put("contact_number", this.contactNumber);
        jsonObject.put("email", this.email);
        jsonObject.put("description", this.description);
        return(jsonObject);
    }

    public String getBlock()
    {
        return block;
    }

    public String getCity()
    {
        return city;
    }

    public String getContactNumber()
    {
        return contactNumber;
    }

    public String getDescription()
    {
        return description;
    }

    public String getEmail()
    {
        return email;
    }

    public String getFloor()
    {
        return floor;
    }

    public String getHouse()
    {
        return house;
    }

    public String getRoad()
    {
        return road;
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because the parcel holds only strings and no special contents such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.house);
        dest.writeString(this.floor);
        dest.writeString(this.road);
        dest.writeString(this.block);
        dest.writeString(this.city);
        dest.writeString(this.contactNumber);
        dest.writeString(this.email);
        dest.writeString(this.description);
    }

    /**
     * Android uses CREATOR to rebuild objects from a parcel; newArray supplies typed arrays of the
     * requested size.
     */
    public static final Parcelable.Creator<DeliveryDetails>   CREATOR = new Parcelable.Creator<DeliveryDetails>()
    {
        public DeliveryDetails createFromParcel(Parcel in)
        {
            return new DeliveryDetails(in);
        }
        public DeliveryDetails[] newArray(int size)
        {
            return new DeliveryDetails[size];
        }
    };
}
