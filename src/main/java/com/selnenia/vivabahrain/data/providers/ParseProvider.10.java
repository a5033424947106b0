package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseProvider {
	/**
	 * These are cart-wide totals from total_pricing. Every field starts at zero, so values that
	 * are not overwritten read as zero rather than null.
	 */
	public static class Ekyc3CartTotalPricing {
		public BigDecimal upfront = BigDecimal.ZERO;
		public BigDecimal vat = BigDecimal.ZERO;
		public BigDecimal advance = BigDecimal.ZERO;
		public BigDecimal discount = BigDecimal.ZERO;
		public BigDecimal mrc = BigDecimal.ZERO;
		public BigDecimal cashback = BigDecimal.ZERO;
		public BigDecimal total = BigDecimal.ZERO;
		public BigDecimal delivery = BigDecimal.ZERO;
	}
	/**
	 * This is a per-cartId total price taken from a pricing object's total_price.
	 */
	public static class Ekyc3CartTotalPrice {
		public String cartId;
		public BigDecimal price = BigDecimal.ZERO;
	}
	/**
	 * This holds termination fees and tax for one msisdn. Its fields have no defaults and stay
	 * null until filled.
	 */
	public static class EtCartPricing{
		public BigDecimal fees;
		public BigDecimal tax;
		public String msisdn;
	}

	/**
	 * This is per-item pricing. The maps are keyed by plan or equipment cartId, or by msisdn for
	 * mapEtCartPricing. expectedPrices and cashback stay null when their objects are absent.
	 */
	public static class Ekyc3CartPricing {
		public BigDecimal breakDownPlan = BigDecimal.ZERO;
		public BigDecimal breakDownEquipment = BigDecimal.ZERO;
		public BigDecimal breakDownBroadbandEquipment = BigDecimal.ZERO;
		public BigDecimal breakDownDiscountEquipment = BigDecimal.ZERO;
		public HashMap<String, Ekyc3CartTotalPrice> mapTotalPrice = new HashMap<>();
		public HashMap<String, BigDecimal> mapVatBreakDown = new HashMap<>();
		public HashMap<String,EtCartPricing> mapEtCartPricing = new HashMap<>();
		public String eshopCartId;
		public BigDecimal fullTotalPriceEquipment = BigDecimal.ZERO;
		public Ekyc3CartExpectedPrices expectedPrices;
		public Ekyc3CartCashBack cashback;
	}
	public static class Ekyc3CartCashBack {
		public BigDecimal plan = BigDecimal.ZERO;
		public BigDecimal device = BigDecimal.ZERO;
	}

	/**
	 * This is banner info. type is set to -1 when the response omits it, and to 2 for an
	 * expired-ID error code.
	 */
	public static class EoaCartGlobalInfo {
		public int type;
		public String icon = null;
		public String title = null;
		public String message = null;
	}

	/**
	 * This is one cart entry. pricing stays null unless a pricing object matches its eshopCartId.
	 */
	public static class EoaCartItem {
		public Ekyc3CartPricing pricing;
		public ArrayList<EoaCartItem> additionalItems = new ArrayList<>();
		public Ekyc3CartPlan plan = null;
		public Ekyc3CartEquipment equipment = null;
		public Ekyc3CartBroadbandEquipment broadbandequipment = null ;
		public Ekyc3CartBroadbandEquipment mifiequipment = null ;
		public Ekyc3CartDiscountedEquipment discountedequipment = null ;
	}
	/**
	 * Parses the cart response text as JSON into an EoaCart. Null or empty input gives PARSEERROR,
	 * a "success" other than 1 is handed to parseFailure, and any exception that reaches the outer
	 * catch becomes a failed DataResult instead of being thrown.
	 */
	public DataResult parseEoaCartNative(String xml) {
		if (xml == null || xml.length() == 0)
			return new DataResult(DataResult.DATACODE.PARSEERROR);
		try {
			JSONObject root = new JSONObject(xml);
			if (root.getInt("success") != 1)
				return parseFailure(root);
			EoaCart cart = new EoaCart();
			cart.sessionId = StcObject.readString(root, "session_id", "", false);
			cart.contactEmail = StcObject.readString(root, "contact_email", false);
			cart.contactNumber = StcObject.readString(root, "contact_number", false);
			cart.alternativeNumber = StcObject.readString(root, "alt_number", false);
			cart.defaultAlternativeNumber = StcObject.readString(root, "alternative_number", false);
			cart.eligibleDiscountedDevices = StcObject.readInteger(root, "has_eligibile_discounted_devices", 0, false);
			String sDefaultDeliveryMethod = StcObject.readString(root, "delivery_method", "normal", false);
			// delivery_charges is required, so a missing object throws and fails the parse.
			JSONObject deliveries = root.getJSONObject("delivery_charges");
			for (Iterator<String> iter = deliveries.keys(); iter.hasNext(); ) {
				String sKey = iter.next();
				try {
					SimDeliveryMethod m = SimDeliveryMethod.fromJsonObject(sKey, deliveries.getJSONObject(sKey));
					// The names are matched case-insensitively. Every method whose name matches
					// the default is marked, and the fallback name is "normal".
					if (m.getName().equalsIgnoreCase(sDefaultDeliveryMethod))
						m.setDefaultMethod();
					cart.deliveryMethods.add(m);
				} catch (Exception ex) {
					// In staging a bad delivery entry is rethrown, which lands in the outer catch
					// and fails the whole parse. Elsewhere the entry is skipped and parsing goes
					// on.
					if (Environment.STAGING)
						throw ex;
				}
			}
			JSONObject insuranceItems = root.optJSONObject("insurance_items");
			if (insuranceItems != null) {
				JSONArray contractual = insuranceItems.getJSONArray("contractual");
				DeviceInsurance noInsurance = null;
				if (contractual != null) {
					for (int i = 0; i < contractual.length(); i++) {
						try {
							DeviceInsurance ins = DeviceInsurance.fromJSONObject(contractual.getJSONObject(i));
							// A zero-priced contractual entry is held back instead of being
							// listed. If several are zero, the last one wins.
							if (ins.getFinalPrice().doubleValue() == 0)
								noInsurance = ins;
							else
								cart.contractualInsurances.add(ins);
						} catch (Exception ex) {
							if (Environment.STAGING)
								throw ex;
						}
					}
					// Collections.sort is stable and sorts highest price first, so this
					// zero-priced entry ends up after every paid entry.
					if (noInsurance != null)
						cart.contractualInsurances.add(0, noInsurance);
					Collections.sort(cart.contractualInsurances, (o1, o2) -> Double.compare(o2.getFinalPrice().doubleValue(), o1.getFinalPrice().doubleValue()));
				}
				JSONArray cash = insuranceItems.getJSONArray("cash");
				if (cash != null) {
					for (int i = 0; i < cash.length(); i++) {
						try {
							DeviceInsurance ins = DeviceInsurance.fromJSONObject(cash.getJSONObject(i));
							cart.cashInsurances.add(ins);
							// If the cash list has its own zero-priced entry, the one held back
							// from the contractual list is not added here.
							if (ins.getFinalPrice().doubleValue() == 0)
								noInsurance = null;
						} catch (Exception ex) {
							if (Environment.STAGING)
								throw ex;
						}
					}
					// Otherwise the contractual zero-priced object is added to the cash list too,
					// so both lists hold the same instance.
					if (noInsurance != null)
						cart.cashInsurances.add(0, noInsurance);
					Collections.sort(cart.cashInsurances, (o1, o2) -> Double.compare(o2.getFinalPrice().doubleValue(), o1.getFinalPrice().doubleValue()));
				}
			}
			JSONArray addresses = root.optJSONArray("addresses");
			if (addresses != null) {
				for (int i = 0; i < addresses.length(); i++) {
					try {
						DeliveryAddress address = DeliveryAddress.fromJsonObject(addresses.getJSONObject(i));
						cart.addresses.add(address);
					} catch (Exception ex) {
						if (Environment.STAGING)
							throw ex;
					}
				}

			}
			cart.speciaAddonData = StcObject.readString(root, "special_device_additional_data", false);
			// items is required. The cart items must be filled before the pricing loop below,
			// which walks cart.cartItems.
			JSONArray items = root.getJSONArray("items");
			fillCartItems(items, cart);
			JSONObject pricing = root.optJSONObject("pricing");
			if (pricing != null) {
				JSONObject coupon = pricing.optJSONObject("discount_coupon");
				if (coupon != null) {
					cart.promoCodeDiscount = BigDecimal.valueOf(StcObject.readDouble(coupon, "amount", 0.0, false));
					cart.promoCode = StcObject.readString(coupon, "code", false);
				}
				JSONObject overdue = pricing.optJSONObject("overduePayment");
				if (overdue != null)
					cart.overdueAmount = BigDecimal.valueOf(StcObject.readDouble(overdue, "total", 0.0, false)).round(MathContext.DECIMAL32);
				// Pricing is keyed by the plan's eshopCartId, or the equipment's if there is no
				// plan. An item with neither looks up the empty key.
				for (EoaCartItem i : cart.cartItems) {
					String sCartId = "";
					if (i.plan != null)
						sCartId = i.plan.eshopCartId;
					else if (i.equipment != null)
						sCartId = i.equipment.eshopCartId;
					JSONObject pricingS = pricing.optJSONObject(sCartId);
					// When no pricing object matches, the item's pricing stays null, so readers
					// must check it.
					if (pricingS != null) {
						i.pricing = new Ekyc3CartPricing();
						JSONObject etcart = pricingS.optJSONObject("device_termination_fees"); //ET
						if(etcart != null){
							JSONArray etcartDetails = etcart.optJSONArray("details");
							if(etcartDetails != null){

									for(int j = 0 ; j < etcartDetails.length(); j++) {
										JSONObject etcartdetails = etcartDetails.getJSONObject(j);
										EtCartPricing etcartpricing = new EtCartPricing();
										etcartpricing.fees = BigDecimal.valueOf(StcObject.readDouble(etcartdetails, "fees", 0.0, false)).round(MathContext.DECIMAL32);
										etcartpricing.tax = BigDecimal.valueOf(StcObject.readDouble(etcartdetails, "tax", 0.0, false)).round(MathContext.DECIMAL32);
										etcartpricing.msisdn = StcObject.readString(etcartdetails,"msisdn",false);
										String key = etcartpricing.msisdn;
										// Entries are keyed by msisdn, so a repeated msisdn
										// overwrites the earlier entry.
										i.pricing.mapEtCartPricing.put(key,etcartpricing); }}
					}
						JSONObject expectedPrices = pricingS.optJSONObject("expectedprices");
						if (expectedPrices != null) {
							i.pricing.expectedPrices = new Ekyc3CartExpectedPrices();
							i.pricing.expectedPrices.discount = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "discount", 0.0, false)).round(MathContext.DECIMAL32);
							JSONObject discounts = expectedPrices.optJSONObject("discount_details");
							if ((discounts != null) && (i.plan != null))
								i.plan.discount = BigDecimal.valueOf(StcObject.readDouble(discounts, i.plan.cartId, 0.0, false));
							i.pricing.expectedPrices.currentLoan = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "current_loan", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.advancePayment = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "advancepayment", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.upfrontStr = StcObject.readString(expectedPrices, "upfront", false);
							// These string-backed amounts become zero when missing or empty and
							// are clamped to zero when negative. For example, "-5" becomes 0 and
							// "12.3456789" becomes 12.34568. Text that is not a number throws
							// NumberFormatException, which fails the whole parse.
							i.pricing.expectedPrices.upfront = (i.pricing.expectedPrices.upfrontStr == null || i.pricing.expectedPrices.upfrontStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.upfrontStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.upfront = i.pricing.expectedPrices.upfront.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.upfront;
							i.pricing.expectedPrices.planMrcStr = StcObject.readString(expectedPrices, "planmrc", false);
							i.pricing.expectedPrices.planMrc = (i.pricing.expectedPrices.planMrcStr == null || i.pricing.expectedPrices.planMrcStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.planMrcStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.planMrc = i.pricing.expectedPrices.planMrc.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.planMrc;
							i.pricing.expectedPrices.productMrc = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "productmrc", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.productContractTerm = StcObject.readString(expectedPrices, "product_contractterm", false);
							i.pricing.expectedPrices.numberOfInstallments = StcObject.readInteger(expectedPrices, "numberofinstallments", 0, false);
							i.pricing.expectedPrices.vat = BigDecimal.valueOf(StcObject.readDouble(expectedPrices, "vat", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.refreshAddonMrcStr = StcObject.readString(expectedPrices, "refreshaddonmrc", false);
							i.pricing.expectedPrices.refreshAddonMrc = (i.pricing.expectedPrices.refreshAddonMrcStr == null || i.pricing.expectedPrices.refreshAddonMrcStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.refreshAddonMrcStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.refreshAddonMrc = i.pricing.expectedPrices.refreshAddonMrc.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.refreshAddonMrc;
							i.pricing.expectedPrices.refreshAddonContractTerm = StcObject.readString(expectedPrices, "refreshaddon_contractterm", false);
							i.pricing.expectedPrices.sharedSimPriceStr = StcObject.readString(expectedPrices, "sharedsim_price", false);
							i.pricing.expectedPrices.sharedSimPrice = (i.pricing.expectedPrices.sharedSimPriceStr == null || i.pricing.expectedPrices.sharedSimPriceStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.sharedSimPriceStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.sharedSimPrice = i.pricing.expectedPrices.sharedSimPrice.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.sharedSimPrice;
							i.pricing.expectedPrices.sharedSimFreeCount = StcObject.readInteger(expectedPrices, "sharedsim_free_count", 0, false);
							i.pricing.expectedPrices.sharedSimMrcStr = StcObject.readString(expectedPrices, "sharedsim_mrc", false);
							i.pricing.expectedPrices.sharedSimMrc = (i.pricing.expectedPrices.sharedSimMrcStr == null || i.pricing.expectedPrices.sharedSimMrcStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.sharedSimMrcStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.sharedSimMrc = i.pricing.expectedPrices.sharedSimMrc.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.sharedSimMrc;
							i.pricing.expectedPrices.discountedDeviceMrcStr = StcObject.readString(expectedPrices, "discounteddevice_mrc", false);
							i.pricing.expectedPrices.discountedDeviceMrc = (i.pricing.expectedPrices.discountedDeviceMrcStr == null || i.pricing.expectedPrices.discountedDeviceMrcStr.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(i.pricing.expectedPrices.discountedDeviceMrcStr)).round(MathContext.DECIMAL32);
							i.pricing.expectedPrices.discountedDeviceMrc = i.pricing.expectedPrices.discountedDeviceMrc.doubleValue() < 0 ? BigDecimal.ZERO : i.pricing.expectedPrices.discountedDeviceMrc;
							i.pricing.expectedPrices.discountedDeviceContractTerm = StcObject.readString(expectedPrices, "discounteddevice_contractterm", false);
						}
						JSONObject cashback = pricingS.optJSONObject("cashback");
						if (cashback != null) {
							i.pricing.cashback = new Ekyc3CartCashBack();
							i.pricing.cashback.plan = BigDecimal.valueOf(StcObject.readDouble(cashback, "plan", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.cashback.device = BigDecimal.valueOf(StcObject.readDouble(cashback, "device", 0.0, false)).round(MathContext.DECIMAL32);
						}
						JSONObject total_price = pricingS.optJSONObject("total_price");
						if (total_price != null) {
							// The has() check keeps absent keys out of the map, so a missing price
							// is never stored as 0.
							if ((i.plan != null) && (total_price.has(i.plan.cartId))) {
								Ekyc3CartTotalPrice totPrice = new Ekyc3CartTotalPrice();
								totPrice.cartId = i.plan.cartId;
								totPrice.price = BigDecimal.valueOf(StcObject.readDouble(total_price, i.plan.cartId, 0.0, false)).round(MathContext.DECIMAL32);
								i.pricing.mapTotalPrice.put(i.plan.cartId, totPrice);
							}
							if ((i.equipment != null) && (total_price.has(i.equipment.cartId))) {
								Ekyc3CartTotalPrice totPrice = new Ekyc3CartTotalPrice();
								totPrice.cartId = i.equipment.cartId;
								totPrice.price = BigDecimal.valueOf(StcObject.readDouble(total_price, i.equipment.cartId, 0.0, false)).round(MathContext.DECIMAL32);
								i.pricing.mapTotalPrice.put(i.equipment.cartId, totPrice);
							}
						}
						JSONObject breakdown = pricingS.optJSONObject("breakdown");
						if (breakdown != null) {
							i.pricing.breakDownPlan = BigDecimal.valueOf(StcObject.readDouble(breakdown, "Plan", 0.0, false)).round(MathContext.DECIMAL32);

							// "Equipment" takes priority over "Accessory". For "Accessory" only
							// the first array element is used, and any error leaves the value at
							// zero.
							if(breakdown.has("Equipment")){
								i.pricing.breakDownEquipment = BigDecimal.valueOf(StcObject.readDouble(breakdown, "Equipment", 0.0, false)).round(MathContext.DECIMAL32);
							}
							else if( breakdown.has("Accessory")){
								try {
									JSONArray arrAccessory = breakdown.optJSONArray("Accessory");
									if( arrAccessory != null && arrAccessory.length() > 0){
										i.pricing.breakDownEquipment = BigDecimal.valueOf(arrAccessory.getDouble(0)).round(MathContext.DECIMAL32);
									}
								}
								catch (Exception ex){

								}
							}
							i.pricing.breakDownBroadbandEquipment = BigDecimal.valueOf(StcObject.readDouble(breakdown, "BroadBand_Equipment", 0.0, false)).round(MathContext.DECIMAL32);
							i.pricing.breakDownDiscountEquipment = BigDecimal.valueOf(StcObject.readDouble(breakdown, "Discounted_Equipment", 0.0, false)).round(MathContext.DECIMAL32);

						}
						JSONObject full_total_price = pricingS.optJSONObject("full_total_price");
						if (full_total_price != null) {
							// This follows the same rule as the breakdown: "Equipment" first, then
							// the first "Accessory" element, otherwise zero.
							if(full_total_price.has("Equipment")) {
								i.pricing.fullTotalPriceEquipment = BigDecimal.valueOf(StcObject.readDouble(full_total_price, "Equipment", 0.0, false)).round(MathContext.DECIMAL32);
							}
							else if( full_total_price.has("Accessory")){
								try {
									JSONArray arrAccessory = full_total_price.optJSONArray("Accessory");
									if( arrAccessory != null && arrAccessory.length() > 0){
										i.pricing.fullTotalPriceEquipment = BigDecimal.valueOf(arrAccessory.getDouble(0)).round(MathContext.DECIMAL32);
									}
								}
								catch (Exception ex){

								}
							}
						}
						JSONObject vat_breakdown = pricingS.optJSONObject("vat_breakdown");
						if (vat_breakdown != null) {
							// As with total_price, a VAT entry is stored only for cartIds that are
							// present.
							if ((i.plan != null) && (vat_breakdown.has(i.plan.cartId)))
								i.pricing.mapVatBreakDown.put(i.plan.cartId, BigDecimal.valueOf(StcObject.readDouble(vat_breakdown, i.plan.cartId, 0.0, false)).round(MathContext.DECIMAL32));
							if ((i.equipment != null) && (vat_breakdown.has(i.equipment.cartId)))
								i.pricing.mapVatBreakDown.put(i.equipment.cartId, BigDecimal.valueOf(StcObject.readDouble(vat_breakdown, i.equipment.cartId, 0.0, false)).round(MathContext.DECIMAL32));
						}
					}
				}
			}
			// total_pricing is required, so if it is missing getJSONObject throws and the whole
			// result fails.
			JSONObject totalPricing = root.getJSONObject("total_pricing");
			cart.totalPricing = new Ekyc3CartTotalPricing();
			cart.totalPricing.upfront = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "upfront", 0.0, false)).round(MathContext.DECIMAL32);
			// VAT has trailing zeros stripped before rounding to 7 significant digits, so 2.0
			// becomes 2 while 0.15 stays 0.15.
			cart.totalPricing.vat = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "vat", 0.0, false)).stripTrailingZeros().round(MathContext.DECIMAL32);
			cart.totalPricing.advance = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "advance", 0.0, false)).round(MathContext.DECIMAL32);
			cart.totalPricing.discount = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "discount", 0.0, false)).round(MathContext.DECIMAL32);
			cart.totalPricing.mrc = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "mrc", 0.0, false)).round(MathContext.DECIMAL32);
			cart.totalPricing.cashback = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "cashback", 0.0, false)).round(MathContext.DECIMAL32);
			cart.totalPricing.total = BigDecimal.valueOf(StcObject.readDouble(totalPricing, "total", 0.0, false)).round(MathContext.DECIMAL32);
			String sDelivery = StcObject.readString(totalPricing, "delivery", false);
			// Delivery is not rounded, unlike the other totals. Empty becomes zero and a negative
			// value is clamped to zero.
			cart.totalPricing.delivery = (sDelivery == null || sDelivery.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(sDelivery));
			cart.totalPricing.delivery = cart.totalPricing.delivery.doubleValue() < 0 ? BigDecimal.ZERO : cart.totalPricing.delivery;
			JSONObject globalInfo = root.optJSONObject("globalinfo");
			if (globalInfo != null) {
				cart.globalInfo = new EoaCartGlobalInfo();
				cart.globalInfo.type = StcObject.readInteger(globalInfo, "type", -1, false);
				cart.globalInfo.icon = StcObject.readString(globalInfo, "icon", false);
				cart.globalInfo.title = StcObject.readString(globalInfo, "title", false);
				cart.globalInfo.message = StcObject.readString(globalInfo, "message", false);
				String errorCode = StcObject.readString(globalInfo, "errorcode", false);
				// This error code forces the banner type to 2, whatever "type" said.
				if ((errorCode != null) && errorCode.equalsIgnoreCase("customer-expired-id-needs-update"))
					cart.globalInfo.type = 2;
			}

			JSONObject topglobalInfo = root.optJSONObject("topglobalinfo");
			if (topglobalInfo != null) {
				cart.topGlobalInfo = new EoaCartGlobalInfo();
				cart.topGlobalInfo.type = StcObject.readInteger(topglobalInfo, "type", -1, false);
				cart.topGlobalInfo.icon = StcObject.readString(topglobalInfo, "icon", false);
				cart.topGlobalInfo.title = StcObject.readString(topglobalInfo, "title", false);
				cart.topGlobalInfo.message = StcObject.readString(topglobalInfo, "message", false);
				String errorCode = StcObject.readString(topglobalInfo, "errorcode", false);
				if ((errorCode != null) && errorCode.equalsIgnoreCase("customer-expired-id-needs-update"))
					cart.topGlobalInfo.type = 2;
			}
			JSONArray relatedItems = root.optJSONArray("related_items");
			if (relatedItems != null) {
				for (int i = 0; i < relatedItems.length(); i++) {
					// Unlike the other lists, a bad related item is not skipped: it fails the
					// whole parse.
					Device crossSellDevice = Device.fromJSONObject(relatedItems.getJSONObject(i));
					cart.crossSellDevices.add(crossSellDevice);
					if (crossSellDevice.getTag() != null)
						cart.crossSellDevicesHaveTag = true;
				}
			}
			cart.insuranceTermsText = StcObject.readString(root, "insurance_terms_text", false);
			cart.traImportantToKnow = StcObject.readString(root, "TRA_important_to_know", false);
			cart.traImportantToKnowTitle = StcObject.readString(root, "TRA_important_to_know_title", false);
			cart.traConfirmDescription = StcObject.readString(root, "TRA_confirm_description", false);
			return new DataResult().succeeds(cart);
		} catch (Exception e) {
			return new DataResult(e);
		}
	}



}
