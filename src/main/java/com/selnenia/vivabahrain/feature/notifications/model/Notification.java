/*
 * Models one notification read from JSON or a Parcel. createObject reads the fields, then
 * parseActions turns the action string, when it is a JSON array, into PushNotificationAction
 * entries. writeToParcel and the Parcel constructor must keep the same field order, with the typed
 * action list placed between the expired flag and the image URL. Read state is held as a string
 * and counts as read only when it equals "read", which is the value setRead stores.
 */
package com.selnenia.vivabahrain.feature.notifications.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.PushNotificationAction;
import com.selnenia.vivabahrain.data.StcObject;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification implements Parcelable {
	private String id = null;
	private String title = null;
	private String text = null;
	private String textStripped = null;
	private String date = null;
	private String action = null;
	/**
	 * Filled only by parseActions or from a Parcel. getActions hands out this same list.
	 */
	private final ArrayList<PushNotificationAction> actions = new ArrayList<>();
	private String read = null;
	private String category = null;
	private boolean expired = false;
	private String imageUrl;

	public Notification() {

	}

	public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
		@Override
		public Notification createFromParcel(Parcel source) {
			return new Notification(source);
		}

		@Override
		public Notification[] newArray(int size) {
			return new Notification[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.text);
		dest.writeString(this.textStripped);
		dest.writeString(this.date);
		dest.writeString(this.action);
		dest.writeString(this.read);
		dest.writeString(this.category);
		// Expired is written as 1 or 0 and read back as true only for 1.
		dest.writeInt(this.expired ? 1 : 0);
		dest.writeTypedList(this.actions);
		dest.writeString(this.imageUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected Notification(Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.text = in.readString();
		this.textStripped = in.readString();
		this.date = in.readString();
		this.action = in.readString();
		this.read = in.readString();
		this.category = in.readString();
		this.expired = in.readInt() == 1;
		in.readTypedList(this.actions, PushNotificationAction.CREATOR);
		this.imageUrl = in.readString();
	}

	public static Notification createObject(JSONObject json) throws Exception {
		Notification item = new Notification();

		item.id = StcObject.readString(json, "id", true);
		item.title = StcObject.readString(json, "title", false);
		item.text = StcObject.readString(json, "text", false);
		item.textStripped = StcObject.readString(json, "text_stripped", false);
		if (item.getText() == null || item.getText().isEmpty()) { // fall back to subtitle when text is missing
			item.text = StcObject.readString(json, "subtitle", false);
		}

		item.date = StcObject.readString(json, "date", false);
		item.action = StcObject.readString(json, "action", false);
		// Must run after action is assigned, because parseActions reads this.action.
		item.parseActions();
		item.imageUrl = StcObject.readString(json, "image_path", false);

		// Falls back to "image" only when image_path gave null, not when it gave an empty string.
		if (item.imageUrl == null) {
			item.imageUrl = StcObject.readString(json, "image", false);
		}

		item.read = StcObject.readString(json, "read", false);
		item.category = StcObject.readString(json, "category", false);
		item.expired = StcObject.readBoolean(json, "is_expired", false);

		return item;
	}

	private void parseActions() throws Exception {
		JSONArray jsonArray = null;

		// A null, empty or non-array action string leaves the action list empty; the parse failure
		// is swallowed.
		if (this.action != null && !this.action.isEmpty()) {
			try {
				jsonArray = new JSONArray(this.action);
			} catch (Exception e) {
				// action is not a JSON array; no actions to parse
			}
		}

		if (jsonArray == null) return;

		// Each entry is parsed on its own. A failing entry is skipped when Environment.STAGING is
		// false and rethrown when it is true, which then aborts createObject.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				// title holds "english|arabic"
				String titleString = StcObject.readString(jsonObject, "title", true);
				if (titleString.trim().isEmpty()) continue;
				// "A|B" gives English title "A" and Arabic title "B", while "A" alone leaves the
				// Arabic title unset.
				String[] titleArray = Objects.requireNonNull(titleString).split("\\|");

				PushNotificationAction action = new PushNotificationAction();
				action.setTitleEnglish(titleArray[0]);
				if (titleArray.length > 1) action.setTitleArabic(titleArray[1]);

				action.setType(StcObject.readString(jsonObject, "type", true));
				if (action.getType().trim().isEmpty()) continue;

				String linkString = StcObject.readString(jsonObject, "link", true);
				// Only the type inapp, in any case, splits its link by "|" into English and Arabic
				// parts. Every other type uses the whole link for both languages.
				if (action.getType().compareToIgnoreCase("inapp") == 0) {
					String[] linkArray = Objects.requireNonNull(linkString).split("\\|");
					action.setLinkEnglish(linkArray[0]);
					if (linkArray.length > 1) action.setLinkArabic(linkArray[1]);
				} else {
					action.setLinkArabic(linkString);
					action.setLinkEnglish(linkString);
				}
				action.setConvergedLink(StcObject.readString(jsonObject, "ConvergedLink", false));

				// Reached only after every step above succeeded, so a skipped or failing entry
				// adds nothing.
				this.actions.add(action);
			} catch (Exception ex) {
				if (Environment.STAGING) throw ex;
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAction() {
		return action;
	}

	public String getCategory() {
		return category;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Any other read value, including null, counts as unread; the comparison ignores case.
	 */
	public boolean isRead() {
		return "read".equalsIgnoreCase(this.read);
	}

	public String getText() {
		return text;
	}

	public String getTextStripped() {
		return textStripped;
	}

	public void setRead() {
		this.read = "read";
	}

	public ArrayList<PushNotificationAction> getActions() {
		return this.actions;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
