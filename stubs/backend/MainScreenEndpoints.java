// Part of the backend stand-in (see BackendServer): the main screen's data for the signed-in account: the account summary
// of each line (balance, bill, remaining allowances), the inbox (notifications and offers, read and deleted per account),
// my plans, SIMs, terminated lines with their outstanding amounts, and the guest dashboard's devices and plans.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainScreenEndpoints {

    /**
     * One inbox item of an account: a notification, a personal offer (both of item_type "promotion") or a public offer,
     * with the actions that its details screen offers.
     */
    public static class InboxItem {
        public final String id;
        public final String itemType;
        public final String title;
        public final String text;
        public final String date;
        public final String category;
        public final boolean notification;
        public final JSONArray actions;
        public boolean read;

        InboxItem(String id, String itemType, boolean notification, String title, String text, String category, JSONArray actions) {
            this.id = id;
            this.notification = notification;
            this.itemType = itemType;
            this.title = title;
            this.text = text;
            this.category = category;
            this.actions = actions;
            this.date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date());
        }

        boolean isNotification() {
            return notification;
        }
    }

    /** A line of an account that was terminated with an amount still to pay. */
    public static class TerminatedLine {
        public final String msisdn;
        public final String banId;
        public BigDecimal outstanding;

        TerminatedLine(String msisdn, String banId, BigDecimal outstanding) {
            this.msisdn = msisdn;
            this.banId = banId;
            this.outstanding = outstanding;
        }
    }

    /** A device or plan that the guest dashboard shows, with its page on the web shop. */
    public static class GuestOffer {
        public final String title;
        public final String subtitle;
        public final BigDecimal monthly;
        public final String url;

        GuestOffer(String title, String subtitle, BigDecimal monthly, String url) {
            this.title = title;
            this.subtitle = subtitle;
            this.monthly = monthly;
            this.url = url;
        }
    }

    private static final AtomicLong inboxIds = new AtomicLong(5000);
    private static final Pattern PLAN_SIZE = Pattern.compile("(\\d+)");

    public static void register(BackendServer s) {
        seed(s.store);
        s.on("summary/home", MainScreenEndpoints::home);
        s.on("summary/msisdns", MainScreenEndpoints::msisdns);
        s.on("summary/remaining-benefits", MainScreenEndpoints::remainingBenefits);
        s.on("summary/line-reconnection-status", MainScreenEndpoints::reconnectionStatus);
        s.on("summary/achievements", r -> {
            SignInEndpoints.account(r);
            return new JSONObject().put("success", 1);
        });
        s.on("summary/campaigns", r -> {
            SignInEndpoints.account(r);
            return new JSONObject().put("success", 1).put("banners", new JSONArray()).put("popups", new JSONArray())
                    .put("offers", new JSONArray());
        });
        s.on("addons/btl-addons", r -> new JSONObject().put("success", 1).put("msisdns", lines(SignInEndpoints.account(r))));
        s.on("addons/offers", r -> {
            lineOf(r, SignInEndpoints.account(r));
            return new JSONObject().put("success", 1).put("offers", new JSONArray());
        });
        s.on("inbox", MainScreenEndpoints::inbox);
        s.on("inbox/read", r -> inboxChange(r, false));
        s.on("inbox/delete", r -> inboxChange(r, true));
        s.on("plans", MainScreenEndpoints::plans);
        s.on("plans/plan-details-postpaid", MainScreenEndpoints::postpaidPlan);
        s.on("settings/get-esim-profiles", MainScreenEndpoints::sims);
        s.on("terminated-lines", MainScreenEndpoints::terminatedLines);
        s.on("api/account/guest-devices", r -> guestOffers(r.store.table("guest-devices")));
        s.on("api/account/guest-plans", r -> guestOffers(r.store.table("guest-plans")));
    }

    // region data

    public static List<InboxItem> inboxOf(Store store, Account account) {
        Map<String, List<InboxItem>> inboxes = store.table("inbox");
        return inboxes.computeIfAbsent(account.msisdn, k -> {
            // Every account starts with its unread notifications (as many as the sign-in area counts), a personal offer
            // and a public one.
            List<InboxItem> items = new CopyOnWriteArrayList<>();
            Account.Line line = account.primaryLine();
            // Each item carries the actions that its details screen offers (type, "English|Arabic" title, link).
            for (int i = 0; i < account.unreadNotifications; i++) {
                items.add(i == 0
                        ? new InboxItem(String.valueOf(inboxIds.incrementAndGet()), "promotion", true, "Welcome " + account.name,
                        "Your line " + line.msisdn + " is on " + line.planName + ".", "general",
                        actions(new String[]{"CALL", "Call us", "80008000"},
                                new String[]{"EMAIL", "E-mail us", "care@operator.example|My line " + line.msisdn + "|"}))
                        : new InboxItem(String.valueOf(inboxIds.incrementAndGet()), "promotion", true,
                        line.isPrepaid() ? "Your balance" : "Your bill",
                        line.isPrepaid() ? "Your balance is BD " + line.balance.setScale(3, RoundingMode.HALF_UP) + "."
                                : "Your bill of BD " + line.amountDue.setScale(3, RoundingMode.HALF_UP) + " is due on " + line.billDueDate + ".",
                        "billing",
                        actions(line.isPrepaid() ? new String[]{"NATIVE", "Recharge", "rechargemyprepaid"}
                                        : new String[]{"NATIVE", "Pay your bill", "billpaymentmypostpaid"},
                                new String[]{"INAPP", "How to pay", "https://www.operator.example/en/pay|https://www.operator.example/ar/pay"})));
            }
            items.add(new InboxItem(String.valueOf(inboxIds.incrementAndGet()), "promotion", false, "1 GB on us",
                    "Text GIFT to 80008000 to get 1 GB free for a week.", "offers",
                    actions(new String[]{"SMS", "Text GIFT to 80008000", "80008000|GIFT"})));
            // A public offer's button is its action_link (a screen of the app) with its action_title.
            items.add(new InboxItem(String.valueOf(inboxIds.incrementAndGet()), "offer", false, "Double data weekend",
                    "Get twice the data on every add-on bought this weekend.", "offers",
                    actions(new String[]{"NATIVE", "Buy add-ons", "addonsavailable"})));
            return items;
        });
    }

    /** Inbox actions as the app reads them: each {type, title, link}; the title stands for both languages. */
    private static JSONArray actions(String[]... actions) {
        JSONArray array = new JSONArray();
        try {
            for (String[] a : actions)
                array.put(new JSONObject().put("type", a[0]).put("title", a[1] + "|" + a[1]).put("link", a[2]));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    public static List<TerminatedLine> terminatedLinesOf(Store store, Account account) {
        Map<String, List<TerminatedLine>> table = store.table("terminated-lines");
        return table.computeIfAbsent(account.msisdn, k -> new CopyOnWriteArrayList<>());
    }

    /** The terminated lines and the guest dashboard's catalogue every run starts with (listed in README.md). */
    private static void seed(Store store) {
        Account postpaid = store.account("33000002");
        if (postpaid != null)
            terminatedLinesOf(store, postpaid).add(new TerminatedLine("36000099", "1000000299", new BigDecimal("12.750")));

        Map<String, GuestOffer> devices = store.table("guest-devices");
        devices.put("1", new GuestOffer("Phone X 128GB", "With Postpaid 15", new BigDecimal("18.000"), "https://shop.operator.example/devices/phone-x"));
        devices.put("2", new GuestOffer("Tablet S 64GB", "With Data 25", new BigDecimal("12.500"), "https://shop.operator.example/devices/tablet-s"));
        Map<String, GuestOffer> plans = store.table("guest-plans");
        plans.put("1", new GuestOffer("Postpaid 15", "15 GB and 500 local minutes", new BigDecimal("15.000"), "https://shop.operator.example/plans/postpaid-15"));
        plans.put("2", new GuestOffer("Home Broadband 25", "Unlimited home internet", new BigDecimal("25.000"), "https://shop.operator.example/plans/home-25"));
    }

    // endregion

    private static String bd(BigDecimal amount) {
        return amount.setScale(3, RoundingMode.HALF_UP).toPlainString();
    }

    private static Account.Line lineOf(Request r, Account account) {
        String msisdn = r.param("msisdn");
        Account.Line line = msisdn == null || msisdn.isEmpty() ? account.primaryLine() : account.line(msisdn);
        if (line == null) throw SignInEndpoints.failure(SignInEndpoints.error("Line", "This line is not on your account."));
        return line;
    }

    /** A line as StcLine.createObject reads it. */
    static JSONObject line(Account account, Account.Line line) throws JSONException {
        JSONObject json = new JSONObject()
                .put("MSISDN", "973" + line.msisdn)
                .put("service_type", line.serviceType)
                .put("service_package", line.type)
                .put("service_plan", line.planName)
                .put("plan_name", line.planName)
                .put("service_type_localized", line.planName)
                .put("accountNumber", line.accountNumber)
                .put("Nickname", line.nickname != null ? line.nickname : account.nickname)
                .put("portalAdmin", account.admin ? "Y" : "N")
                .put("line_status", line.status)
                .put("line_status_color", line.statusColor);
        if (line.isPrepaid()) {
            // A prepaid line stays valid 30 days from when the stand-in first sees it (the validity that the plan and
            // recharge answers read too).
            if (line.billDueDate == null)
                line.billDueDate = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
            json.put("exipry_date_label", "Valid until").put("exipry_date_value", line.billDueDate)
                    .put("balance_label", "Balance")
                    .put("balance_num", line.balance.doubleValue())
                    .put("balance_value", "BD " + bd(line.balance))
                    .put("balance_val", bd(line.balance));
        } else {
            json.put("amount_due", bd(line.amountDue))
                    .put("total_amount_due", bd(line.amountDue))
                    .put("billedAmountDue", line.amountDue.doubleValue())
                    .put("unbilled_usage", "0.000");
            if (line.creditLimit != null) json.put("credit_limit", "BD " + bd(line.creditLimit));
            if (line.billDueDate != null) json.put("bill_due_date", line.billDueDate).put("bill_date", PaymentEndpoints.billDate(line));
        }
        return json;
    }

    static JSONArray lines(Account account) throws JSONException {
        JSONArray lines = new JSONArray();
        for (Account.Line line : account.lines) lines.put(line(account, line));
        return lines;
    }

    /** The account's lines; with admininfo=1 also the admin line (see SettingsEndpoints.adminLines) and its nickname. */
    private static Object msisdns(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        JSONObject answer = new JSONObject().put("success", 1).put("is_family_plan", false).put("msisdns", lines(account));
        if (!"1".equals(r.param("admininfo"))) return answer;
        Account.Line admin = account.line(SettingsEndpoints.adminLines(r.store).getOrDefault(account.msisdn, account.msisdn));
        return answer.put("is_portal_administrator", account.admin).put("admin_msisdn", "973" + admin.msisdn)
                .put("nickname", admin.nickname == null ? "" : admin.nickname);
    }

    private static Object home(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Account.Line line = lineOf(r, account);
        JSONObject answer = line(account, line).put("success", 1).put("msisdns", lines(account));
        JSONObject links = new JSONObject()
                .put("manage_addons", "addonsactive")
                .put("activate_addons", "addonsavailable");
        if (line.isPrepaid()) {
            links.put("recharge_all", "rechargeallprepaid").put("recharge_with_card", "rechargemyprepaid")
                    .put("recharge_with_voucher", "rechargevoucher");
        } else {
            links.put("pay_bill", "billpaymentmypostpaid").put("pay_all_bills", "billpaymentallpostpaid");
            answer.put("notification_message", "Your bill of BD " + bd(line.amountDue) + " is due on " + line.billDueDate);
        }
        // the home's TV section: the line's streaming subscription (AddonEndpoints' shahid/status answers for the line)
        answer.put("show_shahid", true).put("shahid_section_title", "TV and streaming")
                .put("shahid_banner_title", "Shahid VIP").put("shahid_banner_text", "Series, films and live TV on your line");
        return quickServices(answer.put("links", links), line);
    }

    /**
     * The home's quick services (read by the all-services sheet): the line's payment links, then its add-ons, vouchers
     * and feedback, by category; the first four are featured on the home.
     */
    private static JSONObject quickServices(JSONObject answer, Account.Line line) throws JSONException {
        String[][] payments = line.isPrepaid()
                ? new String[][]{{"Recharge", "rechargemyprepaid"}, {"Recharge voucher", "rechargevoucher"}}
                : new String[][]{{"Pay bill", "billpaymentmypostpaid"}, {"Pay all bills", "billpaymentallpostpaid"}};
        String[][] services = {{"Buy add-ons", "addonsavailable"}, {"Active add-ons", "addonsactive"},
                {"Claim vouchers", "claimvouchers"}, {"Feedback", "settings/feedback"}};
        JSONArray featured = new JSONArray();
        JSONArray categories = new JSONArray();
        int position = 0;
        for (String[][] category : new String[][][]{payments, services}) {
            JSONArray items = new JSONArray();
            for (String[] service : category) {
                JSONObject item = new JSONObject().put("text", service[0]).put("type", "native").put("url", service[1])
                        .put("position", ++position);
                items.put(item);
                if (position <= 4) featured.put(item);
            }
            categories.put(new JSONObject().put("category_name", category == payments ? "Payments" : "Services")
                    .put("category_sort", String.valueOf(categories.length() + 1)).put("category_items", items));
        }
        return answer.put("quick_services_featured", featured).put("quick_services_by_category", categories);
    }

    /** The plan's data allowance: the number in its name, in GB (a plan named "Postpaid 15" carries 15 GB). */
    private static Object remainingBenefits(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Account.Line line = lineOf(r, account);
        JSONArray benefits = new JSONArray();
        Matcher size = PLAN_SIZE.matcher(line.planName == null ? "" : line.planName);
        if (size.find()) {
            double gb = Double.parseDouble(size.group(1));
            benefits.put(new JSONObject().put("display_name", "Data").put("tag_id", "Plan Data Allowance")
                    .put("value", gb).put("original_value", gb).put("unit_type", "GB"));
        }
        return new JSONObject().put("success", 1).put("remaining_benefits", benefits)
                .put("roaming_remaining_benefits", new JSONArray());
    }

    private static Object reconnectionStatus(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Account.Line line = lineOf(r, account);
        return new JSONObject().put("success", 1)
                .put("needs_reconnection", "Active".equalsIgnoreCase(line.status) ? 0 : 1)
                .put("plan_name", line.planName)
                .put("is_admin_line", account.admin ? 1 : 0)
                .put("prepaid_addon", line.isPrepaid() ? AddonEndpoints.recurringAddon(r.store, line) : null)
                .put("MSISDN", "973" + line.msisdn);
    }

    /** home=1 asks for the offers only (the home screen's inbox cards). */
    private static Object inbox(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        JSONArray offers = new JSONArray();
        JSONArray notifications = new JSONArray();
        for (InboxItem item : inboxOf(r.store, account)) {
            JSONObject json = new JSONObject()
                    .put("id", item.id)
                    .put("item_type", item.itemType)
                    .put("title", item.title)
                    .put("subtitle", item.text)
                    .put("short_desc", item.text)
                    .put("long_desc", item.text)
                    .put("date", item.date)
                    .put("category", item.category)
                    .put("color", "billing".equals(item.category) ? "#C62828" : "offers".equals(item.category) ? "#6A1B9A" : "#2E7D32")
                    .put("read", item.read ? "read" : "unread")
                    .put("is_expired", false)
                    .put("action", item.actions.toString());
            if (!"promotion".equals(item.itemType))
                json.put("action_title", item.actions.getJSONObject(0).getString("title").split("\\|")[0])
                        .put("action_link", item.actions.getJSONObject(0).getString("link"))
                        .put("expiry_date", new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000)));
            if (item.isNotification()) notifications.put(json);
            else offers.put(json);
        }
        JSONObject answer = new JSONObject().put("success", 1).put("offers", offers);
        if (!"1".equals(r.param("home"))) answer.put("notifications", notifications);
        return answer;
    }

    private static Object inboxChange(Request r, boolean delete) throws JSONException {
        Account account = SignInEndpoints.account(r);
        List<InboxItem> items = inboxOf(r.store, account);
        InboxItem found = null;
        for (InboxItem item : items)
            if (item.id.equals(r.param("id"))) found = item;
        if (found == null) return SignInEndpoints.error("Inbox", "This message is no longer in your inbox.");
        if (delete) items.remove(found);
        else found.read = true;
        int unread = 0;
        for (InboxItem item : items)
            if (item.isNotification() && !item.read) unread++;
        account.unreadNotifications = unread;
        return new JSONObject().put("success", 1);
    }

    private static Object plans(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        JSONArray plans = new JSONArray();
        for (Account.Line line : account.lines) {
            plans.put(new JSONObject()
                    .put("MSISDN", line.msisdn)
                    .put("serviceType", line.serviceType)
                    .put("servicePlanCategory", line.type)
                    .put("servicePlan", line.planName)
                    .put("package_type", line.type)
                    .put("is_admin_line", account.admin ? 1 : 0)
                    .put("line_status", line.status)
                    .put("line_status_color", line.statusColor));
        }
        return new JSONObject().put("success", 1).put("plans", plans);
    }

    private static Object postpaidPlan(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Account.Line line = lineOf(r, account);
        if (line.isPrepaid()) return SignInEndpoints.error("My plan", "This line is prepaid.");
        // The line's plan contract (its end as the plans area keeps it) and the devices it pays off (the shop's).
        java.time.format.DateTimeFormatter dates = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yy");
        JSONObject details = new JSONObject().put("shared_sims", account.lines.size() - 1);
        java.time.LocalDate end = PlanEndpoints.contracts(r.store).get(line.msisdn);
        if (end != null) details.put("start_date", end.minusMonths(PlanEndpoints.CONTRACT_MONTHS).format(dates))
                .put("end_date", end.format(dates)).put("contract_period", PlanEndpoints.CONTRACT_MONTHS + " months");
        BigDecimal instalments = BigDecimal.ZERO;
        JSONArray contracts = new JSONArray();
        for (ShopEndpoints.DeviceContract c : ShopEndpoints.deviceContracts(r.store, line.msisdn)) {
            instalments = instalments.add(c.monthly);
            contracts.put(new JSONObject().put("contract_type", "device").put("title", c.device.name)
                    .put("subtitle", c.monthly.signum() > 0 ? "On monthly instalments" : "Paid in full")
                    .put("device_name", c.device.name).put("contract_period", c.months + " months")
                    .put("monthly_installment", c.monthly.doubleValue()).put("termination_charges", c.fee().doubleValue())
                    .put("start_date", c.start.format(dates)).put("end_date", c.start.plusMonths(c.months).format(dates)));
        }
        return new JSONObject().put("success", 1).put("plan_details", details.put("monthly_installment", instalments.doubleValue()))
                .put("contracts", contracts);
    }

    /** Each line has the physical SIM whose number follows from its MSISDN; a SIM costs BD 2 (eSIM BD 1). */
    private static Object sims(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        JSONArray sims = new JSONArray(), esims = new JSONArray();
        for (Account.Line line : account.lines) {
            JSONObject sim = new JSONObject()
                    .put("msisdn", "973" + line.msisdn)
                    .put("plan", line.planName)
                    .put("simnumber", "8997301" + line.msisdn + "0")
                    .put("servicetype", "broadband".equalsIgnoreCase(line.type) ? "Broadband" : "Voice");
            if (!"esim".equals(EkycEndpoints.sim(r.store, line.msisdn).type)) {
                sims.put(sim);
                continue;
            }
            // a line switched to eSIM: its profile is the one its switch made ("LPA:1$<smdp>$<code>")
            for (EkycEndpoints.ServiceRequest sr : EkycEndpoints.serviceRequests(r.store))
                if (sr.msisdn.equals(line.msisdn) && sr.activationCode != null) {
                    String[] lpa = sr.activationCode.split("\\$");
                    sim.put("smdp", lpa[1]).put("activationcode", lpa[2]);
                }
            esims.put(sim);
        }
        return new JSONObject().put("success", 1).put("esims", esims).put("sims", sims)
                .put("prices", new JSONObject().put("esim_price", 1.0).put("physical_sim_price", 2.0));
    }

    /** Only the account's admin sees its terminated lines; others get admin false and no lines. */
    private static Object terminatedLines(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        JSONArray lines = new JSONArray();
        if (account.admin) {
            for (TerminatedLine line : terminatedLinesOf(r.store, account)) {
                if (line.outstanding.signum() <= 0) continue;
                lines.put(new JSONObject()
                        .put("msisdn", "973" + line.msisdn)
                        .put("display_msisdn", new JSONArray().put(line.msisdn))
                        .put("OutstandingAmount", bd(line.outstanding))
                        .put("BANID", line.banId)
                        .put("BANPoid", "0." + line.banId));
            }
        }
        return new JSONObject().put("success", 1).put("admin", account.admin).put("terminated_lines", lines);
    }

    private static Object guestOffers(Map<String, GuestOffer> offers) throws JSONException {
        JSONArray en = new JSONArray();
        List<String> ids = new ArrayList<>(offers.keySet());
        java.util.Collections.sort(ids);
        for (String id : ids) {
            GuestOffer offer = offers.get(id);
            String monthly = "BD " + bd(offer.monthly) + " / month";
            en.put(new JSONObject()
                    .put("title", offer.title)
                    .put("offer_title", offer.title)
                    .put("plan_name", offer.title)
                    .put("subtitle", offer.subtitle)
                    .put("heading1", offer.subtitle)
                    .put("heading2", monthly)
                    .put("heading3", "")
                    .put("image", "")
                    .put("cta_label", "Buy now")
                    .put("limited_time_offer_text", "")
                    .put("url", offer.url));
        }
        return new JSONObject().put("en", en);
    }
}
