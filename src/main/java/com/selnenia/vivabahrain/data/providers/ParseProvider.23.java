package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.ContactInvited;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.EshopDeal;
import com.selnenia.vivabahrain.data.EshopDevice;
import com.selnenia.vivabahrain.data.EshopPlan;
import com.selnenia.vivabahrain.feature.billnudging.multinudge.model.Nudge;
import com.selnenia.vivabahrain.feature.ekyc.model.DeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc.model.SimCardType;
import com.selnenia.vivabahrain.feature.ekyc2.model.Ekyc2Plan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimDeliveryMethod;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPostpaidPlan;
import com.selnenia.vivabahrain.feature.ekyc2.model.SimPrepaidPlan;
import com.selnenia.vivabahrain.feature.ekyc3.model.Device;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementData;
import com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.model.WinsMerchant;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeliveryAddress;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;
import com.selnenia.vivabahrain.feature.eshoponapp.model.ExistingPlan;
import com.selnenia.vivabahrain.feature.feedback.model.FeedbackTopic;
import com.selnenia.vivabahrain.feature.helpcenter.model.Faq;
import com.selnenia.vivabahrain.feature.helpcenter.model.Guide;
import com.selnenia.vivabahrain.feature.helpcenter.model.MigratePlanBenefit;
import com.selnenia.vivabahrain.feature.helpcenter.model.SupportTicket;
import com.selnenia.vivabahrain.feature.helpcenter.model.TopSearch;
import com.selnenia.vivabahrain.feature.mainscreen.nontelcooffers.model.Category;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers2.model.RewardBanner;
import com.selnenia.vivabahrain.feature.notifications.model.Notification;
import com.selnenia.vivabahrain.feature.offers.model.Offer;
import com.selnenia.vivabahrain.feature.orders.model.Order;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.feature.recharge.model.GuestPlan;
import com.selnenia.vivabahrain.feature.recharge.model.RechargeAmount;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holder types filled from parsed responses. The nested classes without static are inner classes,
 * so each instance needs an enclosing ParseProvider, created as provider.new FaqsResult() and not
 * as new ParseProvider.FaqsResult().
 */
public class ParseProvider {

    /**
     * Static, so it can be built without a ParseProvider. Every field stays null until a geocode
     * result supplies it.
     */
    public static class GoogleReverseGeoCodeResult {
        public String roadNumber = null;
        public String city = null;
        public String blockNumber = null;
    }

    public static class MultiNudgeSpotlight {
        public String act = null;
        public String title = null;
        public String subTitle = null;
    }

    /**
     * The spotlight and nudges are created up front, so readers can dereference them without a
     * null check. engagementData starts null and must be checked.
     */
    public static class MultiNudgeResult {
        public MultiNudgeSpotlight spotlight = new MultiNudgeSpotlight();
        public ArrayList<Nudge> nudges = new ArrayList<>();
        public EngagementData engagementData = null;
    }

    /**
     * Inner class: an outer ParseProvider instance is needed to construct it. Until a service type
     * is set, the account type is NA and not null.
     */
    public class InvitedFriendsData {
        public ArrayList<ContactInvited> invitedList = new ArrayList<>();
        public DataAccess.SERVICETYPE loggedInAccountServiceType = DataAccess.SERVICETYPE.NA;
        public InviteFriendsOffer offer = null;
    }

    public class InviteFriendsOffer {
        public String postpaidRecipientLong = null;
        public String postpaidRecipientShort = null;
        public String postpaidSenderLong = null;
        public String postpaidSenderShort = null;
        public String prepaidRecipientLong = null;
        public String prepaidRecipientShort = null;
        public String prepaidSenderLong = null;
        public String prepaidSenderShort = null;
    }

    public class FaqsResult {
        public ArrayList<String> list = new ArrayList<>();
        public HashMap<String, ArrayList<String>> map = new HashMap<>();
    }

    public class MSISDNValidationChannels {
        public String channelSMS = null;
        public String channelEmail = null;
        public boolean isAlternative = false;
        public boolean requireCPR = false;
    }

    public class LastBillResult {
        public String displayDate = null;
        /**
         * Starts at -1 and not 0, so a bill amount that was never set can be told apart from a
         * zero bill.
         */
        public double amount = -1;
        public String pdf = null;
    }

    public static class EshopHomeResult {
        public ArrayList<EshopPlan> plans = new ArrayList<>();
        public ArrayList<EshopDeal> deals = new ArrayList<>();
        public ArrayList<EshopDevice> devices = new ArrayList<>();
        public int openOrders = 0;

