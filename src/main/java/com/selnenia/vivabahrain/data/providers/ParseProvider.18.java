package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCard;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardCategory;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardDetails;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardsRow;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model.Category;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.model.RewardBanner;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.payment.model.PaymentRecipient;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns raw response strings into DataResult values. Every parse method returns PARSEERROR for
 * null or empty input without parsing it. A success flag other than 1 goes to the failure path,
 * and any exception becomes a DataResult instead of propagating.
 */
public class ParseProvider {

    /**
     * Error payload for APIERROR results. Every field starts empty or 0. The save-card path fills
     * only mapErrors, with one "cc_message" entry.
     */
    public static class APIError {
        public HashMap<String, String> mapErrors = null;
        public String errorTitle = null;
        public String errorBody = null;
        public String buttons = null;
        public String category = null;
        public String icon = null;
        public int errorCode = 0;
    }

    /**
     * Tags read from the feed always start unselected.
     */
    public static class MerchantFilterTag {
        public String tagID;
        public String tagName;
        public boolean selected = false;
    }

    public static class ManagePaymentsResult {
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();
    }

    /**
     * Fields start at -1, null or false. The gift card status parse sets only transactionSuccess,
     * email, registerCCMessage and transactionID.
     */
    public static class PaymentStatusResult {
        public int transactionSuccess = -1;
        public int addonActivationStatus = -1;
        public String transactionID = null;
        public boolean hasPaymentDetails = false;
        public String registerCCMessage = null;
        public String email = null;
        public double paymentDetailsTotalAmount = -1;
        public String paymentDetailsServiceType = null;
        public String paymentDetailsDate = null;
        public String paymentDetailsTime = null;
        public String paymentDetailsType = null;
        public String paymentDetailsSubChannel = null;
        public boolean isBusiness = false;
        public ArrayList<PaymentRecipient> paymentDetailsRecipients = new ArrayList<PaymentRecipient>();
        public int nudgeSuccess = -1;
    }

    /**
     * Returned when a payment has to continue through the gateway page instead of completing at
     * once.
     */
    public static class PaymentNewCardResult {
        public String redirectUrl = null;
        public String cancelUrl = null;
        public String paymentForm = null;
    }

    public static class DigitalMerchantRedeemResult {
        public String link = null;
        public String code;
        public String date;
    }

    /**
     * allCards holds each card once, in promoted order. allCardsRows groups those cards into rows
     * in the same order.
     */
    public static class DigitalGiftCardsResult {
        public ArrayList<StcLine> lines = new ArrayList<StcLine>();
        public ArrayList<DigitalGiftCardCategory> cardCategories = new ArrayList<DigitalGiftCardCategory>();
        public ArrayList<DigitalGiftCard> allCards = new ArrayList<DigitalGiftCard>();
        public ArrayList<DigitalGiftCardsRow> allCardsRows = new ArrayList<DigitalGiftCardsRow>();

        public HashMap<String, ArrayList<DigitalGiftCardsRow>> mapCardsCategoriesRows = new HashMap<String, ArrayList<DigitalGiftCardsRow>>();
    }

    public static class DigitalGiftCardPaymentResult {
        public String transactionId;
        public String msisdn = null;
        public String country;
        public String productName;
        public BigDecimal price;
        public int statusCode;
        public String statusDescription;
    }


