package com.selnenia.vivabahrain.data;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonPending;
import com.selnenia.vivabahrain.feature.addons.revamp.model.base.StcAddon;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementNudge;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementSpin;
import com.selnenia.vivabahrain.lib.Result;
import com.selnenia.vivabahrain.lib.SingleWorker;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 
 * Main Application global data access class
 *
 */
public class DataAccess{

	/**
	 * 
	 * maintenance message listener callback
	 *
	 */
	public interface IMaintenanceMessageListener {
		/**
		 * Called with the message carried by a successful account summary.
		 */
		public void onMaintenanceMessage(GlobalMessage maintenanceMessage);
	}

	/**
	 * At most one listener is held, and it may be null.
	 */
	private IMaintenanceMessageListener listenerMaintenanceMessage = null;

	/*
	 * Guards the pending addon request maps
	 */
	private final Object lockObjectPendingAddons = new Object();
	private final WebProvider webProvider = new WebProvider();
	private final ParseProvider parseProvider = new ParseProvider();

	/**
	 * Keyed by phone number, then by addon part code. Reads and writes must hold
	 * lockObjectPendingAddons.
	 */
	private final HashMap<String, HashMap<String,AddonPending>> mapAddonActivateRequest = new HashMap<>();
	private final HashMap<String, HashMap<String,AddonPending>> mapAddonDeActivateRequest = new HashMap<>();

	/**
	 * Cached engagement results per phone number without country code. Entries are only ever
	 * replaced, never cleared here.
	 */
	private final HashMap<String, ParseProvider.MultiNudgeResult> mapDigitalEngagementData = new HashMap<>();
	/**
	 * Engagement fetches run through a single worker, with invokeAutoLogin true so an expired
	 * session can be renewed once inside the work item.
	 */
	private final SingleWorker workerDigitalEngagement = new SingleWorker(workItem -> {
		WorkerDE workerDE = (WorkerDE) workItem;
		return getMultiNudgeNative(workerDE.lineNumber, workerDE.serverRefresh, true);
	}, 60 * 1000);

	/*
	 * Internal class for engagement worker params
	 */
	private static class WorkerDE {
		/**
		 * Carries the call arguments into the single worker, which receives an untyped work item.
		 */
		String lineNumber;
		boolean serverRefresh;
	}
	
	/*
	 * Reset password section
	 */
	public DataResult stcResetPasswordValidateMSISDN(String msisdn, String idNumber) {
		Result result = webProvider.stcRequestValidateMSISDN("forgot", msisdn, null, idNumber);
		if(result.failed()) {
			// A transport failure is mapped to a data code, and the response is not parsed.
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseValidateMSISDN(result.getResponse());
	}

	public DataResult stcRegisterSendOTP(String msisdn, String idNumber, String fullName) {
		Result result = webProvider.stcRequestSendOTP("register", null, msisdn, fullName);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseValidateMSISDN(result.getResponse());
	}

	public DataResult stcForgotPasswordSendOTP(String msisdn, String idNumber, String fullName) {
		Result result = webProvider.stcRequestSendOTP("forgot", idNumber, msisdn, fullName);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseValidateMSISDN(result.getResponse());
	}
	
	public DataResult stcValidateOTP(String msisdn, String otpNumber) {
		Result result = webProvider.requestValidateOTP(msisdn, otpNumber);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.parseValidateOTPResult(result.getResponse());
	}

	public DataResult stcSetPassword(String password, String msisdn, String fullName, String email, String otp, String pin) {
		Result result = webProvider.stcRequestSetPassword(password, msisdn, fullName, email, otp, pin);
		writeTrace("Response of set password for create account msisdn: " + msisdn + "\n" + "email: " + email + "\n" + result.getResponse());
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseSetPasswordResult(result.getResponse());
	}

	public DataResult stcGetRegisterHelpCenter() {
		Result result = webProvider.stcRequestRegisterHelpCenter();
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseRegisterHelpCenterResult(result.getResponse());
	}

	public DataResult stcResetPassword(String lineNo, String idNumber, String newPassword, String otp) {
		Result result = webProvider.stcRequestResetPassword(lineNo,idNumber,null, null, newPassword, otp);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		return parseProvider.stcParseSetPasswordResult(result.getResponse());
	}

	/**
	 * Only the transport outcome matters here. On success the response body is ignored and the
	 * result carries no data.
	 */
	public DataResult resetOTPs() {
		Result result = webProvider.requestResetOTPs();
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		// ignore response
		return new DataResult().succeeds(null);
	}




	/********************************************	OTHER SERVICES	*****************************************************************************/






	/*
	 * Home services
	 */
	public DataResult getAccountSummaryHomeNative(boolean refreshLine, boolean invokeAutoLogin) {
		// Signed before the request. The recursive retry below builds its own signature instead of
		// reusing this one.
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryHomeNative(refreshLine, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryHomeNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				// The retry passes false for invokeAutoLogin, so an auth error triggers at most
				// one auto-login and one repeat call. If auto-login fails, dataResult now holds
				// the auto-login result, and that is what triggerAuthenticator receives and the
				// caller gets back.
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryHomeNative(refreshLine, false);
				}
			}
			// Reached when auto-login is disabled for this call or did not succeed.
			triggerAuthenticator(dataResult);
		}