        // links
        public String ordersLink = null;
        public String mobilePlansLink = null;
        public String broadbandPlansLink = null;
        public String allDealsLink = null;
        public String allDevicesLink = null;
        public String cartLink = null;
    }

    public class EsimProfileDetails {
        public String activationCode, simIccId;
        public int allowDownload = 0, allowGeoDownload = 0;
    }

    /**
     * Same field set as Ekyc3CartDiscountedEquipment, but the two are separate types sharing only
     * Ekyc3CartItem. A field added to one does not appear on the other.
     */
    public static class Ekyc3CartBroadbandEquipment extends Ekyc3CartItem {
        public String selectedPartCode;
        public String selectedColorName;
        public String selectedStorageName;
        public String ocManufacturer;
        public String ocProductName;
        public String ocCategoryName;
        public String image;

        public String contractDuration;
        public String selectedContractPartCode;
        public String mrcAmountStr;
        public String upfrontAmountStr;
        public String selectedInsuranceOption;
        /**
         * Amounts default to BigDecimal.ZERO, so they can be summed even when no price was set.
         * The *Str fields have no default and may be null.
         */
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public String error = null;
        public String infoText = null;
        public String infoDetails = null;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;
        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;
    }

    /**
     * Mirrors Ekyc3CartBroadbandEquipment field for field. Keep the two in step when either
     * changes.
     */
    public static class Ekyc3CartDiscountedEquipment extends Ekyc3CartItem {
        public String selectedPartCode;
        public String selectedColorName;
        public String selectedStorageName;
        public String ocManufacturer;
        public String ocProductName;
        public String ocCategoryName;
        public String image;

        public String contractDuration;
        public String selectedContractPartCode;
        public String mrcAmountStr;
        public String upfrontAmountStr;
        public String selectedInsuranceOption;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public String error = null;
        public String infoText = null;
        public String infoDetails = null;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;
        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;
    }

    /**
     * All totals start at BigDecimal.ZERO, so an empty cart adds up to zero without null checks.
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

    public static class Ekyc3CartTotalPrice {
        public String cartId;
        public BigDecimal price = BigDecimal.ZERO;
    }

    /**
     * Only the BigDecimal breakdowns and the maps are initialised. eshopCartId, expectedPrices and
     * cashback stay null until assigned.
     */
    public static class Ekyc3CartPricing {
        public HashMap<String, Ekyc3CartTotalPrice> mapTotalPrice = new HashMap<>();
        public String eshopCartId;
        public Ekyc3CartExpectedPrices expectedPrices;

        public BigDecimal breakDownPlan = BigDecimal.ZERO;
        public BigDecimal breakDownEquipment = BigDecimal.ZERO;
        public BigDecimal breakDownBroadbandEquipment = BigDecimal.ZERO;
        public BigDecimal breakDownDiscountEquipment = BigDecimal.ZERO;
        public BigDecimal fullTotalPriceEquipment = BigDecimal.ZERO;

        public HashMap<String, BigDecimal> mapVatBreakDown = new HashMap<>();

        public Ekyc3CartCashBack cashback;

        public HashMap<String, EtCartPricing> mapEtCartPricing = new HashMap<>();
    }

    public static class Ekyc3RecommendedPlan {
        public Ekyc2Plan plan = null;
        public String number = null;
        public String numberDuration = null;
        public String numberCategory = null;
        public String numberCategoryId = null;
        public String tagName = null;
        public String tagText = null;
    }

    public static class Ekyc3OrderSummaryResult {
        public BigDecimal planPrice = BigDecimal.ZERO, deviceDiscount = BigDecimal.ZERO,
                deviceUpfront = BigDecimal.ZERO, deliveryPrice = BigDecimal.ZERO,
                vat = BigDecimal.ZERO, totalPrice = BigDecimal.ZERO;
        public String deliveryPriceStr = null, totalPriceStr = null;
        public String planCartId = null, error = null, errorCode = null;

        public String number = null, numberCategory = null, numberCategoryId = null, numberCategoryDuration = null;

        /**
         * Matches "number-released-error" in either error or errorCode, ignoring case.
         * Ekyc3CartPlan.isExpiredNumber looks only at errorCode.
         */
        public boolean isExpiredNumber() {
            return ((error != null && error.equalsIgnoreCase("number-released-error")) ||
                    (errorCode != null && errorCode.equalsIgnoreCase("number-released-error")));
        }
    }

    /**
     * Extends Ekyc3CartItem, so cartId, dateAdded, eshopCartId and productId come from the base
     * class.
     */
    public static class Ekyc3CartPlan extends Ekyc3CartItem {

