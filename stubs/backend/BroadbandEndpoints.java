// Part of the backend stand-in (see BackendServer): the home (5G) and mobile (4G) broadband shop. Its plans (joined to
// the shop's plan list: home plans for "plans?hbb=1", mobile ones as postpaid data plans), routers and discounted
// devices, and the broadband parts of a cart line (router, shared SIMs, cashback promo or discounted device, a guest's
// contact number), which the shop's cart, order and payment endpoints carry on (see ShopEndpoints).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class BroadbandEndpoints {

    /** A router or device of the broadband shop. */
    public static class Router {
        public final String productId;
        public final String name;
        public final String manufacturer;
        public final String diAmount;     // monthly device instalment, BHD
        public final boolean mbb;         // mobile broadband (4G) router, else home broadband (5G)
        public final boolean discountedDevice;

        public Router(String productId, String name, String manufacturer, String diAmount, boolean mbb,
                      boolean discountedDevice) {
            this.productId = productId;
            this.name = name;
            this.manufacturer = manufacturer;
            this.diAmount = diAmount;
            this.mbb = mbb;
            this.discountedDevice = discountedDevice;
        }
    }

    /** The broadband parts of one cart line. */
    public static class Choice {
        public Router freeRouter;
        public Router router;
        public Router device;
        public boolean cashback;
        public int sharedSims;
        public String contactNumber;

        /** Adds these parts to the cart line's JSON (its Plan section and the equipment sections the app reads). */
        void addTo(JSONObject item) throws JSONException {
            JSONObject plan = item.getJSONObject("Plan");
            String id = plan.getString("eshop_cart_id");
            plan.put("simsharecount", sharedSims).put("hbb_cashback_promo", cashback).put("hbb_cashback_amount", CASHBACK)
                    .put("supports_hbb_cashback", router != null && !router.mbb).put("plan_contractduration", CONTRACT)
                    .put("plan_broadband_type", "data".equals(plan.optString("plan_category")) ? "4g" : "5g");
            if (freeRouter != null) item.put("Free_Router_Equipment", equipment(freeRouter, "f" + id));
            if (router != null) item.put("BroadBand_Equipment", equipment(router, "r" + id));
            if (device != null) item.put("Discounted_Equipment", equipment(device, "x" + id));
        }

        /** The monthly prices of these parts among the cart line's expected prices: instalments, and the shared SIMs past the free one. */
        void addPricesTo(JSONObject expected) throws JSONException {
            expected.put("refreshaddonmrc", router == null ? "0" : router.diAmount).put("refreshaddon_contractterm", CONTRACT)
                    .put("sharedsim_price", SHARED_SIM_PRICE).put("sharedsim_free_count", FREE_SHARED_SIMS)
                    .put("sharedsim_mrc", ShopEndpoints.money(new java.math.BigDecimal(SHARED_SIM_PRICE)
                            .multiply(java.math.BigDecimal.valueOf(Math.max(0, sharedSims - FREE_SHARED_SIMS)))))
                    .put("discounteddevice_mrc", device == null ? "0" : device.diAmount).put("discounteddevice_contractterm", CONTRACT);
        }

        private static JSONObject equipment(Router router, String cartId) throws JSONException {
            return new JSONObject().put("cart_id", cartId).put("product_id", router.productId)
                    .put("eshop_cart_id", cartId.substring(1)).put("name", router.name).put("ocProductName", router.name)
                    .put("ocManufacturer", router.manufacturer).put("upfrontAmount", "0").put("mrcAmount", router.diAmount)
                    .put("contractDuration", CONTRACT);
        }
    }

    /** Home plans ("hbb") and mobile broadband plans ("data"), sold with a 24-month contract. */
    static final List<ShopEndpoints.Plan> PLANS = List.of(
            new ShopEndpoints.Plan("HBB-50", "Home 5G 50", "hbb", "20.000"),
            new ShopEndpoints.Plan("HBB-100", "Home 5G 100", "hbb", "30.000"),
            new ShopEndpoints.Plan("MBB-20", "Mobile Data 20", "data", "8.000"));
    static final String CONTRACT = "24";
    /** The cashback a home plan's customer may take instead of a discounted device, BHD. */
    static final String CASHBACK = "30.000";
    static final int MAX_SHARED_SIMS = 3, FREE_SHARED_SIMS = 1;
    static final String SHARED_SIM_PRICE = "1.000";
    /** The error codes that ask the customer whether the home (or mobile) broadband line in the cart is to be replaced. */
    static final int REPLACE_NEEDED = -1003, MBB_REPLACE_NEEDED = -1007;

    public static void register(BackendServer s) {
        seed(s.store);
        s.on("selfcareapi/plans", BroadbandEndpoints::plans);
        s.on("selfcareapi/hbbrouters", BroadbandEndpoints::routers);
        s.on("selfcareapi/hbbdiscounteddevices", BroadbandEndpoints::discountedDevices);
        s.on("selfcareapi/adddevicetocart", BroadbandEndpoints::addToCart);
        s.on("selfcareapi/addhbbcashback", r -> change(r, "cashback", null));
        s.on("selfcareapi/adddiscounteddevicetocart", r -> change(r, "device", r.param("discountedproductid")));
        s.on("selfcareapi/removecartitem", r -> "1".equals(r.param("singleitemremove"))
                ? change(r, "device", null) : ShopEndpoints.removeFromCart(r));
        s.on("selfcareapi/addcontactnumber", BroadbandEndpoints::contactNumber);
    }

    public static Map<String, Router> routers(Store store) {
        return store.table("routers");
    }

    private static void seed(Store store) {
        Map<String, Router> routers = routers(store);
        routers.put("HBB-R1", new Router("HBB-R1", "5G Home Router", "Aster", "4.000", false, false));
        routers.put("HBB-R2", new Router("HBB-R2", "5G Home Router Pro", "Aster", "6.500", false, false));
        routers.put("HBB-D1", new Router("HBB-D1", "Smart Speaker", "Nordik", "2.000", false, true));
        routers.put("MBB-R1", new Router("MBB-R1", "4G Pocket Router", "Aster", "0.000", true, false));
        routers.put("MBB-R2", new Router("MBB-R2", "4G Pocket Router Max", "Aster", "1.500", true, false));
    }

    /** The broadband parts of the broadband line in a cart owner's cart, or null. */
    public static Choice inCart(Store store, String owner) {
        for (ShopEndpoints.CartItem item : ShopEndpoints.cart(store, owner).items)
            if (item.broadband != null) return item.broadband;
        return null;
    }

    /** Whether a cart holds a home broadband line, which may take one of the discounted devices the shop offers (as change() allows). */
    static boolean takesDiscountedDevice(Store store, ShopEndpoints.Cart cart) {
        boolean offered = false, home = false;
        for (Router router : routers(store).values()) offered |= router.discountedDevice;
        for (ShopEndpoints.CartItem item : cart.items)
            home |= item.broadband != null && item.broadband.router != null && !item.broadband.router.mbb;
        return offered && home;
    }

    static ShopEndpoints.Plan plan(String partCode) {
        for (ShopEndpoints.Plan p : PLANS)
            if (p.partCode.equalsIgnoreCase(partCode)) return p;
        return null;
    }

    // region plans, routers and devices

    /** The shop's plans with the mobile broadband plans among the postpaid data plans; "hbb=1" adds the home plans. */
    private static Object plans(Request r) throws JSONException {
        JSONObject answer = EkycEndpoints.plans(r);
        boolean home = "1".equals(r.param("hbb"));
        JSONObject postpaid = answer.getJSONObject("postpaid_plans");
        JSONArray homePlans = new JSONArray(), dataPlans = new JSONArray();
        // a device's voice plans may already be on this contract's months
        JSONArray contracts = answer.getJSONObject("contract_durations").optJSONArray(CONTRACT);
        if (contracts == null) contracts = new JSONArray();
        for (ShopEndpoints.Plan plan : PLANS) {
            JSONObject json = new JSONObject().put("product_id", plan.partCode).put("plan_part_code", plan.partCode)
                    .put("name", plan.name).put("price", ShopEndpoints.money(plan.mrc))
                    .put("pricewithvat", ShopEndpoints.money(plan.mrc.multiply(java.math.BigDecimal.ONE.add(ShopEndpoints.VAT_RATE))))
                    .put("validity", "30 days").put("category_id", plan.type)
                    .put("contract_part_code", plan.partCode + "-" + CONTRACT).put("contract_duration", CONTRACT);
            if ("hbb".equals(plan.type) && !home) continue;
            ("hbb".equals(plan.type) ? homePlans : dataPlans).put(json);
            contracts.put(plan.partCode + "-" + CONTRACT);
        }
        postpaid.put("data", new JSONObject().put("mbb", dataPlans));
        // contract durations: each duration with the contract part codes sold for it
        answer.getJSONObject("contract_durations").put(CONTRACT, contracts);
        if (home) {
            postpaid.put("hbb", new JSONObject().put("home", homePlans));
            answer.put("hbb_cashback_amount", CASHBACK).put("user_eligibility_info", ShopEndpoints.eligibility(r));
        }
        return answer;
    }

    private static JSONObject routerJson(Router router, int sort) throws JSONException {
        return new JSONObject().put("product_id", router.productId).put("name", router.name)
                .put("manufacturer", router.manufacturer).put("sort_order", sort)
                .put("router_di_amount", router.diAmount).put("router_contract_duration", CONTRACT)
                .put("category_name", router.mbb ? "mbb-routers" : "hbb-routers");
    }

    private static Object routers(Request r) throws JSONException {
        boolean mbb = "1".equals(r.param("mbb"));
        ShopEndpoints.Plan plan = plan(r.param("planpartcode"));
        if (plan == null || !plan.type.equals(mbb ? "data" : "hbb"))
            return SignInEndpoints.error("Choose a plan", "Choose a broadband plan first.");
        JSONObject answer = new JSONObject().put("success", 1).put("shared_sim_price", SHARED_SIM_PRICE)
                .put("free_shared_sim", FREE_SHARED_SIMS).put("max_shared_sim", MAX_SHARED_SIMS).put("supports_hbb_cashback", !mbb);
        JSONArray devices = new JSONArray();
        int sort = 0;
        for (Router router : routers(r.store).values()) {
            if (router.mbb != mbb || router.discountedDevice) continue;
            if (mbb && !answer.has("free_router") && router.diAmount.equals("0.000"))
                answer.put("free_router", routerJson(router, sort++));
            else devices.put(routerJson(router, sort++));
        }
        return answer.put("devices", devices);
    }

    private static Object discountedDevices(Request r) throws JSONException {
        JSONArray devices = new JSONArray();
        int sort = 0;
        for (Router router : routers(r.store).values())
            if (router.discountedDevice) devices.put(routerJson(router, sort++));
        return new JSONObject().put("success", 1).put("devices", devices).put("shared_sim_price", SHARED_SIM_PRICE);
    }

    // endregion
    // region cart

    /**
     * A broadband plan with its number, router, shared SIMs and a cashback promo or a discounted device joins the cart;
     * one already there is replaced when the request says so ("override"). Anything else is the shop's.
     */
    private static Object addToCart(Request r) throws JSONException {
        ShopEndpoints.Plan plan = plan(r.param("planpartcode"));
        if (plan == null) return ShopEndpoints.addToCart(r);
        boolean mbb = "data".equals(plan.type);
        String owner = ShopEndpoints.owner(r);
        String number = r.param("number");
        if (number == null || !number.matches("\\d{8}")) return SignInEndpoints.error("Number", "Please choose a number.");
        Choice choice = new Choice();
        String productId = r.param("productid");
        choice.router = productId == null ? null : routers(r.store).get(productId);
        if (productId != null && (choice.router == null || choice.router.mbb != mbb || choice.router.discountedDevice)
                || choice.router == null && !mbb)
            return SignInEndpoints.error("Router", "Choose one of the routers offered with this plan.");
        // a mobile broadband plan comes with the free router; another router is an extra, paid by instalments
        for (Router router : routers(r.store).values())
            if (mbb && router.mbb && choice.freeRouter == null && "0.000".equals(router.diAmount)) choice.freeRouter = router;
        if (choice.router != null && choice.router == choice.freeRouter) choice.router = null;
        String deviceId = r.param("discountedproductid");
        choice.device = deviceId == null ? null : routers(r.store).get(deviceId);
        if (deviceId != null && (mbb || choice.device == null || !choice.device.discountedDevice))
            return SignInEndpoints.error("Device not found", "This device is no longer offered.");
        choice.cashback = "1".equals(r.param("hbb_cashback_promo"));
        if (choice.cashback && (mbb || choice.device != null))
            return SignInEndpoints.error("Cashback", "The cashback comes instead of a discounted device.");
        try {
            choice.sharedSims = Integer.parseInt(String.valueOf(r.param("simsharecount")));
        } catch (NumberFormatException e) {
            choice.sharedSims = 0;
        }
        if (choice.sharedSims < 0 || choice.sharedSims > MAX_SHARED_SIMS)
            return SignInEndpoints.error("Shared SIMs", "You can share this plan with up to " + MAX_SHARED_SIMS + " SIMs.");
        String holder = ShopEndpoints.reservedNumbers(r.store).putIfAbsent(number, owner);
        if (holder != null && !holder.equals(owner))
            return SignInEndpoints.error("Number already reserved", "The number " + number + " has just been reserved by another customer. Please choose another one.");
        ShopEndpoints.Cart cart = ShopEndpoints.cart(r.store, owner);
        for (ShopEndpoints.CartItem item : cart.items) {
            if (item.broadband == null) continue;
            if (!"1".equals(r.param("override"))) {
                JSONObject error = SignInEndpoints.error("Home broadband plan", "Your cart already has a broadband plan.");
                error.getJSONObject("errors").put("errorCode", mbb ? MBB_REPLACE_NEEDED : REPLACE_NEEDED);
                return error;
            }
            cart.items.remove(item);
        }
        ShopEndpoints.CartItem item = new ShopEndpoints.CartItem();
        item.plan = plan;
        item.number = number;
        item.broadband = choice;
        cart.items.add(item);
        return ShopEndpoints.ok();
    }

    /** The broadband cart line whose id (or one of its parts' ids) is given, in any cart. */
    private static ShopEndpoints.CartItem line(Request r) {
        String id = String.valueOf(r.param("cartid"));
        for (ShopEndpoints.Cart cart : ShopEndpoints.carts(r.store).values())
            for (ShopEndpoints.CartItem item : cart.items)
                if (item.broadband != null && (id.equals(item.id) || id.length() > 1 && id.substring(1).equals(item.id)))
                    return item;
        throw SignInEndpoints.failure(SignInEndpoints.error("Cart not found", "Start your order again."));
    }

    /** Takes the cashback promo, or a discounted device (null removes it); the two exclude each other. */
    private static Object change(Request r, String what, String deviceId) throws JSONException {
        Choice choice = line(r).broadband;
        if (choice.router == null || choice.router.mbb)
            return SignInEndpoints.error("Not offered", "Mobile broadband plans have no promotions.");
        synchronized (choice) {
            if ("cashback".equals(what)) {
                choice.cashback = true;
                choice.device = null;
            } else if (deviceId == null) {
                choice.device = null;
            } else {
                Router device = routers(r.store).get(deviceId);
                if (device == null || !device.discountedDevice)
                    return SignInEndpoints.error("Device not found", "This device is no longer offered.");
                choice.device = device;
                choice.cashback = false;
            }
        }
        return ShopEndpoints.ok();
    }

    /** A guest's contact number for the broadband order of their session. */
    private static Object contactNumber(Request r) throws JSONException {
        String number = r.param("contactphonenumber");
        if (number == null || !Store.localMsisdn(number).matches("[36]\\d{7}"))
            return new JSONObject().put("success", 0).put("errors", new JSONObject().put("contactphonenumber", new JSONArray().put("Enter a valid mobile number")));
        ShopEndpoints.CartItem line = null;
        for (ShopEndpoints.CartItem item : ShopEndpoints.cart(r.store, ShopEndpoints.owner(r)).items)
            if (item.broadband != null) line = item;
        if (line == null) return SignInEndpoints.error("Cart not found", "Start your order again.");
        line.broadband.contactNumber = Store.localMsisdn(number);
        return ShopEndpoints.ok();
    }

    // endregion
}
