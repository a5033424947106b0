/*
 * Describes one trending-device card on the shop home page. Device.fromJSONObject parses the
 * device from the same JSON object, and the card adds colors, an optional image, an optional nudge
 * label from a nested tag object, a sort order and an event name. fromJSONObject fills the fields,
 * and writeToParcel and the parcel constructor carry them across components in one fixed order.
 * getImage returns the card's own image or falls back to the device's main image.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;

import org.json.JSONObject;

public class ShopTrendingDevice extends StcParcelable
{

    private Device device;

    private String bgColor;
    private String fontColor;
    private String strikeThroughFontColor;
    private String nudgeText;
    private String nudgeBgColor;
    private String nudgeIcon;

    private long sortOrder;

    private String image = null;

    private String segmentEventName;

    public static final Parcelable.Creator<ShopTrendingDevice> CREATOR = new Parcelable.Creator<ShopTrendingDevice>()
    {
        @Override
        public ShopTrendingDevice createFromParcel(Parcel in)
        {
            return new ShopTrendingDevice(in);
        }

        @Override
        public ShopTrendingDevice[] newArray(int size)
        {
            return new ShopTrendingDevice[size];
        }
    };

    public ShopTrendingDevice()
    {
        // DO NOTHING.
    }


    public ShopTrendingDevice(Parcel in)
    {
        device = in.readParcelable(Device.class.getClassLoader());
        bgColor = in.readString();
        fontColor = in.readString();
        strikeThroughFontColor = in.readString();
        nudgeText = in.readString();
        nudgeBgColor = in.readString();
        nudgeIcon = in.readString();
        sortOrder = in.readLong();
        image = in.readString();
        segmentEventName = in.readString();
    }


    public static ShopTrendingDevice fromJSONObject(JSONObject object) throws Exception
    {
        ShopTrendingDevice trendingDevice = new ShopTrendingDevice();
        // The whole card object is handed to Device, so device fields and card fields sit at the
        // same level of one JSON object.
        trendingDevice.device = Device.fromJSONObject(object);

        // Each color has a fixed hex fallback that is used when its key is absent; for example,
        // the background falls back to white.
        trendingDevice.bgColor =StcObject.readColorString(object, "bg_color", "#ffffff", false);
        trendingDevice.fontColor = StcObject.readColorString(object, "font_color", "#1D252D", false);
        trendingDevice.strikeThroughFontColor = StcObject.readColorString(object, "strikethrought_color","#FF375E", false);
        trendingDevice.image = StcObject.readString(object, "image2", false);
        // Both null and empty values skip the prefix, so an empty image stays empty and getImage
        // can still fall back to the device image.
        if (trendingDevice.image != null && trendingDevice.image.length() > 0) {
            trendingDevice.image = "https://shop.telecom.example/image/" + trendingDevice.image;
        }
        JSONObject tag = object.optJSONObject("tag");
        // Without a tag object, all three nudge fields stay null. With one, text is required:
        // getString throws JSONException if it is missing, which fails the whole parse. The
        // background color and the icon are optional.
        if (tag != null)
        {
            trendingDevice.nudgeText = tag.getString("text");
            trendingDevice.nudgeBgColor = StcObject.readColorString(tag, "background_color", "#ff375e", false);
            trendingDevice.nudgeIcon = StcObject.readString(tag, "icon", false);
        }
        trendingDevice.sortOrder = StcObject.readLong(object, "sort_order", 0L, false);
        trendingDevice.segmentEventName = StcObject.readString(object, "action_segment_event", false);

        return trendingDevice;
    }

    public String getNudgeIcon()
    {
        return nudgeIcon;
    }

    public String getNudgeBgColor()
    {
        return nudgeBgColor;
    }

    public long getSortOrder()
    {
        return sortOrder;
    }

    public String getNudgeText()
    {
        return nudgeText;
    }

    public Device getDevice()
    {
        return device;
    }

    public String getBgColor()
    {
        return bgColor;
    }

    public String getFontColor()
    {
        return fontColor;
    }

    public String getStrikeThroughFontColor()
    {
        return strikeThroughFontColor;
    }

    public void setNudgeText(String nudgeText)
    {
        this.nudgeText = nudgeText;
    }

    /**
     * Returns the card image when it has non-whitespace content, otherwise the device's main
     * image. This reads device, so an instance made with the empty constructor and no device
     * throws here when image is blank.
     */
    public String getImage() {
        if (image == null || image.trim().length() == 0) {
            return device.getMainImage();
        }
        return image;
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
        // Device is written as a nested Parcelable with flags 0 and read back with Device's class
        // loader; the order of every write here must match the parcel constructor.
        dest.writeParcelable(device, 0);
        dest.writeString(bgColor);
        dest.writeString(fontColor);
        dest.writeString(strikeThroughFontColor);
        dest.writeString(nudgeText);
        dest.writeString(nudgeBgColor);
        dest.writeString(nudgeIcon);
        dest.writeLong(sortOrder);
        dest.writeString(image);
        dest.writeString(segmentEventName);
    }

}
