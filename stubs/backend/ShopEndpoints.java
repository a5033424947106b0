// Part of the backend stand-in (see BackendServer): the shop. A catalogue of devices, plans and gift cards; one cart per
// signed-in account (or guest session) that it keeps and prices (VAT, promo codes, delivery); number reservation;
// orders made from the cart with their payment and eSIM status; device contracts of the lines and their early
// termination; gift-card purchases. Payments are declined unless a
// test marks them paid (paymentsApproved).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ShopEndpoints {

    /** Bahrain VAT. */
    public static final BigDecimal VAT_RATE = new BigDecimal("0.10");

    /** Whether the card gateway approves payments; only a test sets it. */
    public static volatile boolean paymentsApproved = false;

    private static final AtomicLong ids = new AtomicLong(5000);

    // region catalogue

    /** A device of the catalogue, sold in one storage size and a few colours. */
    public static class Device {
        final String id, name, brandId, brand, categoryId, partCode, storage;
        final BigDecimal price;
        final String[] colors;
        final int sort;

        Device(String id, String name, String brandId, String brand, String categoryId, String partCode, String storage,
               String price, int sort, String... colors) {
            this.id = id;
            this.name = name;
            this.brandId = brandId;
            this.brand = brand;
            this.categoryId = categoryId;
            this.partCode = partCode;
            this.storage = storage;
            this.price = new BigDecimal(price);
            this.sort = sort;
            this.colors = colors;
        }
    }

    /** A line plan: monthly price (MRC) without VAT. */
    public static class Plan {
        final String partCode, name, type;
        final BigDecimal mrc;

        Plan(String partCode, String name, String type, String mrc) {
            this.partCode = partCode;
            this.name = name;
            this.type = type;
            this.mrc = new BigDecimal(mrc);
        }
    }

    static final List<Device> DEVICES = List.of(
            new Device("101", "Galaxy S24", "10", "Samsung", "1", "SM-S24-256", "256gb", "299.000", 1, "black", "violet"),
            new Device("102", "Galaxy A55", "10", "Samsung", "1", "SM-A55-128", "128gb", "139.000", 3, "navy"),
            new Device("103", "iPhone 15", "11", "Apple", "1", "IP15-128", "128gb", "329.000", 2, "black", "blue"),
            new Device("104", "iPad Air", "11", "Apple", "2", "IPAD-AIR-64", "64gb", "219.000", 4, "grey"),
            new Device("105", "Pixel Buds Pro", "12", "Google", "3", "PXB-PRO", "std", "69.000", 5, "white"));

    static final List<Plan> PLANS = List.of(
            new Plan("PP-FLEX-5", "Prepaid Flex 5", "prepaid", "5.000"),
            new Plan("PO-15", "Postpaid 15", "postpaid", "15.000"),
            new Plan("PO-25", "Postpaid 25", "postpaid", "25.000"));

    /** Promo codes: a percentage ("%") or an amount off the upfront price, taken off after VAT (the VAT stays on the full price). */
    static final Map<String, String> PROMO_CODES = Map.of("SHOP10", "10%", "WELCOME5", "5.000");

    /** What a shop's SIM card activated in the app takes off its line's first payment (as the activation's tutorial says), after VAT as a promo code. */
    static final BigDecimal SELF_ACTIVATION_DISCOUNT = new BigDecimal("0.300");

    /** Gift cards: brand, category, values (BHD). */
    static final String[][] GIFT_CARDS = {
            {"PlayNet", "1", "Gaming", "5.000", "10.000", "20.000"},
            {"StreamBox", "2", "Entertainment", "3.000", "6.000"},
    };

    static Device device(String id) {
        for (Device d : DEVICES)
            if (d.id.equals(id) || d.partCode.equalsIgnoreCase(id)) return d;
        return null;
    }

    static Plan plan(String partCode) {
        for (Plan p : PLANS)
            if (p.partCode.equalsIgnoreCase(partCode)) return p;
        return null;
    }

    // endregion

    // region carts and orders

    /** One cart line: a device, a plan with its number, or both. */
    public static class CartItem {
        final String id = String.valueOf(ids.incrementAndGet());
        Device device;
        String color;
        Plan plan;
        public String number;
        /** The customer's own line (its number): its plan as it is, or "upgrade" / "migrate" (prepaid to postpaid) to plan. */
        boolean existing;
        String upselling;
        String insurance;
        /** How the line's SIM comes: physical, esim or instantesim (activated on the phone that ordered it). */
        public String simType = "physical";
        /** The number of the shop's SIM card that this line activates (scanned from its barcode), else null. */
        String activatedSim;
        BroadbandEndpoints.Choice broadband;
        /** Months of the device's instalments; 0 when it is paid in full. */
        int months;
        /** The line's device contract that this device replaces, paid off with the order. */
        DeviceContract terminated;

        /** Whether the order pays this line's plan's first month upfront: a new line, or a line of the customer's changing plan. */
        boolean paysPlan() {
            return plan != null && !(existing && upselling == null);
        }

        /** Whether the customer signs for this line's SIM: an instant eSIM, or the shop's SIM card being activated. */
        boolean signedFor() {
            return "instantesim".equals(simType) || activatedSim != null;
        }

        /** What activating the shop's SIM card in the app takes off this line's first payment, else zero. */
        BigDecimal activationDiscount() {
            return activatedSim != null && paysPlan() ? SELF_ACTIVATION_DISCOUNT : BigDecimal.ZERO;
        }

        /** What the device costs a month when bought in instalments (its price over the months), else zero. */
        BigDecimal instalment() {
            return device == null || months == 0 ? BigDecimal.ZERO
                    : device.price.divide(BigDecimal.valueOf(months), 3, RoundingMode.UP);
        }
    }

    public static class Address {
        final String id = String.valueOf(ids.incrementAndGet());
        String building, floor, road, block, city, tag, altNumber;
        boolean isDefault;
    }

    public static class Cart {
        public final List<CartItem> items = new CopyOnWriteArrayList<>();
        public final List<Address> addresses = new CopyOnWriteArrayList<>();
        public String promoCode;

        BigDecimal upfront() {
            BigDecimal sum = BigDecimal.ZERO;
            for (CartItem i : items) if (i.device != null && i.months == 0) sum = sum.add(i.device.price);
            return sum;
        }

        BigDecimal mrc() {
            BigDecimal sum = BigDecimal.ZERO;
            for (CartItem i : items) {
                if (i.paysPlan()) sum = sum.add(i.plan.mrc);
                sum = sum.add(i.instalment());
            }
            return sum;
        }

        /** The promo discount on the upfront price (never more than it). */
        public BigDecimal discount() {
            if (promoCode == null) return BigDecimal.ZERO;
            String rule = PROMO_CODES.get(promoCode);
            BigDecimal upfront = upfront();
            BigDecimal off = rule.endsWith("%")
                    ? upfront.multiply(new BigDecimal(rule.substring(0, rule.length() - 1))).divide(new BigDecimal(100), 3, RoundingMode.HALF_UP)
                    : new BigDecimal(rule);
            return off.min(upfront);
        }

        /** What the cart's shop SIM cards activated in the app take off (CartItem.activationDiscount). */
        BigDecimal activationDiscount() {
            BigDecimal sum = BigDecimal.ZERO;
            for (CartItem i : items) sum = sum.add(i.activationDiscount());
            return sum;
        }

        /** VAT on what is paid now: the upfront price plus the first month of the plans (a promo code does not change it). */
        public BigDecimal vat() {
            return upfront().add(mrc()).multiply(VAT_RATE).setScale(3, RoundingMode.HALF_UP);
        }

        /** What paying off the device contracts that the cart's devices replace costs, with its VAT. */
        BigDecimal termination() {
            BigDecimal sum = BigDecimal.ZERO;
            for (CartItem i : items) if (i.terminated != null) sum = sum.add(i.terminated.fee()).add(i.terminated.tax());
            return sum;
        }

        public BigDecimal total() {
            return upfront().subtract(discount()).subtract(activationDiscount()).add(mrc()).add(vat()).add(termination()).setScale(3, RoundingMode.HALF_UP);
        }
    }

    public static class Order {
        final String id = String.valueOf(ids.incrementAndGet());
        final String owner;
        final List<CartItem> items;
        final BigDecimal total, vat, discount, upfront, advance;
        final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String paymentMethod, transactionId, address;
        /** 1 placed, 2 paid, 3 shipped, 4 delivered; 0 payment failed. */
        int status = 1;

        Order(String owner, Cart cart) {
            this.owner = owner;
            this.items = new ArrayList<>(cart.items);
            this.total = cart.total();
            this.vat = cart.vat();
            this.discount = cart.discount().add(cart.activationDiscount());
            this.upfront = cart.upfront();
            this.advance = cart.mrc();
        }
    }

    /**
     * A device that a line took before, under contract for some months: paid off in monthly instalments (none when it
     * was paid in full). Ending it early costs the instalments not billed yet, with VAT.
     */
    public static class DeviceContract {
        final String id = "DC" + ids.incrementAndGet();
        final Device device;
        final int months;
        final BigDecimal monthly;
        final LocalDate start;

        DeviceContract(Device device, int months, BigDecimal monthly, LocalDate start) {
            this.device = device;
            this.months = months;
            this.monthly = monthly;
            this.start = start;
        }

        /** The early termination fee: the instalments of the months not billed yet. */
        BigDecimal fee() {
            long billed = Math.min(months, ChronoUnit.MONTHS.between(start, LocalDate.now()));
            return monthly.multiply(BigDecimal.valueOf(months - billed));
        }

        BigDecimal tax() {
            return fee().multiply(VAT_RATE).setScale(3, RoundingMode.HALF_UP);
        }

        JSONObject deviceJson(String msisdn) throws JSONException {
            return new JSONObject().put("Id", id).put("productDescription", device.name).put("MSISDN", msisdn)
                    .put("adjustedListPrice", money(device.price)).put("contractDuration", months).put("supports_termination", 1);
        }

        JSONObject terminationJson() throws JSONException {
            DateTimeFormatter us = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            return new JSONObject().put("fee", money(fee())).put("tax", money(tax()))
                    .put("ContractStartDate", start.format(us)).put("ContractEndDate", start.plusMonths(months).format(us));
        }
    }

    /** The device contracts of each line, by MSISDN. */
    public static List<DeviceContract> deviceContracts(Store store, String msisdn) {
        Map<String, List<DeviceContract>> table = store.table("shop-device-contracts");
        return table.computeIfAbsent(Store.localMsisdn(msisdn), k -> new CopyOnWriteArrayList<>());
    }

    /** An account of its own whose line has two devices under contract: a phone on instalments and one paid in full. */
    private static void seed(Store store) {
        Account account = new Account("33000005", "Contract#5", "Hasan Jaber");
        Account.Line line = account.addLine(new Account.Line("33000005", "postpaid", "voice", "Postpaid 15"));
        line.accountNumber = "1000000505";
        line.creditLimit = new BigDecimal("50.000");
        store.accounts().put(account.msisdn, account);
        deviceContracts(store, line.msisdn).add(new DeviceContract(device("103"), EkycEndpoints.DEVICE_MONTHS,
                monthly(device("103")), LocalDate.now().minusMonths(10)));
        deviceContracts(store, line.msisdn).add(new DeviceContract(device("102"), 12, BigDecimal.ZERO, LocalDate.now().minusMonths(3)));
    }

    public static Map<String, Cart> carts(Store store) {
        return store.table("shop-carts");
    }

    public static Map<String, Order> orders(Store store) {
        return store.table("shop-orders");
    }

    /** Numbers reserved, with the cart owner that holds each. */
    public static Map<String, String> reservedNumbers(Store store) {
        return store.table("shop-reserved-numbers");
    }

    /** The cart owner of a request: the signed-in account when the request is signed, else the guest session. */
    static String owner(Request r) {
        if (r.header("x-stc-auth-signature") != null) return "account:" + SignInEndpoints.account(r).msisdn;
        String session = r.param("sessionid");
        if (session == null || session.isEmpty() || "null".equals(session))
            throw SignInEndpoints.failure(SignInEndpoints.error("Session expired", "Please start your order again."));
        return "session:" + session;
    }

    public static Cart cart(Store store, String owner) {
        return carts(store).computeIfAbsent(owner, k -> new Cart());
    }

    // endregion

    public static void register(BackendServer s) {
        seed(s.store);
        s.on("selfcareapi/home", ShopEndpoints::home);
        s.on("shop/home", ShopEndpoints::homeDevices);
        s.on("selfcareapi/devices", ShopEndpoints::devices);
        s.on("selfcareapi/cart", r -> {
            // answered while no one else holds the cart (as a test does until a screen is drawn)
            Cart cart = cart(r.store, owner(r));
            synchronized (cart) {
                return cartJson(r, cart);
            }
        });
        s.on("selfcareapi/adddevicetocart", ShopEndpoints::addToCart);
        s.on("selfcareapi/existingplans", ShopEndpoints::existingPlans);
        s.on("selfcareapi/existingupgradeplans", ShopEndpoints::upgradePlans);
        s.on("selfcareapi/existingaddoncontractstermination", r -> {
            Account.Line line = SignInEndpoints.account(r).line(String.valueOf(r.param("terminatingmsisdn")));
            if (line == null) return SignInEndpoints.error("Your line", "This line is not on your account.");
            return ok().put("plans", new JSONArray().put(existingPlan(r, line, true)));
        });
        s.on("selfcareapi/removecartitem", ShopEndpoints::removeFromCart);
        s.on("selfcareapi/addinsurance", ShopEndpoints::addInsurance);
        s.on("selfcareapi/applypromocode", ShopEndpoints::applyPromo);
        s.on("selfcareapi/removepromocode", r -> {
            cart(r.store, owner(r)).promoCode = null;
            return ok();
        });
        s.on("selfcareapi/addaddress", ShopEndpoints::addAddress);
        s.on("selfcareapi/reservenumber", ShopEndpoints::reserveNumber);
        s.on("selfcareapi/confirmsignature", ShopEndpoints::confirmSignature);
        s.on("selfcareapi/orderpay", ShopEndpoints::orderPay);
        s.on("selfcareapi/paymentstatus", ShopEndpoints::paymentStatus);
        s.on("selfcareapi/orderstatus", ShopEndpoints::orderStatus);
        s.on("selfcareapi/myorders", ShopEndpoints::myOrders);
        s.on("selfcareapi/trackorder", ShopEndpoints::trackOrder);
        s.on("selfcareapi/validateselfactivationsimcode", ShopEndpoints::validateSimCode);
        s.on("digital-gift-cards/get-digital-gift-cards", ShopEndpoints::giftCards);
        s.on("digital-gift-cards/get-digital-gift-card-details", ShopEndpoints::giftCardDetails);
        s.on("digital-gift-cards/submit-payment", ShopEndpoints::giftCardPayment);
        s.on("digital-gift-cards/payment-status", ShopEndpoints::giftCardPaymentStatus);
        s.on("digital-gift-cards/send-otp", ShopEndpoints::giftCardSendOtp);
        s.on("digital-gift-cards/validate-otp", ShopEndpoints::giftCardValidateOtp);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", 1);
    }

    static String money(BigDecimal amount) {
        return amount.setScale(3, RoundingMode.HALF_UP).toPlainString();
    }

    // region home and catalogue

    private static Object home(Request r) throws JSONException {
        int cartCount = 0;
        if (r.header("x-stc-auth-signature") != null) cartCount = cart(r.store, owner(r)).items.size();
        JSONObject json = ok().put("cart_items_count", cartCount).put("user_eligibility_info", eligibility(r));
        // a guest's orders are kept under the shop session that the home page hands out
        String session = r.param("sessionid");
        json.put("sessionid", session == null || session.isEmpty() || "null".equals(session) ? java.util.UUID.randomUUID().toString() : session);
        json.put("section_names", new JSONObject().put("quick_access_1", "Shop by need").put("quick_access_2", "More from the shop").put("categories", "Categories")
                .put("featured_plans", "Featured plans").put("digital_gift_cards", "Digital gift cards"));
        JSONArray quick = new JSONArray();
        quick.put(new JSONObject().put("image", "qa-sim.png").put("title", "Order a SIM").put("action_type", "native")
                .put("action_link", "ordersim").put("sort_order", 1));
        quick.put(new JSONObject().put("image", "qa-activate.png").put("title", "Activate your SIM").put("action_type", "native")
                .put("action_link", "simselfactivation").put("sort_order", 2));
        json.put("quick_access_1", quick);
        JSONArray more = new JSONArray();
        more.put(new JSONObject().put("image", "qa-track.png").put("title", "Track your order").put("action_type", "native")
                .put("action_link", "trackorder").put("sort_order", 1));
        more.put(new JSONObject().put("image", "qa-cards.png").put("title", "Gift cards").put("action_type", "native")
                .put("action_link", "giftcards").put("sort_order", 2));
        json.put("quick_access_2", more);
        JSONArray categories = new JSONArray();
        categories.put(new JSONObject().put("category_id", "1").put("title", "Smartphones").put("sort_order", 1));
        categories.put(new JSONObject().put("category_id", "2").put("title", "Tablets").put("sort_order", 2));
        categories.put(new JSONObject().put("category_id", "3").put("title", "Accessories").put("sort_order", 3));
        json.put("categories", categories);
        JSONArray featured = new JSONArray();
        for (Plan p : PLANS)
            featured.put(new JSONObject().put("category_id", "order" + p.type + "voicesim").put("id", p.partCode).put("title", p.name)
                    .put("price", "BHD " + money(p.mrc)));
        for (Plan p : BroadbandEndpoints.PLANS)
            featured.put(new JSONObject().put("category_id", "hbb".equals(p.type) ? "orderhbbsim" : "orderpostpaidbbsim")
                    .put("id", p.partCode).put("title", p.name).put("price", "BHD " + money(p.mrc)));
        json.put("featured_plans", featured);
        JSONArray cards = new JSONArray();
        for (int i = 0; i < GIFT_CARDS.length; i++)
            cards.put(new JSONObject().put("action", "digitalgiftcards").put("title", GIFT_CARDS[i][0]).put("sort_order", i));
        json.put("digital_gift_cards", cards);
        return json;
    }

    /**
     * A signed-in customer's eligibility (a guest has none): the devices on contract of the account's lines, and the Home
     * 5G cashback, which welcomes a new home broadband customer: an account that holds no broadband line yet.
     */
    static JSONObject eligibility(Request r) throws JSONException {
        if (r.header("x-stc-auth-signature") == null) return null;
        Account account = SignInEndpoints.account(r);
        return new JSONObject().put("High", new JSONObject()).put("Low", new JSONObject())
                .put("current_devices_count", account.lines.stream().mapToInt(l -> deviceContracts(r.store, l.msisdn).size()).sum())
                .put("supports_hbb_cashback", account.lines.stream().noneMatch(l -> "broadband".equals(l.type)));
    }

    /** shop/home: the catalogue's devices that the home shows, each from its monthly instalment, with the link to all devices. */
    private static Object homeDevices(Request r) throws JSONException {
        if (r.header("x-stc-auth-signature") != null) SignInEndpoints.account(r);
        JSONArray list = new JSONArray();
        for (Device d : DEVICES)
            list.put(new JSONObject().put("title", d.name).put("url", "https://shop.operator.example/devices/" + d.id)
                    .put("image", d.partCode.toLowerCase(Locale.US) + ".png").put("starting_amount", "BHD " + money(monthly(d))));
        return ok().put("devices", list).put("alldevices", "https://shop.operator.example/devices");
    }

    /** The device list, with its brands and categories; "search" keeps the devices whose name or brand holds it. */
    private static Object devices(Request r) throws JSONException {
        if (r.header("x-stc-auth-signature") != null) SignInEndpoints.account(r);
        String search = r.param("search");
        JSONObject brands = new JSONObject(), categories = new JSONObject();
        JSONArray list = new JSONArray();
        for (Device d : DEVICES) {
            brands.put(d.brandId, new JSONObject().put("manufacturer_id", d.brandId).put("name", d.brand));
            if (search != null && !search.isEmpty()
                    && !(d.name + " " + d.brand).toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US)))
                continue;
            list.put(deviceJson(d));
        }
        categories.put("1", new JSONObject().put("name", "Smartphones").put("sort_order", 1));
        categories.put("2", new JSONObject().put("name", "Tablets").put("sort_order", 2));
        categories.put("3", new JSONObject().put("name", "Accessories").put("sort_order", 3));
        return ok().put("manufacturers", brands).put("categories", categories).put("devices", list);
    }

    static JSONObject deviceJson(Device d) throws JSONException {
        JSONArray colors = new JSONArray();
        JSONObject colorStock = new JSONObject().put("__total", 10);
        for (int i = 0; i < d.colors.length; i++) {
            colors.put(new JSONObject().put("key", d.colors[i]).put("display_name", d.colors[i]).put("colorhexcode", i == 0 ? "#1D252D" : "#4F5BD5")
                    .put("sort_order", i));
            colorStock.put(d.colors[i], 5);
        }
        JSONObject storage = new JSONObject().put("key", d.storage).put("display_name", d.storage.toUpperCase(Locale.US))
                .put("option_info", new JSONObject().put("PRODUCT_PART_CODE", d.partCode))
                .put("additional", new JSONObject().put("stock", 10).put("retail_price", money(d.price))
                        .put("retail_price_with_vat", money(d.price.multiply(BigDecimal.ONE.add(VAT_RATE)))));
        return new JSONObject().put("product_id", d.id).put("name", d.name).put("manufacturer", d.brand).put("manufacturer_id", d.brandId)
                .put("sort_order", d.sort).put("categories", new JSONArray().put(d.categoryId))
                .put("options", new JSONObject().put("Color", colors).put("Storage", new JSONArray().put(storage)))
                .put("is_retail", 1).put("color_per_storage", new JSONObject().put(d.storage, new JSONArray(List.of(d.colors))))
                .put("stock_map", new JSONObject().put(d.storage, colorStock))
                .put("retail_costinfo", new JSONObject().put(d.partCode, new JSONObject().put("price", money(d.price))
                        .put("pricewithvat", money(d.price.multiply(BigDecimal.ONE.add(VAT_RATE))))))
                .put("simslot", "psim").put("costinfo", new JSONObject().put(d.partCode, new JSONArray().put(new JSONObject()
                        .put("contract_partcode", d.partCode + "-" + EkycEndpoints.DEVICE_MONTHS).put("upfront", "0")
                        .put("monthly", money(monthly(d)))
                        .put("contract_duration", EkycEndpoints.DEVICE_MONTHS))));
    }

    /** A device's monthly instalment: its price over EkycEndpoints.DEVICE_MONTHS, nothing upfront. */
    static BigDecimal monthly(Device d) {
        return d.price.divide(BigDecimal.valueOf(EkycEndpoints.DEVICE_MONTHS), 3, RoundingMode.UP);
    }

    // endregion

    // region cart

    static Object addToCart(Request r) throws JSONException {
        String owner = owner(r);
        Device d = device(r.param("productid"));
        Plan p = r.param("planpartcode") == null ? null : plan(r.param("planpartcode"));
        if (d == null && p == null) return SignInEndpoints.error("Add to cart", "This product is no longer available.");
        CartItem item = new CartItem();
        item.device = d;
        item.color = r.param("color");
        item.plan = p;
        item.number = r.param("existingmsisdn") != null ? r.param("existingmsisdn") : r.param("number");
        // a device in instalments: the contract that its device information offers
        String contract = r.param("contractpartcode");
        if (d != null && contract != null) {
            if (!contract.equals(d.partCode + "-" + EkycEndpoints.DEVICE_MONTHS))
                return SignInEndpoints.error("Add to cart", "This payment plan is no longer available.");
            item.months = EkycEndpoints.DEVICE_MONTHS;
        }
        Account.Line line = r.param("existingmsisdn") == null ? null : SignInEndpoints.account(r).line(r.param("existingmsisdn"));
        if (line != null) {
            item.existing = true;
            item.plan = p != null ? p : planNamed(line.planName);
            if (p != null) item.upselling = line.isPrepaid() ? "migrate" : "upgrade";
            // a device contract of the line paid off with the order, to make room for this device
            for (DeviceContract c : deviceContracts(r.store, line.msisdn))
                if (c.id.equals(r.param("terminationdeviceid"))) item.terminated = c;
            if (r.param("terminationdeviceid") != null && item.terminated == null)
                return SignInEndpoints.error("Add to cart", "This device contract is no longer on your line.");
        }
        cart(r.store, owner).items.add(item);
        return ok();
    }

    static Plan planNamed(String name) {
        for (Plan p : PLANS)
            if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * The signed-in customer's mobile lines that a device can go on: a prepaid line moves to a postpaid plan first (its
     * upgrades are the postpaid plans); a line whose device is already in the cart can only replace it; a postpaid line
     * takes one device on instalments at a time (a paid order's device on that number counts, as do the line's device
     * contracts, which it lists and which can be paid off early).
     */
    private static Object existingPlans(Request r) throws JSONException {
        JSONArray plans = new JSONArray();
        for (Account.Line line : SignInEndpoints.account(r).lines)
            if ("voice".equals(line.type)) plans.put(existingPlan(r, line, false));
        return ok().put("plans", plans);
    }

    /** One line of the signed-in account as a device can go on it; with the early termination of its contracts if asked. */
    private static JSONObject existingPlan(Request r, Account.Line line, boolean terminations) throws JSONException {
        Account account = SignInEndpoints.account(r);
        Cart cart = cart(r.store, owner(r));
        Plan current = planNamed(line.planName);
        JSONArray upgrades = new JSONArray();
        for (Plan p : PLANS)
            if ("postpaid".equals(p.type) && (current == null || p.mrc.compareTo(current.mrc) > 0))
                upgrades.put(new JSONObject().put("PLAN_PRODUCT_PART_CODE", p.partCode).put("name", p.name));
        JSONObject json = new JSONObject().put("MSISDN", line.msisdn).put("name", line.planName).put("possible_plan_upgrades", upgrades)
                .put("plan", new JSONObject().put("Id", "asset-" + line.msisdn).put("MSISDN", line.msisdn).put("isPrepaid", line.isPrepaid())
                        .put("isAdmin", account.admin).put("planmrc", current == null ? null : money(current.mrc)));
        JSONArray contracts = new JSONArray();
        for (DeviceContract c : deviceContracts(r.store, line.msisdn)) {
            JSONObject contract = new JSONObject().put("Id", c.id).put("productDescription", c.device.name).put("MSISDN", line.msisdn)
                    .put("ContractEndDate", c.start.plusMonths(c.months).format(EkycEndpoints.DATE)).put("contractDuration", c.months)
                    .put("AssociatedDevice", c.deviceJson(line.msisdn));
            if (terminations) contract.put("AssociatedDeviceTermination", c.terminationJson());
            contracts.put(contract);
        }
        json.put("AddonContracts", contracts);
        boolean inCart = false;
        for (CartItem item : cart.items) inCart |= item.device != null && line.msisdn.equals(item.number);
        int devices = 0;
        for (Order o : orders(r.store).values())
            for (CartItem item : o.items)
                if (o.status >= 2 && o.owner.equals("account:" + account.msisdn) && item.device != null && item.months > 0
                        && line.msisdn.equals(item.number)) devices++;
        devices += deviceContracts(r.store, line.msisdn).size();
        if (inCart) json.put("error", "Already in cart").put("errorid", 1);
        else if (line.isPrepaid()) json.put("error", "Migration required").put("errorid", 2);
        else if (devices > 0) json.put("error", "Maximum devices reached").put("errorid", 3).put("possible_plan_upgrades", new JSONArray());
        return json;
    }

    /** The postpaid plans above a line's own that a device can come with on that line, with their contract. */
    private static Object upgradePlans(Request r) throws JSONException {
        Account.Line line = SignInEndpoints.account(r).line(r.param("existingmsisdn"));
        if (line == null) return SignInEndpoints.error("Your line", "This line is not on your account.");
        Plan current = planNamed(line.planName);
        JSONArray plans = new JSONArray(), twelveMonths = new JSONArray();
        for (Plan p : PLANS) {
            if (!"postpaid".equals(p.type) || current != null && p.mrc.compareTo(current.mrc) <= 0) continue;
            plans.put(new JSONObject().put("product_id", p.partCode).put("plan_part_code", p.partCode).put("name", p.name)
                    .put("price", money(p.mrc)).put("pricewithvat", money(p.mrc.multiply(BigDecimal.ONE.add(VAT_RATE))))
                    .put("contract_part_code", p.partCode + "-12").put("contract_duration", "12"));
            twelveMonths.put(p.partCode + "-12");
        }
        return ok().put("plans", plans).put("contract_durations", new JSONObject().put("12", twelveMonths));
    }

    static Object removeFromCart(Request r) throws JSONException {
        Cart cart = cart(r.store, owner(r));
        String id = r.param("cartid");
        for (CartItem item : cart.items)
            if (item.id.equals(id)) {
                cart.items.remove(item);
                if (item.number != null) reservedNumbers(r.store).remove(item.number);
                return ok();
            }
        return SignInEndpoints.error("Cart", "This item is no longer in your cart.");
    }

    private static Object addInsurance(Request r) throws JSONException {
        Cart cart = cart(r.store, owner(r));
        for (CartItem item : cart.items)
            if (item.id.equals(r.param("cartid"))) item.insurance = r.param("insurancepartcode");
        return cartJson(r, cart);
    }

    private static Object applyPromo(Request r) throws JSONException {
        Cart cart = cart(r.store, owner(r));
        String code = r.param("code") == null ? "" : r.param("code").trim().toUpperCase(Locale.US);
        if (!PROMO_CODES.containsKey(code))
            return SignInEndpoints.error("Promo code", "This promo code is not valid.");
        if (cart.upfront().signum() == 0)
            return SignInEndpoints.error("Promo code", "This promo code applies to devices only.");
        cart.promoCode = code;
        return ok().put("discount", cart.discount().doubleValue());
    }

    private static Object addAddress(Request r) throws JSONException {
        Cart cart = cart(r.store, owner(r));
        String[] required = {"buildingnumber", "roadnumber", "blocknumber", "city"};
        for (String field : required) {
            String value = r.param(field);
            if (value == null || value.trim().isEmpty() || "null".equals(value))
                return SignInEndpoints.error("Delivery address", "Please fill in the " + field.replace("number", " number") + ".");
        }
        Address a = null;
        for (Address known : cart.addresses) if (known.id.equals(r.param("addressid"))) a = known;
        if (a == null) {
            a = new Address();
            cart.addresses.add(a);
        }
        a.building = r.param("buildingnumber");
        a.floor = r.param("floornumber");
        a.road = r.param("roadnumber");
        a.block = r.param("blocknumber");
        a.city = r.param("city");
        a.tag = r.param("addresstag");
        a.altNumber = r.param("altnumber");
        a.isDefault = "1".equals(r.param("defaultaddress")) || cart.addresses.size() == 1;
        if (a.isDefault) for (Address other : cart.addresses) if (other != a) other.isDefault = false;
        return ok().put("addressid", Long.parseLong(a.id));
    }

    /** Reserves a number for the plan of the owner's cart; a number another customer holds is refused. */
    private static Object reserveNumber(Request r) throws JSONException {
        String owner = owner(r);
        String number = r.param("number");
        if (number == null || !number.matches("\\d{8}"))
            return SignInEndpoints.error("Number", "Please choose a number.");
        Map<String, String> reserved = reservedNumbers(r.store);
        String holder = reserved.putIfAbsent(number, owner);
        if (holder != null && !holder.equals(owner))
            return SignInEndpoints.error("Number already reserved", "The number " + number + " has just been reserved by another customer. Please choose another one.");
        Plan p = plan(r.param("planpartcode"));
        if (p != null) {
            Cart cart = cart(r.store, owner);
            CartItem item = null;
            for (CartItem known : cart.items) if (known.plan == p && known.device == null) item = known;
            if (item == null) {
                item = new CartItem();
                item.plan = p;
                cart.items.add(item);
            } else if (item.number != null && !item.number.equals(number)) {
                reserved.remove(item.number);
            }
            item.number = number;
            if (r.param("simtype") != null) item.simType = r.param("simtype");
            item.activatedSim = r.param("simselfactivationsimnumber");
        }
        return ok();
    }

    /** The email that each owner's instant eSIM order was signed for (its QR code and contract go there). */
    public static Map<String, String> signedEmails(Store store) {
        return store.table("shop-signed-emails");
    }

    /**
     * The customer signs for the instant eSIM (or the shop's SIM card being activated) of their cart: signed in, with the email its contract goes to; a guest, with
     * the signature drawn in the app (kept as the contract's).
     */
    private static Object confirmSignature(Request r) throws JSONException {
        String owner = owner(r), email = r.param("email"), drawn = r.param("signature");
        boolean guest = r.header("x-stc-auth-signature") == null;
        if (guest ? drawn == null || drawn.isEmpty() : email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return SignInEndpoints.error("Signature", guest ? "Please sign the contract." : "Please enter a valid email address.");
        for (CartItem item : cart(r.store, owner).items)
            if (item.signedFor() && item.number != null) {
                if (guest) r.store.table("shop-signatures").put(owner, drawn);
                else signedEmails(r.store).put(owner, email);
                return ok();
            }
        return SignInEndpoints.error("Signature", "Your cart holds no instant eSIM to sign for.");
    }

    static JSONObject cartJson(Request r, Cart cart) throws JSONException {
        JSONObject json = ok().put("session_id", r.param("sessionid") == null ? "" : r.param("sessionid"));
        if (r.header("x-stc-auth-signature") != null) {
            Account account = SignInEndpoints.account(r);
            // the email that the cart's instant eSIM (or activated SIM) was signed for is where its QR code and contract go
            String signed = null;
            for (CartItem item : cart.items)
                if (item.signedFor()) signed = signedEmails(r.store).get("account:" + account.msisdn);
            json.put("contact_email", signed != null ? signed : account.email).put("contact_number", account.msisdn);
            EkycEndpoints.IdDocument id = EkycEndpoints.identities(r.store).get(account.msisdn);
            if (id != null && id.isExpired())
                json.put("globalinfo", new JSONObject().put("type", 2).put("errorcode", "customer-expired-id-needs-update")
                        .put("title", "Your ID has expired").put("message", "Your CPR card expired on " + id.expiryDate
                                + ". Please update your details to check out."));
        }
        json.put("delivery_method", "normal").put("delivery_charges", new JSONObject()
                .put("normal", new JSONObject().put("price", "0").put("title", "Free delivery").put("subtitle", "2 to 3 working days")));
        JSONArray addresses = new JSONArray();
        for (Address a : cart.addresses)
            addresses.put(new JSONObject().put("address_id", a.id).put("BuildNo", a.building).put("floorNumber", a.floor)
                    .put("RoadNo", a.road).put("blockNumber", a.block).put("city", a.city).put("tag", a.tag)
                    .put("isDefault", a.isDefault).put("altnumber", a.altNumber)
                    .put("description", "Building " + a.building + ", Road " + a.road + ", Block " + a.block + ", " + a.city));
        json.put("addresses", addresses);
        JSONArray items = new JSONArray();
        JSONObject pricing = new JSONObject();
        for (CartItem item : cart.items) {
            items.put(itemJson(item));
            JSONObject vat = new JSONObject(), total = new JSONObject();
            if (item.device != null) {
                BigDecimal price = item.months == 0 ? item.device.price : item.instalment();
                vat.put("d" + item.id, money(price.multiply(VAT_RATE)));
                total.put("d" + item.id, money(price));
            }
            if (item.plan != null) {
                vat.put("p" + item.id, money(item.plan.mrc.multiply(VAT_RATE)));
                total.put("p" + item.id, money(item.plan.mrc));
            }
            JSONObject expected = new JSONObject().put("upfront", "0").put("planmrc", item.plan == null ? "0" : money(item.plan.mrc));
            if (item.broadband != null) item.broadband.addPricesTo(expected);
            // the plan row's upfront with the activated SIM's discount off (its full price struck through)
            if (item.activationDiscount().signum() > 0)
                expected.put("discount_details", new JSONObject().put("p" + item.id, item.activationDiscount().doubleValue()));
            JSONObject itemPricing = new JSONObject().put("vat_breakdown", vat).put("total_price", total).put("expectedprices", expected);
            // what the order pays upfront for the line (as the cart's mrc() counts it): its plan's first month, its device's first instalment
            JSONObject breakdown = new JSONObject();
            if (item.paysPlan()) breakdown.put("Plan", money(item.plan.mrc));
            if (item.instalment().signum() > 0) breakdown.put("Equipment", money(item.instalment()));
            if (breakdown.length() > 0) itemPricing.put("breakdown", breakdown);
            // the device's full price (before VAT), which its contract details show with VAT
            if (item.device != null) itemPricing.put("full_total_price", new JSONObject().put("Equipment", money(item.device.price)));
            if (item.terminated != null)
                itemPricing.put("device_termination_fees", new JSONObject().put("details", new JSONArray().put(new JSONObject()
                        .put("fees", money(item.terminated.fee())).put("tax", money(item.terminated.tax())).put("msisdn", item.number))));
            pricing.put(item.id, itemPricing);
        }
        if (cart.promoCode != null)
            pricing.put("discount_coupon", new JSONObject().put("code", cart.promoCode).put("amount", cart.discount().doubleValue()));
        json.put("items", items).put("pricing", pricing)
                .put("has_eligibile_discounted_devices", BroadbandEndpoints.takesDiscountedDevice(r.store, cart) ? 1 : 0);
        // a phone in the cart brings the accessories not in it yet
        JSONArray related = new JSONArray();
        boolean phone = false;
        for (CartItem item : cart.items) phone |= item.device != null && "1".equals(item.device.categoryId);
        for (Device d : DEVICES) {
            boolean inCart = false;
            for (CartItem item : cart.items) inCart |= item.device == d;
            if (phone && !inCart && "3".equals(d.categoryId)) related.put(deviceJson(d));
        }
        json.put("related_items", related);
        // the promo code's discount is the cart's "discount_coupon"; "discount" is what activating a shop's SIM card takes off
        json.put("total_pricing", new JSONObject().put("upfront", cart.upfront().doubleValue()).put("discount", cart.activationDiscount().doubleValue())
                .put("mrc", cart.mrc().doubleValue()).put("advance", cart.mrc().doubleValue()).put("vat", cart.vat().doubleValue()).put("delivery", "0")
                .put("total", cart.total().doubleValue()));
        return json;
    }

    /** A cart or order line in the shape the app reads for both (Plan and Equipment sections). */
    static JSONObject itemJson(CartItem item) throws JSONException {
        JSONObject json = new JSONObject();
        if (item.plan != null)
            json.put("Plan", new JSONObject().put("cart_id", "p" + item.id).put("product_id", item.plan.partCode).put("eshop_cart_id", item.id)
                    .put("plan_partcode", item.plan.partCode).put("plan_selectednumber", item.number == null ? "" : item.number)
                    .put("plan_mrc", money(item.plan.mrc)).put("plan_name", item.plan.name).put("plan_category", item.plan.type)
                    .put("plan_contractduration", "prepaid".equals(item.plan.type) ? null : item.months > 0 ? String.valueOf(item.months) : "12").put("simtype", item.simType)
                    .put("sim_self_activation_simnumber", item.activatedSim)
                    .put("plan_service_type", "prepaid".equals(item.plan.type) ? "prepaid" : "postpaid")
                    .put("plan_isexisting", item.existing ? 1 : 0).put("upselling", item.upselling)
                    .put("terminationdeviceinfo", item.terminated == null ? null : new JSONObject()
                            .put("AssociatedDevice", item.terminated.deviceJson(item.number))
                            .put("AssociatedDeviceTermination", item.terminated.terminationJson())));
        if (item.device != null)
            json.put("Equipment", new JSONObject().put("cart_id", "d" + item.id).put("product_id", item.device.id).put("eshop_cart_id", item.id)
                    .put("ocProductName", item.device.name).put("ocManufacturer", item.device.brand)
                    .put("selectedPartCode", item.device.partCode).put("selectedStorageName", item.device.storage.toUpperCase(Locale.US))
                    .put("selectedColorName", item.color).put("upfrontAmount", money(item.months == 0 ? item.device.price : BigDecimal.ZERO))
                    .put("mrcAmount", money(item.instalment())).put("contractDuration", String.valueOf(item.months)).put("selectedInsuranceOption", item.insurance)
                    .put("supports_insurance", false));
        if (item.broadband != null) item.broadband.addTo(json);
        return json;
    }

    // endregion

    // region orders and payment

    /** Places the owner's cart as an order and hands out the card gateway's form; the gateway declines unless approved. */
    private static Object orderPay(Request r) throws JSONException {
        String owner = owner(r);
        Cart cart = cart(r.store, owner);
        if (cart.items.isEmpty()) return SignInEndpoints.error("Checkout", "Your cart is empty.");
        boolean needsDelivery = false;
        for (CartItem item : cart.items) {
            if (item.device != null) needsDelivery = true;
            if (item.plan != null && (item.number == null || item.number.isEmpty()))
                return SignInEndpoints.error("Checkout", "Please choose a number for " + item.plan.name + ".");
        }
        String addressId = r.param("addressid");
        Address address = null;
        for (Address a : cart.addresses) if (a.id.equals(addressId) || (addressId == null && a.isDefault)) address = a;
        if (needsDelivery && address == null && r.param("buildingnumber") == null)
            return SignInEndpoints.error("Checkout", "Please add a delivery address.");
        Order order = new Order(owner, cart);
        order.paymentMethod = r.param("paymentmethod");
        order.transactionId = "TX" + ids.incrementAndGet();
        order.address = address == null ? r.param("description") : "Block " + address.block + ", " + address.city;
        orders(r.store).put(order.id, order);
        String back = "https://shop.operator.example/selfcareapi/payment-return?order=" + order.id + "&transaction_id=" + order.transactionId;
        return ok().put("transaction_id", order.transactionId).put("order_id", order.id)
                .put("redirect_url", back).put("cancel_url", back + "&cancel=1")
                .put("payment_form", "<form method=\"post\" action=\"" + back + "\"><input name=\"amount\" value=\"" + money(order.total) + "\"/></form>");
    }

    static Order order(Store store, String idOrTransaction) {
        if (idOrTransaction == null) return null;
        for (Order o : orders(store).values())
            if (o.id.equals(idOrTransaction) || idOrTransaction.equals(o.transactionId)) return o;
        return null;
    }

    /** The gateway's answer for an order: paid (the cart is emptied) or declined. */
    private static Object paymentStatus(Request r) throws JSONException {
        Order order = order(r.store, r.param("orderid") != null ? r.param("orderid") : r.param("transaction_id"));
        if (order == null) order = order(r.store, r.param("paymentid"));
        if (order == null) return SignInEndpoints.error("Payment", "This order is unknown.");
        if (!paymentsApproved) {
            order.status = 0;
            return SignInEndpoints.error("Payment declined", "Your bank declined the payment of BHD " + money(order.total) + ". No amount was charged.");
        }
        order.status = 2;
        for (CartItem item : order.items) if (item.terminated != null) deviceContracts(r.store, item.number).remove(item.terminated);
        // a shop's SIM card activated in the app is a line of the customer's account from now on, on the plan bought
        Account account = order.owner.startsWith("account:") ? r.store.account(order.owner.substring("account:".length())) : null;
        for (CartItem item : order.items)
            if (item.activatedSim != null && item.number != null && account != null && account.line(item.number) == null)
                account.addLine(new Account.Line(item.number, "prepaid".equals(item.plan.type) ? "prepaid" : "postpaid", "voice", item.plan.name));
        Cart cart = cart(r.store, order.owner);
        cart.items.clear();
        cart.promoCode = null;
        String number = null;
        for (CartItem item : order.items) if (item.number != null) number = item.number;
        JSONObject json = ok().put("order_id", order.id).put("transaction_date", order.date).put("transaction_amount", money(order.total))
                .put("selected_number", number);
        // a paid instant eSIM is ready for the phone that ordered it: its profile's ICCID and activation code
        for (CartItem item : order.items)
            if ("instantesim".equals(item.simType) && item.number != null)
                json.put("SIMProfile", new JSONObject().put("SIMNumber", "8997302" + item.number + order.id)
                        .put("ActivationCode", EkycEndpoints.activationCode(order.id, item.number)));
        return json;
    }

    private static Object orderStatus(Request r) throws JSONException {
        Order order = order(r.store, r.param("orderid"));
        if (order == null) return SignInEndpoints.error("Order", "This order is unknown.");
        // the stand-in's callers are in the country, where an eSIM may be downloaded
        return ok().put("order_id", order.id).put("status", order.status).put("completed", order.status >= 2 ? 1 : 0)
                .put("eshop_order_status_step", order.status).put("geolocation_allowed", 1);
    }

    static final String[] STATUS_NAMES = {"Payment failed", "Order placed", "Paid", "Shipped", "Delivered"};

    /** The payment methods in the words a customer reads, for the codes the app sends (stc_pay is the wallet app). */
    static final Map<String, String> METHOD_NAMES = Map.of("credit_card", "Credit card", "debit_card", "Debit card", "click_to_pay", "Click to Pay",
            "benefit_pay", "BenefitPay", "samsung_pay", "Samsung Pay", "stc_pay", "Brasafen");

    private static JSONObject statusTitles() throws JSONException {
        JSONObject titles = new JSONObject();
        for (int i = 0; i < STATUS_NAMES.length; i++) titles.put(String.valueOf(i), STATUS_NAMES[i]);
        return titles;
    }

    static JSONObject orderJson(Order o) throws JSONException {
        JSONArray items = new JSONArray();
        for (CartItem item : o.items) items.put(itemJson(item));
        JSONObject statuses = new JSONObject();
        for (int step = 1; step <= Math.max(o.status, 1); step++)
            statuses.put(String.valueOf(step), new JSONObject().put("status", STATUS_NAMES[step]).put("date_added", o.date)
                    .put("order_status_id", String.valueOf(step)));
        JSONObject subOrder = new JSONObject().put("items", items).put("eshop_order_status", STATUS_NAMES[o.status])
                .put("eshop_order_status_step", o.status).put("statuses", statuses);
        return new JSONObject().put("order_id", o.id).put("payment_method", METHOD_NAMES.getOrDefault(String.valueOf(o.paymentMethod), o.paymentMethod)).put("total_paid", money(o.total))
                .put("order_date", o.date).put("delivery_method", "Free delivery").put("orders", new JSONArray().put(subOrder))
                .put("pricing", new JSONObject().put("upfront", money(o.upfront)).put("advancepayment", money(o.advance)).put("vat", money(o.vat)).put("discount", money(o.discount)).put("delivery", "0"));
    }

    private static Object myOrders(Request r) throws JSONException {
        String owner = "account:" + SignInEndpoints.account(r).msisdn;
        JSONArray list = new JSONArray();
        for (Order o : orders(r.store).values())
            if (o.owner.equals(owner)) list.put(orderJson(o));
        return ok().put("order_status_titles", statusTitles()).put("myorders", list);
    }

    /** One order, for whoever gives its number and the ID number (CPR) of the customer who placed it. */
    private static Object trackOrder(Request r) throws JSONException {
        Order o = order(r.store, r.param("orderid"));
        String cpr = null;
        if (o != null && o.owner.startsWith("account:")) {
            EkycEndpoints.IdDocument id = EkycEndpoints.identities(r.store).get(o.owner.substring("account:".length()));
            cpr = id == null ? null : id.idNumber;
        } else if (o != null) {
            EkycEndpoints.Scan scan = EkycEndpoints.scanOf(r.store, o.owner, "order");
            cpr = scan == null || scan.document == null ? null : scan.document.idNumber;
        }
        if (cpr == null || !cpr.equals(String.valueOf(r.param("cpr")).trim()))
            return SignInEndpoints.error("Order not found", "No order with this number was placed with this ID number.");
        return ok().put("order_status_titles", statusTitles()).put("order", orderJson(o));
    }

    // endregion

    // region self-activation SIM cards

    /** SIM cards sold in shops for self-activation: the barcode printed on the card, with the number it carries. */
    public static Map<String, String> selfActivationSims(Store store) {
        Map<String, String> sims = store.table("shop-sas-sims");
        if (sims.isEmpty()) {
            sims.put("8997302100000000011", "33500011");
            sims.put("8997302100000000029", "33500029");
        }
        return sims;
    }

    /** The SIM card a scanned barcode names, if it is one that is sold and not activated yet. */
    private static Object validateSimCode(Request r) throws JSONException {
        if (r.header("x-stc-auth-signature") != null) SignInEndpoints.account(r);
        else owner(r);
        String number = selfActivationSims(r.store).get(String.valueOf(r.param("selfactivationsimcode")).trim());
        if (number == null)
            return SignInEndpoints.error("SIM card not recognised", "Scan the barcode on the back of the SIM card holder.");
        if (r.store.accountOfLine(number) != null)
            return SignInEndpoints.error("SIM card already active", "This SIM card has already been activated.");
        return ok().put("simnumber", number);
    }

    // endregion

    // region gift cards

    static JSONObject variantJson(String[] card, String value) throws JSONException {
        BigDecimal price = new BigDecimal(value);
        return new JSONObject().put("Product Name", card[0] + " BHD " + value).put("Brand", card[0]).put("Category", card[2])
                .put("Category ID", card[1]).put("Country", "Bahrain").put("Denomination", value)
                .put("Voucher", card[0].toUpperCase(Locale.US) + "-" + value).put("Product ID", card[0] + value)
                .put("original_price", price.doubleValue()).put("final_price", price.doubleValue());
    }

    private static Object giftCards(Request r) throws JSONException {
        Account account = r.header("x-stc-auth-signature") != null ? SignInEndpoints.account(r) : null;
        Map<String, JSONObject> categories = new LinkedHashMap<>();
        for (String[] card : GIFT_CARDS) {
            JSONObject category = categories.computeIfAbsent(card[1], id -> {
                try {
                    return new JSONObject().put("category_id", id).put("category_name", card[2]).put("sort_order", Integer.parseInt(id))
                            .put("cards", new JSONArray());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            JSONArray variants = new JSONArray();
            for (int i = 3; i < card.length; i++) variants.put(variantJson(card, card[i]));
            category.getJSONArray("cards").put(new JSONObject().put("name", card[0]).put("min_price", Double.parseDouble(card[3]))
                    .put("variants", variants));
        }
        JSONObject answer = ok().put("cards_by_category", new JSONArray(categories.values()));
        return account == null ? answer : answer.put("msisdns", MainScreenEndpoints.lines(account)); // the lines it can be bought for
    }

    static String[] giftCard(String name) {
        for (String[] card : GIFT_CARDS) if (card[0].equalsIgnoreCase(name)) return card;
        return null;
    }

    private static Object giftCardDetails(Request r) throws JSONException {
        String[] card = giftCard(r.param("card"));
        if (card == null) return SignInEndpoints.error("Gift card", "This gift card is not available.");
        JSONObject json = ok().put("store", card[0]).put("description", card[0] + " digital gift card")
                .put("is_trusted", SignInEndpoints.trustedDevice(r) != null ? 1 : 0);
        if (r.header("x-stc-auth-signature") != null) {
            Account account = SignInEndpoints.account(r);
            Account.Line line = r.param("msisdn") == null ? account.primaryLine() : account.line(r.param("msisdn"));
            if (line == null) line = account.primaryLine();
            json.put("msisdn", line.msisdn).put("service_type", line.serviceType).put("service_package", line.type)
                    .put("prepaid_current_balance", line.balance.doubleValue());
            // a session signed in from a trusted device is trusted (the details request carries no trust headers)
            if (SignInEndpoints.session(r).trusted) json.put("is_trusted", 1);
        }
        JSONArray values = new JSONArray();
        for (int i = 3; i < card.length; i++)
            values.put(new JSONObject().put("price", Double.parseDouble(card[i])).put("card_value", "BHD " + card[i])
                    .put("card_id", card[0].toUpperCase(Locale.US) + "-" + card[i]));
        json.put("gifts", new JSONObject().put("countries", new JSONObject().put("Bahrain", new JSONObject()))
                .put("cards", new JSONObject().put("Bahrain", values)));
        json.put("payment_methods", new JSONArray());
        return json;
    }

    /** A gift-card purchase: "balance" (the app's "prepaid_balance") takes the prepaid credit; a card goes to the gateway (declined unless approved). */
    private static Object giftCardPayment(Request r) throws JSONException {
        String cardId = r.param("cardid");
        String[] card = null;
        BigDecimal price = null;
        if (cardId != null && cardId.contains("-")) {
            card = giftCard(cardId.substring(0, cardId.lastIndexOf('-')));
            price = new BigDecimal(cardId.substring(cardId.lastIndexOf('-') + 1));
        }
        if (card == null) return SignInEndpoints.error("Gift card", "This gift card is not available.");
        String buyer;
        Account.Line line = null;
        if (r.header("x-stc-auth-signature") != null) {
            Account account = SignInEndpoints.account(r);
            line = r.param("msisdn") == null ? null : account.line(r.param("msisdn"));
            if (line == null) line = account.primaryLine();
            buyer = account.msisdn;
        } else {
            String email = r.param("email");
            if (email == null || !r.param("otp").equals(r.store.<String>table("dgc-otps").get(email)))
                return SignInEndpoints.error("Verification", "Please verify your email address again.");
            buyer = email;
        }
        String transaction = "DGC" + ids.incrementAndGet();
        // the card's value with its VAT, what the customer pays (the app's amount)
        BigDecimal paid = price.add(price.multiply(VAT_RATE)).setScale(3, RoundingMode.UP);
        Map<String, String[]> purchases = r.store.table("dgc-purchases");
        purchases.put(transaction, new String[]{buyer, card[0], price.toPlainString(), "pending"});
        if (("balance".equalsIgnoreCase(r.param("payment_method")) || "prepaid_balance".equalsIgnoreCase(r.param("payment_method"))) && line != null) {
            if (line.balance.compareTo(paid) < 0)
                return ok().put("transaction_id", transaction).put("giftcard_success", 0).put("status_description", "Your balance is not enough.");
            line.balance = line.balance.subtract(paid);
            purchases.get(transaction)[3] = "paid";
            return ok().put("transaction_id", transaction).put("msisdn", line.msisdn).put("product_name", card[0])
                    .put("price", price.doubleValue()).put("country", "Bahrain").put("giftcard_success", 1);
        }
        String back = "https://shop.operator.example/digital-gift-cards/payment-return?transaction_id=" + transaction;
        return ok().put("redirect_url", back).put("cancel_url", back + "&cancel=1")
                .put("payment_form", "<form method=\"post\" action=\"" + back + "\"><input name=\"amount\" value=\"" + paid + "\"/></form>");
    }

    private static Object giftCardPaymentStatus(Request r) throws JSONException {
        String[] purchase = r.store.<String[]>table("dgc-purchases").get(String.valueOf(r.param("transaction_id")));
        if (purchase == null) return SignInEndpoints.error("Payment", "This payment is unknown.");
        if (!paymentsApproved) {
            purchase[3] = "declined";
            return ok().put("giftcard_success", 0).put("transaction_id", r.param("transaction_id"));
        }
        purchase[3] = "paid";
        return ok().put("transaction_success", 1).put("transaction_id", r.param("transaction_id"))
                .put("email", purchase[0].contains("@") ? purchase[0] : null);
    }

    private static Object giftCardSendOtp(Request r) throws JSONException {
        String email = r.param("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return SignInEndpoints.error("Email", "Please enter a valid email address.");
        String otp = String.format(Locale.US, "%04d", (int) (ids.incrementAndGet() % 10000));
        r.store.<String>table("dgc-otps").put(email, otp);
        return ok();
    }

    private static Object giftCardValidateOtp(Request r) throws JSONException {
        String email = r.param("email");
        if (email == null || r.param("otp") == null || !r.param("otp").equals(r.store.<String>table("dgc-otps").get(email)))
            return SignInEndpoints.error("Verification", "The code is not valid.");
        return ok();
    }

    /** The one-time code last sent to an email (what the customer reads in the message). */
    public static String giftCardOtp(Store store, String email) {
        return store.<String>table("dgc-otps").get(email);
    }

    // endregion
}
