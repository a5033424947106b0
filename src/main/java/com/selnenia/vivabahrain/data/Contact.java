/*
 * Models an address-book contact with its names, phone numbers, email and optional byte data, and
 * passes it between Android components as a Parcelable. Phone numbers are kept in a list that
 * preserves order and in a map keyed by number, so each number is added once. Both collections are
 * filled only through addPhoneNumber, including when unparcelling. toJSONObject builds a payload
 * from the names, the selected number and any email.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Contact implements Parcelable {
	
	public enum PHONETYPE { NA, HOME, WORK, MOBILE };
	
	public enum EMAILTYPE { NA, HOME, WORK };
	
	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}
	
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
	
	/**
	 * A non-static inner class, so each instance needs an enclosing Contact, as in c.new
	 * PhoneNumber().
	 */
	public class PhoneNumber {
		public String number = null;
		public PHONETYPE type = PHONETYPE.NA;
	}
	
	private int rawID = -1;
	private long id = -1;
	private String picUrl = null;
	private String name = null;
	private String firstname = null;
	private String lastname = null;
	
	/**
	 * Indexes phoneNumbers by the number text and is used only to reject duplicates in
	 * addPhoneNumber.
	 */
	private HashMap<String, PhoneNumber> mapPhoneNumbers = new HashMap<String, Contact.PhoneNumber>();
	private ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
	private PHONETYPE phoneType = PHONETYPE.NA;
	
	private String email = null;
	private EMAILTYPE emailType = EMAILTYPE.NA;
	private boolean selected = false;
	private PhoneNumber selectedPhoneNumber = null;
	
	private byte[] blob = null;
	
	public Contact() {
	}
	
	/**
	 * Mirrors writeToParcel. The phone count comes first, then each number with its type ordinal.
	 * A presence flag of 1 comes before the selected number. A blob length of 0 leaves blob null,
	 * so an empty array that was written out comes back as null. phoneType and selected are not
	 * read and keep their defaults.
	 */
	public Contact(Parcel in) {
		rawID = in.readInt();
		id = in.readLong();
		picUrl = in.readString();
		name = in.readString();
		firstname = in.readString();
		lastname = in.readString();
		
		int numPhones = in.readInt();
		for (int i = 0; i < numPhones; i++) {
			String phoneNumber = in.readString();
			addPhoneNumber(PHONETYPE.values()[in.readInt()], phoneNumber);
		}
		
		if (in.readInt() == 1) {
			selectedPhoneNumber = new PhoneNumber();
			selectedPhoneNumber.number = in.readString();
			selectedPhoneNumber.type = PHONETYPE.values()[in.readInt()];
		}
		
		email = in.readString();
		emailType = EMAILTYPE.values()[in.readInt()];
		
		int len = in.readInt();
		if (len > 0) {
			blob = new byte[len];
			in.readByteArray(blob);
		}
	}
	
	/**
	 * Requires a selected phone number, because its number becomes the msisdn entry. The email is
	 * added only when it is non-empty, so a null or empty email is left out of the payload.
	 */
	public JSONObject toJSONObject () throws Exception {
		JSONObject ret = new JSONObject();
		ret.put("firstname", firstname);
		ret.put("lastname", lastname);
		ret.put("msisdn", selectedPhoneNumber.number);
		
		if (email != null && email.length() > 0) {
			ret.put("email", email);
		}
		return ret;
	}

	
	public int getRawID() {
		return rawID;
	}

	public void setRawID(int rawID) {
		this.rawID = rawID;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	
	
	/**
	 * Duplicates are detected by the exact number string. Adding the same number again with a
	 * different type keeps the first entry and its type.
	 */
	public void addPhoneNumber(PHONETYPE phoneType, String number) {
		if (!mapPhoneNumbers.containsKey(number)) {
			PhoneNumber p = new PhoneNumber();
			p.number = number;
			p.type = phoneType;
			
			phoneNumbers.add(p);
			mapPhoneNumbers.put(number, p);
		}
	}
	
	public ArrayList<PhoneNumber> getPhoneNumbers() {
		// Returns a shallow copy: callers can add or remove entries without changing this
		// contact's list, but the PhoneNumber objects themselves are shared.
		return (ArrayList<PhoneNumber>) phoneNumbers.clone();
	}

	public PhoneNumber getSelectedPhoneNumber() {
		return selectedPhoneNumber;
	}

	public void setSelectedPhoneNumber(PhoneNumber selectedPhoneNumber) {
		this.selectedPhoneNumber = selectedPhoneNumber;
	}

	public PHONETYPE getPhoneType() {
		return phoneType;
	}
	public void setPhoneType(PHONETYPE phoneType) {
		this.phoneType = phoneType;
	}
	
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public EMAILTYPE getEmailType() {
		return emailType;
	}
	public void setEmailType(EMAILTYPE emailType) {
		this.emailType = emailType;
	}
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * A contact is valid when it has a non-empty name plus a non-empty email or at least one
	 * stored phone number. The selected number on its own does not count.
	 */
	public boolean isValid() {
		if (name == null || name.length() <= 0) {
			return false;
		}
		if ((hasEmail())) {
			return true;
		}
		if (hasPhoneNumber()) {
			return true;
		}
		return false;
	}
	public boolean hasPhoneNumber() {
		if (phoneNumbers.size() > 0) {
			return true;
		}
		return false;
	}
	public boolean hasEmail() {
		if (email != null && email.length() > 0) {
			return true;
		}
		return false;
	}
	public byte[] getBlob() {
		return blob;
	}

	public void setBlob(byte[] blob) {
		this.blob = blob;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(rawID);
		out.writeLong(id);
		out.writeString(picUrl);
		out.writeString(name);
		out.writeString(firstname);
		out.writeString(lastname);
		
		out.writeInt(phoneNumbers.size());
		for (PhoneNumber p : phoneNumbers) {
			out.writeString(p.number);
			out.writeInt(p.type.ordinal());
		}
		
		if (selectedPhoneNumber != null) {
			out.writeInt(1);
			out.writeString(selectedPhoneNumber.number);
			out.writeInt(selectedPhoneNumber.type.ordinal());
		} else {
			out.writeInt(0);
		}
		
		out.writeString(email);
		out.writeInt(emailType.ordinal());
		
		// A null or empty blob is written as length 0 with no bytes, and the reader turns that
		// into null.
		if (blob == null || blob.length == 0) {
			out.writeInt(0);
		} else {
			out.writeInt(blob.length);
			out.writeByteArray(blob);
		}
	}
}
