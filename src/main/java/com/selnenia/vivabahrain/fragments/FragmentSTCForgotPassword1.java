/*
 * Runs the line-number step of password reset on top of FragmentSTCBaseLineNumber, which supplies
 * the line input, its error text and the edit and success views. The AccountReset comes from the
 * "AccountReset" argument or from update(). A detected line number is filled in and locked, with
 * an edit link that unlocks it. Validation sends the number together with the account's token. A
 * valid response is passed on to ActivitySTCForgotPassword.goForth with the admin details and line
 * type.
 */
package com.selnenia.vivabahrain.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCForgotPassword;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentSTCBaseLineNumber;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class FragmentSTCForgotPassword1 extends FragmentSTCBaseLineNumber {
    /**
     * Account being reset. checkLineAutoDetect, validateMSIDN and getTypeOfConnection all
     * dereference it, so it must be set through the arguments or update() before they run.
     */
    private AccountReset accountObject = null;

    @Override
    protected int getContentView() {
        // The arguments are read when the layout is requested, before the base class builds the
        // views.
        Bundle bundle = getArguments();
        if (bundle != null)
            accountObject = bundle.getParcelable("AccountReset");
        if (getActivity() == null)
            return R.layout.fragment_stc_forgot_password_1;
        Analytics.with(getActivity()).screen("RP - Enter line number");
        return R.layout.fragment_stc_forgot_password_1;
    }

    @Override
    public void update(Object... params) {
        // Replaces the account with the first parameter. Any other type fails the cast.
        accountObject = (AccountReset) params[0];
    }

    @Override
    protected void checkLineAutoDetect() {
        // The field is prefilled only when the account carries a non-empty number; otherwise the
        // user types it in.
        if (getContext() == null || accountObject.getMsisdn() == null || accountObject.getMsisdn().length() <= 0)
            return;
        edtLine.setText(accountObject.getMsisdn());
        txtLineError.setVisibility(View.VISIBLE);
        txtLineError.setTextColor(ContextCompat.getColor(getContext(), R.color.colorgreen));
        // VOICE gets the voice-line message, and every other type gets the broadband one.
        if (accountObject.getType() == AccountReset.TYPE.VOICE)
            txtLineError.setText(R.string.register_line_voice_detected);
        else
            txtLineError.setText(R.string.register_line_bb_detected);
        txtEdit.setVisibility(View.VISIBLE);
        ivSuccess.setVisibility(View.INVISIBLE);
        // The detected number is locked. Tapping edit unlocks it, selects its text for retyping,
        // and puts back the hidden invalid-mobile error text in place of the green detection
        // message.
        edtLine.setEnabled(false);
        txtEdit.setOnClickListener(view -> {
            txtEdit.setVisibility(View.INVISIBLE);
            ivSuccess.setVisibility(View.VISIBLE);
            edtLine.setEnabled(true);
            edtLine.requestFocus();
            txtLineError.setVisibility(View.INVISIBLE);
            txtLineError.setText(R.string.err_invalidmobile);

            if (getContext() != null) {
                Environment.showSoftKeyboard(getContext(), edtLine);
                edtLine.selectAll();
            }
        });
    }

    @Override
    protected void segmentOnContinue() {
        if (getActivity() != null)
            Analytics.with(getActivity()).track("Reset Password Step 1 Clicked",
                    new Properties().putValue("screen_name", "RP - Enter line number"));
    }

    @Override
    protected void segmentOnNeedHelp() {
        if (getActivity() != null)
            Analytics.with(getActivity()).track("Need help clicked",
                    new Properties().putValue("screen_name", "RP - Enter line number"));
    }

    @Override
    protected DataResult validateMSIDN(String msisdn) {
        // The reset token from the account goes with the number, so validation is tied to this
        // reset session.
        return DataAccess.getInstance().stcForgotPasswordValidateMSISDN(msisdn, accountObject.getToken());
    }

    @Override
    protected void onValidateMSISDNSuccess(String msisdn, DataResult result) {
        if (getActivity() == null)
            return;
        // Without a ValidateRegMSISDNResult payload the user only sees the generic error and stays
        // on this step.
        if (result.hasValidData(ParseProvider.ValidateRegMSISDNResult.class)) {
            ParseProvider.ValidateRegMSISDNResult validateRegMSISDNResult = (ParseProvider.ValidateRegMSISDNResult) result.getData();
            ((ActivitySTCForgotPassword) getActivity()).goForth(msisdn, validateRegMSISDNResult.has_admin, validateRegMSISDNResult.adminMSISDN, validateRegMSISDNResult.type);
        } else
            displayErrorSnackBar(R.string.err_generic);
    }

    @Override
    protected int getTypeOfConnection() {
        // The ordinal depends on the declaration order of AccountReset.TYPE, so reordering that
        // enum changes the value returned here.
        return accountObject.getType().ordinal();
    }
}
