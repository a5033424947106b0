/*
 * Runs a two-step one-time-password request screen that both the forgot-password and the
 * registration activities share. onCreate binds the views, switches source to RESETPASSWORD when
 * an "msisdn" extra arrives, and calls initialize to wire input colouring and the listeners of the
 * verification box. openRequestOTPClick checks the typed number, then validateMSISDN asks
 * DataAccess on a worker thread which channels exist and posts the answer back through handler.
 * That answer either opens ActivitySetCPR or fills and shows the channel box. The chosen channels
 * live in the check images' tags and the number in btnSend's tag, and sendVerificationPin reads
 * both to request the code before handing off to the subclass's onOTPRequested.
 */
package com.selnenia.vivabahrain.base;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.ActivityForgotPassword;
import com.selnenia.vivabahrain.ActivitySetCPR;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

/**
 * Subclasses supply the analytics hooks, the progress display and the step after a code is sent.
 * Whether the runtime type is ActivityForgotPassword decides the title, the API call types and
 * which error events get logged.
 */
public abstract class ActionBarOTPRequestActivityBase extends ActionBarActivityBase {

    private View rlUsername = null;
    private EditText edtUsername = null;
    private TextView txtError = null;
    private View ivCloseBox = null;
    private Button btnSend = null;
    private View rlEmail  = null;
    private View rlSMS = null;
    private ImageView ivCheckMobile = null;
    private ImageView ivCheckEmail = null;
    private ProgressBar pbSend = null;
    private TextView txtEmail = null;
    private TextView txtMobile = null;
    private TextView txtIsAlternative = null;
    private View llSeperator = null;

    /**
     * Starts as FORGOTPASSWORD and changes only in onCreate. It is read only when building the
     * "source" extra for ActivitySetCPR.
     */
    protected SOURCE source = SOURCE.FORGOTPASSWORD;
    /**
     * Overlay holding the channel choice. The views below that are looked up on it resolve their
     * ids inside this box, not the whole layout.
     */
    private View boxVerificationRequest = null;

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onCreate() {

        rlUsername = findViewById(R.id.rlUsername);
        edtUsername = findViewById(R.id.edtUsername);
        txtError = findViewById(R.id.txtError);
        boxVerificationRequest = findViewById(R.id.boxVerificationRequest);
        // These lookups need boxVerificationRequest to be found first, since each one is called on
        // it.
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

        // a passed msisdn means the user came here to reset the password
        if(this.getIntent() != null) {
            String msisdn = getIntent().getStringExtra("msisdn");
            if(msisdn != null) {
                source = SOURCE.RESETPASSWORD;
                edtUsername.setText(msisdn);
            }
        }

        // Runs only after every view field is bound, because the listeners it installs use those
        // fields.
        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_forgotpassword;
    }

    @Override
    public void goBack() {

    }