    public DataResult parseNonTelcoOffersNative(String jsonString) {
        if (jsonString == null || jsonString.isEmpty())
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "success" key throws and ends in the exception result rather than in
            // parseFailure.
            if (jsonObject.getInt("success") != 1)
                return parseFailure(jsonObject);

            MerchantsResult merchantsResult = new MerchantsResult();

            // A maintenance message replaces the regular content.
            try {
                // If building the message throws, the error is swallowed and the regular content
                // is parsed instead.
                JSONObject objMessage = jsonObject.optJSONObject("maintenance_message");
                if (objMessage != null) {
                    merchantsResult.maintenanceMessage = GlobalMessage.createMaintenanceMessage(objMessage);
                    return new DataResult().succeeds(merchantsResult);
                }
            } catch (Exception ignored) {
            }

            merchantsResult.servicePackage = StcObject.readString(jsonObject, "service_package", false);
            merchantsResult.serviceType = StcObject.readString(jsonObject, "service_type", false);
            merchantsResult.rechargeNtoBanner = StcObject.readString(jsonObject, "recharge_nontelco_banner", false);
            merchantsResult.expiryDays = StcObject.readString(jsonObject, "expiry_days", false);
            merchantsResult.navBarBanner = StcObject.readString(jsonObject, "navbar_banner", false);
            merchantsResult.navBarBannerBg = StcObject.readColorString(jsonObject, "navbar_bg_color", "#F43E67", false);
            merchantsResult.rewardsActive = StcObject.readBoolean(jsonObject, "rewards_active", false);
            merchantsResult.nudgeType = StcObject.readString(jsonObject, "nudge_type", false);
            merchantsResult.guestFreeTrialExpired = StcObject.readBoolean(jsonObject, "trial_period_expired", false);

            JSONArray arrayTempCats = jsonObject.optJSONArray("categories");
            if (arrayTempCats != null) {
                for (int i = 0; i < arrayTempCats.length(); i++) {
                    try {
                        Category tempCategory = Category.fromJson(arrayTempCats.getJSONObject(i));
                        // Parsing the same object twice gives the near-by list its own Category
                        // instances, so the counts added through mapCategories below never show up
                        // in categoriesNearBy. A later category with a repeated code replaces the
                        // earlier one in both maps, but both stay in the lists.
                        Category tempCategoryNearBy = Category.fromJson(arrayTempCats.getJSONObject(i));
                        merchantsResult.categories.add(tempCategory);
                        merchantsResult.categoriesNearBy.add(tempCategoryNearBy);
                        merchantsResult.mapCategories.put(tempCategory.getCode(), tempCategory);
                        merchantsResult.mapCategoriesNearBy.put(tempCategoryNearBy.getCode(), tempCategoryNearBy);
                    } catch (Exception e) {
                        // In staging the error escapes to the outer catch and the whole response
                        // fails. Elsewhere the bad entry is skipped and parsing goes on. The other
                        // per-entry catches in this class behave the same way.
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            HashMap<String, Merchant> tempMapMerchants = new HashMap<String, Merchant>();

            JSONArray arrayTempMerchants = jsonObject.optJSONArray("merchants_deals");
            if (arrayTempMerchants != null) {
                for (int i = 0; i < arrayTempMerchants.length(); i++) {
                    try {
                        Merchant tempMerchant = Merchant.fromJSONObject(arrayTempMerchants.getJSONObject(i));
                        tempMerchant.setExclusiveRewardsExpiry(merchantsResult.expiryDays);
                        if (tempMerchant.hasRedeemedTickets()) {
                            merchantsResult.redeemedMerchants.add(tempMerchant);
                        }
                        merchantsResult.merchants.add(tempMerchant);
                        // The first merchant seen for an id is the one the near-by list reuses.
                        // Later duplicates are still appended to merchants.
                        if (!tempMapMerchants.containsKey(tempMerchant.getId())) {
                            tempMapMerchants.put(tempMerchant.getId(), tempMerchant);
                        }
                        // Only categories parsed above get counted, so categories must be read
                        // before merchants. A merchant with an unknown category code adds to no
                        // count.
                        if (merchantsResult.mapCategories.containsKey(tempMerchant.getCategory())) {
                            merchantsResult.mapCategories.get(tempMerchant.getCategory()).addCount();
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            JSONArray arrayTempCards = jsonObject.optJSONArray("cards");
            if (arrayTempCards != null) {
                for (int i = 0; i < arrayTempCards.length(); i++) {
                    try {
                        Merchant tempCard = Merchant.fromAccountSummaryJSONObject(arrayTempCards.getJSONObject(i));
                        tempCard.setExclusiveRewardsExpiry(merchantsResult.expiryDays);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // Ascending, so merchants with the fewest redeemed tickets come first. Equal counts
            // keep feed order.
            Collections.sort(merchantsResult.redeemedMerchants, new Comparator<Merchant>() {
                @Override
                public int compare(Merchant o1, Merchant o2) {
                    return Integer.compare(o1.getTotalRedeemedTickets(), o2.getTotalRedeemedTickets());
                }
            });

            JSONArray arrayTempBanners = jsonObject.optJSONArray("rewards_banners");
            if (arrayTempBanners != null) {
                for (int i = 0; i < arrayTempBanners.length(); i++) {
                    try {
                        RewardBanner tempBanner = RewardBanner.fromJSONObject(arrayTempBanners.getJSONObject(i));
                        merchantsResult.banners.add(tempBanner);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // The comparison is on text, so a sort value "10" comes before "2". Ties keep feed
            // order because Collections.sort is stable.
            Collections.sort(merchantsResult.banners, new Comparator<RewardBanner>() {
                @Override
                public int compare(RewardBanner o1, RewardBanner o2) {
                    return o1.getSort().compareToIgnoreCase(o2.getSort());
                }
            });

            // These entries have no per-entry catch. One keyword without a "title" makes the whole
            // parse return the exception.
            JSONArray arraySearchKeywords = jsonObject.optJSONArray("search_keywords");
            if (arraySearchKeywords != null) {
                for (int i = 0; i < arraySearchKeywords.length(); i++) {
                    merchantsResult.searchKeywords.add(arraySearchKeywords.getJSONObject(i).getString("title"));
                }
            }

            JSONArray arrayRecommendedRechargeAmounts = jsonObject.optJSONArray("recommended_recharge_amounts");
            if (arrayRecommendedRechargeAmounts != null) {
                for (int i = 0; i < arrayRecommendedRechargeAmounts.length(); i++) {
                    try {
                        RechargeAmount tempRechargeAmount = RechargeAmount.createObject(arrayRecommendedRechargeAmounts.getJSONObject(i));
                        // An amount can be added twice, once as voice and once as broadband, when
                        // both checks pass. A validity of -1 keeps it out for that kind, while 0
                        // is accepted.
                        if (merchantsResult.isVoice() && tempRechargeAmount.getValidityVoice() > -1) {
                            RechargeAmount tempRechargeAmountClone = RechargeAmount.createVoice(tempRechargeAmount);
                            merchantsResult.recommendedRechargeAmounts.add(tempRechargeAmountClone);
                        }
                        if (merchantsResult.isBroadband() && tempRechargeAmount.getValidityBroadband() > -1) {
                            RechargeAmount tempRechargeAmountClone = RechargeAmount.createBB(tempRechargeAmount);
                            merchantsResult.recommendedRechargeAmounts.add(tempRechargeAmountClone);
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            // When a near-by merchant's id matches one from merchants_deals, the instance parsed
            // there is reused, so both lists share one object. This depends on merchants_deals
            // being read first.
            JSONArray arrayTempNearbyMerchants = jsonObject.optJSONArray("nearby_merchants");
            if (arrayTempNearbyMerchants != null) {
                for (int i = 0; i < arrayTempNearbyMerchants.length(); i++) {
                    try {
                        Merchant tempMerchant = Merchant.fromJSONObject(arrayTempNearbyMerchants.getJSONObject(i));
                        if (tempMapMerchants.containsKey(tempMerchant.getId())) {
                            tempMerchant = tempMapMerchants.get(tempMerchant.getId());
                        }
                        merchantsResult.nearbyMerchants.add(tempMerchant);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            JSONArray arrayMerchantTags = jsonObject.optJSONArray("merchant_filter_tags");
            if(arrayMerchantTags != null){
                for(int i=0; i<arrayMerchantTags.length(); i++) {
                    try {
                        // Each tag comes as an array and only its first object is read. An empty
                        // inner array throws and the tag is dropped.
                        String tagId = arrayMerchantTags.getJSONArray(i).getJSONObject(0).getString("tag_id");
                        String tagName = arrayMerchantTags.getJSONArray(i).getJSONObject(0).getString("tag_name");
                        MerchantFilterTag merchantFilterTag = new MerchantFilterTag();
                        merchantFilterTag.tagID = tagId;
                        merchantFilterTag.tagName = tagName;
                        merchantsResult.merchantFilterTags.add(merchantFilterTag);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            return new DataResult().succeeds(merchantsResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseRedeemNonTelcoOfferNative(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                // -1000 marks a missing count. 0 gives MAXED_OUT, 1 or more gives TRY_AGAIN, and
                // missing or negative values fall through to parseFailure.
                int numAttempts = StcObject.readInteger(jsonObject, "attempts", -1000, false);
                if (numAttempts == 0) return new DataResult(DataResult.DATACODE.MAXED_OUT);
                else if (numAttempts > 0) return new DataResult(DataResult.DATACODE.TRY_AGAIN);
                return parseFailure(jsonObject);
            }
            String date = StcObject.readString(jsonObject, "date", false);
            // Without a server date, the device's current date is used in yyyy-MM-dd form.
            if (date == null || date.length() == 0) {
                date = Environment.getDateTimeForPayment(new Date().getTime(), "yyyy-MM-dd");
            }
            return new DataResult().succeeds(date);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseRedeemNonTelcoOfferDmNative(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }
            DigitalMerchantRedeemResult redeemResult = new DigitalMerchantRedeemResult();

            redeemResult.code = StcObject.readString(jsonObject, "code", true);
            redeemResult.date = StcObject.readString(jsonObject, "date", false);

            if (redeemResult.date == null || redeemResult.date.length() == 0) {
                // Same fallback as for the plain redeem: the device's current date in yyyy-MM-dd
                // form.
                redeemResult.date = Environment.getDateTimeForPayment(new Date().getTime(), "yyyy-MM-dd");
            }

            return new DataResult().succeeds(redeemResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDigitalGiftCardsResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            DigitalGiftCardsResult digitalGiftCardsResult = new DigitalGiftCardsResult();

            JSONArray arrayTempLines = jsonObject.optJSONArray("msisdns");
            // Unlike "msisdns", "cards_by_category" is mandatory. Without it getJSONArray throws
            // and the whole result is the exception.
            JSONArray arrayGiftCardCategories = jsonObject.getJSONArray("cards_by_category");

            if (arrayTempLines != null) {
                for (int i = 0; i < arrayTempLines.length(); i++) {
                    try {
                        StcLine tempLine = StcLine.createObject(arrayTempLines.getJSONObject(i));
                        digitalGiftCardsResult.lines.add(tempLine);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            for (int i = 0; i < arrayGiftCardCategories.length(); i++) {
                try {
                    DigitalGiftCardCategory digitalGiftCardCategory = DigitalGiftCardCategory.createObject(arrayGiftCardCategories.getJSONObject(i));

                    // Cards are ordered inside each category before they are gathered into
                    // allCards.
                    digitalGiftCardCategory.sortByPromoted();

                    digitalGiftCardsResult.cardCategories.add(digitalGiftCardCategory);
                } catch (Exception e) {
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }

            HashMap<String, DigitalGiftCard> mapCards = new HashMap<String, DigitalGiftCard>();

            for (DigitalGiftCardCategory digitalGiftCardCategory : digitalGiftCardsResult.cardCategories) {
                for (DigitalGiftCard digitalGiftCard : digitalGiftCardCategory.getCards()) {
                    // A card listed under several categories is kept once, keyed by name. The
                    // first category in feed order supplies the instance.
                    if (!mapCards.containsKey(digitalGiftCard.getName())) {
                        mapCards.put(digitalGiftCard.getName(), digitalGiftCard);
                        digitalGiftCardsResult.allCards.add(digitalGiftCard);
                    }
                }
            }

            // Categories are sorted only after allCards is built, so this order does not change
            // which instance is kept for a repeated name.
            Collections.sort(digitalGiftCardsResult.cardCategories, new Comparator<DigitalGiftCardCategory>() {
                @Override
                public int compare(DigitalGiftCardCategory o1, DigitalGiftCardCategory o2) {
                    return Long.compare(o1.getSortOrder(), o2.getSortOrder());
                }
            });

            // Descending by promoted, since o2 is compared before o1. The sort is stable, so equal
            // values keep the order in which cards were collected.
            Collections.sort(digitalGiftCardsResult.allCards, new Comparator<DigitalGiftCard>() {
                @Override
                public int compare(DigitalGiftCard o1, DigitalGiftCard o2) {
                    return Integer.compare(o2.getPromoted(), o1.getPromoted());
                }
            });

            DigitalGiftCardsRow digitalGiftCardsRow = new DigitalGiftCardsRow();

            for (DigitalGiftCard digitalGiftCard : digitalGiftCardsResult.allCards) {
                if (!digitalGiftCardsRow.addCard(digitalGiftCard)) {
                    digitalGiftCardsResult.allCardsRows.add(digitalGiftCardsRow);
                    digitalGiftCardsRow = new DigitalGiftCardsRow();
                }
            }

            // The last row is added only when hasFirstCard() is true, so an empty card list gives
            // no rows.
            if (digitalGiftCardsRow.hasFirstCard()) {
                digitalGiftCardsResult.allCardsRows.add(digitalGiftCardsRow);
            }

            return new DataResult().succeeds(digitalGiftCardsResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDigitalGiftCardDetailsResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            DigitalGiftCardDetails digitalGiftCardDetails = DigitalGiftCardDetails.createObject(jsonObject);

            return new DataResult().succeeds(digitalGiftCardDetails);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDigitalGiftCardSubmitPaymentNative(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            String transactionID = StcObject.readString(jsonObject, "transaction_id", false);
            Object resultObject = null;

            // The presence of transaction_id decides the payload type. Without it, the payment
            // continues through the gateway and a PaymentNewCardResult is returned, so callers
            // must check the type of the data.
            if (transactionID == null) {
                PaymentNewCardResult paymentNewCardResult = new PaymentNewCardResult();

                paymentNewCardResult.redirectUrl = StcObject.readString(jsonObject, "redirect_url", true);
                paymentNewCardResult.cancelUrl = StcObject.readString(jsonObject, "cancel_url", true);
                paymentNewCardResult.paymentForm = StcObject.readString(jsonObject, "payment_form", true);

                resultObject = paymentNewCardResult;
            } else {
                int giftCardSuccess = StcObject.readInteger(jsonObject, "giftcard_success", -1, false);

                DigitalGiftCardPaymentResult digitalGiftCardPaymentResult = new DigitalGiftCardPaymentResult();

                digitalGiftCardPaymentResult.transactionId = StcObject.readString(jsonObject, "transaction_id", false);
                digitalGiftCardPaymentResult.msisdn = StcObject.readString(jsonObject, "msisdn", false);
                digitalGiftCardPaymentResult.country = StcObject.readString(jsonObject, "country", false);
                digitalGiftCardPaymentResult.productName = StcObject.readString(jsonObject, "product_name", false);
                // BigDecimal.valueOf goes through Double.toString, so 2.5 stays 2.5 rather than
                // its exact binary expansion. A missing price becomes 0.0.
                digitalGiftCardPaymentResult.price = BigDecimal.valueOf(StcObject.readDouble(jsonObject, "price", 0.0, false));
                digitalGiftCardPaymentResult.statusCode = StcObject.readInteger(jsonObject, "status_code", 0, false);
                digitalGiftCardPaymentResult.statusDescription = StcObject.readString(jsonObject, "status_description", false);

                // A giftcard_success of 0 is reported as TRANSACTION_ERROR but still carries the
                // parsed details. A missing value (-1) counts as success.
                if (giftCardSuccess == 0) {
                    DataResult dataResult = new DataResult(DataResult.DATACODE.TRANSACTION_ERROR);
                    dataResult.setData(digitalGiftCardPaymentResult);
                    return dataResult;
                }

                resultObject = digitalGiftCardPaymentResult;
            }

            return new DataResult().succeeds(resultObject);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDigitalGiftCardPaymentStatusNative(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject.getInt("success") != 1) {
                DataResult dataResult = parseFailure(jsonObject);

                // The result parseFailure built is kept and only its code is replaced.
                int giftCardSuccess = StcObject.readInteger(jsonObject, "giftcard_success", -1, false);

                if (giftCardSuccess == 0) {
                    dataResult.setCode(DataResult.DATACODE.TRANSACTION_ERROR);
                }

                return dataResult;
            }

            PaymentStatusResult paymentStatusResult = new PaymentStatusResult();

            int giftCardSuccess = StcObject.readInteger(jsonObject, "giftcard_success", -1, false);

            // Here the error carries no data, unlike the submit response.
            if (giftCardSuccess == 0) {
                return new DataResult(DataResult.DATACODE.TRANSACTION_ERROR);
            }

            // Only these four fields are filled. The rest keep their defaults of -1, null or
            // false.
            paymentStatusResult.transactionSuccess = StcObject.readInteger(jsonObject, "transaction_success", -1, false);
            paymentStatusResult.email = StcObject.readString(jsonObject, "email", false);
            paymentStatusResult.registerCCMessage = StcObject.readString(jsonObject, "registercc_message", false);
            paymentStatusResult.transactionID = StcObject.readString(jsonObject, "transaction_id", false);

            return new DataResult().succeeds(paymentStatusResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseManagePaymentMethodsResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            ManagePaymentsResult managePaymentResult = new ManagePaymentsResult();

            // "payment_methods" may come either as an array or as an object keyed by method id.
            if (jsonObject.has("payment_methods") && !jsonObject.isNull("payment_methods")) {
                // A missing or null "payment_methods" leaves the list empty and still succeeds.
                JSONArray jsonArrayPaymentMethods = jsonObject.optJSONArray("payment_methods");
                if (jsonArrayPaymentMethods != null) {
                    for (int i = 0; i < jsonArrayPaymentMethods.length(); i++) {
                        try {

                            PaymentMethod paymentMethod = PaymentMethod.createObjectForManage(jsonArrayPaymentMethods.getJSONObject(i));
                            managePaymentResult.paymentMethods.add(paymentMethod);
                        } catch (Exception e) {
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                } else {
                    // Reached when the value is not an array. Anything but an object throws here
                    // and fails the whole parse. Each key is passed to createObjectForManage as
                    // the method id.
                    JSONObject jsonObjectPaymentMethods = jsonObject.getJSONObject("payment_methods");

                    for (Iterator<String> iter = jsonObjectPaymentMethods.keys(); iter.hasNext(); ) {
                        String key = iter.next();

                        try {
                            PaymentMethod paymentMethod = PaymentMethod.createObjectForManage(jsonObjectPaymentMethods.getJSONObject(key), key);
                            managePaymentResult.paymentMethods.add(paymentMethod);
                        } catch (Exception e) {
                            if (Environment.STAGING) {
                                throw e;
                            }
                        }
                    }
                }


            }

            return new DataResult().succeeds(managePaymentResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parsePaymentMethodsGatewayResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            PaymentNewCardResult paymentNewCardResult = new PaymentNewCardResult();

            paymentNewCardResult.redirectUrl = StcObject.readString(jsonObject, "redirect_url", true);
            paymentNewCardResult.cancelUrl = StcObject.readString(jsonObject, "cancel_url", true);
            paymentNewCardResult.paymentForm = StcObject.readString(jsonObject, "payment_form", true);

            return new DataResult().succeeds(paymentNewCardResult);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseSavePaymentMethodResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                // This defaults to true, so only an explicit false counts as a card save failure.
                // The error then carries just the "cc_message" entry.
                boolean ccSaveStatus = StcObject.readBoolean(jsonObject, "cc_save_status", true, false);
                String ccSaveMessage = StcObject.readString(jsonObject, "cc_save_message", false);
                if (!ccSaveStatus) {
                    APIError result = new APIError();
                    result.mapErrors = new HashMap<String, String>();
                    result.mapErrors.put("cc_message", ccSaveMessage);
                    return new DataResult(DataResult.DATACODE.APIERROR, result);
                }

                return parseFailure(jsonObject);
            }

            // Even with success set to 1 the card may not have been saved, so the same check runs
            // again.
            boolean ccSaveStatus = StcObject.readBoolean(jsonObject, "cc_save_status", true, false);
            String ccSaveMessage = StcObject.readString(jsonObject, "cc_save_message", false);

            if (!ccSaveStatus) {
                APIError result = new APIError();
                result.mapErrors = new HashMap<String, String>();
                result.mapErrors.put("cc_message", ccSaveMessage);
                return new DataResult(DataResult.DATACODE.APIERROR, result);
            }

            // Success carries no data.
            return new DataResult().succeeds(null);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }

    public DataResult parseDeletePaymentMethodResult(String jsonString) {
        if (jsonString == null || jsonString.length() == 0)
            return new DataResult(DataResult.DATACODE.PARSEERROR);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.getInt("success") != 1) {
                return parseFailure(jsonObject);
            }

            // Success carries no data; the caller only learns that the delete went through.
            return new DataResult().succeeds(null);
        } catch (Exception ex) {
            return new DataResult(ex);
        }
    }


}
