/*
 * Holds a subscriber's current plan record parsed from a JSON response and carries it between
 * Android components as a Parcelable. fromJsonObject builds the outer object together with its
 * nested records: one Plan, a list of AddonContract entries (each optionally holding an
 * AssociatedDevice and an AssociatedDeviceTermination), a list of PlanUpgrade entries and a list
 * of CollectedAccessoryDetails entries. Monetary text is kept as read, and selected amounts are
 * also parsed into BigDecimal, with null meaning absent or unparseable. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, writing a count before each
 * list and a 1/0 presence flag before each optional nested object. CREATOR sends unparceling to
 * that constructor.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The nested records have no setters. Their private fields are filled only by this class's static
 * factories and its Parcel constructor, which works because a nested class's private members are
 * visible to the enclosing class. After construction only error and errorId can change, through
 * setError and setErrorId. The list getters return the live ArrayLists, so any change a caller
 * makes to them also shows up in a later writeToParcel.
 */
public class ExistingPlan implements Parcelable {

    private String planPartCode;
    private String planPartCodeRaw;
    private String msisdn;
    private String name;
    private String error;
    /**
     * Code read from the errorid key or the parcel. isErrorAlreadyInCart, isErrorMaxDevicesReached
     * and isErrorMaxAccessoriesReached test the values 1, 3 and 4. Any other value, 2 included,
     * matches none of them.
     */
    private int errorId;
    private String currentDevicesCount;
    /**
     * Starts false and is overwritten by both fromJsonObject and the Parcel constructor, so the
     * initializer matters only for an instance made with the no-argument constructor and never
     * filled.
     */
    private boolean isSecondDevice = false;
    /**
     * Raw text plus its parsed value. extraDevAddAmnt stays null when the text is missing or
     * Double.parseDouble rejects it, so callers must check for null before doing arithmetic with
     * it.
     */
    private String extraDevAddAmtStr;
    private BigDecimal extraDevAddAmnt = null;
    /**
     * Same pairing as above, for the top-level ParentDIDiscountAmount key. parentDidDiscountAmount
     * is null whenever the text is absent or not numeric.
     */
    private String parentDidDiscountAmountStr;
    private BigDecimal parentDidDiscountAmount = null;
    private String productPartNumber;
    private String filterClass;
    private String maxCashBack;
    private boolean allowMigrate = false;
    private boolean allowTermination = false;

    /**
     * All four containers are final and are created in both constructors before any field is read.
     * They are therefore never null, and the parsers fill them in place instead of replacing them.
     */
    private final Plan plan;
    private final ArrayList<AddonContract> addonContracts;
    private final ArrayList<PlanUpgrade> planUpgrades;
    private final ArrayList<CollectedAccessoryDetails> collectedAccessoriesDetails;

    /**
     * Exactly one per ExistingPlan, filled from the mandatory plan object in the JSON. The only
     * derived value is mrc, which is mrcStr parsed as a number, or null.
     */
    public static final class Plan {
        private String id;
        private String parentAssetId;
        private String family;
        private String adjustedListPriceStr;
        private String productDescription;
        private String assetIdentifier;
        private String productPartNumber;
        private String servicePlan;
        private String servicePlanCategory;
        private String msisdn;
        private String parentDiDiscountAmount;
        private String parentAccountCashBack;
        private String parentVIVACashBack;
        private String parentProductIdentifier;
        private String mrcStr;
        /**
         * Null when planmrc is missing or not numeric, so getMrc can return null even when
         * getMrcStr returns text.
         */
        private BigDecimal mrc = null;
        private String error;
        /**
         * Both flags start false. fromJsonObject reads isAdmin before isPrepaid, while the parcel
         * code writes and reads isPrepaid first. Only the parcel order has to match between writer
         * and reader.
         */
        private boolean isAdmin = false;
        private boolean isPrepaid = false;

        public String getId() {
            return id;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public String getServicePlan() {
            return servicePlan;
        }

        public String getAdjustedListPriceStr() {
            return adjustedListPriceStr;
        }

        public String getAssetIdentifier() {
            return assetIdentifier;
        }

        public String getError() {
            return error;
        }

        public String getFamily() {
            return family;
        }

        public String getMrcStr() {
            return mrcStr;
        }

        public BigDecimal getMrc() {
            return mrc;
        }

        public String getParentAccountCashBack() {
            return parentAccountCashBack;
        }

        public String getParentAssetId() {
            return parentAssetId;
        }

        public String getParentDiDiscountAmount() {
            return parentDiDiscountAmount;
        }

        public String getParentProductIdentifier() {
            return parentProductIdentifier;
        }

        public String getParentVIVACashBack() {
            return parentVIVACashBack;
        }

        public String getProductDescription() {
            return productDescription;
        }

        public String getProductPartNumber() {
            return productPartNumber;
        }

        public String getServicePlanCategory() {
            return servicePlanCategory;
        }

        public boolean isPrepaid() {
            return isPrepaid;
        }

        public boolean isAdmin() {
            return isAdmin;
        }

    }

    /**
     * One entry of the AddonContracts array. adjustedListPrice is kept only as text here, unlike
     * AssociatedDevice, which also parses its price. The two nested objects stay null when the
     * JSON or the parcel does not contain them.
     */
    public static final class AddonContract {
        private String id;
        private String parentAssetId;
        private String adjustedListPrice;
        private String productDescription;
        private String contractEndDate;
        /**
         * -1 is the sentinel that getContractDuration checks before it falls back to the
         * associated device. Both fromJsonObject and the parcel can store -1 here.
         */
        private int contractDuration = -1;
        private String assetidentifier;
        private String productPartNumber;
        private String servicePlan;
        private String servicePlanCategory;
        private String msisdn;
        private String parentDIDiscountAmount;
        private String parentAccountCashBack;
        private String parentVIVACashBack;
        private AssociatedDevice associatedDevice = null;
        private AssociatedDeviceTermination associatedDeviceTermination = null;

        public String getId() {
            return id;
        }

        public String getParentAssetId() {
            return parentAssetId;
        }

        public String getAdjustedListPrice() {
            return adjustedListPrice;
        }

        public String getProductDescription() {
            return productDescription;
        }

        public String getContractEndDate() {
            return contractEndDate;
        }

        /**
         * Returns this contract's own duration unless that value is the sentinel -1, in which case
         * it reads the associated device's duration. A contract whose own duration is -1 therefore
         * needs a non-null associatedDevice before this is called. Example: own -1 with device 24
         * returns 24; own 12 returns 12 whatever the device holds; own -1 with device -1 returns
         * -1.
         */
        public int getContractDuration() {
            if (contractDuration == -1) {
                return associatedDevice.getContractDuration();
            } else {
                return contractDuration;
            }
        }

        public String getAssetidentifier() {
            return assetidentifier;
        }

        public String getProductPartNumber() {
            return productPartNumber;
        }

        public String getServicePlan() {
            return servicePlan;
        }

