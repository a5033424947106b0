/*
 * Holds the state of a password or account reset flow and passes it between Android components as
 * a Parcelable. Setters fill the fields. writeToParcel flattens them in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that order. forgotPasswordState
 * starts true and, like hasAdmin, travels as a 1 or 0 int, while the service type travels as its
 * enum ordinal.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountReset implements Parcelable {
	
	/**
	 * type of service
	 * @see AccountReset.TYPE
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
    
	public static final Creator<AccountReset> CREATOR = new Creator<AccountReset>() {
		public AccountReset createFromParcel(Parcel in) {
			return new AccountReset(in);
		}

		public AccountReset[] newArray(int size) {
			return new AccountReset[size];
		}
	};
	
	private String token = null;
	private TYPE type = TYPE.NOSTCSIM;
	private String msisdn = null;
	
	private String adminMSISDN = null;
	private String cpr = null;
	
	private boolean hasAdmin = false;
	
	private String password = null;
	private boolean forgotPasswordState = true;
	private String pin = null;
	
	private String contactNumber = null;
	private String channelSms = null;
	private String channelEmail = null;
	
	public AccountReset() {
	}
	
	/**
	 * The field order here must mirror writeToParcel, because a read added or moved on only one
	 * side shifts every value after it. An ordinal outside the TYPE constants makes indexing
	 * values() throw.
	 */
	public AccountReset(Parcel in) {
		token = in.readString();
		type = TYPE.values()[(in.readInt())];
		
		msisdn = in.readString();
		hasAdmin = (in.readInt() == 1)?true:false;
		adminMSISDN = in.readString();
		cpr = in.readString();
		password = in.readString();
		// Any value other than 1 yields false, so a parcel carrying 0 clears the default of true.
		forgotPasswordState = (in.readInt() == 1)?true:false;
		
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
	 * Uses the same mapping as the registration model: a code of zero or below gives NOSTCSIM, 1
	 * gives VOICE and 2 indexes to BB_FIBER. A code of 3 or more overflows values(), and the
	 * caught exception falls back to NOSTCSIM.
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
	
		
	/**
	 * The flag is stored and parcelled as 1 or 0 next to adminMSISDN.
	 */
	public void setHasAdmin(boolean hasAdmin) {
		this.hasAdmin = hasAdmin;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isForgotPasswordState() {
		return forgotPasswordState;
	}

	public void setForgotPasswordState(boolean forgotPassword) {
		this.forgotPasswordState = forgotPassword;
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
		dest.writeInt(type.ordinal());
		
		dest.writeString(msisdn);
		dest.writeInt(hasAdmin?1:0);
		dest.writeString(adminMSISDN);
		dest.writeString(cpr);
		dest.writeString(password);
		// Encoded as 1 or 0 to match the int comparison used when the value is read back.
		dest.writeInt(forgotPasswordState?1:0);
		
		dest.writeString(pin);
		dest.writeString(contactNumber);
		dest.writeString(channelSms);
		dest.writeString(channelEmail);
	}
}