        public BigDecimal planMrc = BigDecimal.ZERO;
        /**
         * Held as an int flag and not a boolean. It starts at 0.
         */
        public int isExisting = 0;
        public String error = null;
        public String errorCode = null;
        public String simType = null;
        public String serviceType = null;
        public String planCategory, planName, planPartCode, planSelectedNumber, planMrcStr,
                planContractDuration, planContractPartCode, planSubServiceType, infoText, infoDetails;
        public String planNumberCategory = null, planNumberCategoryId = null, planNumberCategoryDuration = null;
        public int sharedSimsCount = 0;
        public String planBroadbandType = null;
        public String cashbackAmount = null;
        public boolean supportsHbbCashback = false;

        /**
         * Null-safe and case-insensitive: "4G" and "4g" both match, and a null type gives false
         * for both the 4G and 5G checks.
         */
        public boolean is4GMbb() {
            return (planBroadbandType != null && planBroadbandType.equalsIgnoreCase("4g"));
        }

        public boolean is5GHbb() {
            return (planBroadbandType != null && planBroadbandType.equalsIgnoreCase("5g"));
        }

        public boolean hbbCashbackPromo = false;

        /**
         * Both upselling checks read the upselling field declared further down. When it is null or
         * holds any other value, both return false.
         */
        public boolean isUpgraded() {
            return (upselling != null && upselling.equalsIgnoreCase("upgrade"));
        }

        public boolean isMigrated() {
            return (upselling != null && upselling.equalsIgnoreCase("migrate"));
        }

        /**
         * Only errorCode is consulted here. A matching value in error alone does not count.
         */
        public boolean isExpiredNumber() {
            return (errorCode != null && errorCode.equalsIgnoreCase("number-released-error"));
        }

        // esim
        public ESimProfile eSimProfile = null;
        /**
         * True only for simType "instantesim", ignoring case. A null simType gives false.
         */
        public boolean isEsimInstantActivation() {
            return (simType != null && simType.equalsIgnoreCase("instantesim"));
        }
        // esim - carrier activation
        public int carrierActivation = 0;
        // metadata
        public String metaDataCategoryName = null, metaDataListId = null;
        // manufacturer
        public String planManufacturer;

        public ArrayList<SimPostpaidPlan.Benefit>  benefits = new ArrayList<>();
        public ArrayList<SimPrepaidPlan.Attribute>  attributes = new ArrayList<>();
        public ExistingPlan.AddonContract.AssociatedDevice associatedDevice = null;
        public ExistingPlan.AddonContract.AssociatedDeviceTermination associatedDeviceTermination = null;
        public BigDecimal discount = BigDecimal.ZERO;

        public String upselling;

        public String selfActivationSimNumber = null;
    }

    /**
     * Base of the cart line types. Every field starts null.
     */
    public static class Ekyc3CartItem {
        public String cartId;
        public String dateAdded;
        public String eshopCartId;
        public String productId;
    }

    public static class ESimProfile {
        public String simNumber, activationCode;
    }

    public class HelpcenterHomeResult {
        public int numberOfCases = 0;
        public boolean isAdmin = false;
        public ArrayList<Guide> guides = new ArrayList<>();
        public ArrayList<Faq> faqs = new ArrayList<>();
        public ArrayList<TopSearch> topSearches = new ArrayList<>();
        public ArrayList<SupportTicket> supportTickets = new ArrayList<>();
        public String salesTeamNumber = null;
        public String whatsappSalesNumber = null;
        public String whatsappSupportNumber = null;
        public String callusNumber = null;
        public String msisdn = null;
        public String servicePlan = null;
        public String userName = null;
        public SurveyContent surveyContent = null;
        // migration
        public ArrayList<MigratePlanBenefit> migratePlanBenefits = new ArrayList<>();
        public String migratePlanTitle = null;
    }

    public static class FeedbackReasons {
        public ArrayList<FeedbackTopic> topics = new ArrayList<>();
        public int maxReasons = 0;
    }

    public static class IxrerexToken {
        public String userId;
        public String kycToken;
    }

    public class EkycCustomerAddress {
        public String country = null;
        public String house = null;
        public String floor = null;
        public String road = null;
        public String city = null;
        public String block = null;
        public String contactNumber = null;
        public String email = null;
    }

    public class EstablishTrustResult {
        /**
         * -1 is the initial id, so a result that never got an id is distinguishable from id 0.
         */
        public long id = -1;
        public String trustKey = null;
    }

    public class InboxResult {
        public ArrayList<Offer> offers = new ArrayList<>();
        public ArrayList<Offer> accountSummaryoffers = new ArrayList<>();
        public ArrayList<Notification> notifications = new ArrayList<>();

