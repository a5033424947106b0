/*
 * Holds one top-brand tile for the shop home page. fromJSONObject builds it from a JSON object,
 * and it travels between Android components as a Parcelable. The factory reads the image path,
 * action type and link, sort order and event name. It turns the image path into a full address
 * under a fixed image base URL. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import org.json.JSONObject;

public class ShopTopBrand extends StcParcelable
{


    private String image;
    private String actionType;
    private String actionLink;
    private long sortOrder;

    private String segmentEventName;

    /**
     * Rebuilds instances from a parcel through the parcel constructor; newArray returns an array
     * of the requested size with every slot null.
     */
    public static final Parcelable.Creator<ShopTopBrand> CREATOR = new Parcelable.Creator<ShopTopBrand>()
    {
        @Override
        public ShopTopBrand createFromParcel(Parcel in)
        {
            return new ShopTopBrand(in);
        }

        @Override
        public ShopTopBrand[] newArray(int size)
        {
            return new ShopTopBrand[size];
        }
    };

    public ShopTopBrand()
    {
    }


    /**
     * Must read the same fields in the same order as writeToParcel, so adding a field means
     * changing both methods together.
     */
    public ShopTopBrand(Parcel in)
    {
        image = in.readString();
        actionType = in.readString();
        actionLink = in.readString();
        sortOrder = in.readLong();
        segmentEventName = in.readString();
    }

    public static ShopTopBrand fromJSONObject(JSONObject object) throws Exception
    {

        ShopTopBrand shopTopBrand = new ShopTopBrand();
        shopTopBrand.image = StcObject.readString(object, "image", false);
        // The base URL is added only when the key gave a non-null value, so a missing image stays
        // null instead of becoming a bare base address.
        if (shopTopBrand.image != null)
        {
            shopTopBrand.image = "https://shop.telecom.example/image/" + shopTopBrand.image;
        }
        // Action type falls back to native when the key is absent, and sort order falls back to 0.
        shopTopBrand.actionType = StcObject.readString(object, "action_type", "native", false);
        shopTopBrand.actionLink = StcObject.readString(object, "action_link", true);
        shopTopBrand.sortOrder = StcObject.readLong(object, "sort_order", 0L, false);
        shopTopBrand.segmentEventName = StcObject.readString(object, "action_segment_event", false);

        return shopTopBrand;
    }


    public long getSortOrder()
    {
        return sortOrder;
    }

    public String getActionLink()
    {
        return actionLink;
    }

    public String getActionType()
    {
        return actionType;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

    public String getSegmentEventName() {
        return segmentEventName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(image);
        dest.writeString(actionType);
        dest.writeString(actionLink);
        dest.writeLong(sortOrder);
        dest.writeString(segmentEventName);
    }

}
