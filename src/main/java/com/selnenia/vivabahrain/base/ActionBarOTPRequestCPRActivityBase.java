/*
 * Drives a phone-verification flow: a CPR supplied by the subclass is validated together with the
 * username taken from the launching intent, and on success a verification box lists the SMS and
 * email channels the server returned so the user can pick where a one-time PIN is sent. Both
 * network calls run on new background threads and hand their results back through `handler`, so
 * every view change happens in the posted runnables. State passes between steps through fields and
 * view tags: `cpr` is stored only after validation succeeds, the button tag holds the MSISDN, and
 * a non-null tag on each check icon marks that channel as selected. `onCreate` must look up the
 * views before `initialize` attaches listeners to them.
 */
package com.selnenia.vivabahrain.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

public abstract class ActionBarOTPRequestCPRActivityBase extends ActionBarActivityBase {

    /**
     * Read from the "source" extra, defaulting to "register"; compared case-insensitively to
     * choose the API type ("forgot" or "reset" mean forgot-password, anything else registration)
     * and the analytics event names.
     */
    protected String source = null;
    /**
     * Read from the "username" extra, defaulting to null, and passed on as the MSISDN to validate.
     */
    protected String username = null;

    /**
     * Set only inside the success branch of `validateMSISDN`, so `sendVerificationPin` uses the
     * CPR that the server accepted.
     */
    private String cpr = null;

    private TextView txtError = null;
    private View ivCloseBox = null;
    private Button btnSend = null;

    private View rlEmail = null;
    private View rlSMS = null;
    private ImageView ivCheckMobile = null;
    private ImageView ivCheckEmail = null;
    private ProgressBar pbSend = null;
    private TextView txtEmail = null;
    private TextView txtMobile = null;
    private TextView txtIsAlternative = null;
    private View llSeperator = null;

    /**
     * Container for the channel chooser; every control below is looked up inside it rather than in
     * the whole layout.
     */
    private View boxVerificationRequest = null;

    @Override
    protected void onCreate() {
        // The views must be found before `initialize` runs, because it attaches listeners to them.
        txtError = findViewById(R.id.txtError);

        boxVerificationRequest = findViewById(R.id.boxVerificationRequest);
        ivCloseBox = boxVerificationRequest.findViewById(R.id.ivClose);
        btnSend = boxVerificationRequest.findViewById(R.id.btnSend);
        rlEmail = boxVerificationRequest.findViewById(R.id.rlEmail);
        rlSMS = boxVerificationRequest.findViewById(R.id.rlMobile);
        txtIsAlternative = boxVerificationRequest.findViewById(R.id.txtIsAlternative);
        pbSend = boxVerificationRequest.findViewById(R.id.pbSend);
        ivCheckMobile = boxVerificationRequest.findViewById(R.id.ivCheckMobile);
        ivCheckEmail = boxVerificationRequest.findViewById(R.id.ivCheckEmail);
        txtEmail = boxVerificationRequest.findViewById(R.id.txtEmail);
        txtMobile = boxVerificationRequest.findViewById(R.id.txtMobile);
        llSeperator = boxVerificationRequest.findViewById(R.id.llSeperator);

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_forgotpassword;
    }

    protected void initialize() {
        source = getIntent().getExtras().getString("source", "register");
        username = getIntent().getExtras().getString("username", null);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        }

