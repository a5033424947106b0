// Part of the backend stand-in (see BackendServer): the help center: its articles (guides and FAQs), the customer's
// support cases, article feedback, and the KYC and payment steps of the termination and migration requests.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HelpCenterEndpoints {

    /** One help article: a guide or a FAQ. */
    public static class Article {
        public final String id, type, title, description, category, subCategory;
        public boolean top;
        public final List<String> tags = new ArrayList<>();
        public int views;

        public Article(String id, String type, String title, String description, String category, String subCategory) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.description = description;
            this.category = category;
            this.subCategory = subCategory;
        }
    }

    /** One support case of a customer's line. */
    public static class Case {
        public final String id, msisdn, queue, tier1, tier2, tier3;
        public String status = "Open";
        /** "N" while rented devices of a terminated line are still to be returned. */
        public String returnFlag = "Y";
        public final Date created = new Date();
        public Date closed;

        public Case(String id, String msisdn, String queue, String tier1, String tier2, String tier3) {
            this.id = id;
            this.msisdn = msisdn;
            this.queue = queue;
            this.tier1 = tier1;
            this.tier2 = tier2;
            this.tier3 = tier3;
        }
    }

    /** Feedback given on an article: its id and the reason ("positive" or a negative driver). */
    public static class Feedback {
        public final String articleId, reason, msisdn;

        Feedback(String articleId, String reason, String msisdn) {
            this.articleId = articleId;
            this.reason = reason;
            this.msisdn = msisdn;
        }
    }

    static final String[] NEGATIVE_DRIVERS = {"The answer was not clear", "It did not answer my question", "The steps did not work"};

    public static Map<String, Article> articles(Store store) {
        Map<String, Article> articles = store.table("helpcenter_articles");
        if (articles.isEmpty()) seed(store, articles);
        return articles;
    }

    public static List<Case> cases(Store store) {
        Map<String, List<Case>> holder = store.table("helpcenter_cases");
        return holder.computeIfAbsent("all", k -> {
            // every run starts with the cases the operator opened for the seeded postpaid line, and the prepaid line's move
            List<Case> seeded = new CopyOnWriteArrayList<>();
            seeded.add(new Case("TT100001", "33000002", "digital_queue", "Billing", "Dispute", "Roaming charges"));
            seeded.add(new Case("TT100002", "33000002", "Termination", "Termination", "Line", "Customer request"));
            seeded.add(new Case("TT100003", "33000001", "Termination", "Termination", "Migration", "Prepaid"));
            return seeded;
        });
    }

    public static List<Feedback> feedback(Store store) {
        Map<String, List<Feedback>> holder = store.table("helpcenter_feedback");
        return holder.computeIfAbsent("all", k -> new CopyOnWriteArrayList<>());
    }

    public static void register(BackendServer s) {
        s.on("helpcenter/home", HelpCenterEndpoints::home);
        s.on("helpcenter/article-feedback", HelpCenterEndpoints::articleFeedback);
        s.on("helpcenter/get-kyc-results", HelpCenterEndpoints::kycResults);
        s.on("helpcenter/initiate-termination", HelpCenterEndpoints::initiateTermination);
        s.on("helpcenter/submit-payment", HelpCenterEndpoints::submitPayment);
    }

    /** The signed-in account when the request is signed (an unsigned request is a guest's), else null. */
    private static Account signedAccount(Request r) {
        return r.header("x-stc-auth-signature") == null ? null : SignInEndpoints.account(r);
    }

    private static JSONObject toJson(Article a) throws JSONException {
        JSONObject o = new JSONObject().put("id", a.id).put("type", a.type).put("title", a.title)
                .put("description", a.description).put("category", a.category).put("sub_category", a.subCategory)
                .put("is_top", a.top).put("channel", new JSONArray().put("app")).put("media", new JSONArray());
        JSONArray tags = new JSONArray();
        for (String tag : a.tags) tags.put(tag);
        return o.put("tag", tags).put("related_content", new JSONArray());
    }

    private static String date(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date);
    }

    private static JSONObject toJson(Case c, Account.Line line) throws JSONException {
        return new JSONObject().put("TroubleTicketID", c.id).put("Status", c.status).put("CreationDate", date(c.created))
                .put("LastUpdated", date(c.closed != null ? c.closed : c.created)).put("ClosedDate", date(c.closed))
                .put("ExpectedCloseDate", date(new Date(c.created.getTime() + 3L * 24 * 60 * 60 * 1000)))
                .put("Tier1", c.tier1).put("Tier2", c.tier2).put("Tier3", c.tier3).put("QueueName", c.queue)
                .put("STCResponseValue", "Closed".equals(c.status) ? "Resolved" : "In progress")
                .put("STCReturnFlag", c.returnFlag).put("MSISDN", c.msisdn)
                .put("SubscriberServicePlan", line == null ? "" : line.planName);
    }

    /**
     * The home of the help center: the guides and FAQs, the categories searched most (by the views of their articles),
     * the survey, the contact numbers and, for a signed-in customer, the cases of the account's lines.
     */
    static Object home(Request r) throws JSONException {
        Account account = signedAccount(r);
        JSONObject answer = new JSONObject().put("success", 1)
                .put("SALES_TEAM_NUMBER", "80008000").put("WHATSAPP_SALES_NUMBER", "97333008000")
                .put("WHATSAPP_SUPPORT_NUMBER", "97333009000").put("CALL_US_NUMBER", "196");
        JSONArray guides = new JSONArray(), faqs = new JSONArray();
        Map<String, Integer> viewsByCategory = new TreeMap<>();
        for (Article a : articles(r.store).values()) {
            ("guide".equals(a.type) ? guides : faqs).put(toJson(a));
            viewsByCategory.merge(a.category, a.views + 1, Integer::sum);
        }
        answer.put("guides", guides).put("faqs", faqs);
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(viewsByCategory.entrySet());
        ranked.sort((x, y) -> y.getValue() - x.getValue());
        JSONArray topSearch = new JSONArray();
        for (int i = 0; i < Math.min(4, ranked.size()); i++) {
            String category = ranked.get(i).getKey();
            topSearch.put(new JSONObject().put("id", String.valueOf(i + 1)).put("title", category).put("category", category)
                    .put("color", i % 2 == 0 ? "#4F008C" : "#FF375E").put("icon", "\\uf2c8").put("position", String.valueOf(i + 1)));
        }
        answer.put("top_search", topSearch);
        JSONArray drivers = new JSONArray();
        for (String driver : NEGATIVE_DRIVERS) drivers.put(driver);
        answer.put("survey_content", new JSONObject().put("question", "Was this article helpful?")
                .put("question2", "What went wrong?").put("drivers_options", drivers));
        JSONArray tickets = new JSONArray();
        if (account != null) {
            for (Case c : cases(r.store)) {
                Account.Line line = account.line(c.msisdn);
                if (line != null) tickets.put(toJson(c, line));
            }
            Account.Line primary = account.primaryLine();
            answer.put("msisdn", primary.msisdn).put("service_plan", primary.planName).put("user_name", account.name)
                    .put("is_admin", account.admin).put("number_of_cases", tickets.length())
                    .put("migrate_plan_title", "Postpaid 15").put("migrate_plan_benefits", new JSONArray()
                            .put(benefit("monthly_subscription", "BD " + migrationCharge(r.store).toPlainString(), "Monthly"))
                            .put(benefit("contract_duration", "12", "Months of contract"))
                            .put(benefit("data", "15 GB", "Local data")));
        } else {
            answer.put("number_of_cases", 0).put("is_admin", false);
        }
        return answer.put("support_tickets", tickets);
    }

    /** One benefit of the postpaid plan a migration moves to. */
    private static JSONObject benefit(String name, String value, String label) throws JSONException {
        return new JSONObject().put("name", name).put("value", value).put("label", label).put("icon", "\\uf2bf");
    }

    /** Keeps the feedback on an existing article and counts the view. */
    static Object articleFeedback(Request r) throws JSONException {
        Account account = signedAccount(r);
        String articleId = r.param("article_id");
        String reason = r.param("reason");
        Article article = articleId == null ? null : articles(r.store).get(articleId);
        if (article == null || reason == null || reason.isEmpty())
            return SignInEndpoints.error("Feedback", "This article cannot take feedback.");
        article.views++;
        feedback(r.store).add(new Feedback(articleId, reason, account == null ? null : account.msisdn));
        return new JSONObject().put("success", 1);
    }

    /** The line the request is about: the msisdn parameter when it is one of the account's lines, else the primary one. */
    private static Account.Line requestedLine(Request r, Account account) {
        String msisdn = r.param("msisdn");
        Account.Line line = msisdn == null ? null : account.line(msisdn);
        if (msisdn != null && line == null) throw SignInEndpoints.failure(SignInEndpoints.error("Request", "This line is not on your account."));
        return line != null ? line : account.primaryLine();
    }

    /** Termination's processing fee, in BHD. */
    static final BigDecimal TERMINATION_FEE = new BigDecimal("1.000");

    /** What a migration charges: the first month of the postpaid plan it moves to, with its VAT, in BHD. */
    static BigDecimal migrationCharge(Store store) {
        return PlanEndpoints.plans(store).get(PlanEndpoints.MIGRATION_PLAN).monthlyWithVat();
    }

    /**
     * The ID check of a termination or migration of a line (the scan that initiate-termination started): pending until
     * the card is read, then the holder's card with what the customer owes.
     */
    static Object kycResults(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Account.Line line = requestedLine(r, account);
        JSONObject answer = EkycEndpoints.kycResults(r, EkycEndpoints.scanOf(r.store, line.msisdn, "helpcenter"), null);
        if (answer.optInt("success") != 1) return answer;
        if ("migration".equals(r.param("reason"))) {
            double charge = migrationCharge(r.store).doubleValue();
            return answer.put("migration_charges", charge).put("total_payment", charge);
        }
        BigDecimal due = line.isPrepaid() ? BigDecimal.ZERO : line.amountDue;
        return answer.put("outstanding_bill", due.doubleValue()).put("processing_fees", TERMINATION_FEE.doubleValue())
                .put("total_payment", due.add(TERMINATION_FEE).doubleValue());
    }

    /** Starts the ID scan of a termination (or migration) of a line: the scan's token for the customer. */
    static Object initiateTermination(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Account.Line line = requestedLine(r, account);
        EkycEndpoints.Scan scan = EkycEndpoints.newScan(r.store, line.msisdn, "helpcenter");
        return new JSONObject().put("success", 1).put("kyc_token", scan.token).put("userid", line.msisdn);
    }

    private static final java.util.concurrent.atomic.AtomicLong paymentIds = new java.util.concurrent.atomic.AtomicLong(500);

    /** The line of each termination or migration payment, by payment reference. */
    static Map<String, String> requestPayments(Store store) {
        return store.table("helpcenter_payments");
    }

    /**
     * The payment of a termination or migration whose ID check passed: what is due, through the card gateway of the
     * payments area (or BenefitPay or the wallet, which answer a transaction to pay in their app). The amount is kept
     * under a key that is no line, so that settling the payment credits no balance.
     */
    static Object submitPayment(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Account.Line line = requestedLine(r, account);
        String reason = r.param("reason");
        String method = r.param("payment_method");
        if (!"termination".equals(reason) && !"migration".equals(reason))
            return SignInEndpoints.error("Request", "Unknown request reason.");
        if (method == null || method.isEmpty())
            return SignInEndpoints.error("Payment", "Choose a payment method.");
        JSONObject kyc = (JSONObject) kycResults(r);
        if (kyc.optInt("success") != 1) return kyc;
        PaymentEndpoints.Order order = new PaymentEndpoints.Order("HC" + paymentIds.incrementAndGet(), reason, method, account.msisdn);
        order.amounts.put("helpcenter:" + line.msisdn, "migration".equals(reason) ? migrationCharge(r.store)
                : BigDecimal.valueOf(kyc.getDouble("total_payment")).setScale(3, java.math.RoundingMode.HALF_UP));
        PaymentEndpoints.orders(r.store).put(order.id, order);
        requestPayments(r.store).put(order.id, line.msisdn);
        if ("benefit_pay".equals(method) || "stc_pay".equals(method))
            return new JSONObject().put("success", 1).put("transaction_id", order.id).put("amount", order.total().doubleValue());
        return new JSONObject().put("success", 1).put("payment_form", PaymentEndpoints.paymentForm(order))
                .put("redirect_url", PaymentEndpoints.REDIRECT_URL).put("cancel_url", PaymentEndpoints.CANCEL_URL);
    }

    static boolean isRequestPayment(PaymentEndpoints.Order order) {
        return "termination".equals(order.kind) || "migration".equals(order.kind);
    }

    /**
     * A paid termination or migration is carried out once: the line's open case of that kind is completed; a terminated
     * line ends, its bill settled by the payment; a migrated line becomes a postpaid line on the plan a prepaid line
     * moves to, under contract, as the plan migration does it.
     */
    static void carryOut(Store store, PaymentEndpoints.Order order) {
        String msisdn = requestPayments(store).remove(order.id);
        if (msisdn == null) return;
        Account account = store.accountOfLine(msisdn);
        if ("termination".equals(order.kind) && account != null) {
            Account.Line line = account.line(msisdn);
            line.status = "Terminated";
            line.amountDue = BigDecimal.ZERO;
        }
        if ("migration".equals(order.kind) && account != null && account.line(msisdn).isPrepaid())
            PlanEndpoints.migrate(store, account.line(msisdn), PlanEndpoints.plans(store).get(PlanEndpoints.MIGRATION_PLAN));
        for (Case c : cases(store))
            if (c.msisdn.equals(msisdn) && "Termination".equalsIgnoreCase(c.tier1) && "Open".equals(c.status)
                    && ("migration".equals(order.kind) == "Migration".equalsIgnoreCase(c.tier2))) {
                c.status = "Completed";
                c.closed = new Date();
            }
    }

    /** The help articles every run starts with. */
    private static void seed(Store store, Map<String, Article> articles) {
        Map<String, Article> seed = new LinkedHashMap<>();
        Article a;
        a = new Article("101", "guide", "Set up roaming before you travel", "Open My Lines, choose the line, then Roaming, and turn roaming on. Charges apply by destination.", "Roaming", "Activation");
        a.top = true; a.tags.add("roaming"); a.tags.add("travel"); seed.put(a.id, a);
        a = new Article("102", "guide", "Pay your bill in the app", "Choose Pay Bill on the home screen, pick the line and the amount, then the payment method.", "Billing", "Payments");
        a.top = true; a.tags.add("bill"); a.tags.add("payment"); seed.put(a.id, a);
        a = new Article("103", "guide", "Move from prepaid to postpaid", "Open Help Center, Support, Migrate, scan your ID and pay the first month.", "Plans", "Migration");
        a.tags.add("migration"); seed.put(a.id, a);
        a = new Article("201", "faq", "Why is my balance lower than expected?", "Check the usage history of the line: calls, data and subscriptions are listed by day.", "Billing", "Balance");
        a.top = true; a.tags.add("balance"); seed.put(a.id, a);
        a = new Article("202", "faq", "How do I terminate a line?", "Open Help Center, Support, Terminate, scan your ID and settle what is due.", "Plans", "Termination");
        a.tags.add("terminate"); a.tags.add("cancel"); seed.put(a.id, a);
        a = new Article("203", "faq", "Which countries have roaming?", "Roaming works in every country with a partner network; the rates page lists them.", "Roaming", "Coverage");
        a.tags.add("roaming"); seed.put(a.id, a);
        articles.putAll(seed);
    }
}
