/*
 * Renders redeemed spin-to-win prizes with the same row layout as the available list, overriding
 * hooks of the used-voucher fragment it extends. getViewVoucher greys the redeem label and
 * attaches the inherited listeners to it and to the content area. The two click hooks reopen the
 * redeemed-voucher screen or open the terms screen, and each tracks a Segment event after the
 * launch. Loading placeholders work as in the available list.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherTerms;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmBrasaFenVoucherRedeemed;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmVoucherRedeemSharedPinCode;
import com.selnenia.vivabahrain.feature.nontelcooffers2.fragment.FragmentNto2VouchersUsed;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

public class FragmentSpinRamadanPrizesRedeemed extends FragmentNto2VouchersUsed {
    @Override
    protected View getViewVoucher(View v, MerchantVoucher voucher) {
        // As in the available list, a non-null view is reused and only a null one is inflated
        // fresh.
        if (v == null)
            v = getLayoutInflater().inflate(R.layout.view_spin_to_win_ramadan_prize, null);

        if (voucher.hasTooltip())
            ((TextView) v.findViewById(R.id.txtTagRamadan)).setText(voucher.getToolTip());
        else
            v.findViewById(R.id.llTag).setVisibility(View.GONE);

        ((TextView) v.findViewById(R.id.txtGiftTitle)).setText(voucher.getOwnerMerchant().getName());
        ((TextView) v.findViewById(R.id.txtGiftDesc)).setText(voucher.getHead());

        ImageView ivRamadanGift = v.findViewById(R.id.ivRamadanGift);
        if (voucher.getOwnerMerchant().hasImageHead())
            Picasso.get().load(voucher.getOwnerMerchant().getImageHead()).into(ivRamadanGift);

        v.findViewById(R.id.txtRedeem).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.txtRedeem)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        v.findViewById(R.id.txtRedeem).setTag(voucher);
        // Uses the inherited clickListenerRedeemed rather than clickListenerRedeem, with the
        // voucher carried as the view's tag.
        v.findViewById(R.id.txtRedeem).setOnClickListener(clickListenerRedeemed);
        v.findViewById(R.id.clVoucherContent).setTag(voucher);
        v.findViewById(R.id.clVoucherContent).setOnClickListener(clickListenerViewTerms);

        return v;
    }

    @Override
    protected void showSkeletons() {
        v.findViewById(R.id.clMore).setVisibility(View.GONE);
        v.findViewById(R.id.skeletonTxtUpcomingVouchers).setVisibility(View.GONE);
        v.findViewById(R.id.txtLocation).setVisibility(View.GONE);
        v.findViewById(R.id.ivMap).setVisibility(View.GONE);

        // Clearing both lists keeps the redeemed list at exactly three placeholders however often
        // loading restarts.
        llVouchers.removeAllViews();
        llUpcomingVouchers.removeAllViews();

        View placeholder1 = getLayoutInflater().inflate(R.layout.skeletonview_spin_to_win_ramadan_prize, null);
        View placeholder2 = getLayoutInflater().inflate(R.layout.skeletonview_spin_to_win_ramadan_prize, null);
        View placeholder3 = getLayoutInflater().inflate(R.layout.skeletonview_spin_to_win_ramadan_prize, null);

        llVouchers.addView(placeholder1);
        llVouchers.addView(placeholder2);
        llVouchers.addView(placeholder3);

        showSkeleton(placeholder1);
        showSkeleton(placeholder2);
        showSkeleton(placeholder3);
    }

    @Override
    protected void hideSkeletons() {

    }

    @Override
    protected void showSkeleton(View view) {
        // Called for each placeholder after showSkeletons hid clMore, which leaves it visible.
        v.findViewById(R.id.clMore).setVisibility(View.VISIBLE);

        ((SkeletonLayout) view.findViewById(R.id.skeletonIvRamadanGift)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtRedeem)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtGiftTitle)).showSkeleton();
        ((SkeletonLayout) view.findViewById(R.id.skeletonTxtGiftDesc)).showSkeleton();
    }

    @Override
    protected void onViewTermsClicked(MerchantVoucher v) {
        if (getActivity() != null && getContext() != null) {
            Intent intent = new Intent(getActivity(), ActivityNtoVoucherTerms.class);
            intent.putExtra("Merchant", v.getOwnerMerchant());
            intent.putExtra("MerchantVoucher", v);
            // Same request code 2123 as the available list, so the host activity cannot tell the
            // two terms launches apart by code.
            getActivity().startActivityForResult(intent, 2123);

            Analytics.with(getContext()).track(
                    "NTS \u2013 View Voucher Terms Clicked",
                    new Properties().putValue("label", "View Terms"));
        }
    }

    @Override
    protected void onRedeemedVoucherClicked(MerchantVoucher v) {
        if (getActivity() != null && getContext() != null) {
            Intent intent = null;
            // The merchant's check on this voucher picks the screen; both screens get the voucher
            // and its merchant, but unlike the available list's code path, they get no shared pin
            // or expiry date extras.
            if (merchant.isBrasaFenMerchant(v)) {
                intent = new Intent(getActivity(), ActivityNto2DmBrasaFenVoucherRedeemed.class);
            } else {
                intent = new Intent(getActivity(), ActivityNto2DmVoucherRedeemSharedPinCode.class);
            }
            intent.putExtra("MerchantVoucher", v);
            intent.putExtra("Merchant", v.getOwnerMerchant());
            // Request code 2125 matches the code screens opened after a digital redemption in the
            // available list.
            getActivity().startActivityForResult(intent, 2125);

            // Logged only after the screen launch, inside the same null guard.
            Analytics.with(getContext()).track(
                    "NTS \u2013 Redeemed Clicked",
                    new Properties().putValue("label", "Redeemed"));
        }
    }
}
