package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.EshopPlan;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardCategory;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceBrand;
import com.selnenia.vivabahrain.feature.ekyc3.model.DeviceCategory;
import com.selnenia.vivabahrain.feature.ekyc3.model.UserElligibility;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaData;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.data.EoaHomepageData;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {

    /**
     * Parses the order summary. Numeric fields default to 0 when absent. Plan price, discount and
     * VAT are rounded to 7 significant digits.
     */
    public DataResult parseEkyc3OrderSummaryNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            // A missing or non-integer "success" throws here and ends up in the outer catch, not
            // in parseFailure. Any integer other than 1 is treated as a server-side failure.
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }
            Ekyc3OrderSummaryResult result = new Ekyc3OrderSummaryResult();
            // DECIMAL32 keeps 7 significant digits, rounding half-even, so 12.3456789 becomes
            // 12.34568 while 5.125 stays 5.125.
            result.planPrice = BigDecimal.valueOf(StcObject.readDouble(json, "plan_price", Double.valueOf(0), false)).round(MathContext.DECIMAL32);
            result.deviceDiscount = BigDecimal.valueOf(StcObject.readDouble(json, "device_discount", Double.valueOf(0), false)).round(MathContext.DECIMAL32);
            result.deviceUpfront = BigDecimal.valueOf(StcObject.readDouble(json, "device_upfront", Double.valueOf(0), false));
            result.vat = BigDecimal.valueOf(StcObject.readDouble(json, "vat", Double.valueOf(0), false)).round(MathContext.DECIMAL32);

            result.deliveryPriceStr = StcObject.readString(json, "delivery_price", false);
            // A missing or empty price counts as zero. A non-numeric string makes parseDouble
            // throw, and the outer catch then fails the whole parse.
            result.deliveryPrice = (result.deliveryPriceStr== null || result.deliveryPriceStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(result.deliveryPriceStr));
            // Negative delivery prices are clamped to zero, so "-1.5" becomes 0.
            result.deliveryPrice = result.deliveryPrice.doubleValue() < 0 ? BigDecimal.ZERO : result.deliveryPrice;

            result.totalPriceStr = StcObject.readString(json, "totalprice", false);
            result.totalPrice = (result.totalPriceStr== null || result.totalPriceStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(result.totalPriceStr));
            // Same clamp as the delivery price: a negative total is reported as zero.
            result.totalPrice = result.totalPrice.doubleValue() < 0 ? BigDecimal.ZERO : result.totalPrice;

            result.planCartId = StcObject.readString(json, "plan_cart_id", false);

            result.error = StcObject.readString(json, "error", false);
            result.errorCode = StcObject.readString(json, "errorcode", false);
            result.number = StcObject.readString(json, "number", false);
            result.numberCategory = StcObject.readString(json, "number_category", false);
            result.numberCategoryId = StcObject.readString(json, "number_categoryid", false);
            result.numberCategoryDuration = StcObject.readString(json, "number_category_duration", false);
            return new DataResult().succeeds(result);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Builds the list of delivery methods from the keys of "delivery_charges". The method whose
     * name matches "default_delivery" is flagged as the default.
     */
    public DataResult parseEkyc3DeliveryMethodsNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }

            String defaultName = StcObject.readString(json, "default_delivery", true);
            List<SimDeliveryMethod>  deliveryMethods = new ArrayList<>();

            JSONObject jsonObjectDeleveryCharges = json.getJSONObject("delivery_charges");

            Iterator<String> keys = jsonObjectDeleveryCharges.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    SimDeliveryMethod deliveryMethod = SimDeliveryMethod.fromJsonObject(key, jsonObjectDeleveryCharges.getJSONObject(key));
                    // The default is found by a case-insensitive name match, so "Courier" matches
                    // "courier". If names repeat, every match is marked default. If nothing
                    // matches, no method is marked.
                    if (deliveryMethod.getName().equalsIgnoreCase(defaultName)) {
                        deliveryMethod.setDefaultMethod();
                    }
                    deliveryMethods.add(deliveryMethod);
                } // if not staging ignore errors and continue
                catch (Exception ex) { if (Environment.STAGING) { throw  ex; } }
            }
            return new DataResult().succeeds(deliveryMethods);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }


    public DataResult parseEoaNewMainNative(String response) {
        if (response == null || response.isEmpty()) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }
            EoaHomepageData eoaData = EoaHomepageData.fromJSONObject(json);
            // The session id is optional here (the false flag), unlike parseEoaMainNative, which
            // reads it with true.
            eoaData.setSessionId(StcObject.readString(json, "sessionid", false));
            eoaData.setCartPendingItems(StcObject.readInteger(json, "cart_items_count", 0, false));

            return new DataResult().succeeds(eoaData);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * Builds the shop home data section by section. Every section is optional, and most skip bad
     * entries rather than failing the response.
     */
    public DataResult parseEoaMainNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }
            EoaData eoaData = new EoaData();
            eoaData.setSessionID(StcObject.readString(json, "sessionid", true));
            eoaData.setOrdersLink(StcObject.readString(json, "orders_link", "", false));
            eoaData.setOpenOrders(StcObject.readInteger(json, "open_orders", 0, false));
            eoaData.setCartPendingItems(StcObject.readInteger(json, "cart_items_count", 0, false));

            if (json.optJSONArray("popular_plans") != null) {

                JSONArray popularPlansJSON = json.getJSONArray("popular_plans");

                for (int i = 0; i < popularPlansJSON.length(); i++) {
                    try {
                        JSONObject planJSON = popularPlansJSON.getJSONObject(i);

                        JSONArray attributesJSON = planJSON.optJSONArray("benefits");
                        // A "benefits" array marks a postpaid plan and is checked first, so an
                        // entry carrying both arrays becomes postpaid. An entry with neither array
                        // is silently dropped.
                        if (attributesJSON != null) {
                            SimPostpaidPlan plan = SimPostpaidPlan.fromJsonObject("NA", planJSON);
                            eoaData.getPopularPlans().add(plan);
                        } else if(planJSON.optJSONArray("attributes") != null) {
                            SimPrepaidPlan plan = SimPrepaidPlan.fromJsonObject("NA", planJSON);
                            eoaData.getPopularPlans().add(plan);
                        }

                    }
                    // we bypass the exception here unless it is staging
                    catch (Exception ex) {
                        if (Environment.STAGING) { throw  ex; }
                    }

                }
            }
            if(json.optJSONObject("categories") != null) {
                JSONObject categoriesJSON = json.getJSONObject("categories");
                Iterator<String> jKeys = categoriesJSON.keys();

                while(jKeys.hasNext()) {
                    try {
                        String jKey = jKeys.next();
                        JSONObject cateJSON = categoriesJSON.getJSONObject(jKey);
                        DeviceCategory theCategory = new DeviceCategory(cateJSON.getString("id"),
                                cateJSON.getString("name"),
                                StcObject.readString(cateJSON, "description", false));
                        if (cateJSON.has("image")) {
                            // The image value is a relative path and is joined to the shop base
                            // URL without a separator check.
                            theCategory.setImage("https://shop.example/"+cateJSON.getString("image"));
                        }
                        if (cateJSON.has("sort_order")) {
                            theCategory.setSortOrder(cateJSON.getString("sort_order"));
                        }

                        eoaData.getDeviceCategories().add(theCategory);
                    }
                    // we bypass the exception here unless it is staging
                    catch (Exception ex) {
                        if (Environment.STAGING) { throw  ex; }
                    }
                }
                // Collections.sort is stable, so categories with equal sort orders keep the order
                // in which they were added.
                Collections.sort(eoaData.getDeviceCategories(), (o1, o2) -> Integer.compare(o1.getSortOrder(), o2.getSortOrder()));
            }

            JSONObject brandsJSON = json.optJSONObject("brands");
            if(brandsJSON != null) {
                Iterator<String> bKeys = brandsJSON.keys();

                while(bKeys.hasNext()) {
                    String bKey = bKeys.next();
                    try {
                        DeviceBrand theBrand = new DeviceBrand(bKey,
                                brandsJSON.getJSONObject(bKey).getString("name"));
                        if (brandsJSON.getJSONObject(bKey).has("image")) {
                            theBrand.setImage("https://shop.example/"+brandsJSON.getJSONObject(bKey).getString("image"));
                        }
                        // A brand without "sort_order" gets 0 and therefore sorts ahead of every
                        // brand with a positive order.
                        theBrand.setSortOrder(StcObject.readLong(brandsJSON.getJSONObject(bKey), "sort_order", 0l, false));
                        eoaData.getDeviceBrands().add(theBrand);
                    }
                    // we bypass the exception here unless it is staging
                    catch (Exception ex) {
                        if (Environment.STAGING) { throw  ex; }
                    }

                }
                Collections.sort(eoaData.getDeviceBrands(), (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));
            }

            if (json.optJSONArray("plans_slider") != null) {

                JSONArray planSlider = json.getJSONArray("plans_slider");

                for (int i = 0; i < planSlider.length(); i++) {
                    try {
                        EshopPlan eshopPlan = EshopPlan.fromJSONObject(planSlider.getJSONObject(i));
                        eoaData.getEshopPlans().add(eshopPlan);
                    }
                    // we bypass the exception here unless it is staging
                    catch (Exception ex) {
                        if (Environment.STAGING) { throw  ex; }
                    }

                }
            }
            UserElligibility mainUserEligibility = null;

            JSONObject userEligibilityInfoJSON = json.optJSONObject("user_eligibility_info");
            if (userEligibilityInfoJSON != null) {
                try {
                    // One eligibility object is parsed for the whole response and shared by every
                    // device below. If it fails to parse outside staging, the devices simply get
                    // none.
                    mainUserEligibility = UserElligibility.createObject(userEligibilityInfoJSON);
                }
                // we bypass the exception here unless it is staging
                catch (Exception ex) {
                    if (Environment.STAGING) { throw  ex; }
                }
            }

            JSONArray devicesJSON = json.optJSONArray("devices");
            if (devicesJSON != null) {
                for (int i = 0; i < devicesJSON.length(); i++) {

                    // Unlike the plan, category, brand and slider sections, a malformed device is
                    // not skipped: its exception reaches the outer catch and the whole response is
                    // returned as a failure.
                    Device device = Device.fromJSONObject(devicesJSON.getJSONObject(i));
                    if (mainUserEligibility != null) {
                        device.setUserElligibility(mainUserEligibility);
                    }
                    eoaData.getListDevices().add(device);
                }
            }

            // This sort runs even when there is no "devices" array. It is then a no-op on the
            // empty list.
            Collections.sort(eoaData.getListDevices(), (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));

            JSONArray dgcCatsJSON = json.optJSONArray("digital_gift_cards");
            if (dgcCatsJSON != null) {
                // Gift card categories have no per-item catch either, so one bad entry fails the
                // whole parse.
                for (int i = 0; i < dgcCatsJSON.length(); i++) {

                    DigitalGiftCardCategory category = DigitalGiftCardCategory.createObject(dgcCatsJSON.getJSONObject(i));
                    eoaData.addDigitalCardCategory(category);
                }
                Collections.sort(eoaData.getDgcCategories(), (o1, o2) -> Long.compare(o1.getSortOrder(), o2.getSortOrder()));
            }
            return new DataResult().succeeds(eoaData);

        } catch (Exception e) {
            return new DataResult(e);
        }
    }

    /**
     * The response carries no payload, so success returns a null result and only the success flag
     * matters.
     */
    public DataResult parseEoaRemoveCartItemNative(String response) {
        if (response == null || response.length() == 0) {
            return new DataResult(DataResult.DATACODE.PARSEERROR);
        }
        try {
            JSONObject json = new JSONObject(response);
            int success = json.getInt("success");
            if (success != 1) {
                return parseFailure(json);
            }
            return new DataResult().succeeds(null);
        } catch (Exception e) {
            return new DataResult(e);
        }
    }
}
