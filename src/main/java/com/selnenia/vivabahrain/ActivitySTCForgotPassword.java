/*
 * Walks the user through a four-step account reset in a ViewPager with one fragment per step,
 * collecting data into a single AccountReset object. That object arrives as an intent extra and is
 * returned on success. goForth is given each step's values as positional arguments and reads the
 * current page to know how to decode them. It copies them into accountObject, moves one page on,
 * and pushes the updated object to the next fragment. While resumed, the activity listens for SMS
 * and feeds any extracted PIN to step three. The last step sends the reset request on a background
 * thread and either finishes with RESETPASSWORDSUCCESS or shows an error.
 */
package com.selnenia.vivabahrain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.fragments.FragmentSTCForgotPassword1;
import com.selnenia.vivabahrain.fragments.FragmentSTCForgotPassword2;
import com.selnenia.vivabahrain.fragments.FragmentSTCForgotPassword3;
import com.selnenia.vivabahrain.fragments.FragmentSTCForgotPassword4;

public class ActivitySTCForgotPassword extends ActionBarActivityBase {

    private ViewPager vpSteps = null;
    private View llStepOne = null;
    private View llStepTwo = null;
    private View llStepThree = null;
    private View llStepFour = null;
    private FragmentBase fragmentStep2 = null;
    private FragmentBase fragmentStep3 = null;
    private FragmentBase fragmentStep4 = null;
    private View clProgress = null;
    private View pbLoadingModal = null;
    /**
     * Starts as an empty object but is replaced in onCreate by the parcelable from the intent;
     * every step reads and writes this one instance.
     */
    private AccountReset accountObject = new AccountReset();

