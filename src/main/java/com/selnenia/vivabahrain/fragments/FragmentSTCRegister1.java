/*
 * The line-number step of registration, built on FragmentSTCBaseLineNumber. accountObject arrives
 * either from the "AccountRegistration" fragment argument, read when the layout is requested, or
 * from update. checkLineAutoDetect prefills and locks the field when the account already has an
 * msisdn. It sets autoDetected, which decides which analytics event segmentOnContinue sends.
 * validateMSIDN checks the number together with the account's token. onValidateMSISDNSuccess then
 * either offers to go to login when the line is already registered, or hands the parsed result
 * fields to ActivitySTCCreateAccount.goForth.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCCreateAccount;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentSTCBaseLineNumber;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentSTCRegister1 extends FragmentSTCBaseLineNumber {
    //data
    private AccountRegistration accountObject = null;

    @Override
    protected int getContentView() {
        // Besides choosing the layout, this loads the account from the arguments; with no
        // arguments bundle, accountObject keeps whatever value it already had.
        Bundle bundle = getArguments();
        if (bundle != null) {
            accountObject = bundle.getParcelable("AccountRegistration");
        }

        // The same layout is returned either way; the check only decides whether the screen-view
        // event can be sent.
        if (getActivity()==null) {
            return R.layout.fragment_stc_register_1;
        }

        // Send segment Analytics
        Analytics.with(getActivity()).screen("Reg - Enter line number");

        return R.layout.fragment_stc_register_1;
    }

    @Override
    public void update(Object... data) {
        accountObject = (AccountRegistration) data[0];

        if (getActivity() == null) return;

        // Send segment Analytics
        Analytics.with(getActivity()).screen("Reg - Enter line number");
    }

    @Override
    protected void checkLineAutoDetect() {
        // has msisdn?
        if (getContext() != null && accountObject.getMsisdn() != null && accountObject.getMsisdn().length() > 0) {
            autoDetected = true;
            // set line text
            edtLine.setText(accountObject.getMsisdn());

            // The error label is reused as a success notice: shown, tinted green and given a
            // detected-line message.
            txtLineError.setVisibility(View.VISIBLE);
            txtLineError.setTextColor(ContextCompat.getColor(getContext(), R.color.colorgreen));
            // VOICE lines get the voice message, and every other type gets the broadband message.
            if (accountObject.getType() == AccountRegistration.TYPE.VOICE) {
                txtLineError.setText(R.string.register_line_voice_detected);
            } else {
                txtLineError.setText(R.string.register_line_bb_detected);
            }

            txtEdit.setVisibility(View.VISIBLE);
            ivSuccess.setVisibility(View.INVISIBLE);

            // The field is locked so the detected number cannot be edited until Edit is tapped.
            edtLine.setEnabled(false);
            txtEdit.setOnClickListener(view -> {
                // Clearing the flag makes segmentOnContinue report the number as manually
                // populated from now on.
                autoDetected = false; // Disable auto detect

                // Change UI
                txtEdit.setVisibility(View.INVISIBLE);
                ivSuccess.setVisibility(View.VISIBLE);
                edtLine.setEnabled(true);
                edtLine.requestFocus();
                
                // Clear error text fields
                txtLineError.setVisibility(View.INVISIBLE);
                // The label is hidden but its text is reset to the invalid-mobile message, so a
                // later display shows an error instead of the detected notice.
                txtLineError.setText(R.string.err_invalidmobile);
                
                // Show keyboard
                if (getContext() == null) return;
                Environment.showSoftKeyboard(getContext(), edtLine);
                
                // Select all text in edit text
                edtLine.selectAll();
            });
        }
    }

    @Override
    protected void segmentOnContinue() {
        if (getActivity() == null) return;

        // set tag of msisdn auto or manual mode
        if (autoDetected) {
            // The auto event sends accountObject's msisdn; the manual event sends the current text of edtLine.
            Analytics.with(getActivity()).track("MSISDN Auto Populated", new Properties()
                    .putValue("msisdn_auto_populated", accountObject.getMsisdn())
                    .putValue("screen_name", "Reg - Enter line number"));
        } else {
            // The manual event reports whatever text the field holds at the moment of tapping,
            // which may differ from the validated number.
            Analytics.with(getActivity()).track("MSISDN Manually Populated", new Properties()
                    .putValue("msisdn_manually_populated", edtLine.getText().toString())
                    .putValue("screen_name", "Reg - Enter line number"));
        }
    }

    @Override
    protected void segmentOnNeedHelp() {
        if (getActivity()==null) return;

        Analytics.with(getActivity()).track("Need help clicked", new Properties()
                .putValue("screen_name", "Reg - Enter line number"));
    }

    @Override
    protected DataResult validateMSIDN(String msisdn) {
        DataAccess dataAccess = DataAccess.getInstance();
        // The account's token is sent with the typed number for the server-side check.
        return dataAccess.stcRegisterValidateMSISDN(msisdn, accountObject.getToken());

    }

    @Override
    protected void onValidateMSISDNSuccess(String msisdn, DataResult result) {
        if (getActivity() == null) return;

        // A result without a ValidateRegMSISDNResult payload gives a generic error snackbar and no
        // navigation.
        if (!result.hasValidData(ParseProvider.ValidateRegMSISDNResult.class)) {
            displayErrorSnackBar(R.string.err_generic);
            return;
        }

        ParseProvider.ValidateRegMSISDNResult validateRegMSISDNResult = (ParseProvider.ValidateRegMSISDNResult) result.getData();

        // For a registered line, the positive button finishes the activity with extra LOGINOPEN=1
        // and the negative one stays here. Otherwise goForth gets the field's current text, not
        // the msisdn parameter, plus every parsed field in a fixed order.
        if (validateRegMSISDNResult.alreadyRegistered) {
            ((ActionBarActivityBase) getActivity()).displaySTCDialog(
                    getString(R.string.register_account_exists),
                    getString(R.string.register_account_exists_desc),
                    R.string.login,
                    R.string.generic_ok,
                    new ActionBarActivityBase.ISTCDialog() {
                        @Override
                        public void onPositive() {
                            if (getActivity() == null) return;

                            Intent intent = new Intent();
                            intent.putExtra("LOGINOPEN", 1);
                            ((ActionBarActivityBase) getActivity()).finishWithIntent(intent);
                        }

                        @Override
                        public void onNegative() {
                            //do nothing
                        }
                    });
        } else {
            ((ActivitySTCCreateAccount) getActivity()).goForth(edtLine.getText().toString(),
                    validateRegMSISDNResult.has_admin,
                    validateRegMSISDNResult.adminMSISDN,
                    validateRegMSISDNResult.alreadyRegistered,
                    validateRegMSISDNResult.alternateEmail,
                    validateRegMSISDNResult.contactNumber,
                    validateRegMSISDNResult.channelSms,
                    validateRegMSISDNResult.channelEmail,
                    validateRegMSISDNResult.type);
        }
    }

    @Override
    protected int getTypeOfConnection() {
        // The base receives the enum position, so reordering AccountRegistration.TYPE changes this
        // value.
        return accountObject.getType().ordinal();
    }
}
