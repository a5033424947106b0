/*
 * Renders available spin-to-win prizes as voucher rows and starts the terms or redemption screens
 * for them, overriding hooks of the voucher fragment it extends. getViewVoucher fills or creates a
 * row and attaches the inherited click listeners to its redeem button and content area, tagging
 * both with the voucher. showSkeletons replaces the list with three placeholder rows while data
 * loads. Redemption splits by merchant type: digital merchants go through a bottom sheet that
 * retrieves a code before a code screen opens, and others open the standard redeem screen
 * directly. Each path records a Segment analytics event.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ramadan.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeem;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherRedeemError;
import com.selnenia.vivabahrain.feature.nontelcooffers.ActivityNtoVoucherTerms;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmBrasaFenVoucherRedeemed;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2DmVoucherRedeemSharedPinCode;
import com.selnenia.vivabahrain.feature.nontelcooffers2.element.BottomSheetDm;
import com.selnenia.vivabahrain.feature.nontelcooffers2.fragment.FragmentNto2VouchersAvailable;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.squareup.picasso.Picasso;

public class FragmentSpinRamadanPrizesAvailable extends FragmentNto2VouchersAvailable {
    @Override
    protected View getViewVoucher(View v, MerchantVoucher voucher) {
        // A passed-in view is reused as is; only a null view causes a new row to be inflated
        // without a parent.
        if (v == null)
            v = getLayoutInflater().inflate(R.layout.view_spin_to_win_ramadan_prize, null);

        // Without a tooltip, the whole tag container is hidden rather than left empty.
        if (voucher.hasTooltip())
            ((TextView) v.findViewById(R.id.txtTagRamadan)).setText(voucher.getToolTip());
        else
            v.findViewById(R.id.llTag).setVisibility(View.GONE);

        ((TextView) v.findViewById(R.id.txtGiftTitle)).setText(voucher.getOwnerMerchant().getName());
        ((TextView) v.findViewById(R.id.txtGiftDesc)).setText(voucher.getHead());

        ImageView ivRamadanGift = v.findViewById(R.id.ivRamadanGift);
        // Picasso loads the header image asynchronously, and only when the merchant has one;
        // otherwise the image view is left untouched.
        if (voucher.getOwnerMerchant().hasImageHead())
            Picasso.get().load(voucher.getOwnerMerchant().getImageHead()).into(ivRamadanGift);

        v.findViewById(R.id.txtRedeem).setVisibility(View.VISIBLE);
        // Both clickable views carry the voucher as their tag, so one listener instance shared by
        // every row is tied to the tapped voucher.
        v.findViewById(R.id.txtRedeem).setTag(voucher);
        v.findViewById(R.id.txtRedeem).setOnClickListener(clickListenerRedeem);
        v.findViewById(R.id.clVoucherContent).setTag(voucher);
        v.findViewById(R.id.clVoucherContent).setOnClickListener(clickListenerViewTerms);

        return v;
    }

    @Override
    protected void showSkeletons() {
        // Hides the merchant-level extras, such as location, map and the upcoming-vouchers
        // skeleton, while the placeholders stand in for the list.
        v.findViewById(R.id.clMore).setVisibility(View.GONE);
        v.findViewById(R.id.skeletonTxtUpcomingVouchers).setVisibility(View.GONE);
        v.findViewById(R.id.txtLocation).setVisibility(View.GONE);
        v.findViewById(R.id.ivMap).setVisibility(View.GONE);

        // Clearing both lists first keeps repeated calls from stacking placeholders; the available
        // list ends with exactly three.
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
        // Runs once per placeholder, so clMore ends visible even though showSkeletons hid it just
        // before.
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
            // The host activity gets 2123 back as the request code when the terms screen finishes;
            // the redeemed-prizes fragment launches its terms screen with the same code.
            getActivity().startActivityForResult(intent, 2123);

            // Tracked only after the terms screen has been launched, inside the same null guard.
            Analytics.with(getContext()).track(
                    "NTS \u2013 View Voucher Terms Clicked",
                    new Properties().putValue("label", "View Terms"));
        }
    }

    @Override
    protected void onRedeemVoucher(MerchantVoucher v) {
        if (getActivity() != null && getContext() != null) {
            // Digital merchants redeem through the bottom sheet, whose callback opens a code
            // screen; any other merchant opens the redeem screen at once with request code 2124.
            if (merchant.isDigitalMerchant(v)) {
                new BottomSheetDm(getContext(), v.getOwnerMerchant(), v).display(new BottomSheetDm.IDmListener() {
                    @Override
                    public void onCodeRetrieved(MerchantVoucher v, String dateExpire) {
                        // The callback can run after the fragment has detached, so the activity
                        // and context are checked again before use.
                        if (getActivity() != null && getContext() != null) {
                            Analytics.with(getActivity()).track("Rewards - Voucher Redeemed",
                                    new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                                            .putValue("merchant_id", v.getOwnerMerchant().getId())
                                            .putValue("voucher_name", v.getHead())
                                            .putValue("voucher_category", v.isExclusiveReward() ? "Rewards+" : "Regular"));

                            Intent intent = null;
                            // The callback's own voucher, not the outer one, picks the screen and
                            // fills the extras, including its row id as the shared pin and the
                            // expiry date the sheet returned.
                            if (merchant.isBrasaFenMerchant(v)) {
                                intent = new Intent(getContext(), ActivityNto2DmBrasaFenVoucherRedeemed.class);
                            } else {
                                intent = new Intent(getContext(), ActivityNto2DmVoucherRedeemSharedPinCode.class);
                            }
                            intent.putExtra("MerchantVoucher", v);
                            intent.putExtra("Merchant", v.getOwnerMerchant());
                            intent.putExtra("SHARED_PIN", v.getRowId());
                            intent.putExtra("DATE", dateExpire);
                            getActivity().startActivityForResult(intent, 2125);
                        }
                    }

                    @Override
                    public boolean onCheckDataResult(DataResult dataResult) {
                        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                            // Hands error handling to the host activity, which is given the error
                            // screen and request code 2126; when the host is not that base
                            // activity type, the method just returns true.
                            return ((ActionBarActivityBase) getActivity()).checkDataResultError(dataResult, ActivityNtoVoucherRedeemError.class, 2126);
                        } else {
                            return true;
                        }
                    }
                });
            } else {
                Intent intent = new Intent(getActivity(), ActivityNtoVoucherRedeem.class);
                intent.putExtra("MerchantVoucher", v);
                intent.putExtra("Merchant", v.getOwnerMerchant());
                getActivity().startActivityForResult(intent, 2124);
            }

            // Tracked on every redeem tap right after the sheet is shown or the redeem screen is
            // opened, so it does not wait for a code to be retrieved.
            Analytics.with(getContext()).track(
                    "Rewards - Voucher Selected",
                    new Properties().putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                            .putValue("merchant_id", v.getOwnerMerchant().getId())
                            .putValue("voucher_name", v.getHead())
                            .putValue("voucher_category", v.isExclusiveReward() ? "Rewards+" : "Regular"));
        }
    }
}
