/*
 * Holds the guest's full name, phone number and chosen Merchant so they can travel between
 * activities as an Intent extra. The contact screen fills it, the OTP screen reads the phone from
 * it, and it is returned to the caller on success.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.guest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;

public class Trial implements Parcelable {
    private String fullname;
    private String fullPhone;
    private Merchant merchantSelected;

    public final static Parcelable.Creator<Trial> CREATOR = new Parcelable.Creator<Trial>() {
        @Override
        public Trial createFromParcel(Parcel source) { return new Trial(source); }
        @Override
        public Trial[] newArray(int size) { return new Trial[size]; }
    };

    public Trial() { }
    /**
     * Reads the fields in the same order writeToParcel writes them: name, phone, then merchant.
     * Changing the order on one side without the other mixes up the values.
     */
    public Trial(Parcel in) {
        fullname = in.readString();
        fullPhone = in.readString();
        merchantSelected = in.readParcelable(Merchant.class.getClassLoader());
    }

    public void setFullname(String fullname) { this.fullname = fullname; }
    public void setFullPhone(String fullPhone) { this.fullPhone = fullPhone; }
    public String getFullname() { return fullname; }
    public String getFullPhone() { return fullPhone; }

    public Merchant getMerchantSelected() { return merchantSelected; }
    public void setMerchantSelected(Merchant merchantSelected) { this.merchantSelected = merchantSelected; }

    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullname);
        dest.writeString(fullPhone);
        dest.writeParcelable(merchantSelected, 0);
    }
}
