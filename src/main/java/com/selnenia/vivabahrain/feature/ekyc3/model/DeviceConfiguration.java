/*
 * Describes one purchasable configuration of a device: part code, stock, several price figures,
 * stock per color and installment options. fromJSONObject fills identity, part code and the
 * optional "additional" block, while colors and installment options are added later through
 * addColor and addInstallmentOption. Prices arrive as strings and are parsed to BigDecimal, and
 * the VAT amount is derived whenever the retail price is set. The object is parcelled in full,
 * while toJSONObject writes only the fields fromJSONObject reads.
 */
package com.selnenia.vivabahrain.feature.ekyc3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Device configuration
 */
public class DeviceConfiguration extends StcParcelable {

    // -------------------- Properties and Objects (START)--------------------- //

    private String key;
    private String productPartCode;     // Device part code
    /**
     * Configuration-wide stock, separate from the per-color counts in mapDeviceColors.
     */
    private int stock = 0;              // Amount of devices in stock

    // Price
    private String displayValue;
    private BigDecimal retailPrice = null;
    private String retailPriceStr = null;
    /**
     * Derived in setRetailPrice from retailPrice and Environment.VAT; it is not read from JSON.
     */
    private BigDecimal retailPriceVat = null;
    private BigDecimal originalRetailPrice = null;
    private BigDecimal retailPriceWithVat = null;
    /**
     * -1 until setRrpInfo is called; carried by parcels but not by JSON.
     */
    private int rrpInfo = -1;

    // Color
    // Configuration specific device color
    private final HashMap<String, DeviceConfigurationColor> mapDeviceColors = new HashMap<>();

    // Instalment options
    private final ArrayList<InstallmentOption> installmentOptions = new ArrayList<>();

    // -------------------- Properties and Objects (END)--------------------- //

    // -------------------- Initialize object Functions (START)--------------------- //

    // Default constructor method
    public DeviceConfiguration() {
    }

    // Parcel constructor method
    public DeviceConfiguration(Parcel in) {
        // Reads follow the order of writeToParcel exactly; BigDecimal fields use readValue, so a
        // null price survives the round trip.
        this.key = in.readString();
        this.displayValue = in.readString();

        this.stock = in.readInt();
        this.productPartCode = in.readString();

        this.retailPrice = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        this.retailPriceStr = in.readString();
        this.retailPriceVat = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        this.originalRetailPrice = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        this.retailPriceWithVat = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        this.rrpInfo = in.readInt();

        // Colors
        this.readParcelableMap(in, this.mapDeviceColors, DeviceConfigurationColor.class);

        // Options are appended to the list that already exists, since the field is final.
        in.readList(this.installmentOptions, InstallmentOption.class.getClassLoader());
    }

    public static DeviceConfiguration fromJSONObject(JSONObject object) throws Exception {

        // Initialize object
        DeviceConfiguration instance = new DeviceConfiguration();
        instance.key = StcObject.readString(object, "key", null, false);
        instance.displayValue = StcObject.readString(object, "display_name", null, false);
        // option_info and its PRODUCT_PART_CODE are required; getJSONObject and getString throw
        // when either is missing, failing the whole parse.
        instance.productPartCode = object.getJSONObject("option_info").getString("PRODUCT_PART_CODE");

        // Extra information
        JSONObject additional = object.optJSONObject("additional");
        if (additional != null) {
            instance.stock = StcObject.readInteger(additional, "stock", false);
            // Goes through setRetailPrice, so retailPriceVat is computed as well.
            instance.setRetailPrice(StcObject.readString(additional, "retail_price", false));
            instance.retailPriceStr = StcObject.readString(additional, "retail_price_str", false);

            // These two prices are set only when their keys are present, so an absent key leaves
            // the field null rather than zero.
            if (additional.has("original_retail_price")) {
                instance.setOriginalRetailPrice(StcObject.readString(additional, "original_retail_price", false));
            }
            if (additional.has("retail_price_with_vat")) {
                instance.setRetailPriceWithVat(StcObject.readString(additional, "retail_price_with_vat", false));
            }
        }

        return instance;
    }

    // -------------------- Initialize object Functions (END)--------------------- //

    /**
     * GET DEFAULT DEVICE CONFIGURATION
     * NOTE: Price is not set
     */
    public static DeviceConfiguration getDefaultInstance(String ppCode) {

        // Initialize object
        DeviceConfiguration instance = new DeviceConfiguration();
        // Only the part code is set; stock stays 0 and every price stays null.
        instance.productPartCode = ppCode;
        instance.key = null;
        instance.displayValue = null;

        // Done
        return instance;
    }

    // ---------------------- Getter & Setter Functions (START) --------------------- //


    public String getKey() {
        return this.key;
    }

    /**
     * Returns the same value as getKey.
     */
    public String getKeyForApis() {
        return this.key;
    }

    public String getDisplayValue() {
        return this.displayValue;
    }

    public int getStock() {
        return this.stock;
    }

    public int getColorStock(String color) {
        // hasColor requires stock above zero, so a known color with 0 stock and an unknown color
        // both give 0.
        return this.hasColor(color) ? this.mapDeviceColors.get(color.toLowerCase()).getStock() : 0;
    }

    public ArrayList<InstallmentOption> getInstallmentOptions() {
        // The field itself is returned, so changes made by callers affect this configuration.
        return this.installmentOptions;
    }

    public void addInstallmentOption(InstallmentOption option) {
        this.installmentOptions.add(option);
    }

    public BigDecimal getOriginalRetailPrice() {
        return this.originalRetailPrice;
    }

