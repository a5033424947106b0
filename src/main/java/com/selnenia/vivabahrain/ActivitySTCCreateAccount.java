/*
 * Runs a three-step account registration wizard in a ViewPager, sharing one AccountRegistration
 * object that arrives in the launch extras. Each step's fragment calls goForth with its results.
 * That copies the values into the shared object, moves the pager forward and pushes the object to
 * the next step's fragment through update. After the third step, createAccount sends the password
 * request on a background thread behind a modal overlay, and on success finishes with
 * REGISTERSUCCESS and the registration object. While the activity is resumed, an SMS receiver
 * extracts a PIN and passes it, or a timeout notice, to step two.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountRegistration;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.fragments.FragmentSTCRegister1;
import com.selnenia.vivabahrain.fragments.FragmentSTCRegister2;
import com.selnenia.vivabahrain.fragments.FragmentSTCRegister3;

public class ActivitySTCCreateAccount extends ActionBarActivityBase {

    private ViewPager vpSteps = null;
    private View llStepOne = null, llStepTwo = null, llStepThree = null;
    /**
     * The shared registration state, changed by goForth, the SMS receiver and the PIN resets, and
     * returned in the success intent.
     */
    private AccountRegistration accountObject = null;
    /**
     * Assigned only inside the adapter's getItem, so they stay null until the pager has built
     * those pages; hence the null checks in the SMS paths.
     */
    private FragmentBase fragmentStep2 = null, fragmentStep3 = null;
    private View clProgress = null, pbLoadingModal = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of RESULT_OK with REGISTERRETRY set to 1 ends the wizard, and it forwards
        // the child's intent unchanged. Any other result keeps the wizard open.
        if (requestCode == 2037) {
            if (resultCode == RESULT_OK && data != null) {
                int registerRetry = data.getIntExtra("REGISTERRETRY", 0);
                if (registerRetry == 1)
                    finishWithIntent(data);
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_createaccount;
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        // Any restored instance finishes at once, and onSaveState stores nothing, so a recreated
        // wizard is never rebuilt from saved state.
        finish();
    }

    @Override
    protected void onCreate() {
        // Without launch extras there is no registration object to work on, so the activity closes
        // before building any UI.
        if (getIntent() != null && getIntent().getExtras() != null) {
            accountObject = getIntent().getExtras().getParcelable("AccountRegistration");
            loadUIComponents();
            setEventHandlers();
        }
        else
            finish();
    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered in onResume and removed in onPause, so SMS handling only
        // happens while the activity is in the foreground.
        DataAccess.getInstance().addSmsReceiver(this, smsMessageReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataAccess.getInstance().removeSmsReceiver(this);
    }

    private final DataAccess.ISmsMessageReceiver smsMessageReceiver = new DataAccess.ISmsMessageReceiver() {
        @Override
        public void onSmsReceived(String message) {
            // A null result means the message held no PIN and is ignored. Otherwise the PIN is
            // stored and step two is refreshed with the whole object.
            String pin = processSmsMessage(message);
            if (pin != null) {
                accountObject.setPin(pin);
                if (fragmentStep2 != null)
                    fragmentStep2.update(accountObject);
            }
        }

        @Override
        public void onSmsTimeout() {
            // On timeout, step two gets the string "SMS_TIMEOUT" through the same update call
            // instead of the registration object.
            if (fragmentStep2 != null)
                fragmentStep2.update("SMS_TIMEOUT");
        }
    };

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void goBackHomeAndRefresh() {
        goBack();
    }

    /**
     * The toolbar up button, the system back key and goBackHomeAndRefresh all come here. The first
     * page closes the wizard, and any later page slides back one step and hides the keyboard.
     */
    @Override
    public void goBack() {
        if (vpSteps.getCurrentItem() == 0)
            finish();
        else {
            vpSteps.setCurrentItem(vpSteps.getCurrentItem() - 1, true);
            Environment.hideSoftKeyboard(this, vpSteps);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void resetPinAndListenForSms() {
        accountObject.setPin("");
        if (fragmentStep2 != null)
            fragmentStep2.update(accountObject);
    }

    /**
     * Unlike resetPinAndListenForSms, this clears the PIN without notifying step two.
     */
    public void resetPin() {
        accountObject.setPin("");
    }

    /**
     * The meaning of args depends on the current page. Page 0 expects nine values in the
     * documented order, with args[1] an int (1 means has admin) and args[3] a Boolean. A null
     * args[1] or a wrong type throws at the cast.
     */
    public void goForth(final Object... args) {
        if (vpSteps.getCurrentItem() == 0) {
            /**
             * msisdn,hasAdmin,adminMsisdn,alreadyRegistered,email,contactNumber,channelSms,channelEmail,type
             */
            accountObject.setMsisdn((String)args[0]);
            accountObject.setHasAdmin(((int)args[1]) == 1);
            accountObject.setAdminMSISDN((String)args[2]);
            accountObject.setAlreadyRegistered((Boolean)args[3]);
            accountObject.setEmail((String)args[4]);
            // The PIN is cleared so step two does not start with a PIN from an earlier attempt.
            accountObject.setPin("");
            accountObject.setContactNumber((String)args[5]);

            // A null in any of args[6] to args[8] leaves that field as it came in the launch
            // extras.
            Object channelSms = args[6];
            if (channelSms != null)
                accountObject.setChannelSms((String)channelSms);
            Object channelEmail = args[7];
            if (channelEmail != null)
                accountObject.setChannelEmail((String)channelEmail);
            Object type = args[8];
            if (type != null)
                accountObject.setType((int)type);

            vpSteps.setCurrentItem(1, true);
            Environment.hideSoftKeyboard(this, vpSteps);
            fragmentStep2.update(accountObject);
        }
        else if (vpSteps.getCurrentItem() == 1) {
            vpSteps.setCurrentItem(2, true);
            // On page 1, args[0] is the PIN; it is stored before step three receives the object.
            accountObject.setPin((String)args[0]);
            Environment.hideSoftKeyboard(this, vpSteps);
            fragmentStep3.update(accountObject);
        }
        else if (vpSteps.getCurrentItem() == 2) {
            // On page 2, args[0] is the password.
            accountObject.setPassword((String)args[0]);
            vpSteps.setCurrentItem(3, true);
            Environment.hideSoftKeyboard(this, vpSteps);
            // The email is cleared and the alternative number set to empty before the request, and
            // createAccount(false) makes the result report VALIDATIONEMAILSENT as 0.
            accountObject.setEmail(null);
            accountObject.setAlternativeNumber("");

            createAccount(false);
        }
    }

    private void loadUIComponents() {
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        setToolbarTitle(R.string.createaccount_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_back_primary);
        }

        vpSteps = findViewById(R.id.vpSteps);
        LinearLayout llProgress = findViewById(R.id.llProgress);
        llStepOne = findViewById(R.id.llStepOne);
        llStepTwo = findViewById(R.id.llStepTwo);
        llStepThree = findViewById(R.id.llStepThree);

        ScreenSlidePagerAdapter fragmentPager4Adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // A weight sum of 3 matches the three step indicators inside llProgress.
        llProgress.setWeightSum(3.0f);
        // A limit of 3 with three pages keeps every step's fragment alive, so each step's input
        // survives moves back and forth.
        vpSteps.setOffscreenPageLimit(3);
        vpSteps.setAdapter(fragmentPager4Adapter);

        clProgress = findViewById(R.id.clProgress);
        pbLoadingModal = findViewById(R.id.pbLoadingModal);
        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
    }

    private void setEventHandlers() {
        vpSteps.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // The indicators fill up to the selected step: position 1 shows steps one and two
                // and hides step three.
                if (position == 0)
                    showStep1Pointer();
                else if (position == 1)
                    showStep2Pointer();
                else if (position == 2)
                    showStep3Pointer();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void showStep1Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.INVISIBLE);
        llStepThree.setVisibility(View.INVISIBLE);
    }

    private void showStep2Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.INVISIBLE);
    }

    private void showStep3Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.VISIBLE);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only step one receives the registration object as a fragment argument; steps two and
         * three get it later through update. Because getCount returns 3, the pager only requests
         * positions 0 to 2.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                FragmentBase fragmentStep1 = new FragmentSTCRegister1();
                Bundle args = new Bundle();
                args.putParcelable("AccountRegistration", accountObject);
                fragmentStep1.setArguments(args);
                return fragmentStep1;
            }
            else if (position == 1) {
                // Reassigned whenever the adapter rebuilds the page, so the field points at the
                // newest instance.
                fragmentStep2 = new FragmentSTCRegister2();
                return fragmentStep2;
            }
            else if (position == 2) {
                fragmentStep3 = new FragmentSTCRegister3();
                return fragmentStep3;
            }
            else
                return new FragmentSTCRegister1();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private void createAccount(final boolean isEmail) {
        // The overlay is shown before the thread starts and hidden on the handler before the
        // result is handled, so it never outlives the request.
        displayModalProgress();
        new Thread(() -> {
            final DataResult result = DataAccess.getInstance().stcSetPassword(accountObject.getPassword(), accountObject.getMsisdn(), accountObject.getAlternativeNumber(), accountObject.getEmail(), accountObject.getToken(), accountObject.getPin());
            handler.post(() -> {
                hideModalProgress();
                if (result.failed()) {
                    // An API failure carries its APIError in the result data; any other failure
                    // falls back to the generic snackbar.
                    if (result.failedWithApiError())
                        displayApiError((ParseProvider.APIError)result.getData());
                    else
                        displayErrorSnackBar(result, -1, null);
                }
                else
                    onAccountCreated(isEmail);
            });
        }).start();
    }

    private void onAccountCreated(boolean isEmail) {
        Intent intent = new Intent();
        intent.putExtra("REGISTERSUCCESS", 1);
        if (isEmail)
            intent.putExtra("VALIDATIONEMAILSENT", 1);
        else
            intent.putExtra("VALIDATIONEMAILSENT", 0);

        intent.putExtra("AccountRegistration", accountObject);
        finishWithIntent(intent);
    }

    private void displayModalProgress() {
        // The guard stops a second call from restarting the fade. The clickable overlay fades from
        // 0 to 0.7 alpha and catches touches meant for the page beneath.
        if (clProgress.getVisibility() != View.VISIBLE) {
            clProgress.setAlpha(0.0f);
            clProgress.setClickable(true);
            clProgress.setVisibility(View.VISIBLE);
            pbLoadingModal.setVisibility(View.VISIBLE);
            fadeinView(clProgress, 0.7f);
        }
    }

    private void hideModalProgress() {
        // Hiding is immediate, with no fade-out.
        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
    }
}
