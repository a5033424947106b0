/*
 * Holds one recharge option parsed from JSON, including its optional bonus block, and can be
 * passed between screens through a Parcel. createObject fills every field from the server object.
 * createVoice and createBB derive objects that copy only the voice side or only the broadband side
 * of an existing option. The Parcel constructor and writeToParcel must read and write the same
 * fields in the same order, and CREATOR ties the two together for Android.
 */
package com.selnenia.vivabahrain.feature.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnenia.vivabahrain.data.StcObject;
import com.selnenia.vivabahrain.data.StcParcelable;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeAmount extends StcParcelable {

    private String title = null;
    /**
     * The -1 values and zero counts survive only where a path never assigns the field: the
     * no-argument constructor, or the side that createVoice or createBB skips.
     */
    private double fieldPrice = -1;
    private int validityVoice = 0;
    private int validityBroadband = 0;
    private double data = -1;
    private double rechargeAmount = -1;
    /**
     * Starts as ZERO instead of null. writeToParcel still writes a null fee as 0.00.
     */
    private BigDecimal processingFee = BigDecimal.ZERO;

    // bonus attributes
    private ArrayList<String> bonusCampaignIds = new ArrayList<>();
    private int bonusExtraVoiceValidity = 0;
    private int bonusExtraBBValidity = 0;
    private int bonusExtraGb = 0;
    private int bonusExtraBd = 0;

    private boolean visible = true;// showing or hiding the item

    public RechargeAmount() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including processingFee near
     * the end although it is declared earlier. A field added to one method must be added at the
     * same position in the other, or every later value is misread.
     */
    public RechargeAmount(Parcel in) {
        title = in.readString();
        fieldPrice = in.readDouble();
        validityVoice = in.readInt();
        validityBroadband = in.readInt();
        data = in.readDouble();
        rechargeAmount = in.readDouble();
        bonusCampaignIds = new ArrayList<>();
        in.readStringList(bonusCampaignIds);
        bonusExtraVoiceValidity = in.readInt();
        bonusExtraBBValidity = in.readInt();
        bonusExtraGb = in.readInt();
        bonusExtraBd = in.readInt();
        // Rebuilt from the double that was written, so a scale or precision the original
        // BigDecimal carried is not kept. A null fee written as 0.00 comes back as 0.0.
        processingFee = BigDecimal.valueOf(in.readDouble());
        visible = in.readInt() == 1;
    }
    /**
     * Copies only voice-related values. data keeps -1 and validityBroadband, bonusExtraBBValidity
     * and bonusExtraGb stay 0. The bonus id list and the fee object are shared with src, not
     * copied, so adding an id to one list changes both.
     */
    public static RechargeAmount createVoice(RechargeAmount src) {
        RechargeAmount vo = new RechargeAmount();
        vo.title = src.getTitle();
        vo.fieldPrice = src.getFieldPrice();
        vo.validityVoice = src.getValidityVoice();
        vo.rechargeAmount = src.getRechargeAmount();
        vo.bonusExtraVoiceValidity = src.getBonusExtraVoiceValidity();
        vo.bonusExtraBd = src.getBonusExtraBd();
        vo.bonusCampaignIds = src.getBonusCampaignIds();
        vo.processingFee = src.processingFee;
        vo.visible = src.visible;
        return vo;
    }

    /**
     * Broadband counterpart of createVoice: rechargeAmount stays -1 and the voice validity, extra
     * voice validity and extra BD stay 0. The bonus id list is shared with src.
     */
    public static RechargeAmount createBB(RechargeAmount src) {
        RechargeAmount vo = new RechargeAmount();
        vo.title = src.getTitle();
        vo.fieldPrice = src.getFieldPrice();
        vo.validityBroadband = src.getValidityBroadband();
        vo.data = src.getData();
        vo.bonusExtraBBValidity = src.getBonusExtraBBValidity();
        vo.bonusExtraGb = src.getBonusExtraGb();
        vo.bonusCampaignIds = src.getBonusCampaignIds();
        vo.processingFee = src.processingFee;
        vo.visible = src.visible;
        return vo;
    }

    public static RechargeAmount createObject(JSONObject _jObj) throws Exception {

        RechargeAmount vo = new RechargeAmount();

        vo.title = StcObject.readString(_jObj, "title", false);
        vo.fieldPrice = StcObject.readDouble(_jObj, "field_price", false);
        vo.validityVoice = StcObject.readInteger(_jObj, "validity_voice", false);
        vo.validityBroadband = StcObject.readInteger(_jObj, "validity_broadband", false);
        vo.data = StcObject.readDouble(_jObj, "data", false);
        vo.rechargeAmount = StcObject.readDouble(_jObj, "recharge_amount", false);
        // DECIMAL32 keeps seven significant digits, so a fee of 1.23456789 is stored as 1.234568.
        vo.processingFee = BigDecimal.valueOf(StcObject.readDouble(_jObj, "processing_fee", 0.00d, false)).round(MathContext.DECIMAL32);
        vo.visible = StcObject.readBoolean(_jObj, "visible",true,  false);

        // bonus attributes
        JSONObject bonusJsonObj = _jObj.optJSONObject("bonus");
        if(bonusJsonObj != null) {
            JSONArray jsonArray = bonusJsonObj.optJSONArray("campaign_id");
            if(jsonArray != null) {
                for(int i =0 ; i< jsonArray.length(); i++ ) {
                    // Ids are appended in array order, and duplicates are kept.
                    vo.bonusCampaignIds.add(jsonArray.getString(i));
                }
            }

            vo.bonusExtraVoiceValidity = StcObject.readInteger(bonusJsonObj, "extra_voice_validity", false);
            vo.bonusExtraBBValidity = StcObject.readInteger(bonusJsonObj, "extra_broadband_validity", false);
            vo.bonusExtraGb = StcObject.readInteger(bonusJsonObj, "extra_gb", false);
            vo.bonusExtraBd = StcObject.readInteger(bonusJsonObj, "extra_bd", false);
        }
        return vo;
    }

    public ArrayList<String> getBonusCampaignIds() {
        return bonusCampaignIds;
    }

    public int getBonusExtraVoiceValidity() {
        return bonusExtraVoiceValidity;
    }

    public double getData() {
        return data;
    }

    public double getFieldPrice() {
        return fieldPrice;
    }

    public BigDecimal getProcessingFee() {
        return processingFee;
    }

    public double getRechargeAmount() {
        return rechargeAmount;
    }

    public String getTitle() {
        return title;
    }

    public int getValidityBroadband() {
        return validityBroadband;
    }

    public int getValidityVoice() {
        return validityVoice;
    }

    public int getBonusExtraBBValidity() {
        return bonusExtraBBValidity;
    }

    public int getBonusExtraBd() {
        return bonusExtraBd;
    }

    public int getBonusExtraGb() {
        return bonusExtraGb;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeDouble(fieldPrice);
        dest.writeInt(validityVoice);
        dest.writeInt(validityBroadband);
        dest.writeDouble(data);
        dest.writeDouble(rechargeAmount);
        dest.writeStringList(bonusCampaignIds);
        dest.writeInt(bonusExtraVoiceValidity);
        dest.writeInt(bonusExtraBBValidity);
        dest.writeInt(bonusExtraGb);
        dest.writeInt(bonusExtraBd);
        dest.writeDouble(processingFee == null ? 0.00 : processingFee.doubleValue());
        dest.writeInt(visible ? 1 : 0);
    }

    /**
     * Android uses this to rebuild objects from a Parcel. It delegates to the Parcel constructor,
     * so it depends on the same field order.
     */
    public static final Parcelable.Creator<RechargeAmount> CREATOR = new Parcelable.Creator<RechargeAmount>() {
        @Override
        public RechargeAmount createFromParcel(Parcel in) {
            return new RechargeAmount(in);
        }

        @Override
        public RechargeAmount[] newArray(int size) {
            return new RechargeAmount[size];
        }
    };
}
