/*
 * Runs the four-digit PIN step shared by registration and password recovery. The launching intent
 * supplies the number, the channel display strings and a source value; the screen then validates
 * the typed PIN and can re-send it. Validation and re-sending each run a DataAccess call on a new
 * thread and post the result back to the UI thread through the inherited handler, detaching the
 * relevant button listeners while the call runs. In the re-send overlay, which channels are ticked
 * is kept only in the tags of the two check images, and the number to send to travels in the send
 * button's tag. A successful check opens ActivitySetPassword with request code 2011, and
 * onActivityResult forwards that screen's exit or success flags on through finishWithIntent.
 */
package com.selnenia.vivabahrain;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;

/**
 * Relies on the base class for handler, firebaseAnalytics, the fade helpers and the error
 * displays. The source string picks the API call, titles and analytics labels; "register",
 * "forgot" and "reset" are the values tested.
 */
public class ActivityVerifyPin extends ActionBarActivityBase {
    /**
     * Number the PIN belongs to. It is required, is sent with both the validation and re-send
     * calls, and is forwarded to the set-password screen.
     */
    private String msisdn = null;
    /**
     * Display strings for each channel, shown in the description and the overlay. At least one
     * must be non-null, or onCreate finishes the activity.
     */
    private String channelSMS = null;
    private String channelEmail = null;
    /**
     * When true, the overlay shows its alternative label.
     */
    private boolean isAlternative = false;
    private String source = null;
    /**
     * Passed unchanged to the re-send API calls. It may be null, since its extra defaults to null.
     */
    private String cpr = null;
    /**
     * Which channels the latest PIN went to. These start from the extras, are rewritten from the
     * check-image tags after each re-send, and drive the description text.
     */
    private boolean selectedChannelSMS = false;
    private boolean selectedChannelEmail = false;

    private Button btnResendVerificationPin = null;
    private ProgressBar pbResendVerificationPin = null;
    private Button btnVerifyPin = null;
    private ProgressBar pbVerifyPin = null;
    private View rlEditBox = null;
    private EditText edtNum1 = null;
    private EditText edtNum2 = null;
    private EditText edtNum3 = null;
    private EditText edtNum4 = null;
    private View llDash1 = null;
    private View llDash2 = null;
    private View llDash3 = null;
    private View llDash4 = null;
    private View llSeperator1 = null;
    private View llSeperator2 = null;
    private View llSeperator3 = null;

    private TextView txtDescription = null;
    private TextView txtError = null;
    private View txtLogin = null;

    // box verification request
    private View ivCloseBox = null;
    /**
     * Its tag carries the msisdn from fillVerificationRequest to sendVerificationPin; closing the
     * overlay sets the tag back to null.
     */
    private Button btnSend = null;
    private View rlEmail = null;
    private View rlSMS = null;
    /**
     * A non-null tag (the code uses 1) means the channel is ticked; the drawable only mirrors that
     * state.
     */
    private ImageView ivCheckMobile = null;
    private ImageView ivCheckEmail = null;
    private ProgressBar pbSend = null;
    private TextView txtEmail = null;
    private TextView txtMobile = null;
    private TextView txtIsAlternative = null;
    private View llSeperator = null;

    private View boxVerificationRequest = null;

