/*
 * Describes one device with an id, a TYPE, OS, name, model, sign-in flag, location and time, plus
 * a list of MSISDN strings and a list of DeviceActivity entries. createObject builds it from JSON:
 * it turns a numeric device_type and the OS string into a TYPE, splits a comma-separated msisdns
 * value and parses recent_activity entries one by one. Parcelable support lets Android pass it
 * between components, and the parcel constructor has to read fields in exactly the order
 * writeToParcel writes them.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrustedDevice implements Parcelable {

    // region types
    public enum TYPE {
        /**
         * Constants are parceled by ordinal, so reordering or inserting them changes how earlier
         * parcels read back.
         */
        PHONE_APPLE,
        PHONE_ANDROID,
        TABLET_APPLE,
        TABLET_ANDROID,
        DESKTOP,
        OTHER
    }
    // endregion

    // region variables
    private long id = -1;
    /**
     * Stays OTHER when device_type is absent, is not 0, 1 or 2, or comes with an OS that is
     * neither android nor ios.
     */
    private TYPE type = TYPE.OTHER;
    private String os = null;
    private String name = null;
    private String model = null;
    /**
     * isSignedIn, location and time are not read by createObject; they change only through setters
     * or the parcel constructor.
     */
    private boolean isSignedIn = false;
    private String location = null;
    private String time = null;
    /**
     * Both lists are created here and never replaced, so the parcel constructor can read straight
     * into them.
     */
    private ArrayList<String> associations = new ArrayList<>();
    private ArrayList<DeviceActivity> activity = new ArrayList<>();

    // endregion

    // region methods
    public TrustedDevice() {
    }

    public TrustedDevice(Parcel parcel) {
        // The order must match writeToParcel (id, os, type, name, flag, location, time, model,
        // then the two lists); any mismatch shifts every later value.
        this.id = parcel.readLong();
        this.os = parcel.readString();
        this.type = TYPE.values()[parcel.readInt()];
        this.name = parcel.readString();
        this.isSignedIn = parcel.readInt() == 1;
        this.location = parcel.readString();
        this.time = parcel.readString();
        this.model = parcel.readString();
        parcel.readList(associations,null);
        parcel.readTypedList(activity,DeviceActivity.CREATOR);
    }

    public static TrustedDevice createObject(JSONObject jsonObject) throws Exception {
        TrustedDevice trustedDevice = new TrustedDevice();
        // id is required: getLong throws when it is missing or not numeric, unlike the optional
        // keys below, which are checked with has and isNull first.
        trustedDevice.setId(jsonObject.getLong("id"));

        if (jsonObject.has("devicename") && !jsonObject.isNull("devicename")) {
            trustedDevice.setName(jsonObject.getString("devicename"));
        }

        if (jsonObject.has("devicemodel") && !jsonObject.isNull("devicemodel")) {
            trustedDevice.setModel(jsonObject.getString("devicemodel"));
        }

        // The OS must be set before device_type is mapped, because the mapping reads getOs().
        if (jsonObject.has("device_os") && !jsonObject.isNull("device_os")) {
            trustedDevice.setOs(jsonObject.getString("device_os"));
        }

        if (jsonObject.has("device_type") && !jsonObject.isNull("device_type")) {
            int deviceType = jsonObject.getInt("device_type");
            // Code 0 gives DESKTOP whatever the OS, while 1 (phone) and 2 (tablet) are refined by
            // OS. Example: device_type 2 with device_os "iOS" matches ios ignoring case and gives
            // TABLET_APPLE, and device_type 2 with no device_os gives TABLET_ANDROID.
            if (deviceType == 0) {
                trustedDevice.setType(TYPE.DESKTOP);
            }
            else if (deviceType == 1) {
                // a missing OS counts as Android
                if (trustedDevice.getOs() == null || trustedDevice.getOs().compareToIgnoreCase("android") == 0) {
                    trustedDevice.setType(TYPE.PHONE_ANDROID);
                }
                else if (trustedDevice.getOs().compareToIgnoreCase("ios") == 0) {
                    trustedDevice.setType(TYPE.PHONE_APPLE);
                }
            }
            else if (deviceType == 2) {
                if (trustedDevice.getOs() == null || trustedDevice.getOs().compareToIgnoreCase("android") == 0) {
                    trustedDevice.setType(TYPE.TABLET_ANDROID);
                }
                else if (trustedDevice.getOs().compareToIgnoreCase("ios") == 0) {
                    trustedDevice.setType(TYPE.TABLET_APPLE);
                }
            }
        }

        // msisdns is required, since getString throws when it is missing. split keeps inner empty
        // strings but drops trailing ones and trims nothing, so "111,,222," yields "111", "" and
        // "222", and an empty value adds one empty association.
        String[] associationsList = jsonObject.getString("msisdns").split(",");
        for (String association : associationsList) {
            trustedDevice.addMSISDNAssociation(association);
        }

        if (jsonObject.has("recent_activity") && !jsonObject.isNull("recent_activity")) {
            JSONArray activitiesList = jsonObject.getJSONArray("recent_activity");
            for (int i=0; i<activitiesList.length(); i++) {
                try {
                    // Each entry is parsed inside its own try, so one bad entry doesn't stop the
                    // rest, and kept entries stay in JSON order.
                    DeviceActivity deviceActivity = DeviceActivity.createObject(activitiesList.getJSONObject(i));
                    trustedDevice.addActivity(deviceActivity);
                }
                catch (Exception e) {
                    // entries that fail to parse are skipped
                }
            }
        }

        return trustedDevice;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public void setSignedIn(boolean signedIn) {
        isSignedIn = signedIn;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void addMSISDNAssociation(String msisdn) {
        this.associations.add(msisdn);
    }

    /**
     * Removes only the first entry equal to msisdn ignoring case. The break right after remove
     * stops the for-each loop before it continues over the changed list, which would throw
     * ConcurrentModificationException. A null msisdn throws NullPointerException when the list is
     * non-empty.
     */
    public void removeMSISDNAssociation(String msisdn) {
        for (String item : this.associations) {
            if (item.compareToIgnoreCase(msisdn) == 0) {
                this.associations.remove(item);
                break;
            }
        }
    }

    public ArrayList<String> getAssociations() {
        // Returns a shallow copy, so changes made to the result leave this device's list as it
        // was.
        return (ArrayList<String>)this.associations.clone();
    }

    public int getAssociationsCount() {
        return associations.size();
    }

    public void clearAssociations() {
        this.associations.clear();
    }

    public void addActivity(DeviceActivity deviceActivity) {
        this.activity.add(deviceActivity);
    }

    public ArrayList<DeviceActivity> getActivity() {
        // The list is a new copy, but the DeviceActivity objects in it are the same instances held
        // here.
        return (ArrayList<DeviceActivity>)this.activity.clone();
    }

    public int getActivityCount() {
        return this.activity.size();
    }

    public void clearActivity() {
        this.activity.clear();
    }

    // endregion

    // region parcel methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.os);
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.name);
        dest.writeInt(this.isSignedIn ? 1 : 0);
        dest.writeString(this.location);
        dest.writeString(this.time);
        dest.writeString(this.model);
        dest.writeList(this.associations);
        dest.writeTypedList(this.activity);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; createFromParcel delegates to the
     * parcel constructor.
     */
    public final static Parcelable.Creator<TrustedDevice> CREATOR = new Creator<TrustedDevice>() {
        @Override
        public TrustedDevice createFromParcel(Parcel source) {
            return new TrustedDevice(source);
        }

        @Override
        public TrustedDevice[] newArray(int size) {
            return new TrustedDevice[size];
        }
    };

    // endregion

}
