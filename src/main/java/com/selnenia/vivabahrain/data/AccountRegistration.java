/*
 * Holds the fields collected while registering an account and passes them between Android
 * components as a Parcelable. Callers fill it through setters. writeToParcel flattens every field
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order. The service type travels as its enum ordinal and the two flags travel as 1 or 0
 * ints, so the enum order and the field order in both methods must stay in step.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountRegistration implements Parcelable {
	
	/**
	 * type of account
	 * @see AccountRegistration.TYPE
	 */
    public enum TYPE { 
    	NOSTCSIM,
    	/**
    	 * Voice
    	 */
    	VOICE,
    	/**
    	 * Broad band fiber
    	 */
    	BB_FIBER
    }
    
	/**
	 * Lets Android rebuild instances from a Parcel. createFromParcel hands off to the Parcel
	 * constructor, and newArray only allocates an empty array of the requested size.
	 */
	public static final Creator<AccountRegistration> CREATOR = new Creator<AccountRegistration>() {
		public AccountRegistration createFromParcel(Parcel in) {
			return new AccountRegistration(in);
		}

		public AccountRegistration[] newArray(int size) {
			return new AccountRegistration[size];
		}
	};
	
	private String token = null;
	private TYPE type = TYPE.NOSTCSIM;
	private String msisdn = null;
	
	private String adminMSISDN = null;
	private String cpr = null;
	private boolean alreadyRegistered = false;
	
	private boolean hasAdmin = false;
	
	private String pin = null;
	
	private String password = null;
	private String email = null;
	private String alternativeNumber = null;
	private String contactNumber = null;
	private String channelSms = null;
	private String channelEmail = null;
	
	public AccountRegistration() {
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so inserting, removing or
	 * reordering a read without the matching write shifts every later value. The type ordinal must
	 * fall within the TYPE constants, otherwise indexing values() throws.
	 */
	public AccountRegistration(Parcel in) {
		token = in.readString();
		type = TYPE.values()[(in.readInt())];
		
		msisdn = in.readString();
		// Only the int 1 counts as true, matching the 1 or 0 written for each flag.
		hasAdmin = (in.readInt() == 1)?true:false;
		adminMSISDN = in.readString();
		cpr = in.readString();
		alreadyRegistered = (in.readInt() == 1)?true:false;
		password = in.readString();
		email = in.readString();
		alternativeNumber = in.readString();
		pin = in.readString();
		contactNumber = in.readString();
		channelSms = in.readString();
		channelEmail = in.readString();
	}

	public String getAdminMSISDN() {
		return adminMSISDN;
	}

	public void setAdminMSISDN(String adminMSISDN) {
		this.adminMSISDN = adminMSISDN;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getCpr() {
		return cpr;
	}

	public void setCpr(String cpr) {
		this.cpr = cpr;
	}

	public boolean isAlreadyRegistered() {
		return alreadyRegistered;
	}

	public void setAlreadyRegistered(boolean alreadyRegistered) {
		this.alreadyRegistered = alreadyRegistered;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}
	
	/**
	 * Maps a numeric code onto TYPE. Zero or any negative code gives NOSTCSIM and 1 gives VOICE.
	 * Larger codes are used as an ordinal, so 2 gives BB_FIBER, while 3 or more overflows values()
	 * and the caught exception falls back to NOSTCSIM.
	 */
	public void setType(int type) {
		if (type <= 0) {
			this.type = TYPE.NOSTCSIM; return;
		} else if (type == 1) {
			this.type = TYPE.VOICE; return;
		} else {
			try {
				this.type = TYPE.values()[type];
			} catch (Exception e) {
				this.type = TYPE.NOSTCSIM;
			}
		}
	}
	
		
	public boolean hasAdmin() {
		return hasAdmin;
	}

	public void setHasAdmin(boolean hasAdmin) {
		this.hasAdmin = hasAdmin;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAlternativeNumber() {
		return alternativeNumber;
	}

	public void setAlternativeNumber(String alternativeNumber) {
		this.alternativeNumber = alternativeNumber;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	
	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	
	public String getChannelEmail() {
		return channelEmail;
	}

	public void setChannelEmail(String channelEmail) {
		this.channelEmail = channelEmail;
	}

	public String getChannelSms() {
		return channelSms;
	}

	public void setChannelSms(String channelSms) {
		this.channelSms = channelSms;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(token);
		// Written as the ordinal, so reordering the TYPE constants changes how an already written
		// parcel decodes.
		dest.writeInt(type.ordinal());
		
		dest.writeString(msisdn);
		dest.writeInt(hasAdmin?1:0);
		dest.writeString(adminMSISDN);
		dest.writeString(cpr);
		dest.writeInt(alreadyRegistered?1:0);
		dest.writeString(password);
		dest.writeString(email);
		dest.writeString(alternativeNumber);
		dest.writeString(pin);
		dest.writeString(contactNumber);
		dest.writeString(channelSms);
		dest.writeString(channelEmail);
	}
}
