/*
 * Runs a multi-page account registration wizard in a ViewPager, filling one AccountRegistration
 * taken from the launch intent and then submitting it. Each step fragment calls goForth with its
 * values, and goForth uses the current page and the registration type to decide what to store,
 * advances the pager and hands the object to the next fragment through update. VOICE accounts with
 * an admin get three pages and all other cases get four, so the adapter, page count, progress
 * weights and step indicators must agree. The last page calls createAccount, which submits on a
 * new thread and finishes with a result intent on success.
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
import com.selnenia.vivabahrain.fragments.FragmentSTCCreateAccount1;
import com.selnenia.vivabahrain.fragments.FragmentSTCCreateAccount2;
import com.selnenia.vivabahrain.fragments.FragmentSTCCreateAccount3;
import com.selnenia.vivabahrain.fragments.FragmentSTCCreateAccount4;
import com.selnenia.vivabahrain.fragments.FragmentSTCCreateAccount5;

public class ActivitySTCCreateAccountOLD extends ActionBarActivityBase {
    private ViewPager vpSteps = null;
    private LinearLayout llProgress = null;
    private View llStepOne = null;
    private View llStepTwo = null;
    private View llStepThree = null;
    private View llStepFour = null;
    private View llStepFive = null;
    /**
     * The wizard's shared state: read once in onCreate, changed by goForth, given to the first
     * page as an argument and to later pages through update.
     */
    private AccountRegistration accountObject = null;

    /**
     * Assigned by the adapter's getItem as pages are created, so goForth can push data into the
     * fragment at each position; goForth only calls update on steps 2 to 4.
     */
    private FragmentBase fragmentStep1 = null;
    private FragmentBase fragmentStep2 = null;
    private FragmentBase fragmentStep3 = null;
    private FragmentBase fragmentStep4 = null;
    private FragmentBase fragmentStep5 = null;

    /**
     * Overlay and spinner that block the wizard while createAccount waits for the server.
     */
    private View clProgress = null;
    private View pbLoadingModal = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result for request code 2037 carrying REGISTERRETRY = 1 closes the wizard
        // and forwards that same intent to this activity's caller; other results are ignored.
        if (requestCode == 2037 && resultCode == RESULT_OK && data != null) {
            if (data.getIntExtra("REGISTERRETRY", 0) == 1) {
                finishWithIntent(data);
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_stc_createaccount;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Restoring from saved state closes the wizard instead of rebuilding it, since onSaveState
        // stores nothing.
        finish();
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected void onCreate() {
        // Almost every method reads accountObject, so without extras the activity closes before
        // any views are set up.
        if (getIntent() != null && getIntent().getExtras() != null) {
            accountObject = getIntent().getExtras().getParcelable("AccountRegistration");

            loadUIComponents();
            setEventHandlers();
        }
        else {
            finish();
        }
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        // Back on the first page leaves the wizard; on a later page it moves one page back with
        // animation, and the page listener updates the indicators.
        if (vpSteps.getCurrentItem() == 0) {
            finish();
        }
        else {
            vpSteps.setCurrentItem(vpSteps.getCurrentItem() - 1, true);

            Environment.hideSoftKeyboard(this, vpSteps);
        }
    }

    @Override
    public void goBackHomeAndRefresh() {

    }

    /**
     * Called by the step fragments with that step's values. Which args are read, and as which
     * types, depends on the current page and the registration type, so each fragment must pass
     * them in this order. Example for VOICE with an admin: page 0 stores nothing, page 1 stores
     * args[0] as the password, page 2 stores email and alternative number and passes args[2] to
     * createAccount as the email-sent flag.
     */
    public void goForth(Object... args) {
        if (vpSteps.getCurrentItem() == 0) {
            //Step one has type Voice or Fiber
            if (accountObject.getType() == AccountRegistration.TYPE.BB_FIBER) {
                accountObject.setCpr((String) args[0]);
                accountObject.setMsisdn((String) args[1]);
                accountObject.setHasAdmin(((Integer) args[2]) == 1);
                accountObject.setAdminMSISDN((String) args[3]);
                accountObject.setAlreadyRegistered((Boolean) args[4]);
                accountObject.setEmail((String) args[5]);
            }

            vpSteps.setCurrentItem(1, true);
            Environment.hideSoftKeyboard(this, vpSteps);

            // The next fragment is updated after this step's values are stored, so it sees them.
            fragmentStep2.update(accountObject);
        }
        else if (vpSteps.getCurrentItem() == 1) {
            vpSteps.setCurrentItem(2, true);
            // Only the VOICE-with-admin flow collects the password on page 1; the other flows
            // collect it on page 2.
            if (accountObject.getType() == AccountRegistration.TYPE.VOICE && accountObject.hasAdmin()) {
                accountObject.setPassword((String)args[0]);
            }
            Environment.hideSoftKeyboard(this, vpSteps);

            fragmentStep3.update(accountObject);
        }
        else if (vpSteps.getCurrentItem() == 2) {
            // Page 2 is the last page for VOICE with an admin, so it submits; the four-page flows
            // store the password here and go on to page 3.
            if (accountObject.getType() == AccountRegistration.TYPE.VOICE && accountObject.hasAdmin()) {
                accountObject.setEmail((String) args[0]);
                accountObject.setAlternativeNumber((String) args[1]);

                createAccount((Boolean)args[2]);
            }
            else {
                accountObject.setPassword((String)args[0]);
                vpSteps.setCurrentItem(3, true);
                Environment.hideSoftKeyboard(this, vpSteps);

                fragmentStep4.update(accountObject);
            }
        }
        else if (vpSteps.getCurrentItem() == 3) {
            // Page 3 is the last page of the four-page flows and submits; args[2] says whether a
            // validation email was sent and ends up in the success result.
            accountObject.setEmail((String)args[0]);
            accountObject.setAlternativeNumber((String) args[1]);

            createAccount((Boolean)args[2]);
        }
        else {
            try {
                accountObject.setEmail((String)args[0]);
                accountObject.setAlternativeNumber((String) args[1]);

                createAccount((Boolean)args[2]);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Must run after accountObject is read, because the page count, indicators and progress
     * weights depend on its type and admin flag.
     */
    private void loadUIComponents() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setToolbarTitle(R.string.createaccount_title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_back_primary);

        vpSteps = findViewById(R.id.vpSteps);
        llProgress = findViewById(R.id.llProgress);
        llStepOne = findViewById(R.id.llStepOne);
        llStepTwo = findViewById(R.id.llStepTwo);
        llStepThree = findViewById(R.id.llStepThree);
        llStepFour = findViewById(R.id.llStepFour);
        llStepFive = findViewById(R.id.llStepFive);

        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        //As step five is now removed step4 is now last step
        llStepFive.setVisibility(View.GONE);

        if ( (accountObject.getType() == AccountRegistration.TYPE.VOICE &&
                accountObject.hasAdmin()) ) {

            //One less step when creating account for a user with admin
            llStepFour.setVisibility(View.GONE);
        }

        // The weight sum matches the visible step indicators, three or four. The offscreen limit
        // covers every other page, so the pager creates and keeps all step fragments at once,
        // which keeps the fragmentStepN fields pointing at live pages when goForth calls update.
        if ( (accountObject.getType() == AccountRegistration.TYPE.VOICE &&
                accountObject.hasAdmin()) ) {

            //One less step when creating account for a user with admin
            llProgress.setWeightSum(3.0f);
            vpSteps.setOffscreenPageLimit(3);
        }
        else {
            llProgress.setWeightSum(4.0f);
            vpSteps.setOffscreenPageLimit(4);
        }
        // Attached only after accountObject is set, because getItem and getCount read it.
        vpSteps.setAdapter(adapter);

        //Progress page
        clProgress = findViewById(R.id.clProgress);
        pbLoadingModal = findViewById(R.id.pbLoadingModal);
        // Starts hidden; displayModalProgress shows it when createAccount begins.
        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
    }

    /**
     * Keeps the step indicators in step with the page, whether it changed through goForth, goBack
     * or a swipe.
     */
    private void setEventHandlers() {
        vpSteps.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the page index to an indicator state; index 3 exists only in the four-page
                // flows.
                if (position == 0) {
                    showStep1Pointer();
                }
                else if (position == 1) {
                    showStep2Pointer();
                }
                else if (position == 2) {
                    showStep3Pointer();
                }
                else if (position == 3) {
                    showStep4Pointer();
                }
                else {
                    showStep5Pointer();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Indicators fill cumulatively: steps up to the current page are VISIBLE and later ones
     * INVISIBLE, so they keep their weight and the bar does not reflow. The admin branch leaves
     * step four alone because loadUIComponents already set it GONE.
     */
    private void showStep1Pointer() {
        if ( (accountObject.getType() == AccountRegistration.TYPE.VOICE &&
            accountObject.hasAdmin())) {
            llStepOne.setVisibility(View.VISIBLE);
            llStepTwo.setVisibility(View.INVISIBLE);
            llStepThree.setVisibility(View.INVISIBLE);
        }
        else {
            llStepOne.setVisibility(View.VISIBLE);
            llStepTwo.setVisibility(View.INVISIBLE);
            llStepThree.setVisibility(View.INVISIBLE);
            llStepFour.setVisibility(View.INVISIBLE);
        }
    }

    private void showStep2Pointer() {
        if ( (accountObject.getType() == AccountRegistration.TYPE.VOICE &&
                accountObject.hasAdmin()) ) {
            llStepOne.setVisibility(View.VISIBLE);
            llStepTwo.setVisibility(View.VISIBLE);
            llStepThree.setVisibility(View.INVISIBLE);
        }
        else {
            llStepOne.setVisibility(View.VISIBLE);
            llStepTwo.setVisibility(View.VISIBLE);
            llStepThree.setVisibility(View.INVISIBLE);
            llStepFour.setVisibility(View.INVISIBLE);
        }
    }

    private void showStep3Pointer() {
        if ( (accountObject.getType() == AccountRegistration.TYPE.VOICE &&
                accountObject.hasAdmin()) ) {
            llStepOne.setVisibility(View.VISIBLE);
            llStepTwo.setVisibility(View.VISIBLE);
            llStepThree.setVisibility(View.VISIBLE);
        }
        else {
            llStepOne.setVisibility(View.VISIBLE);
            llStepTwo.setVisibility(View.VISIBLE);
            llStepThree.setVisibility(View.VISIBLE);
            llStepFour.setVisibility(View.INVISIBLE);
        }
    }

    private void showStep4Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.VISIBLE);
        llStepFour.setVisibility(View.VISIBLE);
    }

    private void showStep5Pointer() {
        llStepOne.setVisibility(View.VISIBLE);
        llStepTwo.setVisibility(View.VISIBLE);
        llStepThree.setVisibility(View.VISIBLE);
        llStepFour.setVisibility(View.VISIBLE);
        llStepFive.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the blocking overlay, then calls stcSetPassword on a new thread with the collected
     * password, msisdn, alternative number, email and token. The result is handled in a Runnable
     * posted to handler, which hides the overlay first and then branches: SUCCESS finishes through
     * onAccountCreated, an APIError payload goes to displayApiError, and anything else to
     * displayErrorSnackBar.
     */
    private void createAccount(boolean flagValidationEmailSent) {
        displayModalProgress();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                final DataResult result = DataAccess.getInstance().stcSetPassword(
                        accountObject.getPassword(),
                        accountObject.getMsisdn(),
                        accountObject.getAlternativeNumber(),
                        accountObject.getEmail(),
                        accountObject.getToken(),
                        null);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideModalProgress();

                        if (result.getCode() == DataResult.DATACODE.SUCCESS) {
                            //Account updated successfully
                            onAccountCreated(flagValidationEmailSent);
                        }
                        else if (result.getData() != null && result.getData() instanceof ParseProvider.APIError) {
                            ParseProvider.APIError error = (ParseProvider.APIError) result.getData();
                            displayApiError(error);
                        }
                        else {
                            displayErrorSnackBar(result, -1, null);
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Builds the success result: REGISTERSUCCESS 1, VALIDATIONEMAILSENT 1 or 0 from the flag, and
     * the filled AccountRegistration under the key it arrived with.
     */
    private void onAccountCreated(boolean flagValidationEmailSent) {
        Intent intent = new Intent();
        intent.putExtra("REGISTERSUCCESS", 1);

        if (flagValidationEmailSent) {
            intent.putExtra("VALIDATIONEMAILSENT", 1);
        }
        else {
            intent.putExtra("VALIDATIONEMAILSENT", 0);
        }

        intent.putExtra("AccountRegistration", accountObject);
        finishWithIntent(intent);
    }

    private void displayModalProgress() {
        // Checked so a second call while the overlay is up does not restart the fade. The overlay
        // starts at alpha 0 and fades to 0.7, and being clickable it absorbs taps meant for the
        // step views underneath.
        if (clProgress.getVisibility() != View.VISIBLE) {
            clProgress.setAlpha(0);
            clProgress.setClickable(true);
            clProgress.setVisibility(View.VISIBLE);
            pbLoadingModal.setVisibility(View.VISIBLE);

            fadeinView(clProgress, 0.7f);
        }
    }

    /**
     * Hides at once, with no fade and no visibility check.
     */
    private void hideModalProgress() {
        clProgress.setVisibility(View.GONE);
        pbLoadingModal.setVisibility(View.GONE);
    }

    /**
     * Builds the step fragments by registration type. VOICE without admin: 0 to 3 give
     * FragmentSTCCreateAccount2, 3, 4, 5. VOICE with admin: 0 to 2 give 2, 4, 5. Other types: 0 to
     * 3 give 1, 2, 4, 5. Only page 0 gets accountObject as an argument; later pages get it through
     * update.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (accountObject.getType() == AccountRegistration.TYPE.VOICE) {
                if (position == 0) {
                    fragmentStep1 = new FragmentSTCCreateAccount2();

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("AccountRegistration", accountObject);
                    fragmentStep1.setArguments(bundle);

                    return fragmentStep1;
                } else if (position == 1) {
                    if (!accountObject.hasAdmin()) {
                        fragmentStep2 = new FragmentSTCCreateAccount3();
                        return fragmentStep2;
                    } else {
                        fragmentStep2 = new FragmentSTCCreateAccount4();
                        return fragmentStep2;
                    }
                } else if (position == 2) {
                    if (!accountObject.hasAdmin()) {
                        fragmentStep3 = new FragmentSTCCreateAccount4();
                        return fragmentStep3;
                    } else {
                        fragmentStep3 = new FragmentSTCCreateAccount5();
                        return fragmentStep3;
                    }
                } else if (position == 3) {
                    fragmentStep4 = new FragmentSTCCreateAccount5();
                    return fragmentStep4;
                } else {
                    fragmentStep1 = new FragmentSTCCreateAccount1();
                    return fragmentStep1;
                }
            }
            else {
                if (position == 0) {
                    fragmentStep1 = new FragmentSTCCreateAccount1();

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("AccountRegistration", accountObject);
                    fragmentStep1.setArguments(bundle);

                    return fragmentStep1;
                } else if (position == 1) {
                    fragmentStep2 = new FragmentSTCCreateAccount2();
                    return fragmentStep2;
                } else if (position == 2) {
                    fragmentStep3 = new FragmentSTCCreateAccount4();
                    return fragmentStep3;
                } else if (position == 3) {
                    fragmentStep4 = new FragmentSTCCreateAccount5();
                    return fragmentStep4;
                } else {
                    fragmentStep1 = new FragmentSTCCreateAccount1();
                    return fragmentStep1;
                }
            }
        }

        @Override
        public int getCount() {
            // Must match the weight sum and indicators set in loadUIComponents: 3 pages for VOICE
            // with an admin, otherwise 4.
            if ( (accountObject.getType() == AccountRegistration.TYPE.VOICE &&
                    accountObject.hasAdmin()) ) {
                return 3;
            }
            else {
                return 4;
            }
        }
    }
}
