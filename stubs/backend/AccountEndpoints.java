// Part of the backend stand-in (see BackendServer): account access besides the login itself. Creating an account and
// resetting its password (number, ID number, a one-time code "sent by SMS", new password), trusted devices, invites,
// the store locator link, app feedback, and the content pages (banners, FAQs, contact us, notification preferences).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AccountEndpoints {

    private static final SecureRandom random = new SecureRandom();

    public static void register(BackendServer s) {
        seed(s.store);
        s.on("prereg", AccountEndpoints::preRegistration);
        s.on("account/validate-msisdn", AccountEndpoints::validateMsisdn);
        s.on("account/validate-otp", AccountEndpoints::validateOtp);
        s.on("account/set-password", AccountEndpoints::setPassword);
        s.on("account/reset-otp", r -> new JSONObject().put("success", 1));
        s.on("content/registration-help", r -> registrationHelp());
        s.on("trust/get-trusted-devices", AccountEndpoints::trustedDevices);
        s.on("trust/generate-qr-otp", AccountEndpoints::generateQrOtp);
        s.on("trust/remove-trusted-device", AccountEndpoints::removeTrustedDevice);
        s.on("trust/remove-msisdn-from-trusted-device", AccountEndpoints::removeTrustedDevice);
        s.on("trust/get-untrusted-device-activity", AccountEndpoints::untrustedActivity);
        s.on("invite/get-invites", r -> invites(r, true));
        s.on("invite/send-invite", AccountEndpoints::sendInvites);
        s.on("skiplino-link", r -> {
            SignInEndpoints.account(r);
            return new JSONObject().put("success", 1).put("url", "https://skiplino.example/book?branch=all");
        });
        s.on("app-feedback", AccountEndpoints::feedback);
        s.on("services/api/post.php", AccountEndpoints::content);
    }

    // region data

    /** The ID (CPR) number of each line's owner, registered or not. */
    public static Map<String, String> idNumbers(Store store) {
        return store.table("id-numbers");
    }

    /** The one-time codes sent by SMS, by MSISDN: what the owner's phone received last. */
    public static Map<String, String> smsCodes(Store store) {
        return store.table("sms-codes");
    }

    /** stc lines that have no app account yet, with their owner's name. */
    public static Map<String, String> unregisteredLines(Store store) {
        return store.table("unregistered-lines");
    }

    private static void seed(Store store) {
        idNumbers(store).put("33000001", "880101001");
        idNumbers(store).put("33000002", "870202002");
        idNumbers(store).put("33000003", "900303003");
        unregisteredLines(store).put("33000003", "Huda Saleh");
        // an account of its own for the password reset, so that the other seeded accounts keep theirs
        Account account = new Account("33000004", "Forgot#4444", "Maryam Ali");
        account.addLine(new Account.Line("33000004", "prepaid", "voice", "Prepaid Flex 5"));
        store.accounts().put(account.msisdn, account);
        idNumbers(store).put("33000004", "880404004");
    }

    // endregion

    /** Pre-registration reads the number that the mobile network puts on the connection; none reaches this server. */
    private static Object preRegistration(Request r) throws JSONException {
        return new JSONObject().put("success", 1).put("type", 0);
    }

    /**
     * reason=register: the number must be an stc line; a line that has an account answers already_registered, any other
     * is sent a code. reason=forgot: the number must have an account; with cpr, the ID number must be the owner's, and a
     * code is sent. A request with channel only sends a new code.
     */
    private static Object validateMsisdn(Request r) throws JSONException {
        String reason = r.param("reason");
        String msisdn = r.param("msisdn");
        if (msisdn == null || msisdn.isEmpty())
            return SignInEndpoints.error("Invalid number", "Please enter your mobile number.");
        String local = Store.localMsisdn(msisdn);
        Account account = r.store.account(local);
        boolean stcLine = account != null || unregisteredLines(r.store).containsKey(local);
        if (!stcLine)
            return SignInEndpoints.error("Invalid number", "This number is not an stc line.");

        JSONObject answer = new JSONObject().put("success", 1).put("msisdn", local).put("has_admin", 0)
                .put("type", 1).put("availableChannels", new JSONObject().put("sms", local));
        if ("register".equals(reason)) {
            answer.put("already_registered", account != null ? 1 : 0);
            if (account == null) sendCode(r.store, local);
            return answer;
        }
        if (account == null)
            return SignInEndpoints.error("No account", "There is no account for this number. Please create one.");
        if (r.param("channel") != null) {
            sendCode(r.store, local);
            return answer;
        }
        String cpr = r.param("cpr");
        if (cpr != null) {
            if (!cpr.equals(idNumbers(r.store).get(local)))
                return SignInEndpoints.error("Verification failed", "The ID number does not match the owner of this line.");
            sendCode(r.store, local);
        }
        return answer;
    }

    private static void sendCode(Store store, String msisdn) {
        smsCodes(store).put(msisdn, String.format(Locale.US, "%04d", random.nextInt(10000)));
        store.<Boolean>table("verified-codes").remove(msisdn);
    }

    private static Object validateOtp(Request r) throws JSONException {
        String msisdn = r.param("msisdn");
        String pin = r.param("pin");
        String local = msisdn == null ? "" : Store.localMsisdn(msisdn);
        String sent = smsCodes(r.store).get(local);
        if (sent == null || !sent.equals(pin))
            return SignInEndpoints.error("Invalid code", "The verification code you entered is not correct.");
        r.store.<Boolean>table("verified-codes").put(local, true);
        return new JSONObject().put("success", 1);
    }

    /**
     * The new password of a number whose code was verified: an existing account gets it (and its sessions end), a line
     * without an account becomes an account with it.
     */
    private static Object setPassword(Request r) throws JSONException {
        String msisdn = r.param("msisdn");
        String password = r.param("password");
        String pin = r.param("pin");
        String local = msisdn == null ? "" : Store.localMsisdn(msisdn);
        String sent = smsCodes(r.store).get(local);
        if (sent == null || !sent.equals(pin) || !r.store.<Boolean>table("verified-codes").containsKey(local))
            return SignInEndpoints.error("Verification failed", "Please verify your number again.");
        if (password == null || password.length() < 8)
            return SignInEndpoints.error("Weak password", "The password must have at least 8 characters.");
        Account account = r.store.account(local);
        if (account == null) {
            String name = unregisteredLines(r.store).remove(local);
            if (name == null)
                return SignInEndpoints.error("Invalid number", "This number is not an stc line.");
            account = new Account(local, password, name);
            account.addLine(new Account.Line(local, "prepaid", "voice", "Prepaid Flex 5"));
            String email = r.param("altemail");
            if (email != null && !email.isEmpty()) account.email = email;
            r.store.accounts().put(local, account);
        } else {
            account.password = password;
            SignInEndpoints.expireSessions(r.store, local);
        }
        smsCodes(r.store).remove(local);
        r.store.<Boolean>table("verified-codes").remove(local);
        return new JSONObject().put("success", 1);
    }

    private static Object registrationHelp() throws JSONException {
        return new JSONObject().put("success", 1)
                .put("voice", new JSONObject()
                        .put("1", qa("Which number do I use?", "The mobile number of your stc line."))
                        .put("2", qa("I did not get the code", "Check that the SIM card is in this phone, then ask for a new code.")))
                .put("broadband", new JSONObject()
                        .put("1", qa("Which number do I use?", "The number printed on your router's label.")));
    }

    private static JSONObject qa(String question, String answer) throws JSONException {
        return new JSONObject().put("question", question).put("answer", answer);
    }

    // region trusted devices

    /** The signed-in account's session, which must come from a trusted device (x-stc-trust-* headers). */
    private static SignInEndpoints.Session trustedSession(Request r) {
        SignInEndpoints.Session session = SignInEndpoints.session(r);
        SignInEndpoints.TrustedDevice device = SignInEndpoints.trustedDevice(r);
        if (device == null || !device.msisdn.equals(session.msisdn))
            throw SignInEndpoints.failure("{\"success\":0,\"trusterror\":1}");
        return session;
    }

    private static Object trustedDevices(Request r) throws JSONException {
        SignInEndpoints.Session session = trustedSession(r);
        JSONArray devices = new JSONArray();
        for (SignInEndpoints.TrustedDevice device : SignInEndpoints.trustedDevices(r.store).values()) {
            if (!device.msisdn.equals(session.msisdn)) continue;
            devices.put(new JSONObject()
                    .put("id", device.id)
                    .put("devicename", device.name == null ? "Device" : device.name)
                    .put("devicemodel", device.model == null ? "" : device.model)
                    .put("device_os", device.os == null ? "android" : device.os)
                    .put("device_type", 1)
                    .put("msisdns", device.msisdn)
                    .put("recent_activity", deviceActivity(r, device)));
        }
        return new JSONObject().put("success", 1).put("devices", devices);
    }

    /** The device's recent activity: the account's trusted sign-ins from it. */
    private static JSONArray deviceActivity(Request r, SignInEndpoints.TrustedDevice device) throws JSONException {
        JSONArray list = new JSONArray();
        long id = 1;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        for (SignInEndpoints.Session session : SignInEndpoints.sessions(r.store).values())
            if (session.trusted && session.msisdn.equals(device.msisdn) && device.deviceId.equals(session.deviceId))
                list.put(new JSONObject().put("id", id++).put("msisdn", "973" + session.msisdn).put("timestamp", now)
                        .put("country", "Bahrain").put("city", "Manama").put("source", "app").put("operation", "Sign in"));
        return list;
    }

    /** A code that another device of the account scans to become trusted (see the trustotp flow of the sign-in area). */
    private static Object generateQrOtp(Request r) throws JSONException {
        SignInEndpoints.Session session = trustedSession(r);
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        r.store.<String>table("trust-otps").put(session.msisdn, code);
        return new JSONObject().put("success", 1).put("otp", code).put("ttl", 300);
    }

    private static Object removeTrustedDevice(Request r) throws JSONException {
        SignInEndpoints.Session session = trustedSession(r);
        String id = r.param("id");
        SignInEndpoints.TrustedDevice device = id == null ? null : SignInEndpoints.trustedDevices(r.store).get(id);
        if (device == null || !device.msisdn.equals(session.msisdn))
            return SignInEndpoints.error("Not found", "This device is not trusted for your account.");
        SignInEndpoints.trustedDevices(r.store).remove(id);
        return new JSONObject().put("success", 1);
    }

    /** Sign-ins of the account from devices it does not trust, as the login endpoint records them. */
    private static Object untrustedActivity(Request r) throws JSONException {
        SignInEndpoints.Session session = trustedSession(r);
        JSONArray list = new JSONArray();
        long id = 1;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        for (SignInEndpoints.Session other : SignInEndpoints.sessions(r.store).values()) {
            if (!other.msisdn.equals(session.msisdn) || other.trusted) continue;
            list.put(new JSONObject().put("id", id++).put("msisdn", "973" + other.msisdn).put("timestamp", now)
                    .put("country", "Bahrain").put("city", "Manama").put("source", "app"));
        }
        return new JSONObject().put("success", 1).put("untrusted_activity", list);
    }

    // endregion

    // region invites, feedback

    private static Object invites(Request r, boolean withOffer) throws JSONException {
        Account account = SignInEndpoints.account(r);
        JSONArray list = new JSONArray();
        Map<String, JSONObject> sent = r.store.table("invites-" + account.msisdn);
        for (JSONObject invite : sent.values()) list.put(invite);
        JSONObject offer = new JSONObject()
                .put("recipient", new JSONObject().put("long_offer_title", "1 GB free for your first month").put("short_offer_title", "1 GB free"))
                .put("sender", new JSONObject().put("long_offer_title", "1 GB free for each friend who joins").put("short_offer_title", "1 GB a friend"));
        return new JSONObject().put("success", 1).put("invites", list)
                .put("account_type", account.primaryLine().serviceType)
                .put("offer", new JSONObject().put("postpaid", offer).put("prepaid", offer));
    }

    /** invites is Base64 of a JSON array of {firstname, lastname, msisdn[, email]}; each number is invited once. */
    private static Object sendInvites(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        String encoded = r.param("invites");
        if (encoded == null)
            return SignInEndpoints.error("Invite friends", "Choose at least one friend.");
        JSONArray invitees = new JSONArray(new String(Base64.getMimeDecoder().decode(encoded.replace(' ', '+')), StandardCharsets.UTF_8));
        Map<String, JSONObject> sent = r.store.table("invites-" + account.msisdn);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        for (int i = 0; i < invitees.length(); i++) {
            String number = invitees.getJSONObject(i).getString("msisdn").replaceAll("[^0-9]", "");
            if (number.isEmpty() || sent.containsKey(number)) continue;
            boolean alreadyCustomer = r.store.accountOfLine(number) != null;
            // status: 0 pending, 3 refused (the friend is already a customer)
            sent.put(number, new JSONObject().put("recipient", number).put("status", alreadyCustomer ? 3 : 0)
                    .put("created_at", now).put("updated_at", now));
        }
        return invites(r, false);
    }

    private static Object feedback(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        String rating = r.param("feedback");
        if (rating == null || !rating.matches("[1-5]"))
            return SignInEndpoints.error("Feedback", "Please rate the app from 1 to 5.");
        r.store.<JSONObject>table("feedback").put(account.msisdn + "-" + System.nanoTime(),
                new JSONObject().put("rating", Integer.parseInt(rating)).put("desc", r.param("desc")));
        return new JSONObject().put("success", 1);
    }

    // endregion

    // region content (post.php?action=...)

    private static Object content(Request r) throws JSONException {
        String action = r.param("action");
        boolean arabic = "ar".equals(r.param("lang"));
        if ("get_slider".equals(action)) {
            return new JSONArray()
                    .put(new JSONObject().put("field_target_platform_value", "all").put("title", arabic ? "عروض" : "Offers")
                            .put("field_header_text_value", "").put("filepath", "banners/offers.png").put("field_link_url", "offers"))
                    .put(new JSONObject().put("field_target_platform_value", "ios").put("title", "App Store")
                            .put("filepath", "banners/ios.png").put("field_link_url", "appstore"));
        }
        if ("get_emails".equals(action))
            return new JSONObject().put("contact_us", "care@operator.example");
        if ("send_mail".equals(action)) {
            String to = r.param("to");
            String body = r.param("body");
            if (to == null || body == null || body.isEmpty()) return "failed";
            r.store.<JSONObject>table("sent-mails").put(String.valueOf(System.nanoTime()),
                    new JSONObject().put("to", to).put("subject", r.param("subject")).put("body", body));
            return "sent";
        }
        if ("get_notification_preferences".equals(action)) {
            String lang = arabic ? "ar" : "en";
            return new JSONArray()
                    .put(preference("Promotional messages", "News from stc", "promotional", true, lang))
                    .put(preference("Offers", "Offers and promotions picked for you", "offers", false, lang))
                    .put(preference("Service messages", "About your lines", "service", true, lang))
                    .put(preference("Billing", "Bill reminders and payment confirmations", "billing", false, lang))
                    .put(preference("Add-ons", "Add-on usage and renewals", "addons", false, lang));
        }
        if ("get_faq".equals(action)) {
            String question = r.param("question");
            JSONArray faqs = new JSONArray()
                    .put(new JSONObject().put("node_title", "How do I recharge?").put("node_revisions_body", "<p>Open Recharge and choose an amount.</p>"))
                    .put(new JSONObject().put("node_title", "How do I pay my bill?").put("node_revisions_body", "<p>Open Pay bill and choose a card.</p>"));
            if (question == null || question.isEmpty()) return faqs;
            JSONArray found = new JSONArray();
            for (int i = 0; i < faqs.length(); i++)
                if (faqs.getJSONObject(i).getString("node_title").toLowerCase(Locale.US).contains(question.toLowerCase(Locale.US)))
                    found.put(faqs.getJSONObject(i));
            return found;
        }
        throw new Request.HttpStatus(404, "{\"success\":0}");
    }

    private static JSONObject preference(String title, String details, String category, boolean parent, String lang) throws JSONException {
        return new JSONObject().put("title", title).put("details", details).put("category", category)
                .put("isParent", parent).put("lang", lang).put("image", "");
    }

    // endregion
}
