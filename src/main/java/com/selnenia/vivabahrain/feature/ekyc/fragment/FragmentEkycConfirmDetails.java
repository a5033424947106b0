/*
 * Shows the applicant's identity details for confirmation, and offers a manual-entry sheet when
 * they can't be fetched. onInitialize hides the page, then update runs updateUI. updateUI writes
 * values from the order's SumSub information into the hidden fields and asks the host for a SumSub
 * token for SUMSUB_GCC. On success the host's applicant data is fetched, and its arrival reveals
 * the page and overwrites the fields; either failure opens the manual sheet instead. Continue asks
 * the host to validate the order and moves forward only from that callback.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc.ActivityEkycConfirmDetailsManualSuccess;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.base.ActivityEkycBase;
import com.selnenia.vivabahrain.feature.ekyc.element.BottomSheetDialogConfirmDetailsManual;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.selnenia.vivabahrain.feature.ekyc.model.SumSubInformation;
import com.segment.analytics.Analytics;

public class FragmentEkycConfirmDetails extends FragmentEkycBase {

    public FragmentEkycConfirmDetails(IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_confirmdetails;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        loadComponents();

        v.findViewById(R.id.txtClickHere).setOnClickListener(clickListenerClickHere);
        v.findViewById(R.id.btnContinue).setOnClickListener(clickListenerContinue);

        // The page stays hidden until onDataRetrieved calls showPage, so the order-based values
        // alone are never shown; on a failure the manual sheet opens over the hidden page.
        hidePage();

        // The order comes from the ORDER parcelable argument; without it updateUI doesn't run from
        // here and the page stays hidden until update is called.
        if (getArguments() != null && getArguments().getParcelable("ORDER") != null) {
            update((Order) getArguments().getParcelable("ORDER"));
        }
    }

    @Override
    protected void updateUI() {
        // order must be set before this runs; a missing SumSub block blanks the fields rather than
        // failing.
        SumSubInformation sumSubInformation = order.getSumsubInformation();
        ((TextView) v.findViewById(R.id.txtFullNameValue)).setText(sumSubInformation == null ? "" : sumSubInformation.getFullname());
        // In right-to-left locales the name, nationality and ID fields are forced to RTL text
        // direction; the birth and expiry dates keep their default direction.
        if(Environment.isRTL(getContext())){
            v.findViewById(R.id.txtFullNameValue).setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        ((TextView) v.findViewById(R.id.txtBirthDateValue)).setText(sumSubInformation == null ? "" : sumSubInformation.getDateOfBirth());
        ((TextView) v.findViewById(R.id.txtNationalityValue)).setText(sumSubInformation == null ? "" : sumSubInformation.getNationality());
        if(Environment.isRTL(getContext())){
            v.findViewById(R.id.txtNationalityValue).setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        ((TextView) v.findViewById(R.id.txtIDNumberValue)).setText(sumSubInformation == null ? "" : sumSubInformation.getId());
        if(Environment.isRTL(getContext())){
            v.findViewById(R.id.txtIDNumberValue).setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        ((TextView) v.findViewById(R.id.txtExpiryValue)).setText(sumSubInformation == null ? "" : sumSubInformation.getExpiryDate());

        // The token itself is ignored; only the success or error outcome of the SumSub step
        // matters here.
        activityCallBack.getSumSubToken(this.getClass(), Order.InformationType.SUMSUB_GCC, new IEkycActivity.ISumSubTokenListener() {
            @Override
            public void onTokenRetrieved(String token, String flowName) {
                // No Need
            }

            @Override
            public void onSumSubSuccess() {
                activityCallBack.getApplicantData(FragmentEkycConfirmDetails.this.getClass(), new IEkycActivity.IApplicantDataListener() {
                    @Override
                    public void onDataRetrieved(String fullName, String birthDate, String nationality, String idNumber, String idExpiry) {
                        showPage();

                        ((TextView) v.findViewById(R.id.txtFullNameValue)).setText(fullName);
                        ((TextView) v.findViewById(R.id.txtBirthDateValue)).setText(birthDate);
                        ((TextView) v.findViewById(R.id.txtNationalityValue)).setText(nationality);
                        ((TextView) v.findViewById(R.id.txtIDNumberValue)).setText(idNumber);
                        ((TextView) v.findViewById(R.id.txtExpiryValue)).setText(idExpiry);
                    }

                    @Override
                    public void onDataError() {
                        // Passing null marks the failure path, so dismissing the sheet without
                        // submitting leaves this screen.
                        showSheetConfirmDetailsManual(null);
                    }

                });
            }

            @Override
            public void onSumSubError() {
                showSheetConfirmDetailsManual(null);
            }
        });
    }

    //region PRIVATE

    private void loadComponents() {

    }

    /**
     * A null fullname comes from a failed fetch, or from the edit link when the order has no
     * SumSub information. In that case dismissing returns to the previous step, but only if the
     * host still shows this fragment, so a late dismissal doesn't pop another step. With a name,
     * dismissing leaves the user here.
     */
    private void showSheetConfirmDetailsManual(String fullname) {
        // Skips the sheet when the fragment is detached or its inflater is unusable, as when a
        // callback arrives late.
        if (getContext() == null || isLayoutInflaterInvalid()) {
            return;
        }

        BottomSheetDialogConfirmDetailsManual sheetConfirmDetailsManual = new BottomSheetDialogConfirmDetailsManual(getContext(), fullname);
        sheetConfirmDetailsManual.display(new BottomSheetDialogConfirmDetailsManual.IBottomSheetDialogConfirmDetailsManual() {
            @Override
            public void onDismissed() {
                if(fullname == null && activityCallBack.matchCurrentFragmentClass(FragmentEkycConfirmDetails.class)){
                    goBack();
                }
            }

            @Override
            public void onSubmit(String fullName, String contactNumber, String email) {
                // The success screen is started from the host activity with request code 2092, so
                // its result goes to the activity's onActivityResult.
                activityCallBack.submitManualDetails(FragmentEkycConfirmDetails.this.getClass(), fullName, contactNumber, email, () -> {
                    if (getActivity() == null) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), ActivityEkycConfirmDetailsManualSuccess.class);
                    getActivity().startActivityForResult(intent, 2092);
                });
            }
        });
    }

    private void hidePage() {
        v.findViewById(R.id.txtHeader).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.svContent).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.btnContinue).setVisibility(View.INVISIBLE);
    }

    private void showPage() {
        v.findViewById(R.id.txtHeader).setVisibility(View.VISIBLE);
        v.findViewById(R.id.svContent).setVisibility(View.VISIBLE);
        v.findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);

        // Without a host activity the page is still revealed, but no screen event or toolbar title
        // is set; the host must be an ActivityEkycBase for the cast.
        if (getActivity() != null) {
            Analytics.with(getActivity()).screen("EKYC - Confirm Your Details");
            ((ActivityEkycBase) getActivity()).setToolbarTitle(R.string.ekyc_confirmdetails_title, true);
        }
    }

    //endregion PRIVATE

    //region LISTENERS

    private final View.OnClickListener clickListenerContinue = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            continueClick();
        }
    };

    private final View.OnClickListener clickListenerClickHere = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clickHereClick();
        }
    };

    private void clickHereClick(){
        // Prefills the sheet with the SumSub full name when present; with none, null is passed and
        // the sheet behaves as on the failure path.
        showSheetConfirmDetailsManual(order.getSumsubInformation() == null ? null : order.getSumsubInformation().getFullname());

        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - Edit Details Clicked");
        }
    }

    private void continueClick() {
        // The analytics event below is sent as soon as Continue is tapped, before validation
        // reports back; moveForward runs only from the validation callback.
        activityCallBack.validateOrder(FragmentEkycConfirmDetails.this.getClass(),
                () -> activityCallBack.moveForward(FragmentEkycConfirmDetails.this.getClass()));

        if (getContext() != null) {
            Analytics.with(getContext()).track("EKYC - User Details Confirmed");
        }
    }

    //endregion LISTENERS
}
