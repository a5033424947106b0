/*
 * Runs a three-page account-reset wizard in a ViewPager and returns its outcome to the caller
 * through finishWithIntent. One AccountReset object is shared across the steps. It arrives as an
 * intent extra or starts empty, is handed to the first page as an argument, is filled by goForth
 * from each step's values, and is pushed into the later pages through update. The last step stores
 * the password and sends the reset request on a background thread, posting the result back through
 * handler to either finish with a success intent or show an error. Step indicators follow the
 * selected page, and back navigation walks the pages backwards before closing.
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
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.fragments.FragmentSTCResetPassword1;
import com.selnenia.vivabahrain.fragments.FragmentSTCResetPassword2;
import com.selnenia.vivabahrain.fragments.FragmentSTCResetPassword3;

public class ActivitySTCResetPassword extends ActionBarActivityBase
{
    private ViewPager vpSteps = null;
    private LinearLayout llProgress = null;
    private View llStepOne = null;
    private View llStepTwo = null;
    private View llStepThree = null;
    private FragmentBase fragmentStep1 = null;
    private FragmentBase fragmentStep2 = null;
    private FragmentBase fragmentStep3 = null;
    private View clProgress = null;
    private View pbLoadingModal = null;

    /**
     * Shared by all steps and replaced in onCreate when the launching intent carries an
     * "AccountReset" extra. Later goForth calls write into this same instance, so the pages given
     * to update see each earlier step's values.
     */
    private AccountReset accountObject = new AccountReset();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for this request code are handled. A RESULT_OK result whose
        // "FORGOTPASSWORDRETRY" extra is 1 closes this screen and passes the same data on to this
        // activity's caller; any other result leaves the wizard open.
        if (requestCode == 2037)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                int resetDone = data.getIntExtra("FORGOTPASSWORDRETRY", 0);
                if (resetDone == 1)
                {
                    finishWithIntent(data);
                }
            }
        }
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_stc_resetpassword;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        // A recreated instance closes rather than resuming mid-wizard, which matches onSaveState
        // keeping nothing.
        finish();
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
    }

    @Override
    protected void onCreate()
    {
        // accountObject is taken from the "AccountReset" extra when there is one, replacing the
        // instance created at the field; without it (no extras at all included) that instance is
        // kept. With no Intent at all the screen closes.
        if (getIntent() == null || getIntent().getExtras() == null)
        {
            if (getIntent() != null)
            {
                loadUIComponents();
                setEventHandlers();
                return;
            }

            finish();
            return;
        }

        AccountReset extra = getIntent().getExtras().getParcelable("AccountReset");
        if (extra != null)
        {
            accountObject = extra;
        }
        loadUIComponents();
        setEventHandlers();
    }

    @Override
    protected boolean onToolbarBackPressed()
    {
        goBack();
        return true;
    }

    @Override
    public void goBackHomeAndRefresh()
    {
    }

    @Override
    public void goBack()
    {
        // On the first page the screen closes; on a later page it steps one page back, for example
        // from page 2 to page 1, and hides the keyboard.
        if (vpSteps.getCurrentItem() == 0)
        {
            finish();
        }
        else
        {
            vpSteps.setCurrentItem(vpSteps.getCurrentItem() - 1, true);
            Environment.hideSoftKeyboard(this, vpSteps);
        }
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    /**
     * Advances the wizard from whichever page is current and reads args by position. Page 0
     * expects a CPR String, an MSISDN String, an Integer flag (1 means it has an admin, anything
     * else means false) and an admin MSISDN String. Page 1 takes no args. Page 2 expects the new
     * password String in args[0] and starts the reset. A wrong count or type throws at the index
     * or cast.
     */
    public void goForth(Object... args)
    {
        if (vpSteps.getCurrentItem() == 0)
        {
            accountObject.setCpr((String) args[0]);
            accountObject.setMsisdn((String) args[1]);
            accountObject.setHasAdmin(((Integer)args[2]).intValue() == 1);
            accountObject.setAdminMSISDN((String) args[3]);

            // Moving the pager fires onPageSelected, which updates the step indicators; step two
            // then receives the account with the fields just set.
            vpSteps.setCurrentItem(1, true);

            Environment.hideSoftKeyboard(this, vpSteps);
            fragmentStep2.update(accountObject);
        }
        else if (vpSteps.getCurrentItem() == 1)
        {
            vpSteps.setCurrentItem(2, true);

            Environment.hideSoftKeyboard(this, vpSteps);
            fragmentStep3.update(accountObject);
        }
        else if (vpSteps.getCurrentItem() == 2)
        {
            Environment.hideSoftKeyboard(this, vpSteps);

            accountObject.setPassword((String) args[0]);
            resetPassword();
        }
    }

    /**
     * Builds the three step fragments on demand and records each one in its field so that goForth
     * can call update on it.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position)
        {
            if (position == 0)
            {
                fragmentStep1 = new FragmentSTCResetPassword1();

                Bundle arguments = new Bundle();
                // Only the first page gets the account as an argument; the other pages receive it
                // later through update.
                arguments.putParcelable("AccountReset", accountObject);
                fragmentStep1.setArguments(arguments);

                return fragmentStep1;
            }

            else if (position == 1)
            {
                fragmentStep2 = new FragmentSTCResetPassword2();
                return fragmentStep2;
            }
            else if (position == 2)
            {
                fragmentStep3 = new FragmentSTCResetPassword3();
                return fragmentStep3;
            }

            // With getCount returning 3 this is not reached, but any other position would yield a
            // new first-step fragment.
            fragmentStep1 = new FragmentSTCResetPassword1();
            return fragmentStep1;
        }

        @Override
        public int getCount()
        {
            return 3;
        }
    }

    private void loadUIComponents()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(R.string.account_reset);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_back_primary);

        vpSteps = findViewById(R.id.vpSteps);
        llProgress = findViewById(R.id.llProgress);
        llStepOne = findViewById(R.id.llStepOne);
        llStepTwo = findViewById(R.id.llStepTwo);
        llStepThree = findViewById(R.id.llStepThree);

        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // A limit of 3 with only 3 pages keeps every page created and retained together, so
        // fragmentStep2 and fragmentStep3 are already assigned when goForth reaches them.
        vpSteps.setOffscreenPageLimit(3);
        vpSteps.setAdapter(pagerAdapter);

        this.clProgress = findViewById(R.id.clProgress);
        this.pbLoadingModal = findViewById(R.id.pbLoadingModal);
        // The modal overlay starts hidden and is shown only while a reset request runs.
        this.clProgress.setVisibility(View.GONE);
        this.pbLoadingModal.setVisibility(View.GONE);
    }

    private void setEventHandlers()
    {
        vpSteps.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Indicators are cumulative: page 1 shows the first two and page 2 shows all
                // three.
                if (position == 0)
                {
                    showStep1Pointer();
                }
                else if (position == 1)
                {
                    showStep2Pointer();
                }
                else if (position == 2)
                {
                    showStep3Pointer();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    private void showStep1Pointer()
    {
        llStepOne.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the hidden indicators' space, so the indicator row does
        // not shift between steps.
        llStepTwo.setVisibility(View.INVISIBLE);
        llStepThree.setVisibility(View.INVISIBLE);
    }

    private void showStep2Pointer()
    {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.INVISIBLE);
    }

    private void showStep3Pointer()
    {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the modal overlay and performs the request off the UI thread. The outcome is posted
     * back through handler, where the overlay is hidden and the result is acted on.
     */
    private void resetPassword()
    {
        displayModalProgress();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                /* Initiate the reset password request */
                final DataResult result;
                // In the forgot-password state the stored token accompanies the request; otherwise
                // the call passes true in its place.
                if(accountObject.isForgotPasswordState()){
                    // Call the reset password with the token in the parameter
                    result = DataAccess.getInstance().stcResetPassword(accountObject.getPassword(),
                            accountObject.getMsisdn(), accountObject.getToken());
                }
                else{
                    result = DataAccess.getInstance().stcResetPassword(accountObject.getPassword(),
                            accountObject.getMsisdn(), true);

                }
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideModalProgress();

                        // Success finishes with the result intent, and a failure carrying a
                        // ParseProvider.APIError shows that error. Any other failure shows a
                        // snackbar built from the whole result.
                        if (result.getCode() == DataResult.DATACODE.SUCCESS) // Done
                        {
                            onAccountPasswordReset();
                        }
                        else if (result.getData() != null && result.getData() instanceof ParseProvider.APIError)
                        {
                            ParseProvider.APIError error = ((ParseProvider.APIError) result.getData());
                            displayApiError(error);
                        }
                        else // Error
                        {
                            displayErrorSnackBar(result, -1, null);
                        }
                    }
                });
            }
        }).start();
    }

    private void onAccountPasswordReset()
    {
        Intent intent = new Intent();
        // The caller gets RESETPASSWORDSUCCESS set to 1 together with the updated account, which
        // includes the password set in goForth.
        intent.putExtra("RESETPASSWORDSUCCESS", 1);
        intent.putExtra("AccountReset", accountObject);
        finishWithIntent(intent);
    }

    private void displayModalProgress()
    {
        // Skipped when the overlay is already showing, so repeated calls do not restart the fade.
        if (this.clProgress.getVisibility() != View.VISIBLE)
        {
            // Starting at alpha 0 lets fadeinView animate the overlay up to 0.7. Making it
            // clickable means taps on the overlay are consumed by it.
            this.clProgress.setAlpha(0f);
            this.clProgress.setClickable(true);
            this.clProgress.setVisibility(View.VISIBLE);
            this.pbLoadingModal.setVisibility(View.VISIBLE);
            fadeinView(this.clProgress, 0.7f);
        }
    }

    private void hideModalProgress()
    {
        this.clProgress.setVisibility(View.GONE);
        this.pbLoadingModal.setVisibility(View.GONE);
    }
}