		// handle global maintenance message if available
		if(!dataResult.failed() && dataResult.hasValidData(ParseProvider.AccountSummaryHomeResult.class)) {
			VivaProfile profile = getCurrentProfile();
			ParseProvider.AccountSummaryHomeResult accountSummaryHomeResult = (ParseProvider.AccountSummaryHomeResult) dataResult.getData();

			if(accountSummaryHomeResult.maintenanceMessage != null) {
				// With no listener registered, the maintenance message is dropped.
				if(listenerMaintenanceMessage != null) {
					listenerMaintenanceMessage.onMaintenanceMessage(accountSummaryHomeResult.maintenanceMessage);
				}
			}else if(profile.getUsername().equals(accountSummaryHomeResult.line.getMsisdnStripped())) {
				profile.setLineStatus(accountSummaryHomeResult.line.getLineStatus());
				profile.setLineStatusColor(accountSummaryHomeResult.line.getLineStatusColor());
				profile.setNickname(accountSummaryHomeResult.line.getNickname());
				profile.setAutoSubscribe(accountSummaryHomeResult.line.isAutoSubscribe());
				profile.setServiceType(accountSummaryHomeResult.line.getServiceTypeStr());
				profile.setServicePackage(accountSummaryHomeResult.line.getServicePackage());
				profile.setServicePlan(accountSummaryHomeResult.line.getServicePlan());
				profile.setPortalAdmin(accountSummaryHomeResult.line.getPortalAdmin());
				// If the profile cannot be saved, these fields are cleared to null or false rather
				// than restored. The in-memory profile then never holds line details that were not
				// persisted.
				if(!saveProfile(profile)) {
					profile.setLineStatus(null);
					profile.setLineStatusColor(null);
					profile.setNickname(null);
					profile.setAutoSubscribe(false);
					profile.setServiceType(null);
					profile.setServicePackage(null);
					profile.setServicePlan(null);
					profile.setPortalAdmin(null);
				}
			}
		}

		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryHomeMsisdnsNative(boolean refreshLine, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryHomeMsisdnsNative(refreshLine, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryHomeMsisdnsNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryHomeMsisdnsNative(refreshLine, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryHomeNative(String msisdn, boolean refreshLine, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryHomeNative(msisdn, refreshLine, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryHomeNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryHomeNative(msisdn, refreshLine, false);
				}
			}
			triggerAuthenticator(dataResult);
		}

		// handle global maintenance message if available
		if(!dataResult.failed() && dataResult.hasValidData(ParseProvider.AccountSummaryHomeResult.class)) {
			ParseProvider.AccountSummaryHomeResult accountSummaryHomeResult = (ParseProvider.AccountSummaryHomeResult) dataResult.getData();

			// This overload only reports maintenance messages. It never touches the profile,
			// because the summary may be for a line other than the user's.
			if(accountSummaryHomeResult.maintenanceMessage != null) {
				if(listenerMaintenanceMessage != null) {
					listenerMaintenanceMessage.onMaintenanceMessage(accountSummaryHomeResult.maintenanceMessage);
				}
			}
		}

		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryReconnectionStatusNative(String msisdn, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryReconnectionStatusNative(msisdn, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryReconnectionStatusNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryReconnectionStatusNative(msisdn, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryBenefitsNative(String msisdn, boolean refresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryBenefitsNative(msisdn, refresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryBenefitsNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryBenefitsNative(msisdn, refresh, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryCampaignsNative(String msisdn, boolean refresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryCampaignsNative(msisdn, refresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryCampaignsNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryCampaignsNative(msisdn, refresh, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult updateAccountSummaryCampaignNative(String msisdn, String campaignId, String campaignStatus, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryCampaignUpdateNative(msisdn, campaignId, campaignStatus, 
				getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryCampaignUpdateNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return updateAccountSummaryCampaignNative(msisdn, campaignId, campaignStatus, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult getAccountSummaryAchievementsNative(String msisdn, boolean refresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryAchievementsNative(msisdn, refresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryAchievementsNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return getAccountSummaryAchievementsNative(msisdn, refresh, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	public DataResult activateAccountSummaryOfferNative(String msisdn, StcWow stcWow, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryOfferActivateNative(msisdn, stcWow.getSasRowId(), stcWow.getBtlOfferId(), stcWow.getAtlOfferId(), 
				stcWow.getProductPrice(), stcWow.getOfferScode(), stcWow.getOfferHead(), stcWow.getOfferTail(), stcWow.getPrioritySeq(), 
				getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryOfferActivate(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin) {
				dataResult = autoLoginNative(false);
				if(dataResult.succeeded()) {
					return activateAccountSummaryOfferNative(msisdn, stcWow, false);
				}
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}

	/*
	 * Home services
	 */
	public DataResult getAccountSummaryNudgeNative(String msisdn, boolean refresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestAccountSummaryNudgeNative(msisdn, refresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult(translateWebCode(result.getCode()));
		}
		DataResult dataResult = parseProvider.parseAccountSummaryNudgeNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			// Unlike the home summary calls, a failed auto-login here does not replace the result.
			// triggerAuthenticator gets the original auth error, and that error is returned.
			if(invokeAutoLogin && autoLoginNative(false).succeeded()) {
				return getAccountSummaryNudgeNative(msisdn, refresh, false);
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}
	
	/*
	 * Digital Engagement services
	 */
	public ArrayList<EngagementNudge> getCashedEngagementNudges(String tel, EngagementData.Screen screen) {
		// null means nothing has been cached for this number yet. An empty list means a fetch was
		// cached but carried no engagement data. Callers can use this to tell when to fetch.
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return null;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return new ArrayList<>();
		}
		return mapDigitalEngagementData.get(tel).engagementData.getNudges(tel, screen);
	}

	public ArrayList<EngagementPopup> getCashedEngagementPopups(String tel, EngagementData.Screen screen) {
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return null;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return new ArrayList<>();
		}
		return mapDigitalEngagementData.get(tel).engagementData.getPopups(tel, screen);
	}

	public ArrayList<EngagementSpin> getCashedEngagementSpins(String tel, EngagementData.Screen screen) {
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return null;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return new ArrayList<>();
		}
		return mapDigitalEngagementData.get(tel).engagementData.getSpins(tel, screen);
	}

	/**
	 * Does nothing when the number has no cached data. Removal edits the cached data in place, so
	 * a later getCashed call no longer returns the popup until a server refresh replaces the
	 * entry.
	 */
	public void removeEngagementPopup(String tel, EngagementPopup engagementPopup) {
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return;
		}
		mapDigitalEngagementData.get(tel).engagementData.removePopup(tel, engagementPopup);
	}

	public void removeEngagementSpin(String tel, EngagementSpin engagementSpin) {
		if(!mapDigitalEngagementData.containsKey(tel)) {
			return;
		}else if(mapDigitalEngagementData.get(tel).engagementData == null) {
			return;
		}
		mapDigitalEngagementData.get(tel).engagementData.removeSpin(tel, engagementSpin);
	}

	public DataResult fetchMultiNudgeNative(String lineNumber, boolean serverRefresh) {
		final WorkerDE workerDE = new WorkerDE();
		// A null lineNumber means the logged-in user's own line.
		workerDE.lineNumber = lineNumber == null ? DataAccess.getInstance().getCurrentProfile().getUsername() : lineNumber;
		workerDE.serverRefresh = serverRefresh;

		// The cache key has the country code stripped. A call with "+973..." and one without
		// therefore share an entry, and the getCashed methods must be given the stripped form.
		if(!serverRefresh && mapDigitalEngagementData.containsKey(Environment.removeCodeFromMsisdn(workerDE.lineNumber))) {
			return new DataResult().succeeds(mapDigitalEngagementData.get(Environment.removeCodeFromMsisdn(workerDE.lineNumber)));
		}else {
			// Only a successful MultiNudgeResult replaces the cache entry. A failed or empty fetch
			// leaves the previously cached data in place and returns the failure.
			DataResult dataResult = (DataResult) workerDigitalEngagement.startWork(workerDE, new DataResult(DataResult.DATACODE.SERVERERROR));
			if(dataResult.succeeded() && dataResult.hasValidData(ParseProvider.MultiNudgeResult.class)) {
				// Replaces any earlier entry for the same stripped number.
				mapDigitalEngagementData.remove(Environment.removeCodeFromMsisdn(workerDE.lineNumber));
				mapDigitalEngagementData.put(Environment.removeCodeFromMsisdn(workerDE.lineNumber), (ParseProvider.MultiNudgeResult)dataResult.data);
			}
			return dataResult;
		}
	}

	public DataResult getMultiNudgeNative(String lineNumber, boolean serverRefresh, boolean invokeAutoLogin) {
		DeviceSignature deviceSIG = new DeviceSignature().computeSignature();
		Result result = webProvider.requestMultiNudgeNative(lineNumber, serverRefresh, getCurrentProfile().getUsername(), deviceSIG.deviceUUID, deviceSIG.timestamp, deviceSIG.signature);
		if(result.failed()) {
			return new DataResult((translateWebCode(result.getCode())));
		}
		DataResult dataResult = parseProvider.parseMultiNudgeNative(result.getResponse());

		// invoke authentication flow if error
		if(dataResult.isAuthError()) {
			if(invokeAutoLogin && autoLoginNative(false).succeeded()) {
				return getMultiNudgeNative(lineNumber, serverRefresh, false);
			}
			triggerAuthenticator(dataResult);
		}
		// return data
		return dataResult;
	}
	/*
	 * Addons
	 */
	public boolean isAddonPendingActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			// A request counts as pending only while its entry exists, is non-null and has not
			// timed out. Timed-out entries stay in the map until they are replaced or removed.
			return (mapAddonActivateRequest.containsKey(tel) && mapAddonActivateRequest.get(tel)!= null &&
					mapAddonActivateRequest.get(tel).containsKey(addon.getPartCode()) &&
					(mapAddonActivateRequest.get(tel).get(addon.getPartCode()) != null && !mapAddonActivateRequest.get(tel).get(addon.getPartCode()).isTimeOut()));
		}
	}
	public boolean isAddonPendingDeActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			return (mapAddonDeActivateRequest.containsKey(tel) && mapAddonDeActivateRequest.get(tel)!= null &&
					mapAddonDeActivateRequest.get(tel).containsKey(addon.getPartCode()) &&
					(mapAddonDeActivateRequest.get(tel).get(addon.getPartCode()) != null && !mapAddonDeActivateRequest.get(tel).get(addon.getPartCode()).isTimeOut()));
		}
	}
	/**
	 * Does nothing when the number has no pending map. Removing an unknown part code has no
	 * effect.
	 */
	public void removeAddonPendingActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			if(mapAddonActivateRequest.containsKey(tel) && mapAddonActivateRequest.get(tel) != null) {
				mapAddonActivateRequest.get(tel).remove(addon.getPartCode());
			}
		}
	}
	public void removeAddonPendingDeActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			if(mapAddonDeActivateRequest.containsKey(tel) && mapAddonDeActivateRequest.get(tel) != null) {
				mapAddonDeActivateRequest.get(tel).remove(addon.getPartCode());
			}
		}
	}
	public void addAddonPendingActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			// The inner map is created when the number is absent or mapped to null. The remove
			// before the put clears a null value.
			if(!mapAddonActivateRequest.containsKey(tel) || mapAddonActivateRequest.get(tel) == null) {
				mapAddonActivateRequest.remove(tel);
				mapAddonActivateRequest.put(tel, new HashMap<>());
			}
			mapAddonActivateRequest.get(tel).remove(addon.getPartCode());
			// Re-adding an addon replaces its entry and restarts its timeout from the current time
			// in milliseconds.
			mapAddonActivateRequest.get(tel).put(addon.getPartCode(), new AddonPending(new Date().getTime(), addon));
		}
	}
	public void addAddonPendingDeActivateRequest(String tel, StcAddon addon) {
		synchronized (lockObjectPendingAddons) {
			if(!mapAddonDeActivateRequest.containsKey(tel) || mapAddonDeActivateRequest.get(tel) == null) {
				mapAddonDeActivateRequest.remove(tel);
				mapAddonDeActivateRequest.put(tel, new HashMap<>());
			}
			mapAddonDeActivateRequest.get(tel).remove(addon.getPartCode());
			mapAddonDeActivateRequest.get(tel).put(addon.getPartCode(), new AddonPending(new Date().getTime(), addon));
		}
	}

	/**
	 * Request signing data built fresh for each call. Every service method, including each
	 * auto-login retry, gets a new timestamp and signature.
	 */
	public static class DeviceSignature {
		public String signature;
		public long timestamp;
		public String deviceUUID;

		public DeviceSignature() {
			// The timestamp is in whole seconds. For example, 1234567 ms becomes 1234, and the
			// remainder is dropped.
			this.timestamp = new Date().getTime() / 1000;
			this.deviceUUID = DataAccess.getInstance().getDeviceUUID();
		}

		public DeviceSignature computeSignature() {
			String hashKey = (String) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
			if(deviceUUID != null && hashKey != null) {
				// The signed message is the device UUID followed by the decimal timestamp. For
				// example, "abc" and 1234 give "abc1234", keyed with the stored TOKEN preference.
				// If either the UUID or the token is null, signature stays null and callers still
				// send the request with it.
				signature = Environment.hashMac("HmacSHA256", (deviceUUID + String.valueOf(timestamp)), hashKey);
			}
			return this;
		}
	}
}
