/*
 * Holds one purchasable gift card variant: its text details, image references, brand and
 * denomination identifiers, four prices and a promoted flag. creatObject builds an instance from a
 * web service JSON object by reading every field under its own key through the StcObject helpers,
 * and turns the four price values from doubles into BigDecimal. The Parcelable side carries only
 * the product ID and the terms, so writeToParcel and the Parcel constructor must keep the same
 * two-string order, and CREATOR joins them for Android. The public setters let callers change any
 * field after parsing, except terms, which has no setter.
 */
package com.selnenia.vivabahrain.feature.digitalgiftcards.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class DigitalGiftCardVariant extends StcParcelable {

    private String productName;
    private String cardType;
    private String category;
    private String categoryId;
    private String country;
    private String countryImage;
    private String voucher;
    private String cbsOfferingId;
    private String brmProductId;
    private String shortCode;
    private String description;
    private String listingImage;
    private String heroImage;
    private String cardImage;
    private String brand;
    private String brandId;
    private String brandParent;
    private String brandParentId;
    private String denomination;
    private String denominationId;
    private String productId;
    private String serviceType;
    private String purchaseType;
    /**
     * The four prices are stored as read from JSON; nothing in this class derives one price from
     * another, so finalPrice is whatever the service sent under "final_price".
     */
    private BigDecimal orginalPrice;
    private BigDecimal promoPrice;
    private BigDecimal gamingDiscountValue;
    private BigDecimal finalPrice;
    private String terms;
    /**
     * Kept as an int rather than a boolean; getPromoted returns the raw value and isPromoted
     * reduces it to a yes or no.
     */
    private int promoted;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getPromoted() {
        return promoted;
    }

    /**
     * Only the exact value 1 counts as promoted: 0, 2 or -1 all give false.
     */
    public boolean isPromoted() {
        return promoted == 1;
    }

    public void setPromoted(int promoted) {
        this.promoted = promoted;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryImage() {
        return countryImage;
    }

    public void setCountryImage(String countryImage) {
        this.countryImage = countryImage;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getCbsOfferingId() {
        return cbsOfferingId;
    }

    public void setCbsOfferingId(String cbsOfferingId) {
        this.cbsOfferingId = cbsOfferingId;
    }

    public String getBrmProductId() {
        return brmProductId;
    }

    public void setBrmProductId(String brmProductId) {
        this.brmProductId = brmProductId;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getListingImage() {
        return listingImage;
    }

    public void setListingImage(String listingImage) {
        this.listingImage = listingImage;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public void setHeroImage(String heroImage) {
        this.heroImage = heroImage;
    }

    public String getCardImage() {
        return cardImage;
    }

    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getBrandParent() {
        return brandParent;
    }

    public void setBrandParent(String brandParent) {
        this.brandParent = brandParent;
    }

    public String getBrandParentId() {
        return brandParentId;
    }

    public void setBrandParentId(String brandParentId) {
        this.brandParentId = brandParentId;
    }

    public String getDenomination() {
        return denomination;
    }

    public void setDenomination(String denomination) {
        this.denomination = denomination;
    }

    public String getDenominationId() {
        return denominationId;
    }

    public void setDenominationId(String denominationId) {
        this.denominationId = denominationId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public BigDecimal getOrginalPrice() {
        return orginalPrice;
    }

    public void setOrginalPrice(BigDecimal orginalPrice) {
        this.orginalPrice = orginalPrice;
    }

    public BigDecimal getPromoPrice() {
        return promoPrice;
    }

    public void setPromoPrice(BigDecimal promoPrice) {
        this.promoPrice = promoPrice;
    }

    public BigDecimal getGamingDiscountValue() {
        return gamingDiscountValue;
    }

    public void setGamingDiscountValue(BigDecimal gamingDiscountValue) {
        this.gamingDiscountValue = gamingDiscountValue;
    }

    public String getTerms() {
        return terms;
    }

    public BigDecimal getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(BigDecimal finalPrice) {
        this.finalPrice = finalPrice;
    }

    /**
     * Reads productId then terms, the same order writeToParcel writes them; every other field
     * stays null, and promoted stays 0, in an object rebuilt this way.
     */
    public DigitalGiftCardVariant(Parcel in) {
        productId = in.readString();
        terms = in.readString();
    }

    /**
     * Used by creatObject; all fields start null (promoted 0) until parsing or the setters fill
     * them.
     */
    public DigitalGiftCardVariant() {
    }

    /**
     * To create object
     *
     * @param data JSON object that comes from the web service to parse
     * @return Variant filled with data from JSON
     * @throws JSONException
     */
    public static DigitalGiftCardVariant creatObject(JSONObject data)
            throws JSONException {
        // Create new object
        DigitalGiftCardVariant obj = new DigitalGiftCardVariant();

        // Each key must match the JSON field name exactly, spaces and capitals included, so
        // "Product Name" and "Product ID" are separate fields and a change to a key string changes
        // which value is read.
        obj.productName = StcObject.readString(data, "Product Name", false);
        // The integer read here is what isPromoted later compares against 1.
        obj.promoted = StcObject.readInteger(data, "Promoted", 0, false);
        obj.cardType = StcObject.readString(data, "Card Type", false);
        obj.category = StcObject.readString(data, "Category", false);
        obj.categoryId = StcObject.readString(data, "Category ID", false);
        obj.country = StcObject.readString(data, "Country", false);
        obj.countryImage = StcObject.readString(data, "Country Image", false);
        obj.voucher = StcObject.readString(data, "Voucher", false);
        obj.cbsOfferingId = StcObject.readString(data, "CBS Offering ID", false);
        obj.brmProductId = StcObject.readString(data, "BRM Product ID", false);
        obj.shortCode = StcObject.readString(data, "ShortCode", false);
        obj.description = StcObject.readString(data, "Description", false);
        obj.listingImage = StcObject.readString(data, "Listing Image", false);
        obj.heroImage = StcObject.readString(data, "Hero Image", false);
        obj.cardImage = StcObject.readString(data, "Card Image", false);
        obj.brand = StcObject.readString(data, "Brand", false);
        obj.brandId = StcObject.readString(data, "Brand ID", false);
        obj.brandParent = StcObject.readString(data, "Brand Parent", false);
        obj.brandParentId = StcObject.readString(data, "Brand Parent ID", false);
        obj.denomination = StcObject.readString(data, "Denomination", false);
        obj.denominationId = StcObject.readString(data, "Denomination ID", false);
        obj.productId = StcObject.readString(data, "Product ID", false);
        // From here the keys switch to lower snake_case ("service_type", "purchase_type"), except
        // "GamingDiscountValue" below.
        obj.serviceType = StcObject.readString(data, "service_type", false);
        obj.purchaseType = StcObject.readString(data, "purchase_type", false);
        // BigDecimal.valueOf(double) goes through Double.toString, so a read of 2.5 gives 2.5 and
        // a read of 10 gives 10.0 with scale 1; equals against new BigDecimal("10") is then false,
        // while compareTo returns 0, so compare these prices with compareTo.
        obj.orginalPrice = BigDecimal.valueOf(StcObject.readDouble(data, "original_price", 0.0, false));
        obj.promoPrice = BigDecimal.valueOf(StcObject.readDouble(data, "promo_price", 0.0, false));
        obj.gamingDiscountValue = BigDecimal.valueOf(StcObject.readDouble(data, "GamingDiscountValue", 0.0, false));
        // Taken as sent rather than worked out from the original, promo and gaming discount
        // values.
        obj.finalPrice = BigDecimal.valueOf(StcObject.readDouble(data, "final_price", 0.0, false));
        // One of the two fields that also travel through a Parcel.
        obj.terms = StcObject.readString(data, "terms_and_condition", false);

        return obj;
    }


    @Override
    public int describeContents() {
        // 0 tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay productId then terms to match the Parcel constructor, which reads
        // strings back by position, not by name.
        dest.writeString(productId);
        dest.writeString(terms);
    }

    /**
     * Android finds this public static field by the name CREATOR when rebuilding the object from a
     * Parcel, for example out of an Intent or Bundle, so its name and modifiers must stay as they
     * are.
     */
    public static final Parcelable.Creator<DigitalGiftCardVariant> CREATOR = new Parcelable.Creator<DigitalGiftCardVariant>() {
        public DigitalGiftCardVariant createFromParcel(Parcel in) {
            return new DigitalGiftCardVariant(in);
        }

        // Returns an array of the requested size with every slot null.
        public DigitalGiftCardVariant[] newArray(int size) {
            return new DigitalGiftCardVariant[size];
        }
    };
}