        /**
         * Builds a fresh InboxResult instead of calling super.clone(), so it needs no Cloneable
         * and throws no CloneNotSupportedException. The three lists are new, but they hold the
         * same Offer and Notification objects, so a change to an element shows in both copies.
         */
        @Override
        public InboxResult clone() {
            // As an inner class, the copy is bound to the same enclosing ParseProvider as the
            // original.
            InboxResult result = new InboxResult();
            result.offers.addAll(offers);
            result.accountSummaryoffers.addAll(accountSummaryoffers);
            result.notifications.addAll(notifications);
            return result;
        }
    }

    public class EkycPlansResult {
        public String sessionID = null;
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> plans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> voicePlans = new ArrayList<>();
        public ArrayList<com.selnenia.vivabahrain.feature.ekyc.model.Plan> dataPlans = new ArrayList<>();
        public ArrayList<DeliveryMethod> deliveryMethods = new ArrayList<>();
        public ArrayList<SimCardType> simCardTypes = new ArrayList<>();
    }

    public class MyOrdersResult {
        public ArrayList<Order> myOrders = new ArrayList<>();
        public HashMap<Integer, String> mapStatusNames = new HashMap<>();
    }

    /**
     * Unlike most price holders here, fees and tax start null. Check them before doing arithmetic.
     */
    public static class EtCartPricing {
        public String msisdn;
        public BigDecimal fees, tax;
    }

    public static class ManagePaymentsResult {
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    }

    public class EkycData {
        public String fullname = null;
        public String birthDate = null;
        public String nationality = null;
        public String nationalityCode = null;
        public String idNumber = null;
        public String expiryDate = null;
        public String fingerRequired = null;
        public boolean isSignatureRequired = false;
        public boolean skipAddressPage = false;
        /**
         * Private, with 0 as the default. At 0, every error check below returns false.
         */
        private int errorId = 0;

        /**
         * Each check compares errorId against a single fixed code, so at most one of them is true
         * at a time.
         */
        public boolean isFaceIdVerificationFailed() {
            return (errorId == -1008);
        }

        public boolean isMissingDetails() {
            return (errorId == -1009);
        }

        public boolean isClassificationSuspendedError() {
            return (errorId == -1010);
        }

        public boolean isClassificationLmraExitError() {
            return (errorId == -1011);
        }
    }

    public class MigrationEkycData {
        public String fullname = null;
        public String birthDate = null;
        public String nationality = null;
        public String nationalityCode = null;
        public String idNumber = null;
        public String expiryDate = null;
        private int errorId = 0;
        public String house = null;
        public String road = null;
        public String block = null;
        public String floor = null;
        public String city = null;
        public String email = null;

        /**
         * Uses the same code as EkycData.isMissingDetails.
         */
        public boolean isMissingDetails() {
            return (errorId == -1009);
        }
    }

    public class EsimState {
        public int allowDownload = 0, allowGeoDownload = 0;
    }

    public static class EoaCartGlobalInfo {
        public int type;
        public String title = null;
        public String message = null;
        public String icon = null;
    }

    /**
     * additionalItems holds more EoaCartItem objects, so cart items can nest. Only one of the line
     * fields (plan, equipment, broadband, mifi, discounted) needs to be set. The rest stay null.
     */
    public static class EoaCartItem {
        public Ekyc3CartPricing pricing;
        public ArrayList<EoaCartItem> additionalItems = new ArrayList<>();
        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;
        /**
         * broadbandequipment and mifiequipment share the type Ekyc3CartBroadbandEquipment and
         * differ only by the field that holds them.
         */
        public Ekyc3CartBroadbandEquipment broadbandequipment = null, mifiequipment = null;
        public Ekyc3CartDiscountedEquipment discountedequipment = null;
    }

    public static class EoaCart {
        public String sessionId = null;
        public Ekyc3CartTotalPricing totalPricing;
        public BigDecimal overdueAmount = BigDecimal.ZERO;
        public ArrayList<EoaCartItem> cartItems = new ArrayList<>();
        public HashMap<String, EoaCartItem> mapCartItems = new HashMap<>();
        public ArrayList<DeviceInsurance> contractualInsurances = new ArrayList<>();
        public ArrayList<DeviceInsurance> cashInsurances = new ArrayList<>();

        public String contactNumber = null;
        public String contactEmail = null;

        public String alternativeNumber = null;
        public String defaultAlternativeNumber = null;

        // eligible user for discounted devices
        private int eligibleDiscountedDevices = 1;      // true
        /**
         * Eligible only when the flag is exactly 1. Its default is 1, so users count as eligible
         * unless the value is changed. A 0 or any other number means not eligible.
         */
        public boolean hasEligibleDiscountedDevices() {
            return eligibleDiscountedDevices == 1;
        }
        public String speciaAddonData = null;

