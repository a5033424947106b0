/*
 * Models a shop device listing (a single phone, an accessory or a two-device bundle).
 * fromJSONObject builds it from catalogue JSON, toJSONObject writes it back, and the Parcel
 * constructor and writeToParcel carry it between Android components. Parsing first fills two maps
 * of storage configurations that hold the same objects, one keyed by lowercased option key and one
 * by product part code. It then attaches per-configuration colors, stock, retail prices,
 * installment options and rrpinfo limits by looking those keys up, so the configurations must
 * exist before those sections are read. Bundle components live in their own map, and the primary
 * component's colors and stock are folded into this device. Stock, price and sort accessors
 * recompute their answers from these maps on each call, while the buy option is fixed once at
 * parse time.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends StcParcelable, which supplies the readParcelableMap and writeParcelableMap helpers used
 * by the Parcel constructor and writeToParcel. The final collections are filled in place by the
 * parser and the copy constructor rather than replaced; only features is swapped for a new list by
 * the Parcel constructor.
 */
public class Device extends StcParcelable {
    /**
     * Bundle components keyed by device key in upper case. Entries from bundle_devices and from
     * the suffixed Color options both land here, so the same key from either source updates one
     * BundleDevice. isBundle() counts the listing as a bundle only when exactly two entries exist.
     */
    private final HashMap<String, BundleDevice> mapBundleDevices = new HashMap<>();
    private final ArrayList<String> categoryIds = new ArrayList<>();
    /**
     * Offered colors keyed by DeviceColor.getKey(); for bundles it also receives the primary
     * component's colors. getStock and isAvailableStock iterate these keys against each
     * configuration's per-color stock.
     */
    private final HashMap<String, DeviceColor> mapAvailableColors = new HashMap<>();
    private final ArrayList<String> images = new ArrayList<>();
    /**
     * Storage configurations keyed by lowercased option key. In the single-default case the one
     * entry sits under a null key, which HashMap permits and which the get(null) lookups below
     * rely on.
     */
    private final HashMap<String, DeviceConfiguration> mapDeviceConfigurationsByKey = new HashMap<>();
    /**
     * Same DeviceConfiguration objects as the key map, indexed by product part code. Prices,
     * installment options and rrpinfo limits from the JSON are matched only through this map, so a
     * configuration absent here receives none of them.
     */
    private final HashMap<String, DeviceConfiguration> mapDeviceConfigurationsByProductPartCode = new HashMap<>();
    /**
     * Numeric tag ids from the tags array, queried by hasTag.
     */
    private final ArrayList<Long> tagIds = new ArrayList<>();
    private String productId;
    private boolean supportsAutoActivationEsim = false;
    private String manufacturer;
    private String manufacturerId;
    private String name;
    private String mainImage = null;
    /**
     * Device-level stock taken from a non-object stock_map entry such as a top-level __total.
     * getStock returns it only when there are no keyed configurations but some by part code.
     */
    private int stock = 0;
    private long sortOrder = 0L;
    private String tag;
    /**
     * Default tag background, also passed as the fallback to readColorString when background_color
     * is absent.
     */
    private String tagColor = "#ff375e";
    private String detail;
    private String shareUrl;
    private String simslot;
    private boolean isBundle = false;
    private String bundlePrimaryDevice = null;
    private boolean isAccessory = false;
    /**
     * fromJSONObject always overwrites this at its end from is_retail, so the default holds only
     * for instances built by the no-arg constructor and never parsed.
     */
    private BuyOption buyOption = BuyOption.FULL_AND_INSTALLMENTS;
    private ArrayList<DeviceFeature> features = new ArrayList<>();
    /**
     * Lazily built sorted copy of features, null until getFeatures first runs. It is not written
     * to the Parcel, so a rebuilt instance sorts again on first use.
     */
    private ArrayList<DeviceFeature> sortedFeatures = null;
    private String defaultProductPartCode = null;
    private UserElligibility userElligibility = new UserElligibility(false);
    /**
     * Period of the first installment option parsed from costinfo; -1 means no option parsed.
     */
    private int firstContractDuration = -1;
    private String metaDataListId = null;
    private String metaDataCategoryId = null;
    private String metaDataCategoryName = null;
    /**
     * Caller-set position that travels through the Parcel and the copy constructor but is not part
     * of the JSON.
     */
    private int position = 0;
    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added or moved on one
     * side must be moved on the other, or every later read shifts and yields wrong values or
     * throws. Tag ids arrive as a count followed by that many longs.
     */
    public Device(Parcel in) {
        productId = in.readString();
        supportsAutoActivationEsim = in.readInt() == 1;
        manufacturer = in.readString();
        manufacturerId = in.readString();
        name = in.readString();
        mainImage = in.readString();
        stock = in.readInt();
        sortOrder = in.readLong();
        tag = in.readString();
        tagColor = in.readString();
        detail = in.readString();
        shareUrl = in.readString();
        simslot = in.readString();
        isBundle = in.readInt() == 1;
        bundlePrimaryDevice = in.readString();
        isAccessory = in.readInt() == 1;
        // The enum is rebuilt from its ordinal, so BuyOption's constant order must match the one
        // that wrote the parcel; an out-of-range value throws ArrayIndexOutOfBoundsException.
        buyOption = BuyOption.values()[in.readInt()];
        in.readStringList(categoryIds);
        int tagIdCnt = in.readInt();
        for (int i = 0; i < tagIdCnt; i++) {
            tagIds.add(in.readLong());
        }
        in.readStringList(images);
        readParcelableMap(in, mapAvailableColors, DeviceColor.class);
        readParcelableMap(in, mapDeviceConfigurationsByKey, DeviceConfiguration.class);
        readParcelableMap(in, mapDeviceConfigurationsByProductPartCode, DeviceConfiguration.class);
        readParcelableMap(in, mapBundleDevices, BundleDevice.class);
        // Replaces the initial empty features list with the list read from the parcel.
        features = in.readArrayList(DeviceFeature.class.getClassLoader());
        defaultProductPartCode = in.readString();
        userElligibility = in.readParcelable(UserElligibility.class.getClassLoader());
        firstContractDuration = in.readInt();
        metaDataListId = in.readString();
        metaDataCategoryId = in.readString();
        metaDataCategoryName = in.readString();
        position = in.readInt();
    }

    public Device() {
        super();
    }