    /**
     * A PIN extracted from an SMS is stored on accountObject and pushed to the step-three fragment
     * if that fragment has been created; a null result from processSmsMessage is ignored. A
     * timeout is signalled to the same fragment as the string SMS_TIMEOUT.
     */
    private final DataAccess.ISmsMessageReceiver smsMessageReceiver = new DataAccess.ISmsMessageReceiver() {
        @Override
        public void onSmsReceived(String smsMessage) {
            String pin = processSmsMessage(smsMessage);
            if (pin != null) {
                accountObject.setPin(pin);
                if (fragmentStep3 != null) {
                    fragmentStep3.update(accountObject);
                }
            }
        }

        @Override
        public void onSmsTimeout() {
            if (fragmentStep3 != null) {
                fragmentStep3.update("SMS_TIMEOUT");
            }
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_forgot_password;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // A restored instance finishes immediately, so onSaveState has nothing to keep.
        finish();
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate() {
        // Without an AccountReset extra the screen finishes before any view is looked up, so the
        // pager and views are only set up when the extra is present.
        if (getIntent() != null && getIntent().hasExtra("AccountReset")) {
            accountObject = getIntent().getParcelableExtra("AccountReset");
            loadUIComponents();
            setEventHandlers();
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request code 2037, an OK result with FORGOTPASSWORDRETRY set to 1 is passed
            // straight back up through finishWithIntent; any other result leaves this screen open.
            case 2037: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int retry = data.getIntExtra("FORGOTPASSWORDRETRY", 0);
                    if (retry == 1) {
                        finishWithIntent(data);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SMS listener is added on resume and removed on pause, so PINs are only delivered
        // while this screen is in the foreground.
        DataAccess.getInstance().addSmsReceiver(this, smsMessageReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataAccess.getInstance().removeSmsReceiver(this);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void goBack() {
        // On the first page, back leaves the activity. On later pages it steps back one page, for
        // example from page 2 to page 1, and keeps the data already stored in accountObject.
        if (vpSteps.getCurrentItem() == 0) {
            finish();
        } else {
            vpSteps.setCurrentItem(vpSteps.getCurrentItem() - 1, true);
            Environment.hideSoftKeyboard(this, vpSteps);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Clears the PIN and hands the object back to the step-three fragment; resetPin below clears
     * it without notifying any fragment.
     */
    public void resetPinAndListenForSms() {
        accountObject.setPin("");
        if (fragmentStep3 != null) {
            fragmentStep3.update(accountObject);
        }
    }

    public void resetPin() {
        accountObject.setPin("");
    }

    /**
     * The meaning and order of args depend on the current page, and each element is cast
     * unchecked, so a wrong type throws ClassCastException and a short array throws
     * ArrayIndexOutOfBoundsException. Page 0 expects msisdn, an Integer admin flag where 1 means
     * true, the admin MSISDN and an optional Integer type. For example, args ("A", 1, "B", null)
     * sets hasAdmin to true and leaves type unchanged.
     */
    public void goForth(Object... args) {
        if (vpSteps.getCurrentItem() == 0) {
            accountObject.setMsisdn((String) args[0]);
            accountObject.setHasAdmin((((Integer) args[1]).intValue() == 1));
            accountObject.setAdminMSISDN((String) args[2]);
            // Moving forward from page 0 or page 1 clears the PIN, so a PIN from an earlier pass
            // is not carried into step three.
            accountObject.setPin("");
            Object o = args[3];
            if (o != null) {
                accountObject.setType(((Integer) o).intValue());
            }
            vpSteps.setCurrentItem(1, true);
            Environment.hideSoftKeyboard(this, vpSteps);
            // This relies on the adapter having already built step two through getItem; the
            // offscreen limit set in loadUIComponents keeps all four pages built.
            fragmentStep2.update(accountObject);
        } else if (vpSteps.getCurrentItem() == 1) {
            // Page 1 expects cpr, msisdn, the Integer admin flag, the admin MSISDN, the contact
            // number and two nullable channel strings; a null channel keeps whatever value the
            // object already held.
            accountObject.setCpr((String) args[0]);
            accountObject.setMsisdn((String) args[1]);
            accountObject.setHasAdmin((((Integer) args[2]).intValue() == 1));
            accountObject.setAdminMSISDN((String) args[3]);
            accountObject.setContactNumber((String) args[4]);
            Object sms = args[5];
            if (sms != null) {
                accountObject.setChannelSms((String) sms);
            }
            Object email = args[6];
            if (email != null) {
                accountObject.setChannelEmail((String) email);
            }
            accountObject.setPin("");
            vpSteps.setCurrentItem(2, true);
            Environment.hideSoftKeyboard(this, vpSteps);
            fragmentStep3.update(accountObject);
        } else if (vpSteps.getCurrentItem() == 2) {
            // Page 2 takes only the PIN. Page 3 takes the new password and, instead of moving on,
            // submits the reset.
            accountObject.setPin((String) args[0]);
            vpSteps.setCurrentItem(3, true);
            Environment.hideSoftKeyboard(this, vpSteps);
            fragmentStep4.update(accountObject);
        } else if (vpSteps.getCurrentItem() == 3) {
            accountObject.setPassword((String) args[0]);
            Environment.hideSoftKeyboard(this, vpSteps);
            resetPassword();
        }
    }

    private void loadUIComponents() {
        //get the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        //use the toolbar as the action bar
        setSupportActionBar(toolbar);
        //set the title of the toolbar
        setToolbarTitle(R.string.account_reset);
        //setting an appcompat icon.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_back_primary);
        }

        vpSteps = findViewById(R.id.vpSteps);
        llStepOne = findViewById(R.id.llStepOne);
        llStepTwo = findViewById(R.id.llStepTwo);
        llStepThree = findViewById(R.id.llStepThree);
        llStepFour = findViewById(R.id.llStepFour);

        ScreenSlidePagerAdapter screenSlidePagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // A limit of 4 with only 4 pages keeps every step alive, so the fragment fields filled by
        // getItem keep pointing at live fragments while the user pages back and forth.
        vpSteps.setOffscreenPageLimit(4);
        vpSteps.setAdapter(screenSlidePagerAdapter);

        clProgress = findViewById(R.id.clProgress);
        pbLoadingModal = findViewById(R.id.pbLoadingModal);
        // The overlay starts hidden; displayModalProgress shows it while the reset call runs.
        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
    }

    private void setEventHandlers() {

        vpSteps.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Step indicators fill cumulatively: page n shows indicators 1 through n+1 and
                // hides the rest, so page 2 shows one, two and three.
                if (position == 0) {
                    showStep1Pointer();
                } else if (position == 1) {
                    showStep2Pointer();
                } else if (position == 2) {
                    showStep3Pointer();
                } else if (position == 3) {
                    showStep4Pointer();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void showStep1Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.INVISIBLE);
        llStepThree.setVisibility(View.INVISIBLE);
        llStepFour.setVisibility(View.INVISIBLE);
    }

    private void showStep2Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.INVISIBLE);
        llStepFour.setVisibility(View.INVISIBLE);
    }

    private void showStep3Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.VISIBLE);
        llStepFour.setVisibility(View.INVISIBLE);
    }

    private void showStep4Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.VISIBLE);
        llStepFour.setVisibility(View.VISIBLE);
    }

    /**
     * Only the first fragment receives the incoming AccountReset as an argument. The other three
     * are kept in fields so goForth and the SMS receiver can push updates into them. Positions
     * outside 0 to 3 fall back to a fresh first-step fragment, although getCount of 4 keeps the
     * pager from asking for them.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                FragmentBase fragmentOne = new FragmentSTCForgotPassword1();
                Bundle bundle = new Bundle();
                bundle.putParcelable("AccountReset", accountObject);
                fragmentOne.setArguments(bundle);
                return fragmentOne;
            } else if (position == 1) {
                fragmentStep2 = new FragmentSTCForgotPassword2();
                return fragmentStep2;
            } else if (position == 2) {
                fragmentStep3 = new FragmentSTCForgotPassword3();
                return fragmentStep3;
            } else if (position == 3) {
                fragmentStep4 = new FragmentSTCForgotPassword4();
                return fragmentStep4;
            }

            return new FragmentSTCForgotPassword1();
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * The request depends on isForgotPasswordState: that state sends password, msisdn, token and
     * PIN, and otherwise password, msisdn and true. The outcome is handled through handler, which
     * hides the overlay first. A failure whose data is an APIError goes to displayApiError; any
     * other failure, including null data, goes to displayErrorSnackBar.
     */
    private void resetPassword() {
        displayModalProgress();
        new Thread(() -> {
            DataResult result = null;
            if (accountObject.isForgotPasswordState()) {
                result = DataAccess.getInstance().stcResetPassword(
                        accountObject.getPassword(),
                        accountObject.getMsisdn(),
                        accountObject.getToken(),
                        accountObject.getPin()
                );
            } else {
                result = DataAccess.getInstance().stcResetPassword(
                        accountObject.getPassword(),
                        accountObject.getMsisdn(),
                        true
                );
            }
            final DataResult resultFinal = result;
            handler.post(() -> {
                hideModalProgress();
                if (resultFinal.getCode() == DataResult.DATACODE.SUCCESS) {
                    onAccountPasswordReset();
                } else {
                    if (resultFinal.getData() == null || !(resultFinal.getData() instanceof ParseProvider.APIError)) {
                        displayErrorSnackBar(resultFinal, -1, null);
                    } else {
                        displayApiError((ParseProvider.APIError) resultFinal.getData());
                    }
                }
            });
        }).start();
    }

    private void onAccountPasswordReset() {
        Intent intent = new Intent();
        intent.putExtra("RESETPASSWORDSUCCESS", 1);
        // The result carries the updated accountObject alongside RESETPASSWORDSUCCESS 1, so the
        // caller receives the final reset data.
        intent.putExtra("AccountReset", accountObject);
        finishWithIntent(intent);
    }

    private void displayModalProgress() {
        // The visibility check stops a second call from restarting the fade. The overlay is made
        // clickable so taps do not reach the form beneath, then fades from alpha 0 to 0.7.
        if (clProgress.getVisibility() != View.VISIBLE) {
            clProgress.setAlpha(0.0f);
            clProgress.setClickable(true);
            clProgress.setVisibility(View.VISIBLE);
            pbLoadingModal.setVisibility(View.VISIBLE);
            fadeinView(clProgress, 0.7f);
        }
    }

    private void hideModalProgress() {
        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
    }

    @Override
    public void goBackHomeAndRefresh() {
    }
}
