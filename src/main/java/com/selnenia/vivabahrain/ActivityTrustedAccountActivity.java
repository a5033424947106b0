/*
 * Shows one trusted device passed in the starting intent: its linked numbers, each with an
 * optional delete icon, and its recent activity list. onCreate reads the device and source, binds
 * the views, and marks whether this device's id equals the trusted device id stored in
 * preferences. It then calls loadDeviceDetails, which rebuilds both lists from the device object.
 * Delete and don't-recognise clicks call DataAccess removal methods, through a generic dialog or
 * on a worker thread. They then either redraw from the updated device or finish with a result
 * extra chosen by the source. The device, source and current-device flag are shared by every
 * handler.
 */
package com.selnenia.vivabahrain;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DeviceActivity;
import com.selnenia.vivabahrain.data.TrustedDevice;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;

/**
 * Activity for Account Activity
 */
public class ActivityTrustedAccountActivity extends ActionBarActivityBase {

    /**
     * Screen that opened this activity; it decides which extra is put on the result intent when
     * the activity finishes after a trust error or once no numbers are left.
     */
    public enum SOURCE {
        VIVASETTINGS,
        MANAGETRUSTEDDEVICES,
    }

    ///region Private Members
    /**
     * Source of screen
     */
    private SOURCE source = SOURCE.VIVASETTINGS;
    /**
     * TrustedDevice loaded on activity
     */
    private TrustedDevice device = null;
    /**
     * Current Device Flag
     */
    private boolean isCurrentDevice = false;
    /**
     * ViewGroup containing Trusted MSISDNs
     */
    private View llTrustedDeviceMSISDNs = null;
    /**
     * LinearLayout containing Trusted MSISDNs
     */
    private LinearLayout llNumbers = null;
    /**
     * View containing the Don't Recognize Text
     */
    private View txtDontRecognise = null;
    /**
     * View containing the Recent Activity header
     */
    private View rlRecentActivity = null;
    /**
     * Image View containing the Filter
     */
    private View ivFilter = null;
    /**
     * LinearLayout containing Deviced Activity
     */
    private LinearLayout llRecentActivity = null;
    ///endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.trusted_accountactivity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        if (getIntent() != null) {
            if (getIntent().hasExtra("TrustedDevice")) {
                device = getIntent().getParcelableExtra("TrustedDevice");
                if (device != null) {
                    // The SOURCE extra is an ordinal into the enum and defaults to 0 when missing.
                    // For example, 1 selects MANAGETRUSTEDDEVICES and a missing extra gives
                    // VIVASETTINGS.
                    source = SOURCE.values()[getIntent().getIntExtra("SOURCE", 0)];

                    llTrustedDeviceMSISDNs = findViewById(R.id.llTrustedDeviceMSISDNs);
                    llNumbers = findViewById(R.id.llNumbers);
                    txtDontRecognise = findViewById(R.id.txtDontRecognise);
                    ivFilter = findViewById(R.id.ivfilter);
                    llRecentActivity = findViewById(R.id.llRecentActivity);
                    rlRecentActivity = findViewById(R.id.rlRecentActivity);

                    // The views must be bound before loadDeviceDetails runs, because it reads
                    // every one of these fields.
                    ivFilter.setOnClickListener(clickListenerFilter);

                    // The preference value is cast straight to long, so it must be stored as a
                    // Long for this cast to succeed.
                    long trustedDeviceId = (long) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDDEVICEID);
                    // Only a matching id sets isCurrentDevice; it stays false otherwise and
                    // controls the don't-recognise text, the last separator and the own-number
                    // logout path.
                    if (device.getId() == trustedDeviceId) {
                        //this is the device being viewed.
                        isCurrentDevice = true;
                    }
                    // Runs only when a non-null device was found; every other path above ends in
                    // finish() without building the screen.
                    loadDeviceDetails(device);
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_trusted_accountactivity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void goBack() {

    }

    /**
     * Loads the Details of the Device (i.e. MSISDNs and Activity
     *
     * @param device
     */
    private void loadDeviceDetails(TrustedDevice device) {
        // Hides both sections and clears their rows first, so calling this again after a deletion
        // rebuilds the lists from scratch instead of adding duplicates.
        llTrustedDeviceMSISDNs.setVisibility(View.GONE);
        llNumbers.removeAllViews();
        rlRecentActivity.setVisibility(View.GONE);
        llRecentActivity.setVisibility(View.GONE);
        llRecentActivity.removeAllViews();


        //if you recognize this device then this text is not visible,
        // else clicking on it prompts a 'don't recognize dialog'
        if (isCurrentDevice) {
            // The viewer already knows their own device, so the don't-recognise action is removed
            // entirely; for other devices the text stays visible and opens the removal dialog.
            txtDontRecognise.setVisibility(View.GONE);
        } else {
            txtDontRecognise.setOnClickListener(clickListenerDontRecognize);
        }

        //get associated msisdns
        if (device.getAssociationsCount() > 0) {
            llTrustedDeviceMSISDNs.setVisibility(View.VISIBLE);

            // Keeps the most recently added row so its separator can be hidden after the loop.
            View last = null;
            for (String msisdnAssociation : device.getAssociations()) {
                // Admins get a delete icon on every number; other users get one only on rows whose
                // association string contains their username, e.g. an association "X123" with
                // username "123" shows the icon.
                if (vivaProfile.isAdmin() || (!vivaProfile.isAdmin() && msisdnAssociation.contains(vivaProfile.getUsername()))) {
                    last = showMSISDNAssociation(msisdnAssociation, true);
                } else {
                    last = showMSISDNAssociation(msisdnAssociation, false);
                }
            }

            // On the current device the last row's separator is hidden; on other devices it stays.
            if (last != null && isCurrentDevice) {
                //remove the seperator line on the last item if its your device.
                last.findViewById(R.id.llSeperator).setVisibility(View.GONE);
            }
        }

        //get associated recent activity
        if (device.getActivityCount() > 0) {
            // The header and list are shown together, and only when at least one activity entry
            // exists.
            rlRecentActivity.setVisibility(View.VISIBLE);
            llRecentActivity.setVisibility(View.VISIBLE);

            for (DeviceActivity deviceActivity : device.getActivity()) {
                showDeviceActivity(deviceActivity);
            }
        }
    }

    /**
     * Creates and stores a View for the Trusted Device MSISDN section
     *
     * @param msisdn
     * @param showDeleteButton
     * @return
     */
    private View showMSISDNAssociation(String msisdn, boolean showDeleteButton) {
        // Inflated with a null root, so the row has no layout params until llNumbers.addView
        // attaches it.
        View view = getLayoutInflater().inflate(R.layout.view_trusted_devicemsisdn, null);

        // The number is stored as the icon's tag, so the shared delete listener can tell which row
        // was clicked.
        if (showDeleteButton) {
            view.findViewById(R.id.ivDelete).setTag(msisdn);
            view.findViewById(R.id.ivDelete).setOnClickListener(clickListenerDeleteNumber);
        } else {
            // Hidden rows show the number but cannot be deleted.
            view.findViewById(R.id.ivDelete).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.txtMSISDN)).setText(Environment.removeCodeFromMsisdn(msisdn));
        ((TextView) view.findViewById(R.id.txtTrustedDeviceDescription)).setText(device.getName());
        ((TextView) view.findViewById(R.id.txtTrustedDeviceModel)).setText(device.getModel());

        ImageView ivTrustedDevice = view.findViewById(R.id.ivTrustedDevice);

        // Sets a default image first, then replaces it according to the device type; any type not
        // listed falls through to the generic image.
        ivTrustedDevice.setImageResource(R.drawable.trusted_tablet_android);
        if (device.getType() == TrustedDevice.TYPE.PHONE_APPLE) {
            ivTrustedDevice.setImageResource(R.drawable.trusted_phone_apple);
        } else if (device.getType() == TrustedDevice.TYPE.TABLET_APPLE) {
            ivTrustedDevice.setImageResource(R.drawable.trusted_tablet_apple);
        } else if (device.getType() == TrustedDevice.TYPE.PHONE_ANDROID) {
            ivTrustedDevice.setImageResource(R.drawable.trusted_phone_android);
        } else if (device.getType() == TrustedDevice.TYPE.DESKTOP) {
            ivTrustedDevice.setImageResource(R.drawable.trusted_desktop);
        } else {
            ivTrustedDevice.setImageResource(R.drawable.trusted_other);
        }

        llNumbers.addView(view);
        return view;
    }

