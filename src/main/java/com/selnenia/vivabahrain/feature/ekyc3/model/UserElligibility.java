/*
 * Holds a customer's eligibility result: an RRP limit and a maximum device count for a high and a
 * low tier, the number of devices the customer already has, and a set of status flags.
 * createObject builds it from JSON with "High" and "Low" sub-objects, defaulting missing numbers
 * to 0 and missing flags to false. The valid flag is not read from JSON, so it stays true there;
 * only the one-argument constructor or a parcel can set it false. isCprErrorReturned combines four
 * of the flags, and the class is Parcelable so it can be passed between Android components.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;

import org.json.JSONObject;

public class UserElligibility implements Parcelable {

    public static final Creator<UserElligibility> CREATOR = new Creator<UserElligibility>() {

        @Override
        public UserElligibility createFromParcel(Parcel source) {
            return new UserElligibility(source);
        }

        @Override
        public UserElligibility[] newArray(int size) {
            return new UserElligibility[size];
        }
    };
    private int highRrp;
    private int highMaxDevices;
    private int lowRrp;
    private int lowMaxDevices;
    private int currentDevicesCount;
    private boolean writeStopOff = false;
    private boolean LMRA = false;
    private boolean blackListed = false;
    private boolean suspended = false;
    /**
     * Defaults to true; createObject leaves it unchanged, and no setter in this class changes it.
     */
    private boolean valid = true;
    private boolean supportsHbbCashback = false;

    public UserElligibility() {
    }

    /**
     * Must read in the same order writeToParcel writes: five ints, then six flags encoded as 1 or
     * 0.
     */
    public UserElligibility(Parcel in) {
        highRrp = in.readInt();
        highMaxDevices = in.readInt();
        lowRrp = in.readInt();
        lowMaxDevices = in.readInt();
        currentDevicesCount = in.readInt();

        writeStopOff = in.readInt() == 1;
        LMRA = in.readInt() == 1;
        blackListed = in.readInt() == 1;
        suspended = in.readInt() == 1;
        valid = in.readInt() == 1;
        supportsHbbCashback = in.readInt() == 1;
    }

    /**
     * Leaves every limit and count at 0 and every other flag false, setting only the valid flag.
     */
    public UserElligibility(boolean valid) {
        this.valid = valid;
    }

    public static UserElligibility createObject(JSONObject obj) throws Exception {
        UserElligibility eli = new UserElligibility();
        // getJSONObject throws JSONException when "High" or "Low" is missing or not an object, so
        // both tiers are required while every other field has a default.
        JSONObject highObj = obj.getJSONObject("High");
        eli.highRrp = StcObject.readInteger(highObj, "RRP", 0, false);
        eli.highMaxDevices = StcObject.readInteger(highObj, "MaxDevices", 0, false);

        JSONObject lowObj = obj.getJSONObject("Low");
        eli.lowRrp = StcObject.readInteger(lowObj, "RRP", 0, false);
        eli.lowMaxDevices = StcObject.readInteger(lowObj, "MaxDevices", 0, false);

        eli.currentDevicesCount = StcObject.readInteger(obj, "current_devices_count", 0, false);

        eli.writeStopOff = StcObject.readBoolean(obj, "WriteStopOff", false, false);
        eli.LMRA = StcObject.readBoolean(obj, "LMRA", false, false);
        eli.blackListed = StcObject.readBoolean(obj, "BlackListed", false, false);
        eli.suspended = StcObject.readBoolean(obj, "Suspended", false, false);
        eli.supportsHbbCashback = StcObject.readBoolean(obj, "supports_hbb_cashback", false, false);

        return eli;
    }

    public boolean isWriteStopOff() {
        return writeStopOff;
    }

    public boolean isLMRA() {
        return LMRA;
    }

    public boolean isBlackListed() {
        return blackListed;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns true when any of the LMRA, blacklisted, suspended or write-stop-off flags is set;
     * the valid and HBB cashback flags do not count. For example, setting only suspended gives
     * true.
     */
    public boolean isCprErrorReturned() {
        return isLMRA() || isBlackListed() || isSuspended() || isWriteStopOff();
    }

    public boolean isSuspended() {
        return suspended;
    }

    public int getCurrentDevicesCount() {
        return currentDevicesCount;
    }

    public int getHighMaxDevices() {
        return highMaxDevices;
    }

    public int getHighRrp() {
        return highRrp;
    }

    public int getLowMaxDevices() {
        return lowMaxDevices;
    }

    public int getLowRrp() {
        return lowRrp;
    }

    public void setBlackListed(boolean blackListed) {
        this.blackListed = blackListed;
    }

    public void setCurrentDevicesCount(int currentDevicesCount) {
        this.currentDevicesCount = currentDevicesCount;
    }

    public void setHighMaxDevices(int highMaxDevices) {
        this.highMaxDevices = highMaxDevices;
    }

    public void setHighRrp(int highRrp) {
        this.highRrp = highRrp;
    }

    public void setLMRA(boolean LMRA) {
        this.LMRA = LMRA;
    }

    public void setLowMaxDevices(int lowMaxDevices) {
        this.lowMaxDevices = lowMaxDevices;
    }

    public void setLowRrp(int lowRrp) {
        this.lowRrp = lowRrp;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void setWriteStopOff(boolean writeStopOff) {
        this.writeStopOff = writeStopOff;
    }

    public void setSupportsHbbCashback(boolean hbbCb) {
        this.supportsHbbCashback = hbbCb;
    }

    public boolean supportsHbbCashback() {
        return supportsHbbCashback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(highRrp);
        dest.writeInt(highMaxDevices);
        dest.writeInt(lowRrp);
        dest.writeInt(lowMaxDevices);
        dest.writeInt(currentDevicesCount);

        // Booleans are written as the ints 1 or 0, and the constructor treats only 1 as true.
        dest.writeInt(writeStopOff ? 1 : 0);
        dest.writeInt(LMRA ? 1 : 0);
        dest.writeInt(blackListed ? 1 : 0);
        dest.writeInt(suspended ? 1 : 0);
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(supportsHbbCashback ? 1 : 0);
    }
}