    /**
     * Copies into fresh collections, but the elements stay the same objects. putAll and addAll
     * share the DeviceConfiguration, DeviceColor, BundleDevice and feature instances, and
     * userElligibility is assigned by reference, so changing one of them shows in both copies.
     */
    public Device(Device device) {
        productId = device.productId;
        supportsAutoActivationEsim = device.supportsAutoActivationEsim;
        manufacturer = device.manufacturer;
        manufacturerId = device.manufacturerId;
        name = device.name;
        mainImage = device.mainImage;
        stock = device.stock;
        sortOrder = device.sortOrder;
        tag = device.tag;
        tagColor = device.tagColor;
        detail = device.detail;
        shareUrl = device.shareUrl;
        simslot = device.simslot;
        buyOption = device.buyOption;
        categoryIds.addAll(device.categoryIds);
        tagIds.addAll(device.tagIds);
        mapAvailableColors.putAll(device.mapAvailableColors);
        images.addAll(device.images);
        mapDeviceConfigurationsByKey.putAll(device.mapDeviceConfigurationsByKey);
        mapDeviceConfigurationsByProductPartCode.putAll(device.mapDeviceConfigurationsByProductPartCode);
        features.addAll(device.features);
        defaultProductPartCode = device.defaultProductPartCode;
        isBundle = device.isBundle;
        bundlePrimaryDevice = device.bundlePrimaryDevice;
        isAccessory = device.isAccessory;
        mapBundleDevices.putAll(device.mapBundleDevices);
        // The sorted cache is copied only when the source has already built it; otherwise
        // getFeatures builds it lazily here too.
        if (device.sortedFeatures != null) {
            sortedFeatures = new ArrayList<>(device.sortedFeatures);
        }
        userElligibility = device.userElligibility;
        firstContractDuration = device.firstContractDuration;
        metaDataListId = device.metaDataListId;
        metaDataCategoryId = device.metaDataCategoryId;
        metaDataCategoryName = device.metaDataCategoryName;
        position = device.position;
    }

    /**
     * Works through the sections in a fixed order: basic fields, images, features, categories,
     * tags, bundle devices, options, default configuration, colors per storage, stock, retail
     * prices, installments, rrpinfo, and finally the buy option. Later sections look up
     * configurations created by the options section, so that order must stay. Any JSONException
     * from a getString or getJSONObject call outside a try block propagates to the caller.
     */
    public static Device fromJSONObject(JSONObject item) throws Exception {
        Device res = new Device();
        res.productId = StcObject.readString(item, "product_id", true);
        res.supportsAutoActivationEsim = StcObject.readBoolean(item, "carrier_activation", false, false);
        res.sortOrder = StcObject.readLong(item, "sort_order", false);
        res.manufacturerId = StcObject.readString(item, "manufacturer_id", false);
        res.manufacturer = StcObject.readString(item, "manufacturer", true);
        res.mainImage = StcObject.readString(item, "mainimage", false);
        // The relative image path becomes an absolute address by prepending the shop image prefix;
        // toJSONObject strips the same prefix again.
        if (res.mainImage != null) {
            res.mainImage = "https://shop.example/" + res.mainImage;
        }
        res.name = StcObject.readString(item, "name", true);
        // A tag object marks an offer (hasOffer only checks tag). Its text is mandatory through
        // getString, while the color falls back to the default.
        JSONObject tag = item.optJSONObject("tag");
        if (tag != null) {
            res.tag = tag.getString("text");
            res.tagColor = StcObject.readColorString(tag, "background_color", "#ff375e", false);
            res.detail = StcObject.readString(tag, "detail", null, false);
        }
        res.shareUrl = StcObject.readString(item, "shareurl", null, false);
        res.simslot = StcObject.readString(item, "simslot", null, false);
        res.isBundle = StcObject.readBoolean(item, "is_bundle", false);
        res.isAccessory = StcObject.readBoolean(item, "is_accessory", false);
        // The primary key is read only for bundles; otherwise it stays null and is passed as such
        // to the BundleDevice setters below.
        if (res.isBundle) {
            res.bundlePrimaryDevice = StcObject.readString(item, "bundle_primary_device", false);
        }


        res.metaDataListId = StcObject.readString(item, "list_id", false);
        res.metaDataCategoryId = StcObject.readString(item, "category_meta", false);
        res.metaDataCategoryName = StcObject.readString(item, "category_name", false);

        JSONArray jsonArrayImages = item.optJSONArray("images");
        if (jsonArrayImages != null) {
            for (int i = 0; i < jsonArrayImages.length(); i++) {
                res.images.add("https://shop.example/" + jsonArrayImages.getString(i));
            }
        }

        // With no images array, the main image becomes the only entry. That entry is null when
        // mainimage was absent, and toJSONObject skips null images.
        if (res.images.isEmpty()) {
            res.images.add(0, res.mainImage);
        }

        JSONArray jsonArrayFeatures = item.optJSONArray("features");
        if (jsonArrayFeatures != null) {
            for (int i = 0; i < jsonArrayFeatures.length(); i++) {
                // A feature that fails to parse is dropped in every environment, unlike the option
                // sections below, which rethrow when Environment.STAGING is set.
                try {
                    res.features.add(DeviceFeature.fromJSONObject(jsonArrayFeatures.getJSONObject(i)));
                } catch (Exception ignored) {
                }
            }
        }

        JSONArray jsonArrayCategories = item.optJSONArray("categories");
        if (jsonArrayCategories != null) {
            for (int i = 0; i < jsonArrayCategories.length(); i++) {
                res.categoryIds.add(jsonArrayCategories.getString(i));
            }
        }

        JSONArray jsonArrayTags = item.optJSONArray("tags");
        if (jsonArrayTags != null) {
            for (int i = 0; i < jsonArrayTags.length(); i++) {
                // Entries that do not read as a long are skipped.
                try {
                    res.tagIds.add(jsonArrayTags.getLong(i));
                } catch (Exception ignored) {
                }
            }
        }

        // Each bundle_devices entry creates or updates the BundleDevice under its uppercased key.
        // The Color-suffixed options below reach the same entry through related_device, so the two
        // sources merge into one object; keys "phoneA" and "PHONEA" would share one entry.
        JSONObject bundleDevicesJsonObject = item.optJSONObject("bundle_devices");
        if (bundleDevicesJsonObject != null) {
            Iterator<?> keys = bundleDevicesJsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (!res.mapBundleDevices.containsKey(key.toUpperCase())) {
                    res.mapBundleDevices.put(key.toUpperCase(), new BundleDevice());
                }
                res.mapBundleDevices.get(key.toUpperCase()).setPrimary(res.bundlePrimaryDevice, key);
                res.mapBundleDevices.get(key.toUpperCase()).setName(bundleDevicesJsonObject.getJSONObject(key).getString("name"));
                res.mapBundleDevices.get(key.toUpperCase()).setBrand(bundleDevicesJsonObject.getJSONObject(key).getString("brand"));
                // getString throws when mainimage is absent, ending the whole parse; an empty
                // string leaves the component without an image.
                String mainImage = bundleDevicesJsonObject.getJSONObject(key).getString("mainimage");
                if (mainImage != null && !mainImage.isEmpty()) {
                    res.mapBundleDevices.get(key.toUpperCase()).setMainImage("https://shop.example/" + mainImage);
                }
            }
        }


