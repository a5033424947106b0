/*
 * Shows one trusted device: a heading with its name, up to five of its recorded activities, a link
 * to the full list when there are more, and a row to remove the device. The device arrives as a
 * parcelable intent extra and is kept in a field for all later steps. Removal first asks for
 * confirmation and then takes one of two paths. If the device is the one stored as this phone's
 * trusted device, a logout dialog removes it and returns LOGOUT to the caller; otherwise it is
 * removed directly and REFRESH is returned. Both paths return REFRESH on a trust error.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DeviceActivity;
import com.selnenia.vivabahrain.data.TrustedDevice;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

public class ActivitySettingsTrustedDeviceActivities extends ActionBarActivityBase
{
    /**
     * Set once in onCreate from the TrustedDevice extra; every later method reads it and expects
     * it to be non-null.
     */
    private TrustedDevice device;

    private LinearLayout llActivities;

    /**
     * Reads the device from the row's tag, set in showActivities, and passes the current username
     * prefixed with 973 as the number whose association is removed.
     */
    private final View.OnClickListener clickListenerRemoveTrustedDevice = v -> {
        TrustedDevice device = (TrustedDevice) v.getTag();
        removeTrustedDeviceClick(device, "973" + vivaProfile.getUsername());
    };

    /**
     * Uses the device field, not a view tag.
     */
    private final View.OnClickListener clickListenerViewAllActivities = v -> viewAllActivitiesClick(device);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // No request code is handled here; the result of the full list, started with 2166, goes
        // straight to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_settings_trusted_device_activities;
    }

    @Override
    protected void onCreate()
    {
        changeStatusBarColor(R.color.color_bg_settings, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.account_settings_trusted_devices));

        //Toolbar
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        // Without the extra there is no device to show, so the screen closes before any device
        // field is read.
        if (getIntent() == null || !getIntent().hasExtra("TrustedDevice"))
        {
            finish();
            return;
        }
        device = getIntent().getParcelableExtra("TrustedDevice");
        loadComponents();
        initialize();
    }

    @Override
    protected boolean onToolbarBackPressed()
    {
        goBack();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
    }

    @Override
    public void goBack()
    {
        supportFinishAfterTransition();
    }

    private void loadComponents()
    {
        llActivities = findViewById(R.id.llActivities);
    }

    private void initialize()
    {
        String title = String.format(getString(R.string.account_settings_trusted_device_activities), device.getName());
        ((TextView) findViewById(R.id.txtDevice)).setText(title);
        TextView txtViewAll = findViewById(R.id.txtViewAll);
        txtViewAll.setVisibility(View.GONE);
        // The link only appears with more than five entries, matching the five rows showActivities
        // draws; with exactly five, every entry is already on screen.
        if (device.getActivity().size() > 5)
        {
            txtViewAll.setVisibility(View.VISIBLE);
            txtViewAll.setOnClickListener(clickListenerViewAllActivities);
        }
        showActivities();
    }

    private void showActivities()
    {
        int count = 0;
        for (DeviceActivity activity : device.getActivity())
        {
            // Stops after five rows: counts 0 through 4 each add a view and count 5 breaks. An
            // empty list adds no rows.
            if (count > 4)
            {
                break;
            }
            View activityView = getTrustedDeviceActivityView(activity);
            llActivities.addView(activityView);
            count++;
        }
        // The remove row is always appended last, even when the device has no activities, and
        // carries the device as its tag for the click listener.
        View removeView = getLayoutInflater().inflate(R.layout.view_settings_trusted_device_remove, null);
        removeView.findViewById(R.id.rlTrustedDeviceRemove).setTag(device);
        removeView.findViewById(R.id.rlTrustedDeviceRemove).setOnClickListener(clickListenerRemoveTrustedDevice);
        llActivities.addView(removeView);
    }

    private View getTrustedDeviceActivityView(DeviceActivity activity)
    {
        // Inflated with a null parent, so the XML root's layout parameters are dropped and addView
        // supplies default ones.
        View view = getLayoutInflater().inflate(R.layout.view_settings_trusted_device_activity, null);
        ((TextView) view.findViewById(R.id.txtTrustedDeviceActivity)).setText(activity.getOperation());
        ((TextView) view.findViewById(R.id.txtTrustedDevicePlace)).setText(activity.getLocation());
        ((TextView) view.findViewById(R.id.txtTrustedDeviceDate)).setText(activity.getTimestamp());
        return view;
    }

    private boolean isCurrentDevice()
    {
        // Expects the TRUSTEDDEVICEID preference to hold a Long; a null value makes the unboxing
        // throw. The match compares primitive long ids.
        long id = (Long) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDDEVICEID);
        return device.getId() == id;
    }

    private void deleteCurrentDeviceAssociation(final String msisdn)
    {
        // Used for this phone's own device: the removal runs as the dialog's first action, and
        // success ends the screen with LOGOUT=1 instead of REFRESH.
        displayGenericDialog(
                String.format(getString(R.string.trusted_dialog_logout), device.getName()),
                R.string.trusted_dialog_logout_description,
                R.drawable.trusted_logout,
                R.string.trusted_dialog_logout_btn,
                R.string.dialog_btn_close,
                new IGenericDialog() {
                    @Override
                    public DataResult onActionOneAsync()
                    {
                        return DataAccess.getInstance().removeTrustedDeviceNative(device.getId(), true);
                    }

                    @Override
                    public void onActionOne(DataResult result)
                    {
                        // The event is logged before any result check, so it is recorded whether
                        // or not the removal succeeded.
                        logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Logout Clicked", "Button_click", "Logout from own device popup");
                        // When preProcessResult reports that it handled the result, nothing else
                        // runs.
                        if (preProcessResult(result))
                            return;
                        if (result.failed())
                        {
                            // A trust error closes the screen with REFRESH=1; other failures keep
                            // the screen open and show either the API error or a generic error
                            // dialog.
                            if (result.isTrustError())
                            {
                                Intent intent = new Intent();
                                intent.putExtra("REFRESH", 1);
                                finishWithIntent(intent);
                            }
                            else if (result.failedWithApiError())
                            {
                                displayApiError(result.getApiError());
                            }
                            else
                            {
                                displayErrorDialog(result);
                            }
                            return;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("LOGOUT", 1);
                        finishWithIntent(intent);
                    }

                    @Override
                    public void onActionTwo()
                    {
                        logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Close Clicked", "Button_click", "Logout from own device popup");
                    }

                    @Override
                    public void onCancel() {}
                });
    }

    private void deleteDeviceAssociation(final String msisdn)
    {
        // Touches are blocked and the remove label is swapped for a spinner while the request
        // runs; the posted block undoes all three before checking the result, so every outcome
        // restores the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.txtTrustedDeviceRemove).setVisibility(View.INVISIBLE);
        findViewById(R.id.pbButtonLoading).setVisibility(View.VISIBLE);
        new Thread(() -> {
            // The removal call runs on a plain thread; only the block posted to the handler
            // touches views.
            DataResult result = DataAccess.getInstance().removeTrustedDeviceNative(device.getId(), true);
            handler.post(() -> {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                findViewById(R.id.txtTrustedDeviceRemove).setVisibility(View.VISIBLE);
                findViewById(R.id.pbButtonLoading).setVisibility(View.GONE);

                if (result.failed())
                {
                    if (result.isTrustError())
                    {
                        Intent intent = new Intent();
                        intent.putExtra("REFRESH", 1);
                        finishWithIntent(intent);
                    }
                    else if (result.failedWithApiError())
                    {
                        displayApiError(result.getApiError());
                    }
                    else if (!result.isAuthError())
                    {
                        displayErrorSnackBar(result, -1, null);
                    }
                    return;
                }
                // Only on success is the number's association dropped from the local device object
                // before REFRESH=1 is returned.
                device.removeMSISDNAssociation(msisdn);
                Intent intent = new Intent();
                intent.putExtra("REFRESH", 1);
                finishWithIntent(intent);
            });
        }).start();
    }

    private void viewAllActivitiesClick(TrustedDevice device)
    {
        Intent intent = new Intent(this, ActivitySettingsTrustedDeviceActivitiesAll.class);
        intent.putExtra("TrustedDevice", device);
        // The full list receives the same device, and its result comes back under request code
        // 2166.
        startActivityForResult(intent, 2166);
    }

    private void removeTrustedDeviceClick(final TrustedDevice device, final String number)
    {
        displaySTCDialog(getString(R.string.account_settings_trusted_devices),
                getString(R.string.account_settings_trusted_device_remove_confirm),
                R.string.account_settings_trusted_device_remove, R.string.cancel, new ISTCDialog() {
                    public void onNegative() {}

                    public void onPositive()
                    {
                        // The number built by the click listener is 973 followed by the current
                        // username, so it contains that username, and the stored-device id match
                        // decides which removal path runs.
                        if (isCurrentDevice() && number.contains(vivaProfile.getUsername()))
                        {
                            deleteCurrentDeviceAssociation(number);
                        }
                        else
                        {
                            deleteDeviceAssociation(number);
                        }
                    }
                });
    }
}
