/*
 * Calls DataAccess's sign-in, token-check and trust methods directly, without any screen, and
 * checks the results, the preferences kept and what the backend store recorded. Expiry tests use
 * SignInEndpoints.expireSessions to invalidate the account's server sessions, then call
 * checkTokenNative with retry on and off. The trust test reuses the one-time code returned by the
 * first login to establish trust, then signs in again.
 */
package com.selnenia.vivabahrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

import backend.SignInEndpoints;

/** Sign-in through DataAccess as the screens call it, against the stand-in's accounts and signature checks. */
public class SignInTest extends AppTestBase {

    @Test
    public void rightPasswordSignsInAndSignedRequestsPass() {
        DataResult result = signIn(POSTPAID, POSTPAID_PASSWORD);

        assertTrue(result.succeeded());
        // The login result carries typeOfConnection 1 and trusted 0 on a device that has not
        // established trust; trustedDeviceSignsInTrusted shows trusted becoming 1.
        ParseProvider.NativeLoginResult login = (ParseProvider.NativeLoginResult) result.getData();
        assertEquals(1, login.typeOfConnection);
        assertEquals(0, login.trusted);
        VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
        assertTrue(profile.isLoggedIn());
        assertEquals(POSTPAID, profile.getUsername());
        // The profile's home menu item comes from the login and must point at the summary.
        assertEquals("summary", profile.getHomeMenuItem().getUrl());
        // check-token carries the x-stc-auth-* headers signed with the new token
        assertTrue(DataAccess.getInstance().checkTokenNative(false).succeeded());
        // The menu must parse as a DrawerMenuResult, not just return success.
        assertTrue(DataAccess.getInstance().getMenuNative(false, false).hasValidData(ParseProvider.DrawerMenuResult.class));
    }

    @Test
    public void signInRegistersThePushTokenOfTheDevice() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());

        // The push token is set after sign-in returns, so the test polls for it before reading the
        // store.
        waitUntil(() -> DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.FCMTOKEN) != null, TIMEOUT_MS,
                "the push token was not taken");
        Map<String, JSONObject> tokens = backend.store.table("push-tokens");
        // The push-tokens table is keyed by the device's Android ID. The entry stores the number
        // with a 973 prefix, the FCM token and a logged-in flag.
        JSONObject entry = tokens.get(Environment.getAndroidID());
        assertEquals("973" + PREPAID, entry.optString("msisdn"));
        assertEquals(Environment.getFCMInstanceTokenSync(), entry.optString("token"));
        assertTrue(entry.optBoolean("logged_in"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndKeepsNoToken() {
        DataResult result = signIn(PREPAID, "not-the-password");

        assertTrue(result.failedWithApiError());
        assertEquals("Login failed", result.getApiError().errorTitle);
        assertEquals("The mobile number or password you entered is incorrect.", result.getApiError().errorBody);
        // A failed login must leave no session token, and the profile stays logged out.
        assertNull(DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN));
        assertFalse(DataAccess.getInstance().getCurrentProfile().isLoggedIn());
    }

    @Test
    public void expiredTokenSignsInAgainWithTheSavedPassword() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        Object oldToken = DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN);
        SignInEndpoints.expireSessions(backend.store, PREPAID);

        // With retry on, checkTokenNative signs in again with the saved password after the server
        // refuses the expired session. A new token then replaces the old one.
        assertTrue(DataAccess.getInstance().checkTokenNative(true).succeeded());
        assertNotEquals(oldToken, DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TOKEN));
    }

    @Test
    public void expiredTokenWithoutRetryIsAnAuthError() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        SignInEndpoints.expireSessions(backend.store, PREPAID);

        // With retry off, the same expired session ends in an auth error.
        assertTrue(DataAccess.getInstance().checkTokenNative(false).isAuthError());
    }

    @Test
    public void requestSignedWithAnotherKeyIsRefused() {
        assertTrue(signIn(PREPAID, PREPAID_PASSWORD).succeeded());
        // Replaces the saved token with one the server never issued, so requests signed with it
        // fail the server's signature check.
        DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.TOKEN, "0123456789abcdef");

        assertTrue(DataAccess.getInstance().checkTokenNative(false).isAuthError());
    }

    @Test
    public void trustedDeviceSignsInTrusted() {
        DataResult first = signIn(PREPAID, PREPAID_PASSWORD);
        // The first login's randomOTP is the code that establishTrustNative sends back. Once trust
        // is set, a trusted key is kept and the next login reports trusted as 1.
        String otp = ((ParseProvider.NativeLoginResult) first.getData()).randomOTP;

        DataResult trust = DataAccess.getInstance().establishTrustNative("Phone", 1, otp, false);

        assertTrue(trust.succeeded());
        assertNotNull(DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDKEY));
        DataResult second = signIn(PREPAID, PREPAID_PASSWORD);
        assertEquals(1, ((ParseProvider.NativeLoginResult) second.getData()).trusted);
    }
}
