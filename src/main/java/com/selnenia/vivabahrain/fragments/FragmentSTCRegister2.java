/*
 * The one-time-code entry step of registration, built by filling in the hooks of
 * FragmentSTCBasePin. update stores the AccountRegistration, or on an "SMS_TIMEOUT" string only
 * re-enables resend. It then shows the target number and either autofills a known four-character
 * code or starts the SMS retriever. Validation and resend read accountObject, so an account must
 * arrive through update first. A valid code is passed to ActivitySTCCreateAccount.goForth, and
 * successful resends make the activity reset the pin.
 */
package com.selnenia.vivabahrain.fragments;

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentSTCBasePin;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

//Reg - Enter OTP
public class FragmentSTCRegister2 extends FragmentSTCBasePin {
    //data
    private AccountRegistration accountObject = null;

    @Override
    protected int getContentView() {
        return R.layout.fragment_stc_register_2;
    }

    @Override
    protected void segmentOnContinue() {
        if (getActivity()==null) return;

        Analytics.with(getActivity()).track("Account Creation OTP Submitted", new Properties()
                .putValue("screen_name", "Reg - Enter OTP"));
    }

    @Override
    protected void segmentOnResendPin() {
        if (getActivity()==null) return;
        Analytics.with(getActivity()).track("Re-send code clicked", new Properties()
                .putValue("screen_name", "Reg - Enter OTP"));
    }

    @Override
    protected DataResult validatePin(String pincode) {

        DataAccess dataAccess = DataAccess.getInstance();
        // The same OTP validation call as the reset flow, keyed by msisdn and the typed code.
        return dataAccess.stcValidateOTP(accountObject.getMsisdn(), pincode);
    }

    @Override
    protected void onValidatePinSuccess(String pincode, DataResult result) {
        if (getActivity()==null) return;

        ((ActivitySTCCreateAccount) getActivity()).goForth(pincode);
    }

    @Override
    protected DataResult sendPinToSms() {
        DataAccess dataAccess = DataAccess.getInstance();
        // Registration resends pass null as the second argument, where the reset flow passes the
        // CPR; only the channel string differs between the SMS and email paths.
        return dataAccess.stcRegisterSendOTP(accountObject.getMsisdn(), null, "sms");
    }

    @Override
    protected DataResult sendPinToEmail() {
        DataAccess dataAccess = DataAccess.getInstance();
        return  dataAccess.stcRegisterSendOTP(accountObject.getMsisdn(), null, "email");
    }

    @Override
    protected void onSuccessResendPinToSms() {
        if (getActivity()==null) return;
        ((ActivitySTCCreateAccount) getActivity()).resetPinAndListenForSms();
    }

    @Override
    protected void onSuccessResendPinToEmail() {
        if (getActivity()==null) return;
        ((ActivitySTCCreateAccount) getActivity()).resetPin();
        // Clearing the pin keeps a later update on this object from autofilling the stale code.
        accountObject.setPin("");
        resetPin();
    }

    @Override
    public void update(Object... data) {
        if (data == null) return;

        // The timeout string is matched case-insensitively and leaves accountObject as it was.
        if (data[0] instanceof String && ((String) data[0]).equalsIgnoreCase("SMS_TIMEOUT")){
            enableReSendPin();
            return;
        }

        accountObject = (AccountRegistration) data[0];

        // A null channelSms falls back to contactNumber, but an empty one is still shown.
        updateLine(accountObject.getChannelSms() == null ? accountObject.getContactNumber() : accountObject.getChannelSms());

        // Exactly four characters are autofilled; any other pin, including null or "", starts the
        // SMS retriever and logs the screen view.
        if (accountObject.getPin() != null && accountObject.getPin().length() == 4) {
            autoFillPin(accountObject.getPin());
        } else {
            startSmsRetriever();

            if (getActivity() == null) return;
            // Send segment Analytics
            Analytics.with(getActivity()).screen("Reg - Enter OTP");
        }

        // After either branch, the first digit box gets focus and the keyboard, provided the
        // fragment is still attached.
        if (getActivity() == null) return;
        //autofocus edit text
        edtNum1.requestFocus();
        Environment.showSoftKeyboard(getContext(), edtNum1);
    }

    @Override
    protected boolean hasChannelEmail() {
        // A non-null email, even an empty one, counts as an available channel.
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
        // Only VOICE counts as a voice line; broadband or a null type gives false.
        return accountObject.getType() == AccountRegistration.TYPE.VOICE;
    }
}
