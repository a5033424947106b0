package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.StcBanner;
import com.selnenia.vivabahrain.data.StcBottomBanner;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcLineBenefit;
import com.selnenia.vivabahrain.data.StcLineRoamingBenefit;
import com.selnenia.vivabahrain.data.StcPopup;
import com.selnenia.vivabahrain.data.StcQuestCampaignInfo;
import com.selnenia.vivabahrain.data.StcQuestStatus;
import com.selnenia.vivabahrain.data.StcQuickService;
import com.selnenia.vivabahrain.data.StcWow;
import com.selnenia.vivabahrain.feature.addons.revamp.model.AccountSummaryAddon;
import com.selnenia.vivabahrain.feature.addons.revamp.model.Filter;
import com.selnenia.vivabahrain.feature.addons.revamp.model.LandingCard;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonActive;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonAvailable;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonCategory;
import com.selnenia.vivabahrain.feature.addons.revamp.model.StcAddonHistory;
import com.selnenia.vivabahrain.feature.autopay.model.AutoPayAccount;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCard;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardCategory;
import com.selnenia.vivabahrain.feature.digitalgiftcards.model.DigitalGiftCardsRow;
import com.selnenia.vivabahrain.feature.eshoponapp.model.DeviceInsurance;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.payment.model.PaymentMethod;
import com.selnenia.vivabahrain.lib.model.GlobalMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Classes declared without static are inner classes. They hold a reference to an enclosing
 * ParseProvider and can only be created through one, as provider.new DrawerMenuResult(). The
 * static ones need no enclosing instance. Adding or removing static changes how every creation
 * site must be written.
 */
public class ParseProvider {

    /**
     * A fresh instance carries errorCode 0 and null strings. mapErrors is null rather than empty,
     * so check it for null before reading it.
     */
    public static class APIError {
        public int errorCode = 0;
        public String errorTitle = null;
        public String errorBody = null;
        public HashMap<String,String> mapErrors = null;
        public String buttons;
        public String category;
        public String icon;
    }

    /**
     * Both flags start false, so a result that was never filled reads as not saved and autopay
     * off.
     */
    public static class AutoPayStatusResult {
        public boolean saveStatus = false;
        public boolean autopayStatus = false;
        public String registerCCTitle = null;
        public String registerCCMessage = null;
    }

    public class DeepLink {
        public String type = null;
        public String url = null;
    }

    public static class CprUpdateEligibility {
        public boolean cprExpired = false;
        public String kycToken = null;
        public String userId = null;
    }

    /**
     * discount starts at BigDecimal.ZERO rather than null, so it can enter arithmetic without a
     * null check. The string fields start null.
     */
    public class AccountSummaryNudgeResult {
        public String type = null;
        public BigDecimal discount = BigDecimal.ZERO;
        public String title = null;
        public String description = null;

        public String text = null;
        public String color = null;
        /**
         * True only when type equals "PRE_TO_POST" ignoring case, so "pre_to_post" also matches. A
         * null type gives false instead of throwing.
         */
        public boolean isPrepaidToPost() {
            return type != null && type.equalsIgnoreCase("PRE_TO_POST");
        }
    }

    /**
     * statusCode defaults to 0 and price to null when the response does not set them. Only msisdn
     * is explicitly initialized.
     */
    public static class DigitalGiftCardPaymentResult {
        public String productName;
        public int statusCode;
        public String statusDescription;
        public String country;
        public BigDecimal price;
        public String transactionId;
        public String msisdn = null;
    }

    public static class DigitalMerchantRedeemResult {
        public String code;
        public String date;
        public String link = null;
    }

