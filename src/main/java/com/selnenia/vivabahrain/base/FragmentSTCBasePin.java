/*
 * Runs a four-box PIN entry screen whose sending, checking and tracking calls are supplied by
 * subclasses. Each box moves focus to the next once it holds text, and every text or focus change
 * reruns checkPinError, which arms the continue button only when all four boxes are filled.
 * Continue reads the digits, runs validatePin on a new thread and posts the result back through
 * handler, where a failure shows an error and a success goes to onValidatePinSuccess. Resend
 * follows the same thread-then-handler path through sendPinToSms or sendPinToEmail, then locks the
 * resend link for SMS_RECEIVER_TIMEOUT milliseconds.
 */
package com.selnenia.vivabahrain.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The view held in v must contain every id looked up in loadUIComponents, because the fields are
 * used afterwards without null checks.
 */
public abstract class FragmentSTCBasePin extends FragmentBase
{
    /**
     * Chooses which send call and which success callback resendPin uses.
     */
    private enum ChannelEnum
    {
        SMS,
        EMAIL
    }

    /**
     * Delay in milliseconds before enableReSendPin runs, used both after startSmsRetriever and
     * after a successful resend.
     */
    protected static final int SMS_RECEIVER_TIMEOUT = 5000; // 5 seconds

    private Button btnContinue = null;
    private View pbButtonLoading = null;
    private View llSeperator1 = null;
    private View llSeperator2 = null;
    private View llSeperator3 = null;

    /**
     * The boxes hold the PIN in order 1 to 4, and readPin and continueClick join them in that
     * order.
     */
    protected EditText edtNum1 = null;
    protected EditText edtNum2 = null;
    protected EditText edtNum3 = null;
    protected EditText edtNum4 = null;