    /**
     * Opens the re-send overlay. verifyPinClick detaches this listener while a validation request
     * is in flight.
     */
    private View.OnClickListener clickListenerResendVerificationPin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reSendVerificationPin();
        }
    };

    private View.OnClickListener clickListenerVerifyPin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Joins the four boxes in order without a length check, so digits 1, 2, empty, 4 give
            // "124", which is sent as is.
            String otp = new StringBuffer().append(edtNum1.getText()).append(edtNum2.getText()).append(edtNum3.getText()).append(edtNum4.getText()).toString();
            verifyPinClick(otp);
        }
    };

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

    private View.OnClickListener clickListenerLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginClick();
        }
    };



    /**
     * Reacts only to request code 2011, the code verifyPinClick uses when it opens
     * ActivitySetPassword, and only when the result is RESULT_OK with extras present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2011) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    // The exit flags and the success flags both lead to the same call. Any other
                    // bundle, a null intent or a cancelled result leaves this screen open.
                    if (bundle != null && (bundle.getInt("EXITREGISTER", 0) == 1 || bundle.getInt("EXITFORGOTPASSWORD", 0) == 1)) {
                        // The child's intent is passed on unchanged, so its flag bundle is what
                        // finishWithIntent receives.
                        finishWithIntent(data);
                    }
                    else if (bundle != null && (bundle.getInt("REGISTERSUCCESS", 0) == 1 || bundle.getInt("FORGOTPASSWORDSUCCESS", 0) == 1))
                    {
                        finishWithIntent(data);
                    }
                }
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_verifypin;
    }

    /**
     * Nothing is saved or restored by these hooks, so typed digits and channel ticks are not
     * carried over by them.
     */
    @Override
    protected void onSaveState(Bundle outState) { }

    @Override
    protected void onRestoreState(Bundle savedState) { }


    @Override
    protected void onCreate() {

        // Without extras there is no number to verify, so the screen closes before any view is
        // touched.
        if (getIntent() == null || getIntent().getExtras() == null)
        {   finish();
            return;
        }

        // get the msisdn from the previous screen
        msisdn = getIntent().getExtras().getString("msisdn");
        channelSMS = getIntent().getExtras().getString("channelsms");
        channelEmail = getIntent().getExtras().getString("channelemail");
        // Bundle.getBoolean returns false when the key is absent.
        isAlternative = getIntent().getExtras().getBoolean("channelsmsisalternative");
        selectedChannelSMS = getIntent().getExtras().getBoolean("channelsmsselected", false);
        selectedChannelEmail = getIntent().getExtras().getBoolean("channelemailselected", false);
        // Defaults to "register". A value other than "register", "forgot" or "reset" gets the
        // forgot-password title and screen-view label but the registration re-send call.
        source = getIntent().getExtras().getString("source", "register");
        cpr = getIntent().getExtras().getString("cpr", null);

        // At least one channel is needed, because the description and the overlay rows are built
        // from these strings.
        if (msisdn == null || (channelSMS == null && channelEmail == null))
        {   finish();
            return;
        }

        // get the references to objects
        btnVerifyPin  = findViewById(R.id.btnVerifyPin);
        pbVerifyPin  = findViewById(R.id.pbVerifyPin);
        btnResendVerificationPin = findViewById(R.id.btnReSend);
        pbResendVerificationPin = findViewById(R.id.pbResendPin);
        rlEditBox =  findViewById(R.id.rlEditBox);
        edtNum1 = findViewById(R.id.edtNum1);
        edtNum2 = findViewById(R.id.edtNum2);
        edtNum3 = findViewById(R.id.edtNum3);
        edtNum4 = findViewById(R.id.edtNum4);

        llDash1 = findViewById(R.id.llDash1);
        llDash2 = findViewById(R.id.llDash2);
        llDash3 = findViewById(R.id.llDash3);
        llDash4 = findViewById(R.id.llDash4);
        llSeperator1 = findViewById(R.id.llSeperator1);
        llSeperator2 = findViewById(R.id.llSeperator2);
        llSeperator3 = findViewById(R.id.llSeperator3);

        txtDescription = findViewById(R.id.txtDescription);

        txtError = findViewById(R.id.txtError);
        // INVISIBLE rather than GONE keeps the error line's space, so showing an error later does
        // not shift the layout.
        txtError.setVisibility(View.INVISIBLE);

        txtLogin = findViewById(R.id.txtLogin);

        // box verification request
        boxVerificationRequest = findViewById(R.id.boxVerificationRequest);
        // These lookups search only inside boxVerificationRequest, so the ids resolve within the
        // overlay's own subtree.
        ivCloseBox = boxVerificationRequest.findViewById(R.id.ivClose);
        btnSend = boxVerificationRequest.findViewById(R.id.btnSend);
        rlEmail = boxVerificationRequest.findViewById(R.id.rlEmail);
        rlSMS = boxVerificationRequest.findViewById(R.id.rlMobile);
        txtIsAlternative = boxVerificationRequest.findViewById(R.id.txtIsAlternative);
        pbSend = boxVerificationRequest.findViewById(R.id.pbSend);
        ivCheckMobile = boxVerificationRequest.findViewById(R.id.ivCheckMobile);
        ivCheckEmail = boxVerificationRequest.findViewById(R.id.ivCheckEmail);
        txtEmail = boxVerificationRequest.findViewById(R.id.txtEmail);
        txtMobile  = boxVerificationRequest.findViewById(R.id.txtMobile);
        llSeperator = boxVerificationRequest.findViewById(R.id.llSeperator);

        // compareToIgnoreCase == 0 is a case-insensitive equality test. "reset" hides the
        // already-registered prompt and the login link and logs no screen view.
        if (source.compareToIgnoreCase("register") == 0) {
            // log on firebase
            logFirebaseScreenView("Registration 3");
        } else if (source.compareToIgnoreCase("reset") == 0) {
            findViewById(R.id.txtAlreadyRegistered).setVisibility(View.GONE);
            txtLogin.setVisibility(View.GONE);
        } else  {
            // log on firebase
            logFirebaseScreenView("Forgot Password 3");
        }

        initialize();
    }

    /**
     * Wires the toolbar, the right-to-left digit order, every listener and the first description.
     * It must run after onCreate has filled the view fields.
     */
    private void initialize() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (source.compareToIgnoreCase("register") == 0)
            setToolbarTitle(R.string.register);
        else
            setToolbarTitle(R.string.forgotpassword);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        // For right-to-left locales the row is rebuilt from edtNum4 backwards. Each RIGHT_OF
        // anchor is cleared with 0, and each earlier view is placed LEFT_OF its successor:
        // separator 3 left of edtNum4, edtNum3 left of separator 3, and so on down to edtNum1. The
        // row therefore hangs off edtNum4 instead of starting from edtNum1.
        if (Environment.isRTL(this)) {
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)edtNum4.getLayoutParams();
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            edtNum4.setLayoutParams(params1);
            params1 = (RelativeLayout.LayoutParams)llSeperator3.getLayoutParams();
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            params1.addRule(RelativeLayout.LEFT_OF, R.id.edtNum4);
            llSeperator3.setLayoutParams(params1);
            params1 = (RelativeLayout.LayoutParams)edtNum3.getLayoutParams();
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            params1.addRule(RelativeLayout.LEFT_OF, R.id.llSeperator3);
            edtNum3.setLayoutParams(params1);
            params1 = (RelativeLayout.LayoutParams)llSeperator2.getLayoutParams();
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            params1.addRule(RelativeLayout.LEFT_OF, R.id.edtNum3);
            llSeperator2.setLayoutParams(params1);
            params1 = (RelativeLayout.LayoutParams)edtNum2.getLayoutParams();
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            params1.addRule(RelativeLayout.LEFT_OF, R.id.llSeperator2);
            edtNum2.setLayoutParams(params1);
            params1 = (RelativeLayout.LayoutParams)llSeperator1.getLayoutParams();
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            params1.addRule(RelativeLayout.LEFT_OF, R.id.edtNum2);
            llSeperator1.setLayoutParams(params1);
            params1 = (RelativeLayout.LayoutParams)edtNum1.getLayoutParams();
            params1.addRule(RelativeLayout.RIGHT_OF, 0);
            params1.addRule(RelativeLayout.LEFT_OF, R.id.llSeperator1);
            edtNum1.setLayoutParams(params1);
        }

        btnResendVerificationPin.setOnClickListener(clickListenerResendVerificationPin);
        btnVerifyPin.setOnClickListener(clickListenerVerifyPin);
        txtLogin.setOnClickListener(clickListenerLogin);


        String description = null;
        // Picks the message from the two selected flags, with both, SMS only and email only having
        // their own strings. If neither flag is set, description stays null.
        if (selectedChannelSMS && selectedChannelEmail)
            description = String.format(getString(R.string.verifypin_sent1), channelSMS, channelEmail);
        else if (selectedChannelSMS)
            description = String.format(getString(R.string.verifypin_sent2), channelSMS);
        else if (selectedChannelEmail)
            description = String.format(getString(R.string.verifypin_sent3), channelEmail);
        txtDescription.setText(description);


        // box verification request
        boxVerificationRequest.findViewById(R.id.rlShade).setOnClickListener(clickListenerBoxBackground);
        ivCloseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBoxVerificationRequest();
            }
        });

        pbResendVerificationPin.setVisibility(View.GONE);
        pbVerifyPin.setVisibility(View.GONE);

        btnSend.setOnClickListener(clickListenerSendOTP);
        btnSend.setText(R.string.verifypin_resendverificationpin);

        rlEmail.setOnClickListener(clickListenerChannelEmail);
        rlSMS.setOnClickListener(clickListenerChannelSMS);
        // Each box hides its dash placeholder while focused. If the box already holds a digit,
        // selectAll is posted with a 100 ms delay rather than called inline, so it runs after the
        // focus event has been handled. When focus leaves, the dash comes back only if the box is
        // empty.
        edtNum1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    llDash1.setVisibility(View.GONE);
                    if (edtNum1.getText().length() > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                edtNum1.selectAll();
                            }
                        }, 100);
                    }
                }
                else {
                    if (edtNum1.getText().length() > 0)
                        llDash1.setVisibility(View.GONE);
                    else
                        llDash1.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same focus handling as the first box, applied to the second box and its dash.
        edtNum2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    llDash2.setVisibility(View.GONE);
                    if (edtNum2.getText().length() > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                edtNum2.selectAll();
                            }
                        }, 100);
                    }
                }
                else {
                    if (edtNum2.getText().length() > 0)
                        llDash2.setVisibility(View.GONE);
                    else
                        llDash2.setVisibility(View.VISIBLE);
                }
            }
        });
        edtNum3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    llDash3.setVisibility(View.GONE);
                    if (edtNum3.getText().length() > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                edtNum3.selectAll();
                            }
                        }, 100);
                    }
                }
                else {
                    if (edtNum3.getText().length() > 0)
                        llDash3.setVisibility(View.GONE);
                    else
                        llDash3.setVisibility(View.VISIBLE);
                }
            }
        });
        edtNum4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    llDash4.setVisibility(View.GONE);
                    if (edtNum4.getText().length() > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                edtNum4.selectAll();
                            }
                        }, 100);
                    }
                }
                else {
                    if (edtNum4.getText().length() > 0)
                        llDash4.setVisibility(View.GONE);
                    else
                        llDash4.setVisibility(View.VISIBLE);
                }
            }
        });
        // Any edit to a box first clears the red error state through hideError, and a non-empty
        // result moves focus on to the next box. Emptying a box with setText("") still calls
        // hideError but leaves focus where it is, since the length is then 0.
        edtNum1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideError();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edtNum1.getText().length() > 0)
                    edtNum2.requestFocus();
            }
        });

        edtNum2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideError();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edtNum2.getText().length() > 0)
                    edtNum3.requestFocus();
            }
        });

        edtNum3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideError();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edtNum3.getText().length() > 0)
                    edtNum4.requestFocus();
            }
        });

        // The last box moves focus nowhere. Once all four boxes hold something, the soft keyboard
        // is hidden instead.
        edtNum4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideError();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edtNum3.getText().length() > 0 && edtNum2.getText().length() > 0 && edtNum1.getText().length() > 0 && edtNum4.getText().length() > 0)
                    Environment.hideSoftKeyboard(ActivityVerifyPin.this, edtNum4);
            }
        });
    }

    private void boxBackgroundClick() {
        closeBoxVerificationRequest();
    }

    /**
     * Fades the overlay out and drops the msisdn from btnSend's tag. The channel tags on the check
     * images are left as they are.
     */
    private void closeBoxVerificationRequest() {
        fadeoutView(boxVerificationRequest);
        btnSend.setTag(null);
    }

    /**
     * Tags are only set here, never cleared. A channel the user ticked before closing the overlay
     * therefore stays ticked on reopening, alongside the channels the last PIN went to.
     */
    private void reSendVerificationPin() {
        if (selectedChannelEmail)
            ivCheckEmail.setTag(1);
        if (selectedChannelSMS)
            ivCheckMobile.setTag(1);
        fillVerificationRequest(msisdn, channelSMS, channelEmail, isAlternative);
        fadeinView(boxVerificationRequest);
    }

    /**
     * Shows only the channel rows whose value is non-empty and syncs each check image with its
     * tag. The msisdn argument goes into btnSend's tag.
     */
    private void fillVerificationRequest(String msisdn, String mobile, String email, boolean isAlter) {
        // The separator starts visible and becomes INVISIBLE if either channel row is hidden, so
        // it only shows between two visible rows.
        llSeperator.setVisibility(View.VISIBLE);

        if (isAlter)
            txtIsAlternative.setVisibility(View.VISIBLE);
        else
            txtIsAlternative.setVisibility(View.GONE);

        // hide mobile if not exist and adjust the seperator
        if (mobile == null || mobile.length() <= 0) {
            rlSMS.setVisibility(View.GONE);
            llSeperator.setVisibility(View.INVISIBLE);
        }
        else {
            rlSMS.setVisibility(View.VISIBLE);
            txtMobile.setText(mobile);
            // The ripple background and click listener are applied again each time the overlay is
            // filled.
            rlSMS.setBackgroundResource(R.drawable.rippleeffectitem);
            rlSMS.setOnClickListener(clickListenerChannelSMS);
        }

        // hide email if not exist and adjust the seperator
        if (email == null || email.length() <= 0) {
            rlEmail.setVisibility(View.GONE);
            llSeperator.setVisibility(View.INVISIBLE);
        }
        else {
            rlEmail.setVisibility(View.VISIBLE);
            txtEmail.setText(email);
            rlEmail.setBackgroundResource(R.drawable.rippleeffectitem);
            rlEmail.setOnClickListener(clickListenerChannelEmail);
        }

        // Each image is reset to off, then switched on if its tag says ticked, and a ticked
        // channel restyles btnSend as active. Nothing here restyles the button as inactive when
        // neither channel is ticked.
        ivCheckEmail.setImageResource(R.drawable.option_off);
        if (ivCheckEmail.getTag() != null) {
            ivCheckEmail.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }

        ivCheckMobile.setImageResource(R.drawable.option_off);
        if (ivCheckMobile.getTag() != null) {
            ivCheckMobile.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }

        pbSend.setVisibility(View.GONE);

        btnSend.setTag(msisdn);
    }

    private void sendVerificationPin() {
        // call Data Access to regenerate the PIN
        btnSend.setOnClickListener(null);
        btnSend.setText("");
        pbSend.setVisibility(View.VISIBLE);

        // Null if the overlay was closed after fillVerificationRequest last ran.
        final String msisdn = (String)btnSend.getTag();

        int sendToEmail = ivCheckEmail.getTag() != null ? 1 : 0;
        int sendToMobile = ivCheckMobile.getTag() != null ? 1 : 0;

        final String channel;
        // With both ticked, 1 & 1 = 1 gives "both". Only email ticked gives "email" and only
        // mobile gives "sms". None gives null, and no request is made.
        if ((sendToEmail & sendToMobile) != 0)
            channel = "both";
        else if (sendToEmail != 0)
            channel = "email";
        else if (sendToMobile != 0)
            channel = "sms";
        else
            channel = null;

        if (channel != null) {
            logFirebaseResendPinClickEvent();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The "forgot" and "reset" sources use the forgot-password send call, and
                    // every other source uses the registration one; either way it runs off the UI
                    // thread.
                    final DataResult result = ((source.compareToIgnoreCase("forgot") == 0) || (source.compareToIgnoreCase("reset") == 0)) ? DataAccess.getInstance().stcForgotPasswordSendOTP(msisdn, cpr, channel) : DataAccess.getInstance().stcRegisterSendOTP(msisdn, cpr, channel);

                    // process the thread result by the handler on the UI Thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs whatever the result. The four boxes are emptied with their
                            // dashes shown, focus returns to the first box, and the description is
                            // rebuilt from the currently ticked channels.
                            edtNum1.setText("");
                            llDash1.setVisibility(View.VISIBLE);
                            edtNum2.setText("");
                            llDash2.setVisibility(View.VISIBLE);
                            edtNum3.setText("");
                            llDash3.setVisibility(View.VISIBLE);
                            edtNum4.setText("");
                            llDash4.setVisibility(View.VISIBLE);

                            edtNum1.requestFocus();
                            selectedChannelEmail = ivCheckEmail.getTag() != null;
                            selectedChannelSMS = ivCheckMobile.getTag() != null;

                            String description = null;
                            if (selectedChannelSMS && selectedChannelEmail)
                                description = String.format(getString(R.string.verifypin_sent1), channelSMS, channelEmail);
                            else if (selectedChannelSMS)
                                description = String.format(getString(R.string.verifypin_sent2), channelSMS);
                            else if (selectedChannelEmail)
                                description = String.format(getString(R.string.verifypin_sent3), channelEmail);
                            txtDescription.setText(description);

                            btnSend.setOnClickListener(clickListenerSendOTP);
                            btnSend.setText(R.string.verifypin_resendverificationpin);
                            pbSend.setVisibility(View.GONE);
                            // Only success closes the overlay. An APIError from the provider goes
                            // to displayApiError, and any other failure is shown as a snackbar
                            // with the overlay still open.
                            if (result.getCode() == DataResult.DATACODE.SUCCESS)
                                closeBoxVerificationRequest();
                            else if (result.getData() != null && (result.getData() instanceof ParseProvider.APIError)) {
                                final ParseProvider.APIError error = (ParseProvider.APIError)result.getData();
                                displayApiError(error);
                            }
                            else {
                                displayErrorSnackBar(result, -1, null);
                            }
                        }
                    });
                }
            }).start();
        }
        else {
            // With no channel ticked, only the no-channel event is logged and the button is
            // restored, leaving the overlay open.
            logFirebaseResendPinErrClickEvent();
            btnSend.setOnClickListener(clickListenerSendOTP);
            btnSend.setText(R.string.verifypin_resendverificationpin);
            pbSend.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the email tick. Unticking it while mobile is also unticked restyles the send button
     * as disabled. A tap still reaches sendVerificationPin, which then takes its no-channel
     * branch.
     */
    private void channelEmailClick() {
        if (ivCheckEmail.getTag() != null) {
            ivCheckEmail.setTag(null);
            ivCheckEmail.setImageResource(R.drawable.option_off);
            if (ivCheckMobile.getTag() == null)
                disableSendOTP();
        }
        else {
            ivCheckEmail.setTag(1);
            ivCheckEmail.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
    }

    /**
     * Mirror of channelEmailClick for the mobile tick, checking the email tag before restyling the
     * button as disabled.
     */
    private void channelSMSClick() {
        if (ivCheckMobile.getTag() != null) {
            ivCheckMobile.setTag(null);
            ivCheckMobile.setImageResource(R.drawable.option_off);
            if (ivCheckEmail.getTag() == null)
                disableSendOTP();
        }
        else {
            ivCheckMobile.setTag(1);
            ivCheckMobile.setImageResource(R.drawable.option_on);
            enableSendOTP();
        }
    }

    /**
     * Leaves with an exit flag that names the flow. For any other source, including "reset", the
     * bundle passed on is empty.
     */
    private void loginClick() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (source.compareToIgnoreCase("register") == 0)
            bundle.putInt("EXITREGISTER", 1);
        else if (source.compareToIgnoreCase("forgot") == 0)
            bundle.putInt("EXITFORGOTPASSWORD", 1);
        intent.putExtras(bundle);
        finishWithIntent(intent);
    }

    private void verifyPinClick(final String otp) {
        logFirebaseVerifyPinClickEvent();
        pbVerifyPin.setVisibility(View.VISIBLE);
        // The verify and re-send buttons both lose their listeners until the validation result
        // arrives, so neither can start a second request meanwhile.
        btnVerifyPin.setOnClickListener(null);
        btnVerifyPin.setText("");

        btnResendVerificationPin.setOnClickListener(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DataResult result = DataAccess.getInstance().stcValidateOTP(msisdn, otp);

                // process the thread result by the handler on the UI Thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The buttons are restored before the outcome is checked, so they work
                        // again after every result.
                        pbVerifyPin.setVisibility(View.GONE);
                        btnVerifyPin.setOnClickListener(clickListenerVerifyPin);
                        btnVerifyPin.setText(R.string.verifypin);
                        btnResendVerificationPin.setOnClickListener(clickListenerResendVerificationPin);

                        if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                            // The validated otp goes to the set-password screen together with
                            // msisdn and source, and request code 2011 ties that screen's result
                            // to onActivityResult.
                            Intent intent = new Intent(getBaseContext(), ActivitySetPassword.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("msisdn", msisdn);
                            bundle.putString("otp", otp);
                            bundle.putString("source", source);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 2011);
                        }
                        else if (result.getData() != null && (result.getData() instanceof ParseProvider.APIError)) {
                            final ParseProvider.APIError error = (ParseProvider.APIError)result.getData();
                            showError(error);
                        }
                        else {
                            displayErrorSnackBar(result, -1, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Marks the digit row red and writes the API message into txtError; hideError undoes this on
     * the next edit.
     */
    private void showError(ParseProvider.APIError error) {
        llSeperator1.setBackgroundResource(R.color.colorred);
        llSeperator2.setBackgroundResource(R.color.colorred);
        llSeperator3.setBackgroundResource(R.color.colorred);
        rlEditBox.setBackgroundResource(R.drawable.containerboxred);
        displayApiError(txtError, error);
    }

    /**
     * Restores the gray styling and hides txtError; every box's beforeTextChanged calls it.
     */
    private void hideError() {
        llSeperator1.setBackgroundResource(R.color.colorverylightgray);
        llSeperator2.setBackgroundResource(R.color.colorverylightgray);
        llSeperator3.setBackgroundResource(R.color.colorverylightgray);
        rlEditBox.setBackgroundResource(R.drawable.containerboxgray);
        txtError.setVisibility(View.INVISIBLE);
    }

    /**
     * Empty override, so this screen adds no behaviour of its own for goBack.
     */
    @Override
    public void goBack() {
    }

    /**
     * enableSendOTP and disableSendOTP only change the button's look (background, font and text
     * colour), and both keep clickListenerSendOTP attached.
     */
    private void enableSendOTP() {
        btnSend.setBackgroundResource(R.drawable.rippleeffectbutton);
        Typeface tf = ResourcesCompat.getFont(this, R.font.stcforward_medium);
        btnSend.setTypeface(tf);
        btnSend.setTextColor(ContextCompat.getColor(this, R.color.colorbuttontext));
        btnSend.setOnClickListener(clickListenerSendOTP);
    }

    private void disableSendOTP() {
        btnSend.setBackgroundResource(R.drawable.button_disabled);
        Typeface tf = ResourcesCompat.getFont(this, R.font.stc_forward);
        btnSend.setTypeface(tf);
        btnSend.setTextColor(ContextCompat.getColor(this, R.color.colorsubtext));
        btnSend.setOnClickListener(clickListenerSendOTP);
    }

    /**
     * Logs a generic button_click event with category, action and label, then a second event named
     * after the action itself. Category and action are set only for "register" and "forgot", so a
     * "reset" flow logs a button_click with just the label and no second event.
     */
    private void logFirebaseVerifyPinClickEvent() {
        Bundle bundle = new Bundle();
        if (source.compareToIgnoreCase("register") == 0) {
            bundle.putString("event_category", "Register");
            bundle.putString("event_action", "Register3_verify_pin");
        }
        else if (source.compareToIgnoreCase("forgot") == 0)
        {
            bundle.putString("event_category", "Forgot Password");
            bundle.putString("event_action", "ForgotPassword3_verify_pin");
        }
        bundle.putString("event_label", "Verify PIN");
        firebaseAnalytics.logEvent("button_click", bundle);

        if (source.compareToIgnoreCase("register") == 0) {
            firebaseAnalytics.logEvent("Register3_verify_pin", null);
        }
        else if (source.compareToIgnoreCase("forgot") == 0)
        {
            firebaseAnalytics.logEvent("ForgotPassword3_verify_pin", null);
        }
    }

    /**
     * Same two-event pattern as the verify log, using the re-send labels.
     */
    private void logFirebaseResendPinClickEvent() {
        Bundle bundle = new Bundle();
        if (source.compareToIgnoreCase("register") == 0) {
            bundle.putString("event_category", "Register");
            bundle.putString("event_action", "Register3_resend_pin");
        }
        else if (source.compareToIgnoreCase("forgot") == 0)
        {
            bundle.putString("event_category", "Forgot Password");
            bundle.putString("event_action", "ForgotPassword3_resend_pin");
        }
        bundle.putString("event_label", "Re-send PIN");
        firebaseAnalytics.logEvent("button_click", bundle);

        if (source.compareToIgnoreCase("register") == 0) {
            firebaseAnalytics.logEvent("Register3_resend_pin", null);
        }
        else if (source.compareToIgnoreCase("forgot") == 0)
        {
            firebaseAnalytics.logEvent("ForgotPassword3_resend_pin", null);
        }
    }

    /**
     * Logs a single named no-channel event, and only for the register and forgot sources.
     */
    private void logFirebaseResendPinErrClickEvent() {

        if (source.compareToIgnoreCase("register") == 0) {
            firebaseAnalytics.logEvent("Register3_nochannel", null);
        }
        else if (source.compareToIgnoreCase("forgot") == 0)
        {
            firebaseAnalytics.logEvent("ForgotPassword3_nochannel", null);
        }
    }
}