    /**
     * All collections start empty rather than null, so callers can iterate them without checks.
     * mapCardsCategoriesRows is a HashMap, so its iteration order does not follow insertion order.
     */
    public static class DigitalGiftCardsResult {
        public  ArrayList<StcLine> lines = new ArrayList<>();
        public  ArrayList<DigitalGiftCardCategory> cardCategories = new ArrayList<>();
        public  ArrayList<DigitalGiftCard> allCards= new ArrayList<>();
        public  ArrayList<DigitalGiftCardsRow> allCardsRows = new ArrayList<>();
        public HashMap<String, ArrayList<DigitalGiftCardsRow>> mapCardsCategoriesRows = new HashMap<>();
    }

    /**
     * The menu lists start empty and the single menu items start null. isAdmin and
     * hasConfirmedEmail are int flags starting at 0, while hasOneDeviceTrusted is a boolean
     * starting false.
     */
    public class DrawerMenuResult  {

        public ArrayList<DrawerMenuItem> drawerMenuItems = new ArrayList<>();
        public ArrayList<DrawerMenuItem> fixedMenuItems = new ArrayList<>();
        public DrawerMenuItem notificationsMenuItem = null;
        public DrawerMenuItem skiplinoMenuItem = null;
        public DrawerMenuItem homeMenuItem = null;
        public String customerName = null;
        public String nickName = null;
        public String msisdn = null;
        public String profileURL = null;
        public String profileEditIcon = null;
        public String languageIconAR = null;
        public String languageIconEN = null;
        public String settingsIcon = null;
        public String logoutIcon = null;
        public String skiplinoURL = null;
        public String storeLocatorURL = null;
        public String roamingLink = null;
        public String aboutVivaUrl = null;
        public String termsAndConditionsUrl = null;
        public String privacyPolicyUrl = null;
        public int isAdmin = 0;
        public boolean hasOneDeviceTrusted = false;
        public int hasConfirmedEmail = 0;
        public String accountSummaryLink = null;
        public String helpCenterLink = null;
        public String inboxLink = null;

        public void setNotificationsMenuItem(DrawerMenuItem notificationsMenuItem) {
            this.notificationsMenuItem = notificationsMenuItem;
        }

        public void setSkiplinoMenuItem(DrawerMenuItem skiplinoMenuItem) {
            this.skiplinoMenuItem = skiplinoMenuItem;
        }

        // Orders the drawer items by ascending index
        public void sort() {
            // Sorts drawerMenuItems in place, so anyone already holding that list sees the new
            // order. fixedMenuItems is left in the order it was filled. Call this after all drawer
            // items have been added.
            Collections.sort(drawerMenuItems,
                    new Comparator<DrawerMenuItem>() {
                        public int compare(DrawerMenuItem o1,
                                           DrawerMenuItem o2) {
                            // A higher getIndex goes after a lower one, so indexes 3, 1, 2 end up
                            // as 1, 2, 3.
                            if (o1.getIndex() > o2.getIndex())
                                return 1;
                            else
                                return -1;
                        }
                    });
        }
    }

    public class AutoPayResult {
        public int autoPayEnabledCount = 0;
        public ArrayList<AutoPayAccount> accounts = new ArrayList<>();
        public ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    }

    public class CategoryQuickServices {
        public String name;
        public String sort;
        public ArrayList<StcQuickService> quickServices = new ArrayList<>();
    }

    /**
     * addonsAvailable and addonsAvailableFilters are separate maps with String keys. A key present
     * in one is not guaranteed in the other, so lookups can return null. prepaidCurrentBalance
     * starts at 0.
     */
    public class AddonsCategoriesResult {
        public String msisdn = null;
        public boolean hasSuspendedRecurringAddon = false;
        public double prepaidCurrentBalance = 0;
        public String urlRecharge = null;
        public String serviceType = null;
        public ArrayList<StcLine> lines = new ArrayList<>();
        public ArrayList<StcAddonCategory> addonCategories = new ArrayList<>();
        public ArrayList<StcAddonCategory> allAddonCategories = new ArrayList<>();

