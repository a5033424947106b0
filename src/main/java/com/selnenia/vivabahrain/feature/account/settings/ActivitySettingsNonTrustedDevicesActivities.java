/*
 * Lists recent activity from devices that are not trusted, showing at most five entries, and hands
 * some outcomes back to the calling screen. onCreate sets up the toolbar, loadComponents caches
 * the list container, and initialize starts loadActivities. loadActivities shows three skeleton
 * rows, fetches the list on a worker thread and posts the result back through the handler. On
 * success each shown entry becomes an inflated row followed by a reset-password row, and "view
 * all" opens the full list when there are more than five entries. A trust error and the
 * reset-password row both end the screen through finishWithIntent, with the extra REFRESH or
 * RESET_PASSWORD set to 1.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.UnTrustedDeviceActivity;
import com.faltenreich.skeletonlayout.SkeletonLayout;

import java.util.ArrayList;

public class ActivitySettingsNonTrustedDevicesActivities extends ActionBarActivityBase
{
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Forwards only; the result from the "view all" screen, started with request code 2168, is
        // not examined here.
        super.onActivityResult (requestCode, resultCode, data);
    }


    @Override
    protected int getContentView ()
    {
        return R.layout.activity_settings_non_trusted_devices_activities;
    }


    @Override
    protected void onSaveState (Bundle outState)
    {
    }


    @Override
    protected void onRestoreState (Bundle savedInstanceState)
    {
    }


    /**
     ******************************************************************************************************************
     * Life Cycle Methods
     ******************************************************************************************************************
     */
    @Override
    protected void onCreate ()
    {
        changeStatusBarColor (R.color.color_bg_settings, false);

        Toolbar toolbar = findViewById (R.id.toolbar);
        setSupportActionBar (toolbar);
        setActivityToolbarTitle (getString (R.string.account_settings_trusted_devices));

        if (getSupportActionBar () != null)
        {
            getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
            toolbar.setNavigationIcon (R.drawable.ic_toolbar_back_primary);
        }

        // loadComponents must run first, because initialize, through loadActivities, uses
        // llActivities at once.
        loadComponents ();
        initialize ();
    }


    @Override
    protected boolean onToolbarBackPressed ()
    {
        goBack ();
        return true;
    }


    @Override
    public void onBackPressed ()
    {
        goBack ();
    }


    @Override
    public void goBack ()
    {
        supportFinishAfterTransition ();
    }


    /**
     * llActivities holds skeletons while loading and the entry rows afterwards; activities keeps
     * the full fetched list for "view all" and stays null until a load succeeds.
     */
    private LinearLayout llActivities;
    private ArrayList<UnTrustedDeviceActivity> activities = null;


    /**
     ******************************************************************************************************************
     * Initialization Methods
     ******************************************************************************************************************
     */
    private void loadComponents ()
    {
        llActivities = findViewById (R.id.llActivities);
    }


    private void initialize ()
    {
        loadActivities ();
    }


    private void loadActivities ()
    {
        displaySkeletons ();
        // Stays hidden until the size of the list is known.
        findViewById (R.id.txtViewAll).setVisibility (View.GONE);

        new Thread (() -> {
            DataResult result = DataAccess.getInstance ().getUnTrustedActivityNative (true);
            handler.post (() -> {
                // The skeletons are removed before any outcome is handled, so the container is
                // empty on every error path.
                llActivities.removeAllViews ();
                // When preProcessResult returns true, this method does nothing more with the
                // result.
                if (! preProcessResult (result))
                {
                    if (result.failed ())
                    {
                        // A trust error shows no dialog; the screen finishes through
                        // onDeviceNotTrusted instead.
                        if (result.isTrustError ())
                        {
                            onDeviceNotTrusted ();
                        }
                        else if (result.failedWithApiError ())
                            displayApiError (result.getApiError (), this::finish);
                        else
                            displayErrorDialog (R.string.err_generic, this::finish);
                    }
                    else if (! result.hasValidData (ArrayList.class))
                    {
                        displayErrorDialog (R.string.err_generic, this::finish);
                    }
                    else
                    {
                        // Unchecked cast: hasValidData confirmed only an ArrayList, not the type
                        // of its elements.
                        activities = (ArrayList<UnTrustedDeviceActivity>) result.getData ();

                        // Only the first five entries are shown here; the rest are reachable through "view all"
                        findViewById (R.id.txtViewAll).setVisibility (activities.size () > 5 ? View.VISIBLE : View.GONE);
                        // For example, with six entries the link is shown and wired to
                        // clickListenerViewAll; with five or fewer it is hidden and has no
                        // listener.
                        findViewById (R.id.txtViewAll).setOnClickListener (activities.size () > 5 ? clickListenerViewAll : null);

                        showActivities (activities);
                    }
                }
            });
        }).start ();
    }


    /**
     ******************************************************************************************************************
     * Click Listeners
     ******************************************************************************************************************
     */
    private final View.OnClickListener clickListenerResetPassword = (View v) -> {
        resetPasswordClick ();
    };
    private final View.OnClickListener clickListenerViewAll = (View v) -> {
        viewAllClick ();
    };


    /**
     ******************************************************************************************************************
     * Utility Methods
     ******************************************************************************************************************
     */
    private void onDeviceNotTrusted ()
    {
        // An intent with no target, used only to carry REFRESH=1 into finishWithIntent.
        Intent intent = new Intent ();
        intent.putExtra ("REFRESH", 1);
        finishWithIntent (intent);
    }


    private void showActivities (ArrayList<UnTrustedDeviceActivity> activities)
    {
        int index = 0;
        for (UnTrustedDeviceActivity activity : activities)
        {
            // index counts the rows already added, so the loop stops at the sixth entry. For
            // example, eight entries give rows for entries 0 to 4, which matches the size > 5 test
            // for "view all".
            if (index > 4) break;

            View view = getDeviceActivityView (activity);

            llActivities.addView (view);
            index++;
        }

        // The reset-password row is always appended after the entries, even when the fetched list
        // is empty.
        View resetpasswordView = getLayoutInflater ().inflate (R.layout.view_settings_non_trusted_device_reset_password, null);
        resetpasswordView.setOnClickListener (clickListenerResetPassword);
        llActivities.addView (resetpasswordView);
    }


    private View getDeviceActivityView (UnTrustedDeviceActivity activity)
    {
        View view = getLayoutInflater ().inflate (R.layout.view_settings_non_trusted_device_activity, null);

        ((TextView) view.findViewById (R.id.txtActivity)).setText (activity.getOperation () + " - " + activity.getMsisdn ());
        ((TextView) view.findViewById (R.id.txtActivityDate)).setText (activity.getTimestamp ());
        ((TextView) view.findViewById (R.id.txtActivityPlace)).setText (activity.getLocation ());
        ((TextView) view.findViewById (R.id.txtDevice)).setText (activity.getDeviceName ());

        return view;
    }


    /**
     * Treats both a null reference and the literal text "null", in any letter case, as missing.
     */
    private boolean isNull (String string)
    {
        return string == null || string.equalsIgnoreCase ("null");
    }


    /**
     * Shows three placeholder rows whose activity and device texts shimmer; they stay until the
     * result callback clears the container.
     */
    private void displaySkeletons ()
    {
        llActivities.removeAllViews ();
        llActivities.setVisibility (View.VISIBLE);

        View skeleton1 = getLayoutInflater ().inflate (R.layout.view_settings_non_trusted_device_activity_skeleton, null);
        llActivities.addView (skeleton1);
        SkeletonLayout skeletonTxtActivity1 = skeleton1.findViewById (R.id.skeletonTxtActivity);
        skeletonTxtActivity1.showSkeleton ();
        SkeletonLayout skeletonTxtDevice1 = skeleton1.findViewById (R.id.skeletonTxtDevice);
        skeletonTxtDevice1.showSkeleton ();

        View skeleton2 = getLayoutInflater ().inflate (R.layout.view_settings_non_trusted_device_activity_skeleton, null);
        llActivities.addView (skeleton2);
        SkeletonLayout skeletonTxtActivity2 = skeleton2.findViewById (R.id.skeletonTxtActivity);
        skeletonTxtActivity2.showSkeleton ();
        SkeletonLayout skeletonTxtDevice2 = skeleton2.findViewById (R.id.skeletonTxtDevice);
        skeletonTxtDevice2.showSkeleton ();

        View skeleton3 = getLayoutInflater ().inflate (R.layout.view_settings_non_trusted_device_activity_skeleton, null);
        llActivities.addView (skeleton3);
        SkeletonLayout skeletonTxtActivity3 = skeleton3.findViewById (R.id.skeletonTxtActivity);
        skeletonTxtActivity3.showSkeleton ();
        SkeletonLayout skeletonTxtDevice3 = skeleton3.findViewById (R.id.skeletonTxtDevice);
        skeletonTxtDevice3.showSkeleton ();
    }


    private void resetPasswordClick ()
    {
        Intent intent = new Intent ();
        // Finishes with RESET_PASSWORD=1 rather than opening a reset screen itself.
        intent.putExtra ("RESET_PASSWORD", 1);
        finishWithIntent (intent);
    }


    private void viewAllClick ()
    {
        Intent intent = new Intent (this, ActivitySettingsNonTrustedDevicesActivitiesAll.class);
        // Passes the whole fetched list, not only the five rows shown; the list goes in as a
        // Serializable extra, so every entry must be serializable as well.
        intent.putExtra ("LISTUnTrustedDeviceActivity", activities);
        startActivityForResult (intent, 2168);
    }
}