    /**
     * Shows Device Activity
     *
     * @param activity
     */
    private void showDeviceActivity(DeviceActivity activity) {
        // Inflated with a null root, so it has no layout params yet.
        View view = getLayoutInflater().inflate(R.layout.view_trusted_activity, null);

        ((TextView) view.findViewById(R.id.txtTrustedDeviceActivity)).setText(activity.getOperation());
        ((TextView) view.findViewById(R.id.txtTrustedDevicePlace)).setText(activity.getLocation());
        ((TextView) view.findViewById(R.id.txtTrustedDeviceDate)).setText(activity.getTimestamp());

        // addView must come before reading the layout params: the LinearLayout gives the row its
        // default LinearLayout.LayoutParams, which makes the cast below valid.
        llRecentActivity.addView(view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // getDimension returns pixels scaled for screen density and the cast truncates. For
        // example, 16dp at density 2.625 gives 42.0, which becomes 42.
        int dp16_padding = (int) getResources().getDimension(R.dimen.container_spacingvertical);
        params.bottomMargin = dp16_padding;
        view.setLayoutParams(params);
    }

    /**
     * Attached to each delete icon; the clicked view is that icon, whose parent is searched later
     * for the loading spinner.
     */
    private View.OnClickListener clickListenerDeleteNumber = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the number set as the tag in showMSISDNAssociation.
            final String number = (String) v.getTag();
            logFirebaseEvent("Trusted Device Engagement", "Navigation \u2013 Button Click", "Delete " + number + " Clicked", "Button_click", "Account Activity");

            deleteAssociationClick(v, number);
        }
    };

    /**
     * Only attached to the filter icon in onCreate; the click is passed on to filterClick.
     */
    private View.OnClickListener clickListenerFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            filterClick();
        }
    };

    /**
     * Set only for devices other than the current one.
     */
    private View.OnClickListener clickListenerDontRecognize = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logFirebaseEvent("Trusted Device Engagement", "Navigation \u2013 Button Click", "Don\u2019t recognize this device Clicked", "Button_click", "Account Activity");

            dontRecognizeClick();
        }
    };

    private void filterClick() {
    }

    private void dontRecognizeClick() {
        // Action one removes the whole device in the background through onActionOneAsync, then
        // handles the result in onActionOne; action two only logs the close.
        displayGenericDialog(R.string.trusted_dialog_secure, R.string.trusted_dialog_secure_description, R.drawable.trusted_secure, R.string.trusted_dialog_secure_btn_change, R.string.dialog_btn_close, new IGenericDialog() {
            @Override
            public DataResult onActionOneAsync() {
                return DataAccess.getInstance().removeTrustedDeviceNative(device.getId(), true);
            }

            @Override
            public void onActionOne(DataResult result) {
                logFirebaseEvent("Trusted Device Engagement", "Navigation \u2013 Button Click", "Change Password Clicked", "Button_click", "Dont recognize this device Popup");

                // Failures are handled in order. A trust error finishes with a refresh extra; an
                // API error shows its dialog; any other error that is not an auth error shows a
                // snackbar. Auth errors show nothing here.
                if (result.failed()) {
                    if (result.isTrustError()) {
                        //trust error: go back and refresh
                        Intent intent = new Intent();
                        // Callers opened from the manage-devices screen are asked to go back to
                        // settings and refresh; all others are asked to refresh.
                        if (source == SOURCE.MANAGETRUSTEDDEVICES) {
                            intent.putExtra("GOBACKTOSETTINGSANDREFRESH", 1);
                        } else {
                            intent.putExtra("REFRESH", 1);
                        }
                        finishWithIntent(intent);
                    } else if (result.failedWithApiError()) {
                        displayApiError(result.getApiError());
                    } else if (!result.isAuthError()) {
                        displayErrorSnackBar(result, -1, null);
                    }
                } else {
                    //device removed, continue with the password reset.
                    Intent intent = new Intent(ActivityTrustedAccountActivity.this, ActivityTrustedResetPasswords.class);
                    // After the device is removed, the same device object is passed on to the
                    // password reset screen.
                    intent.putExtra("TrustedDevice", ActivityTrustedAccountActivity.this.device);
                    // The reset screen is started for a result with a fixed request code.
                    startActivityForResult(intent, 2025);
                }
            }

            @Override
            public void onActionTwo() {
                logFirebaseEvent("Trusted Device Engagement", "Navigation \u2013 Button Click", "Close Clicked", "Button_click", "Dont recognize this device Popup");
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Picks between two removal paths. Removing the viewer's own number from the current device
     * needs confirmation and ends in logout; any other removal runs at once with an inline
     * spinner.
     */
    private void deleteAssociationClick(final View view, final String number) {
        //If you are looking at your own device. and that number being deleted is your number then this is your own number delete request.
        //else this is for a differnet device or number.
        if (isCurrentDevice && number.contains(vivaProfile.getUsername())) {
            //current device, current number.

            displayGenericDialog(String.format(getString(R.string.trusted_dialog_logout), device.getName()), R.string.trusted_dialog_logout_description, R.drawable.trusted_logout, R.string.trusted_dialog_logout_btn, R.string.dialog_btn_close, new IGenericDialog() {
                @Override
                public DataResult onActionOneAsync() {
                    // Removes the number from this device; the dialog runs this off the click
                    // handler and passes its result to onActionOne.
                    return DataAccess.getInstance().removeTrustedDeviceMsisdnNative(device.getId(), number, true);
                }

                @Override
                public void onActionOne(DataResult result) {
                    logFirebaseEvent("Trusted Device Engagement", "Navigation \u2013 Button Click", "Logout Clicked", "Button_click", "Logout from own device popup");
                    // Failure handling matches dontRecognizeClick.
                    if (result.failed()) {
                        if (result.isTrustError()) {
                            //trust error: go back and refresh
                            Intent intent = new Intent();
                            if (source == SOURCE.MANAGETRUSTEDDEVICES) {
                                intent.putExtra("GOBACKTOSETTINGSANDREFRESH", 1);
                            } else {
                                intent.putExtra("REFRESH", 1);
                            }
                            finishWithIntent(intent);
                        } else if (result.failedWithApiError()) {
                            displayApiError(result.getApiError());
                        } else if (!result.isAuthError()) {
                            displayErrorSnackBar(result, -1, null);
                        }
                    } else {
                        // A successful removal of the viewer's own number on their own device
                        // finishes with LOGOUT set.
                        Intent intent = new Intent();
                        intent.putExtra("LOGOUT", 1);
                        finishWithIntent(intent);
                    }
                }

                @Override
                public void onActionTwo() {
                    logFirebaseEvent("Trusted Device Engagement", "Navigation \u2013 Button Click", "Close Clicked", "Button_click", "Logout from own device popup");
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            //another device or another number
            final View pbLoading = ((View) view.getParent()).findViewById(R.id.pbLoadingDelete);
            // The spinner sits in the delete icon's parent; the icon is made INVISIBLE rather than
            // GONE, so the row keeps its layout while the request runs.
            pbLoading.setVisibility(View.VISIBLE);
            view.setVisibility(View.INVISIBLE);
            // The removal call runs on a new thread so the click does not wait on it; the view
            // updates are posted through handler instead of being made from that worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final DataResult result = DataAccess.getInstance().removeTrustedDeviceMsisdnNative(device.getId(), number, true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Restores the icon and hides the spinner before any result branch, so
                            // the row is reset whether the call failed or succeeded.
                            view.setVisibility(View.VISIBLE);
                            pbLoading.setVisibility(View.GONE);

                            if (result.failed()) {
                                if (result.isTrustError()) {
                                    //trust error: go back and refresh
                                    Intent intent = new Intent();
                                    if (source == SOURCE.MANAGETRUSTEDDEVICES) {
                                        intent.putExtra("GOBACKTOSETTINGSANDREFRESH", 1);
                                    } else {
                                        intent.putExtra("REFRESH", 1);
                                    }
                                    finishWithIntent(intent);
                                } else if (result.failedWithApiError()) {
                                    displayApiError(result.getApiError());
                                } else if (!result.isAuthError()) {
                                    displayErrorSnackBar(result, -1, null);
                                }
                            } else {
                                //remove for the cached device.
                                device.removeMSISDNAssociation(number);

                                // If numbers remain, the screen is rebuilt from the cached device;
                                // once the last number is gone, the activity finishes with the
                                // same refresh extra used for trust errors.
                                if (device.getAssociationsCount() > 0) {
                                    loadDeviceDetails(device);
                                } else {
                                    Intent intent = new Intent();
                                    if (source == SOURCE.MANAGETRUSTEDDEVICES) {
                                        intent.putExtra("GOBACKTOSETTINGSANDREFRESH", 1);
                                    } else {
                                        intent.putExtra("REFRESH", 1);
                                    }
                                    finishWithIntent(intent);
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
