/*
 * Specializes Merchant for spin-to-win wins. Its voucher checks decide a voucher's kind purely
 * from the pin of the merchant that owns it, and addAllMerchantVouchers gathers vouchers from
 * another merchant into this one while setting their owner. Because the checks read the owner's
 * pin, the owner set while gathering decides how each voucher is later classified. The end date of
 * the wins is kept as plain text.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.model;

import com.selnenia.vivabahrain.feature.nontelcooffers.model.Merchant;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;

public class WinsMerchant extends Merchant
{
    // constructor(s)
    public WinsMerchant()
    {
        super();
    }

    @Override
    public boolean isDigitalMerchant( MerchantVoucher voucher )
    {
        // True for pin -99 and for the three pins checked by isHalaMerchant, isInsureTechMerchant
        // and isBrasaFenMerchant. A null voucher, owner or pin gives false.
        return (
                (
                        voucher != null && voucher.getOwnerMerchant() != null &&
                                voucher.getOwnerMerchant().getPin() != null &&
                                (
                                        voucher.getOwnerMerchant().getPin().equalsIgnoreCase( "-99" ) ||

                                        // hala
                                        voucher.getOwnerMerchant().getPin().equalsIgnoreCase( "-100" ) ||

                                        // insure tech
                                        voucher.getOwnerMerchant().getPin().equalsIgnoreCase( "-95" ) ||

                                        // stc pay
                                        voucher.getOwnerMerchant().getPin().equalsIgnoreCase( "-98" )
                                )
                )
        );
    }

    /**
     * Each of these checks compares the owner pin with one literal, ignoring case; a null voucher,
     * owner or pin gives false. isDigitalMerchant is true whenever any of the three is.
     */
    @Override
    public boolean isHalaMerchant( MerchantVoucher voucher )
    {
        return (voucher != null && voucher.getOwnerMerchant() != null &&
                voucher.getOwnerMerchant().getPin() != null &&
                voucher.getOwnerMerchant().getPin().equalsIgnoreCase( "-100" ));
    }

    @Override
    public boolean isInsureTechMerchant( MerchantVoucher voucher )
    {
        return (voucher != null && voucher.getOwnerMerchant() != null &&
                voucher.getOwnerMerchant().getPin() != null &&
                voucher.getOwnerMerchant().getPin().equalsIgnoreCase( "-95" ));
    }

    @Override
    public boolean isBrasaFenMerchant( MerchantVoucher voucher )
    {
        return (voucher != null && voucher.getOwnerMerchant() != null &&
                voucher.getOwnerMerchant().getPin() != null &&
                voucher.getOwnerMerchant().getPin().equalsIgnoreCase( "-98" ));
    }

    /**
     * Vouchers are taken from the first argument and given the second as owner. The same objects
     * are changed and shared, not copied, and nothing is deduplicated, so a second call adds each
     * voucher again.
     */
    public void addAllMerchantVouchers( Merchant dstMerchant, Merchant srcMerchant )
    {
        for ( MerchantVoucher mv : dstMerchant.getVouchersAvailable() )
        {
            mv.setOwnerMerchant( srcMerchant );
            this.getVouchersAvailable().add( mv );
        }

        for ( MerchantVoucher mv : dstMerchant.getVouchersRedeemded() )
        {
            mv.setOwnerMerchant( srcMerchant );
            this.getVouchersRedeemded().add( mv );
        }
    }

    // Win's End date
    private String winsEndDate;

    public void setWinsEndDate( String dt )
    {
        winsEndDate = dt;
    }
    public String getWinsEndDate()
    {
        return winsEndDate;
    }
    /**
     * The date is never parsed, and null or empty text gives false.
     */
    public boolean hasWinsEndDate()
    {
        return ( winsEndDate != null && !winsEndDate.isEmpty() );
    }
}