        // 36M contracts promo
        public boolean has36mContracts = false;

        // payLater amount
        public BigDecimal payLaterAmount = BigDecimal.ZERO;

        public ArrayList<SimDeliveryMethod> deliveryMethods = new ArrayList<>();
        public ArrayList<DeliveryAddress> addresses = new ArrayList<>();

        public EoaCartGlobalInfo globalInfo = null;
        public EoaCartGlobalInfo topGlobalInfo = null;
        public String insuranceTermsText = null;
        public String traImportantToKnow = null;
        public String traImportantToKnowTitle = null;
        public String traConfirmDescription = null;

        /**
         * Looks only at cartItems. Entries left in mapCartItems do not stop the cart from
         * reporting empty.
         */
        public boolean isEmpty() {
            return (cartItems.size() == 0);
        }

        // promoCode
        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;

        // cross-sell
        public ArrayList<Device> crossSellDevices = new ArrayList<>();
        public boolean crossSellDevicesHaveTag = false;
    }

    public class GuestPlansResult {
        public ArrayList<GuestPlan> plansEn = new ArrayList<>();
        public ArrayList<GuestPlan> plansAr = new ArrayList<>();
    }

    public static class Ekyc3CartCashBack {
        public BigDecimal plan = BigDecimal.ZERO;
        public BigDecimal device = BigDecimal.ZERO;
    }

    public static class MerchantsResult {
        public String navBarBanner, navBarBannerBg;
        public GlobalMessage maintenanceMessage = null;
        public ArrayList<Merchant> merchants = new ArrayList<>();
        public String servicePackage = null;
        public String serviceType = null;
        public String expiryDays = null;
        public String rechargeNtoBanner = null;
        public boolean rewardsActive = false;

        public String nudgeType = null;
        public boolean guestFreeTrialExpired = false;

        /**
         * servicePackage checks are null-safe and ignore case. A null or unknown value makes both
         * isVoice and isBroadband false.
         */
        public boolean isVoice() {
            return (servicePackage != null && servicePackage.equalsIgnoreCase("voice"));
        }

        public boolean isBroadband() {
            return (servicePackage != null && servicePackage.equalsIgnoreCase("broadband"));
        }

        /**
         * Same rule as the package checks: a null or unrecognised serviceType is neither postpaid
         * nor prepaid.
         */
        public boolean isPostpaid() {
            return (serviceType != null && serviceType.equalsIgnoreCase("postpaid"));
        }

        public boolean isPrepaid() {
            return (serviceType != null && serviceType.equalsIgnoreCase("prepaid"));
        }

        /**
         * A null nudgeType counts as a contract renewal. isNudgeUpgradeContract treats null as
         * false, so with no type set only the renewal check passes. The matched text is
         * "CONTACT_RENEWAL" as spelled here.
         */
        public boolean isNudgeRenewContract() {
            return (nudgeType == null || nudgeType.equalsIgnoreCase("CONTACT_RENEWAL"));
        }

        public boolean isNudgeUpgradeContract() {
            return (nudgeType != null && nudgeType.equalsIgnoreCase("PLAN_UPGRADE"));
        }

        public ArrayList<Category> categories = new ArrayList<>();
        public ArrayList<Category> categoriesNearBy = new ArrayList<>();
        public HashMap<String, Category> mapCategories = new HashMap<>();
        public HashMap<String, Category> mapCategoriesNearBy = new HashMap<>();

        public ArrayList<Merchant> featuredMerchants = new ArrayList<>();
        public ArrayList<Merchant> redeemedMerchants = new ArrayList<>();
        public ArrayList<RewardBanner> banners = new ArrayList<>();
        public ArrayList<String> searchKeywords = new ArrayList<>();

        public ArrayList<RechargeAmount> recommendedRechargeAmounts = new ArrayList<>();

        /**
         * Both null and "" mean there is no banner.
         */
        public boolean hasBanner() {
            return (navBarBanner != null && !navBarBanner.isEmpty());
        }

        public WinsMerchant winsMerchant = null;
        public ArrayList<Merchant> nearbyMerchants = new ArrayList<>();
        public ArrayList<MerchantFilterTag> merchantFilterTags = new ArrayList<>();
    }

    public static class MerchantFilterTag {
        public String tagID;
        public String tagName;
        public boolean selected = false;
    }

    public class SurveyContent {
        public String question1 = null, question2 = null;
        public ArrayList<String> driversOptions = new ArrayList<>();
    }

}
