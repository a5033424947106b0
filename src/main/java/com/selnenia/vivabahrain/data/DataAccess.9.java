package com.selnenia.vivabahrain.data;

import android.graphics.Bitmap;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.selnenia.vivabahrain.data.providers.WebProvider;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AddonBenefit;
import com.selnenia.vivabahrain.lib.Result;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Joins WebProvider requests with ParseProvider parsing. Each method returns only after its
 * request and parse finish. Signed calls need a current profile, because its username is read for
 * every signed request.
 */
public class DataAccess {
	/**
	 * Starts null. While null, maintenance messages from guest offer loads are ignored.
	 */
	private IMaintenanceMessageListener listenerMaintenanceMessage = null;

	public interface IMaintenanceMessageListener{
		void onMaintenanceMessage(GlobalMessage message);
	}

	/**
	 * Built fresh for each request so the timestamp is current. Fields are public and read
	 * directly by the callers.
	 */
	public static class DeviceSignature
	{
		public String deviceUUID;
		public String signature;
		public long timestamp;

		public DeviceSignature()
		{
			// Seconds, not milliseconds. The integer division drops the remainder, so 5999 ms
			// becomes 5.
			timestamp = new Date().getTime()/1000;
			// Needs the DataAccess instance to exist, since the UUID comes from it.
			deviceUUID = getInstance().getDeviceUUID();
		}

		/**
		 * Signs the UUID followed by the decimal timestamp with HMAC-SHA256, keyed by the stored
		 * token. For example, UUID "abc" and timestamp 5 give the message "abc5". If the UUID or
		 * the token is null, the signature stays null and the request goes out unsigned. Returns
		 * this so it can be chained onto the constructor.
		 */
		public DeviceSignature computeSignature()
		{
			// get the token
			String token = (String)(getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN));

			// set the signature property
			if (deviceUUID != null && token != null)
				signature = Environment.hashMac("HmacSHA256", deviceUUID + timestamp, token);