        JSONObject options = item.optJSONObject("options");
        if (options != null) {
            // The plain Color array lists the device's own colors.
            JSONArray colorsJsonArray = options.optJSONArray("Color");
            if (colorsJsonArray != null) {
                for (int i = 0; i < colorsJsonArray.length(); i++) {
                    try {
                        DeviceColor deviceColor = DeviceColor.fromJSONObject(colorsJsonArray.getJSONObject(i));
                        res.mapAvailableColors.put(deviceColor.getKey(), deviceColor);
                    } catch (Exception e) {
                        // In staging builds a malformed color aborts parsing; in other builds it
                        // is skipped and the remaining colors are still read.
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            Iterator<?> optionsKeys = options.keys();
            while (optionsKeys.hasNext()) {
                String optionKey = (String) optionsKeys.next();

                // Only suffixed keys such as "Color..." hold the colors of the bundled devices
                if (optionKey.length() == 5 || !optionKey.startsWith("Color")) {
                    // A key of length 5 starting with Color can only be Color itself, which was
                    // handled above.
                    continue;
                }

                JSONArray deviceBundleColorsJsonArray = options.getJSONArray(optionKey);
                for (int i = 0; i < deviceBundleColorsJsonArray.length(); i++) {
                    try {
                        DeviceColor deviceColor = DeviceColor.fromJSONObject(deviceBundleColorsJsonArray.getJSONObject(i));
                        // Each bundle color carries its product part code and related device
                        // inside option_info. The related device is uppercased to match the
                        // bundle_devices keys.
                        String colorProductPartCode = deviceBundleColorsJsonArray.getJSONObject(i).getJSONObject("option_info").getString("PRODUCT_PART_CODE");
                        String relatedDevice = deviceBundleColorsJsonArray.getJSONObject(i).getJSONObject("option_info").getString("related_device").toUpperCase();
                        if (!res.mapBundleDevices.containsKey(relatedDevice)) {
                            res.mapBundleDevices.put(relatedDevice, new BundleDevice());
                        }
                        BundleDevice bundleDevice = res.mapBundleDevices.get(relatedDevice);
                        bundleDevice.setProductPartCode(colorProductPartCode);
                        bundleDevice.setRelatedDevice(relatedDevice);
                        bundleDevice.setPrimary(res.bundlePrimaryDevice);
                        bundleDevice.setKey(optionKey);
                        bundleDevice.addColor(deviceColor);
                        // Only the primary component's colors are copied into mapAvailableColors,
                        // so the device-level stock totals count them, while a secondary
                        // component's colors stay inside its BundleDevice.
                        if (bundleDevice.isPrimary()) {
                            res.mapAvailableColors.put(deviceColor.getKey(), deviceColor);
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }

            JSONArray storagesJsonArray = options.optJSONArray("Storage");
            if (storagesJsonArray != null) {
                for (int i = 0; i < storagesJsonArray.length(); i++) {
                    try {
                        DeviceConfiguration deviceConfiguration = DeviceConfiguration.fromJSONObject(storagesJsonArray.getJSONObject(i));
                        // Stored under the lowercased key so that color_per_storage, stock_map and
                        // hasConfiguration, which all lowercase before lookup, find it whatever
                        // case the JSON uses.
                        res.mapDeviceConfigurationsByKey.put(deviceConfiguration.getKey().toLowerCase(), deviceConfiguration);
                        res.mapDeviceConfigurationsByProductPartCode.put(deviceConfiguration.getProductPartCode(), deviceConfiguration);
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }
        }

        // Without storage options a single default configuration (stored under a null key) is used
        boolean firstVersion = false;
        res.defaultProductPartCode = StcObject.readString(item, "default_product_part_code", null, false);
        // If a default code is given but Storage produced configurations, the code is only used by
        // getDefaultStorage to pick one of them.
        if (res.defaultProductPartCode != null && res.mapDeviceConfigurationsByProductPartCode.isEmpty()) {
            DeviceConfiguration deviceConfiguration = DeviceConfiguration.getDefaultInstance(res.defaultProductPartCode);
            res.mapDeviceConfigurationsByProductPartCode.put(res.defaultProductPartCode, deviceConfiguration);
            res.mapDeviceConfigurationsByKey.put(deviceConfiguration.getKey(), deviceConfiguration);
            firstVersion = true;
        }

        if (firstVersion) {
            // There is no color_per_storage lookup in this case: every available color is attached
            // to the single default configuration.
            ArrayList<String> colorKeys = new ArrayList<>(res.mapAvailableColors.keySet());
            for (String colorKey : colorKeys) {
                Objects.requireNonNull(res.mapDeviceConfigurationsByKey.get(null)).addColor(new DeviceConfigurationColor(colorKey));
            }
        } else {
            JSONObject colorPerStorageJsonObject = item.optJSONObject("color_per_storage");
            if (colorPerStorageJsonObject != null) {
                // For bundles the color lists sit one level deeper, under the primary device key;
                // when that sub-object is absent, no colors are attached.
                if (res.isBundle) {
                    colorPerStorageJsonObject = colorPerStorageJsonObject.optJSONObject(res.bundlePrimaryDevice);
                }

                if (colorPerStorageJsonObject != null) {
                    Iterator<?> keys = colorPerStorageJsonObject.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONArray colorsJsonArray = colorPerStorageJsonObject.getJSONArray(key);
                        for (int i = 0; i < colorsJsonArray.length(); i++) {
                            DeviceConfigurationColor deviceConfigurationColor = new DeviceConfigurationColor(colorsJsonArray.getString(i));
                            // Colors listed for a storage key that matches no parsed configuration
                            // are dropped.
                            if (res.mapDeviceConfigurationsByKey.containsKey(key.toLowerCase()) && res.mapDeviceConfigurationsByKey.get(key.toLowerCase()) != null) {
                                Objects.requireNonNull(res.mapDeviceConfigurationsByKey.get(key.toLowerCase())).addColor(deviceConfigurationColor);
                            }
                        }
                    }
                }
            }
        }

        JSONObject stockMap = item.optJSONObject("stock_map");
        if (stockMap != null) {
            // A bundle's stock_map holds one sub-map per component, keyed like bundle_devices.
            // Keys matching no BundleDevice are ignored; the primary's map feeds the
            // configurations and the others feed their BundleDevice.
            if (res.isBundle) {
                Iterator<?> keys = stockMap.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if (res.mapBundleDevices.containsKey(key.toUpperCase())) {
                        JSONObject deviceStockMap = stockMap.optJSONObject(key);
                        if (res.mapBundleDevices.get(key.toUpperCase()).isPrimary()) {
                            parseStockMap(res, firstVersion, deviceStockMap);
                        } else {
                            parseStockMapBundledDevice(res, key, deviceStockMap);
                        }
                    }
                }
            } else {
                // A non-bundle's stock_map is parsed as a whole.
                parseStockMap(res, firstVersion, stockMap);
            }
        }


        // Retail prices keyed by product part code. When discounted_price is present it becomes
        // the retail price and price is kept as the original; for example price "300" with
        // discounted_price "250" gives retail 250 and original 300. getString throws when price or
        // pricewithvat is absent, ending the parse.
        JSONObject retailPrice = item.optJSONObject("retail_costinfo");
        if (retailPrice != null) {
            Iterator<?> keys = retailPrice.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject details = retailPrice.getJSONObject(key);
                if (res.mapDeviceConfigurationsByProductPartCode.containsKey(key) && res.mapDeviceConfigurationsByProductPartCode.get(key) != null) {
                    String discountedPrice = StcObject.readString(details, "discounted_price", null, false);
                    if (discountedPrice != null) {
                        Objects.requireNonNull(res.mapDeviceConfigurationsByProductPartCode.get(key)).setRetailPrice(discountedPrice);
                        Objects.requireNonNull(res.mapDeviceConfigurationsByProductPartCode.get(key)).setOriginalRetailPrice(details.getString("price"));
                    } else {
                        Objects.requireNonNull(res.mapDeviceConfigurationsByProductPartCode.get(key)).setRetailPrice(details.getString("price"));
                    }
                    Objects.requireNonNull(res.mapDeviceConfigurationsByProductPartCode.get(key)).setRetailPriceWithVat(details.getString("pricewithvat"));
                    Objects.requireNonNull(res.mapDeviceConfigurationsByProductPartCode.get(key)).setRetailPriceStr(details.getString("price"));
                }
            }
        }

        // Installment option arrays keyed by product part code. firstContractDuration takes the
        // period of the first option that parses, even when its part code matches no
        // configuration.
        JSONObject costInfo = item.optJSONObject("costinfo");
        if (costInfo != null) {
            Iterator<?> keys = costInfo.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONArray details = costInfo.getJSONArray(key);
                for (int j = 0; j < details.length(); j++) {
                    try {
                        InstallmentOption installmentOption = InstallmentOption.fromJSONObject(details.getJSONObject(j));
                        if (res.firstContractDuration == -1) {
                            res.firstContractDuration = installmentOption.getPeriodInMonths();
                        }
                        // Options for unknown part codes are parsed but not attached.
                        if (res.mapDeviceConfigurationsByProductPartCode.containsKey(key) && res.mapDeviceConfigurationsByProductPartCode.get(key) != null) {
                            Objects.requireNonNull(res.mapDeviceConfigurationsByProductPartCode.get(key)).addInstallmentOption(installmentOption);
                        }
                    } catch (Exception e) {
                        if (Environment.STAGING) {
                            throw e;
                        }
                    }
                }
            }
        }

        // Values are integer strings keyed by part code. A value that does not parse stores -1 on
        // the matching configuration, so "12" gives 12 and "n/a" gives -1.
        JSONObject rrpInfo = item.optJSONObject("rrpinfo");
        if (rrpInfo != null) {
            Iterator<?> keys = rrpInfo.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    int rrpLimit = Integer.parseInt(rrpInfo.getString(key));
                    if (res.mapDeviceConfigurationsByProductPartCode.containsKey(key) && res.mapDeviceConfigurationsByProductPartCode.get(key) != null) {
                        Objects.requireNonNull(res.mapDeviceConfigurationsByProductPartCode.get(key)).setRrpInfo(rrpLimit);
                    }
                } catch (Exception e) {
                    if (res.mapDeviceConfigurationsByProductPartCode.containsKey(key) && res.mapDeviceConfigurationsByProductPartCode.get(key) != null) {
                        Objects.requireNonNull(res.mapDeviceConfigurationsByProductPartCode.get(key)).setRrpInfo(-1);
                    }
                }
            }
        }

        // Must run after costinfo, because areInstallmentOptionsAvailable reads the options
        // attached there. is_retail 1 with at least one installment option gives
        // FULL_AND_INSTALLMENTS, is_retail 1 without any gives FULL_ONLY, and any other value or
        // absence gives INSTALLMENTS_ONLY.
        if (StcObject.readInteger(item, "is_retail", 0, false).intValue() == 1) {
            if (res.areInstallmentOptionsAvailable()) {
                res.buyOption = BuyOption.FULL_AND_INSTALLMENTS;
            } else {
                res.buyOption = BuyOption.FULL_ONLY;
            }
        } else {
            res.buyOption = BuyOption.INSTALLMENTS_ONLY;
        }

        return res;
    }

    /**
     * Feeds stock to a non-primary bundle component. The outer keys are not used; each inner entry
     * goes to BundleDevice.addStock, and only when addStock returns false and the entry is __total
     * is the value stored as the component's total stock.
     */
    private static void parseStockMapBundledDevice(Device res, String key, JSONObject deviceStockMap) throws Exception {
        if (res.mapBundleDevices.containsKey(key.toUpperCase())) {
            Iterator<?> keys = deviceStockMap.keys();
            while (keys.hasNext()) {
                JSONObject colorStockMap = deviceStockMap.getJSONObject((String) keys.next());
                Iterator<?> subKeys = colorStockMap.keys();
                while (subKeys.hasNext()) {
                    String subKey = (String) subKeys.next();
                    if (!res.mapBundleDevices.get(key.toUpperCase()).addStock(subKey, colorStockMap.getInt(subKey))) {
                        if (subKey.equalsIgnoreCase("__total")) {
                            res.mapBundleDevices.get(key.toUpperCase()).setTotalStock(colorStockMap.getInt(subKey));
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the stock_map entries. An object value is a per-configuration map: its __total entry
     * (any case) sets that configuration's stock and its other entries set per-color stock. A
     * plain value sets the device-level stock field. With firstVersion set, every object entry
     * goes to the single default configuration whatever its key; otherwise the key is lowercased
     * and entries for unknown configurations are ignored.
     */
    private static void parseStockMap(Device res, boolean firstVersion, JSONObject stockMap) throws Exception {
        Iterator<?> keys = stockMap.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // For example {"__total":5,"128GB":{"__total":3,"black":2}} sets stock to 5,
            // configuration 128gb to 3, and its black color to 2.
            if (stockMap.optJSONObject(key) != null) {
                JSONObject colorStockMap = stockMap.getJSONObject(key);
                Iterator<?> subKeys = colorStockMap.keys();
                while (subKeys.hasNext()) {
                    String subKey = (String) subKeys.next();
                    if (firstVersion) {
                        if (subKey.equalsIgnoreCase("__total")) {
                            Objects.requireNonNull(res.mapDeviceConfigurationsByKey.get(null)).setStock(colorStockMap.getInt(subKey));
                        } else {
                            Objects.requireNonNull(res.mapDeviceConfigurationsByKey.get(null)).setColorStock(subKey, colorStockMap.getInt(subKey));
                        }
                    } else {
                        if (res.mapDeviceConfigurationsByKey.containsKey(key.toLowerCase()) && res.mapDeviceConfigurationsByKey.get(key.toLowerCase()) != null) {
                            if (subKey.equalsIgnoreCase("__total")) {
                                Objects.requireNonNull(res.mapDeviceConfigurationsByKey.get(key.toLowerCase())).setStock(colorStockMap.getInt(subKey));
                            } else {
                                Objects.requireNonNull(res.mapDeviceConfigurationsByKey.get(key.toLowerCase())).setColorStock(subKey, colorStockMap.getInt(subKey));
                            }
                        }
                    }
                }
            } else {
                // Each plain entry overwrites the field, so with several such entries the last one
                // iterated wins; a non-integer value throws.
                res.stock = stockMap.getInt(key);
            }
        }
    }

    /**
     * Writes the keys fromJSONObject reads, so the result can be parsed back. userElligibility,
     * position and firstContractDuration are not written; the last is recomputed from costinfo on
     * re-parse.
     */
    public JSONObject toJSONObject() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("product_id", productId);
        jsonObject.put("carrier_activation", supportsAutoActivationEsim);
        jsonObject.put("sort_order", sortOrder);
        jsonObject.put("manufacturer_id", manufacturerId);
        jsonObject.put("manufacturer", manufacturer);
        // Strips the prefix added on parsing so that parsing the output again does not add it
        // twice.
        jsonObject.put("mainimage", mainImage == null ? null : mainImage.replace("https://shop.example/", ""));
        jsonObject.put("name", name);
        jsonObject.put("is_bundle", isBundle);
        jsonObject.put("bundle_primary_device", bundlePrimaryDevice);
        jsonObject.put("is_accessory", isAccessory);

        if (tag != null) {
            JSONObject tagJsonObject = new JSONObject();
            tagJsonObject.put("text", tag);
            if (tagColor != null) {
                tagJsonObject.put("background_color", tagColor);
            }
            if (detail != null) {
                tagJsonObject.put("detail", detail);
            }
            jsonObject.put("tag", tagJsonObject);
        }
        if (shareUrl != null) {
            jsonObject.put("shareurl", shareUrl);
        }
        if (simslot != null) {
            jsonObject.put("simslot", simslot);
        }

        JSONArray jsonArrayImages = new JSONArray();
        for (String image : images) {
            if (image != null) {
                jsonArrayImages.put(image.replace("https://shop.example/", ""));
            }
        }
        jsonObject.put("images", jsonArrayImages);

        JSONArray jsonArrayFeatures = new JSONArray();
        for (DeviceFeature deviceFeature : features) {
            if (deviceFeature != null) {
                try {
                    jsonArrayFeatures.put(deviceFeature.toJSONObject());
                } catch (Exception ignored) {
                }
            }
        }
        jsonObject.put("features", jsonArrayFeatures);

        JSONArray jsonArrayCategories = new JSONArray();
        for (String category : categoryIds) {
            jsonArrayCategories.put(category);
        }
        jsonObject.put("categories", jsonArrayCategories);

        JSONArray jsonArrayTags = new JSONArray();
        for (Long tag : tagIds) {
            jsonArrayTags.put(tag);
        }
        jsonObject.put("tags", jsonArrayTags);

        JSONObject options = new JSONObject();
        JSONArray colors = new JSONArray();
        for (DeviceColor color : getDeviceAvailableColors()) {
            try {
                colors.put(color.toJSONObject());
            } catch (Exception e) {
                if (Environment.STAGING) {
                    throw e;
                }
            }
        }
        options.put("Color", colors);

        JSONArray storages = new JSONArray();
        for (DeviceConfiguration deviceConfiguration : getDeviceConfigurations()) {
            // The null-key default configuration is left out of Storage, so a re-parse with
            // default_product_part_code and no storages recreates it through the default path.
            if (deviceConfiguration.getKey() != null) {
                try {
                    storages.put(deviceConfiguration.toJSONObject());
                } catch (Exception e) {
                    if (Environment.STAGING) {
                        throw e;
                    }
                }
            }
        }
        options.put("Storage", storages);

        jsonObject.put("options", options);

        if (defaultProductPartCode != null) {
            jsonObject.put("default_product_part_code", defaultProductPartCode);
        }

        JSONObject colorPerStorage = new JSONObject();
        for (DeviceConfiguration deviceConfiguration : getDeviceConfigurations()) {
            ArrayList<DeviceConfigurationColor> colorsList = deviceConfiguration.getColors();
            if (colorsList != null && !colorsList.isEmpty()) {
                JSONArray jsonArrayColorKeys = new JSONArray();
                for (DeviceConfigurationColor colorConfiguration : colorsList) {
                    jsonArrayColorKeys.put(colorConfiguration.getColorKey());
                }
                // A null configuration key is written as an empty string, since it cannot be used
                // as a JSON name.
                colorPerStorage.put(deviceConfiguration.getKey() == null ? "" : deviceConfiguration.getKey(), jsonArrayColorKeys);
            }
        }
        jsonObject.put("color_per_storage", colorPerStorage);

        JSONObject stockMap = new JSONObject();
        // The top-level __total carries the device-level stock field; parseStockMap reads it back
        // into stock because its value is not an object.
        stockMap.put("__total", stock);
        for (DeviceConfiguration deviceConfiguration : getDeviceConfigurations()) {
            ArrayList<DeviceConfigurationColor> colorsList = deviceConfiguration.getColors();
            if (colorsList != null && !colorsList.isEmpty()) {
                JSONObject colorStockMap = new JSONObject();
                colorStockMap.put("__total", deviceConfiguration.getStock());
                for (DeviceConfigurationColor colorConfiguration : colorsList) {
                    colorStockMap.put(colorConfiguration.getColorKey(), colorConfiguration.getStock());
                }
                stockMap.put(deviceConfiguration.getKey() == null ? "" : deviceConfiguration.getKey(), colorStockMap);
            }
        }
        jsonObject.put("stock_map", stockMap);

        JSONObject retailPriceJsonObject = new JSONObject();
        ArrayList<DeviceConfiguration> copyConfigurations = new ArrayList<>(mapDeviceConfigurationsByProductPartCode.values());
        for (DeviceConfiguration configuration : copyConfigurations) {
            // Only configurations with a retail price are written. price holds getRetailPrice,
            // which after a discounted parse is the discounted amount; neither discounted_price
            // nor the original price is written.
            if (configuration.getRetailPrice() != null) {
                JSONObject deviceConfigurationPriceJsonObject = new JSONObject();
                deviceConfigurationPriceJsonObject.put("price", configuration.getRetailPrice().toPlainString());
                deviceConfigurationPriceJsonObject.put("pricewithvat", configuration.getRetailPriceVat().toPlainString());
                retailPriceJsonObject.put(configuration.getProductPartCode(), deviceConfigurationPriceJsonObject);
            }
        }
        jsonObject.put("retail_costinfo", retailPriceJsonObject);

        JSONObject costInfoJsonObject = new JSONObject();
        for (DeviceConfiguration configuration : mapDeviceConfigurationsByProductPartCode.values()) {
            ArrayList<InstallmentOption> installmentOptions = configuration.getInstallmentOptions();
            if (installmentOptions != null && !installmentOptions.isEmpty()) {
                JSONArray jsonArrayInstallmentOptions = new JSONArray();
                for (InstallmentOption installmentOption : installmentOptions) {
                    jsonArrayInstallmentOptions.put(installmentOption.toJSONObject());
                }
                costInfoJsonObject.put(configuration.getProductPartCode(), jsonArrayInstallmentOptions);
            }
        }
        jsonObject.put("costinfo", costInfoJsonObject);
        // is_retail is 1 for FULL_ONLY and FULL_AND_INSTALLMENTS; on re-parse, which of the two
        // applies is derived again from the installment options.
        jsonObject.put("is_retail", !buyOption.equals(BuyOption.INSTALLMENTS_ONLY) ? 1 : 0);
        jsonObject.put("list_id", metaDataListId);
        jsonObject.put("category_meta", metaDataCategoryId);
        jsonObject.put("category_name", metaDataCategoryName);
        return jsonObject;
    }

    public String getName() {
        // Trims surrounding whitespace; null stays null.
        return name == null ? null : name.trim();
    }

    /**
     * Joins component names in index order with " + ", so components named A and B give "A + B";
     * with no components the result is an empty string.
     */
    public String getBundleName() {
        ArrayList<BundleDevice> deviceBundleDevices = getDeviceBundleDevices();
        StringBuilder nameBuilder = new StringBuilder();
        for (BundleDevice bundleDevice : deviceBundleDevices) {
            nameBuilder.append((nameBuilder.length() > 0 ? " + " : "")).append(bundleDevice.getName());
        }
        return nameBuilder.toString();
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public String getTag() {
        return tag;
    }

    public String getTagColor() {
        return tagColor;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDetail() {
        return detail;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * The three simslot checks compare case-insensitively and are all false when simslot is null
     * or holds another value.
     */
    public boolean isSimSlotBoth() {
        return simslot != null && simslot.equalsIgnoreCase("both");
    }

    public boolean isSimSlotPhysicalOnly() {
        return simslot != null && simslot.equalsIgnoreCase("psim");
    }

    public boolean isSimSlotEsimOnly() {
        return simslot != null && simslot.equalsIgnoreCase("esim");
    }

    /**
     * Requires both the parsed flag and exactly two components; getStock and isAvailableStock test
     * the raw flag instead.
     */
    public boolean isBundle() {
        return isBundle && mapBundleDevices.size() == 2;
    }

    /**
     * Returns the first non-primary component in HashMap iteration order, or null when there is
     * none.
     */
    public BundleDevice getBundleSecondaryDevice() {
        for (Map.Entry<String, BundleDevice> entry : mapBundleDevices.entrySet()) {
            if (!entry.getValue().isPrimary()) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the first component reporting isPrimary in HashMap iteration order, or null.
     */
    public BundleDevice getBundlePrimaryDevice() {
        for (Map.Entry<String, BundleDevice> entry : mapBundleDevices.entrySet()) {
            if (entry.getValue().isPrimary()) {
                return entry.getValue();
            }
        }
        return null;
    }

    public String getBundlePrimaryDeviceKey() {
        return bundlePrimaryDevice;
    }

    public boolean isAccessory() {
        return isAccessory;
    }

    /**
     * Any listing with tag text counts as an offer.
     */
    public boolean hasOffer() {
        return tag != null;
    }

    public BuyOption getBuyOption() {
        return buyOption;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public String getMetaDataListId() {
        return metaDataListId;
    }

    public String getMetaDataCategoryId() {
        return metaDataCategoryId;
    }

    public String getMetaDataCategoryName() {
        return metaDataCategoryName;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * For a bundle flagged in the JSON, any secondary component without stock makes the whole
     * device 0. With no keyed configurations, the device-level stock is used only if part-code
     * configurations exist. With no colors, configuration totals are summed; otherwise per-color
     * stock is summed over every configuration and color, so black 3, white 0 in one configuration
     * and black 1, white 2 in another give 6.
     */
    public int getStock() {
        if (isBundle) {
            ArrayList<BundleDevice> deviceBundleDevices = getDeviceBundleDevices();
            for (BundleDevice bundleDevice : deviceBundleDevices) {
                if (!bundleDevice.isPrimary() && !bundleDevice.hasStock()) {
                    return 0;
                }
            }
        }
        if (mapDeviceConfigurationsByKey.isEmpty()) {
            if (!mapDeviceConfigurationsByProductPartCode.isEmpty()) {
                return stock;
            }
            return 0;
        }

        int res = 0;
        if (mapAvailableColors.isEmpty()) {
            for (Map.Entry<String, DeviceConfiguration> entry : mapDeviceConfigurationsByKey.entrySet()) {
                res += entry.getValue().getStock();
            }
            return res;
        }

        for (Map.Entry<String, DeviceConfiguration> deviceConfigurationsByKey : mapDeviceConfigurationsByKey.entrySet()) {
            for (Map.Entry<String, DeviceColor> availableColors : mapAvailableColors.entrySet()) {
                res += deviceConfigurationsByKey.getValue().getColorStock(availableColors.getKey());
            }
        }
        return res;
    }

    /**
     * Follows the same decision path as getStock but only reports whether the result would be
     * positive; the local stock variable shadows the field.
     */
    public boolean isAvailableStock() {
        if (isBundle) {
            ArrayList<BundleDevice> deviceBundleDevices = getDeviceBundleDevices();
            for (BundleDevice bundleDevice : deviceBundleDevices) {
                if (!bundleDevice.isPrimary() && !bundleDevice.hasStock()) {
                    return false;
                }
            }
        }
        if (mapDeviceConfigurationsByKey.isEmpty()) {
            return !mapDeviceConfigurationsByProductPartCode.isEmpty() && stock > 0;
        }

        if (mapAvailableColors.isEmpty()) {
            int st = 0;
            for (Map.Entry<String, DeviceConfiguration> entry : mapDeviceConfigurationsByKey.entrySet()) {
                st = st + entry.getValue().getStock();
            }
            return st > 0;
        }

        int stock = 0;
        for (Map.Entry<String, DeviceConfiguration> deviceConfigurationsByKey : mapDeviceConfigurationsByKey.entrySet()) {
            for (Map.Entry<String, DeviceColor> availableColors : mapAvailableColors.entrySet()) {
                stock += deviceConfigurationsByKey.getValue().getColorStock(availableColors.getKey());
            }
        }
        return stock > 0;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public String getProductId() {
        return productId;
    }

    public boolean supportsAutoActivationEsim() {
        return supportsAutoActivationEsim;
    }

    /**
     * Returns a new list sorted by the first number in each display value, with TB scaled, so "64
     * GB", "1 TB" and "256 GB" order as 64, 256, 1000. Equal numbers keep HashMap iteration order,
     * and the null-key default configuration is included.
     */
    public ArrayList<DeviceConfiguration> getDeviceConfigurations() {
        ArrayList<DeviceConfiguration> res = new ArrayList<>(mapDeviceConfigurationsByKey.values());
        Collections.sort(res, (o1, o2) -> {
            int size1 = getFirstNumberFromString(o1.getDisplayValue());
            int size2 = getFirstNumberFromString(o2.getDisplayValue());
            return Integer.compare(size1, size2);
        });
        return res;
    }

    /**
     * Sorts once by feature sort order and caches the result. Features added after the first call
     * are not reflected, and callers receive the cached list itself.
     */
    public ArrayList<DeviceFeature> getFeatures() {
        if (sortedFeatures == null) {
            sortedFeatures = new ArrayList<>(features);
            Collections.sort(sortedFeatures, (o1, o2) -> Integer.compare(o1.getSortOrder(), o2.getSortOrder()));
        }
        return sortedFeatures;
    }

    /**
     * Lowercases the key to match the stored keys and also requires that configuration's stock to
     * be above zero; a null key throws NullPointerException.
     */
    public boolean hasConfiguration(String key) {
        return mapDeviceConfigurationsByKey.containsKey(key.toLowerCase()) && Objects.requireNonNull(mapDeviceConfigurationsByKey.get(key.toLowerCase())).getStock() > 0;
    }

    /**
     * Returns a new list sorted case-insensitively by display value.
     */
    public ArrayList<DeviceColor> getDeviceAvailableColors() {
        ArrayList<DeviceColor> res = new ArrayList<>(mapAvailableColors.values());
        Collections.sort(res, (o1, o2) -> o1.getDisplayValue().compareToIgnoreCase(o2.getDisplayValue()));
        return res;
    }

    /**
     * Returns a new list of components ordered by getIndex; it is empty for non-bundles.
     */
    public ArrayList<BundleDevice> getDeviceBundleDevices() {
        ArrayList<BundleDevice> res = new ArrayList<>();
        for (Map.Entry<String, BundleDevice> entry : mapBundleDevices.entrySet()) {
            res.add(entry.getValue());
        }
        Collections.sort(res, (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
        return res;
    }


    /**
     * Reflects only the stored buy option, not whether any installment option exists.
     */
    public boolean areInstallmentsAvailable() {
        return buyOption.equals(BuyOption.FULL_AND_INSTALLMENTS) || buyOption.equals(BuyOption.INSTALLMENTS_ONLY);
    }

    /**
     * True when any keyed configuration has at least one installment option; the running minimum
     * only serves to detect that.
     */
    public boolean areInstallmentOptionsAvailable() {
        BigDecimal lowestAmount = null;
        ArrayList<DeviceConfiguration> copyDeviceConfigurations = new ArrayList<>(mapDeviceConfigurationsByKey.values());
        for (DeviceConfiguration deviceConfiguration : copyDeviceConfigurations) {
            ArrayList<InstallmentOption> installmentOptions = deviceConfiguration.getInstallmentOptions();
            for (InstallmentOption option : installmentOptions) {
                if (lowestAmount == null || lowestAmount.doubleValue() > option.getPerMonthAmount().doubleValue()) {
                    lowestAmount = option.getPerMonthAmount();
                }
            }
        }
        return lowestAmount != null;
    }

    /**
     * Takes the smaller of the cheapest full installment total (only when the buy option allows
     * installments) and the cheapest in-stock retail price. For example 10 per month over 24
     * months totals 240, against a retail price of 200, giving 200. When both exist the result
     * passes through double; when neither exists it is zero.
     */
    public BigDecimal getMinPrice() {
        DeviceConfiguration retailPriceConfiguration = getMinRetailPriceConfiguration();
        BigDecimal minInstallmentsTotalPrice = areInstallmentsAvailable() ? getMinInstallmentsTotalPrice() : null;
        if (minInstallmentsTotalPrice != null && retailPriceConfiguration != null) {
            return BigDecimal.valueOf(Math.min(minInstallmentsTotalPrice.doubleValue(), retailPriceConfiguration.getRetailPrice().doubleValue()));
        } else if (minInstallmentsTotalPrice != null) {
            return BigDecimal.valueOf(minInstallmentsTotalPrice.doubleValue());
        } else if (retailPriceConfiguration != null) {
            return retailPriceConfiguration.getRetailPrice();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Cheapest retail price among configurations with stock above zero and a price, compared as
     * doubles; null when none qualifies.
     */
    public BigDecimal getMinRetailPrice() {
        BigDecimal lowestAmount = null;
        ArrayList<DeviceConfiguration> copyDeviceConfigurations = new ArrayList<>(mapDeviceConfigurationsByKey.values());
        for (DeviceConfiguration deviceConfiguration : copyDeviceConfigurations) {
            if (deviceConfiguration.getStock() > 0 && deviceConfiguration.getRetailPrice() != null) {
                if (lowestAmount == null || lowestAmount.doubleValue() > deviceConfiguration.getRetailPrice().doubleValue()) {
                    lowestAmount = deviceConfiguration.getRetailPrice();
                }
            }
        }
        return lowestAmount;
    }

    /**
     * Uses the same selection as getMinRetailPrice but returns the configuration holding that
     * price, or null.
     */
    public DeviceConfiguration getMinRetailPriceConfiguration() {
        DeviceConfiguration price = null;
        BigDecimal lowestAmount = null;
        ArrayList<DeviceConfiguration> copyDeviceConfigurations = new ArrayList<>(mapDeviceConfigurationsByKey.values());
        for (DeviceConfiguration deviceConfiguration : copyDeviceConfigurations) {
            if (deviceConfiguration.getStock() > 0) {
                if (deviceConfiguration.getRetailPrice() != null && (lowestAmount == null || lowestAmount.doubleValue() > deviceConfiguration.getRetailPrice().doubleValue())) {
                    lowestAmount = deviceConfiguration.getRetailPrice();
                    if (lowestAmount != null) {
                        price = deviceConfiguration;
                    }
                }
            }
        }
        return price;
    }

    /**
     * Lowest per-month installment amount across all keyed configurations, regardless of stock;
     * null when there are no options.
     */
    public BigDecimal getMinInstallmentsPrice() {
        BigDecimal lowestAmount = null;
        ArrayList<DeviceConfiguration> copyDeviceConfigurations = new ArrayList<>(mapDeviceConfigurationsByKey.values());
        for (DeviceConfiguration deviceConfiguration : copyDeviceConfigurations) {
            ArrayList<InstallmentOption> installmentOptions = deviceConfiguration.getInstallmentOptions();
            for (InstallmentOption option : installmentOptions) {
                if (lowestAmount == null || lowestAmount.doubleValue() > option.getPerMonthAmount().doubleValue()) {
                    lowestAmount = option.getPerMonthAmount();
                }
            }
        }
        return lowestAmount;
    }

    /**
     * Totals each option as per-month amount times months, so 12.5 over 24 months gives 300.
     * Totals are compared as doubles, but the exact BigDecimal product is returned. Stock is
     * ignored.
     */
    public BigDecimal getMinInstallmentsTotalPrice() {
        BigDecimal lowestAmount = null;
        ArrayList<DeviceConfiguration> copyDeviceConfigurations = new ArrayList<>(mapDeviceConfigurationsByKey.values());
        for (DeviceConfiguration deviceConfiguration : copyDeviceConfigurations) {
            ArrayList<InstallmentOption> installmentOptions = deviceConfiguration.getInstallmentOptions();
            for (InstallmentOption option : installmentOptions) {
                double totalInstallmentsOption = option.getPerMonthAmount().doubleValue() * (double) option.getPeriodInMonths();
                if (lowestAmount == null || lowestAmount.doubleValue() > totalInstallmentsOption) {
                    lowestAmount = option.getPerMonthAmount().multiply(BigDecimal.valueOf(option.getPeriodInMonths()));
                }
            }
        }
        return lowestAmount;
    }

    /**
     * Devices without installments get a very large value, so an ascending sort places them after
     * every priced device.
     */
    public BigDecimal getMinInstallmentsPriceForAscendingSort() {
        BigDecimal minInstallmentsPrice = getMinInstallmentsPrice();
        if (minInstallmentsPrice == null) {
            return BigDecimal.valueOf(99999999D);
        }
        return minInstallmentsPrice;
    }

    /**
     * Devices without installments get a very small value, so a descending sort places them after
     * every priced device.
     */
    public BigDecimal getMinInstallmentsPriceForDescendingSort() {
        BigDecimal minInstallmentsPrice = getMinInstallmentsPrice();
        if (minInstallmentsPrice == null) {
            return BigDecimal.valueOf(-99999999D);
        }
        return minInstallmentsPrice;
    }

    /**
     * Devices without an in-stock retail price get a very large value and fall to the end of an
     * ascending sort.
     */
    public BigDecimal getMinRetailPriceForAscendingSort() {
        BigDecimal minRetailPrice = getMinRetailPrice();
        if (minRetailPrice == null) {
            return BigDecimal.valueOf(99999999D);
        }
        return minRetailPrice;
    }

    /**
     * Devices without an in-stock retail price get a very small value and fall to the end of a
     * descending sort.
     */
    public BigDecimal getMinRetailPriceForDescendingSort() {
        BigDecimal minRetailPrice = getMinRetailPrice();
        if (minRetailPrice == null) {
            return BigDecimal.valueOf(-99999999D);
        }
        return minRetailPrice;
    }



    /**
     * Returns the configuration named by default_product_part_code; null when that code is null or
     * not among the part codes.
     */
    public DeviceConfiguration getDefaultStorage() {
        if (mapDeviceConfigurationsByProductPartCode.containsKey(defaultProductPartCode)) {
            return mapDeviceConfigurationsByProductPartCode.get(defaultProductPartCode);
        }
        return null;
    }

    public ArrayList<String> getCategoryIds() {
        return categoryIds;
    }

    /**
     * The long is boxed, so matching uses Long.equals against the parsed tag ids.
     */
    public boolean hasTag(long tagId) {
        return tagIds.contains(tagId);
    }

    public ArrayList<Long> getTagIds() {
        return tagIds;
    }

    // Parses the leading digits once a non-digit follows them; values ending in "TB" are scaled to GB
    private int getFirstNumberFromString(String s) {
        if (s == null) {
            return 0;
        }
        // Splitting on the empty string yields single characters. Digits are collected until the
        // first non-digit, then parsed: "128 GB" gives 128, and "1 TB" gives 1 * 1000 = 1000
        // because the whole string ends with TB. A string starting with a non-digit parses an
        // empty buffer and returns 0, as does a string of digits only, since the loop ends without
        // parsing.
        String[] sA = s.split("");
        StringBuilder numbers = new StringBuilder();
        for (String si : sA) {
            if (si.matches("[0-9]+")) {
                numbers.append(si);
            } else {
                try {
                    if (s.endsWith("TB")) {
                        return Integer.parseInt(numbers.toString()) * 1000;
                    }
                    return Integer.parseInt(numbers.toString());
                } catch (Exception ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserElligibility getUserElligibility() {
        return userElligibility;
    }

    public void setUserElligibility(UserElligibility userElligibility) {
        this.userElligibility = userElligibility;
    }

    public void setBuyOption(BuyOption buyOption) {
        this.buyOption = buyOption;
    }

    /**
     * Returns false whatever configuration is passed.
     */
    public boolean isElligibilityMaxDevicesReached(DeviceConfiguration deviceConfiguration) {
        return false;
    }

    public int getFirstContractDuration() {
        return firstContractDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeInt(supportsAutoActivationEsim ? 1 : 0);
        dest.writeString(manufacturer);
        dest.writeString(manufacturerId);
        dest.writeString(name);
        dest.writeString(mainImage);
        dest.writeInt(stock);
        dest.writeLong(sortOrder);
        dest.writeString(tag);
        dest.writeString(tagColor);
        dest.writeString(detail);
        dest.writeString(shareUrl);
        dest.writeString(simslot);
        dest.writeInt(isBundle ? 1 : 0);
        dest.writeString(bundlePrimaryDevice);
        dest.writeInt(isAccessory ? 1 : 0);
        // Written as an ordinal and restored through BuyOption.values(), so reordering the
        // constants changes what a parcel decodes to.
        dest.writeInt(buyOption.ordinal());
        dest.writeStringList(categoryIds);
        dest.writeInt(tagIds.size());
        for (int i = 0; i < tagIds.size(); i++) {
            dest.writeLong(tagIds.get(i));
        }
        dest.writeStringList(images);
        writeParcelableMap(dest, mapAvailableColors);
        writeParcelableMap(dest, mapDeviceConfigurationsByKey);
        writeParcelableMap(dest, mapDeviceConfigurationsByProductPartCode);
        writeParcelableMap(dest, mapBundleDevices);
        dest.writeList(features);
        dest.writeString(defaultProductPartCode);
        dest.writeParcelable(userElligibility, 0);
        dest.writeInt(firstContractDuration);
        dest.writeString(metaDataListId);
        dest.writeString(metaDataCategoryId);
        dest.writeString(metaDataCategoryName);
        dest.writeInt(position);
    }

    /**
     * Chosen in fromJSONObject from is_retail and the presence of installment options.
     * toJSONObject maps INSTALLMENTS_ONLY to is_retail 0 and the other two to 1.
     */
    public enum BuyOption {
        FULL_ONLY,
        INSTALLMENTS_ONLY,
        FULL_AND_INSTALLMENTS;
    }

    /**
     * Android rebuilds instances from a Parcel through this creator, which delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