        public ArrayList<StcAddonAvailable> promotedAddons = new ArrayList<>();
        public ArrayList<StcAddonAvailable> popularAddons = new ArrayList<>();
        public ArrayList<StcAddonAvailable> discounted = new ArrayList<>();

        public HashMap<String,ArrayList<StcAddonAvailable>> addonsAvailable = new HashMap<>();
        public HashMap<String,AddonsCategoryFilter> addonsAvailableFilters = new HashMap<>();

        public ArrayList<StcAddonActive> addonsActiveRecurrent = new ArrayList<>();
        public ArrayList<StcAddonActive> addonsActiveOneTime = new ArrayList<>();
        public HashMap<String,StcAddonAvailable> mapAddonsActive = new HashMap<>();

        public ArrayList<StcAddonAvailable> allAddons = new ArrayList<>();
        public HashMap<String, ArrayList<StcAddonHistory>> addonsHistory = new HashMap<>();
        public ArrayList<StcAddonHistory> addonsHistoryRecurrent = new ArrayList<>();
        public ArrayList<StcAddonHistory> addonsHistoryOneTime = new ArrayList<>();

        public ArrayList<Filter> roamingFilters = new ArrayList<>();
        public HashMap<String,String> applicationsIcons = new HashMap<>();
        public HashMap<String,String> mapBenefitsIcons = new HashMap<>();

        public String selectedMsisdn = null;
        public String accountStatus = null;

        /**
         * True only when serviceType is "prepaid" in any case, such as "PREPAID". A null
         * serviceType counts as not prepaid.
         */
        public boolean isPrepaidService(){
            return (serviceType != null && serviceType.equalsIgnoreCase("prepaid"));
        }
    }

    /**
     * Collections start empty and strings start null. prepaidCurrentBalance starts at 0.
     */
    public class AddonsResult {
        public ArrayList<StcLine> lines = new ArrayList<>();
        public ArrayList<StcAddonCategory> addonCategories = new ArrayList<>();
        public ArrayList<StcAddonCategory> allAddonCategories = new ArrayList<>();

        public ArrayList<StcAddonActive> addonsActiveRecurrent = new ArrayList<>();
        public ArrayList<StcAddonActive> addonsActiveOneTime = new ArrayList<>();
        public ArrayList<StcAddonAvailable> promotedAddons = new ArrayList<>();
        public ArrayList<StcAddonAvailable> popularAddons = new ArrayList<>();
        public ArrayList<StcAddonAvailable> allAddons = new ArrayList<>();
        public HashMap<String,ArrayList<StcAddonHistory>> addonsHistory = new HashMap<>();
        public HashMap<String,StcAddonAvailable> mapAddonsActive = new HashMap<>();
        public ArrayList<LandingCard> landingCards = new ArrayList<>();

        public HashMap<String,String> applicationsIcons = new HashMap<>();
        public HashMap<String,String> mapBenefitsIcons = new HashMap<>();
        public String serviceType = null;
        public double prepaidCurrentBalance = 0;
        public String urlRecharge = null;
        public String selectedMsisdn = null;
        public String accountStatus = null;
    }

    /**
     * line starts null while lines starts as an empty list, so check both for emptiness
     * differently. disableUpdateCheck and forceUpdate are int flags starting at 0.
     */
    public class AccountSummaryHomeResult {
        public GlobalMessage maintenanceMessage = null;
        public boolean familyPlan = false;
        public StcLine line = null;
        public ArrayList<StcLine> lines = new ArrayList<>();

        public ArrayList<StcQuickService> quickServicesFeatured = new ArrayList<>();
        public ArrayList<CategoryQuickServices> quickServicesCategories = new ArrayList<>();
        public boolean quickServicesWithTag = false;


        public ArrayList<StcBottomBanner> bottomBanners = new ArrayList<>();

