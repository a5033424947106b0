// Part of the backend stand-in (see BackendServer): bills and balances, payment orders (bill, recharge, quick pay,
// auto pay), the card gateway's form, the payment status computed from the order, vouchers, saved cards, auto pay and
// line reconnection. The card issuer, BenefitPay and the wallet are billing services: nothing here pays an order unless
// a test puts in a paying CardIssuer or marks an order paid (as the bank would) by code of its own.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PaymentEndpoints {

    /** One payment the app asked for: what it pays (amount per MSISDN), how, and how it ended. */
    public static class Order {
        public final String id;
        public final String kind;                 // "bill", "recharge", "quickpay"
        public final String method;               // the app's payment_method
        public final Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        public final String payer;                // the signed-in account, or null for a guest
        public String status = "pending";         // "pending", "paid", "declined"
        public String statusCode;                 // the gateway's code once the card form is sent
        public boolean saveCard;
        public String cardLastFour;
        public String cardType;
        public BigDecimal fees = BigDecimal.ZERO; // the processing fee of each prepaid line's recharge
        public final long created = System.currentTimeMillis();

        Order(String id, String kind, String method, String payer) {
            this.id = id;
            this.kind = kind;
            this.method = method;
            this.payer = payer;
        }

        public BigDecimal total() {
            BigDecimal sum = fees;
            for (BigDecimal amount : amounts.values()) sum = sum.add(amount);
            return sum;
        }
    }

    /** A card saved by an account. */
    public static class SavedCard {
        public final String id;
        public final String cardType;
        public final String lastFour;
        public final String expiry;     // MM/yy

        SavedCard(String id, String cardType, String lastFour, String expiry) {
            this.id = id;
            this.cardType = cardType;
            this.lastFour = lastFour;
            this.expiry = expiry;
        }
    }

    /** The bank behind a card: decides whether a charge goes through. */
    public interface CardIssuer {
        boolean approves(String cardNumber, BigDecimal amount);
    }

    /** No issuer here ever approves a charge. */
    public static final CardIssuer DECLINING = (cardNumber, amount) -> false;

    public static CardIssuer issuer = DECLINING;

    /** The gateway's answer codes (the redirect's statusCode): 0 paid, 51 declined by the issuer. */
    static final String STATUS_PAID = "0", STATUS_DECLINED = "51";

    /** Amount limits of one payment, BHD. */
    static final BigDecimal MIN_AMOUNT = new BigDecimal("0.400"), MAX_AMOUNT = new BigDecimal("1000");

    static final String GATEWAY = "https://paygateway.operator.example/gateway/pay";
    static final String REDIRECT_URL = "https://backendapi.operator.example/payments/return";
    static final String CANCEL_URL = "https://backendapi.operator.example/payments/cancel";

    private static final AtomicLong ids = new AtomicLong(7000100);

    public static void register(BackendServer s) {
        seed(s.store);
        s.on("payments", PaymentEndpoints::payments);
        s.on("payments/payment-methods", r -> new JSONObject().put("success", 1)
                .put("payment_methods", savedCardsJson(r.store, SignInEndpoints.account(r))));
        s.on("payments/submit-payment", r -> submit(r, "bill", SignInEndpoints.account(r).msisdn));
        s.on("recharge", PaymentEndpoints::recharge);
        s.on("recharge/msisdns", r -> new JSONObject().put("success", 1).put("msisdns", MainScreenEndpoints.lines(SignInEndpoints.account(r))));
        s.on("recharge/submit-recharge", r -> submit(r, "recharge", SignInEndpoints.account(r).msisdn));
        s.on("quickpay/validate-number", PaymentEndpoints::validateQuickpayNumber);
        s.on("quickpay/submit-payment", r -> submit(r, "quickpay", signedInOrNull(r)));
        s.on("gateway/pay", PaymentEndpoints::gatewayPay);
        s.on("paymentstatus", r -> status(r, order(r.store, r.param("transactionId"))));
        s.on("paymentstatus/benefit-confirm", r -> status(r, order(r.store, r.param("transaction_id"))));
        s.on("paymentstatus/payment-receipt-email", PaymentEndpoints::receiptEmail);
        s.on("payments/get-last-bill", PaymentEndpoints::lastBill);
        s.on("payments/download-bill", PaymentEndpoints::downloadBill);
        s.on("recharge/voucher-submit", PaymentEndpoints::voucherSubmit);
        s.on("manage-payment-methods", r -> new JSONObject().put("success", 1)
                .put("payment_methods", savedCardsJson(r.store, SignInEndpoints.account(r))));
        s.on("manage-payment-methods/add-credit-card", PaymentEndpoints::cardForm);
        s.on("manage-payment-methods/status", PaymentEndpoints::cardSaved);
        s.on("manage-payment-methods/delete-credit-card", PaymentEndpoints::deleteCard);
        s.on("auto-pay", PaymentEndpoints::autoPay);
        s.on("auto-pay/activate", PaymentEndpoints::activateAutoPay);
        s.on("auto-pay/status", PaymentEndpoints::autoPayStatus);
        s.on("auto-pay/deactivate", r -> {
            autoPays(r.store).remove(ownLine(r).msisdn);
            return new JSONObject().put("success", 1);
        });
        s.on("paygo/status", r -> new JSONObject().put("success", 1).put("paygo_status", paygoState(r, ownLine(r).msisdn)));
        s.on("paygo/manage-paygo", PaymentEndpoints::managePaygo);
        s.on("summary/line-reconnection", PaymentEndpoints::reconnectionLines);
        s.on("summary/line-reconnection-submit", PaymentEndpoints::reconnect);
    }

    //--------------------------------------------------
    // Data
    //--------------------------------------------------

    public static Map<String, Order> orders(Store store) {
        return store.table("payment_orders");
    }

    public static Map<String, List<SavedCard>> savedCards(Store store) {
        return store.table("saved_cards");
    }

    /** Prepaid vouchers by code: their value in BHD; a used voucher is removed. */
    public static Map<String, BigDecimal> vouchers(Store store) {
        return store.table("vouchers");
    }

    /** Recharge amounts offered to prepaid lines (price BHD -> validity days), and the fee on each. */
    static final String[][] RECHARGE_AMOUNTS = {{"1", "7"}, {"2", "15"}, {"3", "30"}, {"5", "30"}, {"10", "60"}};
    static final BigDecimal PROCESSING_FEE = new BigDecimal("0.100");

    private static void seed(Store store) {
        vouchers(store).put("123456789012", new BigDecimal("2.000"));
        vouchers(store).put("987654321098", new BigDecimal("5.000"));
        List<SavedCard> cards = new ArrayList<>();
        cards.add(new SavedCard("CC-1001", "VISA", "4242", "12/29"));
        savedCards(store).put("33000002", cards);
        // Each postpaid line's last bill is issued with the amount due at the start; later payments leave it as it is.
        for (Account account : store.accounts().values())
            for (Account.Line line : account.lines)
                if (!line.isPrepaid() && line.billDueDate != null) lastBills(store).put(line.msisdn, line.amountDue);
    }

    private static String signedInOrNull(Request r) {
        if (r.header("x-stc-auth-signature") == null) return null;
        return SignInEndpoints.account(r).msisdn;
    }

    static Order order(Store store, String id) {
        Order order = id == null ? null : orders(store).get(id.trim());
        if (order == null)
            throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "No payment with this reference."));
        return order;
    }

    static BigDecimal money(BigDecimal value) {
        return value.setScale(3, RoundingMode.HALF_UP);
    }

    //--------------------------------------------------
    // Bills
    //--------------------------------------------------

    /** The postpaid lines of the signed-in account with their bills (my postpaid, all=0, and all postpaid, all=1). */
    private static Object payments(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        JSONArray msisdns = new JSONArray();
        JSONArray billing = new JSONArray();
        for (Account.Line line : account.lines) {
            if (line.isPrepaid()) continue;
            msisdns.put(new JSONObject().put("MSISDN", "973" + line.msisdn).put("accountNumber", line.accountNumber)
                    .put("parentAccountNumber", line.accountNumber).put("serviceType", line.serviceType)
                    .put("accountStatus", line.status).put("Nickname", line.nickname).put("Payment_MSISDN", "973" + line.msisdn));
            String due = money(line.amountDue).toPlainString();
            billing.put(new JSONObject().put("msisdn", "973" + line.msisdn).put("BAN", line.accountNumber)
                    .put("service_plan", line.planName).put("status", line.status)
                    .put("outstanding_amount", due).put("billed_amount", due).put("unbilled_amount", "0.000")
                    .put("billedAmountDue", due).put("BillDueDate", line.billDueDate).put("_payment_amount", due)
                    .put("_full_amount", due).put("unbilled_amount_with_vat", 0).put("unbilled_and_billed", line.amountDue.doubleValue())
                    .put("detail", new JSONObject().put("MSISDN", "973" + line.msisdn).put("billedAmount", due)
                            .put("billedAmountDue", due).put("BANAccountNumber", line.accountNumber).put("BillDueDate", line.billDueDate)));
        }
        return new JSONObject().put("success", 1).put("msisdns", msisdns).put("billing_accounts", billing)
                .put("payment_methods", savedCardsJson(r.store, account))
                .put("minimum_postpaid_amount", MIN_AMOUNT.doubleValue()).put("autosubscribe_enabled", true)
                .put("account_summary", new JSONObject().put("bill_due_date", account.primaryLine().billDueDate)
                        .put("bill_date", billDate(account.primaryLine())));
    }

    static JSONArray savedCardsJson(Store store, Account account) throws JSONException {
        JSONArray methods = new JSONArray();
        for (SavedCard card : savedCards(store).getOrDefault(account.msisdn, new ArrayList<>()))
            methods.put(new JSONObject().put("row_id", card.id).put("card_type", card.cardType)
                    .put("expiry_date", card.expiry).put("is_valid", true).put("last_four_digits", card.lastFour));
        return methods;
    }

    /** The signed-in account's prepaid lines with their balances, the recharge amounts and the saved cards. */
    private static Object recharge(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Account.Line own = account.primaryLine();
        JSONArray balances = new JSONArray();
        for (Account.Line line : account.lines)
            if (line.isPrepaid())
                balances.put(new JSONObject().put("msisdn", "973" + line.msisdn).put("service_package", line.type)
                        .put("balance", money(line.balance).toPlainString()).put("expiry", line.billDueDate));
        return new JSONObject().put("success", 1).put("line_status", own.status).put("line_status_color", own.statusColor)
                .put("service_package", own.type).put("service_type", own.serviceType)
                .put("minimum_prepaid_amount", MIN_AMOUNT.doubleValue()).put("autosubscribe_enabled", true)
                .put("accounts_balance", balances).put("payment_methods", savedCardsJson(r.store, account))
                .put("recharge_amounts", rechargeAmounts());
    }

    //--------------------------------------------------
    // Payment orders
    //--------------------------------------------------

    /**
     * A bill, recharge or quick pay order: the amount goes to one MSISDN (msisdn) or is split over several
     * (payment_msisdns, a JSON object MSISDN -> amount or {amount, banpoid}, or a list of {msisdn, amount}). Card
     * methods answer the gateway's form; BenefitPay and the wallet answer the order for their SDK; a saved card is
     * charged at once.
     */
    private static Object submit(Request r, String kind, String payer) throws JSONException {
        String method = r.param("payment_method");
        if (method == null || method.isEmpty())
            throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "Choose a payment method."));
        Order order = new Order(String.valueOf(ids.incrementAndGet()), kind, method, payer);
        BigDecimal amount = amount(r.param("amount"));
        String msisdn = r.param("msisdn");
        if (msisdn != null && !msisdn.isEmpty()) {
            order.amounts.put(Store.localMsisdn(msisdn), amount);
        } else {
            splitOver(order, r.param("payment_msisdns"), amount);
        }
        if (order.amounts.isEmpty())
            throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "Enter the number to pay for."));
        for (Map.Entry<String, BigDecimal> part : order.amounts.entrySet()) {
            Account account = r.store.accountOfLine(part.getKey());
            if (account == null)
                throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "The number " + part.getKey() + " is not ours."));
            checkLimits(part.getValue());
            if (account.line(part.getKey()).isPrepaid()) order.fees = order.fees.add(PROCESSING_FEE);
        }
        order.saveCard = "1".equals(r.param("savecc"));
        orders(r.store).put(order.id, order);

        switch (method) {
            case "benefit_pay":
            case "stc_pay":
                return new JSONObject().put("success", 1).put("transaction_id", order.id).put("amount", order.total().doubleValue());
            case "saved_cc": {
                SavedCard card = savedCard(r.store, payer, r.param("ccid"));
                settle(r.store, order, issuer.approves(card.id, order.total()));
                return new JSONObject().put("success", 1).put("transaction_id", order.id)
                        .put("requestor_msisdn", payer == null ? "" : "973" + payer)
                        .put("status_code", Integer.parseInt(order.statusCode))
                        .put("status_description", "paid".equals(order.status) ? "Approved" : "Declined by the card issuer");
            }
            case "samsung_pay":
                return samsungPay(r, order);
            default:
                return new JSONObject().put("success", 1).put("payment_form", paymentForm(order))
                        .put("redirect_url", REDIRECT_URL).put("cancel_url", CANCEL_URL);
        }
    }

    private static BigDecimal amount(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (RuntimeException e) {
            throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "Enter a valid amount."));
        }
    }

    static void checkLimits(BigDecimal amount) {
        if (amount.compareTo(MIN_AMOUNT) < 0)
            throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "The minimum amount is BHD " + MIN_AMOUNT.toPlainString() + "."));
        if (amount.compareTo(MAX_AMOUNT) > 0)
            throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "The maximum amount is BHD " + MAX_AMOUNT.toPlainString() + "."));
    }

    private static void splitOver(Order order, String msisdns, BigDecimal total) throws JSONException {
        if (msisdns == null || msisdns.trim().isEmpty()) return;
        Object parsed = msisdns.trim().startsWith("[") ? new JSONArray(msisdns) : new JSONObject(msisdns);
        if (parsed instanceof JSONObject) {
            JSONObject map = (JSONObject) parsed;
            for (String key : map.keySet()) {
                Object value = map.get(key);
                order.amounts.put(Store.localMsisdn(key), amount(value instanceof JSONObject
                        ? ((JSONObject) value).optString("amount") : value.toString()));
            }
        } else {
            JSONArray list = (JSONArray) parsed;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                order.amounts.put(Store.localMsisdn(item.optString("msisdn")), amount(item.optString("amount")));
            }
        }
        // The total of several recharges may carry each one's processing fee.
        BigDecimal fees = PROCESSING_FEE.multiply(BigDecimal.valueOf(order.amounts.size()));
        if (order.total().compareTo(total) != 0 && !("recharge".equals(order.kind) && order.total().add(fees).compareTo(total) == 0))
            throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "The amounts do not add up to the total."));
    }

    private static SavedCard savedCard(Store store, String payer, String id) {
        for (SavedCard card : savedCards(store).getOrDefault(payer == null ? "" : payer, new ArrayList<>()))
            if (card.id.equals(id)) return card;
        throw SignInEndpoints.failure(SignInEndpoints.error("Payment", "This card is not saved on your account."));
    }

    /** The order ends paid or declined; a paid order lowers the bills and raises the balances it pays for. */
    static void settle(Store store, Order order, boolean paid) {
        synchronized (order) {
            if (!"pending".equals(order.status)) return;
            order.status = paid ? "paid" : "declined";
            order.statusCode = paid ? STATUS_PAID : STATUS_DECLINED;
            if (!paid) return;
            for (Map.Entry<String, BigDecimal> part : order.amounts.entrySet()) {
                Account account = store.accountOfLine(part.getKey());
                if (account == null) continue;
                Account.Line line = account.line(part.getKey());
                if (line.isPrepaid()) line.balance = line.balance.add(part.getValue());
                else line.amountDue = line.amountDue.subtract(part.getValue()).max(BigDecimal.ZERO);
            }
        }
    }

    /** Marks a BenefitPay or wallet order paid, as the bank tells the merchant once its app has taken the money. */
    public static void bankPaid(Store store, String orderId) {
        settle(store, orders(store).get(orderId), true);
    }

    /** The wallet's credential is Base64 text; a credential that is not is refused. */
    private static Object samsungPay(Request r, Order order) throws JSONException {
        String token = r.param("token");
        boolean valid;
        try {
            valid = token != null && !token.isEmpty() && Base64.getDecoder().decode(token.trim()).length > 0;
        } catch (IllegalArgumentException e) {
            valid = false;
        }
        settle(r.store, order, valid);
        // The wallet's answer names the paid line as its requestor: the app's receipt shows that number.
        return status(r, order).put("requestor_msisdn", "973" + order.amounts.keySet().iterator().next());
    }

    //--------------------------------------------------
    // Card gateway
    //--------------------------------------------------

    /** The gateway's card form for the web view: it posts the order reference with the card to the gateway. */
    static String paymentForm(Order order) {
        return "<html><body><form id=\"pay\" method=\"post\" action=\"" + GATEWAY + "\">"
                + "<input type=\"hidden\" name=\"order\" value=\"" + order.id + "\"/>"
                + "<p>Pay BHD " + money(order.total()).toPlainString() + "</p>"
                + "<input name=\"card_number\"/><input name=\"expiry\"/><input name=\"cvv\"/>"
                + "<button type=\"submit\">Pay</button></form></body></html>";
    }

    /**
     * The card form sent: the issuer decides, and the page sends the browser to the app's redirect URL with the
     * gateway's statusCode and the order reference.
     */
    private static Object gatewayPay(Request r) {
        Order order = order(r.store, r.param("order"));
        String card = r.param("card_number") == null ? "" : r.param("card_number").replaceAll("\\D", "");
        boolean cardOk = card.length() >= 12 && r.param("expiry") != null && r.param("cvv") != null;
        settle(r.store, order, cardOk && issuer.approves(card, order.total()));
        if (cardOk) {
            order.cardLastFour = card.substring(card.length() - 4);
            order.cardType = cardScheme(card);
        }
        if ("paid".equals(order.status) && order.saveCard && order.payer != null)
            savedCards(r.store).computeIfAbsent(order.payer, k -> new ArrayList<>())
                    .add(new SavedCard("CC-" + order.id, order.cardType, order.cardLastFour, r.param("expiry")));
        String location = REDIRECT_URL + "?statusCode=" + order.statusCode + "&transactionId=" + order.id
                + (cardOk ? "&cardNumberLastFourDigits=" + order.cardLastFour + "&cardTypeCode=" + order.cardType : "")
                + "&statusDescription=" + encode("paid".equals(order.status) ? "Approved" : "Declined by the card issuer")
                + "&paymentPostDate=" + encode(new SimpleDateFormat("dd-MMM-yyyy+HH:mm", Locale.US).format(new Date()));
        return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + location + "\"/></head></html>";
    }

    /** The card's scheme, as the gateway tells it from the card number's first digits. */
    static String cardScheme(String card) {
        if (card.startsWith("4")) return "VISA";
        if (card.matches("(5[1-5]|2[2-7]).*")) return "MASTERCARD";
        if (card.matches("3[47].*")) return "AMEX";
        return "CARD";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    //--------------------------------------------------
    // Payment status
    //--------------------------------------------------

    /** Paid: the receipt; still pending: transaction_success 2; declined: a transaction error. */
    static JSONObject status(Request r, Order order) throws JSONException {
        if ("declined".equals(order.status))
            return SignInEndpoints.error("Payment unsuccessful", "Your payment of BHD " + money(order.total()).toPlainString()
                    + " was declined. No money was taken.").put("transaction_success", 0);
        Date when = new Date(order.created);
        JSONArray recipients = new JSONArray();
        for (Map.Entry<String, BigDecimal> part : order.amounts.entrySet()) {
            Account account = r.store.accountOfLine(part.getKey());
            Account.Line line = account == null ? null : account.line(part.getKey());
            recipients.put(new JSONObject().put("msisdn", "973" + part.getKey()).put("amount", part.getValue().doubleValue())
                    .put("status", order.status).put("service_package", line == null ? "" : line.planName)
                    .put("recharge_amount", part.getValue().doubleValue()));
        }
        Account payer = order.payer == null ? null : r.store.account(order.payer);
        return new JSONObject().put("success", 1)
                .put("transaction_success", "paid".equals(order.status) ? 1 : 2)
                .put("transaction_id", order.id)
                .put("amount", order.total().doubleValue())
                .put("requestor_msisdn", order.payer == null ? "" : "973" + order.payer)
                .put("email", payer == null ? "" : payer.email)
                .put("has_payment_details", true)
                .put("payment_details", new JSONObject()
                        .put("service_type", "recharge".equals(order.kind) ? "prepaid" : "postpaid")
                        .put("date", new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(when))
                        .put("time", new SimpleDateFormat("h:mm a", Locale.US).format(when))
                        .put("payment_type", order.method)
                        .put("sub_channel", "app")
                        .put("total_amount", order.total().doubleValue())
                        .put("recipients", recipients));
    }

    /**
     * paymentstatus/payment-receipt-email: a paid order of the signed-in account is mailed to the address given
     * (kept in the sent-mails table, the customer's inbox); "update" also makes it the account's address.
     */
    private static Object receiptEmail(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Order order = order(r.store, r.param("transaction_id"));
        String email = r.param("email");
        if (!account.msisdn.equals(order.payer) || !"paid".equals(order.status))
            return SignInEndpoints.error("Receipt", "There is no receipt for this payment.");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return SignInEndpoints.error("Receipt", "Please enter a valid e-mail address.");
        if ("update".equals(r.param("action"))) account.email = email;
        StringBuilder body = new StringBuilder("Payment " + order.id + "\n");
        for (Map.Entry<String, BigDecimal> part : order.amounts.entrySet())
            body.append(part.getKey()).append(": BHD ").append(money(part.getValue()).toPlainString()).append("\n");
        if (order.fees.signum() > 0) body.append("Processing fee: BHD ").append(money(order.fees).toPlainString()).append("\n");
        body.append("Total: BHD ").append(money(order.total()).toPlainString());
        r.store.<JSONObject>table("sent-mails").put(String.valueOf(System.nanoTime()), new JSONObject().put("to", email)
                .put("subject", "Your payment receipt " + order.id).put("body", body.toString()));
        return new JSONObject().put("success", 1);
    }

    /** The last bill of each postpaid line, by MSISDN: the amount billed when the bill was issued. */
    public static Map<String, BigDecimal> lastBills(Store store) {
        return store.table("last_bills");
    }

    /** The signed-in account's postpaid line that payments/get-last-bill and download-bill speak of, and its bill. */
    private static Account.Line billedLine(Request r) {
        for (Account.Line line : SignInEndpoints.account(r).lines)
            if (!line.isPrepaid() && line.billDueDate != null && lastBills(r.store).containsKey(line.msisdn))
                return line;
        throw SignInEndpoints.failure(SignInEndpoints.error("Last bill", "You have no postpaid bill."));
    }

    /** The month a line's last bill was issued: the one before its due date's. */
    private static String billMonth(Account.Line line) {
        String[] dmy = line.billDueDate.split("/");
        java.time.YearMonth month = java.time.YearMonth.of(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1])).minusMonths(1);
        return month.toString();
    }

    /** The day a line's last bill was issued: a month before its due date (dd/MM/yyyy, as the due date). */
    static String billDate(Account.Line line) {
        if (line.billDueDate == null) return null;
        return java.time.LocalDate.parse(line.billDueDate, EkycEndpoints.DATE).minusMonths(1).format(EkycEndpoints.DATE);
    }

    private static Object lastBill(Request r) throws JSONException {
        Account.Line line = billedLine(r);
        return new JSONObject().put("success", 1).put("amount", lastBills(r.store).get(line.msisdn).doubleValue())
                .put("display_date", billMonth(line)).put("pdf", "BILL-" + line.msisdn + "-" + billMonth(line));
    }

    /** payments/download-bill?id=: the bill as a one-page PDF document. */
    private static Object downloadBill(Request r) {
        Account.Line line = billedLine(r);
        String id = "BILL-" + line.msisdn + "-" + billMonth(line);
        if (!id.equals(r.param("id"))) throw new Request.HttpStatus(404, "");
        String text = "(Bill " + billMonth(line) + " for " + line.msisdn + ": BHD "
                + money(lastBills(r.store).get(line.msisdn)).toPlainString() + ")";
        String content = "BT /F1 14 Tf 72 720 Td " + text + " Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    //--------------------------------------------------
    // Quick pay and vouchers
    //--------------------------------------------------

    /** Any of our numbers can be paid for: its service type, the minimum amounts and (prepaid) the recharge amounts. */
    private static Object validateQuickpayNumber(Request r) throws JSONException {
        String msisdn = r.param("msisdn") == null ? "" : r.param("msisdn").trim();
        if (msisdn.isEmpty())
            throw SignInEndpoints.failure(SignInEndpoints.error("Quick pay", "Enter the number to pay for."));
        Account account = r.store.accountOfLine(msisdn);
        if (account == null)
            throw SignInEndpoints.failure(SignInEndpoints.error("Quick pay", "This is not a number we can take payments for."));
        Account.Line line = account.line(msisdn);
        JSONObject answer = new JSONObject().put("success", 1).put("service_package", line.type)
                .put("service_type", line.serviceType)
                .put("minimum_postpaid_amount", MIN_AMOUNT.doubleValue()).put("minimum_prepaid_amount", MIN_AMOUNT.doubleValue());
        if (line.isPrepaid()) answer.put("recharge_amounts", rechargeAmounts());
        if (!line.isPrepaid()) answer.put("amount_due", money(line.amountDue).doubleValue());
        return answer;
    }

    static JSONArray rechargeAmounts() throws JSONException {
        JSONArray amounts = new JSONArray();
        for (String[] amount : RECHARGE_AMOUNTS)
            amounts.put(new JSONObject().put("title", "BHD " + amount[0]).put("field_price", Double.parseDouble(amount[0]))
                    .put("recharge_amount", Double.parseDouble(amount[0])).put("validity_voice", Integer.parseInt(amount[1]))
                    .put("validity_broadband", -1).put("processing_fee", PROCESSING_FEE.doubleValue()).put("visible", true));
        return amounts;
    }

    /** A voucher code recharges a prepaid line of the signed-in account once. */
    private static Object voucherSubmit(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        String code = r.param("voucher_code") == null ? "" : r.param("voucher_code").replaceAll("\\s", "");
        String msisdn = r.param("msisdn") == null ? account.msisdn : r.param("msisdn");
        Account.Line line = account.line(msisdn);
        if (line == null || !line.isPrepaid())
            throw SignInEndpoints.failure(fieldError("msisdn", "Vouchers recharge prepaid numbers only."));
        BigDecimal value = vouchers(r.store).remove(code);
        if (value == null)
            throw SignInEndpoints.failure(fieldError("voucher_code", "This voucher code is not valid or was used already."));
        line.balance = line.balance.add(value);
        Order order = new Order(String.valueOf(ids.incrementAndGet()), "voucher", "voucher", account.msisdn);
        order.amounts.put(line.msisdn, value);
        order.status = "paid";
        orders(r.store).put(order.id, order);
        return new JSONObject().put("success", 1).put("transactionId", order.id).put("msisdn", "973" + line.msisdn)
                .put("amount", money(value).toPlainString()).put("balance", money(line.balance).toPlainString())
                .put("date", new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date()))
                .put("time", new SimpleDateFormat("h:mm a", Locale.US).format(new Date()));
    }

    /** {"success":0,"errors":{field:[message]}}: an error the app shows beside the field it names. */
    static JSONObject fieldError(String field, String message) throws JSONException {
        return new JSONObject().put("success", 0).put("errors", new JSONObject().put(field, new JSONArray().put(message)));
    }

    //--------------------------------------------------
    // Saved cards
    //--------------------------------------------------

    /** The gateway's form that checks a card to save (nothing is charged); the gateway saves it once the issuer takes it. */
    private static Object cardForm(Request r) throws JSONException {
        Order order = new Order(String.valueOf(ids.incrementAndGet()), "card", "credit_card", SignInEndpoints.account(r).msisdn);
        order.saveCard = true;
        orders(r.store).put(order.id, order);
        return new JSONObject().put("success", 1).put("payment_form", paymentForm(order))
                .put("redirect_url", REDIRECT_URL).put("cancel_url", CANCEL_URL);
    }

    /** After the card form: "add" keeps the new card, "update" puts it in the place of the card ccid. */
    private static Object cardSaved(Request r) throws JSONException {
        Order order = order(r.store, r.param("transactionId"));
        List<SavedCard> cards = savedCards(r.store).computeIfAbsent(SignInEndpoints.account(r).msisdn, k -> new ArrayList<>());
        SavedCard saved = null;
        for (SavedCard card : cards) if (card.id.equals("CC-" + order.id)) saved = card;
        if (saved == null)
            return new JSONObject().put("success", 0).put("cc_save_status", false).put("cc_save_message", "The card was not accepted.");
        if ("update".equals(r.param("action"))) {
            SavedCard old = savedCard(r.store, order.payer, r.param("ccid"));
            cards.remove(saved);
            cards.set(cards.indexOf(old), saved);
        }
        return new JSONObject().put("success", 1).put("cc_save_status", true).put("cc_save_message", "Card saved");
    }

    private static Object deleteCard(Request r) throws JSONException {
        String payer = SignInEndpoints.account(r).msisdn;
        SavedCard card = savedCard(r.store, payer, r.param("ccid"));
        for (AutoPay autoPay : autoPays(r.store).values())
            if (autoPay.card == card)
                throw SignInEndpoints.failure(SignInEndpoints.error("Payment methods", "This card pays a bill by auto pay. Turn auto pay off first."));
        savedCards(r.store).get(payer).remove(card);
        return new JSONObject().put("success", 1);
    }

    //--------------------------------------------------
    // Auto pay
    //--------------------------------------------------

    /** Auto pay of a postpaid line: the saved card that pays each new bill, up to the limit. */
    public static class AutoPay {
        public final SavedCard card;
        public final BigDecimal limit;

        AutoPay(SavedCard card, BigDecimal limit) {
            this.card = card;
            this.limit = limit;
        }
    }

    /** Auto pay by postpaid line. */
    public static Map<String, AutoPay> autoPays(Store store) {
        return store.table("autopay");
    }

    /** The account's postpaid lines with their auto pay, and the saved cards that can pay. */
    private static Object autoPay(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        JSONArray lines = new JSONArray();
        for (Account.Line line : account.lines) {
            if (line.isPrepaid()) continue;
            AutoPay autoPay = autoPays(r.store).get(line.msisdn);
            JSONObject item = new JSONObject().put("is_enabled", autoPay == null ? 0 : 1).put("msisdn", "973" + line.msisdn)
                    .put("ban", line.accountNumber).put("plan_name", line.planName)
                    .put("suggested_amount", money(line.amountDue.max(MIN_AMOUNT)).toPlainString())
                    .put("default_amount", money(autoPay == null ? line.amountDue.max(MIN_AMOUNT) : autoPay.limit).toPlainString());
            if (autoPay != null)
                item.put("limit", money(autoPay.limit).toPlainString()).put("ccid", autoPay.card.id)
                        .put("LastFourDigits", autoPay.card.lastFour).put("ExpiryDate", autoPay.card.expiry)
                        .put("CardType", autoPay.card.cardType).put("status", "Valid").put("color", "#2E7D32");
            lines.put(item);
        }
        JSONArray cards = new JSONArray();
        for (SavedCard card : savedCards(r.store).getOrDefault(account.msisdn, new ArrayList<>()))
            cards.put(new JSONObject().put("CCId", card.id).put("CardType", card.cardType)
                    .put("ExpiryDate", card.expiry).put("LastFourDigits", card.lastFour));
        return new JSONObject().put("success", 1).put("msisdns", lines).put("payment_methods", cards);
    }

    /**
     * Auto pay with a saved card starts at once; with a new card the gateway's form checks the card (nothing is
     * charged), which is saved, and the status call then starts auto pay.
     */
    private static Object activateAutoPay(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        if (line.isPrepaid())
            throw SignInEndpoints.failure(SignInEndpoints.error("Auto pay", "Auto pay is for postpaid numbers."));
        BigDecimal limit = amount(r.param("amount"));
        checkLimits(limit);
        String payer = SignInEndpoints.account(r).msisdn;
        if ("saved_cc".equals(r.param("payment_method"))) {
            autoPays(r.store).put(line.msisdn, new AutoPay(savedCard(r.store, payer, r.param("ccid")), limit));
            return new JSONObject().put("success", 1).put("status_code", 0).put("status_description", "Auto pay is on");
        }
        Order order = new Order(String.valueOf(ids.incrementAndGet()), "autopay", "credit_card", payer);
        order.saveCard = true;
        orders(r.store).put(order.id, order);
        return new JSONObject().put("success", 1).put("payment_form", paymentForm(order))
                .put("redirect_url", REDIRECT_URL).put("cancel_url", CANCEL_URL);
    }

    /** After the card form: the card was saved (the issuer took it) and auto pay is on, or neither. */
    private static Object autoPayStatus(Request r) throws JSONException {
        Order order = order(r.store, r.param("transactionId"));
        boolean paid = "paid".equals(order.status);
        if (paid)
            for (SavedCard card : savedCards(r.store).getOrDefault(order.payer, new ArrayList<>()))
                if (card.id.equals("CC-" + order.id))
                    autoPays(r.store).put(ownLine(r).msisdn, new AutoPay(card, amount(r.param("amount"))));
        return new JSONObject().put("success", paid ? 1 : 0).put("cc_save_status", paid).put("auto_pay_status", paid)
                .put("registercc_title", paid ? "Card saved" : "Card not accepted")
                .put("registercc_message", paid ? "Auto pay will pay your bills with this card."
                        : "The card issuer declined the card. Auto pay is not on.");
    }

    //--------------------------------------------------
    // Roaming pay as you go
    //--------------------------------------------------

    /** Roaming pay as you go by line: 0 off, 1 on (the app's RoamingPaygState ordinals). */
    public static Map<String, Integer> paygo(Store store) {
        return store.table("paygo");
    }

    static final int PAYGO_OFF = 0, PAYGO_ON = 1;

    /** The signed-in account's line named by msisdn (its own line when none is named). */
    static Account.Line ownLine(Request r) {
        Account account = SignInEndpoints.account(r);
        String msisdn = r.param("msisdn");
        Account.Line line = msisdn == null || msisdn.isEmpty() ? account.primaryLine() : account.line(msisdn);
        if (line == null)
            throw SignInEndpoints.failure(SignInEndpoints.error("Line", "This number is not on your account."));
        return line;
    }

    private static int paygoState(Request r, String msisdn) {
        return paygo(r.store).getOrDefault(msisdn, PAYGO_OFF);
    }

    /** Activate turns an inactive line's roaming pay as you go on, Deactivate turns it off. */
    private static Object managePaygo(Request r) throws JSONException {
        Account.Line line = ownLine(r);
        String action = r.param("action") == null ? "" : r.param("action");
        int state = paygoState(r, line.msisdn);
        if ("Activate".equalsIgnoreCase(action) && state == PAYGO_OFF) {
            paygo(r.store).put(line.msisdn, PAYGO_ON);
        } else if ("Deactivate".equalsIgnoreCase(action) && state == PAYGO_ON) {
            paygo(r.store).put(line.msisdn, PAYGO_OFF);
        } else {
            throw SignInEndpoints.failure(SignInEndpoints.error("Roaming pay as you go",
                    state == PAYGO_ON ? "It is already on for this number." : "It is already off for this number."));
        }
        return new JSONObject().put("success", 1);
    }

    //--------------------------------------------------
    // Reconnection on a promise to pay
    //--------------------------------------------------

    /** Promises to pay by line: the day the line is cut off again if its bill is still unpaid. */
    public static Map<String, String> promises(Store store) {
        return store.table("promises");
    }

    static final int PROMISE_DAYS = 3;

    static JSONObject reconnectionLine(Account.Line line) throws JSONException {
        return new JSONObject().put("MSISDN", "973" + line.msisdn).put("accountNumber", line.accountNumber)
                .put("serviceType", line.serviceType).put("accountStatus", line.status).put("servicePlan", line.planName)
                .put("servicePlanCategory", line.type).put("Nickname", line.nickname)
                .put("displayName", line.nickname != null ? line.nickname : line.msisdn)
                .put("dueBill", money(line.amountDue).toPlainString())
                .put("dueDate", line.billDueDate == null ? null : convert(line.billDueDate, "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static String convert(String date, String from, String to) {
        try {
            return new SimpleDateFormat(to, Locale.US).format(new SimpleDateFormat(from, Locale.US).parse(date));
        } catch (java.text.ParseException e) {
            return date;
        }
    }

    /** The account's lines that are cut off (not Active). */
    private static Object reconnectionLines(Request r) throws JSONException {
        JSONArray lines = new JSONArray();
        for (Account.Line line : SignInEndpoints.account(r).lines)
            if (!"Active".equalsIgnoreCase(line.status)) lines.put(reconnectionLine(line));
        return new JSONObject().put("success", 1).put("msisdns", lines);
    }

    /**
     * Reconnects one cut-off line (or "all") for PROMISE_DAYS on the promise to pay its bill; a line whose earlier
     * promise was not kept cannot promise again.
     */
    private static Object reconnect(Request r) throws JSONException {
        Account account = SignInEndpoints.account(r);
        String msisdn = r.param("msisdn") == null ? "" : r.param("msisdn");
        List<Account.Line> wanted = new ArrayList<>();
        for (Account.Line line : account.lines)
            if (!"Active".equalsIgnoreCase(line.status) && ("all".equals(msisdn) || line.msisdn.equals(Store.localMsisdn(msisdn))))
                wanted.add(line);
        if (wanted.isEmpty())
            throw SignInEndpoints.failure(SignInEndpoints.error("Reconnection", "There is no cut-off line to reconnect."));
        JSONArray lines = new JSONArray();
        boolean any = false;
        String until = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + PROMISE_DAYS * 86400000L));
        for (Account.Line line : wanted) {
            boolean eligible = !promises(r.store).containsKey(line.msisdn);
            if (eligible) {
                promises(r.store).put(line.msisdn, until);
                line.status = "Active";
                any = true;
            }
            lines.put(reconnectionLine(line).put("success", eligible ? 1 : 0).put("reconnection_expiry", eligible ? until : null));
        }
        if (!any)
            throw SignInEndpoints.failure(SignInEndpoints.error("Reconnection",
                    "A promise to pay was made for this line already; pay the bill to reconnect it."));
        return new JSONObject().put("success", 1).put("msisdns", lines);
    }
}
