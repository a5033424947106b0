/*
 * Represents one invitation sent to a contact, built from a server JSON record by createObject and
 * passed between Android components as a Parcelable. createObject wraps the recipient number in a
 * Contact as its selected phone number and maps the numeric status to STATE. It also reformats the
 * dates for display and derives the service type. The parcel form nests the Contact and stores
 * both enums as ordinals.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ContactInvited implements Parcelable {
	
	public enum STATE {NA, ACCEPTED, PENDING, EXPIRED, NOTSENT};
	
	public static final Creator<ContactInvited> CREATOR = new Creator<ContactInvited>() {
		public ContactInvited createFromParcel(Parcel in) {
			return new ContactInvited(in);
		}
	
		public ContactInvited[] newArray(int size) {
			return new ContactInvited[size];
		}
	};
	
	private Contact contact = null;
	private String dateAccepted = null;
	private String dateExpire = null;
	private STATE state = STATE.NA;
	private String error = null;
	private DataAccess.SERVICETYPE serviceType = DataAccess.SERVICETYPE.NA;
	
	
	public ContactInvited() {
	}
	
	/**
	 * recipient and status are required, because getString and getInt throw when the key is
	 * absent. error, updated_at, created_at and recipient_service_type are optional and are
	 * skipped when missing or null.
	 */
	public static ContactInvited createObject(JSONObject inObj) throws Exception{
		ContactInvited obj = new ContactInvited();
		String msisdn = inObj.getString("recipient");
		Contact c = new Contact();
		Contact.PhoneNumber p = c.new PhoneNumber();
		p.type = Contact.PHONETYPE.NA;
		p.number = msisdn;
		c.setSelectedPhoneNumber(p);
		obj.setContact(c);
		int status = inObj.getInt("status");
		// Status codes map as 0 to NOTSENT, 1 and 2 to PENDING, 3 to ACCEPTED and 4 to EXPIRED.
		// Any other code leaves the state at NA.
		if (status == 0) {
			obj.setState(ContactInvited.STATE.NOTSENT);
		} else if (status == 1 || status == 2) {
			obj.setState(ContactInvited.STATE.PENDING);
		} else if (status == 3) {
			obj.setState(ContactInvited.STATE.ACCEPTED);
		} else if (status == 4) {
			obj.setState(ContactInvited.STATE.EXPIRED);
		}
		if (inObj.has("error") && !inObj.isNull("error")) {
			obj.setError(inObj.getString("error"));
		}
		// The accepted date is filled in only for ACCEPTED invitations, so the status mapping
		// above must run first.
		if (obj.getState() == ContactInvited.STATE.ACCEPTED) {
			if (inObj.has("updated_at") && !inObj.isNull("updated_at")) {
				String dt = inObj.getString("updated_at");
				// parse reads a leading year-month-day and ignores any trailing text such as a
				// time part, and text it cannot parse throws. The result is reformatted as a
				// two-digit day/month/year for display.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date serverDate = sdf.parse(dt);
				sdf = new SimpleDateFormat("dd/MM/yy");
				dt = sdf.format(serverDate);
				obj.setDateAccepted(dt);
			}
		}
		if (inObj.has("created_at") && !inObj.isNull("created_at")) {
			String dt = inObj.getString("created_at");
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date serverDate = sdf.parse(dt);
			sdf = new SimpleDateFormat("dd/MM/yy");
			dt = sdf.format(serverDate);
			obj.setDateExpire(dt);
		}
		if (inObj.has("recipient_service_type") && !inObj.isNull("recipient_service_type")) {
			String srv = inObj.getString("recipient_service_type");
			// Only "prepaid", in any letter case, gives PREPAID. Any other non-null value gives
			// POSTPAID, and an absent field leaves the type at NA.
			if (srv.compareToIgnoreCase("prepaid") == 0) { 
				obj.setServiceType(DataAccess.SERVICETYPE.PREPAID);
			} else {
				obj.setServiceType(DataAccess.SERVICETYPE.POSTPAID);
			}
		}
		return obj;
	}
	
	public ContactInvited(Parcel in) {
		// Contact's class loader is passed so the nested parcelable can be rebuilt. The read order
		// must match writeToParcel.
		contact = (Contact) in.readParcelable(Contact.class.getClassLoader());
		dateAccepted = in.readString();
		dateExpire = in.readString();
		state = STATE.values()[in.readInt()];
		error = in.readString();
		serviceType = DataAccess.SERVICETYPE.values()[in.readInt()];
	}

	public Contact getContact() {
		return contact;
	}
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	public String getDateAccepted() {
		return dateAccepted;
	}
	public void setDateAccepted(String dateAccepted) {
		this.dateAccepted = dateAccepted;
	}
	public String getDateExpire() {
		return dateExpire;
	}
	public void setDateExpire(String dateExpire) {
		this.dateExpire = dateExpire;
	}
	
	public STATE getState() {
		return state;
	}
	public void setState(STATE state) {
		this.state = state;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public DataAccess.SERVICETYPE getServiceType() {
		return serviceType;
	}

	public void setServiceType(DataAccess.SERVICETYPE serviceType) {
		this.serviceType = serviceType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(contact, 0);
		out.writeString(dateAccepted);
		out.writeString(dateExpire);
		out.writeInt(state.ordinal());
		out.writeString(error);
		out.writeInt(serviceType.ordinal());
	}
}