        public String payBillLink = null;
        public String payAllBillsLink = null;
        public String rechargeAllLink = null;
        public String manageAddonsLink = null;
        public String activateAddonsLink = null;
        public String roamingCreditLimitLink = null;
        public String rechargeWithCardLink = null;
        public String rechargeWithVoucherLink = null;
        public String rechargePayLaterLink = null;

        public String moreQuestsLink = null;
        public String achievementsHelpLink = null;

        public String viewBillLink = null;
        public String autoSubscribeLink = null;

        public String notificationMessage = null;
        public String notificationCtaLabel = null;
        public String notificationCta = null;
        public String notificationCtaNative = null;

        public boolean showShahid = false;
        public String shahidSectionTitle = null;
        public String shahidBannerTitle = null;
        public String shahidBannerText = null;

        public int disableUpdateCheck = 0;
        public int forceUpdate = 0;
        public String forceUpdateTitle = null;
        public String forceUpdateDesc = null;
        public String forceUpdateAct = null;
        public String forceUpdateStoreLink = null;

        public ArrayList<AccountSummaryAddon> addons = new ArrayList<>();


        public String lineStatusTagText = null;
        public String lineStatusTagSubText = null;
        public String lineStatusTagTextColor = null;
        public String lineStatusTagBgColor = null;
        public String lineStatusTagIcon = null;
    }

    public class AccountSummaryCampaignsResult {
        public ArrayList<StcBanner> banners = new ArrayList<>();
        public ArrayList<StcPopup> popups = new ArrayList<>();
        public ArrayList<StcWow> offers = new ArrayList<>();
        public ArrayList<Merchant> cards = new ArrayList<>();
    }

    public class AccountSummaryCampaignUpdateResult {
        public String type = null;
        public String url = null;
        public boolean analytics = false;
        public String message = null;
        /**
         * title starts as an empty string while the other strings start null. It can be compared
         * or appended without a null check unless something assigns null to it.
         */
        public String title = "";
    }

    public class AccountSummaryBenefitsResult {
        public ArrayList<StcLineBenefit> internationalMinutes = new ArrayList<>();
        public ArrayList<StcLineBenefit> internationalBonus = new ArrayList<>();
        public ArrayList<StcLineBenefit> benefits = new ArrayList<>();
        public ArrayList<StcLineRoamingBenefit> roamingBenefits = new ArrayList<>();
    }

    public class AccountSummaryAchievementsResult {
        public StcQuestStatus questStatus = null;
        public StcQuestCampaignInfo questCampaignInfo = null;
    }

    /**
     * Five independent HashMaps with String keys. Nothing here keeps their key sets in step, and
     * iterating any of them does not follow insertion order.
     */
    public class Ekyc2OtherNumbers {
        public HashMap<String, ArrayList<String>> mapNumbers = new HashMap<>();
        public HashMap<String, Integer> mapVanity = new HashMap<>();
        public HashMap<String, String> mapVanityKeyMapping = new HashMap<>();
        public HashMap<String, Integer> mapVanitySorting = new HashMap<>();
        public HashMap<String, BigDecimal> mapVanityPrices = new HashMap<>();
        public boolean isPrepaid = false;
    }

    public class Ekyc2RecommendedNumber {
        public String duration = null;
        public String recommendedNumber = null;
        public String category = null;
        public String categoryId = null;
    }


    public static class ESimProfile {
        public String activationCode;
        public String simNumber;
    }

    public class Sim {
        public String plan;
        public String simNumber;
        public String msisdn;
        public String smdp;
        public String activationCode;
        public String ac;
        public boolean isVoice = false;
    }

    /**
     * Adds no fields. The subclass type alone separates physical SIMs from eSIMs, as in the two
     * lists of AllSims.
     */
    public class PhysicalSim extends Sim{
    }

    public class ESim extends Sim{
    }

    public static class PrepaidAddon {
        public String title = null;
        public String status = null;
        public String expiryDate = null;
        public boolean expiringSoon = false;
        public String remainingDays = null;
    }

