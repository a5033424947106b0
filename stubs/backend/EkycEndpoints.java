// Part of the backend stand-in (see BackendServer): identity checks (ID scan tokens and the KYC results polled after a
// scan), CPR update, eSIM switch and SIM replacement of a signed-in line with the service requests they open, and the
// guest SIM and device orders.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class EkycEndpoints {

    /** Dates on an ID card, as the app shows them. */
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** What an ID card says. */
    public static class IdDocument {
        public final String idNumber;
        public final String fullname;
        public final String birthDate;
        public final String nationality;
        public final String nationalityId;
        public String expiryDate;

        public IdDocument(String idNumber, String fullname, String birthDate, String nationality, String nationalityId,
                          String expiryDate) {
            this.idNumber = idNumber;
            this.fullname = fullname;
            this.birthDate = birthDate;
            this.nationality = nationality;
            this.nationalityId = nationalityId;
            this.expiryDate = expiryDate;
        }

        public boolean isExpired() {
            return LocalDate.parse(expiryDate, DATE).isBefore(LocalDate.now());
        }
    }

    /**
     * One ID scan: the token handed to the scanning SDK, whose it is (a signed-in MSISDN or a guest order's session),
     * why it was asked for, and the document that the scan vendor read, null until the vendor delivers it.
     */
    public static class Scan {
        public final String token;
        public final String owner;
        public final String purpose;
        public IdDocument document;
        public boolean used;

        Scan(String token, String owner, String purpose) {
            this.token = token;
            this.owner = owner;
            this.purpose = purpose;
        }
    }

    /** A line's SIM as the network knows it. */
    public static class Sim {
        public String type = "physical";
        /** A SIM change (switch or replacement) asked for and not done yet. */
        public boolean openRequest;
    }

    /** A service request that a paid SIM change opens, as the customer's requests list shows it. */
    public static class ServiceRequest {
        public final String srNumber = "SR" + transactionIds.incrementAndGet();
        public final String msisdn, type;
        /** "In Progress" until the change is done, then "Closed". */
        public String status = "In Progress";
        /** The eSIM profile that a switch to eSIM makes, to install on the phone; null for a physical SIM. */
        public String activationCode;

        ServiceRequest(String msisdn, String type) {
            this.msisdn = msisdn;
            this.type = type;
        }
    }

    /** Fees of the SIM changes, BHD. */
    static final BigDecimal ESIM_SWITCH_FEE = new BigDecimal("1.000");
    static final BigDecimal SIM_REPLACE_FEE = new BigDecimal("2.000");

    private static final AtomicLong transactionIds = new AtomicLong(700000);

    public static void register(BackendServer s) {
        seed(s.store);

        // CPR update of the signed-in customer
        s.on("cpr-update", EkycEndpoints::cprUpdate);
        s.on("cpr-update/get-kyc-results", r -> kycResults(r, scanOf(r.store, account(r).msisdn, "cpr_update"), null));
        s.on("cpr-update/update-cpr", EkycEndpoints::updateCpr);

        // eSIM switch and SIM replacement of a signed-in line
        s.on("sim-switch/check-eligibility", EkycEndpoints::simChangeEligibility);
        s.on("sim-switch/initiate-sim-switch", r -> {
            Account.Line line = simChangeLine(r);
            Scan scan = newScan(r.store, line.msisdn, purpose(r));
            return new JSONObject().put("success", 1).put("kyc_token", scan.token).put("userid", line.msisdn);
        });
        // the ID check of a prepaid line's move to postpaid (the move itself is the plans area's, see PlanEndpoints)
        s.on("upgrade/initiate-plan-migration", r -> {
            Account.Line line = migrationLine(r);
            Scan scan = newScan(r.store, line.msisdn, "plan_migration");
            return new JSONObject().put("success", 1).put("kyc_token", scan.token).put("userid", line.msisdn);
        });
        s.on("upgrade/get-kyc-results", EkycEndpoints::migrationKycResults);
        // guest SIM and device orders (the cart, numbers, promo codes and payment are the shop's, see ShopEndpoints)
        s.on("selfcareapi/plans", EkycEndpoints::plans);
        s.on("selfcareapi/recommendednumber", EkycEndpoints::recommendedNumber);
        s.on("selfcareapi/numberselection", EkycEndpoints::numberSelection);
        s.on("selfcareapi/deviceinfo", EkycEndpoints::deviceInfo);
        s.on("selfcareapi/recommendedplan", EkycEndpoints::recommendedPlan);
        s.on("selfcareapi/kyctoken", r -> {
            String owner = ShopEndpoints.owner(r);
            Scan scan = newScan(r.store, owner, "order");
            return new JSONObject().put("success", 1).put("token", scan.token).put("userid", owner);
        });
        s.on("selfcareapi/kycdata", r -> {
            Scan scan = scanOf(r.store, ShopEndpoints.owner(r), "order");
            if (scan == null || scan.document == null)
                return SignInEndpoints.error("Identity check", "Your ID is still being checked.");
            if (scan.document.isExpired()) return SignInEndpoints.error("Identity check", "The ID has expired.");
            if (r.param("kycupdate") != null) {
                // the shop's update of a signed-in customer's expired ID: the new card must be the holder's
                IdDocument holder = identities(r.store).get(account(r).msisdn);
                if (holder == null || !holder.idNumber.equals(scan.document.idNumber))
                    return SignInEndpoints.error("Identity check", "The ID does not belong to the account's holder.");
                holder.expiryDate = scan.document.expiryDate;
            }
            // an instant eSIM meets no courier: its contract is signed in the app
            boolean signs = "instantesim".equals(orderSimTypes(r.store).get(ShopEndpoints.owner(r)));
            return document(scan.document).put("issignaturerequired", signs ? 1 : 0).put("skipaddress", 0);
        });
        s.on("selfcareapi/leadcreate", EkycEndpoints::leadCreate);
        s.on("selfcareapi/changesimtype", EkycEndpoints::changeSimType);
        s.on("selfcareapi/deliverymethods", EkycEndpoints::deliveryMethods);
        s.on("selfcareapi/validateorder", EkycEndpoints::validateOrder);
        s.on("selfcareapi/ordersummary", EkycEndpoints::orderSummary);
        s.on("selfcareapi/customeraddress", EkycEndpoints::customerAddress);
        s.on("sim-switch/submit-payment", EkycEndpoints::simChangePayment);
        s.on("sim-switch/payment-status", EkycEndpoints::simChangePaymentStatus);
        s.on("sim-switch/get-kyc-results", r -> {
            Account.Line line = simChangeLine(r);
            BigDecimal fee = "sim_replace".equals(r.param("reason")) ? SIM_REPLACE_FEE : ESIM_SWITCH_FEE;
            return kycResults(r, scanOf(r.store, line.msisdn, purpose(r)), fee);
        });
        s.on("sim-switch/get-service-requests", EkycEndpoints::serviceRequestsOf);
        s.on("settings/get-esim-profile-details", EkycEndpoints::eSimProfileDetails);
    }

    // region data

    public static Map<String, IdDocument> identities(Store store) {
        return store.table("ekyc-identities");
    }

    public static Map<String, Scan> scans(Store store) {
        return store.table("ekyc-scans");
    }

    public static Map<String, Sim> sims(Store store) {
        return store.table("ekyc-sims");
    }

    /** The ID cards of the seeded accounts' holders (a test that lets one run out gives it back). */
    private static void seed(Store store) {
        identities(store).put("33000001", new IdDocument("900112345", "Sara Ahmed", "12/01/1990", "Bahraini", "BH",
                "31/01/2029"));
        identities(store).put("33000002", new IdDocument("850254321", "Ali Hasan", "25/02/1985", "Bahraini", "BH",
                "28/02/2030"));
    }

    /** The SIM of a line (a physical one unless set otherwise). */
    public static Sim sim(Store store, String msisdn) {
        return sims(store).computeIfAbsent(Store.localMsisdn(msisdn), k -> new Sim());
    }

    /**
     * The scan vendor read this document in the latest scan that has none yet (what the vendor reports to the backend
     * after the customer scans the ID in the SDK). Returns that scan, or null when no scan waits.
     */
    public static Scan deliverScan(Store store, IdDocument document) {
        Scan waiting = null;
        for (Scan scan : latestFirst(store))
            if (scan.document == null) {
                waiting = scan;
                break;
            }
        if (waiting != null) waiting.document = document;
        return waiting;
    }

    private static List<Scan> latestFirst(Store store) {
        List<Scan> all = new ArrayList<>(scans(store).values());
        all.sort((a, b) -> Long.compare(sequence(b.token), sequence(a.token)));
        return all;
    }

    private static long sequence(String token) {
        return Long.parseLong(token.substring(0, token.indexOf('-')));
    }

    static Scan newScan(Store store, String owner, String purpose) {
        String token = transactionIds.incrementAndGet() + "-" + UUID.randomUUID();
        Scan scan = new Scan(token, owner, purpose);
        scans(store).put(token, scan);
        return scan;
    }

    /** The latest scan of this owner for this purpose, or null. */
    static Scan scanOf(Store store, String owner, String purpose) {
        for (Scan scan : latestFirst(store))
            if (scan.owner.equals(owner) && scan.purpose.equals(purpose)) return scan;
        return null;
    }

    // endregion

    // region identity checks

    private static Account account(Request r) {
        return SignInEndpoints.account(r);
    }

    private static String purpose(Request r) {
        return "sim_replace".equals(r.param("reason")) ? "sim_replace" : "esim_switch";
    }

    /**
     * The KYC result of a scan, in the form the app polls: pending while the vendor has not read the card; for a
     * signed-in customer the card must be the holder's and valid.
     */
    static JSONObject kycResults(Request r, Scan scan, BigDecimal fee) throws JSONException {
        if (scan == null) return kycError("kyc-extraction-failed", "No identity check was started.");
        if (scan.document == null) return kycError("kyc-extraction-pending", "Your ID is being checked.");
        IdDocument document = scan.document;
        IdDocument holder = identities(r.store).get(Store.localMsisdn(scan.owner));
        if (holder != null && !holder.idNumber.equals(document.idNumber))
            return kycError("id-info-mismatch", "The ID does not belong to the line's owner.");
        if (document.isExpired()) return kycError("id-expired", "The ID has expired.");
        JSONObject answer = document(document);
        if (fee != null) answer.put("paymentamount", fee.doubleValue());
        return answer;
    }

    static JSONObject document(IdDocument document) throws JSONException {
        return new JSONObject().put("success", 1)
                .put("fullname", document.fullname)
                .put("birthdate", document.birthDate)
                .put("nationality", document.nationality)
                .put("nationalityid", document.nationalityId)
                .put("idnumber", document.idNumber)
                .put("expirydate", document.expiryDate);
    }

    private static JSONObject kycError(String code, String body) throws JSONException {
        return SignInEndpoints.error("Identity check", body).put("errorcode", code);
    }

    // endregion

    // region move to postpaid

    /** The signed-in customer's prepaid line that moves to postpaid. */
    private static Account.Line migrationLine(Request r) {
        Account account = account(r);
        Account.Line line = r.param("msisdn") == null ? account.primaryLine() : account.line(r.param("msisdn"));
        if (line == null || !line.isPrepaid())
            throw SignInEndpoints.failure(SignInEndpoints.error("Move to postpaid", "This line cannot move to postpaid."));
        return line;
    }

    /**
     * The ID check of a move to postpaid, in the statuses the app tells apart: pending until the vendor has read a
     * card; then the card must be the holder's (where the holder's card is known) and valid. The customer's email
     * comes with it, for the contract.
     */
    private static JSONObject migrationKycResults(Request r) throws JSONException {
        Account.Line line = migrationLine(r);
        Scan scan = scanOf(r.store, line.msisdn, "plan_migration");
        if (scan == null) return kycError("kyc-extraction-failed", "No identity check was started.");
        if (scan.document == null) return kycError("kyc-extraction-pending", "Your ID is being checked.");
        IdDocument holder = identities(r.store).get(Store.localMsisdn(line.msisdn));
        if (holder != null && !holder.idNumber.equals(scan.document.idNumber))
            return kycError("cpr-mismatch", "The ID does not belong to the line's owner.");
        if (scan.document.isExpired()) return kycError("cpr-expired", "The ID has expired.");
        return document(scan.document).put("email", account(r).email);
    }

    // endregion

    // region CPR update

    /** Whether the holder's CPR card has run out; without notoken=1 it also starts the scan of the new card. */
    private static JSONObject cprUpdate(Request r) throws JSONException {
        Account account = account(r);
        IdDocument identity = identities(r.store).get(account.msisdn);
        boolean expired = identity != null && identity.isExpired();
        JSONObject answer = new JSONObject().put("success", 1).put("cprexpired", expired ? 1 : 0);
        if (expired && r.param("notoken") == null) {
            Scan scan = newScan(r.store, account.msisdn, "cpr_update");
            answer.put("kyc_token", scan.token).put("userid", account.msisdn);
        }
        return answer;
    }

    /** Takes the card of the latest finished CPR scan as the holder's. */
    private static JSONObject updateCpr(Request r) throws JSONException {
        Account account = account(r);
        Scan scan = scanOf(r.store, account.msisdn, "cpr_update");
        IdDocument identity = identities(r.store).get(account.msisdn);
        if (scan == null || scan.document == null || scan.used || identity == null
                || !identity.idNumber.equals(scan.document.idNumber) || scan.document.isExpired())
            throw SignInEndpoints.failure(SignInEndpoints.error("CPR update", "No valid ID card was scanned."));
        scan.used = true;
        identity.expiryDate = scan.document.expiryDate;
        return new JSONObject().put("success", 1);
    }

    // endregion

    // region eSIM switch and SIM replacement

    /** The signed-in account's line named by msisdn (its first line without one). */
    private static Account.Line simChangeLine(Request r) {
        Account account = account(r);
        String msisdn = r.param("msisdn");
        Account.Line line = msisdn == null || msisdn.isEmpty() ? account.primaryLine() : account.line(msisdn);
        if (line == null)
            throw SignInEndpoints.failure(SignInEndpoints.error("SIM", "This line is not on your account."));
        return line;
    }

    /**
     * A voice line of an admin account can change its SIM when no change is open; an eSIM switch also needs a
     * physical SIM now.
     */
    private static JSONObject simChangeEligibility(Request r) throws JSONException {
        Account account = account(r);
        Account.Line line = simChangeLine(r);
        Sim sim = sim(r.store, line.msisdn);
        boolean replace = "sim_replace".equals(r.param("reason"));
        String refused = null;
        if (!account.admin || !"voice".equalsIgnoreCase(line.type)) refused = "user-not-eligible";
        else if (sim.openRequest) refused = "open-request-error";
        else if (!replace && "esim".equals(sim.type)) refused = "already-has-esim";
        if (refused != null)
            return SignInEndpoints.error("Not eligible", "This line cannot change its SIM now.").put("errorcode", refused);
        IdDocument holder = identities(r.store).get(account.msisdn);
        String idType = holder != null && "BH".equals(holder.nationalityId) ? "bahraini id" : "passport";
        return new JSONObject().put("success", 1).put("idtype", idType);
    }

    /**
     * Payment of a SIM change whose ID check passed, through the card gateway of the payments area (or BenefitPay or
     * the wallet, which answer a transaction to pay in their app). The fee is kept under a key that is no line, so
     * that settling the payment credits no balance.
     */
    private static JSONObject simChangePayment(Request r) throws JSONException {
        Account.Line line = simChangeLine(r);
        String reason = "sim_replace".equals(r.param("reason")) ? "sim_replace" : "esim_switch";
        Scan scan = scanOf(r.store, line.msisdn, reason);
        JSONObject kyc = kycResults(r, scan, null);
        if (kyc.optInt("success") != 1) return kyc;
        String method = r.param("payment_method");
        PaymentEndpoints.Order order = new PaymentEndpoints.Order("SC" + transactionIds.incrementAndGet(), reason, method,
                account(r).msisdn);
        order.amounts.put("sim-change:" + line.msisdn, "sim_replace".equals(reason) ? SIM_REPLACE_FEE : ESIM_SWITCH_FEE);
        PaymentEndpoints.orders(r.store).put(order.id, order);
        simChanges(r.store).put(order.id, line.msisdn);
        if ("benefit_pay".equals(method) || "stc_pay".equals(method))
            return new JSONObject().put("success", 1).put("transaction_id", order.id).put("amount", order.total().doubleValue());
        return new JSONObject().put("success", 1).put("payment_form", PaymentEndpoints.paymentForm(order))
                .put("redirect_url", PaymentEndpoints.REDIRECT_URL).put("cancel_url", PaymentEndpoints.CANCEL_URL);
    }

    /** The signed-in customer's contact details and delivery address (the default one of the shop), for a new SIM. */
    private static JSONObject customerAddress(Request r) throws JSONException {
        Account account = account(r);
        JSONObject answer = new JSONObject().put("success", 1).put("email", account.email == null ? "" : account.email)
                .put("contactNumber", account.msisdn).put("country", "BH");
        for (ShopEndpoints.Address a : ShopEndpoints.cart(r.store, "account:" + account.msisdn).addresses)
            if (a.isDefault) answer.put("BuildNo", a.building).put("floorNumber", a.floor).put("RoadNo", a.road)
                    .put("blockNumber", a.block).put("city", a.city);
        return answer;
    }

    /** The line of each SIM change payment, by payment reference. */
    static Map<String, String> simChanges(Store store) {
        return store.table("ekyc-sim-changes");
    }

    /** A paid SIM change is carried out once: the line gets its eSIM, or a new SIM is on its way. */
    private static JSONObject simChangePaymentStatus(Request r) throws JSONException {
        String reference = r.param("transactionId") != null ? r.param("transactionId") : r.param("transaction_id");
        PaymentEndpoints.Order order = PaymentEndpoints.order(r.store, reference);
        if (!order.kind.equals("sim_replace") && !order.kind.equals("esim_switch") && !HelpCenterEndpoints.isRequestPayment(order)
                || !"paid".equals(order.status))
            return SignInEndpoints.error("Payment unsuccessful", "The payment of BHD " + money(order.total()) + " was not taken.");
        String msisdn = simChanges(r.store).remove(order.id);
        if (msisdn != null) {
            if ("sim_replace".equals(order.kind)) sim(r.store, msisdn).openRequest = true;
            else sim(r.store, msisdn).type = "esim";
            openServiceRequest(r.store, msisdn, order.kind);
        }
        HelpCenterEndpoints.carryOut(r.store, order);
        return new JSONObject().put("success", 1).put("transaction_id", order.id).put("amount", order.total().doubleValue())
                .put("payment_status", "1").put("sr_succeeded", "1");
    }

    /** All service requests, oldest first. */
    public static List<ServiceRequest> serviceRequests(Store store) {
        Map<String, List<ServiceRequest>> table = store.table("ekyc-service-requests");
        return table.computeIfAbsent("all", k -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    /**
     * The request of a paid SIM change: a new SIM is on its way (in progress), while a switch to eSIM is done at once,
     * its profile made with an activation code that follows from the request's number.
     */
    public static ServiceRequest openServiceRequest(Store store, String msisdn, String kind) {
        boolean eSim = !"sim_replace".equals(kind);
        ServiceRequest request = new ServiceRequest(Store.localMsisdn(msisdn), eSim ? "Switch to eSIM" : "SIM replacement");
        if (eSim) {
            request.status = "Closed";
            request.activationCode = activationCode(request.srNumber, request.msisdn);
        }
        serviceRequests(store).add(request);
        return request;
    }

    /** The activation code of an eSIM profile made for a line by a request or order (its reference). */
    static String activationCode(String reference, String msisdn) {
        return "LPA:1$smdp.operator.example$" + reference + "-" + msisdn;
    }

    /** The requests of the signed-in account's lines, newest first. */
    private static JSONObject serviceRequestsOf(Request r) throws JSONException {
        Account account = account(r);
        JSONArray list = new JSONArray();
        List<ServiceRequest> all = new ArrayList<>(serviceRequests(r.store));
        java.util.Collections.reverse(all);
        for (ServiceRequest sr : all)
            if (account.line(sr.msisdn) != null)
                list.put(new JSONObject().put("msisdn", sr.msisdn).put("srnumber", sr.srNumber).put("status", sr.status)
                        .put("type", sr.type).put("activationcode", sr.activationCode == null ? "" : sr.activationCode));
        return new JSONObject().put("success", 1).put("requests", list);
    }

    /**
     * Whether a line's eSIM profile may be installed: the line has an eSIM now and a done switch made its profile.
     * The stand-in's callers are on this machine, which counts as in the country (geolocation_allowed).
     */
    private static JSONObject eSimProfileDetails(Request r) throws JSONException {
        Account.Line line = simChangeLine(r);
        boolean profile = false;
        for (ServiceRequest sr : serviceRequests(r.store))
            profile |= sr.msisdn.equals(line.msisdn) && sr.activationCode != null && "Closed".equals(sr.status);
        int allowed = profile && "esim".equals(sim(r.store, line.msisdn).type) ? 1 : 0;
        return new JSONObject().put("success", 1).put("allow_download", allowed).put("geolocation_allowed", 1);
    }

    // endregion


    // region guest SIM and device orders

    /** Leads (customers the shop calls back), in the order they came. */
    public static List<JSONObject> leads(Store store) {
        Map<String, List<JSONObject>> table = store.table("ekyc-leads");
        return table.computeIfAbsent("all", k -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    /** What the SIM order's eSIM "Learn more" tells. */
    static final String ESIM_HELP = "An eSIM is a SIM built into your phone, so there is no card to insert or wait for. "
            + "Once your order is placed, you add the line in your phone's settings with the QR code we send you, "
            + "or right away on this phone with an instant eSIM. Your phone must support eSIM.";

    /**
     * The plan catalogue for a SIM order, its postpaid plans on a year's contract; a device's plans (asked for with the
     * device's contract) run for that contract's months. A guest without a session gets a new one.
     */
    static JSONObject plans(Request r) throws JSONException {
        String session = r.param("sessionid");
        if (r.header("x-stc-auth-signature") != null) SignInEndpoints.account(r);
        if (session == null || session.isEmpty() || "null".equals(session)) session = UUID.randomUUID().toString();
        String months = contractMonths(r.param("contractpartcode"));
        JSONArray prepaidVoice = new JSONArray(), prepaidData = new JSONArray();
        JSONArray postpaidVoice = new JSONArray(), contracts = new JSONArray();
        for (ShopEndpoints.Plan plan : ShopEndpoints.PLANS) {
            JSONObject json = new JSONObject().put("product_id", plan.partCode).put("plan_part_code", plan.partCode)
                    .put("name", plan.name).put("price", ShopEndpoints.money(plan.mrc))
                    .put("pricewithvat", ShopEndpoints.money(plan.mrc.multiply(BigDecimal.ONE.add(ShopEndpoints.VAT_RATE))))
                    .put("validity", "30 days").put("category_id", plan.type);
            if ("prepaid".equals(plan.type)) {
                prepaidVoice.put(json);
                prepaidData.put(new JSONObject(json.toString()));
            } else {
                postpaidVoice.put(postpaid(json, months));
                contracts.put(plan.partCode + "-" + months);
            }
        }
        return new JSONObject().put("success", 1).put("sessionid", session)
                .put("plans", new JSONObject().put("voice", prepaidVoice).put("data", prepaidData))
                .put("postpaid_plans", new JSONObject().put("voice", new JSONObject().put("postpaid", postpaidVoice)))
                .put("plan_categories", new JSONObject()
                        .put("prepaid", new JSONObject().put("meta", "Prepaid").put("name", "prepaid"))
                        .put("postpaid", new JSONObject().put("meta", "Postpaid").put("name", "postpaid")))
                .put("contract_durations", new JSONObject().put(months, contracts))
                .put("sim_types", array(
                        new JSONObject().put("title", "Physical SIM").put("subtitle", "Delivered to you").put("esim", 0),
                        new JSONObject().put("title", "eSIM").put("subtitle", "Ready in minutes").put("esim", 1),
                        new JSONObject().put("title", "Instant eSIM").put("subtitle", "Activate it now on this phone").put("esim", 2)))
                .put("delivery_charges", new JSONObject()
                        .put("normal", new JSONObject().put("name", "normal").put("price", "0").put("title", "Free delivery")
                                .put("subtitle", "2 to 3 working days").put("default", true)))
                .put("esim_html", ESIM_HELP);
    }

    /** The months of a contract part code (PLAN-MONTHS); a year without one. */
    private static String contractMonths(String contract) {
        return contract == null ? "12" : contract.substring(contract.lastIndexOf('-') + 1);
    }

    private static JSONObject postpaid(JSONObject plan, String months) throws JSONException {
        return plan.put("contract_part_code", plan.getString("plan_part_code") + "-" + months).put("contract_duration", months);
    }

    /** Months of a device's instalments. */
    static final int DEVICE_MONTHS = 24;

    /**
     * A device of the shop's catalogue with what its configuration screen needs: the colours of its storage, a
     * physical SIM slot, and its price in full or in monthly instalments (the price over DEVICE_MONTHS, nothing upfront).
     */
    private static JSONObject deviceInfo(Request r) throws JSONException {
        ShopEndpoints.Device d = ShopEndpoints.device(r.param("productid"));
        if (d == null) return SignInEndpoints.error("Device", "This device is no longer available.");
        return new JSONObject().put("success", 1).put("device", ShopEndpoints.deviceJson(d));
    }

    /** The cheapest postpaid plan goes with a device bought in instalments, for the device's contract, with a number that nobody holds. */
    private static JSONObject recommendedPlan(Request r) throws JSONException {
        ShopEndpoints.Plan cheapest = null;
        for (ShopEndpoints.Plan plan : ShopEndpoints.PLANS)
            if ("postpaid".equals(plan.type) && (cheapest == null || plan.mrc.compareTo(cheapest.mrc) < 0)) cheapest = plan;
        String months = contractMonths(r.param("contractpartcode"));
        JSONObject plan = postpaid(new JSONObject().put("product_id", cheapest.partCode).put("plan_part_code", cheapest.partCode)
                .put("name", cheapest.name).put("price", ShopEndpoints.money(cheapest.mrc))
                .put("pricewithvat", ShopEndpoints.money(cheapest.mrc.multiply(BigDecimal.ONE.add(ShopEndpoints.VAT_RATE)))), months)
                .put("benefits", new JSONArray());
        return new JSONObject().put("success", 1).put("recommendedplan", plan).put("recommendednumber", recommendedNumber(r));
    }

    /** A number that nobody holds, different for each session. */
    private static JSONObject recommendedNumber(Request r) throws JSONException {
        String owner = ShopEndpoints.owner(r);
        Map<String, String> reserved = ShopEndpoints.reservedNumbers(r.store);
        for (String number : reserved.keySet())
            if (owner.equals(reserved.get(number))) return numberJson(number);
        for (int n = 39000000 + Math.floorMod(owner.hashCode(), 90000); ; n++) {
            String number = String.valueOf(n);
            if (!reserved.containsKey(number) && r.store.accountOfLine(number) == null) return numberJson(number);
        }
    }

    /**
     * Other numbers for an order: numbers that nobody holds or has reserved, holding the digits searched for (the
     * number parameter), from the session's own range on. All are standard numbers at no charge (the shop charges
     * nothing for a number); a prepaid plan's are one list.
     */
    private static JSONObject numberSelection(Request r) throws JSONException {
        String owner = ShopEndpoints.owner(r);
        String search = r.param("number") == null ? "" : r.param("number").replaceAll("\\D", "");
        ShopEndpoints.Plan plan = r.param("planpartcode") == null ? null : ShopEndpoints.plan(r.param("planpartcode"));
        Map<String, String> reserved = ShopEndpoints.reservedNumbers(r.store);
        JSONArray free = new JSONArray();
        int start = 39000000 + Math.floorMod(owner.hashCode(), 90000);
        for (int n = start; n < 40000000 && free.length() < 20; n++) {
            String number = String.valueOf(n);
            if (number.contains(search) && !reserved.containsKey(number) && r.store.accountOfLine(number) == null) free.put(number);
        }
        JSONObject answer = new JSONObject().put("success", 1).put("numbers", new JSONObject().put("Standard", free))
                .put("isprepaid", plan != null && "prepaid".equals(plan.type) ? 1 : 0);
        return answer.put("vanity", new JSONObject().put("Standard", 0)).put("mapping", new JSONObject().put("Standard", "bronze_numbers"))
                .put("sorting", new JSONObject().put("bronze_numbers", 1));
    }

    private static JSONObject numberJson(String number) throws JSONException {
        return new JSONObject().put("success", 1).put("number", number).put("category", "Standard").put("categoryid", "1")
                .put("duration", "0");
    }

    /** A customer left their name and number for a call back; all three fields are needed. */
    private static JSONObject leadCreate(Request r) throws JSONException {
        String name = r.param("fullname"), contact = r.param("contactnumber"), email = r.param("email");
        if (name == null || name.trim().isEmpty() || contact == null || !contact.replaceAll("\\D", "").matches("\\d{8,12}"))
            return SignInEndpoints.error("Call back", "Please enter your name and a contact number.");
        leads(r.store).add(new JSONObject().put("sessionid", r.param("sessionid")).put("fullname", name)
                .put("contactnumber", contact).put("email", email).put("leadtype", r.param("leadtype")));
        return new JSONObject().put("success", 1);
    }

    /** The SIM of each guest order (physical, esim or instantesim), by cart owner. */
    public static Map<String, String> orderSimTypes(Store store) {
        return store.table("ekyc-order-simtypes");
    }

    /** The SIM type of an order whose cart holds a plan with its number. */
    private static JSONObject changeSimType(Request r) throws JSONException {
        String owner = ShopEndpoints.owner(r), type = r.param("simtype");
        if (!List.of("physical", "esim", "instantesim").contains(String.valueOf(type)))
            return SignInEndpoints.error("SIM type", "Please choose a SIM type.");
        ShopEndpoints.CartItem line = numberedPlan(r.store, owner);
        if (line == null)
            return SignInEndpoints.error("Your order", "Please choose a plan and a number.");
        line.simType = type;
        orderSimTypes(r.store).put(owner, type);
        return new JSONObject().put("success", 1);
    }

    /** How the SIM reaches the customer: an eSIM needs no courier, a physical SIM comes by normal or express delivery. */
    private static JSONObject deliveryMethods(Request r) throws JSONException {
        String type = r.param("simtype");
        if (type == null) type = orderSimTypes(r.store).getOrDefault(ShopEndpoints.owner(r), "physical");
        JSONObject methods = new JSONObject();
        if (type.contains("esim")) {
            methods.put("digital", new JSONObject().put("price", "0").put("title", "By email").put("subtitle", "The eSIM's QR code"));
            return new JSONObject().put("success", 1).put("default_delivery", "digital").put("delivery_charges", methods);
        }
        methods.put("normal", new JSONObject().put("price", "0").put("title", "Free delivery").put("subtitle", "2 to 3 working days"));
        methods.put("express", new JSONObject().put("price", "1.000").put("title", "Express delivery").put("subtitle", "Today"));
        return new JSONObject().put("success", 1).put("default_delivery", "normal").put("delivery_charges", methods);
    }

    private static ShopEndpoints.CartItem numberedPlan(Store store, String owner) {
        for (ShopEndpoints.CartItem item : ShopEndpoints.cart(store, owner).items)
            if (item.plan != null && item.number != null) return item;
        return null;
    }

    /** The order is valid once the applicant's ID was read and the cart holds a plan with its number, or a device bought outright. */
    private static JSONObject validateOrder(Request r) throws JSONException {
        String owner = ShopEndpoints.owner(r);
        Scan scan = scanOf(r.store, owner, "order");
        if (scan == null || scan.document == null)
            return SignInEndpoints.error("Your order", "Please verify your identity first.");
        if (numberedPlan(r.store, owner) != null) return new JSONObject().put("success", 1);
        for (ShopEndpoints.CartItem item : ShopEndpoints.cart(r.store, owner).items)
            if (item.device != null && item.plan == null) return new JSONObject().put("success", 1);
        return SignInEndpoints.error("Your order", "Please choose a plan and a number.");
    }

    /** What the order costs now: the first month of its plan (or a device bought outright), the SIM delivery, VAT and the promo discount; its total upfront is what is paid now before VAT, as the cart's. */
    private static JSONObject orderSummary(Request r) throws JSONException {
        String owner = ShopEndpoints.owner(r);
        ShopEndpoints.Cart cart = ShopEndpoints.cart(r.store, owner);
        ShopEndpoints.CartItem line = null;
        for (ShopEndpoints.CartItem item : cart.items) if (item.plan != null) line = item;
        if (line == null && cart.upfront().signum() == 0) return SignInEndpoints.error("Your order", "Please choose a plan.");
        JSONObject json = new JSONObject().put("success", 1).put("device_upfront", cart.upfront().add(cart.mrc()).doubleValue())
                .put("delivery_price", 0.0).put("vat", cart.vat().doubleValue()).put("totalprice", cart.total().doubleValue());
        if (line != null)
            json.put("plan_price", line.plan.mrc.doubleValue()).put("total_plan_price", line.plan.mrc.doubleValue())
                .put("plan_cart_id", line.id).put("number", line.number).put("number_category", "Standard")
                .put("number_categoryid", "1").put("number_category_duration", "0");
        if (cart.promoCode != null)
            json.put("discount_coupon", new JSONObject().put("code", cart.promoCode).put("amount", cart.discount().doubleValue()));
        return json;
    }

    // endregion

    static BigDecimal money(BigDecimal amount) {
        return amount.setScale(3, RoundingMode.HALF_UP);
    }

    static JSONArray array(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return array;
    }
}
