/*
 * Lists a merchant's available vouchers through the base fragment's hooks and adds an
 * exclusive-rewards section. That section uses one of four panels, chosen by whether the rewards
 * are unlocked and whether the user is a logged-in postpaid user. For a logged-in postpaid user,
 * redeem and terms taps on an exclusive reward with a non-empty expiry first open
 * BottomSheetErRewardsPlusInfo, which either continues to the base action or starts unlocking.
 * Unlocking launches ActivityNto2ErPromo with extras read from the hosting
 * ActivityNto2MerchantDetails. The fields merchant, vivaProfile and v come from the base class.
 */
package com.selnenia.vivabahrain.feature.nontelcooffers2.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.nontelcooffers.model.MerchantVoucher;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2ErPromo;
import com.selnenia.vivabahrain.feature.nontelcooffers2.ActivityNto2MerchantDetails;
import com.selnenia.vivabahrain.feature.nontelcooffers2.element.BottomSheetErRewardsPlusInfo;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class FragmentNto2VouchersAvailable extends FragmentNto2VouchersBase {
    @Override
    protected ArrayList<MerchantVoucher> getVouchers() {
        return merchant.getVouchersAvailable();
    }

    @Override
    protected View getViewVoucher(View view, MerchantVoucher mv) {
        // A given view is reused and only filled in. Otherwise the unlocked layout is inflated
        // with no parent.
        if(view == null) view =  getLayoutInflater().inflate(R.layout.view_nto2_er_unlocked, null);

        ((TextView)view.findViewById(R.id.txtVoucherTitle)).setText(mv.getHead());
        // The validity date is converted from the yyyy-MM-dd pattern to dd MMM yyyy before it goes
        // into the "valid until" template.
        String date = String.format(getString(R.string.nto_merchant_details_validuntil), Environment.convertDateFormat(mv.getValidTo(), "yyyy-MM-dd", "dd MMM yyyy"));
        ((TextView)view.findViewById(R.id.txtValidationDate)).setText(date);

        TextView txtViewTerms = view.findViewById(R.id.txtViewTerms);
        // Each clickable view carries its voucher as a tag, so one shared listener can tell which
        // voucher was tapped.
        txtViewTerms.setTag(mv);
        txtViewTerms.setOnClickListener(clickListenerViewTerms);

        Button btnRedeem = view.findViewById(R.id.btnRedeem);
        // The button is looked up and checked for null, so layouts without a redeem button still
        // work.
        if(btnRedeem != null) {
            btnRedeem.setTag(mv);
            btnRedeem.setOnClickListener(clickListenerRedeem);
        }


        // The whole content area opens the terms too, not just the terms link.
        view.findViewById(R.id.clVoucherContent).setTag(mv);
        view.findViewById(R.id.clVoucherContent).setOnClickListener(clickListenerViewTerms);


        return view;
    }


    @Override
    protected int getPosition() {
        return 0;
    }


    @Override
    protected void displayExclusiveRewards() {
        // Nothing is shown for merchants without exclusive rewards. Otherwise the lock state picks
        // locked or unlocked, and the postpaid login check picks the postpaid or prepaid panel of
        // that pair.
        if(merchant.isMerchantWithExclusiveRewards()) {
            if(merchant.areExclusiveRewardsUnlocked()) {
                if(vivaProfile.isLoggedInPostpaidUser()) {
                    showPostpaidRewardsPlusUnlocked();
                } else {
                    showPrepaidExclusiveRewardsUnlocked();
                }
            } else {
                if(vivaProfile.isLoggedInPostpaidUser()) {
                    showPostpaidRewardsPlusLocked();
                } else {
                    showPrepaidExclusiveRewardsLocked();
                }
            }
        }
    }

    @Override
    protected void showSkeletons() {
        super.showSkeletons();

        // All four panels are hidden so that the later displayExclusiveRewards call leaves at most
        // the one it selects visible.
        v.findViewById(R.id.viewErLockedRewards).setVisibility(View.GONE);
        v.findViewById(R.id.viewErUnLockedRewards).setVisibility(View.GONE);
        v.findViewById(R.id.viewErLockedPostpaidRewards).setVisibility(View.GONE);
        v.findViewById(R.id.viewErUnLockedPostpaidRewards).setVisibility(View.GONE);
    }


    @Override
    protected void onRedeemVoucher(MerchantVoucher mv) {
        // Guards against a fragment that is detached, since the sheet needs the activity.
        if (getActivity() == null || getContext() == null) return;

        // The info sheet is shown only when all four conditions hold. For example, a prepaid user,
        // or an empty expiry string, goes straight to the base redeem.
        if(mv.isExclusiveReward() && vivaProfile.isLoggedInPostpaidUser() && merchant.getExclusiveRewardsExpiry() != null && !merchant.getExclusiveRewardsExpiry().isEmpty()) {
            // Inside this anonymous class a bare super would refer to the interface's Object
            // superclass, so the fragment's base method is reached through the qualified
            // FragmentNto2VouchersAvailable.super form.
            new BottomSheetErRewardsPlusInfo(getActivity()).display(merchant.getExclusiveRewardsExpiry(), new BottomSheetErRewardsPlusInfo.IRewardsPlusInfo() {
                @Override
                public void onRenewNow() {
                    onUnlockExclusiveRewards();
                }

                @Override
                public void onRedeemNow() {
                    // FOLLOW THROUGH TO THE METHOD IN THE BASE CLASS
                    FragmentNto2VouchersAvailable.super.onRedeemVoucher(mv);//OTHERWISE WE GET STACKOVERFLOW
                }
            });
        } else {
            // FOLLOW THROUGH TO THE METHOD IN THE BASE CLASS
            super.onRedeemVoucher(mv);
        }
    }
    @Override
    protected void onViewTermsClicked(MerchantVoucher mv) {
        if (getActivity() == null || getContext() == null) return;

        // Uses the same gate as redeem, but here "redeem now" continues to the base terms action
        // rather than to the base redeem.
        if(mv.isExclusiveReward() && vivaProfile.isLoggedInPostpaidUser() && merchant.getExclusiveRewardsExpiry() != null && !merchant.getExclusiveRewardsExpiry().isEmpty()) {
            new BottomSheetErRewardsPlusInfo(getActivity()).display(merchant.getExclusiveRewardsExpiry(), new BottomSheetErRewardsPlusInfo.IRewardsPlusInfo() {
                @Override
                public void onRenewNow() {
                    onUnlockExclusiveRewards();
                }

                @Override
                public void onRedeemNow() {
                    // FOLLOW THROUGH TO THE METHOD IN THE BASE CLASS
                    FragmentNto2VouchersAvailable.super.onViewTermsClicked(mv);//OTHERWISE WE GET STACKOVERFLOW
                }
            });
        } else {
            // FOLLOW THROUGH TO THE METHOD IN THE BASE CLASS
            super.onViewTermsClicked(mv);
        }
    }



    private void onUnlockExclusiveRewards() {
        // Silently does nothing unless the fragment is hosted by ActivityNto2MerchantDetails,
        // whose getters supply every extra below.
        if(!(getActivity() instanceof ActivityNto2MerchantDetails)) return;

        Intent intent = new Intent(getActivity(), ActivityNto2ErPromo.class);
        // A null list is replaced by an empty list, so the extra is always a list.
        intent.putExtra("RechargeAmountLIST", ((ActivityNto2MerchantDetails) getActivity()).getExclusiveRewardsRechargeAmounts() == null ? new ArrayList<>() : ((ActivityNto2MerchantDetails) getActivity()).getExclusiveRewardsRechargeAmounts());
        intent.putExtra("RECHARGE_AMOUNTS_IMAGE", ((ActivityNto2MerchantDetails) getActivity()).getExclusiveRewardsRechargeAmountsImage());
        // The boolean is passed as 1 or 0.
        intent.putExtra("IS_VOICE", ((ActivityNto2MerchantDetails) getActivity()).isVoice() ? 1 : 0);
        intent.putExtra("NUDGE_TYPE", ((ActivityNto2MerchantDetails) getActivity()).getNudgeType());
        // The request is started through the activity, so the result with request code 2188
        // reaches the activity's onActivityResult, not this fragment's.
        getActivity().startActivityForResult(intent, 2188);
    }



    private void showPrepaidExclusiveRewardsUnlocked() {
        // Returns early if the inflater cannot be used, before any view is touched.
        if(isLayoutInflaterInvalid()) return;

        View view = v.findViewById(R.id.viewErUnLockedRewards);
        LinearLayout llExclusiveRewards = view.findViewById(R.id.llExclusiveRewards);
        // Existing rows are cleared first, so repeated calls rebuild the list instead of appending
        // duplicates.
        llExclusiveRewards.removeAllViews();
        view.setVisibility(View.VISIBLE);



        // Expired
        if(merchant.getExclusiveRewardsExpiry() != null && merchant.getExclusiveRewardsExpiry().length() > 0) {
            ((TextView)view.findViewById(R.id.txtExclusiveRewardsExpired)).setText(merchant.getExclusiveRewardsExpiry());
            view.findViewById(R.id.txtExclusiveRewardsExpired).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtExclusiveRewardsExpired).setVisibility(View.GONE);
        }


        for(MerchantVoucher mv : getActiveVouchersExclusiveRewards()) {
            // A fresh view is passed in, so getViewVoucher fills it and does not inflate another
            // one.
            View vwErRewards = getViewVoucher(getLayoutInflater().inflate(R.layout.view_nto2_er_unlocked, null), mv);
            llExclusiveRewards.addView(vwErRewards);
        }
    }
    private void showPrepaidExclusiveRewardsLocked() {
        if(isLayoutInflaterInvalid()) return;

        View view = v.findViewById(R.id.viewErLockedRewards);
        LinearLayout llExclusiveRewards = view.findViewById(R.id.llExclusiveRewards);
        llExclusiveRewards.removeAllViews();
        view.setVisibility(View.VISIBLE);


        // The banner starts the unlock flow, with its own analytics event.
        view.findViewById(R.id.clExclusiveRewardsAccess).setOnClickListener(clickListenerUnlockExclusiveRewardsBanner);


        // Expired
        if(merchant.getExclusiveRewardsExpiry() != null && merchant.getExclusiveRewardsExpiry().length() > 0) {
            ((TextView)view.findViewById(R.id.txtExclusiveRewardsExpired)).setText(merchant.getExclusiveRewardsExpiry());
            view.findViewById(R.id.txtExclusiveRewardsExpired).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtExclusiveRewardsExpired).setVisibility(View.GONE);
        }


        for(MerchantVoucher mv : getActiveVouchersExclusiveRewards()) {
            // getViewVoucher first wires the content area to open the terms. The next lines then
            // retag the content area and replace that listener with the unlock one, so this order
            // must stay.
            View vwErLocked = getViewVoucher(getLayoutInflater().inflate(R.layout.view_nto2_er_locked, null), mv);
            vwErLocked.findViewById(R.id.clVoucherContent).setTag(mv);
            vwErLocked.findViewById(R.id.clVoucherContent).setOnClickListener(clickListenerUnlockExclusiveRewards);
            vwErLocked.findViewById(R.id.txtUnlockNow).setTag(mv);
            vwErLocked.findViewById(R.id.txtUnlockNow).setOnClickListener(clickListenerUnlockExclusiveRewards);
            llExclusiveRewards.addView(vwErLocked);
        }
    }

    /**
     * Same steps as the prepaid locked panel, but applied to the postpaid container.
     */
    private void showPostpaidRewardsPlusLocked() {
        if(isLayoutInflaterInvalid()) return;

        View view = v.findViewById(R.id.viewErLockedPostpaidRewards);
        LinearLayout llExclusiveRewards = view.findViewById(R.id.llExclusiveRewards);
        llExclusiveRewards.removeAllViews();
        view.setVisibility(View.VISIBLE);


        view.findViewById(R.id.clExclusiveRewardsAccess).setOnClickListener(clickListenerUnlockExclusiveRewardsBanner);


        // Expired
        if(merchant.getExclusiveRewardsExpiry() != null && merchant.getExclusiveRewardsExpiry().length() > 0) {
            ((TextView)view.findViewById(R.id.txtExclusiveRewardsExpired)).setText(merchant.getExclusiveRewardsExpiry());
            view.findViewById(R.id.txtExclusiveRewardsExpired).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtExclusiveRewardsExpired).setVisibility(View.GONE);
        }


        for(MerchantVoucher mv : getActiveVouchersExclusiveRewards()) {
            View vwErLocked = getViewVoucher(getLayoutInflater().inflate(R.layout.view_nto2_er_locked, null), mv);
            vwErLocked.findViewById(R.id.clVoucherContent).setTag(mv);
            vwErLocked.findViewById(R.id.clVoucherContent).setOnClickListener(clickListenerUnlockExclusiveRewards);
            vwErLocked.findViewById(R.id.txtUnlockNow).setTag(mv);
            vwErLocked.findViewById(R.id.txtUnlockNow).setOnClickListener(clickListenerUnlockExclusiveRewards);
            llExclusiveRewards.addView(vwErLocked);
        }
    }

    /**
     * Same steps as the prepaid unlocked panel, but applied to the postpaid container.
     */
    private void showPostpaidRewardsPlusUnlocked() {
        if(isLayoutInflaterInvalid()) return;

        View view = v.findViewById(R.id.viewErUnLockedPostpaidRewards);
        LinearLayout llExclusiveRewards = view.findViewById(R.id.llExclusiveRewards);
        llExclusiveRewards.removeAllViews();
        view.setVisibility(View.VISIBLE);



        // Expired
        if(merchant.getExclusiveRewardsExpiry() != null && merchant.getExclusiveRewardsExpiry().length() > 0) {
            ((TextView)view.findViewById(R.id.txtExclusiveRewardsExpired)).setText(merchant.getExclusiveRewardsExpiry());
            view.findViewById(R.id.txtExclusiveRewardsExpired).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtExclusiveRewardsExpired).setVisibility(View.GONE);
        }


        for(MerchantVoucher mv : getActiveVouchersExclusiveRewards()) {
            View vwErRewards = getViewVoucher(getLayoutInflater().inflate(R.layout.view_nto2_er_unlocked, null), mv);
            llExclusiveRewards.addView(vwErRewards);
        }
    }


    private final OnSingleClickListener clickListenerUnlockExclusiveRewards = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // Analytics is sent only when attached and when the tag is a voucher, whose head
            // becomes the label. The unlock call below runs either way.
            if(getContext() != null && v.getTag() instanceof MerchantVoucher) {
                Analytics.with(getContext()).track("Rewards - Unlock now clicked", new Properties()
                        .putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest")
                        .putValue("label", ((MerchantVoucher)v.getTag()).getHead())
                        .putValue("merchant_id", merchant.getId()));
            }

            onUnlockExclusiveRewards();
        }
    };
    private final OnSingleClickListener clickListenerUnlockExclusiveRewardsBanner = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            if(getContext() != null) {
                // Banner taps have no voucher tag, so only the user type is tracked.
                Analytics.with(getContext()).track("Rewards - Renew banner clicked", new Properties()
                        .putValue("user_type", vivaProfile.isLoggedIn() ? "login" : "guest"));
            }
            onUnlockExclusiveRewards();
        }
    };



    /**
     * Builds a new list of only the active exclusive-reward vouchers, leaving the merchant's list
     * unchanged. An empty result leaves the panel with no rows.
     */
    private ArrayList<MerchantVoucher> getActiveVouchersExclusiveRewards() {
        ArrayList<MerchantVoucher> vouchers = new ArrayList<>();
        for(MerchantVoucher mv : merchant.getVouchersExclusiveRewards()) {
            if(mv.isActive()) vouchers.add(mv);
        }

        return vouchers;
    }
}