    public static class AccountSummaryReconnectLine {
        public String msisdn;
        public String planName;
        public String iconCode;
        public int needsReconnection = 0;
        public int isAdminLine = 0;
        public PrepaidAddon addon = null;
    }

    /**
     * Both prices start at zero rather than null. The two lists start empty.
     */
    public class AllSims  {
        public ArrayList<ESim> listEsims = new ArrayList<>();
        public ArrayList<PhysicalSim> listPhysicalSims = new ArrayList<>();
        public BigDecimal eSimPrice = BigDecimal.ZERO;
        public BigDecimal physicalSimPrice = BigDecimal.ZERO;
    }

    /**
     * Every amount starts at BigDecimal.ZERO, so adding up parts that were never set contributes
     * zero instead of throwing.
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
     * Several amounts come in pairs: a BigDecimal used for arithmetic and a ...Str field holding
     * text. They are separate fields, and setting one does not update the other. The Str fields
     * start null, the BigDecimals start at zero, and numberOfInstallments starts at 0.
     */
    public static class Ekyc3CartExpectedPrices {
        public BigDecimal discount = BigDecimal.ZERO;
        public BigDecimal currentLoan = BigDecimal.ZERO;
        public BigDecimal advancePayment = BigDecimal.ZERO;
        public BigDecimal upfront = BigDecimal.ZERO;
        public String upfrontStr;
        public BigDecimal planMrc = BigDecimal.ZERO;
        public String planMrcStr;
        public BigDecimal productMrc = BigDecimal.ZERO;
        public String productMrcStr;
        public BigDecimal vat = BigDecimal.ZERO;
        public String productContractTerm;
        public int numberOfInstallments;
        public String refreshAddonMrcStr = null;
        public BigDecimal refreshAddonMrc = BigDecimal.ZERO;
        public String refreshAddonContractTerm = null;

        public String sharedSimPriceStr = null;
        public BigDecimal sharedSimPrice = BigDecimal.ZERO;
        public int sharedSimFreeCount = 0;

        public String sharedSimMrcStr = null;
        public BigDecimal sharedSimMrc = BigDecimal.ZERO;


        public String discountedDeviceMrcStr = null;
        public BigDecimal discountedDeviceMrc = BigDecimal.ZERO;
        public String discountedDeviceContractTerm = null;
    }

    public static class Ekyc3CartCashBack {
        public BigDecimal plan = BigDecimal.ZERO;
        public BigDecimal device = BigDecimal.ZERO;
    }

    /**
     * cashback and expectedPrices have no initializer and stay null until assigned. The maps start
     * empty and the break-down amounts start at BigDecimal.ZERO.
     */
    public static class Ekyc3CartPricing {
        public String eshopCartId;
        public Ekyc3CartCashBack cashback;
        public Ekyc3CartExpectedPrices expectedPrices;
        public HashMap<String,Ekyc3CartTotalPrice> mapTotalPrice = new HashMap<>();
        public BigDecimal breakDownPlan = BigDecimal.ZERO;
        public BigDecimal breakDownEquipment = BigDecimal.ZERO;
        public BigDecimal breakDownBroadbandEquipment = BigDecimal.ZERO;
        public BigDecimal breakDownDiscountEquipment = BigDecimal.ZERO;
        public BigDecimal fullTotalPriceEquipment = BigDecimal.ZERO;
        public HashMap<String,BigDecimal> mapVatBreakDown = new HashMap<>();
        public HashMap<String,EtCartPricing> mapEtCartPricing = new HashMap<>();
    }

    /**
     * Each item slot, pricing and totalPricing start null and must be checked before use.
     * mifiEquipment and broadbandEquipment share the type Ekyc3CartBroadbandEquipment and differ
     * only by the slot they occupy. promoCodeDiscount and payLaterAmount start at zero.
     */
    public static class Ekyc3Cart {
        public Ekyc3CartPlan plan = null;
        public Ekyc3CartEquipment equipment = null;
        public Ekyc3CartBroadbandEquipment mifiEquipment = null;
        public Ekyc3CartBroadbandEquipment broadbandEquipment = null;
        public Ekyc3CartDiscountedEquipment discountedEquipment = null;

