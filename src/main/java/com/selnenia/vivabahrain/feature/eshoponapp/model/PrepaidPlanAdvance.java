/*
 * Models one prepaid advance-payment option: paying for several months at once, with a total
 * price, a per-month price and an original per-month price used to report savings. Instances come
 * from either of two JSON shapes, from a single monthly price, or from a Parcel. pricePerMonth and
 * totalOriginalPrice may be null after construction. The getters, toJSONObject and writeToParcel
 * fill them lazily and store the derived value in the field, so later calls return the same
 * number.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidPlanAdvance extends StcParcelable {
    private int countOfMonths = 1;
    private BigDecimal totalPrice = BigDecimal.ZERO;
    private BigDecimal totalOriginalPrice = null;
    private String percentOff = null;
    private BigDecimal originalPricePerMonth = BigDecimal.ZERO;
    /**
     * null means not yet known. It is then derived as totalPrice divided by countOfMonths, to
     * three decimals rounded up.
     */
    private BigDecimal pricePerMonth = null;


    /**
     * Represents paying for one month: total, original and per-month price are all the given
     * price, each copied through doubleValue. totalOriginalPrice stays null and is later derived
     * as that price times one.
     */
    public static PrepaidPlanAdvance createSingleMonth(BigDecimal pricePerMonth) {
        PrepaidPlanAdvance object = new PrepaidPlanAdvance();
        object.countOfMonths = 1;
        object.percentOff = null;
        object.totalPrice = BigDecimal.valueOf(pricePerMonth.doubleValue());
        object.originalPricePerMonth = BigDecimal.valueOf(pricePerMonth.doubleValue());
        object.pricePerMonth = BigDecimal.valueOf(pricePerMonth.doubleValue());
        return object;
    }

    public PrepaidPlanAdvance() {
    }

    /**
     * Reads the doubles and the string in the order writeToParcel writes them. writeToParcel fills
     * both nullable amounts first, so each comes back non-null.
     */
    public PrepaidPlanAdvance(Parcel in) {
        countOfMonths = in.readInt();
        totalPrice = BigDecimal.valueOf(in.readDouble());
        totalOriginalPrice = BigDecimal.valueOf(in.readDouble());
        percentOff = in.readString();
        originalPricePerMonth = BigDecimal.valueOf(in.readDouble());
        pricePerMonth = BigDecimal.valueOf(in.readDouble());
    }

    /**
     * Reads the variant whose original per-month price comes from the caller rather than from the
     * JSON. Rounding with DECIMAL32 keeps seven significant digits, so 12.3456789 becomes
     * 12.34568.
     */
    public static PrepaidPlanAdvance fromJSONObject(BigDecimal originalPrice,
                                                    JSONObject jsonObject) throws Exception {
        PrepaidPlanAdvance object = new PrepaidPlanAdvance();
        object.countOfMonths = StcObject.readInteger(jsonObject, "months", 1, false);
        object.percentOff = StcObject.readString(jsonObject, "discount_amount", "", false);
        object.totalPrice = BigDecimal.valueOf(StcObject.readDouble(jsonObject, "final_price", true)).round(MathContext.DECIMAL32);
        // -1.0 is the default readDouble returns when the key is absent, and serves as the marker
        // tested below.
        double dbPricePerMonth = StcObject.readDouble(jsonObject, "price_per_month", -1.0, false);
        if (dbPricePerMonth == -1) {// missing price per month, derived later from the total price
            object.pricePerMonth = null;
        } else {
            object.pricePerMonth = BigDecimal.valueOf(dbPricePerMonth).round(MathContext.DECIMAL32);
        }
        object.originalPricePerMonth = BigDecimal.valueOf(originalPrice.doubleValue());
        return object;
    }

    /**
     * Reads the shape toJSONObject writes, under the same keys. Every amount is rounded with
     * DECIMAL32, and original_price_per_month defaults to 0.0.
     */
    public static PrepaidPlanAdvance fromJSONObject(JSONObject jsonObject) throws Exception {
        PrepaidPlanAdvance object = new PrepaidPlanAdvance();
        object.countOfMonths = StcObject.readInteger(jsonObject, "months", 1, false);
        object.percentOff = StcObject.readString(jsonObject, "discount_amout", "", false);
        object.totalPrice = BigDecimal.valueOf(StcObject.readDouble(jsonObject, "final_price", true)).round(MathContext.DECIMAL32);
        object.pricePerMonth = BigDecimal.valueOf(StcObject.readDouble(jsonObject, "price_per_month", false)).round(MathContext.DECIMAL32);
        object.originalPricePerMonth = BigDecimal.valueOf(StcObject.readDouble(jsonObject, "original_price_per_month", 0.0, false)).round(MathContext.DECIMAL32);
        return object;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("months", countOfMonths);
        jsonObject.put("discount_amout", percentOff);
        jsonObject.put("final_price", totalPrice.doubleValue());
        jsonObject.put("original_price_per_month", originalPricePerMonth.doubleValue());
        // Derives a missing per-month price and keeps it in the field. With totalPrice 10 and 3
        // months, 10 / 3 at scale 3 rounded up gives 3.334. countOfMonths must be non-zero, or
        // divide throws ArithmeticException.
        if(pricePerMonth == null){
            pricePerMonth = totalPrice.divide(BigDecimal.valueOf(countOfMonths),3, RoundingMode.UP);
        }
        jsonObject.put("price_per_month", pricePerMonth.doubleValue());
        return jsonObject;
    }

    public String getTotalSavings() {
        // Savings are the original per-month price times the months, minus the total paid. For 5
        // per month over 3 months with a total of 12, that is 15 - 12 = 3, which is then passed to
        // Environment.formatBigDecimal with 3 before toPlainString.
        BigDecimal originalTotalPrice = originalPricePerMonth.multiply(BigDecimal.valueOf(countOfMonths));
        return Environment.formatBigDecimal(originalTotalPrice.subtract(totalPrice).stripTrailingZeros(), 3).toPlainString();
    }

    /**
     * Uses the same derivation as toJSONObject and getPricePerMonthValue, so whichever runs first
     * sets the value the others return.
     */
    public String getPricePerMonth() {
        if(pricePerMonth == null){
            pricePerMonth = totalPrice.divide(BigDecimal.valueOf(countOfMonths),3, RoundingMode.UP);
        }
        return Environment.formatBigDecimal(pricePerMonth.stripTrailingZeros(), 3).toPlainString();
    }
    public BigDecimal getPricePerMonthValue() {
        if(pricePerMonth == null){
            pricePerMonth = totalPrice.divide(BigDecimal.valueOf(countOfMonths),3, RoundingMode.UP);
        }
        return pricePerMonth;
    }

    public BigDecimal getTotalOriginalPriceValue() {
        // Computed once as the original per-month price times the months, then cached in the field
        // for later calls and for writeToParcel.
        if(totalOriginalPrice == null) {
            totalOriginalPrice = BigDecimal.valueOf(originalPricePerMonth.doubleValue());
            totalOriginalPrice = totalOriginalPrice.multiply(BigDecimal.valueOf(countOfMonths));
        }
        return totalOriginalPrice;
    }

    public String getTotalOriginalPrice() {
        return Environment.formatBigDecimal(getTotalOriginalPriceValue().stripTrailingZeros(), 3).toPlainString();
    }

    public BigDecimal getTotalPriceValue() {
        return totalPrice;
    }

    public String getTotalPrice() {
        // Returns an empty string only if totalPrice is null.
        if(totalPrice == null)
            return "";
        return Environment.formatBigDecimal(totalPrice.stripTrailingZeros(), 3).toPlainString();
    }

    public int getCountOfMonths() {
        return countOfMonths;
    }

    public String getPercentOff() {
        return percentOff;
    }

    public static final Parcelable.Creator<PrepaidPlanAdvance> CREATOR = new Parcelable.Creator<PrepaidPlanAdvance>() {
        @Override
        public PrepaidPlanAdvance createFromParcel(Parcel in) {
            return new PrepaidPlanAdvance(in);
        }

        @Override
        public PrepaidPlanAdvance[] newArray(int size) {
            return new PrepaidPlanAdvance[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(countOfMonths);
        dest.writeDouble(totalPrice.doubleValue());
        // writeDouble has no null form, so an unset total is derived on this instance before
        // it is written.
        if(this.totalOriginalPrice == null){
            this.totalOriginalPrice = getTotalOriginalPriceValue();
        }
        dest.writeDouble(totalOriginalPrice.doubleValue());
        dest.writeString(percentOff);
        dest.writeDouble(originalPricePerMonth.doubleValue());
        // getPricePerMonthValue derives pricePerMonth first if it is null, so a double is always
        // written here.
        dest.writeDouble(getPricePerMonthValue().doubleValue());
    }
}
