/*
 * Builds the URL and form body for each backend call the app makes, then hands them to a
 * connection helper inherited from WebProviderBase and returns that helper's Result as is. A
 * method picks a base, either BACKEND_MAIN or one of two other literal hosts, and appends a path.
 * It then adds query parameters or an '&'-joined key=value body and calls
 * getConnectionResponseNative, getConnectionPostResponseNative, a trust variant or downloadFile.
 * Most operations come as overload pairs: one takes authMsisdn, deviceId, timestamp and signature
 * and forwards them untouched, the other sends only the URL and body, often with a sessionid
 * instead. The class declares no instance fields, so any order between calls, such as requesting
 * an OTP before verifying it, is kept by callers.
 */
package com.selnenia.vivabahrain.data.providers;

import android.util.Base64;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceColor;
import com.selnenia.vivabahrain.lib.Result;
import com.google.gson.Gson;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every network call, and the urlEncode used on passwords, comes from WebProviderBase; the methods
 * here only assemble strings and choose which inherited helper receives them, so how a request is
 * actually sent is decided there, not here.
 */
public class WebProvider extends WebProviderBase {

    /**
     * Sent as the version value on login, menu and summary/home requests; the deals requests
     * further down write version=35 as a literal instead of reading this constant, so editing the
     * constant alone leaves them unchanged.
     */
    public static final String API_LEVEL_AUTH = "35";
    public static final String API_LEVEL_ESHOP = "3";

    /**
     * Base for the main backend paths; it ends in a slash, so the paths appended to it are written
     * as relative segments such as login/login.
     */
    private final static String BACKEND_MAIN = "https://backendapi.operator.example/";

    /**
     * Password login. Only the password passes through the inherited urlEncode; name, otp and
     * deviceId are concatenated as given, so they must not contain '&' or '=' or the body would
     * split into extra fields. The credentials go to the trust POST helper with null in the auth
     * msisdn position and as the last argument.
     */
    public Result requestLoginNative(String name, String password, String otp, String deviceId, long timestamp, String trustSignature) {
        String url = BACKEND_MAIN + "login/login";
        // Reassigning the parameter makes the encoded form, not the raw text, what the payload
        // concatenation below picks up.
        password = urlEncode(password);
        // Field order is username, password, version, deviceid, otp, with version taken from
        // API_LEVEL_AUTH.
        String payload = "username=" + name +
                "&password=" + password +
                "&version=" + API_LEVEL_AUTH +
                "&deviceid=" + deviceId +
                "&otp=" + otp;
        return getConnectionPostTrustResponseNative(url, payload, null, deviceId, timestamp, trustSignature, null);
    }

