/*
 * Runs the OTP step of eKYC for the order in the "ORDER" argument, relying on FragmentEkycOtpBase
 * for the four PIN inputs, the resend controls and the validation flow. updateUI either replays an
 * OTP already stored on the order, filling and locking the inputs and going straight to
 * onValidatePinSuccess, or unlocks the page and asks the activity to send a code. The code goes by
 * SMS when the order has a contact number, otherwise by email. validatePin accepts the stored OTP
 * locally and otherwise verifies it through DataAccess with the order's session ID. On success the
 * OTP is saved on the order, and the activity fetches the order summary before moving forward.
 */
package com.selnenia.vivabahrain.feature.ekyc.fragment;

import android.os.Bundle;
import android.view.View;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.ekyc.IEkycActivity;
import com.selnenia.vivabahrain.feature.ekyc.base.FragmentEkycOtpBase;
import com.selnenia.vivabahrain.feature.ekyc.model.Order;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.segment.analytics.Analytics;

public class FragmentEkycOtp extends FragmentEkycOtpBase {
    public FragmentEkycOtp(IEkycActivity activityCallBack) {
        super(activityCallBack);
    }

    /**
     * Life cycle of the fragment
     */
    @Override
    protected int getContentView() {
        return R.layout.fragment_ekyc_otp;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        if (getArguments() != null && getArguments().getParcelable("ORDER") != null) {
            Order _order = getArguments().getParcelable("ORDER");
            update(_order);
        }
    }

