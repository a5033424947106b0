/*
 * A one-time-code entry screen for the password-reset flow, built by filling in the hooks of
 * FragmentSTCBasePin. update receives either an AccountReset, which it stores in accountObject, or
 * an "SMS_TIMEOUT" string. It then shows the target number and either autofills a known code or
 * starts the SMS retriever. The validate, send and channel hooks all read accountObject, so update
 * must deliver an account before any of them runs. A code that validates is passed to
 * ActivitySTCForgotPassword.goForth, and a resend success asks the activity to reset the pin.
 */
package com.selnenia.vivabahrain.fragments;

import com.selnenia.vivabahrain.ActivitySTCForgotPassword;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentSTCBasePin;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentSTCForgotPassword3 extends FragmentSTCBasePin {
    private AccountReset accountObject = null;

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_forgot_password_3;
    }

    @Override
    protected void segmentOnContinue() {
        if (getActivity()==null) return;

        Analytics.with(getActivity()).track("Reset Password Step 3 Clicked", new Properties()
                .putValue("screen_name", "RP- Enter OTP"));
    }

    @Override
    protected void segmentOnResendPin() {
        if (getActivity()==null) return;
        //user requested resend
        Analytics.with(getActivity()).track("Re-send code clicked", new Properties()
                .putValue("screen_name", "RP- Enter OTP"));
    }

    @Override
    protected DataResult validatePin(String pincode) {
        DataAccess dataAccess = DataAccess.getInstance();
        // Validation sends only the account's msisdn and the typed code; it relies on
        // accountObject having been set by update.
        return dataAccess.stcValidateOTP(accountObject.getMsisdn(), pincode);
    }

    @Override
    protected void onValidatePinSuccess(String pincode, DataResult result) {
        if (getActivity()==null) return;

        ((ActivitySTCForgotPassword) getActivity()).goForth(pincode);
    }

    @Override
    protected DataResult sendPinToSms() {
        DataAccess dataAccess = DataAccess.getInstance();
        // The last argument picks the delivery channel ("sms" here, "email" in sendPinToEmail),
        // and both resend paths send the CPR along with the msisdn.
        return dataAccess.stcForgotPasswordSendOTP(accountObject.getMsisdn(), accountObject.getCpr(), "sms");
    }

    @Override
    protected DataResult sendPinToEmail() {
        DataAccess dataAccess = DataAccess.getInstance();
        return  dataAccess.stcForgotPasswordSendOTP(accountObject.getMsisdn(), accountObject.getCpr(), "email");
    }

    @Override
    protected void onSuccessResendPinToSms() {
        if (getActivity()==null) return;
        ((ActivitySTCForgotPassword) getActivity()).resetPinAndListenForSms();
    }

    @Override
    protected void onSuccessResendPinToEmail() {
        if (getActivity()==null) return;
        ((ActivitySTCForgotPassword) getActivity()).resetPin();
        // Clearing the stored pin means that a later update with this same object finds no
        // 4-character code, so it starts the SMS retriever instead of autofilling the old code.
        accountObject.setPin("");
        resetPin();
    }

    @Override
    public void update(Object... data) {
        // Only a null array is screened here; every later branch reads data[0].
        if (data==null) return;

        // The timeout signal is matched case-insensitively and only re-enables resend, leaving
        // accountObject and the displayed line as they were.
        if (data[0] instanceof String && ((String) data[0]).equalsIgnoreCase("SMS_TIMEOUT")){
            enableReSendPin();
            return;
        }

        accountObject = (AccountReset) data[0];
        // channelSms wins whenever it is non-null, even if empty; contactNumber is shown only when
        // channelSms is null.
        updateLine(accountObject.getChannelSms() == null ? accountObject.getContactNumber() : accountObject.getChannelSms());

        // Only a pin of exactly four characters, for example "1234", is autofilled; null, "" or
        // "12345" start the SMS retriever, and only that branch logs the screen view.
        if (accountObject.getPin() != null && accountObject.getPin().length() == 4) {
                autoFillPin(accountObject.getPin());
        } else {
            startSmsRetriever();

            if (getActivity()==null) return;
            //notify screen loaded
            Analytics.with(getActivity()).screen("RP - Enter OTP");
        }

        // Both branches end by focusing the first digit box and raising the keyboard, as long as
        // the fragment is still attached.
        if (getActivity()==null) return;
        //autofocus edit text
        edtNum1.requestFocus();
        Environment.showSoftKeyboard(getContext(), edtNum1);
    }

    @Override
    protected boolean hasChannelEmail() {
        // Any non-null email counts as a channel, including an empty string.
        return getChannelEmail() != null;
    }

    @Override
    protected String getChannelEmail() {
        return accountObject.getChannelEmail();
    }

    @Override
    protected String getChannelSms() {
        return accountObject.getChannelSms();
    }

    @Override
    protected boolean isVoiceLine() {
        // Any type other than VOICE, including null, gives false.
        return accountObject.getType() == AccountReset.TYPE.VOICE;
    }
}