        public String getServicePlanCategory() {
            return servicePlanCategory;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public String getParentDIDiscountAmount() {
            return parentDIDiscountAmount;
        }

        public String getParentAccountCashBack() {
            return parentAccountCashBack;
        }

        public String getParentVIVACashBack() {
            return parentVIVACashBack;
        }

        public AssociatedDevice getAssociatedDevice() {
            return associatedDevice;
        }

        public AssociatedDeviceTermination getAssociatedDeviceTermination() {
            return associatedDeviceTermination;
        }

        /**
         * Built by associatedDeviceFromJSONObject or by the Parcel constructor when the presence
         * flag is 1. The price is kept both as text and as a parsed BigDecimal that is null when
         * the text is missing or not numeric.
         */
        public static final class AssociatedDevice {
            private String id;
            private String parentAssetId;
            private String adjustedListPriceStr;
            private BigDecimal adjustedListPrice = null;
            private String productDescription;
            private String assetidentifier;
            private String productPartNumber;
            private String servicePlan;
            private String servicePlanCategory;
            private String msisdn;
            private String parentDIDiscountAmount;
            private String parentAccountCashBack;
            private String parentVIVACashBack;
            /**
             * -1 when the JSON gives no usable duration. AddonContract.getContractDuration returns
             * this value unchanged when the contract's own duration is also -1.
             */
            private int contractDuration = -1;
            /**
             * supportsInstallmentTermination counts the add-on contracts whose device has this
             * flag set.
             */
            private boolean supportsTermination = false;

            public String getId() {
                return id;
            }

            public String getParentAssetId() {
                return parentAssetId;
            }

            public String getAdjustedListPriceStr() {
                return adjustedListPriceStr;
            }

            public BigDecimal getAdjustedListPrice() {
                return adjustedListPrice;
            }

            public String getProductDescription() {
                return productDescription;
            }

            public String getAssetidentifier() {
                return assetidentifier;
            }

            public String getProductPartNumber() {
                return productPartNumber;
            }

            public String getServicePlan() {
                return servicePlan;
            }

            public String getServicePlanCategory() {
                return servicePlanCategory;
            }

            public String getMsisdn() {
                return msisdn;
            }

            public String getParentDIDiscountAmount() {
                return parentDIDiscountAmount;
            }

            public String getParentAccountCashBack() {
                return parentAccountCashBack;
            }

            public String getParentVIVACashBack() {
                return parentVIVACashBack;
            }

            public int getContractDuration() {
                return contractDuration;
            }

            public boolean isSupportsTermination() {
                return supportsTermination;
            }

        }

        /**
         * Fee and tax start at BigDecimal.ZERO, so getTotalRemainingAmount has two operands even
         * when the JSON leaves both out. The contract dates are stored as MM/dd/yyyy text and
         * converted only when read.
         */
        public static final class AssociatedDeviceTermination {
            private String feeStr;
            private BigDecimal fee = BigDecimal.ZERO;
            private String taxStr;
            private BigDecimal tax = BigDecimal.ZERO;
            private String contractStartDate;
            private String contractEndDate;

            /**
             * Passes the stored MM/dd/yyyy text to Environment.getDateByFormat to re-render it in
             * the d MMM yyyy pattern. The stored field is never changed.
             */
            public String getContractEndDate() {
                return Environment.getDateByFormat(contractEndDate, "MM/dd/yyyy", "d MMM yyyy");
            }

            public BigDecimal getFee() {
                return fee;
            }

            public String getContractStartDate() {
                return Environment.getDateByFormat(contractStartDate, "MM/dd/yyyy", "d MMM yyyy");
            }

            /**
             * Returns the fraction of the contract's months that have passed, counted in whole
             * calendar months from the start month to the end month. Day of month is ignored.
             * Nothing clamps the result, so it rises above 1 after the end month and is negative
             * before the start month.
             */
            public float getCurrentProgress() {
                Calendar currCal = Calendar.getInstance();
                currCal.setTime(new Date());

                Calendar fromCal = Calendar.getInstance();
                Date from = Environment.getDateByFormat(contractStartDate, "MM/dd/yyyy");
                Calendar toCal = Calendar.getInstance();
                Date to = Environment.getDateByFormat(contractEndDate, "MM/dd/yyyy");

                // Either date can be missing or fail to parse under MM/dd/yyyy. In that case
                // progress is reported as 0 rather than computed from a null Date.
                if (to == null || from == null) {
                    return 0;
                }
                toCal.setTime(to);
                fromCal.setTime(from);
                // Year difference times 12 plus month difference, which can be negative, gives the
                // span in months. Example: start in month index 2 of year Y and end in month index
                // 2 of year Y+2 gives 2*12 + 0 = 24. The L suffix makes the product long.
                long months = (toCal.get(Calendar.YEAR) - fromCal.get(Calendar.YEAR)) * 12L + (toCal.get(Calendar.MONTH) - fromCal.get(Calendar.MONTH));
                // Same month arithmetic from the start to the current month. Example: current
                // month index 8 of year Y+1 with the start above gives 1*12 + (8-2) = 18.
                long elapsedMonths = (currCal.get(Calendar.YEAR) - fromCal.get(Calendar.YEAR)) * 12L + (currCal.get(Calendar.MONTH) - fromCal.get(Calendar.MONTH));
                // Multiplying by 1.0f makes this a float division. Dividing the two longs directly
                // would truncate any partial progress to 0. With the example above, 18 / 24 gives
                // 0.75.
                return 1.0f * elapsedMonths / months;
            }

            public String getFeeStr() {
                return feeStr;
            }

            public BigDecimal getTax() {
                return tax;
            }

            /**
             * Sum of the parsed fee and tax, both already rounded to DECIMAL32 by the factory.
             * Example: fee 10.5 and tax 0.525 give 11.025.
             */
            public BigDecimal getTotalRemainingAmount() {
                return fee.add(tax);
            }

            public String getTaxStr() {
                return taxStr;
            }

        }

    }

    /**
     * One entry of possible_plan_upgrades. Every scalar field, including numeric-looking ones such
     * as price, quantity and rating, is kept as the raw string from the JSON; nothing here parses
     * them.
     */
    public static final class PlanUpgrade {
        private String extraDevCount;
        private String extraDevFlg;
        private String planCategory;
        private String planFamily;
        private String planProductPartCode;
        private String planVariantProductPartCode;
        private String subServiceType;
        private String productId;
        private String planTag;
        private String allowPreorder;
        private String categories;
        private String name;
        private String description;
        private String metaTitle;
        private String metaDescription;
        private String metaKeyword;
        private String tag;
        private String model;
        private String isPopular;
        private String sku;
        private String upc;
        private String ean;
        private String jan;
        private String isbn;
        private String mpn;
        private String location;
        private String quantity;
        private String stockStatus;
        private String image;
        private String manufacturerId;
        private String manufacturer;
        private String price;
        private String isRetail;
        private String origPrice;
        private String discountPrice;
        private String isEmployeeOnly;
        private String special;
        private String reward;
        private String points;
        private String taxClassId;
        private String dateAvailable;
        private String weight;
        private String weightClassId;
        private String length;
        private String width;
        private String height;
        private String lengthClassId;
        private String subtract;
        private String rating;
        private String reviews;
        private String minimum;
        private String sortOrder;
        private String status;
        private String dateAdded;
        private String dateModified;
        private String viewed;
        private String planLevel;
        private String cashback;
        private String mainContractDuration;
        /**
         * Filled from the CONTRACT_DURATION object, one entry per key, with the value read as an
         * int. It is final and filled in place by both the JSON and the parcel path. The parcel
         * writes its size before its entries.
         */
        private final HashMap<String, Integer> mapContractDurations = new HashMap<>();
    }

    /**
     * One entry of collectedaccessoriesdetails. Unlike the other records, only the parsed price is
     * stored, so text that does not parse leaves no trace beyond a null adjustedListPrice.
     */
    public static final class CollectedAccessoryDetails {
        private String accessoryType;
        private String accessory;
        private String id;
        private String parentAssetId;
        /**
         * Null when adjustedListPrice is missing or not numeric. writeValue and readValue carry
         * that null through the parcel.
         */
        private BigDecimal adjustedListPrice;
        private String productDescription;
        private String assetIdentifier;
        private String productPartNumber;
        private String servicePlan;
        private String servicePlanCategory;
        private String msisdn;
        private String parentDiDiscountAmount;
        private String parentAccountCashBack;
        private String parentVivaCashBack;
        private String parentProductIdentifier;
        /**
         * May hold -1 when the JSON has no usable contractDuration. Unlike AddonContract, nothing
         * here falls back to another value.
         */
        private int contractDuration;
        private String contractEndDate;

        public int getContractDuration() {
            return contractDuration;
        }

        public String getId() {
            return id;
        }

        public String getAccessory() {
            return accessory;
        }

        public String getAccessoryType() {
            return accessoryType;
        }

        public BigDecimal getAdjustedListPrice() {
            return adjustedListPrice;
        }