    @Override
    protected void updateUI() {

        // Every refresh starts by clearing the inputs and disabling Continue, whichever branch
        // follows.
        emptyPinInput();
        disableButtonContinue();


        // A stored OTP means this step already succeeded (it is set in onValidatePinSuccess). The
        // page is shown read-only and success is replayed with a succeeded result, without sending
        // a new code.
        if (order.getOtp() != null) {
            disableOtpPage(order.getOtp());
            onValidatePinSuccess(order.getOtp(), new DataResult().succeeds(null));
        } else {
            enableOtpPage();

            // SMS wins whenever the contact number is non-empty; email is used only otherwise.
            if (hasChannelSms()) {
                updateLine(getChannelSms());
                // onLoading hides the resend link and detaches its handler. onFailed restores the
                // link at once. onSuccess also starts the SMS retriever so the code can be picked
                // up.
                activityCallBack.sendSmsOTP(getClass(), order.getDeliveryDetails().getContactNumber(), new IEkycActivity.ISendOTPListener() {
                    @Override
                    public void onLoading() {
                        txtResendPin.setVisibility(View.INVISIBLE);
                        txtResendPin.setOnClickListener(null);
                        pbResendLoading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailed() {
                        pbResendLoading.setVisibility(View.GONE);
                        txtResendPin.setVisibility(View.VISIBLE);
                        enableReSendPin();
                    }

                    @Override
                    public void onSuccess() {
                        startSmsRetriever();

                        pbResendLoading.setVisibility(View.GONE);
                        txtResendPin.setVisibility(View.VISIBLE);
                        disableReSendPin();

                        // Resending stays disabled for 5000 ms after a successful send.
                        handler.postDelayed(() -> enableReSendPin(), 5000L);
                    }
                });
            } else {
                updateEmail(getChannelEmail());
                // Mirrors the SMS listener, except that success starts no SMS retriever.
                activityCallBack.sendEmailOTP(getClass(), order.getDeliveryDetails().getEmail(), new IEkycActivity.ISendOTPListener() {
                    @Override
                    public void onLoading() {
                        txtResendPin.setVisibility(View.INVISIBLE);
                        txtResendPin.setOnClickListener(null);
                        pbResendLoading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailed() {
                        pbResendLoading.setVisibility(View.GONE);
                        txtResendPin.setVisibility(View.VISIBLE);
                        enableReSendPin();
                    }

                    @Override
                    public void onSuccess() {
                        pbResendLoading.setVisibility(View.GONE);
                        txtResendPin.setVisibility(View.VISIBLE);
                        disableReSendPin();

                        handler.postDelayed(() -> enableReSendPin(), 5000L);
                    }
                });
            }
        }
    }

    /**
     * No analytics are sent on resend or Continue in this step.
     */
    @Override
    protected void segmentOnResendPin() {}

    @Override
    protected void segmentOnContinue() {}

    /**
     * Because this returns false, showSheetResendPin never shows its chooser and resends by SMS
     * directly.
     */
    @Override
    protected boolean hasChannelEmail() {
        return false;
    }

    @Override
    protected boolean isVoiceLine() {
        return false;
    }

    @Override
    protected String getChannelEmail() {
        String ret =order.getDeliveryDetails().getEmail();

        if (ret.length() > 4) {
            ret = ret.substring(0, ret.length() - 4);
            ret = "<br>" + order.getDeliveryDetails().getEmail().replace(ret, "**** **");

        } else {
            ret = "<br>**** **";
        }

        return ret;
    }

    @Override
    protected String getChannelSms() {
        // Keeps the last 2 digits. For example, "36001234" has its prefix "360012" replaced,
        // giving "<br>**** **34". Numbers of 2 digits or fewer are fully masked.
        String ret =order.getDeliveryDetails().getContactNumber();

        if (ret.length() > 2) {
            ret = ret.substring(0, ret.length() - 2);
            ret = "<br>" + order.getDeliveryDetails().getContactNumber().replace(ret, "**** **");

        } else {
            ret = "<br>**** **";
        }

        return ret;
    }

    @Override
    protected DataResult validatePin(String pearlPin) {
        // The local check compares readPin() to the stored OTP, ignoring case, and not the
        // pearlPin argument. A match skips the server call.
        if (order.getOtp() != null && order.getOtp().equalsIgnoreCase(readPin())) {
            return new DataResult().succeeds(null);
        }

        if (getContext() != null) {
            // The event is tracked before the server check, whatever its result.
            Analytics.with(getContext()).track("EKYC - OTP Confirmed");
        }
        return DataAccess.getInstance().verifyEkycOtpNative(order.getSessionID(), pearlPin, true);
    }

    @Override
    protected void onValidatePinSuccess(String pearlPin, DataResult dataResult) {
        // Ignores a late success that arrives once the activity shows another fragment, so a page
        // that isn't current is neither locked nor advanced.
        if (!activityCallBack.matchCurrentFragmentClass(FragmentEkycOtp.class)) return;
        disableOtpPage(pearlPin);

        // Storing the OTP makes later refreshes take the read-only replay path in updateUI.
        order.setOtp(pearlPin);
        // moveForward runs only from the getOrderSummary callback and receives the PIN.
        activityCallBack.getOrderSummary(FragmentEkycOtp.class, () -> activityCallBack.moveForward(FragmentEkycOtp.class, pearlPin));
    }

    @Override
    protected void onSuccessResendPinToEmail() {}

    @Override
    protected void onSuccessResendPinToSms() {
        // A resent SMS code needs the retriever started again.
        startSmsRetriever();
    }

    @Override
    protected DataResult sendPinToSms() {
        // The input reset is posted to the handler rather than run in place, so it happens on the
        // handler's thread whatever thread calls this method.
        handler.post(() -> {
            emptyPinInput();
            disableButtonContinue();
        });

        return DataAccess.getInstance().generateEkycOtpNative(order.getSessionID(), order.getDeliveryDetails().getContactNumber(), true);
    }

    @Override
    protected DataResult sendPinToEmail() {
        handler.post(() -> {
            emptyPinInput();
            disableButtonContinue();
        });

        // The email path reports success without any DataAccess call.
        return new DataResult().succeeds(null);
    }

    private boolean hasChannelSms() {
        // A null or empty contact number sends the flow to the email channel.
        return order.getDeliveryDetails().getContactNumber() != null && order.getDeliveryDetails().getContactNumber().length() > 0;
    }

    private void disableOtpPage(String otp) {
        // Dims the container to 0.6 alpha, blocks resend, fills in the OTP and disables all four
        // inputs.
        v.findViewById(R.id.llContainer).setAlpha(0.6F);
        disableReSendPin();

        autoFillPin(otp);
        edtNum1.setEnabled(false);
        edtNum2.setEnabled(false);
        edtNum3.setEnabled(false);
        edtNum4.setEnabled(false);
    }

    private void enableOtpPage() {
        v.findViewById(R.id.llContainer).setAlpha(1F);

        edtNum1.setEnabled(true);
        edtNum2.setEnabled(true);
        edtNum3.setEnabled(true);
        edtNum4.setEnabled(true);
    }

    @Override
    protected void showSheetResendPin() {
        // Both an activity (for the keyboard) and a context (for the sheet) are required.
        if (getActivity() == null || getContext() == null) return;

        Environment.hideSoftKeyboard(getActivity(), v.findViewById(R.id.edtNum4));

        // The chooser appears only when both channels exist; with one channel, that resend runs
        // directly.
        if (hasChannelEmail() && hasChannelSms()) {
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
            bottomSheetDialog.setContentView(R.layout.reg_sheet_resend_pin);

            View llResendSms = bottomSheetDialog.findViewById(R.id.llResendSms);
            if (llResendSms != null) {
                // An unavailable channel's option is hidden along with its separator.
                if (hasChannelSms()) {
                    llResendSms.setOnClickListener((view) -> handler.postDelayed(() -> {
                        bottomSheetDialog.dismiss();
                        resendSmsClick();
                    }, 300L));
                } else {
                    llResendSms.setVisibility(View.GONE);

                    View sep = bottomSheetDialog.findViewById(R.id.llSmsSeperator);
                    if (sep != null) sep.setVisibility(View.GONE);
                }
            }

            View llSendEmail = bottomSheetDialog.findViewById(R.id.llSendEmail);
            if (llSendEmail != null) {
                if (hasChannelEmail()) {
                    llSendEmail.setOnClickListener((view) -> handler.postDelayed(() -> {
                        bottomSheetDialog.dismiss();
                        sendEmailClick();
                    }, 300L));
                } else {
                    llSendEmail.setVisibility(View.GONE);

                    View sep = bottomSheetDialog.findViewById(R.id.llEmailSeperator);
                    if (sep != null) sep.setVisibility(View.GONE);
                }
            }

            bottomSheetDialog.show();
        } else if (hasChannelEmail()) {
            sendEmailClick();
        } else {
            resendSmsClick();
        }
    }
}