        public BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        public String promoCode = null;

        public Ekyc3CartPricing pricing;
        public boolean has36mContracts = false;

        public Ekyc3CartTotalPricing totalPricing;

        public BigDecimal payLaterAmount = BigDecimal.ZERO;

        public String speciaAddonData = null;
        public String traImportantToKnow = null;
        public String traImportantToKnowTitle = null;
        public String traConfirmDescription = null;
    }

    /**
     * Fields shared by every cart item kind. They have no initializer and start null.
     */
    public static class Ekyc3CartItem {
        public String cartId;
        public String productId;
        public String dateAdded;
        public String eshopCartId;
    }

    /**
     * Serves both the mifiEquipment and broadbandEquipment slots of Ekyc3Cart. selectedInsurance
     * starts null and supportsInsurance starts false.
     */
    public static class Ekyc3CartBroadbandEquipment extends Ekyc3CartItem {
        public String selectedContractPartCode;
        public String contractDuration;
        public String mrcAmountStr;
        public String selectedPartCode;
        public String selectedColorName;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public String upfrontAmountStr;
        public BigDecimal mrcAmount = BigDecimal.ZERO;

        public String error = null;
        public String infoText = null;
        public String infoDetails = null;
        public String ocProductName;
        public String ocCategoryName;
        public String ocManufacturer;
        public String image;
        public String selectedStorageName;
        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;

        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber = null;
    }

    public static class Ekyc3CartEquipment extends Ekyc3CartItem {
        public String selectedContractPartCode;
        public String contractDuration;
        public String mrcAmountStr;
        public String selectedPartCode;
        public String selectedColorName;
        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public String upfrontAmountStr;
        public BigDecimal mrcAmount = BigDecimal.ZERO;
        public BigDecimal mrcAmountOriginal = BigDecimal.ZERO;
        public String error = null;
        public String infoText = null;
        public String infoDetails = null;
        public String ocProductName;
        public String ocCategoryName;
        public String ocManufacturer;
        public String image;
        public String selectedStorageName;
        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber;
        public String specialAddonContractDuration;
        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;

        public String metaDataCategoryName = null;
        public String metaDataListId = null;
    }


    public static class Ekyc3CartDiscountedEquipment extends Ekyc3CartItem {
        public String contractDuration;
        public String mrcAmountStr;
        public String selectedPartCode;
        public String selectedContractPartCode;
        public String selectedColorName;

        public BigDecimal upfrontAmount = BigDecimal.ZERO;
        public String upfrontAmountStr;
        public BigDecimal mrcAmount = BigDecimal.ZERO;

        public String error = null;
        public String infoText = null;
        public String infoDetails = null;
        public String ocProductName;
        public String ocCategoryName;
        public String ocManufacturer;
        public String image;
        public String selectedStorageName;
        public boolean hasSpecialAddon = false;
        public BigDecimal specialAddonPrice = BigDecimal.ZERO;
        public String specialAddonName = null;
        public String specialAddonPartNumber;

        public String selectedInsuranceOption;
        public DeviceInsurance selectedInsurance = null;
        public boolean supportsInsurance = false;
    }

    /**
     * prices holds boxed Double and dataAmounts holds boxed Float. The min and max fields default
     * to 0.0 until set, so an unfilled filter reads as a range from 0 to 0.
     */
    public class AddonsCategoryFilter {
        public ArrayList<Double> prices = new ArrayList<>();
        public double minPrice;
        public double maxPrice;
        public ArrayList<Float> dataAmounts = new ArrayList<>();
        public boolean hasUnlimitedData = false;
        public double minDataAmount;
        public double maxDataAmount;
    }

}