        // Tapping the shaded background closes the box the same way as the close icon.
        boxVerificationRequest.findViewById(R.id.rlShade).setOnClickListener(clickListenerBoxBackground);
        ivCloseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeBoxVerificationRequest(true);
            }
        });
        btnSend.setOnClickListener(clickListenerSendOTP);
        rlEmail.setOnClickListener(clickListenerChannelEmail);
        rlSMS.setOnClickListener(clickListenerChannelSMS);
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * A null or empty CPR logs a source-specific error event and shows a snackbar without any
     * network call; a source of "reset" shows the snackbar but logs no error event. Otherwise the
     * keyboard is hidden and validation starts with `username` as the MSISDN.
     */
    protected void openRequestOTPClick(String cpr) {
        if (cpr == null || cpr.length() == 0) {
            if (0 == source.compareToIgnoreCase("forgot"))
                logFirebaseContinueErrClickEvent("ForgotPassword1_cpr_missing");
            else if (0 == source.compareToIgnoreCase("register"))
                logFirebaseContinueErrClickEvent("Register1_cpr_missing");
            displayErrorSnackBar(R.string.err_cprmissing);
            return;
        }
        logFirebaseContinueClickEvent();
        Environment.hideSoftKeyboard(this, this.getCurrentFocus());
        validateMSISDN(username, cpr);
    }

    @Override
    public void goBack() {
    }

    private void boxBackgroundClick() {
        closeBoxVerificationRequest(true);
    }

    /**
     * Clearing the button tag drops the stored MSISDN, so a send can only use a number again after
     * `fillVerificationRequest` has run.
     */
    protected void closeBoxVerificationRequest(boolean animate) {
        if (animate) fadeoutView(boxVerificationRequest);
        else boxVerificationRequest.setVisibility(View.GONE);
        btnSend.setTag(null);
    }

    protected void openBoxVerificationRequest() {
        // Only "forgot" and "register" log a screen view; other sources open the box without one.
        if (0 == source.compareToIgnoreCase("forgot"))
            logFirebaseScreenView("Forgot Password 2b");
        else if (0 == source.compareToIgnoreCase("register"))
            logFirebaseScreenView("Registration 2b");
        fadeinView(boxVerificationRequest);
    }

    /**
     * Shows progress through the subclass hook, then calls the validation API off the UI thread.
     * Success with channel data fills and opens the box; success without it shows a generic error;
     * a failure carrying an APIError is shown in `txtError`; any other failure becomes a snackbar.
     */
    protected void validateMSISDN(final String msisdn, final String cpr) {
        onProgressValidatingMSISDN();
        // Needed because the final parameter `cpr` hides the field of the same name inside the
        // runnables, so `that.cpr` is the only way to reach the field.
        final ActionBarOTPRequestCPRActivityBase that = this;
        new Thread(new Runnable() {
            public void run() {
                DataAccess.APICALLTYPE apicalltype = DataAccess.APICALLTYPE.REGISTER;
                if (0 == source.compareToIgnoreCase("forgot") || 0 == source.compareToIgnoreCase("reset"))
                    apicalltype = DataAccess.APICALLTYPE.FORGOTPASSWORD;
                final DataResult res = DataAccess.getInstance().validateMSISDN(msisdn, cpr, apicalltype);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Called before any branch, so progress ends whatever the outcome.
                        onProgressEndValidatingMSISDN();
                        if (res.getCode() == DataResult.DATACODE.SUCCESS) {
                            if (res.getData() != null && res.getData() instanceof ParseProvider.MSISDNValidationChannels) {
                                ParseProvider.MSISDNValidationChannels channels = (ParseProvider.MSISDNValidationChannels) res.getData();
                                fillVerificationRequest(msisdn, channels);
                                that.cpr = cpr;
                                openBoxVerificationRequest();
                            } else displayErrorSnackBar(R.string.err_generic);
                        } else if (res.getData() != null && res.getData() instanceof ParseProvider.APIError)
                            displayApiError(txtError, (ParseProvider.APIError) res.getData());
                        else displayErrorSnackBar(res, -1, null);
                    }
                });
            }
        }).start();
    }

    /**
     * Resets the chooser for a new result and preselects one channel: email when the result is an
     * alternative, otherwise SMS. For example, an alternative result with an SMS number and no
     * email hides the email row, checks nothing and leaves Send styled as disabled.
     */
    protected void fillVerificationRequest(String msisdn, ParseProvider.MSISDNValidationChannels channels) {
        // Disabled styling comes first so that only a preselection below can re-enable Send.
        disableSendOTP();
        txtMobile.setText("");
        txtEmail.setText("");
        llSeperator.setVisibility(View.VISIBLE);
        if (channels.isAlternative) txtIsAlternative.setVisibility(View.VISIBLE);
        else txtIsAlternative.setVisibility(View.GONE);
        if (channels.channelSMS != null && channels.channelSMS.length() > 0) {
            rlSMS.setVisibility(View.VISIBLE);
            txtMobile.setText(channels.channelSMS);
            rlSMS.setBackgroundResource(R.drawable.rippleeffectitem);
            rlSMS.setOnClickListener(clickListenerChannelSMS);
        } else {
            rlSMS.setVisibility(View.GONE);
            // The separator is hidden whenever either channel is missing, since there is nothing
            // to separate.
            llSeperator.setVisibility(View.INVISIBLE);
        }
        if (channels.channelEmail != null && channels.channelEmail.length() > 0) {
            rlEmail.setVisibility(View.VISIBLE);
            txtEmail.setText(channels.channelEmail);
            rlEmail.setBackgroundResource(R.drawable.rippleeffectitem);
            rlEmail.setOnClickListener(clickListenerChannelEmail);
        } else {
            rlEmail.setVisibility(View.GONE);
            llSeperator.setVisibility(View.INVISIBLE);
        }
        // These tags are the selection state: non-null means checked. They are read by the click
        // toggles, `sendVerificationPin` and `onOTPRequested`.
        ivCheckEmail.setTag(null);
        ivCheckMobile.setTag(null);
        ivCheckEmail.setImageResource(R.drawable.option_off);
        ivCheckMobile.setImageResource(R.drawable.option_off);
        if (channels.isAlternative) {
            if (channels.channelEmail != null && channels.channelEmail.length() > 0)
                ivCheckEmail.setTag(1);
        } else {
            if (channels.channelSMS != null && channels.channelSMS.length() > 0) ivCheckMobile.setTag(1);
        }
        if (ivCheckEmail.getTag() != null) {
            ivCheckEmail.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
        if (ivCheckMobile.getTag() != null) {
            ivCheckMobile.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
        // Raised above the button so the spinner shows over it while a send is in flight.
        pbSend.bringToFront();
        pbSend.setVisibility(View.GONE);
        // Carries the validated MSISDN to `sendVerificationPin`.
        btnSend.setTag(msisdn);
    }

    /**
     * The listeners are kept in fields so the same instances can be detached and reattached later.
     */
    private View.OnClickListener clickListenerBoxBackground = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boxBackgroundClick();
        }
    };

    private View.OnClickListener clickListenerChannelEmail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            channelEmailClick();
        }
    };
    private View.OnClickListener clickListenerChannelSMS = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            channelSMSClick();
        }
    };
    private View.OnClickListener clickListenerSendOTP = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendVerificationPin();
        }
    };

    private void sendVerificationPin() {
        // Removing the listener blocks repeated taps until the request finishes.
        btnSend.setOnClickListener(null);
        btnSend.setText("");
        pbSend.setVisibility(View.VISIBLE);

        final String msisdn = (String) btnSend.getTag();
        boolean usingEmail = ivCheckEmail.getTag() != null ? true : false;
        boolean usingSMS = ivCheckMobile.getTag() != null ? true : false;
        String channelType = null;
        // Non-short-circuit `&` gives the same result as `&&` here: with both tags set, this gives
        // "both", and only one set gives "email" or "sms".
        if (usingEmail & usingSMS) channelType = "both";
        else if (usingEmail) channelType = "email";
        else if (usingSMS) channelType = "sms";
        // With no channel checked nothing is sent, and the button is restored straight away in the
        // else branch.
        if (channelType != null) {
            logFirebaseSendVerificationPinClickEvent();
            final String channel = channelType;
            new Thread(new Runnable() {
                public void run() {
                    DataAccess.APICALLTYPE apicalltype = DataAccess.APICALLTYPE.REGISTER;
                    if (0 == source.compareToIgnoreCase("forgot") || 0 == source.compareToIgnoreCase("reset"))
                        apicalltype = DataAccess.APICALLTYPE.FORGOTPASSWORD;
                    // Sends to the forgot-password or the registration endpoint, using the CPR
                    // stored during validation.
                    final DataResult result = apicalltype.compareTo(DataAccess.APICALLTYPE.FORGOTPASSWORD) == 0 ?
                            DataAccess.getInstance().stcForgotPasswordSendOTP(msisdn, cpr, channel) :
                            DataAccess.getInstance().stcRegisterSendOTP(msisdn, cpr, channel);
                    handler.post(() -> {
                        // The button is restored before the outcome is checked, so it works again
                        // after both success and failure.
                        btnSend.setOnClickListener(clickListenerSendOTP);
                        btnSend.setText(R.string.register_sendverificationpin);
                        pbSend.setVisibility(View.GONE);
                        if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                            // Channel states are read when the response arrives, so any toggles
                            // the user made during the request are reported.
                            onOTPRequested(msisdn, txtMobile.getText().toString(), txtEmail.getText().toString(),
                                    txtIsAlternative.getVisibility() == View.VISIBLE, ivCheckMobile.getTag() != null,
                                    ivCheckEmail.getTag() != null);
                        } else if (result.getData() != null && result.getData() instanceof ParseProvider.APIError) {
                            ParseProvider.APIError data = (ParseProvider.APIError) result.getData();
                            // Unlike the validation path, this overload is not given `txtError`.
                            displayApiError(data);
                        } else displayErrorSnackBar(result, -1, null);
                    });
                }
            }).start();
        } else {
            btnSend.setOnClickListener(clickListenerSendOTP);
            btnSend.setText(R.string.register_sendverificationpin);
            pbSend.setVisibility(View.GONE);
        }
    }

    /**
     * Subclass hooks that bracket the validation request; both are called on the UI thread.
     */
    protected abstract void onProgressValidatingMSISDN();

    protected abstract void onProgressEndValidatingMSISDN();

    protected abstract void logFirebaseContinueClickEvent();

    /**
     * Toggles email. Unchecking restyles Send as disabled only when SMS is also unchecked;
     * checking logs an analytics event and enables Send.
     */
    private void channelEmailClick() {
        if (ivCheckEmail.getTag() != null) {
            ivCheckEmail.setTag(null);
            ivCheckEmail.setImageResource(R.drawable.option_off);
            if (ivCheckMobile.getTag() == null) disableSendOTP();
        } else {
            logFirebaseVerificationPinEmailCheckEvent();
            ivCheckEmail.setTag(1);
            ivCheckEmail.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
    }

    /**
     * Mirror of `channelEmailClick` for SMS, disabling Send only when email is unchecked too.
     */
    private void channelSMSClick() {
        if (ivCheckMobile.getTag() != null) {
            ivCheckMobile.setTag(null);
            ivCheckMobile.setImageResource(R.drawable.option_off);
            if (ivCheckEmail.getTag() == null) disableSendOTP();
        } else {
            logFirebaseVerificationPinNumberCheckEvent();
            ivCheckMobile.setTag(1);
            ivCheckMobile.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
    }

    protected abstract void logFirebaseSendVerificationPinClickEvent();

    protected abstract void logFirebaseVerificationPinNumberCheckEvent();

    protected abstract void logFirebaseVerificationPinEmailCheckEvent();

    /**
     * Called on the UI thread after the PIN request succeeds, with the displayed texts and the
     * final channel selection.
     */
    protected abstract void onOTPRequested(String msisdn, String mobile, String email,
                                           boolean isAlternative, boolean isMobileChecked, boolean isEmailChecked);

    /**
     * The listener is attached only when the spinner is hidden, so toggling a channel during a
     * send cannot re-arm the button early.
     */
    private void enableSendOTP() {
        btnSend.setBackgroundResource(R.drawable.rippleeffectbutton);
        Typeface font1 = ResourcesCompat.getFont(this, R.font.stcforward_medium);
        btnSend.setTypeface(font1);
        btnSend.setTextColor(ContextCompat.getColor(this, R.color.colorbuttontext));
        if (pbSend.getVisibility() != View.VISIBLE) btnSend.setOnClickListener(clickListenerSendOTP);
    }

    /**
     * Changes only the styling; the listener stays attached, so a tap with no channel reaches
     * `sendVerificationPin`, which sends nothing and restores the button.
     */
    private void disableSendOTP() {
        btnSend.setBackgroundResource(R.drawable.button_disabled);
        Typeface font1 = ResourcesCompat.getFont(this, R.font.stc_forward);
        btnSend.setTypeface(font1);
        btnSend.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        if (pbSend.getVisibility() != View.VISIBLE) btnSend.setOnClickListener(clickListenerSendOTP);
    }

    private void logFirebaseContinueErrClickEvent(String type) {
        // Logs an event named by the given string, with no parameters.
        firebaseAnalytics.logEvent(type, null);
    }


}
