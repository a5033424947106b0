/*
 * Holds one device activity record that createObject builds from a server JSON object and that
 * moves between Android components through the Parcelable methods. createObject requires id,
 * msisdn and timestamp, reformats the timestamp for display, and copies each other key only when
 * it is present and not JSON null. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order. The location field is not parcelled; getLocation builds it lazily from
 * city and country and then caches it.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Single device activity record, operation, time,
 * location, device information...etc.
 *
 */

public class DeviceActivity implements Parcelable {

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor, and allocate
     * typed arrays of the requested size when arrays are parcelled.
     */
    public static final Creator<DeviceActivity> CREATOR = new Creator<DeviceActivity>() {
        public DeviceActivity createFromParcel(Parcel in) {
            return new DeviceActivity(in);
        }

        public DeviceActivity[] newArray(int size) {
            return new DeviceActivity[size];
        }
    };

    /**
     * Stays -1 until set, either by createObject, which sets it on every call, or by setId.
     */
    private long id = -1;
    private String operation = null;
    private String timestamp = null;
    /**
     * Cache filled on the first getLocation call; it is neither read from JSON nor written to a
     * parcel.
     */
    private String location = null;
    private String msisdn = null;
    private String casMsisdn = null;
    private String country = null;
    private String city = null;
    private String cpr = null;
    private String ip = null;
    private String browser = null;
    private String browserSignature = null;
    private String submittedData = null;
    private String source = null;
    private String subSource = null;
    private String status = null;
    private String sessionID = null;
    private String deviceUID = null;
    private String deviceName = null;
    /**
     * The default of 10 is kept when the JSON has no device_type or it is null, and whenever the
     * no-arg constructor is used without setDeviceType.
     */
    private int deviceType = 10;
    private String deviceOS = null;

    public DeviceActivity() {
    }

    /**
     * Reads in the exact order writeToParcel writes: one long, seventeen strings, one int, then
     * one string. Adding or moving a field on one side only shifts every later read and corrupts
     * the object. Location is not read, so it starts null here and getLocation recomputes it.
     */
    public DeviceActivity(Parcel in) {
        this.id = in.readLong();
        this.operation = in.readString();
        this.timestamp = in.readString();
        this.msisdn = in.readString();
        this.casMsisdn = in.readString();
        this.country = in.readString();
        this.city = in.readString();
        this.cpr = in.readString();
        this.ip = in.readString();
        this.browser = in.readString();
        this.browserSignature = in.readString();
        this.submittedData = in.readString();
        this.source = in.readString();
        this.subSource = in.readString();
        this.status = in.readString();
        this.sessionID = in.readString();
        this.deviceUID = in.readString();
        this.deviceName = in.readString();
        this.deviceType = in.readInt();
        this.deviceOS = in.readString();
    }

