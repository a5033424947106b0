/*
 * Holds identity-document details (name, birth date, nationality, id and expiry) plus three flags:
 * which fingerprint is required, whether a signature is needed and whether the address page is
 * skipped. It is built from JSON by fromJsonObject or from explicit values, written back to JSON
 * under the same keys, and moved between components as a Parcelable whose read order mirrors
 * writeToParcel. The fingerprint requirement is stored by enum ordinal in both JSON and parcel, so
 * the constant order of ControllerOnyxFingerprint.FingerprintRequired must stay fixed.
 */
package com.selnenia.vivabahrain.feature.ekyc2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.onyx.controller.ControllerOnyxFingerprint;

import org.json.JSONObject;

public class Ekyc2SumSubInfo implements Parcelable {

    public final static Creator<Ekyc2SumSubInfo> CREATOR = new Creator<Ekyc2SumSubInfo>() {
        @Override
        public Ekyc2SumSubInfo createFromParcel(Parcel source) {
            return new Ekyc2SumSubInfo(source);
        }

        @Override
        public Ekyc2SumSubInfo[] newArray(int size) {
            return new Ekyc2SumSubInfo[size];
        }
    };

    protected String fullname = null;
    protected String dateOfBirth = null;
    protected String nationality = null;
    protected String nationalityCode = null;
    protected String id = null;
    protected String expiryDate = null;
    protected ControllerOnyxFingerprint.FingerprintRequired fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.NONE;
    protected boolean signatureRequired = false;
    protected boolean skipAddressPage = false;


    public Ekyc2SumSubInfo() {
    }

    /**
     * Sets only the identity fields; the fingerprint requirement stays NONE and both flags stay
     * false until the setters run.
     */
    public Ekyc2SumSubInfo(String fullname, String dateOfBirth, String nationality, String nationalityCode, String id, String expiryDate) {
        this.fullname = fullname;
        this.dateOfBirth = dateOfBirth;
        this.nationality = nationality;
        this.nationalityCode = nationalityCode;
        this.id = id;
        this.expiryDate = expiryDate;
    }

    /**
     * The enum int indexes FingerprintRequired.values(), so an out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException; each boolean is read back as true only when its int is 1.
     */
    public Ekyc2SumSubInfo(Parcel in) {
        fullname = in.readString();
        dateOfBirth = in.readString();
        nationality = in.readString();
        nationalityCode = in.readString();
        id = in.readString();
        expiryDate = in.readString();
        fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.values()[in.readInt()];
        signatureRequired = in.readInt() == 1;
        skipAddressPage = in.readInt() == 1;
    }

    /**
     * Every key read with getString, and fingerprint_required, must be present, or a JSONException
     * is thrown. nationalityid is optional: optString turns its absence into an empty string,
     * which isSaudi and isBahraini both reject. fingerprint_required is an ordinal index, so 0
     * maps to the first FingerprintRequired constant and a value past the last constant throws.
     */
    public static Ekyc2SumSubInfo fromJsonObject(JSONObject jsonObject) throws Exception {
        Ekyc2SumSubInfo ekyc2SumSubInfo = new Ekyc2SumSubInfo();
        ekyc2SumSubInfo.fullname = jsonObject.getString("fullname");
        ekyc2SumSubInfo.dateOfBirth = jsonObject.getString("date_of_birth");
        ekyc2SumSubInfo.nationality = jsonObject.getString("nationality");
        ekyc2SumSubInfo.nationalityCode = jsonObject.optString("nationalityid");
        ekyc2SumSubInfo.id = jsonObject.getString("id");
        ekyc2SumSubInfo.expiryDate = jsonObject.getString("expiry_date");
        ekyc2SumSubInfo.fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.values()[jsonObject.getInt("fingerprint_required")];
        ekyc2SumSubInfo.signatureRequired = StcObject.readBoolean(jsonObject, "issignaturerequired", true, false);
        ekyc2SumSubInfo.skipAddressPage = StcObject.readBoolean(jsonObject, "skipaddress", false, false);
        return ekyc2SumSubInfo;
    }

    /**
     * Writes the keys fromJsonObject reads, with the fingerprint requirement as its ordinal and
     * both flags as JSON booleans.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fullname", fullname);
        jsonObject.put("date_of_birth", dateOfBirth);
        jsonObject.put("nationality", nationality);
        jsonObject.put("nationalityid", nationalityCode);
        jsonObject.put("id", id);
        jsonObject.put("expiry_date", expiryDate);
        jsonObject.put("fingerprint_required", fingerprintRequired.ordinal());
        jsonObject.put("issignaturerequired", signatureRequired);
        jsonObject.put("skipaddress", skipAddressPage);
        return jsonObject;
    }

    /**
     * Both "R1" and "L1" give THUMB, "L2" to "L5" give LEFT1 to LEFT4, and "R2" to "R5" give
     * RIGHT1 to RIGHT4. Matching is case-sensitive, so "l2", like null or any other code, yields
     * NONE.
     */
    public void setFingerprintRequired(String fingerTagCode) {
        if (fingerTagCode == null) {
            this.fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.NONE;
            return;
        }
        switch (fingerTagCode) {
            case "R1":
            case "L1":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.THUMB;
                break;
            case "L2":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.LEFT1;
                break;
            case "L3":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.LEFT2;
                break;
            case "L4":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.LEFT3;
                break;
            case "L5":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.LEFT4;
                break;
            case "R2":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.RIGHT1;
                break;
            case "R3":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.RIGHT2;
                break;
            case "R4":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.RIGHT3;
                break;
            case "R5":
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.RIGHT4;
                break;
            default:
                fingerprintRequired = ControllerOnyxFingerprint.FingerprintRequired.NONE;
                break;
        }
    }

    public ControllerOnyxFingerprint.FingerprintRequired getFingerprintRequired() {
        return fingerprintRequired;
    }

    public String getId() {
        return id;
    }

    public String getDateOfBirth() {
        // Returns the stored date reformatted by Environment.convertDateFormat from the first
        // pattern to the second; JSON and the parcel carry the unconverted value.
        return Environment.convertDateFormat(dateOfBirth, "yyyy-mm-dd", "dd/mm/yyyy");
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getFullname() {
        return fullname;
    }

    public String getNationality() {
        return nationality;
    }

    /**
     * Case-insensitive, so "SAU" and "sau" both match; a null code gives false, and so does the
     * empty string fromJsonObject stores when nationalityid is absent.
     */
    public boolean isSaudi() {
        if (nationalityCode == null)
            return false;

        return nationalityCode.equalsIgnoreCase("sau");
    }

    /**
     * Same rule as isSaudi, matched against "bhr".
     */
    public boolean isBahraini() {
        if (nationalityCode == null)
            return false;

        return nationalityCode.equalsIgnoreCase("bhr");
    }

    public void setNationalityCode(String nationalityCode) {
        this.nationalityCode = nationalityCode;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public void setSkipAddressPage(boolean skipAddressPage) {
        this.skipAddressPage = skipAddressPage;
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public boolean doSkipAddressPage() {
        return skipAddressPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the order the Parcel constructor reads, so adding a field means changing both.
        dest.writeString(fullname);
        dest.writeString(dateOfBirth);
        dest.writeString(nationality);
        dest.writeString(nationalityCode);
        dest.writeString(id);
        dest.writeString(expiryDate);
        dest.writeInt(fingerprintRequired.ordinal());
        dest.writeInt(signatureRequired ? 1 : 0);
        dest.writeInt(skipAddressPage ? 1 : 0);
    }
}
