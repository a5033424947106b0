package com.selnenia.vivabahrain.fragments;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.StcLineBenefit;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.segment.analytics.Analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Account summary fragment that inserts a postpaid benefits view and a roaming benefits view into
 * llContent.
 */
public class FragmentSTCAccountSummary extends FragmentBase {

    private LinearLayout llContent = null;
    private View viewNormalBenefits = null;
    private View viewRoamingBenefits = null;
    private long benefitsCallKey = 0;

    private final View.OnClickListener clickListenerManageAddOns = v -> this.manageAddOnsClick();
    private final View.OnClickListener clickListenerActivateAddOns = view -> this.activateAddOnsClick();
    /**
     * The clicked view's tag must be the ArrayList<StcLineBenefit> set by the
     * populate...WithInternational methods, or this cast fails.
     */
    private final View.OnClickListener clickListenerGroupedPostpaidBenefits = v -> this.groupedPostpaidBenefitsClicked((ArrayList<StcLineBenefit>) v.getTag());
    // Position in llContent at which the benefits views are inserted
    private int index = 0;

    private void loadPostpaidBenefits(boolean isRefresh, StcLine stcLine) {

        // The start time in milliseconds serves as a request token; only the request whose token
        // still matches when its result is posted back may update the views.
        benefitsCallKey = new Date().getTime();
        long localCallKey = benefitsCallKey;

        llContent.setVisibility(View.VISIBLE);
        // Old views are removed before new ones are inflated, so repeated loads do not stack
        // duplicate sections.
        if (viewNormalBenefits != null) {
            llContent.removeView(viewNormalBenefits);
        }
        if (viewRoamingBenefits != null) {
            llContent.removeView(viewRoamingBenefits);
        }

        // Without an inflater the old sections stay removed and nothing replaces them.
        if (!checkLayoutInflater()) return;

        viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_postpaid_benefits, null);
        // Normal benefits go at index and roaming directly after it at index + 1.
        llContent.addView(viewNormalBenefits, index);
        SkeletonLayout nbSkeleton = viewNormalBenefits.findViewById(R.id.skeletonclbenefits);
        // Skeleton placeholders stay until the background result is posted back to the handler.
        nbSkeleton.showSkeleton();
        ((SkeletonLayout) viewNormalBenefits.findViewById(R.id.skeletonllbenefits1)).showSkeleton();
        ((SkeletonLayout) viewNormalBenefits.findViewById(R.id.skeletonllbenefits2)).showSkeleton();
        viewRoamingBenefits  = getLayoutInflater().inflate(R.layout.acct_summary_view_roaming_benefits, null);
        llContent.addView(viewRoamingBenefits, index + 1);
        SkeletonLayout rbSkeleton = viewRoamingBenefits.findViewById(R.id.skeletonclroamingbenefits);
        rbSkeleton.showSkeleton();
        ((SkeletonLayout) viewRoamingBenefits.findViewById(R.id.skeletonllroamingbenefits1)).showSkeleton();
        ((SkeletonLayout) viewRoamingBenefits.findViewById(R.id.skeletonllroamingbenefits2)).showSkeleton();