    /**
     * Throws JSONException when id, msisdn or timestamp is missing or cannot be converted, and
     * ParseException when the timestamp does not match the input pattern; every other key is
     * optional.
     */
    public static DeviceActivity createObject(JSONObject object) throws Exception {
        DeviceActivity deviceActivity = new DeviceActivity();
        deviceActivity.setId(object.getLong("id"));
        deviceActivity.setMsisdn(object.getString("msisdn"));
        deviceActivity.setTimestamp(object.getString("timestamp"));

        // Format the time stamp nicely
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(deviceActivity.getTimestamp());
        // From here on the stored timestamp is the display form: a value in yyyy-MM-dd HH:mm:ss
        // becomes an abbreviated month, a two-digit day, a dash and HH:mm, so the year and seconds
        // are dropped, and month names follow the default locale.
        String formatted = new SimpleDateFormat("MMM dd - HH:mm").format(date);
        deviceActivity.setTimestamp(formatted);

        // Each optional key is checked with has and isNull, so an absent key, which getString
        // would reject with JSONException, and an explicit JSON null both leave the field at its
        // default.
        if (object.has("cas_msisdn") && !object.isNull("cas_msisdn"))
            deviceActivity.setCasMsisdn(object.getString("cas_msisdn"));
        if (object.has("cpr") && !object.isNull("cpr"))
            deviceActivity.setCpr(object.getString("cpr"));
        if (object.has("ip") && !object.isNull("ip"))
            deviceActivity.setIp(object.getString("ip"));
        if (object.has("country") && !object.isNull("country"))
            deviceActivity.setCountry(object.getString("country"));
        if (object.has("city") && !object.isNull("city"))
            deviceActivity.setCity(object.getString("city"));

        if (object.has("browser") && !object.isNull("browser"))
            deviceActivity.setBrowser(object.getString("browser"));

        if (object.has("browser_signature") && !object.isNull("browser_signature"))
            deviceActivity.setBrowserSignature(object.getString("browser_signature"));

        if (object.has("submitted_data") && !object.isNull("submitted_data"))
            deviceActivity.setSubmittedData(object.getString("submitted_data"));

        if (object.has("source") && !object.isNull("source"))
            deviceActivity.setSource(object.getString("source"));

        if (object.has("sub_source") && !object.isNull("sub_source"))
            deviceActivity.setSubSource(object.getString("sub_source"));

        if (object.has("operation") && !object.isNull("operation"))
            deviceActivity.setOperation(object.getString("operation"));

        if (object.has("status") && !object.isNull("status"))
            deviceActivity.setStatus(object.getString("status"));

        if (object.has("session_id") && !object.isNull("session_id"))
            deviceActivity.setSessionID(object.getString("session_id"));

        if (object.has("device_id") && !object.isNull("device_id"))
            deviceActivity.setDeviceUID(object.getString("device_id"));

        if (object.has("device_name") && !object.isNull("device_name"))
            deviceActivity.setDeviceName(object.getString("device_name"));

        // When this is skipped, deviceType keeps its default of 10.
        if (object.has("device_type") && !object.isNull("device_type"))
            deviceActivity.setDeviceType(object.getInt("device_type"));

        if (object.has("device_os") && !object.isNull("device_os"))
            deviceActivity.setDeviceOS(object.getString("device_os"));

        return deviceActivity;
    }

    /**
     * Returning 0 means the parcelled content holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Builds "city, country name" once and caches it. For example, city Paris with country FR
     * gives "Paris, France" under an English default locale, a country alone gives just its
     * display name, and neither gives an empty string. Because an empty string is not null, later
     * setCity or setCountry calls do not change the result unless setLocation(null) clears the
     * cache.
     */
    public String getLocation() {
        if (location == null) {
            StringBuffer buffer = new StringBuffer();
            if (this.city != null) {
                buffer.append(this.city);
            }
            if (this.country != null) {
                // The separator is added only after a city has been appended, so a lone country
                // has no leading comma.
                if (buffer.length() > 0)
                    buffer.append(", ");
                // Locale treats country as a region code; if building the display name throws, the
                // raw value is appended instead.
                try {
                    buffer.append(new Locale("", this.country).getDisplayCountry());
                } catch (Exception e) {
                    buffer.append(this.country);
                }
            }
            this.location = buffer.toString();
        }
        return location;
    }

    /**
     * Replaces the cached value; passing null makes the next getLocation rebuild it from city and
     * country.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * createObject calls this twice: first with the raw value for parsing, then with the formatted
     * one.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getCasMsisdn() {
        return casMsisdn;
    }

    public void setCasMsisdn(String casMsisdn) {
        this.casMsisdn = casMsisdn;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCpr() {
        return cpr;
    }

    public void setCpr(String cpr) {
        this.cpr = cpr;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getBrowserSignature() {
        return browserSignature;
    }

    public void setBrowserSignature(String browserSignature) {
        this.browserSignature = browserSignature;
    }

    public String getSubmittedData() {
        return submittedData;
    }

    public void setSubmittedData(String submittedData) {
        this.submittedData = submittedData;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSubSource() {
        return subSource;
    }

    public void setSubSource(String subSource) {
        this.subSource = subSource;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    /**
     * Must mirror the Parcel constructor field for field and in the same order; location is left
     * out and getLocation rebuilds it on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.operation);
        dest.writeString(this.timestamp);
        dest.writeString(this.msisdn);
        dest.writeString(this.casMsisdn);
        dest.writeString(this.country);
        dest.writeString(this.city);
        dest.writeString(this.cpr);
        dest.writeString(this.ip);
        dest.writeString(this.browser);
        dest.writeString(this.browserSignature);
        dest.writeString(this.submittedData);
        dest.writeString(this.source);
        dest.writeString(this.subSource);
        dest.writeString(this.status);
        dest.writeString(this.sessionID);
        dest.writeString(this.deviceUID);
        dest.writeString(this.deviceName);
        dest.writeInt(this.deviceType);
        dest.writeString(this.deviceOS);
    }
}