    /**
     * Token login on the same login/login path: the body names the user by token instead of name
     * and password, and it goes to the two-argument POST helper with no timestamp or signature.
     */
    public Result requestLoginNative(String token, String deviceId) {
        String url = BACKEND_MAIN + "login/login";
        String payload = "token=" + token +
                "&version=" + API_LEVEL_AUTH +
                "&deviceid=" + deviceId;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Trust registration for this device: the OTP and the device's OS, type, name, model and id
     * form the body, while authMsisdn, timestamp and signature are forwarded to the signed POST
     * helper. deviceType is an int, so it enters as decimal digits, e.g. 2 becomes devicetype=2.
     */
    public Result requestEstablishTrustNative(String deviceOS, int deviceType, String deviceName, String deviceModel,
                                              String otp, boolean isQRCodeRequest, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "trust/establish-trust";
        String payload = "otp=" + otp +
                "&deviceos=" + deviceOS +
                "&devicetype=" + deviceType +
                "&devicename=" + deviceName +
                "&devicemodel=" + deviceModel +
                "&deviceid=" + deviceId;

        // The flag is sent only when true; a false value leaves isqrcode out of the body instead
        // of sending 0.
        if(isQRCodeRequest) {
            payload += "&isqrcode=1";
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The body carries only version=API_LEVEL_AUTH, which with the current constant is version=35.
     */
    public Result requestMenuNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "login/app-menu";
        String payload = "version=" + API_LEVEL_AUTH;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * No body string is built here; the five-argument POST overload receives only the URL and the
     * forwarded credentials.
     */
    public Result requestCheckTokenNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "login/check-token";
        return getConnectionPostResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same credential-only POST as requestCheckTokenNative, aimed at the unread-notifications
     * path.
     */
    public Result requestCheckUnreadNotifications(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "/login/unread-notifications";
        return getConnectionPostResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Sends neither credentials nor body; the single-argument POST helper receives only the logout
     * URL.
     */
    public Result requestLogoutNative() {
        String url = BACKEND_MAIN + "login/logout";
        return getConnectionPostResponseNative(url);
    }

    /**
     * Both query flags, admininfo=1 and refresh=1, are constant, and the call goes through the
     * URL-only helper with the four credential values.
     */
    public Result requestSettingsAdminRightsNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/msisdns" + "?admininfo=1&refresh=1";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The target msisdn goes in the body, while the caller's own line travels separately to the
     * helper as authMsisdn.
     */
    public Result requestSetAdministrator(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "settings/set-administrator";
        String payload = "msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The cpr value is sent unencoded, so it must already be safe inside a form body.
     */
    public Result requestVerifyCpr(String cpr, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "settings/verify-cpr";
        String payload = "cpr=" + cpr;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The value called pin is sent under the pin key to the validate-otp path.
     */
    public Result requestVerifyOtp(String pin, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "settings/validate-otp";
        String payload = "pin=" + pin;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Only the password is encoded; cpr and pin are concatenated as given, in the field order cpr,
     * pin, password.
     */
    public Result requestChangePassword(String cpr, String pin, String password, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "settings/change-password";
        String payload = "cpr=" + cpr +"&pin=" + pin + "&password=" + urlEncode(password);
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * An empty string is passed as the body instead of using the overload without one, so the
     * six-argument POST helper still receives an explicit zero-length payload.
     */
    public Result requestEfada(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "settings/efada";
        String payload = "";
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same empty-body pattern as requestEfada, against the eSIM profile list path.
     */
    public Result requestEsims(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "settings/get-esim-profiles";
        String payload = "";
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Identifies a profile by both iccid and msisdn; requestEsimProfileDetailsByMsisdn posts to
     * the same path with msisdn alone.
     */
    public Result requestEsimProfileDetails(String iccid, String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "settings/get-esim-profile-details";
        String payload = "iccid=" + iccid + "&msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn-only variant of the profile details request; iccid is simply absent from the body.
     */
    public Result requestEsimProfileDetailsByMsisdn(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "settings/get-esim-profile-details";
        String payload = "msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Sends the msisdn and OTP as query parameters to the scp host instead of BACKEND_MAIN. The
     * helper's Result is discarded and the method returns void, so the caller gets no outcome back
     * from this call.
     */
    public void requestTrustOTPNative(String msisdn, String otp) {

        String url = "https://scp.operator.example/";

        url = url + "trustotp?msisdn=" + msisdn + "&otp=" + otp;

        getConnectionResponseNative(url);
    }

    /**
     * Trust calls carry two signatures, forwarded to getConnectionTrustResponseNative as
     * trustSignature then authSignature; both are Strings, so swapping them at a call site would
     * still compile.
     */
    public Result requestTrustedDevicesNative(String authMsisdn, String deviceId, long timestamp, String trustSignature, String authSignature) {
        String url = BACKEND_MAIN + "trust/get-trusted-devices";
        return getConnectionTrustResponseNative(url, authMsisdn, deviceId, timestamp, trustSignature, authSignature);
    }

    /**
     * Same trust-helper shape as requestTrustedDevicesNative, with no query or body of its own.
     */
    public Result requestGenerateQRCodeNative(String authMsisdn, String deviceId, long timestamp, String trustSignature, String authSignature) {
        String url = BACKEND_MAIN + "trust/generate-qr-otp";
        return getConnectionTrustResponseNative(url, authMsisdn, deviceId, timestamp, trustSignature, authSignature);
    }

    /**
     * deviceID, a long, names the device to remove and goes into the query as decimal digits,
     * while deviceId, a String, identifies the calling device to the helper. The two names differ
     * only in letter case, so take care when reordering arguments.
     */
    public Result requestRemoveTrustedDeviceNative(long deviceID, String authMsisdn, String deviceId, long timestamp, String trustSignature, String authSignature) {
        String url = BACKEND_MAIN + "trust/remove-trusted-device" + "?id=" + deviceID;
        return getConnectionTrustResponseNative(url, authMsisdn, deviceId, timestamp, trustSignature, authSignature);
    }

    /**
     * Both the device number and the msisdn to detach travel in the query, with msisdn unencoded.
     */
    public Result requestRemoveTrustedDeviceMsisdnNative(long deviceID, String msisdn, String authMsisdn, String deviceId, long timestamp, String trustSignature, String authSignature) {
        String url = BACKEND_MAIN + "trust/remove-msisdn-from-trusted-device" + "?id=" + deviceID + "&msisdn=" + msisdn;
        return getConnectionTrustResponseNative(url, authMsisdn, deviceId, timestamp, trustSignature, authSignature);
    }

    /**
     * Fetches untrusted-device activity through the trust helper, with no query parameters.
     */
    public Result requestUnTrustedActivityNative(String authMsisdn, String deviceId, long timestamp, String trustSignature, String authSignature) {
        String url = BACKEND_MAIN + "trust/get-untrusted-device-activity";

        return getConnectionTrustResponseNative(url, authMsisdn, deviceId, timestamp, trustSignature, authSignature);
    }

    /**
     * The string called payload begins with '?', so it is appended to the URL and the alternate
     * email is sent as an unencoded query parameter rather than as a body.
     */
    public Result stcRequestValidateAlternateEmailNative(String email, String authMsisdn, String deviceId, long timestamp, String trustSignature, String authSignature) {
        String url = BACKEND_MAIN + "trust/validate-alternate-email";
        String payload = "?altemail=" + email;
        return getConnectionTrustResponseNative(url + payload, authMsisdn, deviceId, timestamp, trustSignature, authSignature);
    }

    /**
     * Parameter order here is password, msisdn, deviceId, timestamp, authMsisdn, trustSignature,
     * authSignature, unlike most methods, where authMsisdn comes first. The password is encoded
     * with urlEncode, and token= is sent with no value.
     */
    public Result stcRequestSetPassword(String password, String msisdn, String deviceId, long timestamp, String authMsisdn, String trustSignature, String authSignature) {
        String encodedURL = urlEncode(password);
        String payload = "password=" + encodedURL + "&msisdn=" + msisdn + "&token=";
        return getConnectionPostTrustResponseNative(BACKEND_MAIN + "account/set-password", payload, authMsisdn, deviceId, timestamp, trustSignature, authSignature);
    }

    /**
     * The invites text becomes UTF-8 bytes, then Base64 with DEFAULT flags, then URL encoding, so
     * characters that would break the form body survive. For example, "hi" Base64-encodes to aGk=
     * plus a trailing newline, and both '=' and the newline need the URL-encoding step. Any
     * exception during these steps returns an ERROR Result and no request is sent.
     */
    public Result requestSendInvitesNative(String invites, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "invite/send-invite";
        String payload = "invites=";
        try {
            payload += Environment.urlEncodeWithUTF8(Base64.encodeToString(Environment.getBytes_UTF_8(invites), Base64.DEFAULT));
        } catch (Exception e) {
            return new Result(Result.CODE.ERROR);
        }
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * sendoffers=1 is always part of the query, and the call uses the URL-only helper.
     */
    public Result requestMyInvitesNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "invite/get-invites" + "?sendoffers=1";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * home=1 always opens the query, so the optional refresh flag is joined with '&'; compare
     * requestEshopHomeNative, where refresh is the only parameter and starts with '?'.
     */
    public Result requestAccountSummaryEshopDevicesNative(boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "shop/home" + "?home=1";
        if (refresh) {
            url += "&refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * With refresh false the URL is the bare shop/home path; true appends ?refresh=1.
     */
    public Result requestEshopHomeNative(boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "shop/home";
        if (refresh) {
            url += "?refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned copy of the overload above: same URL rule, but only the URL reaches the helper.
     */
    public Result requestEshopHomeNative(boolean refresh) {
        String url = BACKEND_MAIN + "shop/home";
        if (refresh) {
            url += "?refresh=1";
        }
        return getConnectionResponseNative(url);
    }

    /**
     * The token is placed in the query string on the shop host, and no credentials are sent.
     */
    public Result stcRequestEshopVerifyToken(String token) {
        String url = "https://shop.operator.example/" + "/api/verify_otp.php";
        String payload = "?token=" + token;
        return getConnectionResponseNative(url + payload);
    }

    /**
     * Both branches send version=API_LEVEL_AUTH and vc=227 in that order; refresh=1 is added last
     * only when refresh is true, e.g. summary/home?version=35&vc=227&refresh=1.
     */
    public Result requestAccountSummaryHomeNative(boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url;
        if (refresh) {
            url = BACKEND_MAIN + "summary/home?version=" + API_LEVEL_AUTH + "&vc=227" + "&refresh=1";
        } else {
            url = BACKEND_MAIN + "summary/home?version=" + API_LEVEL_AUTH + "&vc=227";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * refresh is the only possible parameter, so it starts the query with '?' when present.
     */
    public Result requestAccountSummaryHomeMsisdnsNative(boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/msisdns";
        if (refresh) {
            url += "?refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * A null msisdn drops the query entirely and requests the bare path; any other value,
     * including an empty string, produces msisdn= followed by that value.
     */
    public Result requestAccountSummaryReconnectionStatusNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url;
        if (msisdn != null) {
            url = BACKEND_MAIN + "summary/line-reconnection-status?" + "msisdn=" + msisdn;
        } else {
            url = BACKEND_MAIN + "summary/line-reconnection-status";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Per-line version of the home summary: msisdn sits between version and vc, and refresh=1 is
     * appended last when requested.
     */
    public Result requestAccountSummaryHomeNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/home?version=" + API_LEVEL_AUTH + "&msisdn=" + msisdn + "&vc=227";
        if (refresh) {
            url += "&refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The query always starts with msisdn, so refresh is joined with '&'.
     */
    public Result requestAccountSummaryBenefitsNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/remaining-benefits?" + "msisdn=" + msisdn;
        if (refresh) {
            url += "&refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }


    /**
     * Same msisdn-then-refresh query shape as the benefits request, against the campaigns path.
     */
    public Result requestAccountSummaryCampaignsNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/campaigns?msisdn=" + msisdn;
        if (refresh) {
            url += "&refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }
    /**
     * Reports a campaign interaction: action, screen and element_id go into the query unencoded,
     * in that order, through the URL-only helper.
     */
    public Result requestAccountSummaryCampaignUpdateNative(String screen, String action, String elementId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/campaign-update?action=" + action + "&screen=" + screen + "&element_id=" + elementId;

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The action value SPIN_TO_WIN is fixed; elementId and screen come from the caller and are
     * placed in the query in that order.
     */
    public Result requestSpinToWinTelcoCampaignUpdateNative(String screen, String elementId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/campaign-update?action=SPIN_TO_WIN&element_id=" + elementId + "&screen=" + screen;

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same msisdn-then-refresh query shape, against the achievements path.
     */
    public Result requestAccountSummaryAchievementsNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/achievements?msisdn=" + msisdn;
        if (refresh) {
            url += "&refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Every offer field except msisdn and PRODUCT_PRICE is URL-encoded with UTF-8. PRODUCT_PRICE
     * is a double, so Java's own decimal form is sent: 2.5 gives 2.5, 3 gives 3.0, and values of
     * 10,000,000 or more switch to exponent form such as 1.0E7.
     */
    public Result requestAccountSummaryOfferActivateNative(String msisdn, String rowId, String BTL_OFFER_ID, String ATL_OFFER_ID, double PRODUCT_PRICE, String OFFER_SCODE, String OFFER_HEAD, String OFFER_TAIL, String PRIORITY_SEQ, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/offer-activate";
        String payload = "msisdn=" + msisdn +
                "&SAS_ROW_ID=" + Environment.urlEncodeWithUTF8(rowId) + "&BTL_OFFER_ID=" + Environment.urlEncodeWithUTF8(BTL_OFFER_ID) +
                "&ATL_OFFER_ID=" + Environment.urlEncodeWithUTF8(ATL_OFFER_ID) + "&PRODUCT_PRICE=" + PRODUCT_PRICE + "&OFFER_SCODE=" + Environment.urlEncodeWithUTF8(OFFER_SCODE) +
                "&OFFER_HEAD=" + Environment.urlEncodeWithUTF8(OFFER_HEAD) + "&OFFER_TAIL=" + Environment.urlEncodeWithUTF8(OFFER_TAIL) + "&PRIORITY_SEQ=" + Environment.urlEncodeWithUTF8(PRIORITY_SEQ);
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * refresh is always sent as 1 or 0, which also opens the query, so msisdn can be joined with
     * '&' whenever it is non-null.
     */
    public Result requestAccountSummaryNudgeNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/nudge" + "?refresh=" + (refresh ? 1 : 0);
        if (msisdn != null) {
            url += "&msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same query shape as requestAccountSummaryNudgeNative, against the nudge-multi path.
     */
    public Result requestMultiNudgeNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/nudge-multi" + "?refresh=" + (refresh ? 1 : 0);
        if (msisdn != null) {
            url += "&msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * withpromotions=1 is constant, the history flag picks history=1 or addons=1, and msisdn is
     * appended only when non-null. For example, history false and msisdn 3600 give
     * addons?withpromotions=1&addons=1&msisdn=3600.
     */
    public Result requestAddonsNative(String msisdn, boolean history, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url;
        if (history) {
            url = BACKEND_MAIN + "addons?withpromotions=1&history=1";
        } else {
            url = BACKEND_MAIN + "addons?withpromotions=1&addons=1";
        }
        if (msisdn != null) {
            url += "&msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * A null msisdn requests the bare btl-addons path; otherwise msisdn is the only query
     * parameter.
     */
    public Result requestBtlAddonsNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url;
        if (msisdn != null) {
            url = BACKEND_MAIN + "addons/btl-addons?msisdn=" + msisdn;
        } else {
            url = BACKEND_MAIN + "addons/btl-addons";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * withpromotions=1 is always present; msisdn is added after it only when non-null.
     */
    public Result requestAddonsCategoriesNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url;
        if (msisdn != null) {
            url = BACKEND_MAIN + "addons/addons-category" + "?withpromotions=1&msisdn=" + msisdn;
        } else {
            url = BACKEND_MAIN + "addons/addons-category" + "?withpromotions=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn, part_code and action go into the body unencoded, in that order.
     */
    public Result requestManageAddonNative(String msisdn,
                                           String partCode, String action,
                                           String authMsisdn, String deviceId,
                                           long timestamp, String signature) {
        String url = BACKEND_MAIN + "addons/manage-addons";
        String payload = "msisdn=" + msisdn + "&part_code=" + partCode + "&action=" + action;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The body is msisdn alone; the path itself selects the recurring-addon deactivation.
     */
    public Result requestDeactivateSuspendedAddonNative(String msisdn,
                                                        String authMsisdn, String deviceId,
                                                        long timestamp, String signature) {
        String url = BACKEND_MAIN + "addons/deactivate-recurring-addon";
        String payload = "msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The query always starts with msisdn; refresh=1 follows only when requested.
     */
    public Result requestAddonsWowOffersNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "addons/offers?msisdn=" + msisdn;
        if (refresh) {
            url += "&refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Credential-only request with no query or body.
     */
    public Result requestPaymentMethodsNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "payments/payment-methods";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * all becomes all=1 or all=0 and opens the query; refresh=1 follows it.
     */
    public Result requestPaymentsNative(boolean all, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url;
        url = BACKEND_MAIN + "payments?all=" + ((all) ? 1 : 0);
        url += "&refresh=1";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Credential-only request with no query or body.
     */
    public Result requestLastBillNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "payments/get-last-bill";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Hands path and filename straight to the inherited downloadFile along with the credentials;
     * billID is the only query parameter and is not encoded.
     */
    public Result requestLastBillDownload(String path, String filename, String billID, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "payments/download-bill" + "?id=" + billID;
        return downloadFile(path, filename, url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Assembles the payment form in a fixed order: payment_type, payment_method, amount and ccid
     * come first. After them come the optional save flags, the msisdn choice, the nudge fields,
     * the merchant id and the termination flag. paymentMethod must be non-null, because
     * equalsIgnoreCase is called on it further down.
     */
    public Result requestPaymentSubmitNative(boolean terminated, String nudgeType, String nudgePlan, String nudgeContract,
                                             String paymentType, String paymentMethod, String paymentMSISDN, String paymentMSISDNs,

                                             String amount, String ccid, int saveCC, int saveBank,
                                             String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "payments/submit-payment";
        // ccid= is always present; a null ccid leaves the value empty instead of dropping the key.
        String payload = "payment_type=" + paymentType +
                "&payment_method=" + paymentMethod +
                "&amount=" + amount +
                "&ccid=";
        if (ccid != null) {
            payload += ccid;
        }
        // -1 means neither flag is sent; any other saveCC value, including 0, sends both savecc
        // and autopay, with autopay taken from saveBank. For example, saveCC 1 and saveBank 0 add
        // &savecc=1&autopay=0.
        if (saveCC != -1) {
            payload += "&savecc=" + saveCC +
                    "&autopay=" + saveBank;
        }
        // Only one of the two msisdn fields is written: a non-null paymentMSISDN wins and
        // paymentMSISDNs is ignored.
        if (paymentMSISDN != null) {
            payload += "&msisdn=" + paymentMSISDN;
        } else {
            payload += "&payment_msisdns=" + paymentMSISDNs;
        }
        // Each nudge field is skipped when null or empty, so an empty string never yields a bare
        // key such as plan= with no value.
        if (nudgeType != null && nudgeType.length() > 0) {
            payload += "&nudge_type=" + nudgeType;
        }
        if (nudgePlan != null && nudgePlan.length() > 0) {
            payload += "&plan=" + nudgePlan;
        }
        if (nudgeContract != null && nudgeContract.length() > 0) {
            payload += "&contract=" + nudgeContract;
        }

        // The comparison ignores case, so BENEFIT_PAY and benefit_pay both add the merchant id
        // field.
        if(paymentMethod.equalsIgnoreCase("benefit_pay")) {
            payload += "&benefitpaymerchantid=YOUR_BENEFIT_PAY_MERCHANT_ID";
        }

        // is_terminated is sent only as 1; a false flag omits the field instead of sending 0.
        if (terminated) {

            payload += "&is_terminated=1";


        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }


    /**
     * Payment submission with the method fixed to samsung_pay: the caller's token and service id
     * are concatenated unencoded, and ccid= is sent with no value.
     */
    public Result requestSamsungPaySubmitNative(
            String nudgeType,
            String nudgePlan,
            String nudgeContract,
            String paymentType,
            String paymentMSISDN,
            String paymentMSISDNs,
            String amount,
            String samsungServiceId,
            String samsungToken,
            String authMsisdn,
            String deviceId,
            long timestamp,
            String signature

    ) {
        String url = BACKEND_MAIN + "payments/submit-payment";
        String payload = "payment_type=" + paymentType +
                "&payment_method=samsung_pay" +
                "&amount=" + amount +
                "&token=" + samsungToken +
                "&samsung_pay_service_id=" + samsungServiceId +
                "&ccid=";

        // Same msisdn rule as requestPaymentSubmitNative: a single msisdn takes priority over the
        // list.
        if (paymentMSISDN != null) {
            payload += "&msisdn=" + paymentMSISDN;
        } else {
            payload += "&payment_msisdns=" + paymentMSISDNs;
        }
        // isEmpty here and length() > 0 in requestPaymentSubmitNative test the same thing, so the
        // two methods skip nudge fields under identical conditions.
        if (nudgeType != null && !nudgeType.isEmpty()) {
            payload += "&nudge_type=" + nudgeType;
        }
        if (nudgePlan != null && !nudgePlan.isEmpty()) {
            payload += "&plan=" + nudgePlan;
        }
        if (nudgeContract != null && !nudgeContract.isEmpty()) {
            payload += "&contract=" + nudgeContract;
        }


        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }


    /**
     * Recharge form with the same layout as requestPaymentSubmitNative, but with a single save
     * flag and no nudge or termination fields; paymentMethod must be non-null.
     */
    public Result requestRechargeSubmitNative(String paymentType, String paymentMethod, String paymentMSISDN, String paymentMSISDNs,
                                              String amount, String ccid, int save, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "recharge/submit-recharge";
        String payload = "payment_type=" + paymentType +
                "&payment_method=" + paymentMethod +
                "&amount=" + amount +
                "&ccid=";
        if (ccid != null) {
            payload += ccid;
        }
        // -1 leaves savecc out; any other value, 0 included, is sent as savecc=<value>, and this
        // path has no autopay field.
        if (save != -1) {
            payload += "&savecc=" + save;

        }
        // A non-null single msisdn wins over the list.
        if (paymentMSISDN != null) {
            payload += "&msisdn=" + paymentMSISDN;
        } else {
            payload += "&payment_msisdns=" + paymentMSISDNs;
        }

        // A case-insensitive match on benefit_pay adds the merchant id field, as in the payment
        // submission.
        if(paymentMethod.equalsIgnoreCase("benefit_pay")) {
            payload += "&benefitpaymerchantid=YOUR_BENEFIT_PAY_MERCHANT_ID";
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);

    }

    /**
     * Recharge with the method fixed to samsung_pay; here the service id comes before the token,
     * the reverse of the order used in requestSamsungPaySubmitNative.
     */
    public Result requestRechargeSamsungPayNative(String paymentType,  String paymentMSISDN, String paymentMSISDNs,
                                                  String amount, String samsungServiceId, String token, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "recharge/submit-recharge";
        String payload = "payment_type=" + paymentType +
                "&payment_method=samsung_pay" +
                "&amount=" + amount +
                "&samsung_pay_service_id=" + samsungServiceId +
                "&token=" + token +
                "&ccid=";

        if (paymentMSISDN != null) {
            payload += "&msisdn=" + paymentMSISDN;
        } else {
            payload += "&payment_msisdns=" + paymentMSISDNs;
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);

    }

    /**
     * Rebuilds a form body from the params map, then adds nudge data. Each value is URL-decoded as
     * UTF-8 and trimmed, and if decoding throws, the undecoded value is appended instead. HashMap
     * iteration order is unspecified, so the field order in the body can vary between runs.
     */
    public Result requestPaymentStatusNative(String nudgeType, String nudgePlan, String nudgeContract, HashMap<String, String> params,
                                             String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "paymentstatus";
        StringBuilder payloadBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator is written only before the second and later fields, so the body never
            // starts with '&'.
            if (payloadBuilder.length() > 0) {
                payloadBuilder.append("&");
            }
            payloadBuilder.append(entry.getKey());
            payloadBuilder.append("=");
            String value = entry.getValue();
            try {
                // Decoding undoes percent escapes and turns '+' into a space, then trim strips the
                // edges; e.g. "ab%20+" becomes "ab  " and then "ab". A malformed escape such as
                // "%G1" makes decode throw, and the raw value is kept.
                value = URLDecoder.decode(entry.getValue(), "UTF-8").trim();
            } catch (Exception ex) { }
            payloadBuilder.append(value);
        }
        // Nudge data is added only when nudgeType is non-empty; plan and contract are then checked
        // only for null, so an empty plan string still adds plan= with no value.
        if (nudgeType != null && nudgeType.length() > 0) {
            if (payloadBuilder.length() > 0) {
                payloadBuilder.append("&");
            }
            payloadBuilder.append("nudge_type=");
            payloadBuilder.append(nudgeType);
            // Plan and contract are sent only alongside a nudge type; without one they are left
            // out even when non-null.
            if (nudgePlan != null) {
                payloadBuilder.append("&plan=");
                payloadBuilder.append(nudgePlan);
            }
            if (nudgeContract != null) {
                payloadBuilder.append("&contract=");
                payloadBuilder.append(nudgeContract);
            }
        }
        return getConnectionPostResponseNative(url, payloadBuilder.toString(), authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same decoded-params body as the nudge overload, after which apc and aprice are always
     * appended.
     */
    public Result requestPaymentStatusNative(String apc, String aprice,
                                             HashMap<String, String> params,
                                             String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "paymentstatus";
        StringBuilder payloadBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (payloadBuilder.length() > 0) {
                payloadBuilder.append("&");
            }
            payloadBuilder.append(entry.getKey());
            payloadBuilder.append("=");
            String value = entry.getValue();
            try {
                value = URLDecoder.decode(entry.getValue(), "UTF-8").trim();
            } catch (Exception ex) { }
            payloadBuilder.append(value);
        }
        // The '&' is written only when params produced at least one field, so an empty map makes
        // the body start directly with apc=.
        if (payloadBuilder.length() > 0) {
            payloadBuilder.append("&");
        }
        payloadBuilder.append("apc=");
        payloadBuilder.append(apc);
        payloadBuilder.append("&aprice=");
        payloadBuilder.append(aprice);
        return getConnectionPostResponseNative(url, payloadBuilder.toString(), authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned variant: the decoded params alone form the body, and only URL and body reach the
     * helper.
     */
    public Result requestPaymentStatusNative(HashMap<String, String> params) {
        String url = BACKEND_MAIN + "paymentstatus";
        StringBuilder payloadBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (payloadBuilder.length() > 0) {
                payloadBuilder.append("&");
            }
            payloadBuilder.append(entry.getKey());
            payloadBuilder.append("=");
            String value = entry.getValue();
            try {
                value = URLDecoder.decode(entry.getValue(), "UTF-8").trim();
            } catch (Exception ex) { }
            payloadBuilder.append(value);
        }
        return getConnectionPostResponseNative(url, payloadBuilder.toString());
    }

    /**
     * action, email, transaction_id and payment_details are concatenated unencoded, so
     * payment_details must not contain '&' or '='.
     */
    public Result requestPaymentSendReceiptNative(String action, String email, String transactionId, String paymentDetails, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "paymentstatus/payment-receipt-email";
        String payload = "action=" + action + "&email=" + email + "&transaction_id=" + transactionId + "&payment_details=" + paymentDetails;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Signed recharge page request whose query is refresh=1.
     */
    public Result requestRechargeNative(boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "recharge" + "?refresh=1";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * refresh=1 is always present; withpm=1 is appended only when pm is exactly 1, so 0, 2 or any
     * other value omits it.
     */
    public Result requestRechargeNative(int pm, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "recharge" + "?refresh=1";

        if (pm == 1) {
            url += "&withpm=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Guest plan list from the scp host, with no credentials and no parameters.
     */
    public Result requestGuestPlansNative() {
        String url = "https://scp.operator.example/api/account/guest-plans";

        return getConnectionResponseNative(url);

    }


    /**
     * Credential-only request with no query or body.
     */
    public Result requestRechargeMsisdnsNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "recharge/msisdns";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * voucher_code and msisdn go in the body, unencoded.
     */
    public Result requestRechargeVoucherSubmitNative(String voucher, String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "recharge/voucher-submit";
        String paylod = "voucher_code=" + voucher + "&msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, paylod, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Confirms a transaction by id; nudge_type is added only when non-null and non-empty.
     */
    public Result requestBenefitPayPaymentStatusNative(String nudgeType, String transactionID, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "paymentstatus/benefit-confirm";
        String payload = "transaction_id=" + transactionID;
        if(nudgeType != null && nudgeType.length() > 0) {
            payload += "&nudge_type=" + nudgeType;
        }
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Overload that always appends apc and aprice after the transaction id instead of an optional
     * nudge type.
     */
    public Result requestBenefitPayPaymentStatusNative(
            String apc,
            String aprice,
            String transactionID,
            String authMsisdn,
            String deviceId,
            long timestamp,
            String signature
    ) {
        String url = BACKEND_MAIN + "paymentstatus/benefit-confirm";
        String payload = "transaction_id=" + transactionID;
        payload += "&apc=" + apc;
        payload += "&aprice=" + aprice;

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);

    }

    /**
     * refresh is the only possible parameter and starts the query with '?'.
     */
    public Result requestAutoPayNative(boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "auto-pay";
        if (refresh) {
            url += "?refresh=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * ccid and lfd are appended only when method equals saved_cc, ignoring case; for any other
     * method they are dropped even when supplied. method must be non-null.
     */
    public Result requestAutoPayActivateNative(String method, String msisdn, String amount, String ccid, String lfd, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "auto-pay/activate";
        String payload = "payment_method=" + method + "&msisdn=" + msisdn + "&amount=" + amount;
        if (method.equalsIgnoreCase("saved_cc")) {
            payload += "&ccid=" + ccid + "&lfd=" + lfd;
        }
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn and amount lead the body, so every params entry can be prefixed with '&'
     * unconditionally; values are decoded and trimmed as in requestPaymentStatusNative.
     */
    public Result requestAutoPayStatusNative(String msisdn,
                                             String amount,
                                             HashMap<String, String> params, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "auto-pay/status";
        StringBuilder builder = new StringBuilder();
        builder.append("msisdn=");
        builder.append(msisdn);
        builder.append("&amount=");
        builder.append(amount);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append("&");
            builder.append(entry.getKey());
            builder.append("=");
            String value = entry.getValue();
            try {
                value = URLDecoder.decode(entry.getValue(), "UTF-8").trim();
            } catch (Exception ex) { }
            builder.append(value);
        }
        return getConnectionPostResponseNative(url, builder.toString(), authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * All three fields are always sent, in the order msisdn, ccid, lfd.
     */
    public Result requestAutoPayDeActivateNative(String msisdn,
                                                 String ccid,
                                                 String lfd,
                                                 String authMsisdn,
                                                 String deviceId,
                                                 long timestamp,
                                                 String signature) {
        String url = BACKEND_MAIN + "auto-pay/deactivate";
        String payload = "msisdn=" + msisdn + "&ccid=" + ccid + "&lfd=" + lfd;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * With a non-empty msisdn the body is msisdn=…&payment_method=…; otherwise it is
     * payment_method=… alone, and &reason=migration closes both. For example, msisdn 3600 and
     * method card give msisdn=3600&payment_method=card&reason=migration; a null or empty msisdn
     * gives payment_method=card&reason=migration.
     */
    public Result requestMigrationSubmitPayment(String MSISDN, String paymentMethod, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/submit-payment";

        String payload = "";
        if (MSISDN != null && !MSISDN.isEmpty()) {
            payload = "msisdn=" + MSISDN;
        }
        // The else branch overwrites payload instead of appending, which is why no leading '&'
        // appears when msisdn was absent.
        if (MSISDN != null && !MSISDN.isEmpty()) {
            payload = payload + "&payment_method=" + paymentMethod;
        } else {
            payload = "payment_method=" + paymentMethod;
        }
        payload = payload + "&reason=migration";

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same body rule and path as requestMigrationSubmitPayment; only the reason value,
     * termination, differs.
     */
    public Result requestTerminationSubmitPayment(String MSISDN, String paymentMethod, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/submit-payment";

        String payload = "";
        if (MSISDN != null && !MSISDN.isEmpty()) {
            payload = "msisdn=" + MSISDN;
        }
        if (MSISDN != null && !MSISDN.isEmpty()) {
            payload = payload + "&payment_method=" + paymentMethod;
        } else {
            payload = "payment_method=" + paymentMethod;
        }
        payload = payload + "&reason=termination";

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Signed help center home; the no-argument overload below sends the same URL without
     * credentials.
     */
    public Result requestHelpcenterHomeNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/home";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned help center home with only the URL.
     */
    public Result requestHelpcenterHomeNative() {
        String url = BACKEND_MAIN + "helpcenter/home";
        return getConnectionResponseNative(url);
    }

    /**
     * article_id and reason go into the body unencoded, so reason text must not contain '&' or
     * '='.
     */
    public Result requestHelpcenterSubmitArticleFeedback(String articleId, String reason, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/article-feedback";
        String payload = "article_id=" + articleId + "&reason=" + reason;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * reason=termination is fixed and opens the query; msisdn follows with '&' only when non-null.
     */
    public Result requestHelpcenterTerminationKycData(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/get-kyc-results" + "?reason=termination";
        if (msisdn != null) {
            url += "&msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same query shape as the termination variant, with reason=migration.
     */
    public Result requestHelpcenterMigrationKycData(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/get-kyc-results" + "?reason=migration";
        if (msisdn != null) {
            url += "&msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn is added only when non-null and non-empty, and it is the only query parameter.
     */
    public Result requestHelpcenterTerminationIxrerexToken(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/initiate-termination";

        if (msisdn != null && !msisdn.isEmpty()) {
            url = url + "?msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same URL rule as requestHelpcenterTerminationIxrerexToken.
     */
    public Result requestHelpcenterMigrationIxrerexToken(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/initiate-termination";
        if (msisdn != null && !msisdn.isEmpty()) {
            url = url + "?msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Credential-only POST with no body string.
     */
    public Result requestHelpcenterSparkCentralToken(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "helpcenter/chat-token";
        return getConnectionPostResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned POST with neither credentials nor body.
     */
    public Result requestHelpcenterSparkCentralToken() {
        String url = BACKEND_MAIN + "helpcenter/chat-token";
        return getConnectionPostResponseNative(url);
    }

    /**
     * home=0 selects the full inbox; requestInboxForHomeNative sends home=1 on the same path.
     */
    public Result requestInboxNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "inbox" + "?home=0";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * home=1 variant of the inbox request.
     */
    public Result requestInboxForHomeNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "inbox" + "?home=1";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The message id goes into the query unencoded through the URL-only helper.
     */
    public Result requestInboxDeleteNative(String id, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "inbox/delete" + "?id=" + id;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Marks a message by id in the query, through the same helper as the delete call.
     */
    public Result requestInboxReadNative(String id, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "inbox/read" + "?id=" + id;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn becomes the only query parameter when non-null.
     */
    public Result requestInitiatePlanMigrationNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "upgrade/initiate-plan-migration";
        if (msisdn != null) {
            url += "?msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same optional-msisdn query as requestInitiatePlanMigrationNative.
     */
    public Result requestPlanMigrationKycDataNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "upgrade/get-kyc-results";
        if (msisdn != null) {
            url += "?msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Each text field is appended only when non-null, in the order plan, msisdn, contract, email,
     * city, apartmentnumber, blocknumber, roadnumber, buildingnumber, and none of them is encoded.
     * The byte[] signature is body data, distinct from the String authSignature that is forwarded
     * to the helper as the request credential.
     */
    public Result requestPlanMigrationNative(String msisdn, String plan, String contract, String email, String city, String apartmentnumber, String blocknumber, String roadnumber, String buildingnumber,
                                             byte[] signature, String authMsisdn, String deviceId, long timestamp, String authSignature) {
        String url = BACKEND_MAIN + "upgrade/plan-upgrade-submit";
        String payload = "";
        if (plan != null) {
            payload += "plan=" + plan;
        }
        if (msisdn != null) {
            payload += "&msisdn=" + msisdn;
        }
        if (contract != null) {
            payload += "&contract=" + contract;
        }

        if (email != null) {
            payload += "&email=" + email;
        }

        if (city != null) {
            payload += "&city=" + city;
        }

        if (apartmentnumber != null) {
            payload += "&apartmentnumber=" + apartmentnumber;
        }

        if (blocknumber != null) {
            payload += "&blocknumber=" + blocknumber;
        }

        if (roadnumber != null) {
            payload += "&roadnumber=" + roadnumber;
        }

        if (buildingnumber != null) {
            payload += "&buildingnumber=" + buildingnumber;
        }
        // Base64 with DEFAULT flags wraps lines and uses '+', '/' and '=', so the URL-encoding
        // step is what keeps the bytes intact inside the form body.
        payload += "&signature=" + Environment.urlEncodeWithUTF8(Base64.encodeToString(signature, Base64.DEFAULT));

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, authSignature);
    }

    /**
     * action always opens the query; msisdn follows with '&' when non-null.
     */
    public Result requestNudgePlanNative(String action, String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "upgrade/plan-upgrade?action=" + action;
        if (msisdn != null) {
            url += "&msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn is the only optional query parameter.
     */
    public Result requestPlanUpgradeNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "upgrade/plan-upgrade";

        if (msisdn != null) {
            url = url + "?msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    public Result requestPlanUpgradeSubmitNative(String msisdn,
                                                 String plan,
                                                 String contract, String authMsisdn, String deviceId, long timestamp, String signature) {
        // A fixed type value opens the query, so plan, contract and msisdn are each joined with
        // '&' and appended, in that order, only when non-null.
        String url = BACKEND_MAIN + "upgrade/plan-upgrade-submit?type=PLAN UPGRADE";

        if (plan != null) {
            url = url + "&plan=" + plan;
        }

        if (contract != null) {
            url = url + "&contract=" + contract;
        }

        if (msisdn != null) {
            url = url + "&msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same path and parameter rules as requestPlanUpgradeSubmitNative; only the fixed type value
     * differs.
     */
    public Result requestPlanRenewalSubmitNative(String msisdn,
                                                 String plan,
                                                 String contract, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "upgrade/plan-upgrade-submit?type=CONTRACT RENEWAL";

        if (plan != null) {
            url = url + "&plan=" + plan;
        }

        if (contract != null) {
            url = url + "&contract=" + contract;
        }

        if (msisdn != null) {
            url = url + "&msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned device list on the shop host, keyed only by session id.
     */
    public Result requestEkyc3DevicesNative(String sessionId) {
        String url = "https://shop.operator.example/" + "selfcareapi/devices?sessionid=" + sessionId;

        return getConnectionResponseNative(url);
    }


    /**
     * search is appended only when non-null and non-empty, and it is not encoded.
     */
    public Result requestEkyc3DevicesSearchNative(String sessionId, String search) {
        String url = "https://shop.operator.example/selfcareapi/devices?sessionid=" + sessionId;
        if (search != null && !search.isEmpty()) {
            url = url + "&search=" + search;
        }
        return getConnectionResponseNative(url);
    }

    /**
     * The query is built so the first parameter present gets '?' and the next gets '&'; with both
     * null the bare devices path is requested. Unlike the unsigned overload, an empty search
     * string still adds search=.
     */
    public Result requestEkyc3DevicesSearchNative(String sessionId, String search, String authMsisdn, String deviceId, long timestamp, String signature) {
        StringBuilder params = new StringBuilder();
        if (sessionId != null) {
            params.append("?sessionid=").append(sessionId);
        }
        if (search != null) {
            params.append(params.length() == 0 ? '?' : '&');
            params.append("search=").append(search);
        }
        String url = "https://shop.operator.example/selfcareapi/devices" + params;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * A non-empty categoryId selects that category, while null or empty asks for categories only
     * with catsonly=1, so exactly one of the two is always sent.
     */
    public Result requestEkyc3DevicesNative(String sessionId, String categoryId) {

        String url = "https://shop.operator.example/selfcareapi/devices?sessionid=" + sessionId;

        if (categoryId != null && !categoryId.isEmpty()) {
            url = url + "&categoryid=" + categoryId;
        } else {
            url = url + "&catsonly=1";
        }
        return getConnectionResponseNative(url);
    }

    /**
     * The else branch adds catsonly=1 whenever there is no category, so the query is never empty,
     * even when sessionId is null.
     */
    public Result requestEkyc3DevicesNative(String sessionId, String categoryId, String authMsisdn, String deviceId, long timestamp, String signature) {
        StringBuilder params = new StringBuilder();
        if (sessionId != null) {
            params.append("?sessionid=").append(sessionId);
        }

        if (categoryId != null && !categoryId.isEmpty()) {
            params.append(params.length() == 0 ? '?' : '&');
            params.append("categoryid=");
            params.append(categoryId);
        } else {
            params.append(params.length() == 0 ? '?' : '&');
            params.append("catsonly=1");
        }
        String url = "https://shop.operator.example/selfcareapi/devices" + params;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * productid always opens the query, so sessionid is joined with '&' when present.
     */
    public Result requestEkyc3DeviceNative(String sessionId, String productId, String authMsisdn, String deviceId, long timestamp, String signature) {
        StringBuilder sb = new StringBuilder();
        sb.append("?productid=");
        sb.append(productId);
        if (sessionId != null) {
            sb.append("&sessionid=");
            sb.append(sessionId);
        }
        String url = "https://shop.operator.example/selfcareapi/deviceinfo" + sb.toString();
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned copy of the device info request with the same query rule.
     */
    public Result requestEkyc3DeviceNative(String sessionId, String productId) {
        StringBuilder sb = new StringBuilder();
        sb.append("?productid=");
        sb.append(productId);
        if (sessionId != null) {
            sb.append("&sessionid=");
            sb.append(sessionId);
        }
        String url = "https://shop.operator.example/selfcareapi/deviceinfo" + sb.toString();
        return getConnectionResponseNative(url);
    }

    /**
     * The query starts with sessionid, productid, contractpartcode and monthly, none encoded;
     * storage is raw when present, while color is URL-encoded. Each optionalColor entry adds one
     * field, using the map key as the name and the entry's getKey() value, URL-encoded, as the
     * value. A null or empty map adds nothing, and HashMap order is unspecified.
     */
    public Result requestEkyc3DeviceRecommendedPlanNative(String sessionId, String productId, String contractPartCode, String monthly, String storage, String color, HashMap<String, DeviceColor> optionalColor) {
        String url = "https://shop.operator.example/selfcareapi/recommendedplan?sessionid=" + sessionId + "&productid=" + productId + "&contractpartcode=" + contractPartCode + "&monthly=" + monthly;
        if (storage != null) {
            url += "&storage=" + storage;
        }
        if (color != null) {
            url += "&color=" + Environment.urlEncodeWithUTF8(color);
        }
        // The StringBuilder collects the loop's appends, and its text replaces url only when the
        // map had entries.
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(url);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(Environment.urlEncodeWithUTF8(entry.getValue().getKey()));
            }
            url = sb.toString();
        }
        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the recommended-plan request with identical URL rules.
     */
    public Result requestEkyc3DeviceRecommendedPlanNative(String sessionId, String productId, String contractPartCode, String monthly, String storage, String color, HashMap<String, DeviceColor> optionalColor, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/recommendedplan?sessionid=" + sessionId + "&productid=" + productId + "&contractpartcode=" + contractPartCode + "&monthly=" + monthly;
        if (storage != null) {
            url += "&storage=" + storage;
        }
        if (color != null) {
            url += "&color=" + Environment.urlEncodeWithUTF8(color);
        }
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(url);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(Environment.urlEncodeWithUTF8(entry.getValue().getKey()));
            }
            url = sb.toString();
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The query order here is monthly before contractpartcode, the reverse of recommendedplan; the
     * optional fields follow the same rules.
     */
    public Result requestEkyc3PlansNative(String sessionId, String productId, String monthly, String contractPartCode, String storage, String color, HashMap<String, DeviceColor> optionalColor) {
        String url = "https://shop.operator.example/selfcareapi/plans?sessionid=" + sessionId + "&productid=" + productId + "&monthly=" + monthly + "&contractpartcode=" + contractPartCode;
        if (storage != null) {
            url += "&storage=" + storage;
        }
        if (color != null) {
            url += "&color=" + Environment.urlEncodeWithUTF8(color);
        }
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(url);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(Environment.urlEncodeWithUTF8(entry.getValue().getKey()));
            }
            url = sb.toString();
        }
        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of requestEkyc3PlansNative with identical URL rules.
     */
    public Result requestEkyc3PlansNative(String sessionId, String productId, String monthly, String contractPartCode, String storage, String color, HashMap<String, DeviceColor> optionalColor, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/plans?sessionid=" + sessionId + "&productid=" + productId + "&monthly=" + monthly + "&contractpartcode=" + contractPartCode;
        if (storage != null) {
            url += "&storage=" + storage;
        }
        if (color != null) {
            url += "&color=" + Environment.urlEncodeWithUTF8(color);
        }
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(url);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(Environment.urlEncodeWithUTF8(entry.getValue().getKey()));
            }
            url = sb.toString();
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Builds the add-to-cart body in a fixed order: sessionid and productid, then each non-null
     * optional field, the sim type block, the optional colours and finally storage. Here neither
     * color nor the optional colour values pass through urlEncodeWithUTF8, unlike in the plan
     * requests above.
     */
    public Result requestEkyc3AddToCartNative(String sessionId, String productId, String contractPlanPartCode, String monthly, String upfront, String contractPartCode, String storage, String color, HashMap<String, DeviceColor> optionalColor,
                                              String planPartCode, String number, String simType, int carrierActivation) {
        String params = "sessionid=" + sessionId + "&productid=" + productId;
        if (contractPlanPartCode != null) {
            params += "&" + "contractplanpartcode=" + contractPlanPartCode;
        }
        if (planPartCode != null) {
            params += "&" + "planpartcode=" + planPartCode;
        }
        if (contractPartCode != null) {
            params += "&" + "contractpartcode=" + contractPartCode;
        }
        if (number != null) {
            params += "&" + "number=" + number;
        }
        if (upfront != null) {
            params += "&" + "upfront=" + upfront;
        }
        if (monthly != null) {

            params += "&" + "monthly=" + monthly;
        }
        if (color != null) {
            params += "&" + "color=" + color;
        }


        // simtype is sent whenever non-null. carrieractivation is added only for simType
        // instantesim, matched ignoring case, and only when carrierActivation is non-zero; e.g.
        // instantesim with 1 adds &simtype=instantesim&carrieractivation=1.
        if (simType != null) {

            params += "&simtype=" + simType;

            if (simType.equalsIgnoreCase("instantesim")) {
                if (carrierActivation != 0) {
                    params += "&carrieractivation=" + carrierActivation;
                }

            }

        }

        // Each optionalColor entry becomes key=getKey() with no encoding.
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(params);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue().getKey());
            }
            params = sb.toString();
        }
        // storage comes after the colour entries, so it is the last optional field in the body.
        if (storage != null) {
            params += "&" + "storage=" + storage;
        }
        return getConnectionPostResponseNative("https://shop.operator.example/selfcareapi/adddevicetocart", params);
    }

    /**
     * Signed add-to-cart with the same body rules as the unsigned overload, plus override=1
     * appended last when override is true.
     */
    public Result requestEkyc3AddToCartNative(String sessionId, String productId, String contractPlanPartCode, String monthly, String upfront, String contractPartCode, String storage, String color, HashMap<String, DeviceColor> optionalColor,
                                              String planPartCode, String number, String simType, int carrierActivation, boolean override, String authMsisdn, String deviceId, long timestamp, String signature) {
        String params = "sessionid=" + sessionId + "&productid=" + productId;
        if (contractPlanPartCode != null) {
            params += "&" + "contractplanpartcode=" + contractPlanPartCode;
        }
        if (planPartCode != null) {
            params += "&" + "planpartcode=" + planPartCode;
        }
        if (contractPartCode != null) {
            params += "&" + "contractpartcode=" + contractPartCode;
        }
        if (number != null) {
            params += "&" + "number=" + number;
        }
        if (upfront != null) {
            params += "&" + "upfront=" + upfront;
        }
        if (monthly != null) {

            params += "&" + "monthly=" + monthly;
        }
        if (color != null) {
            params += "&" + "color=" + color;
        }
        if (simType != null) {

            params += "&simtype=" + simType;

            if (simType.equalsIgnoreCase("instantesim")) {
                if (carrierActivation != 0) {
                    params += "&carrieractivation=" + carrierActivation;
                }

            }

        }

        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(params);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue().getKey());
            }
            params = sb.toString();
        }
        if (storage != null) {
            params += "&" + "storage=" + storage;
        }
        // override is sent only as 1; false omits the field.
        if (override) {
            params += "&override=1";
        }
        return getConnectionPostResponseNative("https://shop.operator.example/selfcareapi/adddevicetocart", params, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * cartId is sent under the sessionid key together with the delivery method, both unencoded.
     */
    public Result requestEkyc3CartNative(String cartId, String deliveryMethod) {
        String url = "https://shop.operator.example/" + "selfcareapi/cart?sessionid=" + cartId + "&deliverymethod=" + deliveryMethod;
        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the cart request.
     */
    public Result requestEkyc3CartNative(String cartId, String deliveryMethod, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/" + "selfcareapi/cart?sessionid=" + cartId + "&deliverymethod=" + deliveryMethod;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The cart id is posted under the sessionid key.
     */
    public Result requestEkyc3ClearCartNative(String cartId) {
        String url = "https://shop.operator.example/" + "selfcareapi/clearcart";
        String payload = "sessionid=" + cartId;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Signed copy of the clear-cart request.
     */
    public Result requestEkyc3ClearCartNative(String cartId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/" + "selfcareapi/clearcart";
        String payload = "sessionid=" + cartId;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * simtype is added to the body only when non-null; cartId is sent as sessionid.
     */
    public Result requestEkyc3DeliveryMethodsNative(String cartId, String simType) {
        String url = "https://shop.operator.example/" + "selfcareapi/deliverymethods";
        String params = "sessionid=" + cartId;
        if (simType != null) {
            params += "&simtype=" + simType;
        }
        return getConnectionPostResponseNative(url, params);
    }

    /**
     * Signed copy of the delivery-methods request.
     */
    public Result requestEkyc3DeliveryMethodsNative(String cartId, String simType, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/" + "selfcareapi/deliverymethods";
        String params = "sessionid=" + cartId;
        if (simType != null) {
            params += "&simtype=" + simType;
        }
        return getConnectionPostResponseNative(url, params, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Signed request to the shop host's home path, with no parameters.
     */
    public Result requestEoaMainNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "home";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned request to the same home path.
     */
    public Result requestEoaMainNative() {
        String url = "https://shop.operator.example/selfcareapi/" + "home";
        return getConnectionResponseNative(url);
    }

    /**
     * The query is built so the first present parameter gets '?' and the second '&'; with both
     * null the bare cart path is requested.
     */
    public Result requestEoaCartNative(String sessionId, String deliveryMethod, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "cart";
        StringBuilder params = new StringBuilder();
        if (sessionId != null) {
            params.append("?sessionid=").append(sessionId);
        }
        if (deliveryMethod != null) {
            params.append(params.length() > 0 ? '&' : '?');
            params.append("deliverymethod=").append(deliveryMethod);
        }
        return getConnectionResponseNative(url + params, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Method parameters and form keys differ: blockno is sent as buildingnumber, street as
     * roadnumber and quarter as blocknumber, so keep this mapping when changing callers. The four
     * address parts and defaultaddress are always sent. city, addresstag, altnumber, altemail and
     * email follow only when non-null, and none of the values is encoded.
     */
    public Result requestEoaAddAddressNative(String blockno, String floorNumber, String street, String quarter, String area, String addressTag,
                                             int make_address_default,
                                             String landNumber, String landEmail, String email, String authMsisdn, String deviceId, long timestamp, String signature) {

        String url = "https://shop.operator.example/selfcareapi/" + "addaddress";
        String payload = "buildingnumber=" + blockno +
                "&floornumber=" + floorNumber +
                "&roadnumber=" + street +
                "&blocknumber=" + quarter +
                "&defaultaddress=" + make_address_default;


        if (area != null) {
            payload += "&city=" + area;
        }

        if (addressTag != null) {
            payload += "&addresstag=" + addressTag;
        }

        if (landNumber != null) {
            payload += "&altnumber=" + landNumber;
        }
        if (landEmail != null) {
            payload += "&altemail=" + landEmail;
        }
        if (email != null) {
            payload += "&email=" + email;

        }


        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Uses the same addaddress path as requestEoaAddAddressNative; the leading address_id field is
     * the difference, and the other fields follow the same key mapping and null rules.
     */
    public Result requestEoaEditAddressNative(String address_id, String blockno, String floorNumber, String street, String quarter, String area,
                                              String addressTag, int make_address_default,
                                              String landNumber, String landEmail, String email,
                                              String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "addaddress";
        String payload = "address_id=" + address_id + "&buildingnumber=" + blockno +
                "&floornumber=" + floorNumber +
                "&roadnumber=" + street +
                "&blocknumber=" + quarter + "&defaultaddress=" + make_address_default;
        if (area != null) {
            payload += "&city=" + area;
        }

        if (addressTag != null) {
            payload += "&addresstag=" + addressTag;
        }

        if (landNumber != null) {
            payload += "&altnumber=" + landNumber;
        }
        if (landEmail != null) {
            payload += "&altemail=" + landEmail;
        }
        if (email != null) {
            payload += "&email=" + email;

        }


        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The body starts with sessionid and productid. contractpartcode, upfront, monthly and color
     * follow when non-null, then the unencoded optional colours, and storage comes last.
     */
    public Result requestEoaExistingPlansNative(String sessionId, String productId, String contractPartCode, String monthly,
                                                String upfront, String storageSize, String colorCode,
                                                HashMap<String, DeviceColor> optionalColor,
                                                String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "existingplans";
        String params = "sessionid=" + sessionId + "&productid=" + productId;

        if (contractPartCode != null) {
            params += "&" + "contractpartcode=" + contractPartCode;
        }
        if (upfront != null) {
            params += "&" + "upfront=" + upfront;
        }
        if (monthly != null) {
            params += "&" + "monthly=" + monthly;
        }
        if (colorCode != null) {
            params += "&" + "color=" + colorCode;
        }
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(params);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue().getKey());
            }
            params = sb.toString();
        }
        if (storageSize != null) {
            params += "&" + "storage=" + storageSize;
        }
        return getConnectionPostResponseNative(url, params, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same body layout as requestEoaExistingPlansNative, with terminatingmsisdn fixed in third
     * place after productid.
     */
    public Result requestEoaEarlyTerminationNative(String sessionId, String terminatingMsisdn, String productId, String contractPartCode, String monthly,
                                                   String upfront, String storageSize, String colorCode,
                                                   HashMap<String, DeviceColor> optionalColor,
                                                   String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "existingaddoncontractstermination";
        String params = "sessionid=" + sessionId + "&productid=" + productId + "&" + "terminatingmsisdn=" + terminatingMsisdn;
        if (contractPartCode != null) {
            params += "&" + "contractpartcode=" + contractPartCode;
        }
        if (upfront != null) {
            params += "&" + "upfront=" + upfront;
        }
        if (monthly != null) {
            params += "&" + "monthly=" + monthly;
        }
        if (colorCode != null) {
            params += "&" + "color=" + colorCode;
        }
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(params);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue().getKey());
            }
            params = sb.toString();
        }
        if (storageSize != null) {
            params += "&" + "storage=" + storageSize;
        }
        return getConnectionPostResponseNative(url, params, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The same msisdn is sent twice, under msisdn and under existingmsisdn; the remaining fields
     * follow the existing-plans layout.
     */
    public Result requestEoaUpgradePlansNative(String sessionId, String productId, String contractPartCode, String monthly,
                                               String upfront, String storageSize, String colorCode,
                                               HashMap<String, DeviceColor> optionalColor, String msisdn,
                                               String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "existingupgradeplans";
        String params = "sessionid=" + sessionId + "&productid=" + productId + "&msisdn=" + msisdn + "&existingmsisdn=" + msisdn;
        if (contractPartCode != null) {
            params += "&contractpartcode=" + contractPartCode;
        }
        if (upfront != null) {
            params += "&upfront=" + upfront;
        }
        if (monthly != null) {
            params += "&monthly=" + monthly;
        }
        if (colorCode != null) {
            params += "&color=" + colorCode;
        }
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(params);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                // Each optional colour is appended as &key=value in one chained call, equivalent
                // to the four separate appends used elsewhere.
                sb.append("&").append(entry.getKey())
                        .append("=").append(entry.getValue().getKey());
            }
            params = sb.toString();
        }
        if (storageSize != null) {
            params += "&storage=" + storageSize;
        }
        return getConnectionPostResponseNative(url, params, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn is sent as existingmsisdn. The optional fields come in the order planpartcode,
     * contractpartcode, contractplanpartcode, existingmsisdn, upfront, monthly, color, optional
     * colours, storage, override.
     */
    public Result requestEoaAddToCartNative(String sessionId, String productId, String monthly, String upfront,
                                            String contractPartCode, String contractPlanPartCode, String storage,
                                            String colorCode, HashMap<String, DeviceColor> optionalColor,
                                            String planPartCode, String msisdn, boolean override,
                                            String authMsisdn, String deviceId, long timestamp, String signature) {
        String params = "sessionid=" + sessionId + "&productid=" + productId;
        if (planPartCode != null) {
            params += "&" + "planpartcode=" + planPartCode;
        }
        if (contractPartCode != null) {
            params += "&" + "contractpartcode=" + contractPartCode;
        }
        if (contractPlanPartCode != null) {
            params += "&" + "contractplanpartcode=" + contractPlanPartCode;
        }
        if (msisdn != null) {
            params += "&" + "existingmsisdn=" + msisdn;
        }
        if (upfront != null) {
            params += "&" + "upfront=" + upfront;
        }
        if (monthly != null) {
            params += "&" + "monthly=" + monthly;
        }
        if (colorCode != null) {
            params += "&" + "color=" + colorCode;
        }
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(params);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue().getKey());
            }
            params = sb.toString();
        }
        if (storage != null) {
            params += "&" + "storage=" + storage;
        }
        if (override) {
            params += "&override=1";
        }
        return getConnectionPostResponseNative("https://shop.operator.example/selfcareapi/adddevicetocart", params, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same body as the overload above, except that terminationdeviceid is appended after storage
     * and before override.
     */
    public Result requestEoaAddToCartNative(String sessionId, String terminationDeviceId, String productId, String monthly, String upfront,
                                            String contractPartCode, String contractPlanPartCode, String storage,
                                            String colorCode, HashMap<String, DeviceColor> optionalColor,
                                            String planPartCode, String msisdn, boolean override,
                                            String authMsisdn, String deviceId, long timestamp, String signature) {
        String params = "sessionid=" + sessionId + "&productid=" + productId;
        if (planPartCode != null) {
            params += "&" + "planpartcode=" + planPartCode;
        }
        if (contractPartCode != null) {
            params += "&" + "contractpartcode=" + contractPartCode;
        }
        if (contractPlanPartCode != null) {
            params += "&" + "contractplanpartcode=" + contractPlanPartCode;
        }
        if (msisdn != null) {
            params += "&" + "existingmsisdn=" + msisdn;
        }
        if (upfront != null) {
            params += "&" + "upfront=" + upfront;
        }
        if (monthly != null) {
            params += "&" + "monthly=" + monthly;
        }
        if (colorCode != null) {
            params += "&" + "color=" + colorCode;
        }
        if (optionalColor != null && optionalColor.size() > 0) {
            StringBuilder sb = new StringBuilder(params);
            for (Map.Entry<String, DeviceColor> entry : optionalColor.entrySet()) {
                sb.append("&");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue().getKey());
            }
            params = sb.toString();
        }
        if (storage != null) {
            params += "&" + "storage=" + storage;
        }

        params += "&terminationdeviceid=" + terminationDeviceId;

        if (override) {
            params += "&override=1";
        }
        return getConnectionPostResponseNative("https://shop.operator.example/selfcareapi/adddevicetocart", params, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * cartid and insurancepartcode go into the body unencoded.
     */
    public Result requestEoaAddInsuranceToCartNative(String cartId, String insurancePartCode, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/addinsurance";
        String payload = "cartid=" + cartId + "&insurancepartcode=" + insurancePartCode;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The body is the cart id alone.
     */
    public Result requestEoaRemoveCartItemNative(String cartId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/removecartitem";
        String payload = "cartid=" + cartId;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * kycupdate=1 is fixed; sessionId follows it in the query.
     */
    public Result requestEoaUpdateCPRNative(String sessionId, String authMsisdn, String deviceId, long timestamp, String signature) {

        String url = "https://shop.operator.example/selfcareapi/kycdata?kycupdate=1&sessionid=" + sessionId;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }


    /**
     * hbb=1 already opens the query, so sessionid and featured_plan_id are both joined with '&',
     * with sessionid first when both are present. For example, sessionId s1 and plan p2 give
     * plans?hbb=1&sessionid=s1&featured_plan_id=p2, and both null give plans?hbb=1.
     */
    public Result requestEoa5gHomeBBPlansNative(String sessionId, String featuredPlanId) {

        String url = "https://shop.operator.example/selfcareapi/plans?hbb=1";

        String params = "";
        if (sessionId == null) {
            if (featuredPlanId != null) {
                params = "&featured_plan_id=" + featuredPlanId;
            }

        } else {
            params = "&sessionid=" + sessionId;
            if (featuredPlanId != null) {
                params += "&featured_plan_id=" + featuredPlanId;
            }
        }
        url += params;
        return getConnectionResponseNative(url);
    }

    /**
     * Signed variant with no session id, so only featured_plan_id can follow hbb=1.
     */
    public Result requestEoa5gHomeBBPlansNative(String featuredPlanId, String authMsisdn, String deviceId, long timestamp, String signature) {

        String url = "https://shop.operator.example/selfcareapi/plans?hbb=1";
        // The ternary appends nothing for a null id, leaving the URL at plans?hbb=1.
        url += featuredPlanId == null ? "" : "&featured_plan_id=" + featuredPlanId;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * sessionid, planpartcode and contractplanpartcode are all sent unencoded.
     */
    public Result requestEoa5gHomeBBPlanRoutersNative(String sessionId, String planPartCode, String contractPlanPartCode) {
        String url = "https://shop.operator.example/selfcareapi/hbbrouters";
        url += "?sessionid=" + sessionId + "&planpartcode=" + planPartCode + "&contractplanpartcode=" + contractPlanPartCode;
        return getConnectionResponseNative(url);
    }


    /**
     * Signed variant without the session id.
     */
    public Result requestEoa5gHomeBBPlanRoutersNative(String planPartCode, String contractPlanPartCode, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/hbbrouters";
        url += "?planpartcode=" + planPartCode + "&contractplanpartcode=" + contractPlanPartCode;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same parameters as the router request, against the discounted-devices path.
     */
    public Result requestEoa5gHomeBBPlanDevicesNative(String sessionId, String planPartCode, String contractPlanPartCode) {
        String url = "https://shop.operator.example/selfcareapi/hbbdiscounteddevices";
        url += "?sessionid=" + sessionId + "&planpartcode=" + planPartCode + "&contractplanpartcode=" + contractPlanPartCode;
        return getConnectionResponseNative(url);
    }

    /**
     * Signed variant without the session id.
     */
    public Result requestEoa5gHomeBBPlanDevicesNative(String planPartCode, String contractPlanPartCode, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/hbbdiscounteddevices";
        url += "?planpartcode=" + planPartCode + "&contractplanpartcode=" + contractPlanPartCode;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }


    /**
     * contractplanpartcode, productid, planpartcode, number and simsharecount are always sent.
     * hbb_cashback_promo=1 is added only when cashback is exactly 1, discountedproductid only when
     * non-null, and override=1 only when override is true.
     */
    public Result requestEoa5gHomeBBAddToCartNative(String contractPlanPartCode, int cashback, String discountedProductId, String planPartCode, String productId, String number, int simShareCount, boolean override, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/adddevicetocart";
        String payload = "contractplanpartcode=" + contractPlanPartCode + "&productid=" + productId + "&planpartcode=" + planPartCode + "&number=" + number + "&simsharecount=" + simShareCount;
        if (cashback == 1) {
            payload += "&hbb_cashback_promo=1";
        }
        if (discountedProductId != null) {
            payload += "&discountedproductid=" + discountedProductId;
        }

        if (override) {
            payload += "&override=1";
        }
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned variant: sessionid leads the body and override=1 is always appended, with no flag
     * to turn it off.
     */
    public Result requestEoa5gHomeBBAddToCartNative(String sessionId, String contractPlanPartCode, int cashback, String discountedProductId, String planPartCode, String productId, String number, int simShareCount) {
        String url = "https://shop.operator.example/selfcareapi/adddevicetocart";
        String payload = "sessionid=" + sessionId + "&contractplanpartcode=" + contractPlanPartCode + "&productid=" + productId + "&planpartcode=" + planPartCode + "&number=" + number + "&simsharecount=" + simShareCount;
        if (cashback == 1) {
            payload += "&hbb_cashback_promo=1";
        }
        if (discountedProductId != null) {
            payload += "&discountedproductid=" + discountedProductId;
        }

        payload += "&override=1";

        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * productid is optional here and is appended only when non-null, after simsharecount.
     */
    public Result requestEoa4gMBBAddToCartNative(String contractplanpartcode, String planpartcode, String productid, String number, int simSharecount, boolean override, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/adddevicetocart";
        String payload = "contractplanpartcode=" + contractplanpartcode + "&planpartcode=" + planpartcode + "&number=" + number + "&simsharecount=" + simSharecount;
        if (productid != null) {
            payload += "&productid=" + productid;
        }
        if (override) {
            payload += "&override=1";
        }
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned variant: sessionid leads and override=1 is always appended.
     */
    public Result requestEoa4gMBBAddToCartNative(String sessionId, String contractplanpartcode, String planpartcode, String productid, String number, int simSharecount) {
        String url = "https://shop.operator.example/selfcareapi/adddevicetocart";
        String payload = "sessionid=" + sessionId + "&contractplanpartcode=" + contractplanpartcode + "&planpartcode=" + planpartcode + "&number=" + number + "&simsharecount=" + simSharecount;
        if (productid != null) {
            payload += "&productid=" + productid;
        }
        payload += "&override=1";

        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * number is posted under the contactphonenumber key, after sessionid.
     */
    public Result requestEoa5gHomeBBAddContactNumberNative(String sessionId, String number) {

        String url = "https://shop.operator.example/selfcareapi/addcontactnumber";
        String payload = "sessionid=" + sessionId + "&contactphonenumber=" + number;

        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * singleitemremove=1 is fixed ahead of the cart id; compare requestEoaRemoveCartItemNative,
     * which sends only cartid to the same path.
     */
    public Result requestRemoveEoa5gHomeBBCartSubItemNative(String id, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/removecartitem";
        String payload = "singleitemremove=1&cartid=" + id;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Argument names map to keys as value to discountedproductid and id to cartid.
     */
    public Result requestAddEoa5gHomeBBCartSubItemNative(String id, String value, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/adddiscounteddevicetocart";
        String payload = "discountedproductid=" + value + "&cartid=" + id;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The body is the cart id alone, on the addhbbcashback path.
     */
    public Result requestAddEoa5gHomeBBCashbackToCartNative(String id, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/addhbbcashback";
        String payload = "cartid=" + id;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same router path as the HomeBB request, with mbb=1 appended last.
     */
    public Result requestEoa4gMBBPlanRoutersNative(String planPartCode, String contractPlanPartCode, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/hbbrouters";
        url += "?planpartcode=" + planPartCode + "&contractplanpartcode=" + contractPlanPartCode + "&mbb=1";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned variant with sessionid first and mbb=1 last.
     */
    public Result requestEoa4gMBBPlanRoutersNative(String sessionId, String planPartCode, String contractPlanPartCode) {
        String url = "https://shop.operator.example/selfcareapi/hbbrouters";
        url += "?sessionid=" + sessionId + "&planpartcode=" + planPartCode + "&contractplanpartcode=" + contractPlanPartCode + "&mbb=1";
        return getConnectionResponseNative(url);
    }

    /********************************************************************************************************
     *                                     SHAHID VIP                                                       *
     ********************************************************************************************************/

    public Result requestShahidVipStatusNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        // The query carries msisdn and refresh=1 and is sent through the signed URL-only helper.
        String url = BACKEND_MAIN + "shahid/status?msisdn=" + msisdn + "&refresh=1";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn and email travel in the query through the URL-only helper.
     */
    public Result requestShahidVipSendOtpNative(String msisdn, String email, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "shahid/send-otp?msisdn=" + msisdn + "&email=" + email;

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn and mobile are concatenated into the body as given.
     */
    public Result requestShahidVipUpgradeNative(String msisdn, String mobile, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "shahid/upgrade";
        String payload = "msisdn=" + msisdn + "&mobile=" + mobile;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * otp and email are added together only when otp is non-null; with a null otp the body is
     * msisdn alone, even if email was given.
     */
    public Result requestShahidVipActivateNative(String msisdn, String email, String otp, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "shahid/activate";
        String payload = "msisdn=" + msisdn;
        if (otp != null) {
            payload += "&otp=" + otp + "&email=" + email;
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /******************************************************************************************************
     * APC
     ******************************************************************************************************/

    public Result requestApcApplyNative(String code, String authMsisdn, String deviceId, long timestamp, String signature) {
        // code is the only body field and is not encoded.
        String url = "https://shop.operator.example/selfcareapi/applypromocode";
        String payload = "code=" + code;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The signed removal sends no body and uses the URL-only helper, while the unsigned removal
     * below posts sessionid.
     */
    public Result requestApcRemoveNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/removepromocode";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned variant: sessionid precedes code in the body.
     */
    public Result requestApcApplyNative(String sessionId, String code) {
        String url = "https://shop.operator.example/selfcareapi/applypromocode";
        String payload = "sessionid=" + sessionId + "&code=" + code;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * The unsigned removal posts the session id as its only field.
     */
    public Result requestApcRemoveNative(String sessionId) {
        String url = "https://shop.operator.example/selfcareapi/removepromocode";
        String payload = "sessionid=" + sessionId;
        return getConnectionPostResponseNative(url, payload);
    }

    /******************************************************************************************************
     * EKYC 2
     ******************************************************************************************************/
    public Result requestEkyc2ReserveNumberNative(String sessionId, String planPartCode, String contractPartCode, String number) {
        // planPartCode and contractPartCode pass through urlEncodeWithUTF8, while sessionId and
        // number do not; contractpartcode is appended last, only when non-null.
        String url = "https://shop.operator.example/selfcareapi/reservenumber?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode) + "&number=" + number;
        if (contractPartCode != null) {
            url += "&contractpartcode=" + Environment.urlEncodeWithUTF8(contractPartCode);
        }
        return getConnectionResponseNative(url);
    }

    /**
     * Adds the self-activation code and SIM number as simselfactivationcode and
     * simselfactivationsimnumber, both unencoded, before the optional contract part code.
     */
    public Result requestEkyc2ReserveSelfActivationSimNumberNative(String sessionId, String planPartCode, String contractPartCode, String number, String simSelfActivationCode, String simSelfActivationSSN) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode) + "&number=" + number;
        url += "&simselfactivationcode=" + simSelfActivationCode;
        url += "&simselfactivationsimnumber=" + simSelfActivationSSN;

        if (contractPartCode != null) {
            url += "&contractpartcode=" + Environment.urlEncodeWithUTF8(contractPartCode);
        }
        return getConnectionResponseNative(url);
    }

    /**
     * Signed variant without sessionid: simtype and override=1 are optional and come before the
     * encoded contractpartcode.
     */
    public Result requestEkyc2ReserveNumberNative(String planPartCode, String contractPartCode, String number, String simType, boolean override, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode) + "&number=" + number;

        if (simType != null) {
            url += "&simtype=" + simType;
        }
        if (override) {
            url += "&override=1";
        }

        if (contractPartCode != null) {
            url += "&contractpartcode=" + Environment.urlEncodeWithUTF8(contractPartCode);
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Signed self-activation variant: the two activation fields always follow number, then come
     * the optional simtype, override and contractpartcode.
     */
    public Result requestEkyc2ReserveSelfActivationSimNumberNative(String planPartCode, String contractPartCode, String number, String simType, String simSelfActivationCode, String simSelfActivationSSN, boolean override, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode) + "&number=" + number;

        url += "&simselfactivationcode=" + simSelfActivationCode;
        url += "&simselfactivationsimnumber=" + simSelfActivationSSN;

        if (simType != null) {
            url += "&simtype=" + simType;
        }
        if (override) {
            url += "&override=1";
        }

        if (contractPartCode != null) {
            url += "&contractpartcode=" + Environment.urlEncodeWithUTF8(contractPartCode);
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Posts oldnumber and number with the session id, moving the reservation from one to the
     * other.
     */
    public Result requestEkyc2ChangeNumberNative(String sessionId, String currentNumber, String newNumber) {
        String url = "https://shop.operator.example/selfcareapi/" + "rereservenumber";
        String payload = "sessionid=" + sessionId + "&oldnumber=" + currentNumber + "&number=" + newNumber;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Signed variant without sessionid.
     */
    public Result requestEkyc2ChangeNumberNative(String currentNumber, String newNumber, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "rereservenumber";
        String payload = "oldnumber=" + currentNumber + "&number=" + newNumber;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Reservation tied to a cart id and posted in the body, unlike the query-based reservenumber
     * overloads.
     */
    public Result requestEkyc2ReserveNumberNative(String sessionId, String number, String cartId) {
        String url = "https://shop.operator.example/selfcareapi/" + "reservenumber";
        String payload = "sessionid=" + sessionId + "&number=" + number + "&cartid=" + cartId;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Signed variant without sessionid.
     */
    public Result requestEkyc2ReserveNumberNative(String number, String cartId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "reservenumber";
        String payload = "number=" + number + "&cartid=" + cartId;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * vanity=1 is fixed; planPartCode and the optional number are URL-encoded, while sessionId is
     * not.
     */
    public Result requestEkyc2NumberSelectionNative(String sessionId, String planPartCode, String number) {
        String url = "https://shop.operator.example/selfcareapi/numberselection?sessionid=" + sessionId + "&vanity=1&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode);
        if (number != null) {
            url += "&number=" + Environment.urlEncodeWithUTF8(number);
        }
        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy with the same query.
     */
    public Result requestEkyc2NumberSelectionNative(String sessionId, String planPartCode, String number, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/numberselection?sessionid=" + sessionId + "&vanity=1&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode);
        if (number != null) {
            url += "&number=" + Environment.urlEncodeWithUTF8(number);
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Overload without a plan part code: only sessionid, vanity=1 and the optional encoded number.
     */
    public Result requestEkyc2NumberSelectionNative(String sessionId, String number) {
        String url = "https://shop.operator.example/selfcareapi/numberselection?sessionid=" + sessionId + "&vanity=1";
        if (number != null) {
            url += "&number=" + Environment.urlEncodeWithUTF8(number);
        }
        return getConnectionResponseNative(url);
    }

    /**
     * Signed variant with no session id, so vanity=1 opens the query.
     */
    public Result requestEkyc2NumberSelectionNative(String number, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/numberselection?vanity=1";
        if (number != null) {
            url += "&number=" + Environment.urlEncodeWithUTF8(number);
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * EKYC
     **/

    public Result requestEkycPlansNative(String featuredPlanId) {
        // A null featuredPlanId requests the bare plans path; otherwise featured_plan_id starts
        // the query with '?'.
        String url = "https://shop.operator.example/selfcareapi/plans";
        url += (featuredPlanId == null) ? "" : "?featured_plan_id=" + featuredPlanId;

        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the same URL rule.
     */
    public Result requestEkycPlansNative(String featuredPlanId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/plans";
        url += (featuredPlanId == null) ? "" : "?featured_plan_id=" + featuredPlanId;

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * sessionid opens the query here, so featured_plan_id is joined with '&'.
     */
    public Result requestEkycPlansNative(String sessionId, String featuredPlanId) {
        String url = "https://shop.operator.example/selfcareapi/plans?sessionid=" + sessionId;
        url += (featuredPlanId == null) ? "" : "&featured_plan_id=" + featuredPlanId;

        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the session-keyed plan request.
     */
    public Result requestEkycPlansNative(String sessionId, String featuredPlanId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/plans?sessionid=" + sessionId;
        url += (featuredPlanId == null) ? "" : "&featured_plan_id=" + featuredPlanId;

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * sessionid and selectednumber are both sent unencoded.
     */
    public Result requestEkycVoicePlansNative(String sessionID, String phoneNumber) {
        String url = "https://shop.operator.example/selfcareapi/plans?sessionid=" + sessionID + "&selectednumber=" + phoneNumber;

        return getConnectionResponseNative(url);
    }

    /**
     * Signed variant in which selectednumber alone opens the query.
     */
    public Result requestEkycVoicePlansNative(String phoneNumber, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/plans?selectednumber=" + phoneNumber;

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * planPartCode is URL-encoded; sessionId is not.
     */
    public Result requestEkycRecommendedNumberNative(String sessionId, String planPartCode) {
        String url = "https://shop.operator.example/selfcareapi/recommendednumber?sessionid=" + sessionId +
                "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode);

        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the recommended-number request.
     */
    public Result requestEkycRecommendedNumberNative(String sessionId, String planPartCode, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/recommendednumber?sessionid=" + sessionId +
                "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode);

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Overload without a plan part code.
     */
    public Result requestEkycRecommendedNumberNative(String sessionId) {
        String url = "https://shop.operator.example/selfcareapi/recommendednumber?sessionid=" + sessionId;

        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the session-only request.
     */
    public Result requestEkycRecommendedNumberNative(String sessionId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/recommendednumber?sessionid=" + sessionId;

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Like requestEkyc2NumberSelectionNative but without vanity=1.
     */
    public Result requestEkycNumberSelectionNative(String sessionId, String planPartCode, String number) {
        String url = "https://shop.operator.example/selfcareapi/numberselection?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode);
        if (number != null) {
            url += "&number=" + Environment.urlEncodeWithUTF8(number);
        }
        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the number selection request.
     */
    public Result requestEkycNumberSelectionNative(String sessionId, String planPartCode, String number, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/numberselection?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode);
        if (number != null) {
            url += "&number=" + Environment.urlEncodeWithUTF8(number);
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * sessionid, planpartcode and number all go in the query, with only planPartCode encoded.
     */
    public Result requestEkycReserveNumberNative(String sessionId, String planPartCode, String number) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode) + "&number=" + number;

        return getConnectionResponseNative(url);
    }

    /**
     * advanceMonths is an int written as decimal digits, e.g. 3 gives
     * selectedprepaidadvancemonths=3, and 0 is still sent.
     */
    public Result requestEkycReserveNumberWithAdvanceNative(String sessionId, String planPartCode, String number, int advanceMonths) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode)
                + "&number=" + number + "&selectedprepaidadvancemonths=" + advanceMonths;

        return getConnectionResponseNative(url);
    }

    /**
     * Adds the two self-activation fields after number; neither is encoded.
     */
    public Result requestEkycReserveSelfActivationSimNumberNative(String sessionId, String planPartCode, String number, String simSelfActivationCode, String simSelfActivationSSN) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode) + "&number=" + number;
        url += "&simselfactivationcode=" + simSelfActivationCode;
        url += "&simselfactivationsimnumber=" + simSelfActivationSSN;

        return getConnectionResponseNative(url);
    }

    /**
     * Signed variant that keeps sessionid and adds the optional simtype and override=1.
     */
    public Result requestEkycReserveNumberNative(String sessionId, String planPartCode, String number, String simType, boolean override, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode) + "&number=" + number;
        if (simType != null) {
            url += "&simtype=" + simType;
        }

        if (override) {
            url += "&override=1";
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Signed advance-months variant; simtype and override follow the month count.
     */
    public Result requestEkycReserveNumberWithAdvanceNative(String sessionId, String planPartCode, String number, String simType, int advanceMonths, boolean override, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode)
                + "&number=" + number + "&selectedprepaidadvancemonths=" + advanceMonths;
        if (simType != null) {
            url += "&simtype=" + simType;
        }

        if (override) {
            url += "&override=1";
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Signed self-activation variant; the activation fields come before the optional simtype and
     * override.
     */
    public Result requestEkycReserveSelfActivationSimNumbeNative(String sessionId, String planPartCode, String number, String simType, String simSelfActivationCode, String simSelfActivationSSN, boolean override, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/reservenumber?sessionid=" + sessionId + "&planpartcode=" + Environment.urlEncodeWithUTF8(planPartCode) + "&number=" + number;
        url += "&simselfactivationcode=" + simSelfActivationCode;
        url += "&simselfactivationsimnumber=" + simSelfActivationSSN;

        if (simType != null) {
            url += "&simtype=" + simType;
        }

        if (override) {
            url += "&override=1";
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Only fullname is URL-encoded; phoneNumber and email are concatenated as given, and leadtype
     * is added last when type is non-null.
     */
    public Result requestEkycLeadCreateNative(String sessionId, String type, String fullname, String phoneNumber, String email) {
        String url = "https://shop.operator.example/selfcareapi/leadcreate?sessionid=" + sessionId + "&fullname=" + Environment.urlEncodeWithUTF8(fullname) + "&contactnumber=" + phoneNumber + "&email=" + email;

        if (type != null) {
            url += "&leadtype=" + type;
        }

        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the lead request.
     */
    public Result requestEkycLeadCreateNative(String sessionId, String type, String fullname, String phoneNumber, String email, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/leadcreate?sessionid=" + sessionId + "&fullname=" + Environment.urlEncodeWithUTF8(fullname) + "&contactnumber=" + phoneNumber + "&email=" + email;

        if (type != null) {
            url += "&leadtype=" + type;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Requests a verification token with a fixed t value and refresh=1 after the session id.
     */
    public Result requestEkycSumSubTokenNative(String sessionId) {
        String url = "https://shop.operator.example/selfcareapi/kyctoken?sessionid=" + sessionId + "&t=jumio&refresh=1";
        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the token request.
     */
    public Result requestEkycSumSubTokenNative(String sessionId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/kyctoken?sessionid=" + sessionId + "&t=jumio&refresh=1";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Uses a different fixed t value and adds refreshsession=1 after refresh=1.
     */
    public Result requestSumSubTokenForDetailsUpdateNative(String sessionId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/kyctoken?sessionid=" + sessionId + "&t=ixrerex&refresh=1&refreshsession=1";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Session-keyed request on the kycdata path.
     */
    public Result requestEkycDataNative(String sessionId) {
        String url = "https://shop.operator.example/selfcareapi/kycdata?sessionid=" + sessionId;
        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the kycdata request.
     */
    public Result requestEkycDataNative(String sessionId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/kycdata?sessionid=" + sessionId;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Signed request for the session's customer address.
     */
    public Result requestEkycCustomerAddressNative(String sessionId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/customeraddress?sessionid=" + sessionId;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * number is added when non-null; removehbbcashback=1 is added only when hbbCashback is exactly
     * 1.
     */
    public Result requestEkycValidateOrderNative(String sessionId, int hbbCashback, String number) {
        String url = "https://shop.operator.example/selfcareapi/validateorder?sessionid=" + sessionId;
        if (number != null) {
            url += "&number=" + number;
        }
        if (hbbCashback == 1) {
            url += "&removehbbcashback=1";
        }

        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy with the same rules.
     */
    public Result requestEkycValidateOrderNative(String sessionId, int hbbCashback, String number, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/validateorder?sessionid=" + sessionId;
        if (number != null) {
            url += "&number=" + number;
        }
        if (hbbCashback == 1) {
            url += "&removehbbcashback=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * sessionid and deliverymethod are both sent unencoded.
     */
    public Result requestEkycOrderSummaryNative(String sessionId, String deliveryMethod) {
        String url = "https://shop.operator.example/selfcareapi/ordersummary?sessionid=" + sessionId + "&deliverymethod=" + deliveryMethod;

        return getConnectionResponseNative(url);
    }

    /**
     * Signed copy of the order summary request.
     */
    public Result requestEkycOrderSummaryNative(String sessionId, String deliveryMethod, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/ordersummary?sessionid=" + sessionId + "&deliverymethod=" + deliveryMethod;

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The body carries session, payment and delivery method, identity fields and contact details,
     * followed by the optional sim type and address parts. fullName, phoneNumber and the address
     * parts are URL-encoded, while DOB, nationality, civilID, expDate and email are not.
     * paymentMethod must be non-null because of the equalsIgnoreCase below.
     */
    public Result requestEkycOrderPayNative(String sessionId, String paymentMethod, String deliveryMethod, String simType, String fullName, String DOB, String nationality, String civilID,
                                            String expDate, String buildingNumber, String floorNumber, String roadNumber, String blockNumber, String area,
                                            String phoneNumber, String email, String address,
                                            String salaryRange, String selectedNumber) {
        String url = "https://shop.operator.example/selfcareapi/orderpay";

        // A null delivery method becomes normal before it is written, so deliverymethod always
        // carries a value.
        deliveryMethod = deliveryMethod == null ? "normal" : deliveryMethod;

        String payload = "sessionid=" + sessionId + "&paymentmethod=" + paymentMethod + "&deliverymethod=" + deliveryMethod +
                "&fullname=" + Environment.urlEncodeWithUTF8(fullName) + "&birthdate=" + DOB +
                "&nationality=" + nationality + "&idnumber=" + civilID + "&expirydate=" + expDate +
                "&contactnumber=" + Environment.urlEncodeWithUTF8(phoneNumber) + "&email=" + email;

        if (simType != null) {
            payload += "&simtype=" + simType;
        }
        // Each ternary appends an empty string for a null part, so a missing part leaves no key at
        // all.
        payload += buildingNumber != null ? "&buildingnumber=" + Environment.urlEncodeWithUTF8(buildingNumber) : "";
        payload += floorNumber != null ? "&floornumber=" + Environment.urlEncodeWithUTF8(floorNumber) : "";
        payload += roadNumber != null ? "&roadnumber=" + Environment.urlEncodeWithUTF8(roadNumber) : "";
        payload += blockNumber != null ? "&blocknumber=" + Environment.urlEncodeWithUTF8(blockNumber) : "";
        payload += area != null ? "&city=" + Environment.urlEncodeWithUTF8(area) : "";
        // address is sent under the description key.
        payload += address != null ? "&description=" + Environment.urlEncodeWithUTF8(address) : "";

        // Case-insensitive benefit_pay check, as in the other payment builders.
        if(paymentMethod.equalsIgnoreCase("benefit_pay")) {
            payload += "&benefitpaymerchantid=YOUR_BENEFIT_PAY_MERCHANT_ID";
        }
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Same layout as requestEkycOrderPayNative, with the method fixed to samsung_pay, the caller's
     * token and a literal service id; there is no merchant id branch.
     */
    public Result requestEkycOrderSamsungPayNative(String sessionId, String deliveryMethod,
                                                   String simType, String fullName,
                                                   String DOB, String nationality,
                                                   String civilID, String expDate,
                                                   String buildingNumber, String floorNumber,
                                                   String roadNumber, String blockNumber,
                                                   String area, String phoneNumber,
                                                   String email, String address, String token) {
        String url = "https://shop.operator.example/selfcareapi/orderpay";

        // A null delivery method defaults to normal.
        deliveryMethod = deliveryMethod == null ? "normal" : deliveryMethod;

        String payload = "sessionid=" + sessionId + "&paymentmethod=samsung_pay&deliverymethod=" + deliveryMethod +
                "&fullname=" + Environment.urlEncodeWithUTF8(fullName) + "&birthdate=" + DOB +
                "&nationality=" + nationality + "&idnumber=" + civilID + "&expirydate=" + expDate +
                "&contactnumber=" + Environment.urlEncodeWithUTF8(phoneNumber) + "&token=" + token + "&samsung_pay_service_id=" + "YOUR_SAMSUNG_PAY_SERVICE_ID" + "&email=" + email;

        if (simType != null) {
            payload += "&simtype=" + simType;
        }
        payload += buildingNumber != null ? "&buildingnumber=" + Environment.urlEncodeWithUTF8(buildingNumber) : "";
        payload += floorNumber != null ? "&floornumber=" + Environment.urlEncodeWithUTF8(floorNumber) : "";
        payload += roadNumber != null ? "&roadnumber=" + Environment.urlEncodeWithUTF8(roadNumber) : "";
        payload += blockNumber != null ? "&blocknumber=" + Environment.urlEncodeWithUTF8(blockNumber) : "";
        payload += area != null ? "&city=" + Environment.urlEncodeWithUTF8(area) : "";
        payload += address != null ? "&description=" + Environment.urlEncodeWithUTF8(address) : "";

        return getConnectionPostResponseNative(url, payload);
    }


    /**
     * Reduced order overload without name or identity fields: only contact, sim type and address
     * parts are sent, with phoneNumber and the address parts encoded.
     */
    public Result requestEkycOrderPayNative(String sessionId, String paymentMethod, String deliveryMethod,
                                            String simType, String buildingNumber, String floorNumber, String roadNumber,
                                            String blockNumber, String area,
                                            String phoneNumber, String email, String address, String token, String selectedNumber) {
        String url = "https://shop.operator.example/selfcareapi/orderpay";

        deliveryMethod = deliveryMethod == null ? "normal" : deliveryMethod;

        String payload = "sessionid=" + sessionId + "&paymentmethod=" + paymentMethod + "&deliverymethod=" + deliveryMethod +
                "&contactnumber=" + Environment.urlEncodeWithUTF8(phoneNumber) + "&email=" + email;

        if (simType != null) {
            payload += "&simtype=" + simType;
        }
        payload += buildingNumber != null ? "&buildingnumber=" + Environment.urlEncodeWithUTF8(buildingNumber) : "";
        payload += floorNumber != null ? "&floornumber=" + Environment.urlEncodeWithUTF8(floorNumber) : "";
        payload += roadNumber != null ? "&roadnumber=" + Environment.urlEncodeWithUTF8(roadNumber) : "";
        payload += blockNumber != null ? "&blocknumber=" + Environment.urlEncodeWithUTF8(blockNumber) : "";
        payload += area != null ? "&city=" + Environment.urlEncodeWithUTF8(area) : "";
        payload += address != null ? "&description=" + Environment.urlEncodeWithUTF8(address) : "";

        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Signed order in which deliveryAddressId refers to a stored address instead of sending
     * address parts.
     */
    public Result requestEkycOrderPayNative(String sessionId, String paymentMethod, String deliveryMethod,
                                            String simType, String fullName,
                                            String phoneNumber, String email,
                                            String description, String deliveryAddressId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/orderpay";

        deliveryMethod = deliveryMethod == null ? "normal" : deliveryMethod;

        String payload = "sessionid=" + sessionId + "&paymentmethod=" + paymentMethod + "&deliverymethod=" + deliveryMethod +
                "&fullname=" + Environment.urlEncodeWithUTF8(fullName) +
                "&contactnumber=" + Environment.urlEncodeWithUTF8(phoneNumber) + "&email=" + email;

        if (simType != null) {
            payload += "&simtype=" + simType;
        }

        // deliveryaddressid is appended raw when present, while description passes through
        // urlEncodeWithUTF8.
        payload += deliveryAddressId != null ? "&deliveryaddressid=" + deliveryAddressId : "";
        payload += description != null ? "&description=" + Environment.urlEncodeWithUTF8(description) : "";

        if(paymentMethod.equalsIgnoreCase("benefit_pay")) {
            payload += "&benefitpaymerchantid=YOUR_BENEFIT_PAY_MERCHANT_ID";
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Signed samsung_pay order: the token and a literal service id take the place of the merchant
     * id branch, and the address rules match the signed requestEkycOrderPayNative overload.
     */
    public Result requestEkycOrderSamsungPayNative(String deliveryMethod,
                                                   String simType, String fullName,
                                                   String phoneNumber, String email,
                                                   String description, String deliveryAddressId, String samsungToken, String authMsisdn,
                                                   String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/orderpay";

        deliveryMethod = deliveryMethod == null ? "normal" : deliveryMethod;

        String payload = "sessionid=&paymentmethod=samsung_pay&deliverymethod=" + deliveryMethod +
                "&fullname=" + Environment.urlEncodeWithUTF8(fullName) +
                "&contactnumber=" + Environment.urlEncodeWithUTF8(phoneNumber) + "&token=" + samsungToken + "&samsung_pay_service_id=" + "YOUR_SAMSUNG_PAY_SERVICE_ID" + "&email=" + email;

        if (simType != null) {
            payload += "&simtype=" + simType;
        }

        payload += deliveryAddressId != null ? "&deliveryaddressid=" + deliveryAddressId : "";
        payload += description != null ? "&description=" + Environment.urlEncodeWithUTF8(description) : "";

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Confirms an order by transaction id: bp_failed=1 is added only when failed is exactly 1, and
     * the merchant id follows for a benefit_pay method.
     */
    public Result requestConfirmEoaOrderWithBenefitPayNative(String sessionId, String transactionId, int failed, String paymentMethod,
                                                             String deliveryMethod,
                                                             String fullName,
                                                             String phoneNumber, String email,
                                                             String description, String deliveryAddressId,
                                                             String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/orderpay";

        deliveryMethod = deliveryMethod == null ? "normal" : deliveryMethod;

        String payload = "sessionid=" + sessionId + "&transaction_id=" + transactionId
                + "&paymentmethod=" + paymentMethod + "&deliverymethod=" + deliveryMethod +
                "&fullname=" + Environment.urlEncodeWithUTF8(fullName) +
                "&contactnumber=" + Environment.urlEncodeWithUTF8(phoneNumber) + "&email=" + email;

        if(failed == 1) {
            payload += "&bp_failed=1";
        }


        payload += deliveryAddressId != null ? "&deliveryaddressid=" + deliveryAddressId : "";
        payload += description != null ? "&description=" + Environment.urlEncodeWithUTF8(description) : "";

        if(paymentMethod.equalsIgnoreCase("benefit_pay")) {
            payload += "&benefitpaymerchantid=YOUR_BENEFIT_PAY_MERCHANT_ID";
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned confirmation that sends address parts instead of a stored address id, with the same
     * failed and benefit_pay rules.
     */
    public Result requestConfirmEkycOrderWithBenefitPayNative(String sessionId, String transactionId,
                                                              int failed, String paymentMethod,
                                                              String deliveryMethod,
                                                              String fullName,
                                                              String buildingNo, String floorNo,
                                                              String road, String blockNo, String area,
                                                              String phoneNumber, String email,
                                                              String address) {
        String url = "https://shop.operator.example/selfcareapi/orderpay";

        deliveryMethod = deliveryMethod == null ? "normal" : deliveryMethod;

        String payload = "sessionid=" + sessionId + "&transaction_id=" + transactionId + "&paymentmethod=" +
                paymentMethod + "&deliverymethod=" + deliveryMethod +
                "&fullname=" + Environment.urlEncodeWithUTF8(fullName) +
                "&contactnumber=" + Environment.urlEncodeWithUTF8(phoneNumber) + "&email=" + email;

        if(failed == 1) {
            payload += "&bp_failed=1";
        }

        payload += buildingNo != null ? "&buildingnumber=" + Environment.urlEncodeWithUTF8(buildingNo) : "";
        payload += floorNo != null ? "&floornumber=" + Environment.urlEncodeWithUTF8(floorNo) : "";
        payload += road != null ? "&roadnumber=" + Environment.urlEncodeWithUTF8(road) : "";
        payload += blockNo != null ? "&blocknumber=" + Environment.urlEncodeWithUTF8(blockNo) : "";
        payload += area != null ? "&city=" + Environment.urlEncodeWithUTF8(area) : "";

        payload += address != null ? "&description=" + Environment.urlEncodeWithUTF8(address) : "";
        if(paymentMethod.equalsIgnoreCase("benefit_pay")) {
            payload += "&benefitpaymerchantid=YOUR_BENEFIT_PAY_MERCHANT_ID";
        }

        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Posts the session id and transaction id to the shop host's paymentstatus path.
     */
    public Result requestEkycOrderPaymentStatusNative(String sessionId, String transactionId) {
        String url = "https://shop.operator.example/selfcareapi/paymentstatus";
        String payload = "sessionid=" + sessionId + "&transaction_id=" + transactionId;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Signed copy of the payment status request.
     */
    public Result requestEkycOrderPaymentStatusNative(String sessionId, String transactionId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/paymentstatus";
        String payload = "sessionid=" + sessionId + "&transaction_id=" + transactionId;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Posts sessionid and msisdn to the generateotp path.
     */
    public Result requestEkycGenerateOTPNative(String sessionId, String msisdn) {
        String url = "https://shop.operator.example/selfcareapi/generateotp";
        String payload = "sessionid=" + sessionId + "&msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Signed copy of the OTP generation request.
     */
    public Result requestEkycGenerateOTPNative(String sessionId, String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/generateotp";
        String payload = "sessionid=" + sessionId + "&msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Posts sessionid and the received otp to the verifyotp path.
     */
    public Result requestEkycVerifyOTPNative(String sessionId, String otp) {
        String url = "https://shop.operator.example/selfcareapi/" + "verifyotp";
        String payload = "sessionid=" + sessionId + "&otp=" + otp;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Signed copy of the OTP check.
     */
    public Result requestEkycVerifyOTPNative(String sessionId, String otp, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "verifyotp";
        String payload = "sessionid=" + sessionId + "&otp=" + otp;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  ROAMING
     ***************************************************************************************/

    public Result requestRoamingPaygStatusNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        // msisdn is the only optional query parameter.
        String url = BACKEND_MAIN + "paygo/status";

        if (msisdn != null) {
            url += "?msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * action=Activate is fixed; activation and deactivation share the manage-paygo path and differ
     * only in this value.
     */
    public Result requestRoamingPaygActivateNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "paygo/manage-paygo";

        String payload = "action=Activate&msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * action=Deactivate on the same path.
     */
    public Result requestRoamingPaygDeactivateNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "paygo/manage-paygo";
        String payload = "action=Deactivate&msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  NON TELCO OFFERS
     ***************************************************************************************/

    public Result requestNonTelcoVouchersNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {

        // version=35 is a literal here, not API_LEVEL_AUTH; vouchers=1 is fixed and msisdn follows
        // only when non-empty.
        String url = BACKEND_MAIN + "deals?version=35&vouchers=1";

        if(msisdn != null && !msisdn.isEmpty()) {
            url = url + "&msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);

    }

    /**
     * The voucher redemption body uses the upper-case keys TICKET_TYPE_ID, TICKET_ROW_ID, MERC_ID,
     * MERC_PIN and SELECTED_VOUCHER in that order, all unencoded; msisdn is appended last, only
     * when non-empty.
     */
    public Result requestRedeemNonTelcoVoucherNative(
            String msisdn,
            String ticketTypeId,
            String ticketRowId,
            String mercId,
            String merchPin,
            String selectedVoucher,
            String authMsisdn,
            String deviceId,
            long timestamp,
            String signature) {

        String url = BACKEND_MAIN + "deals/redeem-digital";
        String payload = "TICKET_TYPE_ID=" + ticketTypeId + "&TICKET_ROW_ID=" + ticketRowId + "&MERC_ID=" + mercId +
                "&MERC_PIN=" + merchPin + "&SELECTED_VOUCHER=" + selectedVoucher;

        if(msisdn != null && !msisdn.isEmpty()) {
            payload = payload + "&msisdn=" + msisdn;
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);

    }

    /**
     * Signed deal list with only the literal version in the query.
     */
    public Result requestNonTelcoOffersNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "deals?version=35";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned deal list; msisdn is appended only when non-null and non-empty.
     */
    public Result requestNonTelcoOffersNative(String msisdn) {

        String url = BACKEND_MAIN + "deals?version=35";

        if(msisdn != null && !msisdn.isEmpty()) {
            url = url + "&msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url);
    }

    /**
     * The lng argument is sent under the lon key, after lat.
     */
    public Result requestNonTelcoOffersNative(String lat, String lng, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "deals?version=35&lat=" + lat + "&lon=" + lng;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned location variant; msisdn is optional and comes last.
     */
    public Result requestNonTelcoOffersNative(String lat, String lng, String msisdn) {
        String url = BACKEND_MAIN + "deals?version=35&lat=" + lat + "&lon=" + lng;

        if(msisdn != null && !msisdn.isEmpty()) {
            url = url + "&msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url);
    }


    /**
     * Redemption body with four upper-case keys; this signed variant sends no msisdn field.
     */
    public Result requestRedeemNonTelcoOfferNative(String typeId, String rowId, String mercId, String mercPin, String authMsisdn, String deviceId, long timestamp, String signature) {

        String url = BACKEND_MAIN + "deals/redeem";
        String payload = "TICKET_TYPE_ID=" + typeId + "&TICKET_ROW_ID=" + rowId + "&MERC_ID=" + mercId + "&MERC_PIN=" + mercPin;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);

    }

    /**
     * Unsigned variant that places msisdn first in the body.
     */
    public Result requestRedeemNonTelcoOfferNative(String msisdn, String typeId, String rowId, String mercId, String mercPin) {

        String url = BACKEND_MAIN + "deals/redeem";
        String payload = "msisdn=" + msisdn + "&TICKET_TYPE_ID=" + typeId + "&TICKET_ROW_ID=" + rowId + "&MERC_ID=" + mercId + "&MERC_PIN=" + mercPin;
        return getConnectionPostResponseNative(url, payload);

    }

    /**
     * Same four fields as requestRedeemNonTelcoOfferNative, posted to the redeem-digital path.
     */
    public Result requestRedeemNonTelcoOfferDmNative(String typeId, String rowId, String mercId, String mercPin,
                                                     String authMsisdn, String deviceId, long timestamp, String signature) {

        String url = BACKEND_MAIN + "deals/redeem-digital";
        String payload = "TICKET_TYPE_ID=" + typeId + "&TICKET_ROW_ID=" + rowId + "&MERC_ID=" + mercId + "&MERC_PIN=" + mercPin;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);

    }

    /**
     * Unsigned redeem-digital with msisdn first.
     */
    public Result requestRedeemNonTelcoOfferDmNative(String msisdn, String typeId, String rowId, String mercId, String mercPin) {

        String url = BACKEND_MAIN + "deals/redeem-digital";
        String payload = "msisdn=" + msisdn + "&TICKET_TYPE_ID=" + typeId + "&TICKET_ROW_ID=" + rowId + "&MERC_ID=" + mercId + "&MERC_PIN=" + mercPin;
        return getConnectionPostResponseNative(url, payload);

    }

    /**
     * msisdn is the only body field, and no credentials are sent.
     */
    public Result requestNonTelcoGuestOtp(String msisdn) {
        String url = BACKEND_MAIN + "deals/send-otp";
        String payload = "msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * msisdn and otp are posted together without credentials.
     */
    public Result requestNonTelcoGuestValidateOtp(String msisdn, String otp) {
        String url = BACKEND_MAIN + "deals/validate-otp";
        String payload = "msisdn=" + msisdn + "&otp=" + otp;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Credential-only request with no query or body.
     */
    public Result requestMyPlansNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "plans";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The refresh flag maps to withplan=1, not to a refresh parameter.
     */
    public Result requestMyPrepaidPlanNative(String msisdn, boolean refresh, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "plans/plan-details-prepaid?msisdn=" + msisdn;
        if (refresh) {
            url += "&withplan=1";
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * msisdn is always in the query for postpaid details.
     */
    public Result requestMyPostpaidPlanNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "plans/plan-details-postpaid?msisdn=" + msisdn;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  QUICK PAY
     ***************************************************************************************/

    public Result requestQuickpayNumberValidationNative(String payload) {
        // The argument called payload is the msisdn value itself; the body becomes msisdn=
        // followed by it.
        String url = BACKEND_MAIN + "quickpay/validate-number";
        return getConnectionPostResponseNative(url, "msisdn=" + payload);
    }

    /**
     * Guest payment: msisdn, payment_method and amount are sent unencoded, plus the merchant id
     * for benefit_pay; paymentMethod must be non-null.
     */
    public Result requestQuickpaySubmitNative(String msisdn, String paymentMethod, String amount) {
        String url = BACKEND_MAIN + "quickpay/submit-payment";
        String payload = "msisdn=" + msisdn + "&payment_method=" + paymentMethod + "&amount=" + amount;

        if(paymentMethod.equalsIgnoreCase("benefit_pay")) {
            payload += "&benefitpaymerchantid=YOUR_BENEFIT_PAY_MERCHANT_ID";
        }

        return getConnectionPostResponseNative(url, payload);
    }


    /**
     * Guest samsung_pay payment with a literal service id; amount comes last here.
     */
    public Result requestSamsungPayQuickpaySubmitNative(String msisdn, String amount, String samsungToken) {
        String url = BACKEND_MAIN + "quickpay/submit-payment";
        String payload = "msisdn=" + msisdn + "&payment_method=samsung_pay&token=" + samsungToken + "&samsung_pay_service_id=YOUR_SAMSUNG_PAY_SERVICE_ID&amount=" + amount;

        return getConnectionPostResponseNative(url, payload);
    }


    /**
     * Signed variant with the same body rules as the guest overload.
     */
    public Result requestQuickpaySubmitNative(String msisdn, String paymentMethod, String amount, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "quickpay/submit-payment";
        String payload = "msisdn=" + msisdn + "&payment_method=" + paymentMethod + "&amount=" + amount;

        if(paymentMethod.equalsIgnoreCase("benefit_pay")) {
            payload += "&benefitpaymerchantid=YOUR_BENEFIT_PAY_MERCHANT_ID";
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }


    /**
     * Signed samsung_pay variant with the same body as the guest overload.
     */
    public Result requestSamsungPayQuickpaySubmitNative(String msisdn, String amount, String samsungToken,
                                                        String authMsisdn, String deviceId, long timestamp,
                                                        String signature) {
        String url = BACKEND_MAIN + "quickpay/submit-payment";
        String payload = "msisdn=" + msisdn + "&payment_method=samsung_pay&token=" + samsungToken + "&samsung_pay_service_id=YOUR_SAMSUNG_PAY_SERVICE_ID&amount=" + amount;

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  DIGITAL GIFT CARDS
     ***************************************************************************************/

    public Result requestDigitalGiftCardsNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        // msisdn is the only optional query parameter.
        String url = BACKEND_MAIN + "digital-gift-cards/get-digital-gift-cards";
        if (msisdn != null) {
            url += "?msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned copy of the gift card list request.
     */
    public Result requestDigitalGiftCardsNative(String msisdn) {
        String url = BACKEND_MAIN + "digital-gift-cards/get-digital-gift-cards";
        if (msisdn != null) {
            url += "?msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url);
    }

    /**
     * cardId is URL-encoded and msisdn is not; card is the only parameter when msisdn is null.
     */
    public Result requestDigitalGiftCardDetailsNative(String msisdn, String cardId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "digital-gift-cards/get-digital-gift-card-details";
        if (msisdn != null) {
            url += "?msisdn=" + msisdn + "&card=" + Environment.urlEncodeWithUTF8(cardId);
        } else {
            url += "?card=" + Environment.urlEncodeWithUTF8(cardId);
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned copy with the same query rule.
     */
    public Result requestDigitalGiftCardDetailsNative(String msisdn, String cardId) {
        String url = BACKEND_MAIN + "digital-gift-cards/get-digital-gift-card-details";
        if (msisdn != null) {
            url += "?msisdn=" + msisdn + "&card=" + Environment.urlEncodeWithUTF8(cardId);
        } else {
            url += "?card=" + Environment.urlEncodeWithUTF8(cardId);
        }
        return getConnectionResponseNative(url);
    }

    /**
     * The body carries msisdn, cardid and payment_method, and ccid is added only when non-null.
     */
    public Result requestDigitalGiftCardPaymentNative(String msisdn, String cardId, String paymentMethod, String ccid, int amount, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "digital-gift-cards/submit-payment";
        String payload = "msisdn=" + msisdn + "&cardid=" + cardId + "&payment_method=" + paymentMethod;
        if (ccid != null) {
            payload += "&ccid=" + ccid;
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The token and a literal service id come before the fixed payment_method=samsung_pay.
     */
    public Result requestDGCSasmsungPayNative(String msisdn, String cardId, String samsungToken, String authMsisdn,
                                              String deviceId,
                                              long timestamp, String signature) {
        String url = BACKEND_MAIN + "digital-gift-cards/submit-payment";
        String payload = "msisdn=" + msisdn + "&cardid=" + cardId + "&token=" + samsungToken + "&samsung_pay_service_id=YOUR_SAMSUNG_PAY_SERVICE_ID&payment_method=samsung_pay";
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Identifies the buyer by email and otp instead of by msisdn and credentials.
     */
    public Result requestDigitalGiftCardPaymentNative(String email, String otp, String cardId, String paymentMethod) {
        String url = BACKEND_MAIN + "digital-gift-cards/submit-payment";
        String payload = "otp=" + otp + "&cardid=" + cardId + "&payment_method=" + paymentMethod + "&email=" + email;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Same decoded-and-trimmed params body as requestPaymentStatusNative, with no extra fields.
     */
    public Result requestDigitalGiftCardPaymentStatusNative(HashMap<String, String> params, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "digital-gift-cards/payment-status";
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey());
            builder.append("=");
            String value = entry.getValue();
            try {
                value = URLDecoder.decode(entry.getValue(), "UTF-8").trim();
            } catch (Exception ex) { }
            builder.append(value);
        }
        return getConnectionPostResponseNative(url, builder.toString(), authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned copy of the gift card payment status request.
     */
    public Result requestDigitalGiftCardPaymentStatusNative(HashMap<String, String> params) {
        String url = BACKEND_MAIN + "digital-gift-cards/payment-status";
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey());
            builder.append("=");
            String value = entry.getValue();
            try {
                value = URLDecoder.decode(entry.getValue(), "UTF-8").trim();
            } catch (Exception ex) { }
            builder.append(value);
        }
        return getConnectionPostResponseNative(url, builder.toString());
    }

    /**
     * email is the only body field on the gift card send-otp path.
     */
    public Result requestDigitalGiftCardSendOtpNative(String email) {
        String url = BACKEND_MAIN + "digital-gift-cards/send-otp";
        String payload = "email=" + email;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Posts email and otp together to the validate-otp path.
     */
    public Result requestDigitalGiftCardVerifyOtpNative(String email, String otp) {
        String url = BACKEND_MAIN + "digital-gift-cards/validate-otp";
        String payload = "email=" + email + "&otp=" + otp;
        return getConnectionPostResponseNative(url, payload);
    }

    /***************************************************************************************
     *                                  Manage Payment Methods
     ***************************************************************************************/

    public Result requestManagePaymentMethodsNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        // Credential-only request with no query or body.
        String url = BACKEND_MAIN + "manage-payment-methods";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Credential-only request on the add-credit-card path.
     */
    public Result requestPaymentMethodGatewayNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "manage-payment-methods/add-credit-card";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * action leads the body, so each params entry is prefixed with '&', and values are decoded and
     * trimmed as in the payment status builders. ccid is appended last only when action equals
     * update, ignoring case, and ccid is non-empty; action must be non-null.
     */
    public Result requestSavePaymentMethodNative(String action, String ccid, HashMap<String, String> params, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "manage-payment-methods/status";
        StringBuilder builder = new StringBuilder();
        builder.append("action=");
        builder.append(action);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append("&");
            builder.append(entry.getKey());
            builder.append("=");
            String value = entry.getValue();
            try {
                value = URLDecoder.decode(entry.getValue(), "UTF-8").trim();
            } catch (Exception ex) { }
            builder.append(value);
        }
        if (action.equalsIgnoreCase("update") && ccid != null && ccid.length() > 0) {
            builder.append("&ccid=");
            builder.append(ccid);
        }
        return getConnectionPostResponseNative(url, builder.toString(), authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * ccid and lfd are both always sent.
     */
    public Result requestDeletePaymentMethodNative(String ccid, String lfd, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "manage-payment-methods/delete-credit-card";
        String payload = "ccid=" + ccid + "&lfd=" + lfd;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  TRACK ORDER
     ***************************************************************************************/

    public Result requestMyOrdersNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        // Signed order list on the shop host.
        String url = "https://shop.operator.example/selfcareapi/" + "myorders";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * orderid and cpr go in the query, unencoded.
     */
    public Result requestTrackOrderNative(String id, String cpr, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "trackorder?orderid=" + id + "&cpr=" + cpr;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned copy of the track-order request.
     */
    public Result requestTrackOrderNative(String id, String cpr) {
        String url = "https://shop.operator.example/selfcareapi/" + "trackorder?orderid=" + id + "&cpr=" + cpr;
        return getConnectionResponseNative(url);
    }

    /**
     * Signed order status, looked up by id.
     */
    public Result requestOrderStatusNative(String id, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "orderstatus?orderid=" + id;
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned variant keyed by session and order id.
     */
    public Result requestOrderStatusNative(String sessionId, String id) {
        String url = "https://shop.operator.example/selfcareapi/" + "orderstatus?sessionid=" + sessionId + "&orderid=" + id;
        return getConnectionResponseNative(url);
    }

    /***************************************************************************************
     *                                  LINE RECONNECTION
     ***************************************************************************************/
    public Result requestReconnectionlinesNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        // Credential-only request with no query or body.
        String url = BACKEND_MAIN + "summary/line-reconnection";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The body is the msisdn alone.
     */
    public Result requestLineReconnectNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "summary/line-reconnection-submit";
        String payload = "msisdn=" + msisdn;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  CHANGE SIM TYPE
     ***************************************************************************************/
    public Result requestConfirmFingerprintNative(byte[] wsq, byte[] tpl, String authMsisdn, String deviceId, long timestamp, String signature) {
        // Both byte arrays are Base64-encoded with DEFAULT flags and then URL-encoded, under the
        // wsq and template keys.
        String url = "https://shop.operator.example/selfcareapi/" + "confirmfingerprint";
        String payload = "wsq=" + Environment.urlEncodeWithUTF8(Base64.encodeToString(wsq, Base64.DEFAULT)) +
                "&template=" + Environment.urlEncodeWithUTF8(Base64.encodeToString(tpl, Base64.DEFAULT));
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned variant with sessionid first.
     */
    public Result requestConfirmFingerprintNative(String sessionId, byte[] wsq, byte[] tpl) {
        String url = "https://shop.operator.example/selfcareapi/" + "confirmfingerprint";
        String payload = "sessionid=" + sessionId +
                "&wsq=" + Environment.urlEncodeWithUTF8(Base64.encodeToString(wsq, Base64.DEFAULT)) +
                "&template=" + Environment.urlEncodeWithUTF8(Base64.encodeToString(tpl, Base64.DEFAULT));
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * simtype is the only body field.
     */
    public Result requestChangeSimTypeNative(String simType, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "changesimtype";
        String payload = "simtype=" + simType;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Unsigned variant with sessionid first.
     */
    public Result requestChangeSimTypeNative(String sessionId, String simType) {
        String url = "https://shop.operator.example/selfcareapi/" + "changesimtype";
        String payload = "sessionid=" + sessionId + "&simtype=" + simType;
        return getConnectionPostResponseNative(url, payload);
    }

    /***************************************************************************************
     *                                  CONFIRM SIGNATURE
     ***************************************************************************************/
    public Result requestConfirmSignatureNative(String orderId, byte[] signature, String authMsisdn, String deviceId, long timestamp, String authSignature) {
        // The signature field is added only when the byte array is non-null, and it is encoded the
        // same way as in requestConfirmFingerprintNative.
        String url = "https://shop.operator.example/selfcareapi/" + "confirmsignature";
        String payload = "email=" + orderId;
        if (signature != null) {
            payload += "&signature=" + Environment.urlEncodeWithUTF8(Base64.encodeToString(signature, Base64.DEFAULT));
        }
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, authSignature);
    }

    /**
     * Unsigned variant with sessionid first and the signature field always present.
     */
    public Result requestConfirmSignatureNative(String sessionId, byte[] signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "confirmsignature";
        String payload = "sessionid=" + sessionId + "&signature=" + Environment.urlEncodeWithUTF8(Base64.encodeToString(signature, Base64.DEFAULT));
        return getConnectionPostResponseNative(url, payload);
    }

    /***************************************************************************************
     *                                  ESimProfileDetails
     ***************************************************************************************/
    public Result requestESimProfileDetails(String orderId, String cpr) {
        // Unsigned lookup by orderid and cpr.
        String url = "https://shop.operator.example/selfcareapi/" + "esimprofiledetails";
        String payload = "orderid=" + orderId + "&cpr=" + cpr;
        return getConnectionPostResponseNative(url, payload);
    }

    /**
     * Signed lookup by orderid alone.
     */
    public Result requestESimProfileDetails(String orderId, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = "https://shop.operator.example/selfcareapi/" + "esimprofiledetails";
        String payload = "orderid=" + orderId;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  Validate Sim Code
     ***************************************************************************************/

    public Result requestValidateSimCode(String code, String authMsisdn, String deviceId, long timestamp, String signature) {
        // The signed validation sends only the activation code.
        String url = "https://shop.operator.example/selfcareapi/" + "validateselfactivationsimcode";
        String payload = "selfactivationsimcode=" + code;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The unsigned variant adds sessionid first.
     */
    public Result requestValidateSimCode(String sessionID, String code) {
        String url = "https://shop.operator.example/selfcareapi/" + "validateselfactivationsimcode";
        String payload = "sessionid=" + sessionID + "&selfactivationsimcode=" + code;
        return getConnectionPostResponseNative(url, payload);
    }

    /***************************************************************************************
     *                                  SIM TO REPLACE
     ***************************************************************************************/

    public Result requestSimReplaceEligibility(String msisdn, String authMsisdn, String deviceId, long timestamp,
                                               String signature) {
        // After the optional msisdn, the URL is checked for ?msisdn to choose '&' or '?' before
        // reason=sim_replace. For example, msisdn 3600 gives
        // check-eligibility?msisdn=3600&reason=sim_replace, while null or empty gives
        // check-eligibility?reason=sim_replace.
        String url = BACKEND_MAIN + "sim-switch/check-eligibility";

        if (msisdn != null && !msisdn.isEmpty()) {
            url = url + "?msisdn=" + msisdn;
        }

        // The contains test replaces tracking whether a query was started; it relies on msisdn
        // being the only earlier parameter.
        url += url.contains("?msisdn") ? "&" : "?";

        url += "reason=sim_replace";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same URL rule as requestSimReplaceEligibility, against the initiate path.
     */
    public Result requestSimReplaceInitiate(String msisdn, String authMsisdn, String deviceId, long timestamp,
                                            String signature) {
        String url = BACKEND_MAIN + "sim-switch/initiate-sim-switch";

        if (msisdn != null && !msisdn.isEmpty()) {
            url = url + "?msisdn=" + msisdn;
        }

        url += url.contains("?msisdn") ? "&" : "?";

        url += "reason=sim_replace";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * The body starts with the same msisdn/payment_method rule as requestMigrationSubmitPayment,
     * then always adds reason, replacereason and simtype. email and contactnumber are added as a
     * pair when email is non-null, and the five address fields as a group when area is non-empty.
     */
    public Result requestSimReplaceSubmitPayment(
            String msisdn,
            String paymentMethod,
            String reason,
            String email,
            String contactNumber,
            String simReplaceReason,
            String simType,
            String area,
            String apartmentNumber,
            String blocknumber,
            String roadnumber,
            String buildingnumber,
            String authMsisdn,
            String deviceId,
            long timestamp,
            String signature) {

        String url = BACKEND_MAIN + "sim-switch/submit-payment";

        String payload = "";
        if (msisdn != null && !msisdn.isEmpty()) {
            payload = "msisdn=" + msisdn;
        }
        if (msisdn != null && !msisdn.isEmpty()) {
            payload = payload + "&payment_method=" + paymentMethod;
        } else {
            payload = "payment_method=" + paymentMethod;
        }
        payload = payload + "&reason=" + reason;

        payload = payload + "&replacereason=" + simReplaceReason + "&simtype=" + simType;
        // contactNumber is gated on email, so a contact number without an email is not sent.
        if (email != null) {
            payload = payload + "&email=" + email;
            payload = payload + "&contactnumber=" + contactNumber;
        }

        // The address keys are all-or-nothing on area: a non-empty area writes all five keys.
        if (area != null && !area.isEmpty()) {

            payload = payload + "&city=" + area;
            payload = payload + "&apartmentnumber=" + apartmentNumber;
            payload = payload + "&blocknumber=" + blocknumber;
            payload = payload + "&roadnumber=" + roadnumber;
            payload = payload + "&buildingnumber=" + buildingnumber;

        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  FEED BACK
     ***************************************************************************************/

    public Result requestFeedbackInit(String authMsisdn, String deviceId, long timestamp, String signature) {
        // Credential-only request with no query or body.
        String url = BACKEND_MAIN + "app-feedback/init";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * rating is an int written as digits; topic is always sent, while reasons and description are
     * added only when non-empty, and none is encoded.
     */
    public Result requestSubmitFeedback(int rating, String topic, String reasons, String description,
                                        String authMsisdn, String deviceId, long timestamp, String
                                                signature) {
        String url = BACKEND_MAIN + "app-feedback/submit-app-rating";
        String payload = "rating=" + rating + "&topic=" + topic;

        if (reasons != null && !reasons.isEmpty()) {
            payload = payload + "&reasons=" + reasons;
        }

        if (description != null && !description.isEmpty()) {
            payload = payload + "&description=" + description;
        }

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  ESIM SWITCH
     ***************************************************************************************/

    public Result requestEsimSwitchEligibility(String msisdn, String authMsisdn, String deviceId, long timestamp,
                                               String signature) {
        // Same path as requestSimReplaceEligibility without the reason parameter; msisdn is the
        // only optional query field.
        String url = BACKEND_MAIN + "sim-switch/check-eligibility";

        if (msisdn != null && !msisdn.isEmpty()) {
            url = url + "?msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Initiate variant without the reason parameter.
     */
    public Result requestEsimSwitchInitiate(String msisdn, String authMsisdn, String deviceId, long timestamp,
                                            String signature) {
        String url = BACKEND_MAIN + "sim-switch/initiate-sim-switch";

        if (msisdn != null && !msisdn.isEmpty()) {
            url = url + "?msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * reason always opens the query; msisdn follows only when non-empty.
     */
    public Result requestSimKycData(String msisdn, String reason, String authMsisdn, String deviceId,
                                    long timestamp, String signature) {
        String url = BACKEND_MAIN + "sim-switch/get-kyc-results?reason=" + reason;

        if (msisdn != null && !msisdn.isEmpty()) {
            url = url + "&msisdn=" + msisdn;
        }

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same msisdn/payment_method rule as the other submit-payment builders, with the caller's
     * reason appended.
     */
    public Result requestEsimSwitchSubmitPayment(
            String msisdn,
            String paymentMethod,
            String reason,
            String authMsisdn,
            String deviceId,
            long timestamp,
            String signature) {

        String url = BACKEND_MAIN + "sim-switch/submit-payment";

        String payload = "";
        if (msisdn != null && !msisdn.isEmpty()) {
            payload = "msisdn=" + msisdn;
        }
        if (msisdn != null && !msisdn.isEmpty()) {
            payload = payload + "&payment_method=" + paymentMethod;
        } else {
            payload = "payment_method=" + paymentMethod;
        }
        payload = payload + "&reason=" + reason;

        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }


    /**
     * The method is fixed to samsung_pay, and the token and a literal service id are appended
     * after reason.
     */
    public Result requestEsimSwitchSubmitSamsungPay(
            String msisdn, String reason, String samsungToken, String authMsisdn, String deviceId,
            long timestamp, String signature
    ) {
        String url = BACKEND_MAIN + "sim-switch/submit-payment";

        String payload = "";
        if (msisdn != null && !msisdn.isEmpty()) {
            payload = "msisdn=" + msisdn;
        }

        if (msisdn != null && !msisdn.isEmpty()) {
            payload = payload + "&payment_method=samsung_pay";
        } else {
            payload = "payment_method=samsung_pay";
        }
        payload = payload + "&reason=" + reason;
        payload += "&token=" + samsungToken + "&samsung_pay_service_id=YOUR_SAMSUNG_PAY_SERVICE_ID";


        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);


    }


    /**
     * For benefit_pay and stc_pay, matched ignoring case, only transaction_id is written and
     * params is not read. For any other method the params entries are decoded and trimmed, and
     * transactionID is not used. payment_method and reason are then always appended, with msisdn
     * last when non-null; paymentMethod must be non-null.
     */
    public Result requestEsimSwitchPaymentStatus(
            String msisdn,
            String transactionID,
            HashMap<String, String> params,
            String paymentMethod,
            String reason,
            String authMsisdn,
            String deviceId,
            long timestamp,
            String signature) {
        String url = BACKEND_MAIN + "sim-switch/payment-status";
        StringBuilder builder = new StringBuilder();

        if (paymentMethod.equalsIgnoreCase("benefit_pay") || paymentMethod.equalsIgnoreCase("stc_pay")) {

            builder.append("transaction_id=").append(transactionID);
        } else {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append("&");
                builder.append(entry.getKey());
                builder.append("=");
                String value = entry.getValue();
                try {
                    value = URLDecoder.decode(entry.getValue(), "UTF-8").trim();
                } catch (Exception ex) { }
                builder.append(value);
            }
        }
        builder.append("&payment_method=").append(paymentMethod);
        builder.append("&reason=").append(reason);

        if (msisdn != null) {
            builder.append("&msisdn=").append(msisdn);
        }
        return getConnectionPostResponseNative(url, builder.toString(), authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  MY REQUESTS
     ***************************************************************************************/

    public Result requestMyRequests(String authMsisdn, String deviceId, long timestamp, String signature) {
        // Credential-only request with no query or body.
        String url = BACKEND_MAIN + "sim-switch/get-service-requests";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  CPR UPDATE
     ***************************************************************************************/

    public Result requestCprUpdateEligibility(String authMsisdn, String deviceId, long timestamp, String signature) {
        // notoken=1 distinguishes this eligibility check from requestCprUpdateToken on the same
        // path.
        String url = BACKEND_MAIN + "cpr-update?notoken=1";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Same path without notoken.
     */
    public Result requestCprUpdateToken(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "cpr-update";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Credential-only request on the get-kyc-results path.
     */
    public Result requestCprUpdateKycData(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "cpr-update/get-kyc-results";

        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Credential-only POST with no body.
     */
    public Result requestUpdateCpr(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "cpr-update/update-cpr";

        return getConnectionPostResponseNative(url, authMsisdn, deviceId, timestamp, signature);

    }

    /***************************************************************************************
     *                                  SWITCH LEAD
     ***************************************************************************************/

    public Result requestSubmitSTS(String name, String operator, String currentLine, String newLine, String contactNumber, String s) {
        // The argument s is sent first, then name, operator, current_line, new_line and
        // contact_number, all unencoded and without credentials.
        String url = BACKEND_MAIN + "switch-stc/submit-lead";

        String payload = "s=" + s;

        payload = payload + "&name=" + name;
        payload = payload + "&operator=" + operator;
        payload = payload + "&current_line=" + currentLine;
        payload = payload + "&new_line=" + newLine;
        payload = payload + "&contact_number=" + contactNumber;

        return getConnectionPostResponseNative(url, payload);
    }


    /***************************************************************************************
     *                                  Terminated Lines
     ***************************************************************************************/

    public Result requestTerminatedLinesNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        // Credential-only POST with no body.
        String url = BACKEND_MAIN + "terminated-lines";
        return getConnectionPostResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  Spin To Win
     ***************************************************************************************/

    public Result requestNotifySpinNative(String spinId, String wheelId, String authMsisdn, String deviceId, long timestamp, String signature) {
        // spinId goes under id and wheelId under wheelid.
        String url = BACKEND_MAIN + "summary/notify-spin";
        String payload = "id=" + spinId + "&wheelid=" + wheelId;
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Requests spin rewards from the deals API.
     */
    public Result requestSpinRewardsNative(String msisdn, String authMsisdn, String deviceId, long timestamp, String signature) {
        // version=35 and wins=1 are literal; msisdn follows only when non-empty.
        String url = BACKEND_MAIN + "deals?version=35&wins=1";
        if (msisdn != null && !msisdn.isEmpty()) {
            url += "&msisdn=" + msisdn;
        }
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * rating is sent as digits under the feedback key, and desc is URL-encoded.
     */
    public Result requestSendFeedbackNative(int rating, String desc, String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "app-feedback";
        String payload = "feedback=" + rating + "&desc=" + Environment.urlEncodeWithUTF8(desc);
        return getConnectionPostResponseNative(url, payload, authMsisdn, deviceId, timestamp, signature);
    }

    /**
     * Credential-only request with no query or body.
     */
    public Result requestSkiplinoURLNative(String authMsisdn, String deviceId, long timestamp, String signature) {
        String url = BACKEND_MAIN + "skiplino-link";
        return getConnectionResponseNative(url, authMsisdn, deviceId, timestamp, signature);
    }

    /***************************************************************************************
     *                                  ACCOUNT
     ***************************************************************************************/

    public Result stcRequestPreRegistrationNative() {
        // Unsigned request to the scp host's prereg path.
        String url = "https://scp.operator.example/";

        url = url + "prereg";

        return getConnectionResponseNative(url);
    }

    /**
     * Builds a time-stamped, hashed body for validate-msisdn: reason first, then timestamp,
     * signature, token and the optional cpr and msisdn. The hash inputs depend on msisdn and the
     * current second, so the body changes every second.
     */
    public Result stcRequestValidateMSISDN(String reason, String cpr, String token, String msisdn) {
        StringBuilder params = new StringBuilder("reason=");
        params.append(reason);
        // getTime() returns milliseconds, and integer division by 1000 truncates to whole seconds,
        // e.g. 12,999 ms becomes 12.
        long time = ((new Date()).getTime()) / 1000;
        // request signature: HMAC-SHA256 over msisdn and the current time in seconds
        String encString = Environment.hashMac("HmacSHA256", msisdn + time, time + msisdn);
        // The same truncated time used in the hash inputs is sent as timestamp, so the body
        // carries the exact second the hash was made from.
        params.append("&timestamp=");
        params.append(time);
        params.append("&signature=");
        params.append(encString);
        // token= is always written; a null token leaves its value empty.
        params.append("&token=");
        if (token != null) {
            params.append(token);
        }
        if (cpr != null) {
            params.append("&cpr=");
            params.append(cpr);
        }
        if (msisdn != null) {
            params.append("&msisdn=");
            params.append(msisdn);
        }
        String url = BACKEND_MAIN + "account/validate-msisdn";
        return getConnectionPostResponseNative(url, params.toString());
    }

    /**
     * Shares the validate-msisdn path and the time-stamped hash with stcRequestValidateMSISDN, and
     * adds a channel field.
     */
    public Result stcRequestSendOTP(String reason, String cpr, String msisdn, String otpChannel) {
        StringBuilder params = new StringBuilder("reason=");
        params.append(reason);
        long time = ((new Date()).getTime()) / 1000;
        // Same hash inputs as in stcRequestValidateMSISDN; for example, msisdn 3600 at second 42
        // gives the strings 360042 and 423600.
        String encString = Environment.hashMac("HmacSHA256", msisdn + time, time + msisdn);
        params.append("&timestamp=");
        params.append(time);
        params.append("&signature=");
        params.append(encString);
        params.append("&token=");
        if (cpr != null) {
            params.append("&cpr=");
            params.append(cpr);
        }
        if (msisdn != null) {
            params.append("&msisdn=");
            params.append(msisdn);
        }
        params.append("&channel=");
        // A null or empty otpChannel falls back to sms, so channel always has a value.
        if (otpChannel != null && otpChannel.length() != 0) {
            params.append(otpChannel);
        } else {
            params.append("sms");
        }
        String url = BACKEND_MAIN + "account/validate-msisdn";
        return getConnectionPostResponseNative(url, params.toString());
    }

    /**
     * msisdn and pin travel in the query through the URL-only helper.
     */
    public Result requestValidateOTP(String msisdn, String pin) {
        String url = BACKEND_MAIN + "account/validate-otp?msisdn=" + msisdn + "&pin=" + pin;
        return getConnectionResponseNative(url);
    }

    /**
     * Unsigned request with no parameters.
     */
    public Result stcRequestRegisterHelpCenter() {
        String url = BACKEND_MAIN + "content/registration-help";
        return getConnectionResponseNative(url);
    }

    /**
     * The password is encoded; msisdn and pin are always sent, and token and altnumber when
     * non-null. A non-null email adds altemail with skip=0, while a null email sends skip=1
     * instead.
     */
    public Result stcRequestSetPassword(String password, String msisdn, String alternativeNumber, String email, String token, String pin) {
        StringBuilder params = new StringBuilder("password=");
        params.append(urlEncode(password));
        params.append("&msisdn=");
        params.append(msisdn);
        params.append("&pin=");
        params.append(pin);
        if (token != null) {
            params.append("&token=");
            params.append(token);
        }
        if (alternativeNumber != null) {
            params.append("&altnumber=");
            params.append(alternativeNumber);
        }
        // skip mirrors the email choice: either altemail plus skip=0, or skip=1 alone, is written.
        if (email != null) {
            params.append("&altemail=");
            params.append(email);
            params.append("&skip=0");
        } else {
            params.append("&skip=1");
        }
        String url = BACKEND_MAIN + "account/set-password";
        return getConnectionPostResponseNative(url, params.toString());
    }

    /**
     * Body identical to the pin overload of stcRequestSetPassword, posted to the same set-password
     * path.
     */
    public Result stcRequestResetPassword(String password, String msisdn, String alternativeNumber, String email, String token, String pin) {
        StringBuilder params = new StringBuilder("password=");
        params.append(urlEncode(password));
        params.append("&msisdn=");
        params.append(msisdn);
        params.append("&pin=");
        params.append(pin);
        if (token != null) {
            params.append("&token=");
            params.append(token);
        }
        if (alternativeNumber != null) {
            params.append("&altnumber=");
            params.append(alternativeNumber);
        }
        if (email != null) {
            params.append("&altemail=");
            params.append(email);
            params.append("&skip=0");
        } else {
            params.append("&skip=1");
        }
        String url = BACKEND_MAIN + "account/set-password";
        return getConnectionPostResponseNative(url, params.toString());
    }

    /**
     * Unsigned request with no parameters.
     */
    public Result requestResetOTPs() {
        String url = BACKEND_MAIN + "account/reset-otp";
        return getConnectionResponseNative(url);
    }

    /***************************************************************************************
     *                                  CONTENT
     ***************************************************************************************/

    public Result requestDeepLinkURL(String url) {
        // The parameter is reused: the incoming link is URL-encoded and becomes the p value on the
        // scp map path.
        url = "https://scp.operator.example/mystc/map?p=" + Environment.urlEncodeWithUTF8(url);
        return getConnectionResponseNative(url);
    }

    /**
     * lang and a seconds timestamp are appended, so the URL differs from one second to the next.
     */
    public Result requestBanners(String lang) {
        long time = new Date().getTime() / 1000;
        String urlString = "https://scp.operator.example/services/api/post.php" + "?action=get_slider&lang=" + lang + "&timestamp=" + time;
        return getConnectionResponseNative(urlString);
    }

    /**
     * category is an int written as digits. searchText is added only when non-null and is
     * URL-encoded, falling back to the raw text if encoding throws. A seconds timestamp closes the
     * query.
     */
    public Result requestFaqs(int category, String searchText, String lang) {
        StringBuilder url = new StringBuilder("https://scp.operator.example/services/api/post.php");
        url.append("?action=get_faq&lang=");
        url.append(lang);
        url.append("&category=");
        url.append(category);
        if (searchText != null) {
            url.append("&question=");
            try {
                // URLEncoder uses form encoding, so spaces become '+', e.g. how to pay becomes
                // how+to+pay.
                searchText = URLEncoder.encode(searchText, "UTF-8");
            } catch (Exception ex) { }
            url.append(searchText);
        }
        long time = new Date().getTime() / 1000;
        url.append("&timestamp=");
        url.append(time);
        return getConnectionResponseNative(url.toString());
    }

    /**
     * Request for contact addresses carrying a seconds timestamp.
     */
    public Result requestContactEmail() {
        long time = new Date().getTime() / 1000;
        String urlString = "https://scp.operator.example/services/api/post.php" + "?action=get_emails&timestamp=&timestamp=" + time;
        return getConnectionResponseNative(urlString);
    }

    /**
     * toEmail is inserted raw, while subject and body are URL-encoded; unlike the other builders
     * here, an encoding failure returns an ERROR Result and nothing is sent.
     */
    public Result requestSendEmail(String toEmail, String body) {
        StringBuilder url = new StringBuilder("https://scp.operator.example/services/api/post.php");
        url.append("?action=send_mail&from=info@operator.example&to=");
        url.append(toEmail);
        url.append("&subject=");
        try {
            url.append(URLEncoder.encode("Operator iOS app - Contact us", "UTF-8"));
            url.append("&body=");
            url.append(URLEncoder.encode(body, "UTF-8"));
        } catch (Exception ex) {
            return new Result(Result.CODE.ERROR);
        }
        // The timestamp is added after the body, so it is the last query field.
        long time = new Date().getTime() / 1000;
        url.append("&timestamp=");
        url.append(time);
        return getConnectionResponseNative(url.toString());
    }

    /**
     * lang and a seconds timestamp go in the query.
     */
    public Result requestNotificationPreferences(String lang) {
        long time = new Date().getTime() / 1000;
        String urlString = "https://scp.operator.example/services/api/post.php" + "?action=get_notification_preferences&lang=" + lang + "&timestamp=" + time;
        return getConnectionResponseNative(urlString);
    }

    /**
     * msisdn gets the literal prefix 973 before use, so callers pass it without that prefix, e.g.
     * 3600 becomes 9733600. id, newStatus, status, identifier and sid are URL-encoded, each
     * falling back to the raw value if encoding throws, while read and src are raw.
     */
    public Result requestUpdateServer(String msisdn, String id, String newStatus, String status, String read, String identifier, String sid, String src) {
        StringBuilder params = new StringBuilder();
        msisdn = "973" + msisdn;
        params.append("id=");
        try {
            id = URLEncoder.encode(id, "UTF-8");
        } catch (Exception ex) { }
        params.append(id);
        params.append("&status=");
        try {
            newStatus = URLEncoder.encode(newStatus, "UTF-8");
        } catch (Exception ex) { }
        params.append(newStatus);
        params.append("&user_status=");
        try {
            status = URLEncoder.encode(status, "UTF-8");
        } catch (Exception ex) { }
        params.append(status);
        params.append("&isread=");
        params.append(read);
        params.append("&device_id=");
        try {
            identifier = URLEncoder.encode(identifier, "UTF-8");
        } catch (Exception ex) { }
        params.append(identifier);
        params.append("&msisdn=");
        params.append(msisdn);
        params.append("&param=");
        try {
            sid = URLEncoder.encode(sid, "UTF-8");
        } catch (Exception ex) { }
        params.append(sid);
        // src is sent under the ts key and sid under param.
        params.append("&ts=");
        params.append(src);
        String url = "https://scp.operator.example/" + "push-notification/update-push-notification";
        return getConnectionPostResponseNative(url, params.toString());
    }

    /**
     * token, subject and identifier are URL-encoded with a raw fallback, and Source is fixed to
     * android. mode is written through String.valueOf, giving true or false, under logged_in;
     * marKet goes under language and src under ts.
     */
    public Result requestUpdateServerToken(boolean mode, String token, String msisdn, String subject, String identifier, String marKet, HashMap<String, String> information, String sid, String src) {
        StringBuilder params = new StringBuilder();
        params.append("Token=");
        try {
            token = URLEncoder.encode(token, "UTF-8");
        } catch (Exception ex) { }
        params.append(token);
        params.append("&Source=android");
        params.append("&MSISDN=");
        params.append(msisdn);
        // Gson serializes the information map to JSON, e.g. a map with key a and value 1 becomes
        // {"a":"1"}, which is then URL-encoded into the push field.
        Gson gson = new Gson();
        String json = gson.toJson(information);
        params.append("&push=");
        params.append(Environment.urlEncodeWithUTF8(json));
        String newStatus = String.valueOf(mode);
        params.append("&logged_in=");
        params.append(newStatus);
        params.append("&device_name=");
        try {
            subject = URLEncoder.encode(subject, "UTF-8");
        } catch (Exception ex) { }
        params.append(subject);
        params.append("&device_id=");
        try {
            identifier = URLEncoder.encode(identifier, "UTF-8");
        } catch (Exception ex) { }
        params.append(identifier);
        params.append("&language=");
        params.append(marKet);
        params.append("&param=");
        try {
            sid = URLEncoder.encode(sid, "UTF-8");
        } catch (Exception ex) { }
        params.append(sid);
        params.append("&ts=");
        params.append(src);
        String url = "https://scp.operator.example/" + "push-notification/notification-tokens";
        return getConnectionPostResponseNative(url, params.toString());
    }

    /**
     * Token-based password setup: the password is encoded, token is always written, and the email
     * choice drives altemail with skip=0 or skip=1, as in the pin overload.
     */
    public Result stcRequestSetPassword(String password, String msisdn, String alternativeNumber, String email, String token) {
        StringBuilder params = new StringBuilder("password=");
        params.append(urlEncode(password));
        params.append("&msisdn=");
        params.append(msisdn);
        params.append("&token=");
        params.append(token);
        if (alternativeNumber != null) {
            params.append("&altnumber=");
            params.append(alternativeNumber);
        }
        if (email != null) {
            params.append("&altemail=");
            params.append(email);
            params.append("&skip=0");
        } else {
            params.append("&skip=1");
        }
        String url = BACKEND_MAIN + "account/set-password";
        return getConnectionPostResponseNative(url, params.toString());
    }

    /**
     * Query-based validation: msisdn is raw, cpr is URL-encoded when non-null with a raw fallback,
     * and reason always comes last.
     */
    public Result requestValidationOfMSISDN(String msisdn, String cpr, String reason) {
        StringBuilder url = new StringBuilder(BACKEND_MAIN);
        url.append("account/validate-msisdn");
        url.append("?msisdn=");
        url.append(msisdn);
        if (cpr != null) {
            url.append("&cpr=");
            try {
                cpr = URLEncoder.encode(cpr, "UTF-8");
            } catch (Exception ex) { }
            url.append(cpr);
        }
        url.append("&reason=");
        url.append(reason);
        return getConnectionResponseNative(url.toString());
    }

    /**
     * Minimal set-password body of msisdn, pin and the encoded password, with no token, skip or
     * alternate fields.
     */
    public Result requestSetPassword(String msisdn, String pin, String password) {
        StringBuilder url = new StringBuilder(BACKEND_MAIN);
        url.append("account/set-password");
        String payload = "msisdn=" + msisdn + "&pin=" + pin + "&password=" + urlEncode(password);
        return getConnectionPostResponseNative(url.toString(), payload);
    }
}