    private TextView txtCodeError = null;
    /**
     * Typed as View but cast to TextView when recolored, so the layout's txtResendCode element
     * must be a TextView.
     */
    protected View txtResendPin = null;
    protected View pbResendLoading = null;
    private TextView txtDesc = null;

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        // Must run first: initializePinInputs and flipPinInupts read the fields it sets.
        loadUIComponents();
        initializePinInputs();
        if ((getContext() != null) && (Environment.isRTL(getContext())))
        {
            flipPinInupts(); // To make left to right
        }
    }

    private void loadUIComponents()
    {
        btnContinue = v.findViewById(R.id.btnContinue);
        pbButtonLoading = v.findViewById(R.id.pbButtonLoading);

        llSeperator1 = v.findViewById(R.id.llSeperator1);
        llSeperator2 = v.findViewById(R.id.llSeperator2);
        llSeperator3 = v.findViewById(R.id.llSeperator3);

        edtNum1 = v.findViewById(R.id.edtNum1);
        edtNum2 = v.findViewById(R.id.edtNum2);
        edtNum3 = v.findViewById(R.id.edtNum3);
        edtNum4 = v.findViewById(R.id.edtNum4);
        txtCodeError = v.findViewById(R.id.txtCodeError);
        txtResendPin = v.findViewById(R.id.txtResendCode);
        pbResendLoading = v.findViewById(R.id.pbResendLoading);
        txtResendPin.setOnClickListener(clickListenerResendPin);
        txtDesc = v.findViewById(R.id.txtDesc);
        // Runs once here so the continue button starts disarmed while the boxes are empty.
        checkPinError();
    }

    private void initializePinInputs()
    {
        // Gaining focus on a filled box selects its text after 100 ms, so the next key replaces
        // the old digit; the button state is rechecked on both gaining and losing focus.
        edtNum1.setOnFocusChangeListener((view, hasFocus) ->
        {
            if (hasFocus && edtNum1.getText().length() > 0)
            {
                handler.postDelayed(() -> edtNum1.selectAll(), 100);
            }
            checkPinError();
        });

        edtNum2.setOnFocusChangeListener((view, hasFocus) ->
        {
            if (hasFocus && edtNum2.getText().length() > 0)
            {
                handler.postDelayed(() -> edtNum2.selectAll(), 100);
            }
            checkPinError();
        });

        edtNum3.setOnFocusChangeListener((view, hasFocus) ->
        {
            if (hasFocus && edtNum3.getText().length() > 0)
            {
                handler.postDelayed(() -> edtNum3.selectAll(), 100);
            }
            checkPinError();
        });

        edtNum4.setOnFocusChangeListener((view, hasFocus) ->
        {
            if (hasFocus && edtNum4.getText().length() > 0)
            {
                handler.postDelayed(() -> edtNum4.selectAll(), 100);
            }
            checkPinError();
        });

        edtNum1.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after)
            {
                // Any edit hides the error text left by a failed validation.
                txtCodeError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Move focus to the next pin input once this one has a number
                if (edtNum1.getText().length() > 0)
                {
                    // Typing into box 1 hands focus to box 2; boxes 2 and 3 chain the same way,
                    // and box 4 has no next box.
                    edtNum2.requestFocus();
                }

                // Also runs when a box is cleared, which disarms the continue button again.
                checkPinError();
            }
        });

        edtNum2.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after)
            {
                txtCodeError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Same logic to edtNum1
                if (edtNum2.getText().length() > 0)
                {
                    edtNum3.requestFocus();
                }
                checkPinError();
            }
        });

        edtNum3.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after)
            {
                txtCodeError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Same logic to edtNum1
                if (edtNum3.getText().length() > 0)
                {
                    edtNum4.requestFocus();
                }
                checkPinError();
            }
        });

        edtNum4.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after)
            {
                txtCodeError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // The keyboard is hidden only once all four boxes hold text; a partial PIN keeps
                // it open.
                if ((edtNum3.getText().length() > 0) && (edtNum2.getText().length() > 0)
                        && (edtNum1.getText().length() > 0) && (edtNum4.getText().length() > 0))
                {
                    // Hide keyboard
                    Environment.hideSoftKeyboard(getActivity(), edtNum4);
                }
                checkPinError();
            }
        });
    }

    private void flipPinInupts()
    {
        // The cast needs every box to sit in a RelativeLayout; an anchor id of 0 clears the
        // existing RIGHT_OF rule.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) edtNum4.getLayoutParams();
        params1.addRule(RelativeLayout.RIGHT_OF, 0);
        edtNum4.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) edtNum3.getLayoutParams();
        params2.addRule(RelativeLayout.RIGHT_OF, 0);
        // Boxes are re-chained with LEFT_OF from box 4 backwards, so on screen box 1 is leftmost
        // and box 4 rightmost.
        params2.addRule(RelativeLayout.LEFT_OF, R.id.edtNum4);
        edtNum3.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) edtNum2.getLayoutParams();
        params3.addRule(RelativeLayout.RIGHT_OF, 0);
        params3.addRule(RelativeLayout.LEFT_OF, R.id.edtNum3);
        edtNum2.setLayoutParams(params3);

        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) edtNum1.getLayoutParams();
        params4.addRule(RelativeLayout.RIGHT_OF, 0);
        params4.addRule(RelativeLayout.LEFT_OF, R.id.edtNum2);
        edtNum1.setLayoutParams(params4);
    }

    /**
     * Returns true when any box is empty and disarms the button, otherwise returns false and arms
     * it; for boxes "1", "2", "" and "4" it returns true.
     */
    private boolean checkPinError()
    {
        if ((edtNum1.getText().length() == 0) || (edtNum2.getText().length() == 0)
                || (edtNum3.getText().length() == 0) || (edtNum4.getText().length() == 0))
        {
            disableButtonContinue();
            return true;
        }
        enableButtonContinue();
        return false;
    }

    /**
     * When true, the resend link sends by SMS at once instead of opening the options sheet.
     */
    protected abstract boolean isVoiceLine();

    // AutoFill pin inputs
    public void autoFillPin(String pin)
    {
        txtCodeError.setVisibility(View.GONE);

        // pin needs at least four characters or substring throws, and characters past the fourth
        // are dropped; "4821" fills the boxes with 4, 8, 2 and 1, and each setText fires the
        // watchers, so focus moves and the keyboard hides.
        edtNum1.setText(pin.substring(0, 1));
        edtNum2.setText(pin.substring(1, 2));
        edtNum3.setText(pin.substring(2, 3));
        edtNum4.setText(pin.substring(3, 4));

        enableButtonContinue();
        // The resend link stays locked after an auto-filled code.
        disableReSendPin();
    }

    // To reset pin, if we start new sms receiver
    protected void resetPin()
    {
        if ((getContext() != null) && (getActivity() != null))
        {
            txtCodeError.setVisibility(View.GONE);

            // Clears only when the PIN is incomplete; a full PIN is left in place.
            if (checkPinError())
            {
                emptyPinInput();
                disableButtonContinue();
                disableReSendPin();
            }
        }
    }

    // Start SMS reader to read the incoming SMS to retrieve pin number
    protected void startSmsRetriever()
    {
        // Both guards skip the whole start while the fragment is detached.
        if ((getContext() != null) && (getActivity() != null))
        {
            resetPin();

            // Starts the Play Services SMS retriever; its success and failure listeners do nothing
            // here.
            startSmsRetrieverForGms();

            // Enable resend pin after the sms receiver timeout
            handler.postDelayed(() -> enableReSendPin(), SMS_RECEIVER_TIMEOUT);
        }
    }

    // Start SMS retriever for GMS
    private void startSmsRetrieverForGms()
    {
        // Start SmsRetriever
        Task<Void> task = SmsRetriever.getClient(getContext()).startSmsRetriever();

        // Listen for success/failure of the start Task
        task.addOnSuccessListener(aVoid ->
        {
        });

        task.addOnFailureListener(e ->
        {
        });
    }

    // Start SMS retriever for HMS
    protected void startSmsRetrieverForHms()
    {
    }

    // Check if there is google play service to start auto SMS reader
    private boolean isGooglePlayServicesAvailable(Context context)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Only ConnectionResult.SUCCESS counts as available; any other status code returns false.
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS)
        {
            return false;
        }
        return true;
    }

    // Check if there is huawei play service to start auto SMS reader
    private boolean isHuaweiServicesAvailable(Context context)
    {
        return false;
    }

    // Line to resend the pin code to
    protected abstract String getChannelSms();

    // Update descriptions line
    protected void updateLine(String line)
    {
        // The string resource is used as a format pattern with the line as its argument, and the
        // result is rendered as HTML.
        final String text = String.format(getString(R.string.register_step_two_desc), line);
        txtDesc.setText(Environment.fromHtml(text));
    }

    // Update descriptions email
    protected void updateEmail(String email)
    {
        // Same as updateLine but with the email and the register_step_two_desc_b pattern.
        final String text = String.format(getString(R.string.register_step_two_desc_b), email);
        txtDesc.setText(Environment.fromHtml(text));
    }

    // Remove all pin input and focus first one
    protected void emptyPinInput()
    {
        // Each setText fires the watchers, which rerun checkPinError and so disarm the continue
        // button; focus then returns to box 1.
        edtNum1.setText("");
        edtNum2.setText("");
        edtNum3.setText("");
        edtNum4.setText("");
        edtNum1.requestFocus();
    }

    // Put pin inputs in string
    protected String readPin()
    {
        // The Editable becomes a String through concatenation; boxes 1, 2, 3 and 4 give "1234",
        // and empty boxes add nothing, so the result can be shorter than four characters.
        return edtNum1.getText() +
                edtNum2.getText().toString() +
                edtNum3.getText().toString() +
                edtNum4.getText().toString();
    }

    // Call API to check if the pin is valid
    private void continueClick()
    {
        // Nothing starts while the fragment is detached from its activity.
        if (getActivity() == null)
        {
            return;
        }

        // Shows the spinner in the button and disables it so a second submit can't start while the
        // request runs.
        pbButtonLoading.setVisibility(View.VISIBLE);
        btnContinue.setText("");
        btnContinue.setEnabled(false);

        // The PIN is read on the main thread before the worker starts, so the worker never touches
        // the views.
        String pin = edtNum1.getText() +
                edtNum2.getText().toString() +
                edtNum3.getText().toString() +
                edtNum4.getText().toString();

        // validatePin runs off the main thread, so a subclass may block in it.
        new Thread(() ->
        {
            final DataResult result = validatePin(pin);
            // The UI work is posted back through handler because views may only be changed there.
            handler.post(() ->
            {
                // The button is restored before the detach check, so it never stays in its loading
                // state.
                pbButtonLoading.setVisibility(View.GONE);
                btnContinue.setText(R.string.generic_continue);
                btnContinue.setEnabled(true);

                // If the fragment was detached while the request ran, the result is dropped.
                if (getActivity() == null)
                {
                    return;
                }

                if (result.failed())
                {
                    // API errors go to displayApiError with the error object from the result, and
                    // any other failure goes to the snackbar.
                    if (result.failedWithApiError())
                    {
                        displayApiError((ParseProvider.APIError) result.getData());
                    }
                    else
                    {
                        displayErrorSnackBar(result, -1, null);
                    }
                    // Any failure also shows the inline error, which the next edit hides again.
                    txtCodeError.setVisibility(View.VISIBLE);
                    return;
                }

                // The PIN passed on is the one captured before the request, not a fresh read of
                // the boxes.
                onValidatePinSuccess(pin, result);
            });
        }).start();
    }

    // Call API to resend pin to line or send pin to email
    private void resendPin(ChannelEnum channelEnum)
    {
        // Removing the listener makes extra clicks do nothing until the request finishes.
        txtResendPin.setVisibility(View.INVISIBLE);
        txtResendPin.setOnClickListener(null);
        pbResendLoading.setVisibility(View.VISIBLE);

        // The tracking hook fires before the request, whatever its outcome.
        segmentOnResendPin();

        new Thread(() ->
        {
            // One worker thread handles both channels; only the call made differs.
            final DataResult result = channelEnum == ChannelEnum.SMS ? sendPinToSms() : sendPinToEmail();
            handler.post(() ->
            {
                pbResendLoading.setVisibility(View.GONE);
                txtResendPin.setVisibility(View.VISIBLE);

                if (result.failed())
                {
                    // On failure the link is unlocked at once so the user can retry.
                    enableReSendPin();
                    if (result.failedWithApiError())
                    {
                        displayApiError((ParseProvider.APIError) result.getData());
                    }
                    else
                    {
                        displayErrorSnackBar(result, -1, null);
                    }
                    return;
                }

                // On success the link stays locked and is unlocked SMS_RECEIVER_TIMEOUT
                // milliseconds later.
                disableReSendPin();
                handler.postDelayed(() -> enableReSendPin(), SMS_RECEIVER_TIMEOUT);

                // Clear pin inputs for the new pin code
                emptyPinInput();

                // The success callback matches the channel used for the send.
                if (channelEnum == ChannelEnum.SMS)
                {
                    onSuccessResendPinToSms();
                }
                else
                {
                    onSuccessResendPinToEmail();
                }
            });
        }).start();
    }

    // Resend pin code to line click
    protected void resendSmsClick()
    {
        // The description changes to the line before the request, so it still shows the line if
        // the send fails.
        updateLine(getChannelSms());
        resendPin(ChannelEnum.SMS);
    }

    // Email to send the pin code to
    protected abstract String getChannelEmail();

    // Send pin code to email click
    protected void sendEmailClick()
    {
        // The description changes to the email before the request, whatever its result.
        updateEmail(getChannelEmail());
        resendPin(ChannelEnum.EMAIL);
    }

    // Check if it has email channel
    protected abstract boolean hasChannelEmail();

    // Open whatsapp to send message or navigate to it on play store
    protected void whatsappClick()
    {
        try
        {
            // Opens a web link carrying a phone number; if startActivity throws, the catch opens
            // the app's store listing instead.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            String url = "https://api.whatsapp.com/send?phone=" + "+15555550100";
            sendIntent.setData(Uri.parse(url));
            startActivity(sendIntent);
        }
        catch (Exception e)
        {
            // The action string equals Intent.ACTION_VIEW.
            Intent sendIntent = new Intent("android.intent.action.VIEW");
            String appPackageName = "com.whatsapp";
            sendIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id="
                    + appPackageName));
            startActivity(sendIntent);
        }
    }

    // Call tracking segment to continue button
    protected abstract void segmentOnContinue();

    // Call API to validate pin number
    protected abstract DataResult validatePin(String pin);

    // Called when the pin was validated successfully
    protected abstract void onValidatePinSuccess(String pin, DataResult dataResult);

    // Called when the pin was resent to line successfully
    protected abstract void onSuccessResendPinToSms();

    // Call API to resend pin to line
    protected abstract DataResult sendPinToSms();

    // Called when the pin was sent to email successfully
    protected abstract void onSuccessResendPinToEmail();

    // Call API to send pin to email
    protected abstract DataResult sendPinToEmail();

    // Call tracking segment to resend pin code
    protected abstract void segmentOnResendPin();

    // Make resend pin textview disable
    protected void disableReSendPin()
    {
        // Returns early while detached, since getContext() is null then.
        if (getContext() == null)
        {
            return;
        }
        txtResendPin.setEnabled(false);
        // The listener is cleared as well as the view disabled, and the text is recolored to the
        // disabled color.
        txtResendPin.setOnClickListener(null);
        ((TextView) txtResendPin).setTextColor(ContextCompat.getColor(getActivity(), R.color.colortextdisabled));
    }

    // Make resend pin textview enable
    protected void enableReSendPin()
    {
        if (getContext() == null)
        {
            return;
        }
        txtResendPin.setEnabled(true);
        // Re-attaches the same listener that loadUIComponents set, restoring the options sheet or
        // the direct SMS path.
        txtResendPin.setOnClickListener(clickListenerResendPin);
        ((TextView) txtResendPin).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorlink));
    }

    // Make button continue disable
    protected void disableButtonContinue()
    {
        if (getContext() == null)
        {
            return;
        }
        // The button is never setEnabled(false) here; it looks disabled and does nothing because
        // its listener is removed.
        btnContinue.setBackgroundResource(R.drawable.button_disabled);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        btnContinue.setOnClickListener(null);
    }

    // Make button continue enable
    protected void enableButtonContinue()
    {
        if (getContext() == null)
        {
            return;
        }
        btnContinue.setBackgroundResource(R.drawable.rippleeffectbutton);
        btnContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        // Arming attaches clickListenerContinue; a tap then runs tracking and validation.
        btnContinue.setOnClickListener(clickListenerContinue);
    }

    // Listener click continue button
    private final View.OnClickListener clickListenerContinue = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The tracking hook runs before validation starts.
            segmentOnContinue();
            continueClick();
        }
    };

    // Listener click resend pin textview
    private final View.OnClickListener clickListenerResendPin = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Voice lines resend directly to SMS without the options sheet
            if (isVoiceLine())
            {
                // Voice lines skip the sheet, so the email and messaging-app options are never
                // offered to them.
                resendSmsClick();
                return;
            }

            showSheetResendPin();
        }
    };

    // Show bottom sheet with the resend options
    protected void showSheetResendPin()
    {
        if ((getActivity() == null) || (getContext() == null))
        {
            return;
        }

        // The keyboard is hidden before the sheet is shown.
        Environment.hideSoftKeyboard(getActivity(), edtNum4);

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.reg_sheet_resend_pin);

        // Each option waits 300 ms, then dismisses the sheet and runs its action.
        bottomSheetDialog.findViewById(R.id.llResendSms).setOnClickListener(view -> handler.postDelayed(() ->
        {
            bottomSheetDialog.dismiss();
            resendSmsClick();
        }, 300));

        final View btnSendEmail = bottomSheetDialog.findViewById(R.id.llSendEmail);
        // Without an email channel the email row and its separator are hidden, leaving SMS and the
        // messaging app.
        if (hasChannelEmail())
        {
            btnSendEmail.setOnClickListener(view -> handler.postDelayed(() ->
            {
                bottomSheetDialog.dismiss();
                sendEmailClick();
            }, 300));
        }
        else
        {
            btnSendEmail.setVisibility(View.GONE);
            bottomSheetDialog.findViewById(R.id.llEmailSeperator).setVisibility(View.GONE);
        }

        // The messaging-app option does no resend; it only runs whatsappClick.
        bottomSheetDialog.findViewById(R.id.clWhatsapp).setOnClickListener(view -> handler.postDelayed(() ->
        {
            bottomSheetDialog.dismiss();
            whatsappClick();
        }, 300));

        bottomSheetDialog.show();
    }

    /**
     * PIN contents and the resend lock are not written to the saved state.
     */
    @Override
    protected void onSaveState(Bundle outState)
    {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {

    }

    @Override
    protected void onInitializeListeners(Context context)
    {

    }

    @Override
    protected void onRefreshNeeded()
    {

    }


    /**
     * Re-declared abstract, so every concrete subclass must implement update.
     */
    @Override
    public abstract void update(Object... data);
}
