/*
 * Parcelable holder for a message with a title, subtitle and button label, built from a JSON
 * object and passed between Android components through a Parcel.
 */
package com.selnenia.vivabahrain.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class GlobalMessage implements Parcelable {
  private String title;
  private String subTitle;
  private String button;

  public GlobalMessage(){
  }

  public GlobalMessage(Parcel parcel) {
    title = parcel.readString();
    subTitle = parcel.readString();
    button = parcel.readString();
  }

  public static final Parcelable.Creator<GlobalMessage> CREATOR = new Parcelable.Creator<GlobalMessage>() {
    public GlobalMessage createFromParcel(Parcel source) {
      return new GlobalMessage(source);
    }

    public GlobalMessage[] newArray(int size) {
      return new GlobalMessage[size];
    }
  };

  /**
   * Reads the JSON keys button, title and subtitle (lowercase) through StcObject.readString,
   * passing true only for title; any exception thrown there reaches the caller.
   */
  public static GlobalMessage createMaintenanceMessage(JSONObject object) throws Exception {
    GlobalMessage maintenanceMessage = new GlobalMessage();
    maintenanceMessage.button = StcObject.readString(object, "button", false);
    maintenanceMessage.title = StcObject.readString(object, "title", true);
    maintenanceMessage.subTitle = StcObject.readString(object, "subtitle", false);
    return maintenanceMessage;
  }

  public String getButton() {
    return button;
  }

  public String getSubTitle() {
    return subTitle;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match the read order in the Parcel constructor (title, subtitle, button),
    // or the fields come back swapped.
    dest.writeString(title);
    dest.writeString(subTitle);
    dest.writeString(button);
  }
}
