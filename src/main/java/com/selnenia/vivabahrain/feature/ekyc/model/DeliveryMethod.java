/*
 * A delivery option with a name, a price kept as a string, a title and a subtitle, used when an
 * order chooses a delivery method. It extends StcObject and parses JSON with StcObject's
 * readString helper through two factories. One factory takes the name from the caller and the
 * other reads it from the JSON. Both default a missing price to "0". The object can be written
 * back to JSON or to a parcel, and setPrice is its only setter.
 */
package com.selnenia.vivabahrain.feature.ekyc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class DeliveryMethod extends StcObject implements Parcelable
{
    private String                                      name                        = null;
    private String                                      price                       = null;

    private String                                      title                       = null;
    private String                                      subTitle                    = null;

    public DeliveryMethod()
    {}

    public DeliveryMethod(Parcel in)
    {
        this.name = in.readString();
        this.price = in.readString();
        this.title = in.readString();
        this.subTitle = in.readString();
    }

    /**
     * The name comes from the caller and is not read from the JSON; if readString yields null for
     * "price", the price becomes "0" instead of staying null.
     */
    public static DeliveryMethod createObject(String name, JSONObject jsonObject) throws Exception
    {
        DeliveryMethod deliveryMethod = new DeliveryMethod();
        deliveryMethod.name = name;
        deliveryMethod.price = readString(jsonObject, "price", false);
        deliveryMethod.price = ((deliveryMethod.price != null) ? deliveryMethod.price : "0");
        deliveryMethod.title = readString(jsonObject, "title", false);
        deliveryMethod.subTitle = readString(jsonObject, "subtitle", false);
        return(deliveryMethod);
    }

    /**
     * Works like the other factory, except the name is read from the "name" key, with readString's
     * third argument set to true, unlike the other fields.
     */
    public static DeliveryMethod createObject(JSONObject jsonObject) throws Exception
    {
        DeliveryMethod deliveryMethod = new DeliveryMethod();
        deliveryMethod.name = readString(jsonObject, "name", true);
        deliveryMethod.price = readString(jsonObject, "price", false);
        deliveryMethod.price = ((deliveryMethod.price != null) ? deliveryMethod.price : "0");
        deliveryMethod.title = readString(jsonObject, "title", false);
        deliveryMethod.subTitle = readString(jsonObject, "subtitle", false);
        return(deliveryMethod);
    }

    /**
     * Uses the keys that createObject(JSONObject) reads, including lowercase "subtitle", so the
     * output can be parsed again by that factory.
     */
    public JSONObject toJSONObject() throws Exception
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", this.name);
        jsonObject.put("price", this.price);
        jsonObject.put("title", this.title);
        jsonObject.put("subtitle", this.subTitle);
        return(jsonObject);
    }

    public String getName()
    {
        return name;
    }

    public String getPrice()
    {
        return price;
    }

    /**
     * Replaces the price after parsing; the "0" default is not applied here, so null stays null.
     */
    public void setPrice(String price)
    {
        this.price = price;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubTitle()
    {
        return subTitle;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here must match the Parcel constructor: name, price, title, subtitle.
        dest.writeString(this.name);
        dest.writeString(this.price);
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
    }

    public static final Parcelable.Creator<DeliveryMethod>   CREATOR = new Parcelable.Creator<DeliveryMethod>()
    {
        public DeliveryMethod createFromParcel(Parcel in)
        {
            return new DeliveryMethod(in);
        }
        public DeliveryMethod[] newArray(int size)
        {
            return new DeliveryMethod[size];
        }
    };
}
