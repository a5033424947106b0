/*
 * Turns one JSON record of activity from an untrusted device into an object that can be passed
 * between Android components as a Parcelable. The factory reads the required id, msisdn and
 * timestamp and rewrites the timestamp into a short display form. It copies each optional field
 * only when the key is present and not JSON null. Last, it derives a device category from the
 * numeric device_type together with the already-read device_os. Parceling writes the superclass
 * state and then the category ordinal, and the Parcel constructor reads them back in that same
 * order.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UnTrustedDeviceActivity extends DeviceActivity implements Parcelable {
    /**
     * Stays OTHER when device_type is absent or null, is a number other than 0, 1 or 2, or names a
     * phone or tablet whose OS is neither android nor ios.
     */
    private TYPE type = TYPE.OTHER;

    public UnTrustedDeviceActivity() {
        super();
    }

    /**
     * Reads in the order writeToParcel wrote: superclass state first, then the category ordinal.
     * Reordering the TYPE constants would change which category an ordinal decodes to.
     */
    public UnTrustedDeviceActivity(Parcel in) {
        super(in);
        this.type = TYPE.values()[in.readInt()];
    }

    /**
     * Throws when id, msisdn or timestamp is missing or has the wrong type. It also throws when
     * the timestamp does not match the parse pattern, so a caller gets either a fully built object
     * or an exception.
     */
    public static UnTrustedDeviceActivity createObject(JSONObject data) throws Exception {
        UnTrustedDeviceActivity uda = new UnTrustedDeviceActivity();

        uda.setId(data.getLong("id"));
        uda.setMsisdn(data.getString("msisdn"));
        uda.setTimestamp(data.getString("timestamp"));
        uda.setTimestamp(data.getString("timestamp"));

        // SimpleDateFormat uses the default locale, so the month abbreviation produced by
        // printFormat follows the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsedDate = sdf.parse(uda.getTimestamp());
        SimpleDateFormat printFormat = new SimpleDateFormat("MMM dd - HH:mm");
        // Overwrites the raw value, so getTimestamp returns the display form from here on. The
        // year and seconds are gone and cannot be parsed back.
        uda.setTimestamp(printFormat.format(parsedDate));


        // Each optional key is skipped when it is absent or holds JSON null, leaving that field at
        // whatever the superclass sets by default.
        if (data.has("cas_msisdn") && !data.isNull("cas_msisdn"))
            uda.setCasMsisdn(data.getString("cas_msisdn"));

        if (data.has("cpr") && !data.isNull("cpr"))
            uda.setCpr(data.getString("cpr"));

        if (data.has("ip") && !data.isNull("ip"))
            uda.setIp(data.getString("ip"));

        if (data.has("country") && !data.isNull("country"))
            uda.setCountry(data.getString("country"));

        if (data.has("city") && !data.isNull("city"))
            uda.setCity(data.getString("city"));

        if (data.has("browser") && !data.isNull("browser"))
            uda.setBrowser(data.getString("browser"));

        if (data.has("browser_signature") && !data.isNull("browser_signature"))
            uda.setBrowserSignature(data.getString("browser_signature"));

        if (data.has("submitted_data") && !data.isNull("submitted_data"))
            uda.setSubmittedData(data.getString("submitted_data"));

        if (data.has("source") && !data.isNull("source"))
            uda.setSource(data.getString("source"));

        if (data.has("sub_source") && !data.isNull("sub_source"))
            uda.setSubSource(data.getString("sub_source"));

        if (data.has("operation") && !data.isNull("operation"))
            uda.setOperation(data.getString("operation"));

        if (data.has("status") && !data.isNull("status"))
            uda.setStatus(data.getString("status"));

        if (data.has("session_id") && !data.isNull("session_id"))
            uda.setSessionID(data.getString("session_id"));

        if (data.has("device_id") && !data.isNull("device_id"))
            uda.setDeviceUID(data.getString("device_id"));

        if (data.has("device_name") && !data.isNull("device_name"))
            uda.setDeviceName(data.getString("device_name"));

        if (data.has("device_os") && !data.isNull("device_os"))
            uda.setDeviceOS(data.getString("device_os"));

        // Codes 0, 1 and 2 map to desktop, phone and tablet. getInt throws if the value cannot be
        // read as a number, which aborts the whole factory.
        if (data.has("device_type") && !data.isNull("device_type")) {
            int type = data.getInt("device_type");
            if (type == 0) {
                uda.setType(TYPE.DESKTOP);

            } else if (type == 1) {
                // Depends on device_os having been read in the steps above. The comparison ignores
                // case, so "Android" or "IOS" also match. A null or other OS leaves the type at
                // OTHER.
                if (uda.getDeviceOS() != null && uda.getDeviceOS().compareToIgnoreCase("android") == 0) {

                    uda.setType(TYPE.PHONE_ANDROID);
                } else if (uda.getDeviceOS() != null && uda.getDeviceOS().compareToIgnoreCase("ios") == 0) {

                    uda.setType(TYPE.PHONE_APPLE);
                }
            } else if (type == 2) {
                if (uda.getDeviceOS() != null && uda.getDeviceOS().compareToIgnoreCase("android") == 0) {

                    uda.setType(TYPE.TABLET_ANDROID);
                } else if (uda.getDeviceOS() != null && uda.getDeviceOS().compareToIgnoreCase("ios") == 0) {

                    uda.setType(TYPE.TABLET_APPLE);
                }
            }
        }

        return uda;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Stores the ordinal, which the Parcel constructor uses as an index into TYPE.values().
        out.writeInt(type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field to rebuild instances from a Parcel. createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<UnTrustedDeviceActivity> CREATOR
            = new Parcelable.Creator<UnTrustedDeviceActivity>() {
        public UnTrustedDeviceActivity createFromParcel(Parcel in) {
            return new UnTrustedDeviceActivity(in);
        }

        public UnTrustedDeviceActivity[] newArray(int size) {
            return new UnTrustedDeviceActivity[size];
        }
    };

    /**
     * The declaration order defines the ordinals written to parcels.
     */
    public enum TYPE {
        PHONE_APPLE,
        PHONE_ANDROID,
        TABLET_APPLE,
        TABLET_ANDROID,
        DESKTOP,
        OTHER;
    }
}