			return this;
		}
	}
	/**
	 * Starts null. Code here does not assign it.
	 */
	private PreferencesProvider preferenceProvider = null;

	private final WebProvider webProvider = new WebProvider();

	private final ParseProvider parseProvider = new ParseProvider();


	//*******************************************************************************************
	// << Billing Calls>>
	//*******************************************************************************************


	//---------------------------------------
	// CHANGE PLAN MIGRATION
	//---------------------------------------

    /**
     * Get (from server) the KYC data for plan migration
     * @param msisdn recipient
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getPlanMigrationKycDataNative(String msisdn, boolean attemptReauthenticate) {
        // object to hold the returned remote API call result
        Result result;

        // The token is read when the signature is computed, not when the object is built. A retry
        // after re-login calls this method again and so signs with the new token.
        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestPlanMigrationKycDataNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        // A transport failure returns before parsing, so no auth error is seen and no re-login is
        // tried.
        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parsePlanMigrationKycDataNative(result.getResponse());
        // Success and every non-auth error come back unchanged. Only an auth error goes on to
        // re-login.
        if (!parseResult.isAuthError())
            return parseResult;


        // The recursive call passes false, so at most one re-login and one repeated request happen
        // per call.
        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getPlanMigrationKycDataNative(msisdn, false);
        }

        // Reached when retry is off or re-login failed. In the second case parseResult holds the
        // login result, not the original auth error, and that is what gets shown and returned.
        triggerAuthenticator(parseResult);
        return parseResult;
    }



    /**
     * Perform
     * 1) the actual plan migration
     * AND
     * 2) updating the KYC information at the same time
     * @param msisdn recipient
     * @param newPlanId new plan id
     * @param email users new email
     * @param houseBlockNo block number and house number
     * @param street street
     * @param block block
     * @param city city
     * @param emiradId emirad id card
     * @param emiradExpiryDate expiry of the emirad
     * @param emiradPhoto photo of the emirad, sent as JPEG (may be null)
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult migratePlanNative(String msisdn, String newPlanId, String email, String houseBlockNo, String street, String block, String city, String emiradId, String emiradExpiryDate, Bitmap emiradPhoto, boolean attemptReauthenticate)
    {
        // get the image in JPEG format as bytes array
        byte[] emiradPhotoBytes = null;
        // A null photo is sent as null bytes. Otherwise it is JPEG at quality 75 of 100.
        if (emiradPhoto!=null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            emiradPhoto.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            emiradPhotoBytes = baos.toByteArray();
        }
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestPlanMigrationNative(msisdn, newPlanId, email, houseBlockNo, street, block, city, emiradId, emiradExpiryDate, emiradPhotoBytes, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);



        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));


        DataResult parseResult = parseProvider.parseMigratePlanResult(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return migratePlanNative(msisdn, newPlanId, email, houseBlockNo, street, block, city, emiradId, emiradExpiryDate, emiradPhoto, false);
        }

        // As above, after a failed re-login this returns and reports the login result.
        triggerAuthenticator(parseResult);
        return parseResult;




    }


	//---------------------------------------
	// ADDON NUDGING (Get Nudge Plan)
	//---------------------------------------

	/**
	 * Get (from server) the nudge plan (info)
	 * @param compositeAddonIds   composite addon ids
	 * @param remainingAddonAmounts remaining addon amounts
	 * @param addons addon benefits passed to the parser
	 * @param attemptReauthenticate should we attempt to handle auth error
	 * @return
	 */
	public DataResult getNudgePlanNative(String compositeAddonIds, String remainingAddonAmounts, HashMap<String, AddonBenefit> addons, boolean attemptReauthenticate) {
		// object to hold the returned remote API call result
		Result result;

		DeviceSignature ds = new DeviceSignature().computeSignature();
		result = webProvider.requestNudgePlanNative(compositeAddonIds, remainingAddonAmounts, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

		if (result.failed())
			return new DataResult(translateWebCode(result.getCode()));

		// The same addons map goes to the parser on the first try and on the retry.
		DataResult parseResult = parseProvider.parseNudgePlanNative(result.getResponse(), addons);
		if (!parseResult.isAuthError())
			return parseResult;


		if (attemptReauthenticate) {
			parseResult = autoLoginNative(false);
			if (parseResult.succeeded())
				return getNudgePlanNative(compositeAddonIds, remainingAddonAmounts, addons,false);
		}

		triggerAuthenticator(parseResult);
		return parseResult;
	}


    //---------------------------------------
    // GET/SUBMIT PLAN UPGRADE
    //---------------------------------------

    /**
     * Get (from server) the plan upgrade info
     * @param msisdn for which to request the upgrade info
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getPlanUpgradeNative(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestPlanUpgradeNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parsePlanUpgradeNative(result.getResponse());
        // Plan upgrade info follows the same pattern: transport error, then parse, then one
        // re-login on an auth error.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getPlanUpgradeNative(msisdn,false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    /**
     * Submit plan upgrade (send the upgrade request to server)
     * @param msisdn that to upgrade for
     * @param iMEI
     * @param packageId
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult submitPlanUpgradeNative(String msisdn, String iMEI, String packageId, boolean attemptReauthenticate) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = webProvider.requestPlanUpgradeSubmitNative(msisdn, iMEI, packageId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parsePlanUpgradeSubmitNative(result.getResponse());
        // Submit calls resend the whole request after re-login. The first attempt was answered
        // with an auth error.
        if (!parsedResult.isAuthError())
            return parsedResult;

        if (attemptReauthenticate) {
            parsedResult = autoLoginNative(false);
            if (parsedResult.succeeded()) {
                return submitPlanUpgradeNative(msisdn, iMEI, packageId, false);
            }
        }
        // Reached when retry is off or re-login failed.
        triggerAuthenticator(parsedResult);

        return parsedResult;

    }


    //---------------------------------------
    // SUBMIT PLAN RENEWAL
    //---------------------------------------

    /**
     * Submit plan renewal (send the renewal request to server)
     * @param msisdn that to renew plan for
     * @param iMEI
     * @param packageId
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult submitPlanRenewalNative(String msisdn, String iMEI, String packageId, boolean attemptReauthenticate) {
        DeviceSignature ds = new DeviceSignature().computeSignature();
        Result result = webProvider.requestPlanRenewalSubmitNative(msisdn, iMEI, packageId, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parsePlanRenewalSubmitNative(result.getResponse());
        // Same single-retry rule as submitPlanUpgradeNative.
        if (!parsedResult.isAuthError())
            return parsedResult;

        if (attemptReauthenticate) {
            parsedResult = autoLoginNative(false);
            if (parsedResult.succeeded()) {
                return submitPlanRenewalNative(msisdn, iMEI, packageId, false);
            }
        }
        triggerAuthenticator(parsedResult);

        return parsedResult;

    }



    // <<VIVA SHAHID CALLS>>
    //-------------------------------------------------
    // GET VIVA SHAHID STATUS
    //-------------------------------------------------
    public DataResult getShahidVipStatus(String msisdn, boolean isTroika, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestShahidVipStatusNative(msisdn, isTroika, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseShahidVipStatusNative(result.getResponse());
        // isTroika is passed through unchanged on the retry.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getShahidVipStatus(msisdn, isTroika, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;


    }


    //--------------------------------------------------------
    // UPGRADE SHAHID (VIP)
    //--------------------------------------------------------

    public DataResult upgradeShahidVip(String msisdn, String iMei, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestShahidVipUpgradeNative(msisdn, iMei, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseShahidVipUpgradeNative(result.getResponse());
        // Only an auth error reaches the re-login below.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return upgradeShahidVip(msisdn, iMei, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //----------------------------------------------------
    // ACTIVATE BB SHAHID VIP
    //------------------------------------------------------
    /**
     * Activate Shahid VIP
     * @param msisdn
     * @param otp
     * @param imei
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult activateBBShahidVip(String msisdn, String otp, String imei, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestShahidVipActivateNative(msisdn, otp, imei, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseShahidVipActivateNative(result.getResponse());
        // The OTP is resent unchanged on the retry.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return activateBBShahidVip(msisdn, otp, imei, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //----------------------------------------------------
    // ACTIVATE VOICE SHAHID VIP
    //------------------------------------------------------
    /**
     * Activate Voice Shahid VIP
     * Sends the same request as activateBBShahidVip, without OTP and IMEI;
     * the retry after re-login goes through activateBBShahidVip.
     *
     * @param msisdn
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult activateVoiceShahidVip(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        // OTP and IMEI are sent as null. The retry goes through activateBBShahidVip with the same
        // nulls and the same parser.
        result = webProvider.requestShahidVipActivateNative(msisdn, null, null, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseShahidVipActivateNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return activateBBShahidVip(msisdn, null, null, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------
    // REQUEST OTP FOR SHAHID VIP ACTIVATION
    //-----------------------------------------------------
    /**
     * Request OTP for Shahid Vip activation
     * @param msisdn
     * @param email
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult requestOtpForBBShahidVip(String msisdn, String email, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestShahidVipSendOtpNative(msisdn, email, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseSendOtpForShahidVipNative(result.getResponse());
        // Re-login repeats the OTP request once, so a second OTP may be sent.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return requestOtpForBBShahidVip(msisdn, email, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //*******************************************************************************************
    // << Non Telco Calls>>
    //*******************************************************************************************


    //------------------------------------------------------
    // REDEEM NON TELCO VOUCHER
    //------------------------------------------------------
    /**
     * @param code, receiverPin, receiverMsisdnPin, receiverMsisdn, originalPrice, earningPoints
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */

    public DataResult redeemNonTelcoVoucher(String code, String receiverPin,
                                            String receiverMsisdnPin, String receiverMsisdn, String originalPrice,
                                            String earningPoints, boolean attemptReauthenticate) {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestRedeemNonTelcoVoucherNative(code, receiverPin, receiverMsisdnPin, receiverMsisdn, originalPrice, earningPoints,
                getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parseRedeemNonTelcoVoucherNative(result.getResponse());
        // All six voucher values are passed unchanged to the retry.
        if (!parsedResult.isAuthError())
            return parsedResult;

        if (attemptReauthenticate) {
            parsedResult = autoLoginNative(false);
            if (parsedResult.succeeded()) {
                return redeemNonTelcoVoucher(code, receiverPin, receiverMsisdnPin, receiverMsisdn, originalPrice, earningPoints,false);
            }
        }

        triggerAuthenticator(parsedResult);

        return parsedResult;

    }




    //------------------------------------------------
    // GET USER NON TELCO VOUCHERS
    //------------------------------------------------

    /**
     *
     * @param msisdn, attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getNonTelcoVouchers(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestNonTelcoVouchersNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parseNonTelcoVouchersNative(result.getResponse());
        // Only an auth error leads to re-login.
        if (!parsedResult.isAuthError())
            return parsedResult;

        if (attemptReauthenticate) {
            parsedResult = autoLoginNative(false);
            if (parsedResult.succeeded()) {
                return getNonTelcoVouchers(msisdn, false);
            }
        }

        triggerAuthenticator(parsedResult);
        return parsedResult;
    }

    //------------------------------------------------
    // LOAD NON TELCO OFFERS
    //------------------------------------------------
    /**
     *
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getNonTelcoOffers(boolean attemptReauthenticate) {
        // object to hold the returned remote API call result

        Result result;

        // The signature is computed on both branches, but the guest request sends only the stored
        // guest number.
        DeviceSignature ds = new DeviceSignature().computeSignature();
        if (getInstance().getCurrentProfile().isLoggedIn())
            result = webProvider.requestNonTelcoOffersNative(getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        else
            result = webProvider.requestNonTelcoOffersNative((String)getPreferenceProvider().getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER));


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parseNonTelcoOffersNative(result.getResponse());
        // Login state is read again after the request, so the branch follows the state at parse
        // time, not at send time.
        if (getInstance().getCurrentProfile().isLoggedIn())
        {
            // A logged-in user follows the usual single re-login path and then falls through to
            // return.
            if (!parsedResult.isAuthError())
                return parsedResult;

            if (attemptReauthenticate) {
                parsedResult = autoLoginNative(false);
                if (parsedResult.succeeded()) {
                    return getNonTelcoOffers(false);
                }
            }

            // After this, the login result, not the offers result, is returned if re-login failed.
            triggerAuthenticator(parsedResult);
        }
		else {
			if (!parsedResult.succeeded())
				return parsedResult;

			// Only a MerchantsResult can carry a maintenance message. Other data types pass
			// through untouched.
			if (parsedResult.getData() instanceof ParseProvider.MerchantsResult) {
				ParseProvider.MerchantsResult ntoOffersResult = (ParseProvider.MerchantsResult)parsedResult.getData();
				// show maintenance message dialog
				if (ntoOffersResult.maintenanceMessage!=null)
				if (this.listenerMaintenanceMessage!=null)
					this.listenerMaintenanceMessage.onMaintenanceMessage(ntoOffersResult.maintenanceMessage);
			}
		}

        return parsedResult;

    }


    //------------------------------------------------
    // LOAD NON TELCO OFFERS (WITH COORDINATES)
    //------------------------------------------------


    /**
     *
     * @param iup, ilt  coordinates
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getNonTelcoOffers(String iup, String ilt, boolean attemptReauthenticate) {
        // object to hold the returned remote API call result

        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        if (getInstance().getCurrentProfile().isLoggedIn())
            result = webProvider.requestNonTelcoOffersNative(iup, ilt, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        else
            result = webProvider.requestNonTelcoOffersNative(iup, ilt,(String)(preferenceProvider.getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER)));

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parsedResult = parseProvider.parseNonTelcoOffersNative(result.getResponse());
        // Here the auth check comes before the login check. A guest's auth error is returned as
        // is, with no re-login, no authenticator and no maintenance message handling in this
        // overload.
        if (!parsedResult.isAuthError())
            return parsedResult;

        // Re-login is only tried for a logged-in user.
        if (getInstance().getCurrentProfile().isLoggedIn()) {
            if (attemptReauthenticate) {
                parsedResult = autoLoginNative(false);
                if (parsedResult.succeeded()) {
                    return getNonTelcoOffers(iup, ilt, false);
                }
            }
            triggerAuthenticator(parsedResult);
        }

        return parsedResult;

    }

    //------------------------
    // REDEEM NON TELCO OFFER
    //------------------------
    /**
     * @merchantUid   - the merchants Id
     * @offeredpriceUid - The OfferedPrice Id
     * @priceUid - the Price Id
     * @earningPoints - earning points
     *
     * @param attemptReauthenticate should we attempt to handle auth error
     *
     * @return
     */
    public DataResult redeemNonTelcoOffer(String merchantUid, String offeredpriceUid, String priceUid, String earningPoints, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        // Guests are identified by the number stored through validateNtoGuestOtp. The guest
        // request takes the phone first and carries no signature.
        if (getCurrentProfile().isLoggedIn())
            result = webProvider.requestRedeemNonTelcoOfferNative(merchantUid, offeredpriceUid, priceUid, earningPoints, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
        else {
            String phone = (String)getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER);
            result = webProvider.requestRedeemNonTelcoOfferNative(phone, merchantUid, offeredpriceUid, priceUid, earningPoints);
        }

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));


        DataResult parseResult = parseProvider.parseRedeemNonTelcoOfferNative(result.getResponse());
        // Unlike the offer listing, an auth error here goes to re-login for guests too.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return redeemNonTelcoOffer(merchantUid, offeredpriceUid, priceUid,earningPoints, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;


    }


	//------------------------
	// REDEEM NON TELCO OFFER DM
	//------------------------
	/**
	 * @merchantUid   - the merchants Id
	 * @offeredpriceUid - The OfferedPrice Id
	 * @priceUid - the Price Id
	 * @earningPoints - earning points
	 *
	 * @param attemptReauthenticate should we attempt to handle auth error
	 *
	 * @return
	 */
	public DataResult redeemNonTelcoOfferDm(String merchantUid, String offeredpriceUid, String priceUid, String earningPoints, boolean attemptReauthenticate)
	{
		// object to hold the returned remote API call result
		Result result;

		DeviceSignature ds = new DeviceSignature().computeSignature();
		if (getInstance().getCurrentProfile().isLoggedIn())
			result = webProvider.requestRedeemNonTelcoOfferDmNative(merchantUid, offeredpriceUid, priceUid, earningPoints, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);
		else {
			String phone = (String)getPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER);
			result = webProvider.requestRedeemNonTelcoOfferDmNative(phone, merchantUid, offeredpriceUid, priceUid, earningPoints);
		}

		if (result.failed())
			return new DataResult(translateWebCode(result.getCode()));


		DataResult parseResult = parseProvider.parseRedeemNonTelcoOfferDmNative(result.getResponse());
		// Same guest rule as redeemNonTelcoOffer: a guest's auth error also goes to re-login.
		if (!parseResult.isAuthError())
			return parseResult;


		if (attemptReauthenticate) {
			parseResult = autoLoginNative(false);
			if (parseResult.succeeded())
				return redeemNonTelcoOfferDm(merchantUid, offeredpriceUid, priceUid,earningPoints, false);
		}

		triggerAuthenticator(parseResult);
		return parseResult;


	}



    //-------------------------------------------------------
    // REQUEST A NON TELCO GUEST OTP
    //-------------------------------------------------------
    /**
     *  Requests an OTP for a non telco guest mobile number.
     * @return
     */
    public DataResult sendNtoGuestOtp(String mobile)
    {
        Result result;

        // Guest calls send no username or signature, and never re-login or trigger the
        // authenticator.
        result = webProvider.requestNonTelcoGuestOtp(mobile);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Parsed with the generic response parser. Success or failure is as the parser reports it.
        return parseProvider.parseResponseNative(result.getResponse());

    }



    //-------------------------------------------------------
    // VALIDATE A NON TELCO GUEST OTP AND SAVE PHONE IF VALID
    //-------------------------------------------------------
    /**
     *  Validates the guest OTP and saves the mobile number on success.
     * @return
     */
    public DataResult validateNtoGuestOtp(String mobile, String otp)
    {

        // No auth handling, since the guest has no session.
        Result result;
        result = webProvider.requestNonTelcoGuestValidateOtp(mobile, otp);

        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseResponseNative(result.getResponse());
        // The number is stored only when the OTP is valid. Later guest offer and redeem calls read
        // it back from GUEST_NTO_NUMBER.
        if (parseResult.succeeded())
            getInstance().setPreference(PreferencesProvider.PreferenceType.GUEST_NTO_NUMBER, mobile);

        return parseResult;

    }



    //*******************************************************************************************
    // << Roaming Calls>>
    //*******************************************************************************************


    //-----------------------------------------------------
    // REQUEST ROAMING PAYG STATUS
    //-----------------------------------------------------
    /**
     * Request Roaming PAYG Status
     * @param msisdn
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult getRoamingPaygStatus(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestRoamingPaygStatusNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseRoamingPaygStatusNative(result.getResponse());
        // Same single-retry rule as the other signed calls.
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getRoamingPaygStatus(msisdn, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }



    //-----------------------------------------------------
    // ACTIVATE  ROAMING PAYG
    //-----------------------------------------------------
    /**
     * Activate Roaming PAYG
     * @param msisdn
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult activateRoamingPayg(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestRoamingPaygActivateNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Activation and deactivation share one parser, so their results have the same shape.
        DataResult parseResult = parseProvider.parseRoamingPaygManageNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return activateRoamingPayg(msisdn, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------
    // DE ACTIVATE  ROAMING PAYG
    //-----------------------------------------------------
    /**
     * Deactivate Roaming PAYG
     * @param msisdn
     * @param attemptReauthenticate should we attempt to handle auth error
     * @return
     */
    public DataResult deactivateRoamingPayg(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;


        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestRoamingPaygDeactivateNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Same parser as activateRoamingPayg.
        DataResult parseResult = parseProvider.parseRoamingPaygManageNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return deactivateRoamingPayg(msisdn, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------------------
    // SKIPLINO
    //-----------------------------------------------------------------

    public DataResult getSkiplinoURLNative(boolean attemptReauthenticate)
    {
        Result result; // object to hold the returned remote API call result


        DeviceSignature ds = new DeviceSignature().computeSignature();
        // Only the username and signature are sent, with no other arguments.
        result = webProvider.requestSkiplinoURLNative(getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        DataResult parseResult = parseProvider.parseSkiplinoUrlNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return getSkiplinoURLNative(false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------------------
    // SEND FEEDBACK
    //-----------------------------------------------------------------

    public DataResult sendFeedbackNative(int rating, String type, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestSendFeedbackNative(rating, type, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Parsed with the generic API call parser, so only the status is read.
        DataResult parseResult = parseProvider.parseApiCallNative(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;


        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return sendFeedbackNative(rating, type, false);
        }

        triggerAuthenticator(parseResult);
        return parseResult;
    }


    //-----------------------------------------------------------------
    // APC APPLY
    //-----------------------------------------------------------------

    public DataResult apcApply(String msisdn, boolean attemptReauthenticate)
    {
        // object to hold the returned remote API call result
        Result result;

        DeviceSignature ds = new DeviceSignature().computeSignature();
        result = webProvider.requestApcApplyNative(msisdn, getCurrentProfile().getUsername(), ds.deviceUUID, ds.timestamp, ds.signature);


        if (result.failed())
            return new DataResult(translateWebCode(result.getCode()));

        // Same single-retry rule as the other signed calls.
        DataResult parseResult = parseProvider.parseApcApplyResult(result.getResponse());
        if (!parseResult.isAuthError())
            return parseResult;

        if (attemptReauthenticate) {
            parseResult = autoLoginNative(false);
            if (parseResult.succeeded())
                return apcApply(msisdn, false);
        }

        // Reached when retry is off or re-login failed.
        triggerAuthenticator(parseResult);
        return parseResult;
    }

}
