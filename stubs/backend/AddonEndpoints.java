// Part of the backend stand-in (see BackendServer): add-ons with their activation state per line, merchants and their
// vouchers (redeemed per customer), the guest rewards trial, engagement pop-ups and spins, TV streaming, app feedback and
// switch-to-us requests.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AddonEndpoints {

    /** An add-on of the catalogue. */
    public static class Addon {
        public final String partCode;
        public final String name;
        public final String category;
        public final BigDecimal price;
        public final String validity;
        public final boolean recurring;
        public final double dataGb;
        public boolean deactivatable = true;

        public Addon(String partCode, String name, String category, String price, String validity, boolean recurring,
                     double dataGb) {
            this.partCode = partCode;
            this.name = name;
            this.category = category;
            this.price = new BigDecimal(price);
            this.validity = validity;
            this.recurring = recurring;
            this.dataGb = dataGb;
        }
    }

    /** The add-ons of one line: active ones by part code (with their activation date) and a suspended recurring one. */
    public static class LineAddons {
        public final Map<String, String> active = new LinkedHashMap<>();
        public String suspended;
    }

    /** A voucher (ticket) of a merchant. */
    public static class Voucher {
        public final String typeId;
        public final String rowId;
        public final String head;
        public final String savings;
        public String validTo = "2099-12-31";
        /** An exclusive reward: locked until the customer's exclusive rewards are unlocked (see rewardsUnlocked). */
        public boolean exclusive;
        public final List<String[]> claimOptions = new ArrayList<>();   // {action, english text}

        public Voucher(String typeId, String rowId, String head, String savings) {
            this.typeId = typeId;
            this.rowId = rowId;
            this.head = head;
            this.savings = savings;
        }
    }

    public static class Merchant {
        public final String id;
        public final String name;
        public final String category;
        /** The PIN the merchant's cashier types to redeem; "-99" and below mark digital merchants (a code is issued). */
        public final String pin;
        public final List<Voucher> vouchers = new CopyOnWriteArrayList<>();
        public double latitude, longitude;  // the branch

        public Merchant(String id, String name, String category, String pin) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.pin = pin;
        }
    }

    /** A spin-to-win wheel offered to one line on one screen. */
    public static class Spin {
        public final String id;
        public final String msisdn;
        public final String screen;
        public final String winType;      // bau, rewards or telco
        public final String prize;        // the wedge the wheel stops on
        public String offerPartCode;      // telco prize: the add-on given
        public String merchantId;         // rewards prize: the merchant whose vouchers are won
        public boolean played;

        public Spin(String id, String msisdn, String screen, String winType, String prize) {
            this.id = id;
            this.msisdn = msisdn;
            this.screen = screen;
            this.winType = winType;
            this.prize = prize;
        }
    }

    /** An engagement pop-up offered to one line on one screen, with one action (an add-on, or a link of the app). */
    public static class Popup {
        public final String id;
        public final String msisdn;
        public final String screen;
        public final String title;
        public final String actionTitle;
        public String trigger = "page load";
        public String offerPartCode;      // the add-on the action activates
        public String appLink;            // else the app's screen the action opens
        public boolean always;            // shown on each visit, else until it is answered
        public boolean answered;

        public Popup(String id, String msisdn, String screen, String title, String actionTitle) {
            this.id = id;
            this.msisdn = msisdn;
            this.screen = screen;
            this.title = title;
            this.actionTitle = actionTitle;
        }
    }

    /** The TV streaming subscription of one line: 0 eligible, 1 active, 2 not eligible, 3 in progress. */
    public static class Streaming {
        public int status;
        public String email;
        public String mobile;
        public String otp;
    }

    /** How many wrong merchant PINs a voucher takes before it is locked for the customer. */
    static final int PIN_ATTEMPTS = 3;
    /** The key that signs switch requests (the app's STS secret). */
    static final String STS_KEY = "STS_HMAC_SECRET_PLACEHOLDER";

    private static final SecureRandom random = new SecureRandom();

    public static void register(BackendServer s) {
        seed(s.store);
        s.on("addons/addons-category", AddonEndpoints::addonsCategory);
        s.on("addons/manage-addons", AddonEndpoints::manageAddon);
        s.on("addons/deactivate-recurring-addon", AddonEndpoints::deactivateRecurring);
        s.on("deals", AddonEndpoints::deals);
        s.on("deals/redeem", r -> redeem(r, false));
        s.on("deals/redeem-digital", r -> redeem(r, true));
        s.on("deals/send-otp", AddonEndpoints::guestSendOtp);
        s.on("deals/validate-otp", AddonEndpoints::guestValidateOtp);
        s.on("summary/nudge-multi", r -> new JSONObject().put("success", 1).put("nudges", PlanEndpoints.nudges(r.store, ownLine(r)))
                .put("digital_engagement", engagement(r.store, ownLine(r).msisdn)));
        s.on("summary/notify-spin", AddonEndpoints::notifySpin);
        s.on("summary/campaign-update", AddonEndpoints::campaignUpdate);
        s.on("shahid/status", AddonEndpoints::streamingStatus);
        s.on("shahid/send-otp", AddonEndpoints::streamingSendOtp);
        s.on("shahid/activate", AddonEndpoints::streamingActivate);
        s.on("shahid/upgrade", AddonEndpoints::streamingUpgrade);
        s.on("app-feedback/init", AddonEndpoints::feedbackInit);
        s.on("app-feedback/submit-app-rating", AddonEndpoints::feedbackSubmit);
        s.on("switch-stc/submit-lead", AddonEndpoints::switchRequest);
    }

    // region tables

    public static Map<String, Addon> addons(Store store) {
        return store.table("addons");
    }

    /** Add-ons of each line, by MSISDN without country code. */
    public static LineAddons lineAddons(Store store, String msisdn) {
        Map<String, LineAddons> table = store.table("line-addons");
        return table.computeIfAbsent(Store.localMsisdn(msisdn), k -> new LineAddons());
    }

    public static Map<String, Merchant> merchants(Store store) {
        return store.table("merchants");
    }

    /** Redemption dates by "msisdn|typeId|rowId". */
    public static Map<String, String> redemptions(Store store) {
        return store.table("redemptions");
    }

    public static Map<String, Spin> spins(Store store) {
        return store.table("spins");
    }

    /** The customers whose exclusive rewards are unlocked (none is seeded; see unlocked). */
    public static Map<String, Boolean> rewardsUnlocked(Store store) {
        return store.table("rewards-unlocked");
    }

    /**
     * Whether the customer's exclusive rewards are unlocked. A paid recharge of a prepaid line by at least the smallest
     * of the recharge amounts offered to unlock them unlocks its account's rewards: each paid recharge order of the
     * payments area is read once, and its unlock recorded in rewardsUnlocked.
     */
    public static boolean unlocked(Store store, String customer) throws JSONException {
        Map<String, Boolean> read = store.table("rewards-recharges-read");
        JSONArray amounts = PaymentEndpoints.rechargeAmounts();
        BigDecimal least = null;
        for (int i = 0; i < amounts.length(); i++) {
            BigDecimal amount = BigDecimal.valueOf(amounts.getJSONObject(i).getDouble("field_price"));
            if (least == null || amount.compareTo(least) < 0) least = amount;
        }
        for (PaymentEndpoints.Order order : PaymentEndpoints.orders(store).values()) {
            if (!"recharge".equals(order.kind) || !"paid".equals(order.status) || read.putIfAbsent(order.id, true) != null) continue;
            for (Map.Entry<String, BigDecimal> part : order.amounts.entrySet()) {
                Account account = store.accountOfLine(part.getKey());
                if (account != null && account.line(part.getKey()).isPrepaid() && part.getValue().compareTo(least) >= 0)
                    rewardsUnlocked(store).put(account.msisdn, true);
            }
        }
        return rewardsUnlocked(store).containsKey(customer);
    }

    public static Map<String, Popup> popups(Store store) {
        return store.table("popups");
    }

    /** The one-time codes sent to guests, by MSISDN. */
    public static Map<String, String> guestOtps(Store store) {
        return store.table("rewards-guest-otps");
    }

    public static Streaming streaming(Store store, String msisdn) {
        Map<String, Streaming> table = store.table("streaming");
        return table.computeIfAbsent(Store.localMsisdn(msisdn), k -> new Streaming());
    }

    /** Submitted app ratings and switch requests, in order. */
    public static List<JSONObject> submissions(Store store, String kind) {
        Map<String, List<JSONObject>> table = store.table("submissions");
        return table.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    private static void seed(Store store) {
        Map<String, Addon> addons = addons(store);
        addons.put("ADD-DATA-5", new Addon("ADD-DATA-5", "Data 5 GB", "data", "2.000", "7 days", false, 5));
        addons.put("ADD-DATA-20", new Addon("ADD-DATA-20", "Data 20 GB Monthly", "data", "5.000", "30 days", true, 20));
        addons.put("ADD-ROAM-GCC", new Addon("ADD-ROAM-GCC", "GCC Roaming 2 GB", "roaming", "3.500", "7 days", false, 2));
        addons.put("ADD-INTL-60", new Addon("ADD-INTL-60", "International 60 min", "international", "1.500", "30 days",
                true, 0));

        Merchant cafe = new Merchant("M100", "Corner Cafe", "food", "1234");
        cafe.latitude = 26.2285; cafe.longitude = 50.5860;
        cafe.vouchers.add(new Voucher("T1", "R1", "Free coffee with any cake", "1.200"));
        cafe.vouchers.add(new Voucher("T2", "R2", "20% off breakfast", "2.000"));
        merchants(store).put(cafe.id, cafe);
        Merchant cinema = new Merchant("M200", "City Cinema", "entertainment", "-99");
        cinema.latitude = 26.1300; cinema.longitude = 50.5550;
        cinema.vouchers.add(new Voucher("T3", "R3", "One free ticket", "4.000"));
        Voucher claim = new Voucher("T4", "R4", "Pick your treat", "3.000");
        claim.claimOptions.add(new String[]{"popcorn", "Large popcorn"});
        claim.claimOptions.add(new String[]{"drink", "Two soft drinks"});
        cinema.vouchers.add(claim);
        merchants(store).put(cinema.id, cinema);
        Merchant spa = new Merchant("M300", "Palm Spa", "wellness", "4321");
        Voucher massage = new Voucher("T5", "R5", "Free 30-minute massage", "15.000");
        massage.exclusive = true;
        spa.vouchers.add(massage);
        merchants(store).put(spa.id, spa);

    }

    // endregion
    // region add-ons

    /** The line the request names, which must be one of the signed-in account's lines. */
    private static Account.Line ownLine(Request r) {
        Account account = SignInEndpoints.account(r);
        String msisdn = r.param("msisdn");
        Account.Line line = msisdn == null || msisdn.isEmpty() ? account.primaryLine() : account.line(msisdn);
        if (line == null) throw SignInEndpoints.failure(SignInEndpoints.error("Line not found",
                "This number is not one of your lines."));
        return line;
    }

    private static JSONObject addonJson(Addon addon, boolean active, String activationDate) throws JSONException {
        JSONObject o = new JSONObject()
                .put("part_code", addon.partCode)
                .put("display_name", addon.name)
                .put("description", addon.name + ", valid " + addon.validity)
                .put("category", addon.category)
                .put("validity", addon.validity)
                .put("price", addon.price.doubleValue())
                .put("recurrence", addon.recurring ? "recurring" : "onetime")
                .put("active", active)
                .put("deactivatable", addon.deactivatable);
        if (addon.dataGb > 0) o.put("data", addon.dataGb).put("total_data", addon.dataGb);
        if (active) o.put("activation_date", activationDate).put("renewable", addon.recurring)
                .put("expiry_date", expiry(addon, activationDate).format(EkycEndpoints.DATE)).put("remaining_days", remainingDays(addon, activationDate));
        return o;
    }

    /** When an add-on bought or renewed on the activation date (dd/MM/yyyy) runs out: that date plus its validity's days. */
    static LocalDate expiry(Addon addon, String activationDate) {
        return LocalDate.parse(activationDate, EkycEndpoints.DATE).plusDays(Integer.parseInt(addon.validity.split(" ")[0]));
    }

    /** The days from today until the add-on runs out, none once it has. */
    static String remainingDays(Addon addon, String activationDate) {
        return String.valueOf(Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), expiry(addon, activationDate))));
    }

    /**
     * The home's package card's add-on of a prepaid line: its suspended recurring add-on, else its first active
     * recurring one; null when it has none.
     */
    static JSONObject recurringAddon(Store store, Account.Line line) throws JSONException {
        LineAddons state = lineAddons(store, line.msisdn);
        String partCode = state.suspended;
        for (String active : state.active.keySet())
            if (partCode == null && addons(store).get(active).recurring) partCode = active;
        if (partCode == null) return null;
        Addon addon = addons(store).get(partCode);
        String activationDate = state.active.get(partCode);
        return new JSONObject().put("title", addon.name).put("status", partCode.equals(state.suspended) ? "suspended" : "active")
                .put("expiry_date", expiry(addon, activationDate).format(EkycEndpoints.DATE)).put("remaining_days", remainingDays(addon, activationDate));
    }

    static JSONObject addonsCategory(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        LineAddons state = lineAddons(r.store, line.msisdn);
        JSONArray categories = new JSONArray();
        JSONObject available = new JSONObject();
        JSONArray active = new JSONArray();
        for (Addon addon : addons(r.store).values()) {
            if (!available.has(addon.category)) {
                available.put(addon.category, new JSONArray());
                categories.put(new JSONObject().put("label", addon.category.substring(0, 1).toUpperCase(Locale.ROOT)
                        + addon.category.substring(1)).put("category", addon.category));
            }
            boolean isActive = state.active.containsKey(addon.partCode);
            String status = addon.partCode.equals(state.suspended) ? "suspended" : "active";
            available.getJSONArray(addon.category).put(addonJson(addon, isActive, state.active.get(addon.partCode)).put("status", status));
            if (isActive) active.put(addonJson(addon, true, state.active.get(addon.partCode)).put("status", status));
        }
        return new JSONObject().put("success", 1).put("msisdn", line.msisdn)
                .put("has_suspended_recurring_addon", state.suspended != null)
                .put("categories", categories).put("available_addons", available).put("active_addons", active);
    }

    private static Object manageAddon(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        Addon addon = addons(r.store).get(String.valueOf(r.param("part_code")));
        if (addon == null) return SignInEndpoints.error("Add-on not found", "This add-on is no longer offered.");
        LineAddons state = lineAddons(r.store, line.msisdn);
        synchronized (state) {
            if ("Activate".equalsIgnoreCase(r.param("action"))) {
                // A suspended recurring add-on (its renewal was not paid) is renewed by activating it again.
                if (state.active.containsKey(addon.partCode) && !addon.partCode.equals(state.suspended))
                    return SignInEndpoints.error("Already active", addon.name + " is already active on this line.");
                if (line.isPrepaid()) {
                    if (line.balance.compareTo(addon.price) < 0)
                        return SignInEndpoints.error("Not enough balance",
                                "Recharge at least " + addon.price.subtract(line.balance).toPlainString() + " BHD to activate " + addon.name + ".");
                    line.balance = line.balance.subtract(addon.price);
                } else {
                    line.amountDue = line.amountDue.add(addon.price);
                }
                state.active.put(addon.partCode, today("dd/MM/yyyy"));
                if (addon.partCode.equals(state.suspended)) state.suspended = null;
            } else if ("Deactivate".equalsIgnoreCase(r.param("action"))) {
                if (!state.active.containsKey(addon.partCode))
                    return SignInEndpoints.error("Not active", addon.name + " is not active on this line.");
                if (!addon.deactivatable)
                    return SignInEndpoints.error("Cannot deactivate", addon.name + " ends by itself at the end of its validity.");
                state.active.remove(addon.partCode);
            } else {
                return SignInEndpoints.error("Unknown action", String.valueOf(r.param("action")));
            }
        }
        return new JSONObject().put("success", 1);
    }

    private static Object deactivateRecurring(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        LineAddons state = lineAddons(r.store, line.msisdn);
        synchronized (state) {
            if (state.suspended == null)
                return SignInEndpoints.error("No suspended add-on", "This line has no suspended recurring add-on.");
            state.active.remove(state.suspended);
            state.suspended = null;
        }
        return new JSONObject().put("success", 1);
    }

    // endregion
    // region merchants, vouchers and the guest trial

    /** The customer a rewards request is for: the signed-in account's number, else the guest's msisdn parameter. */
    private static String customer(Request r) {
        if (r.header("x-stc-auth-signature") != null) return SignInEndpoints.session(r).msisdn;
        String msisdn = r.param("msisdn");
        // A guest without a trial number browses the merchants; a tap starts the trial.
        if ((msisdn == null || msisdn.isEmpty()) && "deals".equals(r.path)) return "";
        if (msisdn == null || msisdn.isEmpty() || !guestOtps(r.store).containsKey("verified:" + Store.localMsisdn(msisdn)))
            throw SignInEndpoints.failure(SignInEndpoints.error("Sign in", "Sign in or start your free trial to see rewards."));
        return Store.localMsisdn(msisdn);
    }

    private static JSONObject merchantJson(Store store, Merchant merchant, String customer, boolean onlyClaimVouchers)
            throws JSONException {
        JSONArray tickets = new JSONArray();
        int redeemed = 0;
        for (Voucher v : merchant.vouchers) {
            String date = redemptions(store).get(customer + "|" + v.typeId + "|" + v.rowId);
            if (date != null) redeemed++;
            if (onlyClaimVouchers && v.claimOptions.isEmpty()) continue;
            JSONObject t = new JSONObject().put("TICKET_TYPE_ID", v.typeId).put("TICKET_ROW_ID", v.rowId)
                    .put("TICKET_HEAD", v.head).put("TICKET_TAIL", merchant.name).put("TICKET_SAVINGS", v.savings)
                    .put("TICKET_VALID_FROM", "2024-01-01").put("TICKET_VALID_TILL", v.validTo)
                    .put("TICKET_ACTIVE_FLAG", date == null ? "1" : "2").put("TICKET_REDEEMED_DATE", date == null ? "" : date)
                    .put("TICKET_TEXT1", v.head).put("TICKET_TEXT2", "One use per customer.");
            if (v.exclusive) t.put("TICKET_TOOL_TIP", unlocked(store, customer) ? "unlocked" : "locked");
            if (!v.claimOptions.isEmpty()) {
                JSONArray options = new JSONArray();
                for (String[] option : v.claimOptions)
                    options.put(new JSONObject().put("action", option[0]).put("text", new JSONObject().put("en", option[1]).put("ar", option[1])));
                t.put("vouchers_claim_elements", options);
            }
            tickets.put(t);
        }
        return new JSONObject().put("MERC_ID", merchant.id).put("MERC_NAME", merchant.name)
                .put("MERC_CATEGORY", merchant.category).put("MERC_LOCATION", merchant.latitude + "," + merchant.longitude).put("MERC_PIN", Integer.parseInt(merchant.pin) < 0 ? merchant.pin : "")
                .put("MERC_TEXT1", "Offers at " + merchant.name).put("MERC_TEXT2", "Show the voucher before paying.")
                .put("total_redeemed_tickets", redeemed).put("tickets", tickets);
    }

    private static Object deals(Request r) throws JSONException {
        String customer = customer(r);
        boolean wins = "1".equals(r.param("wins"));
        boolean claimVouchers = "1".equals(r.param("vouchers"));
        JSONArray categories = new JSONArray();
        JSONArray deals = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (Merchant merchant : merchants(r.store).values()) {
            boolean hasClaim = false;
            for (Voucher v : merchant.vouchers) hasClaim |= !v.claimOptions.isEmpty();
            if (claimVouchers && !hasClaim) continue;
            if (wins && !wonMerchants(r.store, customer).contains(merchant.id)) continue;
            if (!seen.contains(merchant.category)) {
                seen.add(merchant.category);
                categories.put(new JSONObject().put("category_id", merchant.category).put("category_name",
                        merchant.category).put("field_position", seen.size()));
            }
            deals.put(merchantJson(r.store, merchant, customer, claimVouchers));
        }
        Account account = r.store.account(customer);
        Account.Line line = account != null ? account.primaryLine() : null;
        JSONObject answer = new JSONObject().put("success", 1)
                .put("service_package", line != null && "broadband".equals(line.type) ? "broadband" : "voice")
                .put("service_type", line != null ? line.serviceType : "prepaid")
                .put("expiry_days", "30").put("rewards_active", unlocked(r.store, customer))
                .put("trial_period_expired", account == null && guestOtps(r.store).containsKey("expired:" + customer))
                .put("categories", categories).put("merchants_deals", deals);
        if (line != null && line.isPrepaid()) answer.put("recommended_recharge_amounts", PaymentEndpoints.rechargeAmounts());
        if (r.param("lat") != null && r.param("lon") != null)
            answer.put("nearby_merchants", nearby(r, customer, Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lon"))));
        if (wins) answer.put("wins_title", "My wins").put("wins_end_date", // the wins are redeemed within 30 days, as the deals' expiry_days
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
        return answer;
    }

    /** The merchants whose branch lies within 5 km of the customer, nearest first. */
    private static JSONArray nearby(Request r, String customer, double lat, double lon) throws JSONException {
        List<Merchant> near = new ArrayList<>();
        for (Merchant merchant : merchants(r.store).values())
            if (distanceKm(lat, lon, merchant) <= 5) near.add(merchant);
        near.sort((a, b) -> Double.compare(distanceKm(lat, lon, a), distanceKm(lat, lon, b)));
        JSONArray answer = new JSONArray();
        for (Merchant merchant : near) answer.put(merchantJson(r.store, merchant, customer, false));
        return answer;
    }

    private static double distanceKm(double lat, double lon, Merchant merchant) {
        double dLat = Math.toRadians(merchant.latitude - lat), dLon = Math.toRadians(merchant.longitude - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(merchant.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static List<String> wonMerchants(Store store, String customer) {
        List<String> won = new ArrayList<>();
        synchronized (spins(store)) {
            for (Spin spin : spins(store).values())
                if (spin.played && spin.msisdn.equals(customer) && spin.merchantId != null) won.add(spin.merchantId);
        }
        return won;
    }

    private static Object redeem(Request r, boolean digital) throws JSONException {
        String customer = customer(r);
        Merchant merchant = merchants(r.store).get(String.valueOf(r.param("MERC_ID")));
        Voucher voucher = null;
        if (merchant != null)
            for (Voucher v : merchant.vouchers)
                if (v.typeId.equals(r.param("TICKET_TYPE_ID")) && v.rowId.equals(r.param("TICKET_ROW_ID"))) voucher = v;
        if (voucher == null) return SignInEndpoints.error("Voucher not found", "This voucher is no longer offered.");
        String key = customer + "|" + voucher.typeId + "|" + voucher.rowId;
        Map<String, Integer> wrongPins = r.store.table("voucher-wrong-pins");
        synchronized (merchant) {
            if (redemptions(r.store).containsKey(key))
                return SignInEndpoints.error("Already redeemed", "You redeemed this voucher on " + redemptions(r.store).get(key) + ".");
            if (voucher.exclusive && !unlocked(r.store, customer))
                return SignInEndpoints.error("Locked reward", "Upgrade your plan to unlock this reward.");
            if (!voucher.claimOptions.isEmpty()) {
                boolean known = false;
                for (String[] option : voucher.claimOptions) known |= option[0].equals(r.param("SELECTED_VOUCHER"));
                if (!known) return SignInEndpoints.error("Choose a treat", "Pick one of the options to claim.");
            }
            if (!digital) {
                int wrong = wrongPins.getOrDefault(key, 0);
                if (wrong >= PIN_ATTEMPTS) return new JSONObject().put("success", 0).put("attempts", 0);
                if (!merchant.pin.equals(r.param("MERC_PIN"))) {
                    wrongPins.put(key, wrong + 1);
                    return new JSONObject().put("success", 0).put("attempts", PIN_ATTEMPTS - wrong - 1);
                }
            }
            String date = today("yyyy-MM-dd");
            redemptions(r.store).put(key, date);
            JSONObject answer = new JSONObject().put("success", 1).put("date", date);
            if (digital) answer.put("code", merchant.id + "-" + (100000 + random.nextInt(900000)));
            return answer;
        }
    }

    private static Object guestSendOtp(Request r) throws JSONException {
        String msisdn = r.param("msisdn");
        if (msisdn == null || !Store.localMsisdn(msisdn).matches("[36]\\d{7}"))
            return SignInEndpoints.error("Invalid number", "Enter a valid mobile number.");
        String local = Store.localMsisdn(msisdn);
        if (r.store.accountOfLine(local) != null) {
            // a customer's number: the refusal leads to the sign-in (its category and its button)
            JSONObject refusal = SignInEndpoints.error("You already have a plan", "Sign in with this number to see your rewards.");
            refusal.getJSONObject("errors").put("category", "login").put("buttons", "Log in");
            return refusal;
        }
        guestOtps(r.store).put(local, String.valueOf(1000 + random.nextInt(9000)));
        return new JSONObject().put("success", 1);
    }

    private static Object guestValidateOtp(Request r) throws JSONException {
        String local = Store.localMsisdn(String.valueOf(r.param("msisdn")));
        String sent = guestOtps(r.store).get(local);
        if (sent == null || !sent.equals(r.param("otp")))
            return new JSONObject().put("success", 0).put("errors", new JSONObject().put("otp", new JSONArray().put("Wrong code")));
        guestOtps(r.store).remove(local);
        guestOtps(r.store).put("verified:" + local, today("yyyy-MM-dd"));
        return new JSONObject().put("success", 1);
    }

    // endregion
    // region engagement

    /** The digital_engagement part of summary/nudge-multi for this line: its nudges, pop-ups and spins not used yet. */
    public static JSONObject engagement(Store store, String msisdn) throws JSONException {
        JSONArray wheels = new JSONArray();
        for (Spin spin : spins(store).values()) {
            if (spin.played || !spin.msisdn.equals(Store.localMsisdn(msisdn))) continue;
            JSONArray prizes = new JSONArray();
            prizes.put(new JSONObject().put("name", spin.prize).put("probability", 100));
            for (int i = 1; i < 8; i++) prizes.put(new JSONObject().put("name", "Try again " + i).put("probability", 0));
            // the result sheet of a telco or rewards prize names the add-on or merchant won and offers its next step
            Addon addon = spin.offerPartCode == null ? null : addons(store).get(spin.offerPartCode);
            Merchant merchant = spin.merchantId == null ? null : merchants(store).get(spin.merchantId);
            wheels.put(new JSONObject().put("id", spin.id).put("wheelid", "W" + spin.id).put("msisdn", spin.msisdn)
                    .put("screen", spin.screen).put("trigger", "page load").put("wheel_title", "Spin to win")
                    .put("wheel_cta", "Spin").put("win_title", "You won " + spin.prize).put("win_type", spin.winType)
                    .put("offer_partcode", spin.offerPartCode == null ? "" : spin.offerPartCode).put("prizes", prizes)
                    .put("offer_title", addon != null ? addon.name : spin.prize).put("offer_merc_name", merchant == null ? null : merchant.name)
                    .put("win_cta", "telco".equals(spin.winType) ? "Activate now" : "rewards".equals(spin.winType) ? "View my wins" : null));
        }
        JSONArray popups = new JSONArray();
        for (Popup popup : popups(store).values()) {
            if (popup.answered || !popup.msisdn.equals(Store.localMsisdn(msisdn))) continue;
            popups.put(new JSONObject().put("element_id", popup.id).put("msisdn", popup.msisdn).put("screen", popup.screen)
                    .put("trigger", popup.trigger).put("title", popup.title).put("first_action_title", popup.actionTitle)
                    .put("first_action_partcode", popup.offerPartCode == null ? "" : popup.offerPartCode)
                    .put("first_action_app_url", popup.appLink == null ? "" : popup.appLink)
                    .put("appearance", popup.always ? "always" : "once"));
        }
        // the receipts' nudges are the line's own plan offers: postpaid after a recharge, the upgrade after a bill payment
        JSONArray nudges = new JSONArray();
        Account account = store.accountOfLine(msisdn);
        JSONArray offers = account == null ? new JSONArray() : PlanEndpoints.nudges(store, account.line(msisdn));
        for (int i = 0; i < offers.length(); i++) {
            String type = offers.getJSONObject(i).getString("type");
            String screen = "PRE_TO_POST".equals(type) ? "recharge receipt" : "PLAN_UPGRADE".equals(type) ? "payment receipt" : null;
            if (screen != null) nudges.put(offers.getJSONObject(i).put("screen", screen));
        }
        return new JSONObject().put("nudges", nudges).put("popups", popups).put("wheels", wheels);
    }

    /** The spin of this account whose id (or wheel id) is given, or an error answer. */
    private static Spin ownSpin(Request r, Account account, String id) {
        for (Spin spin : spins(r.store).values())
            if ((spin.id.equals(id) || ("W" + spin.id).equals(id)) && account.line(spin.msisdn) != null) return spin;
        throw SignInEndpoints.failure(SignInEndpoints.error("Spin not found", "This spin is no longer available."));
    }

    /** The wheel was spun: the spin is used up, and a rewards prize (a merchant's vouchers) joins the customer's wins. */
    private static Object notifySpin(Request r) throws JSONException {
        Spin spin = ownSpin(r, SignInEndpoints.account(r), String.valueOf(r.param("id")));
        synchronized (spin) {
            if (spin.played) return SignInEndpoints.error("Already played", "You already used this spin.");
            spin.played = true;
        }
        return new JSONObject().put("success", 1);
    }

    private static Object campaignUpdate(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        if (!"SPIN_TO_WIN".equalsIgnoreCase(r.param("action"))) {
            submissions(r.store, "campaign-actions").add(new JSONObject().put("msisdn", account.msisdn)
                    .put("action", r.param("action")).put("screen", r.param("screen")).put("element_id", r.param("element_id")));
            return popupAnswer(r, account);
        }
        // A telco prize is claimed: its add-on becomes active on the spin's line, once.
        Spin spin = ownSpin(r, account, String.valueOf(r.param("element_id")));
        Addon addon = spin.offerPartCode == null ? null : addons(r.store).get(spin.offerPartCode);
        if (!spin.played || addon == null) return SignInEndpoints.error("Nothing to claim", "This spin has no prize to claim.");
        LineAddons state = lineAddons(r.store, spin.msisdn);
        synchronized (state) {
            if (state.active.containsKey(addon.partCode))
                return SignInEndpoints.error("Already active", addon.name + " is already active on this line.");
            state.active.put(addon.partCode, today("dd/MM/yyyy"));
        }
        return new JSONObject().put("success", 1).put("type", spin.winType)
                .put("message", new JSONObject().put("title", "Congratulations").put("body", addon.name + " is now active."));
    }

    /**
     * A pop-up's action was taken ("activate") or it was closed ("cancel"): a pop-up shown once is answered; its add-on
     * becomes active on the line (once), or the app is sent to the pop-up's screen.
     */
    private static Object popupAnswer(Request r, Account account) throws JSONException {
        Popup popup = popups(r.store).get(String.valueOf(r.param("element_id")));
        if (popup == null || account.line(popup.msisdn) == null) return new JSONObject().put("success", 1).put("type", "cancel");
        if (!popup.always) popup.answered = true;
        if (!String.valueOf(r.param("action")).startsWith("activate")) return new JSONObject().put("success", 1).put("type", "cancel");
        if (popup.appLink != null) return new JSONObject().put("success", 1).put("type", "native").put("url", popup.appLink);
        Addon addon = addons(r.store).get(String.valueOf(popup.offerPartCode));
        if (addon == null) return SignInEndpoints.error("Offer ended", "This offer is no longer available.");
        LineAddons state = lineAddons(r.store, popup.msisdn);
        synchronized (state) {
            if (state.active.containsKey(addon.partCode))
                return SignInEndpoints.error("Already active", addon.name + " is already active on this line.");
            state.active.put(addon.partCode, today("dd/MM/yyyy"));
        }
        return new JSONObject().put("success", 1).put("type", "activate")
                .put("message", new JSONObject().put("title", popup.title).put("body", addon.name + " is now active."));
    }

    // endregion
    // region TV streaming

    private static Object streamingStatus(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        Streaming state = streaming(r.store, line.msisdn);
        return new JSONObject().put("success", 1).put("shahid_status", state.status)
                .put("service_package", "broadband".equals(line.type) ? "broadband" : "voice")
                .put("email", state.email == null ? "" : state.email).put("mobile", state.mobile == null ? "" : state.mobile)
                .put("expiry_date", state.status == 1 ? "31/12/2099" : "");
    }

    private static Object streamingSendOtp(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        String email = r.param("email");
        if (email == null || email.trim().isEmpty())
            return new JSONObject().put("success", 0).put("errors", new JSONObject().put("email", new JSONArray().put("Enter your email or mobile number")));
        Streaming state = streaming(r.store, line.msisdn);
        if (state.status != 0) return SignInEndpoints.error("Not available", "This line cannot subscribe now.");
        state.email = email.trim();
        state.otp = String.valueOf(1000 + random.nextInt(9000));
        return new JSONObject().put("success", 1);
    }

    private static Object streamingActivate(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        Streaming state = streaming(r.store, line.msisdn);
        synchronized (state) {
            if (state.status == 1) return SignInEndpoints.error("Already active", "Your subscription is already active.");
            if (state.status != 0) return SignInEndpoints.error("Not available", "This line cannot subscribe now.");
            if ("broadband".equals(line.type)) {
                if (state.otp == null || !state.otp.equals(r.param("otp")))
                    return new JSONObject().put("success", 0).put("errors", new JSONObject().put("otp", new JSONArray().put("Wrong code")));
                state.otp = null;
            }
            state.status = 1;
        }
        return new JSONObject().put("success", 1);
    }

    private static Object streamingUpgrade(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        Streaming state = streaming(r.store, line.msisdn);
        if (state.status != 2) return SignInEndpoints.error("Not needed", "This line does not need an upgrade.");
        state.status = 3;
        state.mobile = r.param("mobile");
        return new JSONObject().put("success", 1);
    }

    // endregion
    // region feedback and switch requests

    private static Object feedbackInit(Request r) throws JSONException {
        SignInEndpoints.account(r);
        JSONArray topics = new JSONArray()
                .put(new JSONObject().put("title", "Payments").put("feedback", new JSONArray().put("Card declined").put("Slow")))
                .put(new JSONObject().put("title", "Add-ons").put("feedback", new JSONArray().put("Hard to find").put("Prices")))
                .put(new JSONObject().put("title", "Something else"));
        return new JSONObject().put("success", 1).put("maxreasons", 3).put("topics", topics);
    }

    private static Object feedbackSubmit(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        int rating;
        try {
            rating = Integer.parseInt(String.valueOf(r.param("rating")));
        } catch (NumberFormatException e) {
            rating = 0;
        }
        if (rating < 1 || rating > 5) return SignInEndpoints.error("Rate us", "Choose from 1 to 5 stars.");
        submissions(r.store, "feedback").add(new JSONObject().put("msisdn", account.msisdn).put("rating", rating)
                .put("topic", r.param("topic")).put("reasons", r.param("reasons")).put("description", r.param("description")));
        return new JSONObject().put("success", 1);
    }

    private static Object switchRequest(Request r) throws JSONException {
        String name = r.param("name"), contact = r.param("contact_number");
        if (name == null || contact == null || !SignInEndpoints.hmac(name + contact, STS_KEY).equals(r.param("s")))
            return SignInEndpoints.error("Request refused", "The request could not be verified.");
        if (name.trim().isEmpty() || !Store.localMsisdn(contact).matches("[36]\\d{7}"))
            return SignInEndpoints.error("Check your details", "Enter your name and a valid mobile number.");
        if (r.store.accountOfLine(contact) != null)
            return SignInEndpoints.error("Already with us", "This number is already on our network.");
        submissions(r.store, "switch-requests").add(new JSONObject().put("name", name.trim()).put("operator", r.param("operator"))
                .put("current_line", r.param("current_line")).put("new_line", r.param("new_line")).put("contact", Store.localMsisdn(contact)));
        return new JSONObject().put("success", 1);
    }

    // endregion

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }
}
