/*
 * Represents one node in a tree of labelled entries, each holding text, a url, image data, access
 * flags, analytics labels and a list of child nodes. The url is mapped by getFragmentType to a
 * NATIVEFRAGMENT value: recognised keys select an in-app screen, any other non-null url selects
 * WEBVIEW, and null selects NA. Nodes round-trip through toJSONObject and the JSON constructor,
 * and through writeToParcel and the Parcel constructor; both paths recurse into children. The JSON
 * form stores the fragment as its enum ordinal, while the Parcel form derives it again from the
 * url. Lookups walk the tree by text or by url, and they branch on the hasChildren flag rather
 * than on whether the child list is empty.
 */
package com.selnenia.vivabahrain.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawerMenuItem implements Parcelable{

	// region Fragment Native
	public enum NATIVEFRAGMENT {
		/**
		 * The JSON form stores these values by ordinal (the "nfragment" key), so inserting,
		 * removing or reordering constants changes which screen previously saved JSON resolves to.
		 * An ordinal past the end makes the JSON constructor throw ArrayIndexOutOfBoundsException.
		 */
		NA, ABOUT, CONTACTUS, FAQS, HELP_AND_SALES, BOOKAVISIT, STORELOCATOR, SETTINGS, WEBVIEW, INVITEFRIENDS,
		MORE, LOGOUT, ESHOP, ACCOUNTSUMMARY, ADDONSACTIVE, ADDONSAVAILABLE, ADDONSHISTORY, HELPCENTER,
		BILLPAYMENT_MYPOSTPAID, BILLPAYMENT_ALLPOSTPAID, RECHARGE_MYPREPAID, RECHARGE_ALLPREPAID, RECHARGE_VOUCHER,
		OFFERS,
		BILLPAYMENT_AUTOPAY, NOTIFICATIONPREFERENCES,
		ORDERSIM, ORDERPOSTPAIDSIM, ORDERPREPAIDSIM, MYDEALS, ADDONS_AVAILABLE_LISTING_TAB, QUICKPAY, ESHOP_LISTING,
		ESHOP_CART, ESHOP_DEVICE_CONFIG, DIGITAL_GIFT_CARDS, ORDERPOSTPAIDBBSIM, ORDERPOSTPAIDVOICESIM, ORDERPREPAIDBBSIM,
		ORDERPREPAIDVOICESIM, MANAGE_PAYMENT_METHODS, ORDERSIMNUMBER, PARENTMENUITEM, SHAHIDVIP, SETTINGS_FEEDBACK, RATE_US,
		ORDERHOMEBBSIM, SETTINGS_EFADA, PLAN_UPGRADE, PLAN_RENEW, MIGRATION_PREPAID_TO_POSTPAID, MY_ORDERS, TRACK_ORDER, ORDER_ITEMS,
		LINES_RECONNECT, MY_PLANS, MY_FAMILY_PLANS, ESIMS_MANAGEMENT, PHYSICAL_SIMS_MANAGEMENT, SIMS_MANAGEMENT, ACTIVATE_SIM, NUDGES,
		MY_REQUESTS, SWITCH_TO_ESIM, CPR_UPDATE, CLAIM_VOUCHERS,
		RECHARGE_SHEET,STS,TERMINATED_LINES,MY_NTO_WINS
	}

	/**
	 * Url keys that getFragmentType compares against. Most must match the whole url, ignoring
	 * case. Some are tested with case-sensitive startsWith instead, so a url that only begins with
	 * the key still matches.
	 */
	public static final String NATIVE_ABOUT = "about";
	public static final String NATIVE_CONTACTUS = "contact";
	public static final String NATIVE_FAQ = "faq";
	public static final String NATIVE_HELP_AND_SALES = "helpandsales";
	public static final String NATIVE_BOOKAVISIT = "book";
	/**
	 * An alias: getFragmentType maps this key to BOOKAVISIT as well, so no enum constant of its
	 * own is needed.
	 */
	public static final String NATIVE_SKIPLINO = "skiplino";
	public static final String NATIVE_STORELOCATOR = "store";
	public static final String NATIVE_SETTINGS = "settings";
	public static final String NATIVE_SETTINGS_FEEDBACK = "settings/feedback";
	/**
	 * An alias: getFragmentType maps this key to OFFERS.
	 */
	public static final String NATIVE_INBOX = "inbox";
	public static final String NATIVE_FRIENDINVITES = "friendinvites";
	public static final String NATIVE_MORE = "more";
	public static final String NATIVE_LOGOUT = "logout";
	public static final String NATIVE_ESHOP = "eshop";
	public static final String NATIVE_ESHOP_LISTING = "eshop/listing";
	public static final String NATIVE_ESHOP_CART = "eshop/cart";
	public static final String NATIVE_ESHOP_DEVICE_CONFIG = "eshop/device";
	public static final String NATIVE_ACCOUNTSUMMARY = "summary";
	public static final String NATIVE_ADDONS_ACTIVE = "addonsactive";
	public static final String NATIVE_ADDONS_AVAILABLE = "addonsavailable";
	/**
	 * The trailing slash makes this a prefix key. For example "addonsavailable/2" maps to
	 * ADDONS_AVAILABLE_LISTING_TAB, while bare "addonsavailable" has already matched
	 * ADDONSAVAILABLE earlier in the chain.
	 */
	public static final String NATIVE_ADDONS_AVAILABLE_LISTING_TAB = "addonsavailable/";
	public static final String NATIVE_ADDONS_HISTORY = "addonshistory";
	public static final String NATIVE_HELPCENTER = "helpcenter";
	public static final String NATIVE_BILLPAYMENT_MYPOSTPAID = "billpaymentmypostpaid";
	public static final String NATIVE_BILLPAYMENT_ALLPOSTPAID = "billpaymentallpostpaid";
	public static final String NATIVE_RECHARGE_MYPREPAID = "rechargemyprepaid";
	public static final String NATIVE_RECHARGE_ALLPREPAID = "rechargeallprepaid";
	public static final String NATIVE_RECHARGE_VOUCHER = "rechargevoucher";
	public static final String NATIVE_OFFERS = "offers";
	public static final String NATIVE_BILLPAYMENT_AUTOPAY = "billpaymentautopay";
	public static final String NATIVE_NOTIFICATIONPREFERENCES = "notificationpreferences";
	public static final String NATIVE_ORDERSIM = "ordersim";
	public static final String NATIVE_ORDERPOSTPAIDSIM = "orderpostpaidsim";
	public static final String NATIVE_ORDERPOSTPAIDBBSIM = "orderpostpaidbbsim";
	public static final String NATIVE_ORDERPOSTPAIDVOICESIM = "orderpostpaidvoicesim";
	public static final String NATIVE_ORDERPREPAIDSIM = "orderprepaidsim";
	public static final String NATIVE_ORDERPREPAIDBBSIM = "orderprepaidbbsim";
	public static final String NATIVE_ORDERPREPAIDVOICESIM = "orderprepaidvoicesim";
	public static final String NATIVE_MYDEALS = "nontelcodeals";
	public static final String NATIVE_QUICKPAY = "quickpay";
	public static final String NATIVE_DIGITAL_GIFT_CARDS = "giftcards";
	public static final String NATIVE_MANAGE_PAYMENT_METHODS = "managepaymentmethods";
	public static final String NATIVE_ORDERSIMNUMBER = "ordersimnumber";
	public static final String NATIVE_PARENTMENUITEM = "parentmenuitem";
	public static final String NATIVE_SHAHIDVIP = "shahidvip";
	public static final String NATIVE_RATE_US = "rateus";
	public static final String NATIVE_ORDERHOMEBBSIM = "orderhbbsim";
	public static final String NATIVE_SETTINGS_EFADA = "efada";
	public static final String NATIVE_MIGRATION_PREPAID_TO_POSTPAID = "prepaidtopostpaid";
	public static final String NATIVE_PLAN_UPGRADE = "planupgrade";
	public static final String NATIVE_PLAN_RENEW = "contractrenewal";
	public static final String NATIVE_MY_ORDERS = "myorders";
	public static final String NATIVE_TRACK_ORDER = "trackorder";
	public static final String NATIVE_MY_PLANS = "myplans";
	public static final String NATIVE_MY_FAMILY_PLANS = "myfamilyplans";
	public static final String NATIVE_ESIMS_MANAGEMENT = "myesims";
	public static final String NATIVE_PHYSICAL_SIMS_MANAGEMENT = "myphysicalsims";
	public static final String NATIVE_SIMS_MANAGEMENT = "mysims";
	public static final String NATIVE_SWITCH_TO_ESIM = "switchtoesim";
	public static final String NATIVE_ACTIVATE_SIM = "simselfactivation";
	public static final String NATIVE_ORDER_ITEMS = "orderitems";
	public static final String NATIVE_LINES_RECONNECT = "linesreconnect";
	public static final String NATIVE_NUDGES = "nudges";
	public static final String NATIVE_MY_REQUESTS = "myrequests";
	public static final String NATIVE_CPR_UPDATE = "cprupdate";
	public static final String NATIVE_CLAIM_VOUCHERS = "claimvouchers";
	public static final String NATIVE_RECHARGE_SHEET = "rechargesheet";
	public static final String NATIVE_STS = "switchtostc";
	public static final String NATIVE_TERMINATED_LINES = "payterminatedlines";
	public static final String NATIVE_MY_NTO_WINS = "mynontelcowins";

	// endregion

	private String text;
	private String description;
	private String url;
	private NATIVEFRAGMENT nativeFragment;
	private String language;
	/**
	 * Held as a string, not a boolean. It defaults to "false" and is copied as-is from whatever
	 * the "rlogin" JSON value coerces to.
	 */
	private String requireLogin = "false";
	private boolean requiresTrust;
	private boolean locked;
	private boolean hideFromMenu;
	private String image;
	private String imageType;
	/**
	 * An int flag, 0 unless set from JSON, from a Parcel or through setIsNative; isNative()
	 * returns the raw int.
	 */
	private int isNative = 0;
	private int isDefault = 0;
	/**
	 * Defaults to "all" whenever the "section" key is absent or null.
	 */
	private String accountSection = "all";
	private String accountType = "all";
	private String menuLevel = null;
	/**
	 * Stays -1 when no "index" key is supplied.
	 */
	private int index = -1;
	/**
	 * The lookup methods trust this flag rather than subMenus. addSubMenuItem and setSubMenuItems
	 * leave it unchanged, so it must be set separately for children to be searched.
	 */
	private boolean hasChildren = false;
	/**
	 * Final and created in the default constructor, which every other constructor calls first, so
	 * it is never null. setSubMenuItems replaces its contents in place, so references obtained
	 * earlier from getSubMenus stay live.
	 */
	private final ArrayList<DrawerMenuItem> subMenus;

	// GA Tracking Data
	private String gaEventCategory = null;
	private String gaEventAction = null;
	private String gaEventLabel = null;

	/**
	 * A free-form string. isNewItem looks for the substring "is_new" anywhere in it.
	 */
	private String extraFlags = null;

	// For ExpandableListView
	private int position; // Position of the item within its group
	/**
	 * Neither this field nor position is written to JSON or to a Parcel, so both come back at
	 * their defaults after either round trip. copy() does carry them.
	 */
	private boolean expanded; // Expanded/collapsed status of the group item
	private int treeLevel; // Level of the item in the menu tree

	/**
	 * Sets the defaults that the other constructors build on: fragment NA, an empty child list,
	 * collapsed, tree level 0.
	 */
	public DrawerMenuItem() {
		nativeFragment = NATIVEFRAGMENT.NA;
		subMenus = new ArrayList<DrawerMenuItem>();
		expanded = false;
		treeLevel = 0;
	}

	public DrawerMenuItem(String text, String url) {
		this();
		this.text = text;
		this.url = url;
		// Derives the fragment from the url. For example "faq" gives FAQS and any unrecognised
		// non-null string gives WEBVIEW.
		this.nativeFragment = getFragmentType(url);
	}

	/**
	 * Only "text" is mandatory; getString throws JSONException if it is missing. Each optional key
	 * is applied only when it is both present and non-null, otherwise the field keeps its default.
	 * Any failure, including one in a nested submenu, aborts the whole construction.
	 */
	public DrawerMenuItem(JSONObject jsonObj) throws JSONException {

		this();

		// Name
		text = jsonObj.getString("text");

		// Description
		if (jsonObj.has("desc") && !jsonObj.isNull("desc")) {
			description = jsonObj.getString("desc");
		}

		// Url
		if (jsonObj.has("url") && !jsonObj.isNull("url")) {
			// The url is stored without calling getFragmentType. The fragment therefore stays NA
			// unless "nfragment" is also present; a plain setUrl would derive it instead.
			url = jsonObj.getString("url");
		}

		if (jsonObj.has("nfragment")
				&& !jsonObj.isNull("nfragment")) {
			// Treats the stored int as an enum ordinal. For example 2 resolves to CONTACTUS under
			// the current constant order.
			nativeFragment = NATIVEFRAGMENT.values()[jsonObj.getInt("nfragment")];
		}

		// language
		if (jsonObj.has("lang")
				&& !jsonObj.isNull("lang")) {
			language = jsonObj.getString("lang");

		}

		// Requirelogin
		if (jsonObj.has("rlogin")
				&& !jsonObj.isNull("rlogin")) {
			// Android's getString coerces non-string values, so a JSON boolean true is stored here
			// as the string "true".
			requireLogin = jsonObj.getString("rlogin");
		}

		// RequiresTrust
		if (jsonObj.has("rtrust")
				&& !jsonObj.isNull("rtrust")) {
			requiresTrust = jsonObj.getBoolean("rtrust");
		}

		//Locked
		if (jsonObj.has("locked") && !jsonObj.isNull("locked")) {
			locked = jsonObj.getBoolean("locked");
		}

		//Hide From Menu
		if (jsonObj.has("hidefrommenu") && !jsonObj.isNull("hidefrommenu")) {
			hideFromMenu = jsonObj.getBoolean("hidefrommenu");
		}

		// Image
		if (jsonObj.has("image")
				&& !jsonObj.isNull("image")) {
			image = jsonObj.getString("image");
		}

		// Image Type
		if (jsonObj.has("imagetype")
				&& !jsonObj.isNull("imagetype")) {
			imageType = jsonObj.getString("imagetype");
		}

		// IsNative
		if (jsonObj.has("isnative")
				&& !jsonObj.isNull("isnative")) {
			isNative = jsonObj.getInt("isnative");
		}

		// IsDefault
		if (jsonObj.has("isdefault")
				&& !jsonObj.isNull("isdefault")) {
			isDefault = jsonObj.getInt("isdefault");
		}

		// AccountSection
		if (jsonObj.has("section")
				&& !jsonObj.isNull("section")) {
			accountSection = jsonObj.getString("section");
		}

		// AccountType
		if (jsonObj.has("type")
				&& !jsonObj.isNull("type")) {
			accountType = jsonObj.getString("type");
		}

		// index
		if (jsonObj.has("index")
				&& !jsonObj.isNull("index")) {
			index = jsonObj.getInt("index");
		}

		// ExtraFlags
		if (jsonObj.has("extraflags")
				&& !jsonObj.isNull("extraflags")) {
			extraFlags = jsonObj.getString("extraflags");
		}

		// level
		if (jsonObj.has("level")
				&& !jsonObj.isNull("level")) {
			menuLevel = jsonObj.getString("level");
		}

		// has children
		if (jsonObj.has("haschildren")
				&& !jsonObj.isNull("haschildren")) {
			// Only the exact value 1 counts as true; 0, 2 or -1 all give false. This matches
			// toJSONObject, which writes 1 or 0.
			hasChildren = jsonObj.getInt("haschildren") == 1 ? true : false;
		} else {
			hasChildren = false;
		}

		// tree level
		if (jsonObj.has("treelevel")
				&& !jsonObj.isNull("treelevel")) {
			treeLevel = jsonObj.getInt("treelevel");
		}

		// GA EVENT CATEGORY
		if (jsonObj.has("ga_category")
				&& !jsonObj.isNull("ga_category")) {
			this.setGaEventCategory(jsonObj.getString("ga_category"));
		}

		// GA EVENT ACTION
		if (jsonObj.has("ga_event_action")
				&& !jsonObj.isNull("ga_event_action")) {
			this.setGaEventAction(jsonObj.getString("ga_event_action"));
		}

		// GA EVENT LABEL
		if (jsonObj.has("ga_event_label")
				&& !jsonObj.isNull("ga_event_label")) {
			this.setGaEventLabel(jsonObj.getString("ga_event_label"));
		}

		// SubMenus
		if (jsonObj.has("submenus")
				&& !jsonObj.isNull("submenus")) {
			// Builds each child with this same constructor, so nesting of any depth is read
			// recursively, and children keep the array's order.
			JSONArray array = jsonObj.getJSONArray("submenus");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				DrawerMenuItem subMenuItem = new DrawerMenuItem(item);
				subMenus.add(subMenuItem);
			}
		}
	}

	/**
	 * Converts the object to JSON Object.
	 * @return JSONObject with the DrawerMenuItem obj properties.
	 * @throws JSONException
	 */
	public JSONObject toJSONObject() throws JSONException {
		
		// Keys mirror the ones the JSON constructor reads. With Android's JSONObject, put with a
		// null value removes the key, so null fields are simply left out and read back as
		// defaults.
		JSONObject obj = new JSONObject();

		obj.put("text", text);
		obj.put("desc", description);
		// The fragment ordinal is written only alongside a url. An item without a url therefore
		// reads back as NA even if a different fragment had been set on it.
		if (url != null) {
			obj.put("url", url);
			obj.put("nfragment", nativeFragment.ordinal());
		}
		obj.put("lang", language);
		obj.put("rlogin", requireLogin);
		obj.put("rtrust", requiresTrust);
		obj.put("locked", locked);
		obj.put("hidefrommenu", hideFromMenu);
		obj.put("image", image);
		obj.put("imagetype", imageType);
		obj.put("isnative", isNative);
		obj.put("isdefault", isDefault);
		obj.put("section", accountSection);
		obj.put("type", accountType);		
		obj.put("index", index);			
		obj.put("extraflags", extraFlags);		
		obj.put("level", menuLevel);		
		// Encoded as 1 or 0 because the constructor treats only 1 as true.
		obj.put("haschildren", hasChildren ? 1 : 0);		
		obj.put("treelevel", treeLevel);	

		// Analytics keys are added only when set, so they stay absent rather than null in the
		// output.
		if(gaEventCategory != null)
			obj.put("ga_category", gaEventCategory);
		if(gaEventAction != null)
			obj.put("ga_event_action", gaEventAction);
		if(gaEventLabel != null)
				obj.put("ga_event_label", gaEventLabel);
		
		// The "submenus" key is omitted for an empty list, and null children are skipped. Each
		// child serialises itself recursively.
		if((subMenus != null) && (subMenus.size() > 0)){
			JSONArray jsonSubMenus = new JSONArray();
			for (DrawerMenuItem subMenu : subMenus) {
				if(subMenu != null){
					jsonSubMenus.put(subMenu.toJSONObject());
				}
			}
			obj.put("submenus", jsonSubMenus);
		}

		return obj;
	}

	/**
	 * Returns a new DrawerMenuItem with the same properties. The sub menu
	 * items themselves are shared, not copied.
	 * @return copied item.
	 */
	public DrawerMenuItem copy(){
		// The default constructor gives the copy its own child list. Adding to or removing from
		// that list does not affect the original list.
		DrawerMenuItem copy = new DrawerMenuItem();
		copy.text = text;
		copy.description = description;
		copy.url = url;
		copy.language = language;
		copy.requireLogin = requireLogin;
		copy.image = image;
		copy.imageType = imageType;
		copy.isNative = isNative;
		copy.isDefault = isDefault;
		copy.accountSection = accountSection;
		copy.accountType = accountType;
		copy.menuLevel = menuLevel;
		copy.index = index;
		copy.hasChildren = hasChildren;
		copy.requiresTrust = requiresTrust;
		copy.locked = locked;
		copy.hideFromMenu = hideFromMenu;
		copy.gaEventCategory = gaEventCategory;
		copy.gaEventAction = gaEventAction;
		copy.gaEventLabel = gaEventLabel;
		copy.extraFlags = extraFlags;
		copy.nativeFragment = nativeFragment;
		// The list is new, but the DrawerMenuItem objects in it are the same instances. Editing a
		// child through the copy also changes it in the original.
		copy.subMenus.addAll(subMenus);
		copy.expanded = expanded;
		copy.position = position;
		copy.treeLevel = treeLevel;
		return copy;
	}
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Always recomputes the fragment, overwriting any value set earlier by setNativeFragment or
	 * read from "nfragment".
	 */
	public void setUrl(String url) {
		this.url = url;
		this.nativeFragment = getFragmentType(url);
	}

	// Sets the url, but takes the native fragment from proxyUrl
	public void setUrl(String url, String proxyUrl) {
		this.url = url;
		this.nativeFragment = getFragmentType(proxyUrl);
	}

	/**
	 * A later setUrl call replaces this value with one derived from the url.
	 */
	public void setNativeFragment(NATIVEFRAGMENT nativeFragment) {
			this.nativeFragment = nativeFragment;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Returns the string form, "false" by default; callers must compare text rather than test a
	 * boolean.
	 */
	public String getRequireLogin() {
		return requireLogin;
	}

	public void setRequireLogin(String requireLogin) {
		this.requireLogin = requireLogin;
	}

	public boolean requiresTrust() {
		return requiresTrust;
	}	

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isHideFromMenu() {
		return hideFromMenu;
	}

	public void setHideFromMenu(boolean hideFromMenu) {
		this.hideFromMenu = hideFromMenu;
	}

	public void setRequiresTrust(boolean requiresTrust) {
		this.requiresTrust = requiresTrust;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	/**
	 * Returns the stored int unchanged rather than a boolean.
	 */
	public int isNative() {
		return isNative;
	}

	public void setIsNative(int isNative) {
		this.isNative = isNative;
	}

	public int isDefault() {
		return isDefault;
	}

	/**
	 * A null or empty flags string gives false. Otherwise it does a plain substring test, so
	 * "promo,is_new" is true and "is_newer" is also true.
	 */
	public boolean isNewItem() {				
		return extraFlags == null || extraFlags.length() <= 0 ? false : extraFlags.contains("is_new");
	}
	
	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public String getAccountSection() {
		return accountSection;
	}

	public void setAccountSection(String accountSection) {
		this.accountSection = accountSection;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Reports the flag only. An item whose list holds children but whose flag is false is treated
	 * as a leaf by the lookup methods.
	 */
	public boolean hasSubItems() {
		return hasChildren;
	}

	public void setHasSubItems(boolean hasSubItems) {
		this.hasChildren = hasSubItems;
	}

	/**
	 * Returns the live list, so callers that modify it change this item's children directly.
	 */
	public ArrayList<DrawerMenuItem> getSubMenus() {
		return subMenus;
	}

	public void addSubMenuItem(DrawerMenuItem item) {
		subMenus.add(item);
	}

	/**
	 * The list is cleared before copying, so passing this item's own getSubMenus() list leaves it
	 * empty.
	 */
	public void setSubMenuItems(ArrayList<DrawerMenuItem> subMenuItems) {
		subMenus.clear();
		subMenus.addAll(subMenuItems);
	}

	public String getGaEventCategory() {
		return gaEventCategory;
	}

	public void setGaEventCategory(String gaEventCategory) {
		this.gaEventCategory = gaEventCategory;
	}

	public String getGaEventAction() {
		return gaEventAction;
	}

	public void setGaEventAction(String gaEventAction) {
		this.gaEventAction = gaEventAction;
	}

	public String getGaEventLabel() {
		return gaEventLabel;
	}

	public void setGaEventLabel(String gaEventLabel) {
		this.gaEventLabel = gaEventLabel;
	}
	
	/**
	 * This item when it has no sub items and its text matches, ignoring case; otherwise the first
	 * match among its sub items, as getDrawerMenuItem finds it.
	 */
	public DrawerMenuItem getDrawerMenuItemOrSelf(String text){
		if(!hasSubItems() && getText() != null && getText().compareToIgnoreCase(text) == 0)
			return this;
		return getDrawerMenuItem(text);
	}

	/**
	 * Searches only below this item, never this item itself. A leaf child matches when its text
	 * equals the argument ignoring case; a child flagged with sub items is skipped as a match, and
	 * each of its children is tried through getDrawerMenuItemOrSelf, which recurses further. The
	 * first match in list order wins, and null means nothing matched.
	 */
	public DrawerMenuItem getDrawerMenuItem(String text){		
		DrawerMenuItem currentItem = null;
		ArrayList<DrawerMenuItem> items = getSubMenus();
		for (DrawerMenuItem item : items) {
			if(item != null){
				// A child flagged with sub items is itself never returned; only its descendants
				// are candidates.
				if(item.hasSubItems()){
					ArrayList<DrawerMenuItem> subItems = item.getSubMenus();
					for (DrawerMenuItem subItem : subItems) {						
						if(subItem == null)
							continue;
						
						// For example, searching "settings" on a leaf grandchild named "Settings"
						// returns that grandchild here. A flagged grandchild instead searches its
						// own children through getDrawerMenuItem.
						currentItem = subItem.getDrawerMenuItemOrSelf(text);
						if(currentItem != null)
							break;
					}
					
					// Stops at the first child whose subtree produced a match, so earlier branches
					// take precedence.
					if(currentItem != null)
						break;
					
				}else{
					// Case-insensitive whole-text comparison: "FAQ" matches an item whose text is
					// "faq".
					if(item.getText().compareToIgnoreCase(text) == 0){
						currentItem = item;
						break;
					}
				}
			}
		}		
		return currentItem;
	}

	/**
	 * Searches for a menu item that has the url defined passed in parameter in the item list, including sub items.
	 * @param url Url to search for in the menu items url.
	 * @return pointer to the menu item found. (NULL is returned if there is no item that has the passed url).
	 */
	public DrawerMenuItem getDrawerMenuItemByUrl(String url){
		DrawerMenuItem currentItem = null;
		// With a null url the search is skipped and null is returned.
		if(url == null)
			return currentItem;
		
		ArrayList<DrawerMenuItem> items = getSubMenus();
		for (DrawerMenuItem item : items) {
			if(item != null){
				if(item.hasSubItems()){
					ArrayList<DrawerMenuItem> subItems = item.getSubMenus();
					for (DrawerMenuItem subItem : subItems) {
						if(subItem == null)
							continue;

						boolean found = false;
						// A flagged grandchild is not compared itself. Its own children are
						// searched by this method, so the recursion continues one level at a time.
						if(subItem.hasSubItems()){

							currentItem = subItem.getDrawerMenuItemByUrl(url);
							if(currentItem != null)
								found = true;
						}else if(subItem.getUrl() != null){

							// Language segments are stripped from both sides before comparing. For
							// example "/ar/offers" and "/en/offers" both become "/offers" and
							// match. replace removes every occurrence, not only the first.
							String temptItemUrl = subItem.getUrl();
							temptItemUrl = temptItemUrl.replace("/ar/", "/");
							temptItemUrl = temptItemUrl.replace("/en/", "/");

							String temptUrl = url;
							temptUrl = temptUrl.replace("/ar/", "/");
							temptUrl = temptUrl.replace("/en/", "/");

							// The comparison ignores case after stripping, so "/EN/Offers" and
							// "/ar/offers" also match.
							if(temptItemUrl.compareToIgnoreCase(temptUrl) == 0){
								currentItem = subItem;
								found = true;
							}
						}

						if(found)
							break;
					}
					
					// Leaves the outer loop as soon as any grandchild branch found a match, so the
					// first match in tree order wins.
					if(currentItem != null)
						break;
				}else{
					
					// A leaf child is compared with the same language-stripping rule, and a leaf
					// with a null url is passed over.
					if(url != null && item != null && item.getUrl() != null){
						String temptItemUrl = item.getUrl();
						temptItemUrl = temptItemUrl.replace("/ar/", "/");
						temptItemUrl = temptItemUrl.replace("/en/", "/");
						
						String temptUrl = url;
						temptUrl = temptUrl.replace("/ar/", "/");
						temptUrl = temptUrl.replace("/en/", "/");
						
						if(temptItemUrl.compareToIgnoreCase(temptUrl) == 0){
							currentItem = item;
							break;
						}
					}					
				}
			}
		}
		return currentItem;
	}
	
	public String getMenuLevel() {
		return menuLevel;
	}

	public void setMenuLevel(String level) {
		this.menuLevel = level;
	}

	public String getExtraFlags() {
		return extraFlags;
	}

	public void setExtraFlags(String extraFlags) {
		this.extraFlags = extraFlags;
	}

	public NATIVEFRAGMENT getNativeFragment() {
		return nativeFragment;
	}
		
	/**
	 * Walks a fixed if-else chain and returns at the first hit, so order matters: exact keys are
	 * compared ignoring case, while prefix keys use case-sensitive startsWith. A null url gives
	 * NA, and a non-null url matching nothing gives WEBVIEW.
	 */
	private NATIVEFRAGMENT getFragmentType(String url) {
		NATIVEFRAGMENT frag = NATIVEFRAGMENT.NA;
		if (url == null)
			return frag;
		// Worked cases: "Eshop/Cart" gives ESHOP_CART because that test ignores case;
		// "eshop/listing/phones" gives ESHOP_LISTING by prefix; "Eshop/Listing" gives WEBVIEW
		// because startsWith is case-sensitive; "eshop/device/7" gives ESHOP_DEVICE_CONFIG;
		// "skiplino" gives BOOKAVISIT; "inbox" gives OFFERS; "parentmenuitem/x" gives
		// PARENTMENUITEM.
		if (url.compareToIgnoreCase(NATIVE_ABOUT) == 0)
			frag = NATIVEFRAGMENT.ABOUT;
		else if (url.compareToIgnoreCase(NATIVE_BOOKAVISIT) == 0 || 
				url.compareToIgnoreCase(NATIVE_SKIPLINO) == 0 )
			frag = NATIVEFRAGMENT.BOOKAVISIT;
		else if (url.compareToIgnoreCase(NATIVE_CONTACTUS) == 0)
			frag = NATIVEFRAGMENT.CONTACTUS;
		else if (url.compareToIgnoreCase(NATIVE_FAQ) == 0 )
			frag = NATIVEFRAGMENT.FAQS;
		else if (url.compareToIgnoreCase(NATIVE_HELP_AND_SALES) == 0)
			frag = NATIVEFRAGMENT.HELP_AND_SALES;
		else if (url.compareToIgnoreCase(NATIVE_SETTINGS) == 0)
			frag = NATIVEFRAGMENT.SETTINGS;
		else if (url.compareToIgnoreCase(NATIVE_STORELOCATOR) == 0 )
			frag = NATIVEFRAGMENT.STORELOCATOR;
		else if (url.compareToIgnoreCase(NATIVE_FRIENDINVITES) == 0)
			frag = NATIVEFRAGMENT.INVITEFRIENDS;
		else if (url.compareToIgnoreCase(NATIVE_MORE) == 0)
			frag = NATIVEFRAGMENT.MORE;
		else if (url.compareToIgnoreCase(NATIVE_LOGOUT) == 0)
			frag = NATIVEFRAGMENT.LOGOUT;
		else if (url.compareToIgnoreCase(NATIVE_ESHOP) == 0)
			frag = NATIVEFRAGMENT.ESHOP;
		else if (url.compareToIgnoreCase(NATIVE_ACCOUNTSUMMARY) == 0)
			frag = NATIVEFRAGMENT.ACCOUNTSUMMARY;
		else if (url.compareToIgnoreCase(NATIVE_ADDONS_ACTIVE) == 0)
			frag = NATIVEFRAGMENT.ADDONSACTIVE;
		else if (url.compareToIgnoreCase(NATIVE_ADDONS_AVAILABLE) == 0)
			frag = NATIVEFRAGMENT.ADDONSAVAILABLE;
		else if (url.compareToIgnoreCase(NATIVE_ADDONS_HISTORY) == 0)
			frag = NATIVEFRAGMENT.ADDONSHISTORY;
		else if (url.compareToIgnoreCase(NATIVE_HELPCENTER) == 0)
			frag = NATIVEFRAGMENT.HELPCENTER;
		else if (url.compareToIgnoreCase(NATIVE_BILLPAYMENT_MYPOSTPAID) == 0)
			frag = NATIVEFRAGMENT.BILLPAYMENT_MYPOSTPAID;
		else if (url.compareToIgnoreCase(NATIVE_BILLPAYMENT_ALLPOSTPAID) == 0)
			frag = NATIVEFRAGMENT.BILLPAYMENT_ALLPOSTPAID;
		else if (url.compareToIgnoreCase(NATIVE_RECHARGE_MYPREPAID) == 0)
			frag = NATIVEFRAGMENT.RECHARGE_MYPREPAID;
		else if (url.compareToIgnoreCase(NATIVE_RECHARGE_ALLPREPAID) == 0)
			frag = NATIVEFRAGMENT.RECHARGE_ALLPREPAID;
		else if (url.compareToIgnoreCase(NATIVE_RECHARGE_VOUCHER) == 0)
			frag = NATIVEFRAGMENT.RECHARGE_VOUCHER;
		else if (url.compareToIgnoreCase(NATIVE_NOTIFICATIONPREFERENCES) == 0)
			frag = NATIVEFRAGMENT.NOTIFICATIONPREFERENCES;
		else if (url.compareToIgnoreCase(NATIVE_OFFERS) == 0 || url.compareToIgnoreCase(NATIVE_INBOX) == 0)
			frag = NATIVEFRAGMENT.OFFERS;
		else if (url.compareToIgnoreCase(NATIVE_BILLPAYMENT_AUTOPAY) == 0)
			frag = NATIVEFRAGMENT.BILLPAYMENT_AUTOPAY;

		else if (url.compareToIgnoreCase(NATIVE_ORDERSIM) == 0)
			frag = NATIVEFRAGMENT.ORDERSIM;
		else if (url.compareToIgnoreCase(NATIVE_ORDERPOSTPAIDSIM) == 0)
			frag = NATIVEFRAGMENT.ORDERPOSTPAIDSIM;
		else if (url.compareToIgnoreCase(NATIVE_ORDERPOSTPAIDBBSIM) == 0)
			frag = NATIVEFRAGMENT.ORDERPOSTPAIDBBSIM;
		else if (url.compareToIgnoreCase(NATIVE_ORDERPOSTPAIDVOICESIM) == 0)
			frag = NATIVEFRAGMENT.ORDERPOSTPAIDVOICESIM;
		else if (url.compareToIgnoreCase(NATIVE_ORDERPREPAIDSIM) == 0)
			frag = NATIVEFRAGMENT.ORDERPREPAIDSIM;
		else if (url.compareToIgnoreCase(NATIVE_ORDERPREPAIDBBSIM) == 0)
			frag = NATIVEFRAGMENT.ORDERPREPAIDBBSIM;
		else if (url.compareToIgnoreCase(NATIVE_ORDERPREPAIDVOICESIM) == 0)
			frag = NATIVEFRAGMENT.ORDERPREPAIDVOICESIM;
		else if (url.compareToIgnoreCase(NATIVE_ORDERSIMNUMBER) == 0)
			frag = NATIVEFRAGMENT.ORDERSIMNUMBER;
		else if (url.compareToIgnoreCase(NATIVE_ORDERHOMEBBSIM) == 0)
			frag = NATIVEFRAGMENT.ORDERHOMEBBSIM;

		else if (url.compareToIgnoreCase(NATIVE_MYDEALS) == 0)
			frag = NATIVEFRAGMENT.MYDEALS;
		else if (url.compareToIgnoreCase(NATIVE_QUICKPAY) == 0)
			frag = NATIVEFRAGMENT.QUICKPAY;
		else if (url.startsWith(NATIVE_ADDONS_AVAILABLE_LISTING_TAB))
			frag = NATIVEFRAGMENT.ADDONS_AVAILABLE_LISTING_TAB;
		else if (url.startsWith(NATIVE_ESHOP_LISTING))
			frag = NATIVEFRAGMENT.ESHOP_LISTING;
		else if (url.compareToIgnoreCase(NATIVE_ESHOP_CART) == 0)
			frag = NATIVEFRAGMENT.ESHOP_CART;
		else if (url.startsWith(NATIVE_ESHOP_DEVICE_CONFIG))
			frag = NATIVEFRAGMENT.ESHOP_DEVICE_CONFIG;
		else if (url.compareToIgnoreCase(NATIVE_DIGITAL_GIFT_CARDS) == 0)
			frag = NATIVEFRAGMENT.DIGITAL_GIFT_CARDS;
		else if (url.compareToIgnoreCase(NATIVE_MANAGE_PAYMENT_METHODS) == 0)
			frag = NATIVEFRAGMENT.MANAGE_PAYMENT_METHODS;
		else if (url.compareToIgnoreCase(NATIVE_SETTINGS_FEEDBACK) == 0)
			frag = NATIVEFRAGMENT.SETTINGS_FEEDBACK;
		else if (url.compareToIgnoreCase(NATIVE_SETTINGS_EFADA) == 0)
			frag = NATIVEFRAGMENT.SETTINGS_EFADA;
		else if (url.compareToIgnoreCase(NATIVE_RATE_US) == 0)
			frag = NATIVEFRAGMENT.RATE_US;
		else if (url.compareToIgnoreCase(NATIVE_PLAN_UPGRADE) == 0)
			frag = NATIVEFRAGMENT.PLAN_UPGRADE;
		else if (url.compareToIgnoreCase(NATIVE_MIGRATION_PREPAID_TO_POSTPAID) == 0)
			frag = NATIVEFRAGMENT.MIGRATION_PREPAID_TO_POSTPAID;
		else if (url.compareToIgnoreCase(NATIVE_PLAN_RENEW) == 0)
			frag = NATIVEFRAGMENT.PLAN_RENEW;
		else if (url.compareToIgnoreCase(NATIVE_MY_ORDERS) == 0)
			frag = NATIVEFRAGMENT.MY_ORDERS;
		else if (url.compareToIgnoreCase(NATIVE_MY_REQUESTS) == 0)
			frag = NATIVEFRAGMENT.MY_REQUESTS;
		else if (url.compareToIgnoreCase(NATIVE_SWITCH_TO_ESIM) == 0)
			frag = NATIVEFRAGMENT.SWITCH_TO_ESIM;
		else if (url.compareToIgnoreCase(NATIVE_CPR_UPDATE) == 0)
			frag = NATIVEFRAGMENT.CPR_UPDATE;
		else if (url.compareToIgnoreCase(NATIVE_CLAIM_VOUCHERS) == 0)
			frag = NATIVEFRAGMENT.CLAIM_VOUCHERS;
		else if (url.compareToIgnoreCase(NATIVE_TRACK_ORDER) == 0)
			frag = NATIVEFRAGMENT.TRACK_ORDER;
		else if (url.startsWith(NATIVE_ORDER_ITEMS))
			frag = NATIVEFRAGMENT.ORDER_ITEMS;
		else if (url.compareToIgnoreCase(NATIVE_LINES_RECONNECT) == 0)
			frag = NATIVEFRAGMENT.LINES_RECONNECT;
		else if (url.compareToIgnoreCase(NATIVE_MY_PLANS) == 0)
			frag = NATIVEFRAGMENT.MY_PLANS;
		else if (url.compareToIgnoreCase(NATIVE_MY_FAMILY_PLANS) == 0)
			frag = NATIVEFRAGMENT.MY_FAMILY_PLANS;
		else if (url.startsWith(NATIVE_ESIMS_MANAGEMENT))
			frag = NATIVEFRAGMENT.ESIMS_MANAGEMENT;
		else if (url.startsWith(NATIVE_PHYSICAL_SIMS_MANAGEMENT))
			frag = NATIVEFRAGMENT.PHYSICAL_SIMS_MANAGEMENT;
		else if (url.startsWith(NATIVE_SIMS_MANAGEMENT))
			frag = NATIVEFRAGMENT.SIMS_MANAGEMENT;
		else if (url.startsWith(NATIVE_ACTIVATE_SIM))
			frag = NATIVEFRAGMENT.ACTIVATE_SIM;
		else if (url.startsWith(NATIVE_NUDGES))
			frag = NATIVEFRAGMENT.NUDGES;
		else if (url.compareToIgnoreCase(NATIVE_RECHARGE_SHEET) == 0)
			frag = NATIVEFRAGMENT.RECHARGE_SHEET;
		else if (url.compareToIgnoreCase(NATIVE_STS) == 0)
			frag = NATIVEFRAGMENT.STS;
		else if (url.compareToIgnoreCase(NATIVE_TERMINATED_LINES) == 0)
			frag = NATIVEFRAGMENT.TERMINATED_LINES;
		else if (url.compareToIgnoreCase(NATIVE_MY_NTO_WINS) == 0)
			frag = NATIVEFRAGMENT.MY_NTO_WINS;
		else if (url.startsWith(NATIVE_PARENTMENUITEM))
			frag = NATIVEFRAGMENT.PARENTMENUITEM;
		else if (url.compareToIgnoreCase(NATIVE_SHAHIDVIP) == 0)
			frag = NATIVEFRAGMENT.SHAHIDVIP;
		else frag = NATIVEFRAGMENT.WEBVIEW;
		// At this point frag holds the first matching constant, or WEBVIEW as the catch-all.
		return frag;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getTreeLevel() {
		return treeLevel;
	}

	public void setTreeLevel(int treeLevel) {
		this.treeLevel = treeLevel;
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them; any change to one side must be
	 * mirrored in the other. The fragment is not read but derived from the url. The analytics
	 * fields, expanded and position are not part of the parcel and stay at their defaults.
	 */
	public DrawerMenuItem(Parcel in) {
		this();
		text = in.readString();
		description = in.readString();
		// Going through setUrl instead of assigning the field means the fragment follows the url.
		// A fragment set independently with setNativeFragment or setUrl(url, proxyUrl) becomes
		// whatever the url alone maps to.
		setUrl(in.readString());
		language = in.readString();
		requireLogin = in.readString();
		// Booleans travel as ints: 1 is true and any other value is false, matching the 1 or 0
		// that writeToParcel writes.
		requiresTrust = in.readInt() == 1 ? true : false;
		locked = in.readInt() == 1 ? true : false;
		hideFromMenu = in.readInt() == 1 ? true : false;
		image = in.readString();
		imageType = in.readString();
		isNative = in.readInt();
		isDefault = in.readInt();
		accountSection = in.readString();
		accountType = in.readString();
		extraFlags = in.readString();
		menuLevel = in.readString();
		index = in.readInt();
		hasChildren = in.readInt() == 1 ? true : false;
		treeLevel = in.readInt();
		// Reads the children into the list created by this(), using CREATOR for each one, so
		// nested levels are rebuilt recursively through this constructor.
		in.readTypedList(subMenus, CREATOR);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is a fixed contract with the Parcel constructor: ten leading strings and
		// ints, then the remaining fields, then the children.
		dest.writeString(text);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(language);
		dest.writeString(requireLogin);
		// Each boolean is written as 1 or 0 in one reused int variable, because Parcel is written
		// here with ints rather than booleans.
		int bool = requiresTrust ? 1 : 0;
		dest.writeInt(bool);
		bool = locked ? 1 : 0;
		dest.writeInt(bool);
		bool = hideFromMenu ? 1 : 0;
		dest.writeInt(bool);
		dest.writeString(image);
		dest.writeString(imageType);
		dest.writeInt(isNative);
		dest.writeInt(isDefault);
		dest.writeString(accountSection);
		dest.writeString(accountType);
		dest.writeString(extraFlags);
		dest.writeString(menuLevel);
		dest.writeInt(index);
		bool = hasChildren ? 1 : 0;
		dest.writeInt(bool);
		dest.writeInt(treeLevel);
		// Each child writes itself through this same method, so the whole subtree is flattened in
		// depth-first order.
		dest.writeTypedList(subMenus);
	}

	/**
	 * Required by Parcelable for unmarshalling. The Parcel constructor also passes it to
	 * readTypedList, so every child is rebuilt with the same logic.
	 */
	public static final Parcelable.Creator<DrawerMenuItem> CREATOR = new Parcelable.Creator<DrawerMenuItem>() {

		@Override
		public DrawerMenuItem createFromParcel(Parcel source) {
			return new DrawerMenuItem(source);
		}

		@Override
		public DrawerMenuItem[] newArray(int size) {
			return new DrawerMenuItem[size];
		}

	};
}
