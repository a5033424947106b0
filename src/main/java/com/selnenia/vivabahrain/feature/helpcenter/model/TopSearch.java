/*
 * Holds one top-search entry of six strings, filled by createObject from JSON or rebuilt from a
 * Parcel through CREATOR. Every field, position included, is kept as text. The Parcel constructor
 * reads the fields in the same order writeToParcel writes them.
 */
package com.selnenia.vivabahrain.feature.helpcenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
{
"id":"18",
"title":"Emergency Device Replacement",
"category":"Device",
"color":"#016AC1",
"icon":"<image url>",
"position":"3"
}
**/
public class TopSearch extends StcObject implements Parcelable {

    private String id;
    private String title;
    private String category;
    private String color;
    private String icon;
    private String position;

    public TopSearch() {
    }

    /**
     * Protected, so code outside the package and subclasses rebuilds entries only through CREATOR;
     * the reads must keep writeToParcel's order.
     */
    protected TopSearch(Parcel in) {
        id = in.readString();
        title = in.readString();
        category = in.readString();
        color = in.readString();
        icon = in.readString();
        position = in.readString();
    }

    /**
     * readString is called unqualified because TopSearch extends StcObject; only JSONException is
     * declared, so callers need no broader catch.
     */
    public static TopSearch createObject(JSONObject jsonObject) throws JSONException {
        TopSearch t = new TopSearch();

        t.id = readString(jsonObject, "id", false);
        t.title = readString(jsonObject, "title", false);
        t.category = readString(jsonObject, "category", false);
        t.color = readString(jsonObject, "color", false);
        t.icon = readString(jsonObject, "icon", false);
        t.position = readString(jsonObject, "position", false);

        return t;
    }

    public String getId() {
        return id;
    }


    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Position stays a string such as 3; compared as text, 10 sorts before 3, so numeric ordering
     * needs parsing first.
     */
    public String getPosition() {
        return position;
    }

    public static final Creator<TopSearch> CREATOR = new Creator<TopSearch>() {
        @Override
        public TopSearch createFromParcel(Parcel in) {
            return new TopSearch(in);
        }

        @Override
        public TopSearch[] newArray(int size) {
            return new TopSearch[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the contract with the Parcel constructor, and null fields come back as
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(category);
        dest.writeString(color);
        dest.writeString(icon);
        dest.writeString(position);
    }
}