    protected void initialize() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Any subclass other than ActivityForgotPassword gets the register title.
        if(this instanceof ActivityForgotPassword)
            setToolbarTitle(R.string.forgotpassword);
        else
            setToolbarTitle(R.string.register);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        // On focus the border turns green when "+973" plus the text passes
        // Environment.checkFormats (a result of 0) and pink otherwise. On losing focus it turns
        // grey whatever the content.
        edtUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    int res = Environment.checkFormats(ActionBarOTPRequestActivityBase.this,"mobile", "+973" + edtUsername.getText().toString());
                    if(res == 0)
                        rlUsername.setBackgroundResource(R.drawable.edittext_green);
                    else
                        rlUsername.setBackgroundResource(R.drawable.edittext_pink);
                } else
                    rlUsername.setBackgroundResource(R.drawable.edittext_grey);
            }
        });

        // Re-runs the same format check after every edit, so the border can change colour on each
        // keystroke while the field has focus.
        edtUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int res = Environment.checkFormats(ActionBarOTPRequestActivityBase.this,"mobile", "+973" + s.toString());
                if(res == 0)
                    rlUsername.setBackgroundResource(R.drawable.edittext_green);
                else
                    rlUsername.setBackgroundResource(R.drawable.edittext_pink);
            }
        });

        // Tapping the shaded background closes the box with animation, the same as the close icon.
        boxVerificationRequest.findViewById(R.id.rlShade).setOnClickListener(clickListenerBoxBackground);

        ivCloseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBoxVerificationRequest(true);
            }
        });

        // These are the starting listeners. fillVerificationRequest, enableSendOTP, disableSendOTP
        // and sendVerificationPin later replace or clear them.
        btnSend.setOnClickListener(clickListenerSendOTP);
        rlEmail.setOnClickListener(clickListenerChannelEmail);
        rlSMS.setOnClickListener(clickListenerChannelSMS);
    }

    /**
     * Checks run in order: empty, then a length of exactly 8, then checkFormats. The first failure
     * shows a snackbar and returns, and only ActivityForgotPassword logs an error event. For
     * example, "3912" fails the length check with err_invalidmobile and no request is made. The
     * length is taken on the raw text, without the "+973" prefix.
     */
    protected void openRequestOTPClick() {
        String msisdn = edtUsername.getText().toString();
        if(msisdn == null || msisdn.length() == 0) {
            if(this instanceof ActivityForgotPassword)
                logFirebaseContinueErrClickEvent("ForgotPassword1_msisdn_missing");

            displayErrorSnackBar(R.string.err_mobilemissing);
            return;
        }
        if(msisdn.length() != 8) {
            if(this instanceof ActivityForgotPassword)
                logFirebaseContinueErrClickEvent("ForgotPassword1_msisdn_invalid");

            displayErrorSnackBar(R.string.err_invalidmobile);
            return;
        }
        int res = Environment.checkFormats(this,"mobile", "+973" + msisdn);
        if(res != 0) {
            if(this instanceof ActivityForgotPassword)
                logFirebaseContinueErrClickEvent("ForgotPassword1_msisdn_invalid");

            // The nonzero result of checkFormats goes to the same int overload used above with
            // string resources.
            displayErrorSnackBar(res);
            return;
        }

        logFirebaseContinueClickEvent();

        Environment.hideSoftKeyboard(ActionBarOTPRequestActivityBase.this, getCurrentFocus());

        validateMSISDN(msisdn);
    }

    private void boxBackgroundClick() {
        closeBoxVerificationRequest(true);
    }

    /**
     * Besides hiding the box, this clears the number stored in btnSend's tag, so
     * fillVerificationRequest must run again before a send has a number to use.
     */
    protected void closeBoxVerificationRequest(boolean animated) {

        if(animated)
            fadeoutView(boxVerificationRequest);
        else
            boxVerificationRequest.setVisibility(View.GONE);

        btnSend.setTag(null);
    }

    protected void openBoxVerificationRequest() {
        if(this instanceof ActivityForgotPassword)
            logFirebaseScreenView("Forgot Password 2");

        fadeinView(boxVerificationRequest);
    }

    /**
     * The progress hook runs on the calling thread and the network call on a new thread. The
     * result comes back through handler before any view is touched, and
     * onProgressEndValidatingMSISDN runs first in every outcome.
     */
    protected void validateMSISDN(String msisdn) {
        onProgressValidatingMSISDN();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // REGISTER unless the activity is an ActivityForgotPassword.
                DataAccess.APICALLTYPE callType = DataAccess.APICALLTYPE.REGISTER;
                if(ActionBarOTPRequestActivityBase.this instanceof ActivityForgotPassword)
                    callType = DataAccess.APICALLTYPE.FORGOTPASSWORD;

                final DataResult res = DataAccess.getInstance().validateMSISDN(msisdn,null, callType);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgressEndValidatingMSISDN();

                        if(res.getCode() == DataResult.DATACODE.SUCCESS) {
                            // A success whose payload is not a MSISDNValidationChannels is shown
                            // as a generic error.
                            if(res.getData() != null && res.getData() instanceof ParseProvider.MSISDNValidationChannels) {
                                ParseProvider.MSISDNValidationChannels data = (ParseProvider.MSISDNValidationChannels) res.getData();
                                // When a CPR is required, the box never opens. ActivitySetCPR
                                // starts with request code 2020, the username, and a source of
                                // "reset", "forgot" or "register" taken from the activity type and
                                // the source field.
                                if(data.requireCPR) {
                                    Intent intent = new Intent(getBaseContext(), ActivitySetCPR.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("username", msisdn);
                                    if(ActionBarOTPRequestActivityBase.this instanceof ActivityForgotPassword) {
                                        if(source == SOURCE.RESETPASSWORD)
                                            bundle.putString("source", "reset");
                                        else
                                            bundle.putString("source", "forgot");
                                    } else
                                        bundle.putString("source", "register");

                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 2020);
                                    return;
                                }
                                fillVerificationRequest(msisdn, data);
                                openBoxVerificationRequest();
                            } else {
                                displayErrorSnackBar(R.string.err_generic);
                            }
                        } else {
                            // An APIError payload is shown inline in txtError, and any other
                            // failure goes to the snackbar.
                            if(res.getData() != null && res.getData() instanceof ParseProvider.APIError)
                                displayApiError(txtError, (ParseProvider.APIError) res.getData());
                            else
                                displayErrorSnackBar(res, -1, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Resets the box each time it is called. It clears both texts, hides each channel row that has
     * no value, and makes the separator invisible (still taking space) when either channel is
     * missing. It then clears both selections, preselects one, and stores the username in
     * btnSend's tag. Example: isAlternative is true, channelEmail is empty and channelSMS is
     * present, so nothing is preselected and send stays disabled until the user taps SMS.
     */
    protected void fillVerificationRequest(String username, ParseProvider.MSISDNValidationChannels data) {
        // Send starts disabled and is enabled only if a preselection below succeeds.
        disableSendOTP();

        txtMobile.setText("");
        txtEmail.setText("");
        llSeperator.setVisibility(View.VISIBLE);
        if(data.isAlternative)
            txtIsAlternative.setVisibility(View.VISIBLE);
        else
            txtIsAlternative.setVisibility(View.GONE);

        if(data.channelSMS != null && data.channelSMS.length() > 0) {
            rlSMS.setVisibility(View.VISIBLE);
            txtMobile.setText(data.channelSMS);
            rlSMS.setBackgroundResource(R.drawable.rippleeffectitem);
            rlSMS.setOnClickListener(clickListenerChannelSMS);
        } else {
            rlSMS.setVisibility(View.GONE);
            llSeperator.setVisibility(View.INVISIBLE);
        }

        if(data.channelEmail != null && data.channelEmail.length() > 0) {
            rlEmail.setVisibility(View.VISIBLE);
            txtEmail.setText(data.channelEmail);
            rlEmail.setBackgroundResource(R.drawable.rippleeffectitem);
            rlEmail.setOnClickListener(clickListenerChannelEmail);
        } else {
            rlEmail.setVisibility(View.GONE);
            llSeperator.setVisibility(View.INVISIBLE);
        }

        ivCheckEmail.setTag(null);
        ivCheckMobile.setTag(null);
        ivCheckEmail.setImageResource(R.drawable.option_off);
        ivCheckMobile.setImageResource(R.drawable.option_off);

        // preselect email for alternative accounts, otherwise SMS
        if(data.isAlternative) {
            if(data.channelEmail != null && data.channelEmail.length() > 0)
                ivCheckEmail.setTag(1);
        } else {
            if(data.channelSMS != null && data.channelSMS.length() > 0)
                ivCheckMobile.setTag(1);
        }

        // The tags hold the selection state, and the images only mirror them.
        if(ivCheckEmail.getTag() != null) {
            ivCheckEmail.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
        if(ivCheckMobile.getTag() != null) {
            ivCheckMobile.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }

        // The spinner sits above the button and stays hidden until a send starts.
        pbSend.bringToFront();
        pbSend.setVisibility(View.GONE);

        btnSend.setTag(username);
    }

    /**
     * Each listener is held as a single field so the same instance can be detached and reattached
     * later, as btnSend's listener is around a send.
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

    /**
     * Detaches the button listener to block repeat taps, then shows the spinner in place of the
     * text. The selected channels become channelType: email and SMS together give 2|1 = 3, which
     * is "both", and email alone gives "email". With nothing selected, no request is made and the
     * button is restored at once.
     */
    private void sendVerificationPin() {
        btnSend.setOnClickListener(null);
        btnSend.setText("");
        pbSend.setVisibility(View.VISIBLE);

        // Number stored by fillVerificationRequest.
        final String msisdn = (String) btnSend.getTag();
        int email = 0;
        int sms = 0;
        final String channelType;
        // bit flags: 1 = sms, 2 = email
        if(ivCheckEmail.getTag() != null)
            email = 2;
        if(ivCheckMobile.getTag() != null)
            sms = 1;

        int option = email | sms;

        if(option != 0) {
            switch (option) {
                case 1:
                    channelType = "sms";
                    break;
                case 2:
                    channelType = "email";
                    break;
                case 3:
                    channelType = "both";
                    break;
                default:
                    channelType = null;
            }
        } else
            channelType = null;

        if(channelType != null) {

            logFirebaseSendVerificationPinClickEvent();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataAccess.APICALLTYPE callType = DataAccess.APICALLTYPE.REGISTER;
                    if(ActionBarOTPRequestActivityBase.this instanceof ActivityForgotPassword)
                        callType = DataAccess.APICALLTYPE.FORGOTPASSWORD;

                    final DataResult res;
                    // compareTo returning 0 means the same enum constant, so forgot-password
                    // screens use the forgot-password OTP call and all others the register call.
                    if(callType.compareTo(DataAccess.APICALLTYPE.FORGOTPASSWORD) == 0)
                        res = DataAccess.getInstance().stcForgotPasswordSendOTP(msisdn, null, channelType);
                    else
                        res = DataAccess.getInstance().stcRegisterSendOTP(msisdn, null, channelType);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The button and spinner are restored before the result is examined,
                            // so this happens on success and failure alike.
                            btnSend.setOnClickListener(clickListenerSendOTP);
                            btnSend.setText(R.string.register_sendverificationpin);
                            pbSend.setVisibility(View.GONE);

                            if(res.getCode() == DataResult.DATACODE.SUCCESS) {
                                // The alternative flag comes from txtIsAlternative's visibility,
                                // set in fillVerificationRequest. The last two arguments report
                                // which channels were chosen.
                                onOTPRequested(msisdn, txtMobile.getText().toString(), txtEmail.getText().toString(), txtIsAlternative.getVisibility() == View.VISIBLE,
                                        ivCheckMobile.getTag() != null, ivCheckEmail.getTag() != null);
                            } else {
                                if(res.getData() != null && res.getData() instanceof ParseProvider.APIError) {
                                    ParseProvider.APIError err = (ParseProvider.APIError) res.getData();
                                    // Unlike the validation path, the error is shown without the
                                    // txtError field.
                                    displayApiError(err);
                                } else
                                    displayErrorSnackBar(res, -1, null);
                            }


                        }
                    });
                }
            }).start();
        } else {
            // Nothing selected: put the button back without calling the server.
            btnSend.setOnClickListener(clickListenerSendOTP);
            btnSend.setText(R.string.register_sendverificationpin);
            pbSend.setVisibility(View.GONE);
        }


    }

    /**
     * Toggles the email choice. Turning it off disables send only when SMS is also off. Turning it
     * on logs the event and enables send.
     */
    private void channelEmailClick() {
        if(ivCheckEmail.getTag() != null) {
            ivCheckEmail.setTag(null);
            ivCheckEmail.setImageResource(R.drawable.option_off);
            if(ivCheckMobile.getTag() == null)
                disableSendOTP();
        } else {
            logFirebaseVerificationPinEmailCheckEvent();
            ivCheckEmail.setTag(1);
            ivCheckEmail.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
    }

    /**
     * Mirror of channelEmailClick for the SMS choice.
     */
    private void channelSMSClick() {
        if(ivCheckMobile.getTag() != null) {
            ivCheckMobile.setTag(null);
            ivCheckMobile.setImageResource(R.drawable.option_off);

            if(ivCheckEmail.getTag() == null)
                disableSendOTP();
        } else {
            logFirebaseVerificationPinNumberCheckEvent();
            ivCheckMobile.setTag(1);
            ivCheckMobile.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
    }

    /**
     * Reattaches the click listener only while the spinner is hidden. A selection change during a
     * send therefore cannot reopen the button, and the response handler reattaches it instead.
     */
    private void enableSendOTP() {
        btnSend.setBackgroundResource(R.drawable.rippleeffectbutton);
        Typeface face = ResourcesCompat.getFont(this, R.font.stcforward_medium);
        btnSend.setTypeface(face);
        btnSend.setTextColor(ContextCompat.getColor(this, R.color.colorbuttontext));
        if (pbSend.getVisibility() != View.VISIBLE) btnSend.setOnClickListener(clickListenerSendOTP);
    }

    /**
     * Removing the listener makes taps do nothing while the button looks disabled.
     */
    private void disableSendOTP() {
        btnSend.setBackgroundResource(R.drawable.button_disabled);
        Typeface face = ResourcesCompat.getFont(this, R.font.stc_forward);
        btnSend.setTypeface(face);
        btnSend.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnSend.setOnClickListener(null);
    }

    protected abstract void logFirebaseContinueClickEvent();

    protected abstract void logFirebaseSendVerificationPinClickEvent();

    protected abstract void logFirebaseVerificationPinNumberCheckEvent();

    protected abstract void logFirebaseVerificationPinEmailCheckEvent();

    /**
     * With onProgressEndValidatingMSISDN, brackets each validation request.
     */
    protected abstract void onProgressValidatingMSISDN();

    protected abstract void onProgressEndValidatingMSISDN();

    /**
     * mobileSMS and emailSMS are true for the channels the user chose. mobile and email are the
     * texts shown in the box.
     */
    protected abstract void onOTPRequested(String msisdn, String mobile, String email, boolean isAlternative, boolean mobileSMS, boolean emailSMS);

    /**
     * Logs the given event name, one of the error names from openRequestOTPClick, with no
     * parameters.
     */
    private void logFirebaseContinueErrClickEvent(String event) {
        firebaseAnalytics.logEvent(event, null);
    }

    /**
     * Records how the user arrived: RESETPASSWORD when an msisdn extra is present, FORGOTPASSWORD
     * otherwise.
     */
    public enum SOURCE {
        FORGOTPASSWORD, RESETPASSWORD
    }
}
