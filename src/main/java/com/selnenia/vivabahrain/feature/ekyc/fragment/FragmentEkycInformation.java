/*
 * Drives the identity-information step, in which the user verifies with either a GCC document or a
 * passport through SumSub. Each option asks the host activity for a SumSub token for its type.
 * When SumSub succeeds, the fragment fetches the applicant data, wraps it in SumSubInformation and
 * moves forward with it. A SumSub error, or a failure to fetch the applicant data, opens a bottom
 * sheet where the user types their details by hand instead. When an ORDER argument is passed in,
 * updateUI locks the screen to that order's information type and restarts that option's flow.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.ekyc.ActivityEkycConfirmDetailsManualSuccess;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.element.BottomSheetDialogConfirmDetailsManual;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.selnenia.vivabahrain.feature.ekyc.model.SumSubInformation;

public class FragmentEkycInformation extends FragmentEkycBase {

    public FragmentEkycInformation(final IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_information;
    }

    @Override
    protected void onInitialize(final Bundle savedInstanceState) {
        loadComponents();

        v.findViewById(R.id.llGcc).setOnClickListener(clickListenerGcc);
        v.findViewById(R.id.llPassport).setOnClickListener(clickListenerPassport);

        // Only an ORDER passed in the arguments triggers update here; without one, both options
        // stay available.
        if (getArguments() != null &&
                getArguments().getParcelable("ORDER") != null) {
            update(getArguments().getParcelable("ORDER"));
        }
    }

    @Override
    protected void updateUI() {

        // An order whose state is not NA already has an information type, so the other option is
        // faded and loses its listener. The chosen option's listener is then called directly, so
        // the SumSub flow starts again without a tap.
        if (!order.getState().equals(Order.State.NA)) {

            if (order.getInformationType().equals(Order.InformationType.SUMSUB_GCC)) {
                v.findViewById(R.id.llPassport).setAlpha(.4f);
                v.findViewById(R.id.llPassport).setOnClickListener(null);
                clickListenerGcc.onClick(v.findViewById(R.id.llGcc));
            } else if (order.getInformationType().equals(Order.InformationType.SUMSUB_PASSPORT)) {
                v.findViewById(R.id.llGcc).setAlpha(.4f);
                v.findViewById(R.id.llGcc).setOnClickListener(null);
                clickListenerPassport.onClick(v.findViewById(R.id.llPassport));
            }
        }
    }

    private void showSheetConfirmDetailsManual() {

        // Without a context or a usable inflater the manual-details sheet cannot be built, so the
        // fallback is skipped.
        if (getContext() == null || isLayoutInflaterInvalid()) {
            return;
        }

        final BottomSheetDialogConfirmDetailsManual bottomSheetDialogConfirmDetails = new BottomSheetDialogConfirmDetailsManual(getContext(), null);

        bottomSheetDialogConfirmDetails.display(new BottomSheetDialogConfirmDetailsManual.IBottomSheetDialogConfirmDetailsManual() {
            @Override
            public void onSubmit(String fullName, String contactNumber, String email) {
                // The entered details go to the host activity, and the success screen only opens
                // in the callback it runs after the submission.
                activityCallBack.submitManualDetails(FragmentEkycInformation.class,
                        fullName,
                        contactNumber,
                        email,
                        () -> {
                            if (FragmentEkycInformation.this.getActivity() != null) {
                                Intent intent = new Intent(FragmentEkycInformation.this.getActivity(), ActivityEkycConfirmDetailsManualSuccess.class);
                                // The screen is started through the host activity, so its result,
                                // under request code 2092, is delivered to the activity and not to
                                // this fragment.
                                FragmentEkycInformation.this.getActivity().startActivityForResult(intent, 2092);
                            }
                        });
            }

            @Override
            public void onDismissed() {

            }
        });
    }

    /**
     * The GCC flow runs inline here, while the passport flow mirrors it through passportClick with
     * SUMSUB_PASSPORT as the type.
     */
    private final View.OnClickListener clickListenerGcc = view -> {

        activityCallBack.getSumSubToken(FragmentEkycInformation.this.getClass(),
                Order.InformationType.SUMSUB_GCC, new IEkycActivity.ISumSubTokenListener() {
                    @Override
                    public void onTokenRetrieved(final String userId,
                                                 final String sumSubToken) {

                    }

                    @Override
                    public void onSumSubError() {
                        showSheetConfirmDetailsManual();
                    }

                    @Override
                    public void onSumSubSuccess() {

                        // Applicant data is only requested after SumSub reports success, and
                        // either failure point falls back to the same manual-details sheet.
                        activityCallBack.getApplicantData(FragmentEkycInformation.this.getClass(),
                                new IEkycActivity.IApplicantDataListener() {
                                    @Override
                                    public void onDataError() {
                                        showSheetConfirmDetailsManual();
                                    }

                                    @Override
                                    public void onDataRetrieved(final String fullName,
                                                                final String birthDate,
                                                                final String nationality,
                                                                final String idNumber,
                                                                final String idExpiry) {

                                        final SumSubInformation sumSubInformation = new SumSubInformation(fullName, birthDate, nationality, idNumber, idExpiry);

                                        // The information type and the extracted document fields
                                        // are passed forward together, so the next step knows
                                        // which document produced them.
                                        activityCallBack.moveForward(FragmentEkycInformation.this.getClass(),
                                                Order.InformationType.SUMSUB_GCC,
                                                sumSubInformation);
                                    }
                                });
                    }
                });
    };

    private final View.OnClickListener clickListenerPassport = view -> {
        passportClick();
    };

    private void passportClick() {
        // Identical to the GCC flow except for the type passed to getSumSubToken and moveForward.
        activityCallBack.getSumSubToken(FragmentEkycInformation.this.getClass(),
                Order.InformationType.SUMSUB_PASSPORT, new IEkycActivity.ISumSubTokenListener() {
                    @Override
                    public void onTokenRetrieved(final String userId,
                                                 final String sumSubToken) {

                    }

                    @Override
                    public void onSumSubError() {
                        showSheetConfirmDetailsManual();
                    }

                    @Override
                    public void onSumSubSuccess() {

                        activityCallBack.getApplicantData(FragmentEkycInformation.this.getClass(),
                                new IEkycActivity.IApplicantDataListener() {
                                    @Override
                                    public void onDataError() {
                                        showSheetConfirmDetailsManual();
                                    }

                                    @Override
                                    public void onDataRetrieved(final String fullName,
                                                                final String birthDate,
                                                                final String nationality,
                                                                final String idNumber,
                                                                final String idExpiry) {

                                        final SumSubInformation sumSubInformation = new SumSubInformation(fullName, birthDate, nationality, idNumber, idExpiry);

                                        activityCallBack.moveForward(FragmentEkycInformation.this.getClass(),
                                                Order.InformationType.SUMSUB_PASSPORT,
                                                sumSubInformation);
                                    }
                                });
                    }
                });
    }

    private void loadComponents() {

    }
}