        // Fetch benefits
        (new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();

            DataResult result = dataAccess.getAccountSummaryBenefitsNative(stcLine.getMsisdn(), isRefresh, true);
            handler.post(() -> {

                // A newer load has replaced benefitsCallKey since this request started, so this
                // result belongs to a superseded request and is dropped rather than drawn into
                // views that have already been replaced.
                if (localCallKey != benefitsCallKey) {
                    return;
                }

                // The activate add-ons block stays hidden in both the success and the failure
                // path.
                viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setVisibility(View.GONE);
                viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setOnClickListener(clickListenerActivateAddOns);

                // The normal-benefits skeleton is always released. The roaming skeleton is
                // revealed only on success and hidden on failure.
                nbSkeleton.showOriginal();

                if (result.failed()) {
                    ((LinearLayout)viewNormalBenefits.findViewById(R.id.llBenefits)).setVisibility(View.GONE);
                    rbSkeleton.setVisibility(View.GONE);
                    ((LinearLayout)viewRoamingBenefits.findViewById(R.id.llRoamingBenefits)).setVisibility(View.GONE);

                    View viewBenefitsError = viewNormalBenefits.findViewById(R.id.clBenefitsError);
                    viewBenefitsError.findViewById(R.id.viewActiveBenefits).setOnClickListener(clickListenerManageAddOns);
                    viewBenefitsError.setVisibility(View.VISIBLE);
                    viewBenefitsError.findViewById(R.id.viewActiveBenefits).setOnClickListener(clickListenerManageAddOns);
                    if (result.failedWithApiError()) {
                        // On an API error the result data holds the APIError rather than the
                        // benefits result.
                        ParseProvider.APIError apiError = (ParseProvider.APIError) result.getData();
                        String errorMessage = getSingleErrorMessage(apiError);
                        ((TextView) viewBenefitsError.findViewById(R.id.txtBenefitsError)).setText(errorMessage);
                    } else {
                        ((TextView) viewBenefitsError.findViewById(R.id.txtBenefitsError)).setText(R.string.err_generic);
                    }
                } else {
                    rbSkeleton.showOriginal();
                    ParseProvider.AccountSummaryBenefitsResult asBenefitsResult = (ParseProvider.AccountSummaryBenefitsResult) result.getData();

                    // If any of the four lists has entries, both sections are drawn. Only when all
                    // four are empty is the "no add-ons" state shown and the analytics event
                    // tracked.
                    if (asBenefitsResult.benefits.size() != 0 || asBenefitsResult.roamingBenefits.size() != 0 ||
                            asBenefitsResult.internationalMinutes.size() != 0 || asBenefitsResult.internationalBonus.size() != 0) {
                        displayPostpaidBenefits(viewNormalBenefits, asBenefitsResult.benefits, asBenefitsResult.internationalMinutes, asBenefitsResult.internationalBonus);
                        displayRoamingBenefits(viewRoamingBenefits, asBenefitsResult.roamingBenefits);
                    } else {
                        viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                        ((TextView) viewNormalBenefits.findViewById(R.id.txtBenefits)).setText(R.string.accountsummary_myaddons);
                        viewNormalBenefits.findViewById(R.id.llNoAddons).setVisibility(View.VISIBLE);

                        rbSkeleton.setVisibility(View.GONE);
                        viewRoamingBenefits.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);

                        // A null context means the fragment is detached, so the analytics event is
                        // skipped.
                        if (getContext() != null) {
                            Analytics.with(getContext()).track("AS - No Remaining Benefits Displayed");
                        }
                    }
                }
            });
        })).start();
    }

    /**
     * Unlike loadPostpaidBenefits, no skeleton is shown: the views are built only after the result
     * arrives. The index parameter hides the index field.
     */
    private void loadPostpaidBenefitsAltered(boolean isRefresh, StcLine stcLine, int index) {

        benefitsCallKey = new Date().getTime();
        long localCallKey = benefitsCallKey;

        (new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();
            DataResult result = dataAccess.getAccountSummaryBenefitsNative(stcLine.getMsisdn(), isRefresh, true);
            handler.post(() -> {
                if (localCallKey != benefitsCallKey) {
                    return;
                }

                revealPostpaidBenefits(result, index);
            });
        })).start();
    }

    private void revealPostpaidBenefits(DataResult result, int index) {
        llContent.setVisibility(View.VISIBLE);
        if (viewNormalBenefits != null) {
            llContent.removeView(viewNormalBenefits);
        }
        if (viewRoamingBenefits != null) {
            llContent.removeView(viewRoamingBenefits);
        }

        if (!checkLayoutInflater()) return;

        // Both sections are placed right after the position returned for the plans view, at +1 and
        // +2.
        int mpIndex = getMyPlansViewPosition(index);
        viewNormalBenefits = getLayoutInflater().inflate(R.layout.acct_summary_view_postpaid_benefits, null);
        llContent.addView(viewNormalBenefits, mpIndex + 1);
        viewRoamingBenefits  = getLayoutInflater().inflate(R.layout.acct_summary_view_roaming_benefits, null);
        llContent.addView(viewRoamingBenefits, mpIndex + 2);

        viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setVisibility(View.GONE);
        viewRoamingBenefits.findViewById(R.id.clActivateAddOns).setOnClickListener(clickListenerActivateAddOns);

        if (result.failed()) {
            ((LinearLayout)viewNormalBenefits.findViewById(R.id.llBenefits)).setVisibility(View.GONE);
            viewRoamingBenefits.findViewById(R.id.skeletonclroamingbenefits).setVisibility(View.GONE);
            ((LinearLayout)viewRoamingBenefits.findViewById(R.id.llRoamingBenefits)).setVisibility(View.GONE);

            View viewBenefitsError = viewNormalBenefits.findViewById(R.id.clBenefitsError);
            viewBenefitsError.setVisibility(View.VISIBLE);
            viewBenefitsError.findViewById(R.id.viewActiveBenefits).setOnClickListener(clickListenerManageAddOns);
            if (result.failedWithApiError()) {
                ParseProvider.APIError apiError = (ParseProvider.APIError) result.getData();
                String errorMessage = getSingleErrorMessage(apiError);
                ((TextView) viewBenefitsError.findViewById(R.id.txtBenefitsError)).setText(errorMessage);
            } else {
                ((TextView) viewBenefitsError.findViewById(R.id.txtBenefitsError)).setText(R.string.err_generic);
            }
        } else {

            ParseProvider.AccountSummaryBenefitsResult asBenefitsResult = (ParseProvider.AccountSummaryBenefitsResult) result.getData();

            if (asBenefitsResult.benefits.size() != 0 || asBenefitsResult.roamingBenefits.size() != 0 ||
                    asBenefitsResult.internationalMinutes.size() != 0 || asBenefitsResult.internationalBonus.size() != 0) {
                displayPostpaidBenefits(viewNormalBenefits, asBenefitsResult.benefits, asBenefitsResult.internationalMinutes, asBenefitsResult.internationalBonus);
                displayRoamingBenefits(viewRoamingBenefits, asBenefitsResult.roamingBenefits);
            } else {
                viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
                ((TextView) viewNormalBenefits.findViewById(R.id.txtBenefits)).setText(R.string.accountsummary_myaddons);
                viewNormalBenefits.findViewById(R.id.llNoAddons).setVisibility(View.VISIBLE);

                viewRoamingBenefits.findViewById(R.id.llRoamingBenefits).setVisibility(View.GONE);

                if (getContext() != null) {
                    Analytics.with(getContext()).track("AS - No Remaining Benefits Displayed");
                }
            }
        }
    }

    /**
     * Lays benefits out two per row. An item tagged "Plan Data Allowance" gets a full-width row of
     * its own. Any other item is held in slot 1 until a second one fills slot 2, and then the row
     * is added. International minutes, then bonus, each take the next free slot as one grouped
     * cell. A slot 1 still waiting at the end is widened to full width. For example, with benefits
     * A, Data, B, C, non-empty minutes and no bonus, the rows are Data, A|B, C|minutes and then
     * the expand row.
     */
    private void displayPostpaidBenefits(View viewNormalBenefits, ArrayList<StcLineBenefit> benefits, ArrayList<StcLineBenefit> internationalMinutes, ArrayList<StcLineBenefit> internationalBonus) {

        // Nothing to show, so the placeholder and the list are hidden. Roaming is handled
        // separately by displayRoamingBenefits.
        if (benefits.size() == 0 && internationalMinutes.size() == 0 && internationalBonus.size() == 0) {
            viewNormalBenefits.findViewById(R.id.skeletonclbenefits).setVisibility(View.GONE);
            viewNormalBenefits.findViewById(R.id.llBenefits).setVisibility(View.GONE);
            return;
        }

        LinearLayout llAddonsSelector = viewNormalBenefits.findViewById(R.id.llBenefits);
        // The list is cleared first so that redrawing into the same view does not duplicate rows.
        llAddonsSelector.removeAllViews();

        //handle own benefits
        View viewSelector = null;
        Iterator<StcLineBenefit> iterator = benefits.iterator();
        while (iterator.hasNext()) {
            StcLineBenefit benefit = iterator.next();

            // Returning here discards any held half row and skips the expand row, so the list may
            // be left partly built.
            if (!checkLayoutInflater()) return;

            if (benefit.getTagID() != null && benefit.getTagID().equalsIgnoreCase("Plan Data Allowance")) {
                View viewMeter = getLayoutInflater().inflate(R.layout.acct_summary_item_postpaid_benefit, null);
                viewMeter.findViewById(R.id.clBenefit2).setVisibility(View.GONE);
                ((ConstraintLayout.LayoutParams) viewMeter.findViewById(R.id.clBenefit1).getLayoutParams()).matchConstraintPercentWidth = 1.0f;
                populatePostpaidBenefit1WithMeter(viewMeter, benefit);
                llAddonsSelector.addView(viewMeter);
            } else {
                if (viewSelector == null) {
                    viewSelector = getLayoutInflater().inflate(R.layout.acct_summary_item_postpaid_benefit, null);
                    populatePostpaidBenefit1WithMeter(viewSelector, benefit);
                    // The half-filled row is not added yet; it waits for a partner or for the
                    // leftover handling below.
                    continue;
                }
                populatePostpaidBenefit2WithMeter(viewSelector, benefit);
                llAddonsSelector.addView(viewSelector);
                viewSelector = null;
            }
        }

        // A pending slot 1 cell takes the minutes as its slot 2 and completes the row; otherwise
        // the minutes start a new row.
        if (internationalMinutes.size() > 0) {
            if (viewSelector != null) {
                populatePostpaidBenefit2WithInternational(viewSelector, internationalMinutes);
                llAddonsSelector.addView(viewSelector);
                viewSelector = null;
            } else {
                viewSelector = getLayoutInflater().inflate(R.layout.acct_summary_item_postpaid_benefit, null);
                populatePostpaidBenefit1WithInternational(viewSelector, internationalMinutes);
                viewSelector.findViewById(R.id.clBenefit2).setVisibility(View.GONE);
                ((ConstraintLayout.LayoutParams)viewSelector.findViewById(R.id.clBenefit1).getLayoutParams()).matchConstraintPercentWidth = 1.0f;
            }
        }

        if (internationalBonus.size() > 0) {
            if (viewSelector != null) {
                populatePostpaidBenefit2WithInternational(viewSelector, internationalBonus);
                llAddonsSelector.addView(viewSelector);
                viewSelector = null;
            } else {
                viewSelector = getLayoutInflater().inflate(R.layout.acct_summary_item_postpaid_benefit, null);
                populatePostpaidBenefit1WithInternational(viewSelector, internationalBonus);
                viewSelector.findViewById(R.id.clBenefit2).setVisibility(View.GONE);
            }
        }

        // Covers a lone leftover cell from either loop: slot 2 is hidden and slot 1 is stretched
        // across the row before it is added.
        if (viewSelector != null) {
            viewSelector.findViewById(R.id.clBenefit2).setVisibility(View.GONE);
            ((ConstraintLayout.LayoutParams)viewSelector.findViewById(R.id.clBenefit1).getLayoutParams()).matchConstraintPercentWidth = 1.0f;
            llAddonsSelector.addView(viewSelector);
        }

        // The expand row that opens add-on management is always appended last, when an inflater is
        // available.
        if (checkLayoutInflater()) {
            View viewEx = getLayoutInflater().inflate(R.layout.addons_view_benefits_expand, null);
            viewEx.findViewById(R.id.clAddonsActiveExpand).setOnClickListener(clickListenerManageAddOns);
            llAddonsSelector.addView(viewEx);
        }
    }

    private void populatePostpaidBenefit1WithMeter(View viewSelector, StcLineBenefit benefit) {
        // getString and Environment.isRTL need a context, so a detached fragment leaves this cell
        // unpopulated.
        if (getContext() == null) return;

        // Always show text
        viewSelector.findViewById(R.id.ivSelector1).setVisibility(View.GONE);
        viewSelector.findViewById(R.id.txtRemaining1).setVisibility(View.GONE);
        ((TextView)viewSelector.findViewById(R.id.txtTitle1)).setText(benefit.getDisplayName());
        ((TextView)viewSelector.findViewById(R.id.txtRest1)).setGravity(Environment.isRTL(getContext()) ? Gravity.START : Gravity.END);
        if (benefit.isUnlimited()) {
            ((TextView) viewSelector.findViewById(R.id.txtSubTitle1)).setText(R.string.accountsummary_mybenefits_unlimited);
            ((TextView) viewSelector.findViewById(R.id.txtRest1)).setVisibility(View.GONE);
        } else {
            // Data units get the formatted value-with-unit string; any other unit shows the raw
            // value.
            if (benefit.getUnitType().equalsIgnoreCase("MB") || benefit.getUnitType().equalsIgnoreCase("GB") || benefit.getUnitType().equalsIgnoreCase("TB")) {
                ((TextView) viewSelector.findViewById(R.id.txtSubTitle1)).setText(String.format(getString(R.string.accountsummary_mybenefits_gigs), benefit.getValueStr(), benefit.getUnitType()));
            } else {
                ((TextView) viewSelector.findViewById(R.id.txtSubTitle1)).setText(benefit.getValueStr());
            }
            ((TextView) viewSelector.findViewById(R.id.txtRest1)).setVisibility(View.VISIBLE);
            // A null or blank original value leaves the "out of" text empty. An empty unit shows a
            // bare "/ X" instead of the formatted string.
            if (benefit.getOriginalValueStr() != null && benefit.getOriginalValueStr().trim().length() != 0) {
                if (benefit.getUnitType().length() == 0) {
                    ((TextView) viewSelector.findViewById(R.id.txtRest1)).setGravity(Environment.isRTL(getContext()) ? Gravity.LEFT : Gravity.RIGHT);
                    ((TextView) viewSelector.findViewById(R.id.txtRest1)).setText("/ " + benefit.getOriginalValueStr());
                } else {
                    ((TextView) viewSelector.findViewById(R.id.txtRest1)).setText(String.format(getString(R.string.accountsummary_mybenefits_outof), benefit.getOriginalValueStr(), benefit.getUnitType()).trim());
                }
            } else {
                ((TextView) viewSelector.findViewById(R.id.txtRest1)).setText("");
            }
        }

        // Always show meter
        viewSelector.findViewById(R.id.clMeter1).setVisibility(View.VISIBLE);
        float fillAmount;
        // Meter fill is value / originalValue. For example, 3 of 10 gives 0.3 filled and 0.7
        // empty. An originalValue of zero or less shows a full bar and avoids dividing by zero.
        if (benefit.getOriginalValue() > 0) {
            fillAmount = (float) ((1.0d * benefit.getValue()) / (1.0d * benefit.getOriginalValue()));
        } else {
            fillAmount = 1.0f;
        }
        ((ConstraintLayout.LayoutParams) viewSelector.findViewById(R.id.clMeter1).findViewById(R.id.llFilled1).getLayoutParams()).matchConstraintPercentWidth = fillAmount;
        ((ConstraintLayout.LayoutParams) viewSelector.findViewById(R.id.clMeter1).findViewById(R.id.llEmpty1).getLayoutParams()).matchConstraintPercentWidth = 1.0f - fillAmount;

    }

    private void populatePostpaidBenefit2WithMeter(View viewSelector, StcLineBenefit benefit) {
        if (getContext() == null) return;

        // Always show text
        viewSelector.findViewById(R.id.ivSelector2).setVisibility(View.GONE);
        viewSelector.findViewById(R.id.txtRemaining2).setVisibility(View.GONE);
        ((TextView) viewSelector.findViewById(R.id.txtTitle2)).setText(benefit.getDisplayName());
        ((TextView) viewSelector.findViewById(R.id.txtRest2)).setGravity(Environment.isRTL(getContext()) ? Gravity.START : Gravity.END);
        if (benefit.isUnlimited()) {
            ((TextView) viewSelector.findViewById(R.id.txtSubTitle2)).setText(R.string.accountsummary_mybenefits_unlimited);
            ((TextView) viewSelector.findViewById(R.id.txtRest2)).setVisibility(View.GONE);
        } else {
            // Unlike slot 1, MB is not in this list, so MB values in slot 2 show without their
            // unit.
            if (benefit.getUnitType().equalsIgnoreCase("GB") || benefit.getUnitType().equalsIgnoreCase("TB")) {
                ((TextView) viewSelector.findViewById(R.id.txtSubTitle2)).setText(String.format(getString(R.string.accountsummary_mybenefits_gigs), benefit.getValueStr(), benefit.getUnitType()));
            } else {
                ((TextView) viewSelector.findViewById(R.id.txtSubTitle2)).setText(String.valueOf(benefit.getValueStr()));
            }
            ((TextView) viewSelector.findViewById(R.id.txtRest2)).setVisibility(View.VISIBLE);
            if (benefit.getOriginalValueStr() != null && benefit.getOriginalValueStr().trim().length() != 0) {
                if (benefit.getUnitType().length() == 0) {
                    ((TextView) viewSelector.findViewById(R.id.txtRest2)).setGravity(Environment.isRTL(getContext()) ? Gravity.LEFT : Gravity.RIGHT);
                    ((TextView) viewSelector.findViewById(R.id.txtRest2)).setText("/ " + benefit.getOriginalValueStr());
                } else {
                    ((TextView) viewSelector.findViewById(R.id.txtRest2)).setText(String.format(getString(R.string.accountsummary_mybenefits_outof), benefit.getOriginalValueStr(), benefit.getUnitType()).trim());
                }
            } else {
                ((TextView) viewSelector.findViewById(R.id.txtRest2)).setText("");
            }
        }

        // Always show meter
        viewSelector.findViewById(R.id.clMeter2).setVisibility(View.VISIBLE);
        float fillAmount;
        if (benefit.getOriginalValue() > 0) {
            fillAmount = (float) ((1.0d * benefit.getValue()) / (1.0d * benefit.getOriginalValue()));
        } else {
            fillAmount = 1.0f;
        }
        ((ConstraintLayout.LayoutParams) viewSelector.findViewById(R.id.clMeter2).findViewById(R.id.llFilled2).getLayoutParams()).matchConstraintPercentWidth = fillAmount;
        ((ConstraintLayout.LayoutParams) viewSelector.findViewById(R.id.clMeter2).findViewById(R.id.llEmpty2).getLayoutParams()).matchConstraintPercentWidth = 1.0f - fillAmount;

    }

    private void populatePostpaidBenefit1WithInternational(View viewSelector, ArrayList<StcLineBenefit> items) {

        // Always show text
        viewSelector.findViewById(R.id.ivSelector1).setVisibility(View.VISIBLE);
        viewSelector.findViewById(R.id.txtRemaining1).setVisibility(View.VISIBLE);
        viewSelector.findViewById(R.id.clMeter1).setVisibility(View.GONE);
        viewSelector.findViewById(R.id.txtRest1).setVisibility(View.GONE);

        ((TextView)viewSelector.findViewById(R.id.txtTitle1)).setText(items.get(0).getDisplayName());
        String valueText;
        // Values from 2 to 10 inclusive use the _var minutes string; all other values use the
        // plain one.
        if (items.get(0).getValue() >= 2 && items.get(0).getValue() <= 10) {
            valueText = String.format(getString(R.string.accountsummary_mybenefits_mins_var), items.get(0).getValueStr());
        } else {
            valueText = String.format(getString(R.string.accountsummary_mybenefits_mins), items.get(0).getValueStr());
        }
        ((TextView)viewSelector.findViewById(R.id.txtRemaining1)).setText(valueText);
        ((TextView)viewSelector.findViewById(R.id.txtSubTitle1)).setText(items.get(0).getApiDisplayName());

        // The whole list goes into the tag so the grouped-benefits click can show every entry.
        // Only the first item is rendered here, so items must not be empty; callers check size() >
        // 0 before calling.
        viewSelector.findViewById(R.id.clSubtitle1).setTag(items);
        viewSelector.findViewById(R.id.clSubtitle1).setBackgroundResource(R.drawable.ripple_item);
        viewSelector.findViewById(R.id.clSubtitle1).setOnClickListener(clickListenerGroupedPostpaidBenefits);
    }

    private void populatePostpaidBenefit2WithInternational(View viewSelector, ArrayList<StcLineBenefit> items) {

        // Always show text
        viewSelector.findViewById(R.id.ivSelector2).setVisibility(View.VISIBLE);
        viewSelector.findViewById(R.id.txtRemaining2).setVisibility(View.VISIBLE);
        viewSelector.findViewById(R.id.clMeter2).setVisibility(View.GONE);
        viewSelector.findViewById(R.id.txtRest2).setVisibility(View.GONE);

        ((TextView)viewSelector.findViewById(R.id.txtTitle2)).setText(items.get(0).getDisplayName());
        String valueText;
        if (items.get(0).getValue() >= 2 && items.get(0).getValue() <= 10) {
            valueText = String.format(getString(R.string.accountsummary_mybenefits_mins_var), items.get(0).getValueStr());
        } else {
            valueText = String.format(getString(R.string.accountsummary_mybenefits_mins), items.get(0).getValueStr());
        }
        ((TextView)viewSelector.findViewById(R.id.txtRemaining2)).setText(valueText);
        ((TextView)viewSelector.findViewById(R.id.txtSubTitle2)).setText(items.get(0).getApiDisplayName());

        viewSelector.findViewById(R.id.clSubtitle2).setTag(items);
        viewSelector.findViewById(R.id.clSubtitle2).setBackgroundResource(R.drawable.ripple_item);
        viewSelector.findViewById(R.id.clSubtitle2).setOnClickListener(clickListenerGroupedPostpaidBenefits);
    }
}
