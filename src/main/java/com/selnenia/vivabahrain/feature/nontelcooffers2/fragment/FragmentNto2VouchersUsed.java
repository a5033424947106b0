/*
 * Fills the vouchers page with the merchant's used vouchers: its redeemed list, followed by
 * exclusive rewards already redeemed. Each row shows the redeemed date, and its terms link opens
 * the terms, while the rest of the row opens the redeemed-voucher screen. The page sits at pager
 * position 1.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.fragment;

import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;

import java.util.ArrayList;

public class FragmentNto2VouchersUsed extends FragmentNto2VouchersBase {
    @Override
    protected ArrayList<MerchantVoucher> getVouchers() {
        // A new list is built on each call. Redeemed vouchers keep their order, and the redeemed
        // exclusive rewards follow them.
        ArrayList<MerchantVoucher> vouchers = new ArrayList<>(merchant.getVouchersRedeemded());
        ArrayList<MerchantVoucher> restricted = new ArrayList<>();
        for (MerchantVoucher voucher : this.merchant.getVouchersExclusiveRewards()) {
            if (voucher.isRedeemed()) {
                restricted.add(voucher);
            }
        }
        vouchers.addAll(restricted);
        return vouchers;
    }

    @Override
    protected View getViewVoucher(View view, final MerchantVoucher merchantVoucher) {
        if (view == null) {
            view = getLayoutInflater().inflate(R.layout.view_nto2_voucher_used, null);
        }

        TextView txtVoucherTitle = view.findViewById(R.id.txtVoucherTitle);
        txtVoucherTitle.setText(merchantVoucher.getHead());

        // A missing redeemed date shows "-" instead of being converted from yyyy-MM-dd.
        String redeemedDate = String.format(getString(R.string.nto2_merchant_details_voucher_redeemed_date), merchantVoucher.getRedeemedOn() == null ? "-" : Environment.convertDateFormat(merchantVoucher.getRedeemedOn(), "yyyy-MM-dd", "dd MMM yyyy"));
        TextView txtValidationDate = view.findViewById(R.id.txtValidationDate);
        txtValidationDate.setText(redeemedDate);

        TextView txtViewTerms = view.findViewById(R.id.txtViewTerms);
        txtViewTerms.setTag(merchantVoucher);
        txtViewTerms.setOnClickListener(clickListenerViewTerms);

        view.findViewById(R.id.viewClick).setTag(merchantVoucher);
        view.findViewById(R.id.btnRedeem).setTag(merchantVoucher);
        view.findViewById(R.id.clVoucherContent).setTag(merchantVoucher);
        // The row, the button and the content area all open the redeemed screen, reading the
        // voucher from the tags set above.
        view.findViewById(R.id.viewClick).setOnClickListener(clickListenerRedeemed);

        view.findViewById(R.id.btnRedeem).setOnClickListener(clickListenerRedeemed);
        view.findViewById(R.id.clVoucherContent).setOnClickListener(clickListenerRedeemed);

        return view;
    }

    @Override
    protected int getPosition() {
        return 1;
    }

}