        public String getAssetIdentifier() {
            return assetIdentifier;
        }

        public String getContractEndDate() {
            return contractEndDate;
        }

        public String getMsisdn() {
            return msisdn;
        }

        public String getParentAccountCashBack() {
            return parentAccountCashBack;
        }

        public String getParentAssetId() {
            return parentAssetId;
        }

        public String getParentDiDiscountAmount() {
            return parentDiDiscountAmount;
        }

        public String getParentProductIdentifier() {
            return parentProductIdentifier;
        }

        public String getParentVivaCashBack() {
            return parentVivaCashBack;
        }

        public String getProductDescription() {
            return productDescription;
        }

        public String getProductPartNumber() {
            return productPartNumber;
        }

        public String getServicePlan() {
            return servicePlan;
        }

        public String getServicePlanCategory() {
            return servicePlanCategory;
        }

    }

    /**
     * Fills a new ExistingPlan in four stages: top-level fields, the mandatory plan object, then
     * the three optional arrays, each element appended in array order. Any exception from the
     * org.json getters ends the whole parse; nothing is returned half-built. Two cases do this: a
     * missing or non-object plan key, and a non-numeric termination fee inside an add-on contract.
     * Non-numeric amounts elsewhere only leave a null or zero value.
     */
    public static ExistingPlan fromJsonObject(JSONObject jsonObject) throws Exception {
        ExistingPlan existingPlan = new ExistingPlan();

        existingPlan.planPartCode = StcObject.readString(jsonObject, "planpartcode", false);
        existingPlan.planPartCodeRaw = StcObject.readString(jsonObject, "planpartcoderaw", false);
        existingPlan.msisdn = StcObject.readString(jsonObject, "MSISDN", false);
        existingPlan.name = StcObject.readString(jsonObject, "name", false);
        existingPlan.error = StcObject.readString(jsonObject, "error", false);
        existingPlan.errorId = StcObject.readInteger(jsonObject, "errorid", 0, false);
        existingPlan.currentDevicesCount = StcObject.readString(jsonObject, "currentdevicescount", false);
        existingPlan.isSecondDevice = StcObject.readBoolean(jsonObject, "isSecondDevice", false);
        existingPlan.extraDevAddAmtStr = StcObject.readString(jsonObject, "extraDevAddAmt", false);
        // Double.parseDouble and then BigDecimal.valueOf, which goes through Double.toString.
        // Example: "5" becomes 5.0 with scale 1, and "12.345" stays 12.345. Text that is not
        // numeric throws NumberFormatException, which is caught so the BigDecimal stays null while
        // the raw text is still kept.
        if (existingPlan.extraDevAddAmtStr != null)
            try {
                existingPlan.extraDevAddAmnt = BigDecimal.valueOf(Double.parseDouble(existingPlan.extraDevAddAmtStr));
            } catch (Exception e) {
                existingPlan.extraDevAddAmnt = null;
            }
        // The same ParentDIDiscountAmount key also appears inside the plan, add-on and accessory
        // objects. Those copies are kept only as text, and this top-level one is the only one
        // parsed.
        existingPlan.parentDidDiscountAmountStr = StcObject.readString(jsonObject, "ParentDIDiscountAmount", false);
        if (existingPlan.parentDidDiscountAmountStr != null)
            try {
                existingPlan.parentDidDiscountAmount = BigDecimal.valueOf(Double.parseDouble(existingPlan.parentDidDiscountAmountStr));
            } catch (Exception e) {
                existingPlan.parentDidDiscountAmount = null;
            }
        existingPlan.productPartNumber = StcObject.readString(jsonObject, "productPartNumber", false);
        existingPlan.filterClass = StcObject.readString(jsonObject, "filterclass", false);
        existingPlan.maxCashBack = StcObject.readString(jsonObject, "maxcashback", false);
        existingPlan.allowMigrate = StcObject.readBoolean(jsonObject, "allow_migrate", false);
        existingPlan.allowTermination = StcObject.readBoolean(jsonObject, "allowTermination", true, false);

        // plan
        JSONObject planJsonObject = jsonObject.getJSONObject("plan");
        // getJSONObject on the line above throws JSONException when plan is missing or not an
        // object, so this section is mandatory; the arrays after it use opt methods and can be
        // absent. Values go into the Plan instance the constructor already created.
        existingPlan.plan.id = StcObject.readString(planJsonObject, "Id", false);
        existingPlan.plan.parentAssetId = StcObject.readString(planJsonObject, "ParentAssetId", false);
        existingPlan.plan.family = StcObject.readString(planJsonObject, "PlanFamily", false);
        existingPlan.plan.adjustedListPriceStr = StcObject.readString(planJsonObject, "adjustedListPrice", false);
        existingPlan.plan.productDescription = StcObject.readString(planJsonObject, "productDescription", false);
        existingPlan.plan.assetIdentifier = StcObject.readString(planJsonObject, "Assetidentifier", false);
        existingPlan.plan.productPartNumber = StcObject.readString(planJsonObject, "productPartNumber", false);
        existingPlan.plan.servicePlan = StcObject.readString(planJsonObject, "servicePlan", false);
        existingPlan.plan.servicePlanCategory = StcObject.readString(planJsonObject, "servicePlanCategory", false);
        existingPlan.plan.msisdn = StcObject.readString(planJsonObject, "MSISDN", true);
        existingPlan.plan.parentDiDiscountAmount = StcObject.readString(planJsonObject, "ParentDIDiscountAmount", false);
        existingPlan.plan.parentAccountCashBack = StcObject.readString(planJsonObject, "ParentAccountCashBack", false);
        existingPlan.plan.parentVIVACashBack = StcObject.readString(planJsonObject, "ParentVIVACashBack", false);
        // The key read here is spelled ParentProductIdentifer, while the accessory section reads
        // ParentProductIdentifier. Each must match the key its JSON actually sends.
        existingPlan.plan.parentProductIdentifier = StcObject.readString(planJsonObject, "ParentProductIdentifer", false);
        existingPlan.plan.mrcStr = StcObject.readString(planJsonObject, "planmrc", false);
        existingPlan.plan.isAdmin = StcObject.readBoolean(planJsonObject, "isAdmin", false);
        // The try wraps the null check and the parse, so an absent planmrc and a non-numeric one
        // both leave mrc null.
        try {
            if (existingPlan.plan.mrcStr != null)
                existingPlan.plan.mrc = BigDecimal.valueOf(Double.parseDouble(existingPlan.plan.mrcStr));
        } catch (Exception e) {
            existingPlan.plan.mrc = null;
        }
        existingPlan.plan.error = StcObject.readString(planJsonObject, "error", false);
        existingPlan.plan.isPrepaid = StcObject.readBoolean(planJsonObject, "isPrepaid", false);

        // AddonContracts
        JSONArray addonContractsJsonArray = jsonObject.optJSONArray("AddonContracts");
        // optJSONArray returns null when the key is missing or is not an array. Either way
        // addonContracts stays empty instead of the parse failing.
        if (addonContractsJsonArray != null) {
            for (int i = 0; i < addonContractsJsonArray.length(); i++) {
                // getJSONObject(i) throws JSONException if an element is not an object, which ends
                // the whole parse.
                JSONObject addonContractJsonObject = addonContractsJsonArray.getJSONObject(i);

                AddonContract addonContract = new AddonContract();
                addonContract.id = StcObject.readString(addonContractJsonObject, "Id", false);
                addonContract.parentAssetId = StcObject.readString(addonContractJsonObject, "ParentAssetId", false);
                addonContract.adjustedListPrice = StcObject.readString(addonContractJsonObject, "adjustedListPrice", false);
                addonContract.productDescription = StcObject.readString(addonContractJsonObject, "productDescription", false);
                addonContract.contractEndDate = StcObject.readString(addonContractJsonObject, "ContractEndDate", false);
                addonContract.assetidentifier = StcObject.readString(addonContractJsonObject, "Assetidentifier", false);
                addonContract.productPartNumber = StcObject.readString(addonContractJsonObject, "productPartNumber", false);
                addonContract.servicePlan = StcObject.readString(addonContractJsonObject, "servicePlan", false);
                addonContract.servicePlanCategory = StcObject.readString(addonContractJsonObject, "servicePlanCategory", false);
                addonContract.msisdn = StcObject.readString(addonContractJsonObject, "MSISDN", false);
                addonContract.parentDIDiscountAmount = StcObject.readString(addonContractJsonObject, "ParentDIDiscountAmount", false);
                addonContract.parentAccountCashBack = StcObject.readString(addonContractJsonObject, "ParentAccountCashBack", false);
                addonContract.parentVIVACashBack = StcObject.readString(addonContractJsonObject, "ParentVIVACashBack", false);
                // -1 is passed here and matches the sentinel that
                // AddonContract.getContractDuration tests before falling back to the device
                // duration.
                addonContract.contractDuration = StcObject.readInteger(addonContractJsonObject, "contractDuration", -1, false);

                // The device object is optional. When it is absent, associatedDevice stays null,
                // and writeToParcel then writes a 0 presence flag for it.
                JSONObject addonContractAssociatedDeviceJsonObject = addonContractJsonObject.optJSONObject("AssociatedDevice");
                if (addonContractAssociatedDeviceJsonObject != null) {

                    addonContract.associatedDevice = associatedDeviceFromJSONObject(addonContractAssociatedDeviceJsonObject);
                }

                // Optional as well. When present, its fee is parsed without a catch, so a
                // non-numeric fee here aborts the entire fromJsonObject call.
                JSONObject addonContractAssocDeviceTerminationJsonObject = addonContractJsonObject.optJSONObject("AssociatedDeviceTermination");
                if (addonContractAssocDeviceTerminationJsonObject != null) {

                    addonContract.associatedDeviceTermination = associatedDeviceTerminationFromJSONObject(addonContractAssocDeviceTerminationJsonObject);
                }

                existingPlan.addonContracts.add(addonContract);
            }
        }

        // Missing or non-array possible_plan_upgrades leaves planUpgrades empty.
        JSONArray possiblePlanUpgradesJsonArray = jsonObject.optJSONArray("possible_plan_upgrades");
        if (possiblePlanUpgradesJsonArray != null) {
            for (int j = 0; j < possiblePlanUpgradesJsonArray.length(); j++) {
                PlanUpgrade planUpgradeItem = new PlanUpgrade();
                // Each field read fetches element j again by index. Every call returns the same
                // JSONObject, so the repetition costs lookups but does not change any values.
                planUpgradeItem.extraDevCount = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "EXTRA_DEV_COUNT", false);
                planUpgradeItem.extraDevFlg = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "EXTRA_DEV_FLG", false);
                planUpgradeItem.planCategory = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "PLAN_CATEGORY", false);
                planUpgradeItem.planFamily = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "PLAN_FAMILY", false);
                planUpgradeItem.planProductPartCode = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "PLAN_PRODUCT_PART_CODE", false);
                planUpgradeItem.planVariantProductPartCode = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "PLAN_VARIANT_PRODUCT_PART_CODE", false);
                planUpgradeItem.subServiceType = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "SUB_SERVICE_TYPE", false);
                planUpgradeItem.productId = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "product_id", false);
                planUpgradeItem.planTag = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "plan_tag", false);
                planUpgradeItem.allowPreorder = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "allow_preorder", false);
                planUpgradeItem.categories = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "categories", false);
                planUpgradeItem.name = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "name", false);
                planUpgradeItem.description = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "description", false);
                planUpgradeItem.metaTitle = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "meta_title", false);
                planUpgradeItem.metaDescription = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "meta_description", false);
                planUpgradeItem.metaKeyword = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "meta_keyword", false);
                planUpgradeItem.tag = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "tag", false);
                planUpgradeItem.model = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "model", false);
                planUpgradeItem.isPopular = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "is_popular", false);
                planUpgradeItem.sku = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "sku", false);
                planUpgradeItem.upc = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "upc", false);
                planUpgradeItem.ean = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "ean", false);
                planUpgradeItem.jan = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "jan", false);
                planUpgradeItem.isbn = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "isbn", false);
                planUpgradeItem.mpn = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "mpn", false);
                planUpgradeItem.location = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "location", false);
                planUpgradeItem.quantity = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "quantity", false);
                planUpgradeItem.stockStatus = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "stock_status", false);
                planUpgradeItem.image = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "image", false);
                planUpgradeItem.manufacturerId = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "manufacturer_id", false);
                planUpgradeItem.manufacturer = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "manufacturer", false);
                planUpgradeItem.price = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "price", false);
                planUpgradeItem.isRetail = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "is_retail", false);
                planUpgradeItem.origPrice = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "origprice", false);
                planUpgradeItem.discountPrice = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "discountprice", false);
                planUpgradeItem.isEmployeeOnly = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "is_employee_only", false);
                planUpgradeItem.special = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "special", false);
                planUpgradeItem.reward = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "reward", false);
                planUpgradeItem.points = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "points", false);
                planUpgradeItem.taxClassId = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "tax_class_id", false);
                planUpgradeItem.dateAvailable = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "date_available", false);
                planUpgradeItem.weight = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "weight", false);
                planUpgradeItem.weightClassId = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "weight_class_id", false);
                planUpgradeItem.length = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "length", false);
                planUpgradeItem.width = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "width", false);
                planUpgradeItem.height = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "height", false);
                planUpgradeItem.lengthClassId = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "length_class_id", false);
                planUpgradeItem.subtract = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "subtract", false);
                planUpgradeItem.rating = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "rating", false);
                planUpgradeItem.reviews = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "reviews", false);
                planUpgradeItem.minimum = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "minimum", false);
                planUpgradeItem.sortOrder = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "sort_order", false);
                planUpgradeItem.status = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "status", false);
                planUpgradeItem.dateAdded = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "date_added", false);
                planUpgradeItem.dateModified = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "date_modified", false);
                planUpgradeItem.viewed = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "viewed", false);
                planUpgradeItem.planLevel = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "planlevel", false);
                planUpgradeItem.cashback = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "cashback", false);
                planUpgradeItem.mainContractDuration = StcObject.readString(possiblePlanUpgradesJsonArray.getJSONObject(j), "main_contract_duration", false);

                // Optional nested object. Its keys are copied as they are, and each value goes
                // through getInt, which accepts numbers and numeric strings. Any other value makes
                // getInt throw JSONException and ends the parse.
                JSONObject planUpgradeContractDurations = possiblePlanUpgradesJsonArray.getJSONObject(j).optJSONObject("CONTRACT_DURATION");
                if (planUpgradeContractDurations != null) {
                    Iterator<String> it = planUpgradeContractDurations.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        planUpgradeItem.mapContractDurations.put(key, planUpgradeContractDurations.getInt(key));
                    }
                }

                existingPlan.planUpgrades.add(planUpgradeItem);
            }
        }

        // Missing or non-array collectedaccessoriesdetails leaves collectedAccessoriesDetails
        // empty.
        JSONArray collectedaccessoriesdetailsJsonArray = jsonObject.optJSONArray("collectedaccessoriesdetails");
        if (collectedaccessoriesdetailsJsonArray != null) {
            for (int k = 0; k < collectedaccessoriesdetailsJsonArray.length(); k++) {
                JSONObject collectedaccessoriesdetailsJsonObject = collectedaccessoriesdetailsJsonArray.getJSONObject(k);
                CollectedAccessoryDetails collectedAccessoryDetailsItem = new CollectedAccessoryDetails();
                collectedAccessoryDetailsItem.accessoryType = StcObject.readString(collectedaccessoriesdetailsJsonObject, "AccessoryType", false);
                collectedAccessoryDetailsItem.accessory = StcObject.readString(collectedaccessoriesdetailsJsonObject, "Accessory", false);
                collectedAccessoryDetailsItem.id = StcObject.readString(collectedaccessoriesdetailsJsonObject, "Id", false);
                collectedAccessoryDetailsItem.parentAssetId = StcObject.readString(collectedaccessoriesdetailsJsonObject, "ParentAssetId", false);
                // Read into a local only: the record keeps just the parsed BigDecimal, which is
                // null when the text is absent or not numeric.
                String adjListPriceStr = StcObject.readString(collectedaccessoriesdetailsJsonObject, "adjustedListPrice", false);
                if (adjListPriceStr != null)
                    try {
                        collectedAccessoryDetailsItem.adjustedListPrice = BigDecimal.valueOf(Double.parseDouble(adjListPriceStr));
                    } catch (Exception e) {
                        collectedAccessoryDetailsItem.adjustedListPrice = null;
                    }
                collectedAccessoryDetailsItem.productDescription = StcObject.readString(collectedaccessoriesdetailsJsonObject, "productDescription", false);
                collectedAccessoryDetailsItem.assetIdentifier = StcObject.readString(collectedaccessoriesdetailsJsonObject, "Assetidentifier", false);
                collectedAccessoryDetailsItem.productPartNumber = StcObject.readString(collectedaccessoriesdetailsJsonObject, "productPartNumber", false);
                collectedAccessoryDetailsItem.servicePlan = StcObject.readString(collectedaccessoriesdetailsJsonObject, "servicePlan", false);
                collectedAccessoryDetailsItem.servicePlanCategory = StcObject.readString(collectedaccessoriesdetailsJsonObject, "servicePlanCategory", false);
                collectedAccessoryDetailsItem.msisdn = StcObject.readString(collectedaccessoriesdetailsJsonObject, "MSISDN", false);
                collectedAccessoryDetailsItem.parentDiDiscountAmount = StcObject.readString(collectedaccessoriesdetailsJsonObject, "ParentDIDiscountAmount", false);
                collectedAccessoryDetailsItem.parentAccountCashBack = StcObject.readString(collectedaccessoriesdetailsJsonObject, "ParentAccountCashBack", false);
                collectedAccessoryDetailsItem.parentVivaCashBack = StcObject.readString(collectedaccessoriesdetailsJsonObject, "ParentVIVACashBack", false);
                collectedAccessoryDetailsItem.parentProductIdentifier = StcObject.readString(collectedaccessoriesdetailsJsonObject, "ParentProductIdentifier", false);
                collectedAccessoryDetailsItem.contractEndDate = StcObject.readString(collectedaccessoriesdetailsJsonObject, "ContractEndDate", false);
                // -1 is passed here as for add-on contracts, and the value is stored as it comes
                // back, with no fallback.
                collectedAccessoryDetailsItem.contractDuration = StcObject.readInteger(collectedaccessoriesdetailsJsonObject, "contractDuration", -1, false);

                existingPlan.collectedAccessoriesDetails.add(collectedAccessoryDetailsItem);
            }
        }

        return existingPlan;
    }

    /**
     * Public so other code can build an AssociatedDevice from a standalone object; fromJsonObject
     * calls it for each add-on that has an AssociatedDevice. The price is parsed under try, so bad
     * text leaves adjustedListPrice null while adjustedListPriceStr keeps the text.
     */
    public static AddonContract.AssociatedDevice associatedDeviceFromJSONObject(JSONObject jsonObject) throws Exception {
        AddonContract.AssociatedDevice associatedDevice = new AddonContract.AssociatedDevice();
        associatedDevice.id = StcObject.readString(jsonObject, "Id", false);
        associatedDevice.parentAssetId = StcObject.readString(jsonObject, "ParentAssetId", false);
        associatedDevice.adjustedListPriceStr = StcObject.readString(jsonObject, "adjustedListPrice", false);
        try {
            if (associatedDevice.adjustedListPriceStr != null)
                associatedDevice.adjustedListPrice = BigDecimal.valueOf(Double.parseDouble(associatedDevice.adjustedListPriceStr));
        } catch (Exception e) {
            associatedDevice.adjustedListPrice = null;
        }
        associatedDevice.productDescription = StcObject.readString(jsonObject, "productDescription", false);
        associatedDevice.assetidentifier = StcObject.readString(jsonObject, "Assetidentifier", false);
        associatedDevice.productPartNumber = StcObject.readString(jsonObject, "productPartNumber", false);
        associatedDevice.servicePlan = StcObject.readString(jsonObject, "servicePlan", false);
        associatedDevice.servicePlanCategory = StcObject.readString(jsonObject, "servicePlanCategory", false);
        associatedDevice.msisdn = StcObject.readString(jsonObject, "MSISDN", false);
        associatedDevice.parentDIDiscountAmount = StcObject.readString(jsonObject, "ParentDIDiscountAmount", false);
        associatedDevice.parentAccountCashBack = StcObject.readString(jsonObject, "ParentAccountCashBack", false);
        associatedDevice.parentVIVACashBack = StcObject.readString(jsonObject, "ParentVIVACashBack", false);
        associatedDevice.contractDuration = StcObject.readInteger(jsonObject, "contractDuration", -1, false);
        // The four-argument readBoolean form is used here, as for allowTermination. The result
        // feeds supportsInstallmentTermination.
        associatedDevice.supportsTermination = StcObject.readBoolean(jsonObject, "supports_termination", false, false);

        return associatedDevice;
    }

    /**
     * Builds the termination record. Fee and tax keep both their text and a parsed value rounded
     * with MathContext.DECIMAL32, which allows 7 significant digits and rounds half-even. The
     * contract dates are stored as raw text for later formatting.
     */
    public static AddonContract.AssociatedDeviceTermination associatedDeviceTerminationFromJSONObject(JSONObject jsonObject) throws Exception {
        AddonContract.AssociatedDeviceTermination addonContractAssociatedDeviceTermination = new AddonContract.AssociatedDeviceTermination();

        addonContractAssociatedDeviceTermination.feeStr = StcObject.readString(jsonObject, "fee", false);
        addonContractAssociatedDeviceTermination.taxStr = StcObject.readString(jsonObject, "tax", false);

        // This parse has no catch, so a non-numeric fee throws NumberFormatException out of this
        // method and out of fromJsonObject. An absent fee keeps the default ZERO. Example of the
        // rounding: 1234.56789 becomes 1234.568, while 12.5 is unchanged.
        if (addonContractAssociatedDeviceTermination.feeStr != null) {
            addonContractAssociatedDeviceTermination.fee = BigDecimal.valueOf(Double.parseDouble(addonContractAssociatedDeviceTermination.feeStr)).round(MathContext.DECIMAL32);
        }

        // Unlike fee, a non-numeric tax is caught and reset to ZERO instead of null, so
        // getTotalRemainingAmount still adds a value.
        try {
            if (addonContractAssociatedDeviceTermination.taxStr != null)
                addonContractAssociatedDeviceTermination.tax = BigDecimal.valueOf(Double.parseDouble(addonContractAssociatedDeviceTermination.taxStr)).round(MathContext.DECIMAL32);
        } catch (Exception e) {
            addonContractAssociatedDeviceTermination.tax = BigDecimal.ZERO;
        }

        // Kept in the MM/dd/yyyy text that getContractStartDate, getContractEndDate and
        // getCurrentProgress all expect.
        addonContractAssociatedDeviceTermination.contractStartDate = StcObject.readString(jsonObject, "ContractStartDate", false);
        addonContractAssociatedDeviceTermination.contractEndDate = StcObject.readString(jsonObject, "ContractEndDate", false);

        return addonContractAssociatedDeviceTermination;
    }

    /**
     * Used by fromJsonObject. It only creates the empty Plan and lists, and every other field
     * keeps its declared default until the parser sets it.
     */
    public ExistingPlan() {
        plan = new Plan();
        addonContracts = new ArrayList<AddonContract>();
        planUpgrades = new ArrayList<PlanUpgrade>();
        collectedAccessoriesDetails = new ArrayList<CollectedAccessoryDetails>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel values have no names, so
     * a field added to, removed from or moved in one method must be changed at the same position
     * in the other. Otherwise every later read gets the wrong value.
     */
    public ExistingPlan(Parcel in) {
        plan = new Plan();
        addonContracts = new ArrayList<AddonContract>();
        planUpgrades = new ArrayList<PlanUpgrade>();
        collectedAccessoriesDetails = new ArrayList<CollectedAccessoryDetails>();

        planPartCode = in.readString();
        planPartCodeRaw = in.readString();
        msisdn = in.readString();
        name = in.readString();
        error = in.readString();
        errorId = in.readInt();
        currentDevicesCount = in.readString();
        // Booleans travel as ints. 1 reads as true and any other value as false, matching the 1/0
        // that writeToParcel writes.
        isSecondDevice = (in.readInt() == 1);
        extraDevAddAmtStr = in.readString();
        // readValue returns what writeValue stored, including null, so an amount that failed to
        // parse is still null after the round trip.
        extraDevAddAmnt = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        parentDidDiscountAmountStr = in.readString();
        parentDidDiscountAmount = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        productPartNumber = in.readString();
        filterClass = in.readString();
        maxCashBack = in.readString();
        allowMigrate = (in.readInt() == 1);
        allowTermination = (in.readInt() == 1);

        // plan
        plan.id = in.readString();
        plan.parentAssetId = in.readString();
        plan.family = in.readString();
        plan.adjustedListPriceStr = in.readString();
        plan.productDescription = in.readString();
        plan.assetIdentifier = in.readString();
        plan.productPartNumber = in.readString();
        plan.servicePlan = in.readString();
        plan.servicePlanCategory = in.readString();
        plan.msisdn = in.readString();
        plan.parentDiDiscountAmount = in.readString();
        plan.parentAccountCashBack = in.readString();
        plan.parentVIVACashBack = in.readString();
        plan.parentProductIdentifier = in.readString();
        plan.mrcStr = in.readString();
        plan.mrc = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        plan.error = in.readString();
        plan.isPrepaid = (in.readInt() == 1);
        plan.isAdmin = (in.readInt() == 1);

        // The count written by writeToParcel says how many add-on records follow. Each record's
        // scalar fields come first, then two presence flags, each followed by its object's fields
        // only when the flag is 1.
        int totalAddonContracts = in.readInt();
        for (int i = 0; i < totalAddonContracts; i++) {
            AddonContract addonContract = new AddonContract();

            addonContract.id = in.readString();
            addonContract.parentAssetId = in.readString();
            addonContract.adjustedListPrice = in.readString();
            addonContract.productDescription = in.readString();
            addonContract.contractEndDate = in.readString();
            addonContract.assetidentifier = in.readString();
            addonContract.productPartNumber = in.readString();
            addonContract.servicePlan = in.readString();
            addonContract.servicePlanCategory = in.readString();
            addonContract.msisdn = in.readString();
            addonContract.parentDIDiscountAmount = in.readString();
            addonContract.parentAccountCashBack = in.readString();
            addonContract.parentVIVACashBack = in.readString();
            addonContract.contractDuration = in.readInt();

            // A value of 1 means the device fields follow. With 0 nothing is read and
            // associatedDevice stays null.
            int haveAssocDevice = in.readInt();
            if (haveAssocDevice == 1) {
                addonContract.associatedDevice = new AddonContract.AssociatedDevice();

                addonContract.associatedDevice.id = in.readString();
                addonContract.associatedDevice.parentAssetId = in.readString();
                addonContract.associatedDevice.adjustedListPriceStr = in.readString();
                addonContract.associatedDevice.adjustedListPrice = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
                addonContract.associatedDevice.productDescription = in.readString();
                addonContract.associatedDevice.assetidentifier = in.readString();
                addonContract.associatedDevice.productPartNumber = in.readString();
                addonContract.associatedDevice.servicePlan = in.readString();
                addonContract.associatedDevice.servicePlanCategory = in.readString();
                addonContract.associatedDevice.msisdn = in.readString();
                addonContract.associatedDevice.parentDIDiscountAmount = in.readString();
                addonContract.associatedDevice.parentAccountCashBack = in.readString();
                addonContract.associatedDevice.parentVIVACashBack = in.readString();
                addonContract.associatedDevice.contractDuration = in.readInt();
                addonContract.associatedDevice.supportsTermination = (in.readInt() == 1);
            }

            // Same pattern for the termination record. Its fee and tax come from readValue, so
            // they hold whatever was written, not the ZERO initializers.
            int haveAssocDevTermination = in.readInt();
            if (haveAssocDevTermination == 1) {
                addonContract.associatedDeviceTermination = new AddonContract.AssociatedDeviceTermination();

                addonContract.associatedDeviceTermination.feeStr = in.readString();
                addonContract.associatedDeviceTermination.fee = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
                addonContract.associatedDeviceTermination.taxStr = in.readString();
                addonContract.associatedDeviceTermination.tax = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
                addonContract.associatedDeviceTermination.contractStartDate = in.readString();
                addonContract.associatedDeviceTermination.contractEndDate = in.readString();
            }

            addonContracts.add(addonContract);
        }

        // Upgrade count, then each upgrade's strings in declaration order, then its
        // contract-duration map as a count followed by key and int pairs.
        int totalPlanUpgrades = in.readInt();
        for (int j = 0; j < totalPlanUpgrades; j++) {
            PlanUpgrade planUpgradeItem = new PlanUpgrade();

            planUpgradeItem.extraDevCount = in.readString();
            planUpgradeItem.extraDevFlg = in.readString();
            planUpgradeItem.planCategory = in.readString();
            planUpgradeItem.planFamily = in.readString();
            planUpgradeItem.planProductPartCode = in.readString();
            planUpgradeItem.planVariantProductPartCode = in.readString();
            planUpgradeItem.subServiceType = in.readString();
            planUpgradeItem.productId = in.readString();
            planUpgradeItem.planTag = in.readString();
            planUpgradeItem.allowPreorder = in.readString();
            planUpgradeItem.categories = in.readString();
            planUpgradeItem.name = in.readString();
            planUpgradeItem.description = in.readString();
            planUpgradeItem.metaTitle = in.readString();
            planUpgradeItem.metaDescription = in.readString();
            planUpgradeItem.metaKeyword = in.readString();
            planUpgradeItem.tag = in.readString();
            planUpgradeItem.model = in.readString();
            planUpgradeItem.isPopular = in.readString();
            planUpgradeItem.sku = in.readString();
            planUpgradeItem.upc = in.readString();
            planUpgradeItem.ean = in.readString();
            planUpgradeItem.jan = in.readString();
            planUpgradeItem.isbn = in.readString();
            planUpgradeItem.mpn = in.readString();
            planUpgradeItem.location = in.readString();
            planUpgradeItem.quantity = in.readString();
            planUpgradeItem.stockStatus = in.readString();
            planUpgradeItem.image = in.readString();
            planUpgradeItem.manufacturerId = in.readString();
            planUpgradeItem.manufacturer = in.readString();
            planUpgradeItem.price = in.readString();
            planUpgradeItem.isRetail = in.readString();
            planUpgradeItem.origPrice = in.readString();
            planUpgradeItem.discountPrice = in.readString();
            planUpgradeItem.isEmployeeOnly = in.readString();
            planUpgradeItem.special = in.readString();
            planUpgradeItem.reward = in.readString();
            planUpgradeItem.points = in.readString();
            planUpgradeItem.taxClassId = in.readString();
            planUpgradeItem.dateAvailable = in.readString();
            planUpgradeItem.weight = in.readString();
            planUpgradeItem.weightClassId = in.readString();
            planUpgradeItem.length = in.readString();
            planUpgradeItem.width = in.readString();
            planUpgradeItem.height = in.readString();
            planUpgradeItem.lengthClassId = in.readString();
            planUpgradeItem.subtract = in.readString();
            planUpgradeItem.rating = in.readString();
            planUpgradeItem.reviews = in.readString();
            planUpgradeItem.minimum = in.readString();
            planUpgradeItem.sortOrder = in.readString();
            planUpgradeItem.status = in.readString();
            planUpgradeItem.dateAdded = in.readString();
            planUpgradeItem.dateModified = in.readString();
            planUpgradeItem.viewed = in.readString();
            planUpgradeItem.planLevel = in.readString();
            planUpgradeItem.cashback = in.readString();
            planUpgradeItem.mainContractDuration = in.readString();

            // Entries arrive in the writer's HashMap iteration order. Putting them back into a map
            // makes that order irrelevant.
            int mapContractDurationsCount = in.readInt();
            for (int k = 0; k < mapContractDurationsCount; k++) {
                String key = in.readString();
                int value = in.readInt();
                planUpgradeItem.mapContractDurations.put(key, value);
            }

            planUpgrades.add(planUpgradeItem);
        }

        // Accessory count, then one record each. Here contractDuration comes before
        // contractEndDate, which matches the write order rather than the field declaration order.
        int totalCollectedAccessoryDetails = in.readInt();
        for (int l = 0; l < totalCollectedAccessoryDetails; l++) {
            CollectedAccessoryDetails collectedAccessoryDetailsItem = new CollectedAccessoryDetails();

            collectedAccessoryDetailsItem.accessoryType = in.readString();
            collectedAccessoryDetailsItem.accessory = in.readString();
            collectedAccessoryDetailsItem.id = in.readString();
            collectedAccessoryDetailsItem.parentAssetId = in.readString();
            collectedAccessoryDetailsItem.adjustedListPrice = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
            collectedAccessoryDetailsItem.productDescription = in.readString();
            collectedAccessoryDetailsItem.assetIdentifier = in.readString();
            collectedAccessoryDetailsItem.productPartNumber = in.readString();
            collectedAccessoryDetailsItem.servicePlan = in.readString();
            collectedAccessoryDetailsItem.servicePlanCategory = in.readString();
            collectedAccessoryDetailsItem.msisdn = in.readString();
            collectedAccessoryDetailsItem.parentDiDiscountAmount = in.readString();
            collectedAccessoryDetailsItem.parentAccountCashBack = in.readString();
            collectedAccessoryDetailsItem.parentVivaCashBack = in.readString();
            collectedAccessoryDetailsItem.parentProductIdentifier = in.readString();
            collectedAccessoryDetailsItem.contractDuration = in.readInt();
            collectedAccessoryDetailsItem.contractEndDate = in.readString();

            collectedAccessoriesDetails.add(collectedAccessoryDetailsItem);
        }
    }

    public String getPlanPartCode() {
        return planPartCode;
    }

    public String getPlanPartCodeRaw() {
        return planPartCodeRaw;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getName() {
        return name;
    }

    public String getError() {
        return error;
    }

    public int getErrorId() {
        return errorId;
    }

    /**
     * Lets callers replace the parsed code. isErrorAlreadyInCart and the other helpers read the
     * new value at once.
     */
    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    /**
     * True only for code 1.
     */
    public boolean isErrorAlreadyInCart() {
        return errorId == 1;
    }

    /**
     * True only for code 3.
     */
    public boolean isErrorMaxDevicesReached() {
        return errorId == 3;
    }

    /**
     * True only for code 4.
     */
    public boolean isErrorMaxAccessoriesReached() {
        return errorId == 4;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCurrentDevicesCount() {
        return currentDevicesCount;
    }

    public boolean isSecondDevice() {
        return isSecondDevice;
    }

    public String getExtraDevAddAmtStr() {
        return extraDevAddAmtStr;
    }

    public BigDecimal getExtraDevAddAmnt() {
        return extraDevAddAmnt;
    }

    public String getParentDidDiscountAmountStr() {
        return parentDidDiscountAmountStr;
    }

    public BigDecimal getParentDidDiscountAmount() {
        return parentDidDiscountAmount;
    }

    public String getProductPartNumber() {
        return productPartNumber;
    }

    public String getFilterClass() {
        return filterClass;
    }

    public String getMaxCashBack() {
        return maxCashBack;
    }

    public boolean isAllowMigrate() {
        return allowMigrate;
    }

    public boolean isAllowTermination() {
        return allowTermination;
    }

    public Plan getPlan() {
        return plan;
    }

    /**
     * Returns a count, not a yes/no: the number of add-on contracts whose associated device is
     * non-null and has supportsTermination set. Example: three contracts, one without a device and
     * two with devices flagged true, returns 2. An empty list returns 0.
     */
    public int supportsInstallmentTermination() {
        int installmentsForTermination = 0;
        for (AddonContract addonContract : getAddonContracts()) {
            if (addonContract.getAssociatedDevice() != null && addonContract.getAssociatedDevice().isSupportsTermination())
                installmentsForTermination++;
        }
        return installmentsForTermination;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<AddonContract> getAddonContracts() {
        return addonContracts;
    }

    public ArrayList<PlanUpgrade> getPlanUpgrades() {
        return planUpgrades;
    }

    public ArrayList<CollectedAccessoryDetails> getCollectedAccessoriesDetails() {
        return collectedAccessoriesDetails;
    }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the order the Parcel constructor reads them. Each list is preceded by
     * its size, and each optional nested object by a 1/0 flag so the reader knows whether its
     * fields follow.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(planPartCode);
        dest.writeString(planPartCodeRaw);
        dest.writeString(msisdn);
        dest.writeString(name);
        dest.writeString(error);
        dest.writeInt(errorId);
        dest.writeString(currentDevicesCount);
        // The int encodes the boolean as 1 or 0 because the constructor tests for == 1.
        dest.writeInt(isSecondDevice ? 1 : 0);
        dest.writeString(extraDevAddAmtStr);
        // writeValue is used for BigDecimal because the amount can be null; writeValue records
        // null or the serialized value so readValue can return either.
        dest.writeValue(extraDevAddAmnt);
        dest.writeString(parentDidDiscountAmountStr);
        dest.writeValue(parentDidDiscountAmount);
        dest.writeString(productPartNumber);
        dest.writeString(filterClass);
        dest.writeString(maxCashBack);
        dest.writeInt(allowMigrate ? 1 : 0);
        dest.writeInt(allowTermination ? 1 : 0);

        // plan
        dest.writeString(plan.id);
        dest.writeString(plan.parentAssetId);
        dest.writeString(plan.family);
        dest.writeString(plan.adjustedListPriceStr);
        dest.writeString(plan.productDescription);
        dest.writeString(plan.assetIdentifier);
        dest.writeString(plan.productPartNumber);
        dest.writeString(plan.servicePlan);
        dest.writeString(plan.servicePlanCategory);
        dest.writeString(plan.msisdn);
        dest.writeString(plan.parentDiDiscountAmount);
        dest.writeString(plan.parentAccountCashBack);
        dest.writeString(plan.parentVIVACashBack);
        dest.writeString(plan.parentProductIdentifier);
        dest.writeString(plan.mrcStr);
        dest.writeValue(plan.mrc);
        dest.writeString(plan.error);
        dest.writeInt(plan.isPrepaid ? 1 : 0);
        dest.writeInt(plan.isAdmin ? 1 : 0);

        // The size is written first so the reader knows how many add-on records to read.
        dest.writeInt(addonContracts.size());
        for (AddonContract addonContract : addonContracts) {
            dest.writeString(addonContract.id);
            dest.writeString(addonContract.parentAssetId);
            dest.writeString(addonContract.adjustedListPrice);
            dest.writeString(addonContract.productDescription);
            dest.writeString(addonContract.contractEndDate);
            dest.writeString(addonContract.assetidentifier);
            dest.writeString(addonContract.productPartNumber);
            dest.writeString(addonContract.servicePlan);
            dest.writeString(addonContract.servicePlanCategory);
            dest.writeString(addonContract.msisdn);
            dest.writeString(addonContract.parentDIDiscountAmount);
            dest.writeString(addonContract.parentAccountCashBack);
            dest.writeString(addonContract.parentVIVACashBack);
            dest.writeInt(addonContract.contractDuration);

            // The presence flag is written even when the device is null, so the reader always
            // finds the flag before deciding whether to read device fields.
            dest.writeInt(addonContract.associatedDevice != null ? 1 : 0);
            if (addonContract.associatedDevice != null) {
                dest.writeString(addonContract.associatedDevice.id);
                dest.writeString(addonContract.associatedDevice.parentAssetId);
                dest.writeString(addonContract.associatedDevice.adjustedListPriceStr);
                dest.writeValue(addonContract.associatedDevice.adjustedListPrice);
                dest.writeString(addonContract.associatedDevice.productDescription);
                dest.writeString(addonContract.associatedDevice.assetidentifier);
                dest.writeString(addonContract.associatedDevice.productPartNumber);
                dest.writeString(addonContract.associatedDevice.servicePlan);
                dest.writeString(addonContract.associatedDevice.servicePlanCategory);
                dest.writeString(addonContract.associatedDevice.msisdn);
                dest.writeString(addonContract.associatedDevice.parentDIDiscountAmount);
                dest.writeString(addonContract.associatedDevice.parentAccountCashBack);
                dest.writeString(addonContract.associatedDevice.parentVIVACashBack);
                dest.writeInt(addonContract.associatedDevice.contractDuration);
                dest.writeInt(addonContract.associatedDevice.supportsTermination ? 1 : 0);
            }

            // The same flag rule applies to the termination record.
            dest.writeInt(addonContract.associatedDeviceTermination != null ? 1 : 0);
            if (addonContract.associatedDeviceTermination != null) {
                dest.writeString(addonContract.associatedDeviceTermination.feeStr);
                dest.writeValue(addonContract.associatedDeviceTermination.fee);
                dest.writeString(addonContract.associatedDeviceTermination.taxStr);
                dest.writeValue(addonContract.associatedDeviceTermination.tax);
                dest.writeString(addonContract.associatedDeviceTermination.contractStartDate);
                dest.writeString(addonContract.associatedDeviceTermination.contractEndDate);
            }
        }

        dest.writeInt(planUpgrades.size());
        for (PlanUpgrade planUpgradeItem : planUpgrades) {
            dest.writeString(planUpgradeItem.extraDevCount);
            dest.writeString(planUpgradeItem.extraDevFlg);
            dest.writeString(planUpgradeItem.planCategory);
            dest.writeString(planUpgradeItem.planFamily);
            dest.writeString(planUpgradeItem.planProductPartCode);
            dest.writeString(planUpgradeItem.planVariantProductPartCode);
            dest.writeString(planUpgradeItem.subServiceType);
            dest.writeString(planUpgradeItem.productId);
            dest.writeString(planUpgradeItem.planTag);
            dest.writeString(planUpgradeItem.allowPreorder);
            dest.writeString(planUpgradeItem.categories);
            dest.writeString(planUpgradeItem.name);
            dest.writeString(planUpgradeItem.description);
            dest.writeString(planUpgradeItem.metaTitle);
            dest.writeString(planUpgradeItem.metaDescription);
            dest.writeString(planUpgradeItem.metaKeyword);
            dest.writeString(planUpgradeItem.tag);
            dest.writeString(planUpgradeItem.model);
            dest.writeString(planUpgradeItem.isPopular);
            dest.writeString(planUpgradeItem.sku);
            dest.writeString(planUpgradeItem.upc);
            dest.writeString(planUpgradeItem.ean);
            dest.writeString(planUpgradeItem.jan);
            dest.writeString(planUpgradeItem.isbn);
            dest.writeString(planUpgradeItem.mpn);
            dest.writeString(planUpgradeItem.location);
            dest.writeString(planUpgradeItem.quantity);
            dest.writeString(planUpgradeItem.stockStatus);
            dest.writeString(planUpgradeItem.image);
            dest.writeString(planUpgradeItem.manufacturerId);
            dest.writeString(planUpgradeItem.manufacturer);
            dest.writeString(planUpgradeItem.price);
            dest.writeString(planUpgradeItem.isRetail);
            dest.writeString(planUpgradeItem.origPrice);
            dest.writeString(planUpgradeItem.discountPrice);
            dest.writeString(planUpgradeItem.isEmployeeOnly);
            dest.writeString(planUpgradeItem.special);
            dest.writeString(planUpgradeItem.reward);
            dest.writeString(planUpgradeItem.points);
            dest.writeString(planUpgradeItem.taxClassId);
            dest.writeString(planUpgradeItem.dateAvailable);
            dest.writeString(planUpgradeItem.weight);
            dest.writeString(planUpgradeItem.weightClassId);
            dest.writeString(planUpgradeItem.length);
            dest.writeString(planUpgradeItem.width);
            dest.writeString(planUpgradeItem.height);
            dest.writeString(planUpgradeItem.lengthClassId);
            dest.writeString(planUpgradeItem.subtract);
            dest.writeString(planUpgradeItem.rating);
            dest.writeString(planUpgradeItem.reviews);
            dest.writeString(planUpgradeItem.minimum);
            dest.writeString(planUpgradeItem.sortOrder);
            dest.writeString(planUpgradeItem.status);
            dest.writeString(planUpgradeItem.dateAdded);
            dest.writeString(planUpgradeItem.dateModified);
            dest.writeString(planUpgradeItem.viewed);
            dest.writeString(planUpgradeItem.planLevel);
            dest.writeString(planUpgradeItem.cashback);
            dest.writeString(planUpgradeItem.mainContractDuration);

            // The map is written as its size followed by key and int pairs in HashMap iteration
            // order. A null key or value here would not survive writeInt on the unboxed value.
            dest.writeInt(planUpgradeItem.mapContractDurations.size());
            for (Map.Entry<String, Integer> e : planUpgradeItem.mapContractDurations.entrySet()) {
                dest.writeString(e.getKey());
                dest.writeInt(e.getValue());
            }
        }

        // Accessory records follow the upgrade list, and contractDuration is written before
        // contractEndDate to match the reader.
        dest.writeInt(collectedAccessoriesDetails.size());
        for (CollectedAccessoryDetails collectedAccessoryDetailsItem : collectedAccessoriesDetails) {
            dest.writeString(collectedAccessoryDetailsItem.accessoryType);
            dest.writeString(collectedAccessoryDetailsItem.accessory);
            dest.writeString(collectedAccessoryDetailsItem.id);
            dest.writeString(collectedAccessoryDetailsItem.parentAssetId);
            dest.writeValue(collectedAccessoryDetailsItem.adjustedListPrice);
            dest.writeString(collectedAccessoryDetailsItem.productDescription);
            dest.writeString(collectedAccessoryDetailsItem.assetIdentifier);
            dest.writeString(collectedAccessoryDetailsItem.productPartNumber);
            dest.writeString(collectedAccessoryDetailsItem.servicePlan);
            dest.writeString(collectedAccessoryDetailsItem.servicePlanCategory);
            dest.writeString(collectedAccessoryDetailsItem.msisdn);
            dest.writeString(collectedAccessoryDetailsItem.parentDiDiscountAmount);
            dest.writeString(collectedAccessoryDetailsItem.parentAccountCashBack);
            dest.writeString(collectedAccessoryDetailsItem.parentVivaCashBack);
            dest.writeString(collectedAccessoryDetailsItem.parentProductIdentifier);
            dest.writeInt(collectedAccessoryDetailsItem.contractDuration);
            dest.writeString(collectedAccessoryDetailsItem.contractEndDate);

        }
    }

    /**
     * The Creator that Android uses to rebuild instances from a Parcel. It delegates to the Parcel
     * constructor, and newArray only allocates an array of nulls.
     */
    public static final Creator<ExistingPlan> CREATOR = new Creator<ExistingPlan>() {
        @Override
        public ExistingPlan createFromParcel(Parcel in) {
            return new ExistingPlan(in);
        }

        @Override
        public ExistingPlan[] newArray(int size) {
            return new ExistingPlan[size];
        }
    };
}