    public BigDecimal getRetailPriceWithVat() {
        return this.retailPriceWithVat;
    }

    public BigDecimal getRetailPrice() {
        return this.retailPrice;
    }

    public BigDecimal getRetailPriceVat() {
        // Callers get zero instead of null when no retail price has been set.
        return this.retailPriceVat == null ? BigDecimal.ZERO : this.retailPriceVat;
    }

    public String getProductPartCode() {
        return this.productPartCode;
    }

    public ArrayList<DeviceConfigurationColor> getColors() {
        // A new list over the map's values; HashMap gives them no defined order.
        return new ArrayList<>(this.mapDeviceColors.values());
    }

    public void addColor(DeviceConfigurationColor color) {
        // A second color whose key differs only in case replaces the first.
        this.mapDeviceColors.put(color.getColorKey().toLowerCase(), color);
    }

    public void setColorStock(String color, int stock) {
        // Unknown colors are ignored; no entry is created.
        if (this.mapDeviceColors.containsKey(color.toLowerCase()) && this.mapDeviceColors.get(color.toLowerCase()) != null) {
            this.mapDeviceColors.get(color.toLowerCase()).setStock(stock);
        }
    }

    public boolean hasColor(String color) {
        return this.mapDeviceColors.containsKey(color.toLowerCase()) && this.mapDeviceColors.get(color.toLowerCase()) != null && this.mapDeviceColors.get(color.toLowerCase()).getStock() > 0;
    }

    public void setRetailPrice(String price) {

        // Save price
        BigDecimal value;
        try {
            // Null or empty text means a price of zero, unparsable text such as "abc" gives null,
            // and "12.5" becomes 12.5 through double parsing.
            value = (price == null || price.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(price));
        } catch (Exception e) {
            value = null;
        }

        // Assign values
        this.retailPrice = value;
        if (this.retailPrice != null) {
            // The VAT amount is the price times Environment.VAT, rounded up away from zero to 3
            // decimals, so an exact product of 1.2341 becomes 1.235.
            this.retailPriceVat = this.retailPrice
                    .multiply(Environment.VAT)
                    .setScale(3, RoundingMode.UP);
        }
    }

    public void setOriginalRetailPrice(String price) {
        BigDecimal value;
        try {
            // Same parsing rules as setRetailPrice, but with no derived VAT.
            value = (price == null || price.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(price));
        } catch (Exception e) {
            value = null;
        }
        this.originalRetailPrice = value;
    }

    public void setRetailPriceWithVat(String price) {
        BigDecimal value;
        try {
            value = (price == null || price.length() == 0) ? BigDecimal.ZERO : BigDecimal.valueOf(Double.parseDouble(price));
        } catch (Exception e) {
            value = null;
        }
        this.retailPriceWithVat = value;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setRrpInfo(int rrpInfo) {
        this.rrpInfo = rrpInfo;
    }

    public int getRrpInfo() {
        return rrpInfo;
    }

    public String getRetailPriceStr() {
        return retailPriceStr;
    }

    public void setRetailPriceStr(String retailPriceStr) {
        this.retailPriceStr = retailPriceStr;
    }
    // ---------------------- Getter & Setter Functions (END) --------------------- //

    // ---------------------- Logical Function (START) --------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel format read by the Parcel constructor.
        dest.writeString(this.key);
        dest.writeString(this.displayValue);

        dest.writeInt(this.stock);
        dest.writeString(this.productPartCode);

        dest.writeValue(this.retailPrice);
        dest.writeString(this.retailPriceStr);
        dest.writeValue(this.retailPriceVat);
        dest.writeValue(this.originalRetailPrice);
        dest.writeValue(this.retailPriceWithVat);
        dest.writeInt(this.rrpInfo);

        // Colors
        this.writeParcelableMap(dest, this.mapDeviceColors);

        // Instalments
        dest.writeList(this.installmentOptions);
    }

    public static final Parcelable.Creator<DeviceConfiguration> CREATOR = new Parcelable.Creator<DeviceConfiguration>() {

        public DeviceConfiguration createFromParcel(Parcel in) {
            return new DeviceConfiguration(in);
        }

        public DeviceConfiguration[] newArray(int size) {
            return new DeviceConfiguration[size];
        }
    };

    public JSONObject toJSONObject() throws Exception {

        // @see fromJSONObject (keep the format)
        JSONObject object = new JSONObject();
        // Writes the keys fromJSONObject reads; colors, installment options, rrpInfo and the VAT
        // amount are left out, so a JSON round trip loses them.
        object.put("key", this.key);
        object.put("display_name", this.displayValue);

        JSONObject optionInfo = new JSONObject();
        optionInfo.put("PRODUCT_PART_CODE", this.productPartCode);
        object.put("option_info", optionInfo);

        // Extra Additional
        JSONObject additional = new JSONObject();
        additional.put("stock", this.stock);

        // A null price is left out rather than written, and toPlainString keeps values such as
        // 1000 out of exponent notation like 1E+3.
        if (this.retailPrice != null) {
            additional.put("retail_price", this.retailPrice.toPlainString());
        }
        additional.put("retail_price_str", this.retailPriceStr);

        if (this.originalRetailPrice != null) {
            additional.put("original_retail_price", this.originalRetailPrice.toPlainString());
        }
        if (this.retailPriceWithVat != null) {
            additional.put("retail_price_with_vat", this.retailPriceWithVat.toPlainString());
        }
        object.put("additional", additional);

        // Done
        return object;
    }

    // ---------------------- Logical Function (END) --------------------- //
}
