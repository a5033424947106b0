// Part of the backend stand-in (see BackendServer): the bill nudges of a line and the plan changes they lead to. The
// nudges are computed from what the stand-in keeps: a prepaid voice line is offered the move to postpaid, a postpaid
// line on a catalogue plan is offered the next bigger plan, and a postpaid line whose contract ends within 60 days is
// offered its renewal. Also the plan comparison of each offer, the upgrade, the renewal and the prepaid-to-postpaid
// migration (upgrade/plan-upgrade, upgrade/plan-upgrade-submit); a prepaid line's package (plans/plan-details-prepaid).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class PlanEndpoints {

    /** A postpaid plan of the catalogue. */
    public static class Plan {
        public final String partCode;
        public final String name;
        public final int dataGb;
        public final int minutes;
        public final BigDecimal monthly;

        Plan(String partCode, String name, int dataGb, int minutes, BigDecimal monthly) {
            this.partCode = partCode;
            this.name = name;
            this.dataGb = dataGb;
            this.minutes = minutes;
            this.monthly = monthly;
        }

        /** The monthly price with its VAT (monthly is without it, as the shop's plans and the bills have it): what an offer shows. */
        BigDecimal monthlyWithVat() {
            return monthly.multiply(BigDecimal.ONE.add(ShopEndpoints.VAT_RATE)).setScale(3, RoundingMode.HALF_UP);
        }
    }

    /** Contracts run for a year; a renewal adds one from the end of the current one. */
    static final int CONTRACT_MONTHS = 12;
    /** A contract is offered its renewal this many days before it ends. */
    static final int RENEWAL_DAYS = 60;
    /** The plan a prepaid line moves to. */
    static final String MIGRATION_PLAN = "PP15";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public static void register(BackendServer s) {
        Map<String, Plan> plans = plans(s.store);
        for (Plan plan : new Plan[]{
                new Plan("PP10", "Postpaid 10", 10, 300, new BigDecimal("10.000")),
                new Plan("PP15", "Postpaid 15", 15, 500, new BigDecimal("15.000")),
                new Plan("PP25", "Postpaid 25", 25, 1000, new BigDecimal("25.000")),
                new Plan("PP40", "Postpaid 40", 40, 2000, new BigDecimal("40.000"))})
            plans.put(plan.partCode, plan);
        contracts(s.store).put("33000002", LocalDate.now().plusDays(45));
        s.on("upgrade/plan-upgrade", PlanEndpoints::comparison);
        s.on("upgrade/plan-upgrade-submit", PlanEndpoints::submit);
        s.on("plans/plan-details-prepaid", PlanEndpoints::prepaidPlan);
    }

    /** The catalogue by part code. */
    public static Map<String, Plan> plans(Store store) {
        return store.table("postpaid-plans");
    }

    /** The end of each postpaid line's contract, by MSISDN. */
    public static Map<String, LocalDate> contracts(Store store) {
        return store.table("contracts");
    }

    static Plan planNamed(Store store, String name) {
        for (Plan plan : plans(store).values()) if (plan.name.equals(name)) return plan;
        return null;
    }

    /** The smallest catalogue plan bigger than the line's, or null. */
    static Plan upgradeOf(Store store, Account.Line line) {
        Plan current = planNamed(store, line.planName);
        if (current == null || line.isPrepaid()) return null;
        Plan next = null;
        for (Plan plan : plans(store).values())
            if (plan.monthly.compareTo(current.monthly) > 0 && (next == null || plan.monthly.compareTo(next.monthly) < 0))
                next = plan;
        return next;
    }

    static boolean renewalDue(Store store, Account.Line line) {
        LocalDate end = contracts(store).get(line.msisdn);
        return !line.isPrepaid() && end != null && !end.isAfter(LocalDate.now().plusDays(RENEWAL_DAYS));
    }

    /** The nudges part of summary/nudge-multi for this line. */
    public static JSONArray nudges(Store store, Account.Line line) throws JSONException {
        JSONArray nudges = new JSONArray();
        if (line.isPrepaid() && "voice".equals(line.type)) {
            Plan plan = plans(store).get(MIGRATION_PLAN);
            nudges.put(nudge("P2P-" + line.msisdn, "PRE_TO_POST", line, "Move to " + plan.name + " and get "
                    + plan.dataGb + " GB every month"));
        }
        Plan upgrade = upgradeOf(store, line);
        if (upgrade != null) nudges.put(nudge("UPG-" + line.msisdn, "PLAN_UPGRADE", line, "Upgrade to " + upgrade.name
                + " for " + upgrade.dataGb + " GB a month"));
        if (renewalDue(store, line)) nudges.put(nudge("REN-" + line.msisdn, "CONTACT_RENEWAL", line,
                "Your contract ends on " + DATE.format(contracts(store).get(line.msisdn)) + ": renew it now"));
        return nudges;
    }

    private static JSONObject nudge(String id, String type, Account.Line line, String text) throws JSONException {
        return new JSONObject().put("id", id).put("type", type).put("msisdn", line.msisdn).put("text", text)
                .put("color", "#4F2D7F");
    }

    private static Account.Line line(Request r) {
        Account account = SignInEndpoints.account(r);
        // without a number (the rewards plus renewal asks so): the account's own line
        Account.Line line = r.param("msisdn") == null ? account.primaryLine() : account.line(r.param("msisdn"));
        if (line == null) throw SignInEndpoints.failure(SignInEndpoints.error("Line not found",
                "This number is not one of your lines."));
        return line;
    }

    private static JSONArray features(Plan plan, boolean contract) throws JSONException {
        JSONArray features = new JSONArray()
                .put(feature("monthly_subscription", "Monthly", plan.monthlyWithVat().toPlainString() + " BD", plan.monthlyWithVat()))
                .put(feature("data", "Local data", plan.dataGb + " GB", null))
                .put(feature("minutes", "Local minutes", plan.minutes + " min", null));
        // the value is the number of months, which the app words itself ("Rewards Plus for 12 months")
        if (contract) features.put(feature("contract_duration", "Months of contract", String.valueOf(CONTRACT_MONTHS), null));
        return features;
    }

    private static JSONObject feature(String name, String label, String value, BigDecimal raw) throws JSONException {
        JSONObject o = new JSONObject().put("name", name).put("label", label).put("value", value).put("icon", "f0ac");
        return raw == null ? o : o.put("raw_value", raw.doubleValue());
    }

    /** upgrade/plan-upgrade: the comparison of the line's plan with the one a nudge of this action offers. */
    private static Object comparison(Request r) throws JSONException {
        Account.Line line = line(r);
        String action = r.param("action");
        Plan current = planNamed(r.store, line.planName);
        Plan offered;
        JSONObject answer = new JSONObject().put("success", 1).put("in_progress", 0)
                .put("upgrade_terms_checkbox_visible", true).put("upgrade_terms_checkbox_checked", false);
        if ("PRE_TO_POST".equals(action)) {
            if (!line.isPrepaid()) return answer.put("migrate_eligibility_error", 1);
            offered = plans(r.store).get(MIGRATION_PLAN);
            // The ID check is asked for only when the stand-in holds no ID number of the customer.
            Account account = SignInEndpoints.account(r);
            answer.put("requires_kyc", AccountEndpoints.idNumbers(r.store).containsKey(account.msisdn) ? 0 : 1)
                    .put("email", account.email);
            // the billing address: the shop's default address of the account, as for a new SIM
            for (ShopEndpoints.Address a : ShopEndpoints.cart(r.store, "account:" + account.msisdn).addresses)
                if (a.isDefault) answer.put("buildingnumber", a.building).put("apartmentnumber", a.floor).put("roadnumber", a.road)
                        .put("blocknumber", a.block).put("city", a.city);
        } else if ("PLAN_UPGRADE".equals(action)) {
            offered = upgradeOf(r.store, line);
        } else if ("CONTACT_RENEWAL".equals(action)) {
            offered = renewalDue(r.store, line) ? current : null;
        } else {
            return SignInEndpoints.error("Plans", "Unknown offer.");
        }
        if (offered == null) return SignInEndpoints.error("Plans", "There is no offer for this line.");
        answer.put("plan_title", offered.name).put("plan_partcode", offered.partCode)
                .put("contract_partcode", "C" + CONTRACT_MONTHS).put("upgrade_plan", features(offered, true))
                .put("current_plan_title", line.planName)
                .put("current_plan", current == null || line.isPrepaid() ? new JSONArray() : features(current, false))
                .put("offer_text", offered.dataGb + " GB for " + offered.monthlyWithVat().toPlainString() + " BD a month")
                .put("important_info", new JSONObject().put("title", "Important").put("subtitle", "A "
                        + CONTRACT_MONTHS + "-month contract").put("details", "The new plan starts on your next bill."));
        return answer;
    }

    /** plans/plan-details-prepaid: a prepaid line's package: its add-ons (as the add-ons area keeps them) and balance. */
    private static Object prepaidPlan(Request r) throws JSONException {
        Account.Line line = line(r);
        if (!line.isPrepaid()) return SignInEndpoints.error("My package", "This line is not prepaid.");
        return AddonEndpoints.addonsCategory(r).put("remaining_balance_bd", line.balance.doubleValue())
                .put("line_validity", line.billDueDate == null ? "" : line.billDueDate).put("auto_subscribe", false)
                // the line's roaming pay as you go (PaymentEndpoints' paygo/status), which the package's roaming row opens
                .put("links", new JSONObject().put("roaming_credit_limit", "paygo/status?msisdn=973" + line.msisdn))
                .put("plan", new JSONObject().put("MSISDN", line.msisdn).put("serviceType", "prepaid")
                        .put("servicePlanCategory", line.type).put("servicePlan", line.planName).put("is_admin_line", 1)
                        .put("line_status", line.status).put("line_status_color", line.statusColor));
    }

    /**
     * upgrade/plan-upgrade-submit: with type "PLAN UPGRADE" the line moves to the offered plan from the next bill
     * (answering that date), with "CONTRACT RENEWAL" its contract runs a year longer; without a type (a POST with the
     * signed migration form) the prepaid line becomes a postpaid line on the given plan.
     */
    private static Object submit(Request r) throws JSONException {
        Account.Line line = line(r);
        String type = r.param("type");
        if ("PLAN UPGRADE".equals(type)) {
            Plan plan = r.param("plan") != null ? plans(r.store).get(r.param("plan")) : upgradeOf(r.store, line);
            if (plan == null) return SignInEndpoints.error("Plan upgrade", "There is no upgrade for this line.");
            line.planName = plan.name;
            contracts(r.store).put(line.msisdn, LocalDate.now().plusMonths(CONTRACT_MONTHS));
            return new JSONObject().put("success", 1).put("date", DATE.format(LocalDate.now().plusMonths(1).withDayOfMonth(1)));
        }
        if ("CONTRACT RENEWAL".equals(type)) {
            if (!renewalDue(r.store, line)) return SignInEndpoints.error("Contract renewal", "This contract is not due.");
            contracts(r.store).put(line.msisdn, contracts(r.store).get(line.msisdn).plusMonths(CONTRACT_MONTHS));
            return new JSONObject().put("success", 1);
        }
        Plan plan = r.param("plan") == null ? null : plans(r.store).get(r.param("plan"));
        if (!line.isPrepaid() || plan == null || r.param("signature") == null)
            return new JSONObject().put("success", 0).put("errorcode", "-1");
        migrate(r.store, line, plan);
        return new JSONObject().put("success", 1);
    }

    /** A prepaid line becomes a postpaid line on the plan, under a new contract, its balance gone. */
    static void migrate(Store store, Account.Line line, Plan plan) {
        line.serviceType = "postpaid";
        line.planName = plan.name;
        line.balance = BigDecimal.ZERO;
        contracts(store).put(line.msisdn, LocalDate.now().plusMonths(CONTRACT_MONTHS));
    }
}
