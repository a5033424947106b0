// Part of the backend stand-in (see BackendServer): sign-in, sessions and the request signatures. Login hands out a token;
// the app then signs each request with HMAC-SHA256(device UUID + timestamp, token) in its x-stc-auth-* headers, and with
// the trust key in its x-stc-trust-* headers once the device is trusted. Other areas call account(Request) to find the
// signed-in account.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignInEndpoints {

    /** A login token given to one device for one account. */
    public static class Session {
        public final String token;
        public final String msisdn;
        public final String deviceId;
        public long expiresAt;
        public boolean trusted;

        Session(String token, String msisdn, String deviceId, long expiresAt) {
            this.token = token;
            this.msisdn = msisdn;
            this.deviceId = deviceId;
            this.expiresAt = expiresAt;
        }
    }

    /** A device that established trust for an account; it signs the x-stc-trust-* headers with key. */
    public static class TrustedDevice {
        public final long id;
        public final String msisdn;
        public final String deviceId;
        public final String key;
        public String name;
        public String model;
        public String os;

        TrustedDevice(long id, String msisdn, String deviceId, String key) {
            this.id = id;
            this.msisdn = msisdn;
            this.deviceId = deviceId;
            this.key = key;
        }
    }

    /** How long a login token stays valid. */
    public static final long TOKEN_LIFETIME_MS = 12L * 60 * 60 * 1000;
    /** The login answer's background_timeout, in minutes. */
    static final long BACKGROUND_TIMEOUT_MINUTES = 15;

    /** The answer to a request whose token is missing, unknown or expired. */
    public static final String AUTH_ERROR = "{\"success\":0,\"autherror\":1}";

    private static final SecureRandom random = new SecureRandom();
    private static final AtomicLong trustIds = new AtomicLong(100);

    public static void register(BackendServer s) {
        s.on("trustotp", SignInEndpoints::trustOtp);
        s.on("login/login", SignInEndpoints::login);
        s.on("login/check-token", r -> {
            account(r);
            return new JSONObject().put("success", 1);
        });
        s.on("login/app-menu", r -> new JSONObject().put("success", 1).put("drawer_menu", drawerMenu(r.store, account(r))));
        s.on("login/unread-notifications", r -> new JSONObject().put("success", 1).put("unread", account(r).unreadNotifications));
        s.on("login/logout", r -> new JSONObject().put("success", 1));
        s.on("trust/establish-trust", SignInEndpoints::establishTrust);
        s.on("push-notification/notification-tokens", SignInEndpoints::notificationToken);
        s.on("push-notification/update-push-notification", SignInEndpoints::updatePushNotification);
    }

    // region helpers for every area

    public static Map<String, Session> sessions(Store store) {
        return store.table("sessions");
    }

    public static Map<String, TrustedDevice> trustedDevices(Store store) {
        return store.table("trusted-devices");
    }

    /**
     * The session whose token signs this request's x-stc-auth-* headers. A missing, unknown or expired token answers
     * {"success":0,"autherror":1}, which the app takes as a lost session (it signs in again once and retries).
     */
    public static Session session(Request r) {
        String deviceId = r.header("x-stc-auth-deviceid");
        String signature = r.header("x-stc-auth-signature");
        String timestamp = r.header("x-stc-auth-timestamp");
        String msisdn = r.header("x-stc-auth-msisdn");
        if (deviceId == null || signature == null || timestamp == null || msisdn == null)
            throw failure(AUTH_ERROR);
        String local = Store.localMsisdn(msisdn);
        for (Session session : sessions(r.store).values()) {
            if (!session.msisdn.equals(local) || !session.deviceId.equals(deviceId)) continue;
            if (!signature.equals(hmac(deviceId + timestamp, session.token))) continue;
            if (session.expiresAt < System.currentTimeMillis()) break;
            return session;
        }
        throw failure(AUTH_ERROR);
    }

    /** The signed-in account of this request (see session). */
    public static Account account(Request r) {
        Account account = r.store.account(session(r).msisdn);
        if (account == null) throw failure(AUTH_ERROR);
        return account;
    }

    /**
     * The trusted device that signs this request's x-stc-trust-* headers, or null when they are absent. Headers that
     * do not match a trusted device answer {"success":0,"sigerror":1}.
     */
    public static TrustedDevice trustedDevice(Request r) {
        String deviceId = r.header("x-stc-trust-deviceid");
        String signature = r.header("x-stc-trust-signature");
        String timestamp = r.header("x-stc-trust-timestamp");
        if (deviceId == null || signature == null || timestamp == null) return null;
        for (TrustedDevice device : trustedDevices(r.store).values())
            if (device.deviceId.equals(deviceId) && signature.equals(hmac(deviceId + timestamp, device.key)))
                return device;
        throw failure("{\"success\":0,\"sigerror\":1}");
    }

    /** An answer that ends the request at once, e.g. throw failure(error("Title", "Body")). */
    public static Request.HttpStatus failure(Object answer) {
        return new Request.HttpStatus(200, answer.toString());
    }

    /** {"success":0,"errors":{"title":..,"body":..}}: the error the app shows as a titled message. */
    public static JSONObject error(String title, String body) {
        try {
            return new JSONObject().put("success", 0).put("errors", new JSONObject().put("title", title).put("body", body));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA256 of message keyed with key, as lowercase hex (the app's Environment.hashMac). */
    public static String hmac(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends every session of the account, as if their tokens had run out. */
    public static void expireSessions(Store store, String msisdn) {
        String local = Store.localMsisdn(msisdn);
        for (Session session : sessions(store).values())
            if (session.msisdn.equals(local)) session.expiresAt = System.currentTimeMillis() - 1;
    }

    // endregion

    private static Object trustOtp(Request r) throws JSONException {
        String msisdn = r.param("msisdn");
        String otp = r.param("otp");
        if (msisdn == null || otp == null || otp.isEmpty() || r.store.account(msisdn) == null)
            return error("Verification", "Unknown number");
        r.store.<String>table("trust-otps").put(Store.localMsisdn(msisdn), otp);
        return new JSONObject().put("success", 1);
    }

    private static Object login(Request r) throws JSONException {
        String username = r.param("username");
        String password = r.param("password");
        String deviceId = r.param("deviceid");
        Account account = username == null ? null : r.store.account(username);
        if (account == null || password == null || !account.password.equals(password))
            return error("Login failed", "The mobile number or password you entered is incorrect.");
        if (deviceId == null || deviceId.isEmpty() || "null".equals(deviceId))
            return error("Login failed", "This device could not be identified.");

        TrustedDevice device;
        try {
            device = trustedDevice(r);
        } catch (Request.HttpStatus unknownKey) {
            device = null; // a key the stand-in does not know: the login goes on untrusted
        }
        boolean trusted = device != null && device.msisdn.equals(account.msisdn) && device.deviceId.equals(deviceId);

        Session session = new Session(newKey(), account.msisdn, deviceId, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        session.trusted = trusted;
        sessions(r.store).put(session.token, session);

        Account.Line line = account.primaryLine();
        return new JSONObject()
                .put("success", 1)
                .put("token", session.token)
                .put("msisdn", "973" + account.msisdn)
                .put("expiry", session.expiresAt / 1000)
                .put("type", line.type)
                .put("trusted", trusted ? 1 : 0)
                .put("background_timeout", BACKGROUND_TIMEOUT_MINUTES)
                .put("drawer_menu", drawerMenu(r.store, account))
                .put("line_status", line.status)
                .put("line_status_color", line.statusColor)
                .put("auto_subscribe", 0)
                .put("Nickname", account.nickname)
                .put("service_plan", line.planName)
                .put("service_type", line.serviceType)
                .put("service_package", line.isPrepaid() ? "Prepaid" : "Postpaid")
                .put("portalAdmin", account.admin ? "Y" : "N");
    }

    /** Trust for the signed-in device, with the one-time code the app registered through trustotp. */
    private static Object establishTrust(Request r) throws JSONException {
        Session session = session(r);
        String otp = r.param("otp");
        Map<String, String> otps = r.store.table("trust-otps");
        if (otp == null || !otp.equals(otps.get(session.msisdn)))
            return error("Verification failed", "The verification code is not valid. Please request a new one.");
        otps.remove(session.msisdn);

        TrustedDevice device = null;
        for (TrustedDevice known : trustedDevices(r.store).values())
            if (known.msisdn.equals(session.msisdn) && known.deviceId.equals(session.deviceId)) device = known;
        if (device == null) {
            device = new TrustedDevice(trustIds.incrementAndGet(), session.msisdn, session.deviceId, newKey());
            trustedDevices(r.store).put(String.valueOf(device.id), device);
        }
        device.os = r.param("deviceos");
        device.name = r.param("devicename");
        device.model = r.param("devicemodel");
        session.trusted = true;
        return new JSONObject().put("success", 1).put("trustkey", device.key).put("id", device.id);
    }

    /**
     * The push token of a device. param must be md5(Base64(token[..h] + ts[..h] + id[..h] + ts[h..] + id[h..] +
     * token[h..])), with h half of each string's length, as the app signs it. Answers the plain text the app reads.
     */
    private static Object notificationToken(Request r) throws JSONException {
        String token = r.param("Token");
        String deviceId = r.param("device_id");
        String time = r.param("ts");
        if (token == null || deviceId == null || time == null || r.param("param") == null) return "failed";
        String mixed = token.substring(0, token.length() / 2) + time.substring(0, time.length() / 2)
                + deviceId.substring(0, deviceId.length() / 2) + time.substring(time.length() / 2)
                + deviceId.substring(deviceId.length() / 2) + token.substring(token.length() / 2);
        if (!r.param("param").equals(md5(Base64.getEncoder().encodeToString(mixed.getBytes(StandardCharsets.UTF_8)))))
            return "failed";
        JSONObject entry = new JSONObject()
                .put("token", token)
                .put("msisdn", r.param("MSISDN"))
                .put("logged_in", Boolean.parseBoolean(r.param("logged_in")))
                .put("device_name", r.param("device_name"))
                .put("language", r.param("language"));
        String push = r.param("push");
        if (push != null && push.startsWith("{")) entry.put("push", new JSONObject(push));
        r.store.table("push-tokens").put(deviceId, entry);
        return "success";
    }

    /** The status of a push message on a device (opened, dismissed...); param is signed like the token's. */
    private static Object updatePushNotification(Request r) throws JSONException {
        String id = r.param("id");
        String deviceId = r.param("device_id");
        String time = r.param("ts");
        if (id == null || deviceId == null || time == null || deviceId.isEmpty() || r.param("param") == null)
            return "failed";
        String d1 = deviceId.substring(0, deviceId.length() / 2), d2 = deviceId.substring(deviceId.length() / 2);
        String mixed = d1 + time.substring(0, time.length() / 2) + d1 + time.substring(time.length() / 2) + d2 + d2;
        if (!r.param("param").equals(md5(Base64.getEncoder().encodeToString(mixed.getBytes(StandardCharsets.UTF_8)))))
            return "failed";
        r.store.table("push-statuses").put(id + "|" + deviceId, new JSONObject()
                .put("msisdn", r.param("msisdn"))
                .put("status", r.param("status"))
                .put("user_status", r.param("user_status"))
                .put("isread", r.param("isread")));
        return "success";
    }

    /**
     * The drawer menu as the app's parseDrawerMenuItems reads it: "Main Menu" and "Side Items" hold item arrays whose
     * urls name the app's native screens, "Extra Items" holds the user's data.
     */
    public static JSONObject drawerMenu(Store store, Account account) throws JSONException {
        boolean prepaid = account.primaryLine().isPrepaid();
        JSONArray main = new JSONArray()
                .put(item("Home", "summary", 1).put("default", 1))
                .put(item(prepaid ? "Recharge" : "Pay bill", prepaid ? "rechargemyprepaid" : "billpaymentmypostpaid", 2))
                .put(item("Add-ons", "parentmenuitem", 3).put("hasChildren", 1).put("items", new JSONObject().put("item", new JSONArray()
                        .put(item("My add-ons", "addonsactive", 1))
                        .put(item("Buy add-ons", "addonsavailable", 2)))))
                .put(item("Shop", "eshop", 4))
                .put(item("Rewards", "nontelcodeals", 5))
                .put(item("Help center", "helpcenter", 6).put("level", "secondary"))
                .put(item("Contact us", "contact", 7))
                .put(item("Store locator", "store", 8))
                .put(item("Invite friends", "friendinvites", 9))
                .put(item("Settings", "settings", 10))
                .put(item("Payment methods", "managepaymentmethods", 11).put("requiresTrust", 1)); // saved cards: trusted sessions only
        // The app's other native screens, each where the account holds what it works on.
        boolean anyPrepaid = false, anyPostpaid = false, anyVoice = false, anyCutOff = false;
        for (Account.Line line : account.lines) {
            anyPrepaid |= line.isPrepaid();
            anyPostpaid |= !line.isPrepaid();
            anyVoice |= "voice".equals(line.type);
            anyCutOff |= !"Active".equalsIgnoreCase(line.status);
        }
        main.put(item("My plans", "myplans", 12)).put(item("My SIMs", "mysims", 13))
                .put(item("My orders", "myorders", 14)).put(item("My requests", "myrequests", 15));
        if (anyPostpaid) main.put(item("Auto pay", "billpaymentautopay", 16));
        if (anyPrepaid) main.put(item("Recharge voucher", "rechargevoucher", 17));
        main.put(item("Quick pay", "quickpay", 18)).put(item("Gift cards", "giftcards", 19));
        if (account.admin && MainScreenEndpoints.terminatedLinesOf(store, account).stream().anyMatch(l -> l.outstanding.signum() > 0))
            main.put(item("Terminated lines", "payterminatedlines", 20));
        if (anyCutOff) main.put(item("Reconnect lines", "linesreconnect", 21));
        if (anyVoice) main.put(item("Switch to eSIM", "switchtoesim", 22));
        main.put(item("Order a SIM", "ordersim", 23)).put(item("Activate a SIM", "simselfactivation", 24))
                .put(item("Update my ID", "cprupdate", 25)).put(item("My wins", "mynontelcowins", 26))
                .put(item("Claim vouchers", "claimvouchers", 27)).put(item("Switch to us", "switchtostc", 28))
                .put(item("e-Fada", "efada", 29));
        JSONArray side = new JSONArray()
                .put(item("Inbox", "inbox", 1).put("extraFlags", "is_notifications_item"))
                .put(item("Notification settings", "notificationpreferences", 2))
                .put(item("More", "more", 3));

        boolean anyTrusted = false;
        for (TrustedDevice device : trustedDevices(store).values())
            anyTrusted |= device.msisdn.equals(account.msisdn);
        String web = "https://backendapi.operator.example/web/";
        JSONObject user = new JSONObject()
                .put("username", account.name)
                .put("nickname", account.nickname)
                .put("msisdn", "973" + account.msisdn)
                .put("hasconfirmedemail", account.emailConfirmed)
                .put("profile_link", web + "profile")
                .put("isadmin", account.admin)
                .put("hasonedevicetrusted", anyTrusted)
                .put("account_summary_link", "summary")
                .put("help_center_link", "helpcenter")
                .put("inbox_link", "inbox")
                .put("store_locator_link", web + "stores")
                .put("about_viva", web + "about")
                .put("terms_condition", web + "terms")
                .put("privacy_policy", web + "privacy");
        return new JSONObject()
                .put("Main Menu", new JSONObject().put("items", new JSONObject().put("item", main)))
                .put("Side Items", new JSONObject().put("items", new JSONObject().put("item", side)))
                .put("Extra Items", new JSONObject().put("items", new JSONObject().put("item", user)));
    }

    private static JSONObject item(String label, String url, int index) throws JSONException {
        JSONObject item = new JSONObject()
                .put("label", label)
                .put("lang", "en")
                .put("default", 0)
                .put("hasChildren", 0)
                .put("isNative", 1)
                .put("acceptsGuest", 0)
                .put("requiresTrust", 0)
                .put("index", index);
        if (url != null) item.put("url", url).put("image", icon(url)).put("imagetype", "icon");
        return item;
    }

    /** A menu item's icon: its code in the app's icon font, as Environment.getFontIconCode reads it, by the item's link. */
    private static String icon(String url) {
        switch (url) {
            case "inbox": case "helpcenter": case "contact": return "\\uf2c8";                  // a message
            case "notificationpreferences": return "\\uf2bf";                                  // notifications
            case "more": return "\\uf2b8";                                                     // all of them
            case "parentmenuitem": case "addonsactive": case "addonsavailable": return "\\uf34a"; // add-ons
            case "nontelcodeals": case "claimvouchers": case "mynontelcowins": return "\\uf2ce";  // promotions
            case "myplans": return "\\uf2ac";                                                  // a plan
            case "mysims": case "ordersim": case "simselfactivation": return "\\uf2f5";        // a SIM
            case "switchtoesim": case "summary": case "linesreconnect": return "\\uf303";      // a line (an eSIM)
            case "eshop": case "myorders": return "\\uf2de";                                   // a device
            case "settings": case "cprupdate": return "\\uf300";                               // settings and security
            default: return "\\uf30b";                                                         // the app's own icon for a benefit without one
        }
    }

    private static String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) builder.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        return builder.toString();
    }
}
