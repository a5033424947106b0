/*
 * Builds the settings screen: rows open notification preferences, feedback, the store rating page
 * and web pages for about, terms and privacy, the app version is shown, and a trusted-devices
 * section is loaded and managed. Every DataAccess call runs on a new background thread and posts
 * its result through handler, so all view changes happen on the main thread. A device becomes
 * trusted either by scanning a QR code (camera permission, scanner activity, then
 * establishTrustNative with the scanned string) or through the make-trusted button, which logs in
 * natively and, when the login reports the device untrusted, establishes trust with the returned
 * one-time value. Child activities are started with request codes that onActivityResult maps back
 * to reloading the list or returning home. trustedDevices and openManageAfterLoad carry state from
 * a load to the success dialog's explore action.
 */
package com.selnenia.vivabahrain.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivityFeedback;
import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.ActivityNotificationPreferences;
import com.selnenia.vivabahrain.ActivitySTCMakeTrustedFail;
import com.selnenia.vivabahrain.ActivitySTCMakeTrustedSuccess;
import com.selnenia.vivabahrain.ActivitySTCSecurityPreferences;
import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.ActivityTrustedAccountActivity;
import com.selnenia.vivabahrain.ActivityTrustedManageDevices;
import com.selnenia.vivabahrain.ActivityTrustedQRCodeScanner;
import com.selnenia.vivabahrain.ActivityTrustedUnTrustedActivity;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.TrustedDevice;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.data.providers.PreferencesProvider;
import com.ixrerex.sdk.IxrerexSDK;

import java.util.ArrayList;

public class FragmentVivaSettings extends FragmentBase {
    /**
     * Set from the native login result when it reports the device as not yet trusted; stays -1
     * until such a login completes.
     */
    private int typeOfConnection = -1;
    private View llSecurity = null;
    private View txtSecurityTitle = null;
    private View pbLoadingTrustedDevices = null;
    private TextView txtManageTrustedDevices = null;
    private LinearLayout llTrustedDevices = null;
    private View llUntrustedDevices = null;
    private View llTrustedDevicesLock = null;
    private TextView txtLockDescription = null;
    private View ivTrustedLock = null;
    private Button btnScanToTrustDevice = null;
    private Button btnMakeDeviceTrusted = null;
    /**
     * Null until the first successful load; after that it is the list handed to the manage screen
     * and the value the success dialog checks to decide whether opening the manage screen must
     * wait for a load.
     */
    private ArrayList<TrustedDevice> trustedDevices = null;
    /**
     * Set when the manage screen is asked for before any load has succeeded.
     */
    private boolean openManageAfterLoad = false;

    /**
     * Request code 3001 is the one scanToTrustDeviceClick uses for the camera permission, so a
     * grant re-enters that method, which now passes the permission check and opens the scanner; a
     * denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3001) {
            // An interrupted request delivers an empty grantResults array, so the length check
            // keeps the index from failing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                scanToTrustDeviceClick();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Each logging listener records an analytics event only when the host is an
     * ActionBarActivityBase, but runs its action either way.
     */
    private final View.OnClickListener clickListenerScanToTrustDevice = view -> {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Untrusted Device Engagement", "Navigation – Button Click", "Scan QR code Clicked", "Button_click", "Settings");
        }
        scanToTrustDeviceClick();
    };

    private final View.OnClickListener clickListenerMakeDeviceTrusted = view -> {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Untrusted Device Engagement", "Navigation – Button Click", "Make device trusted Clicked", "Button_click", "Settings");
        }
        makeDeviceTrustedClick();
    };

    private final View.OnClickListener clickListenerLearnTrustedDevices = view -> {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Untrusted Device Engagement", "Navigation – Button Click", "Learn how to add trusted devices Clicked", "Button_click", "Settings");
        }
        learnTrustedDevicesClick();
    };

    private final View.OnClickListener clickListenerManageTrustedDevices = view -> {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Manage Clicked", "Button_click", "Settings");
        }
        manageTrustedDevicesClick();
    };

    /**
     * showTrustedDevices tags each clickable row with its TrustedDevice, so this cast yields the
     * device shown in the tapped row.
     */
    private final View.OnClickListener clickListenerTrustedDevice = view -> {
        TrustedDevice trustedDevice = (TrustedDevice) view.getTag();
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Trusted Device " + trustedDevice.getName() + " Clicked", "Button_click", "Settings");
        }
        trustedDeviceClick(trustedDevice);
    };

    private final View.OnClickListener clickListenerUntrsutedDevices = view -> {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
            ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Untrusted devices activity Clicked", "Button_click", "Settings");
        }
        untrustedDevicesClick();
    };

    /**
     * These rows go straight to their handlers without logging any event.
     */
    private final View.OnClickListener clickListenerAllNotifications = view -> allNotificationsClick();

    private final View.OnClickListener clickListenerRateUs = view -> rateUsClick();

    private final View.OnClickListener clickListenerFeedback = view -> giveFeedbackClick();

    private final View.OnClickListener clickListenerAboutViva = view -> aboutVivaClick();

    private final View.OnClickListener clickListenerSecurity = view -> securityClick();

    private final View.OnClickListener clickListenerTermsConditions = view -> termsConditionsClick();

    private final View.OnClickListener clickListenerPrivacy = view -> privacyClick();

    @Override
    protected void onRefreshNeeded() {
        // nothing to do
    }

    /**
     * Routes each child activity's result by the request code it was started with; codes not
     * listed here fall through to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2042 is the trust-failure screen; RETRYTRUSTDEVICE equal to 1 restarts the whole
        // make-trusted flow, including the rooted check and the login. The result code is not
        // checked in this branch.
        if (requestCode == 2042) {
            if (data != null && data.hasExtra("RETRYTRUSTDEVICE") && data.getIntExtra("RETRYTRUSTDEVICE", 0) == 1) {
                makeDeviceTrustedClick();
            } else if (data != null && data.hasExtra("TRUSTDEVICE")) {
                int typeOfConnection = data.getIntExtra("TRUSTDEVICE", 0);
            }
        } else if (requestCode == 2022) {
            // 2022 is the QR scanner; only an OK result is acted on, and an OK result without a
            // qrcode extra is passed to the base class.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getStringExtra("qrcode") != null) {
                    String qrcode = data.getStringExtra("qrcode");
                    processQRCode(qrcode);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 2023) {
            // 2023 is the manage screen. REFRESH is tested before GOBACKHOMEANDREFRESH, so when
            // both extras are present with value 1 only the list reload happens and the screen
            // stays put.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("REFRESH")) {
                    int result = data.getIntExtra("REFRESH", 0);
                    if (result == 1) {
                        loadTrustedDevices();
                    }
                } else if (data != null && data.hasExtra("GOBACKHOMEANDREFRESH")) {
                    int result = data.getIntExtra("GOBACKHOMEANDREFRESH", 0);
                    if (result == 1) {
                        goBackHomeAndRefresh();
                    }
                } else if (data != null && data.hasExtra("REFRESH")) {
                    int result = data.getIntExtra("REFRESH", 0);
                    if (result == 1) {
                        loadTrustedDevices();
                    }
                } else if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                }
            }
        } else if (requestCode == 2027 || requestCode == 2024) {
            // The single-device screen (2027) and the untrusted-devices screen (2024) share the
            // same refresh or go-home handling.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("REFRESH")) {
                    int result = data.getIntExtra("REFRESH", 0);
                    if (result == 1) {
                        loadTrustedDevices();
                    }
                } else if (data != null && data.hasExtra("GOBACKHOMEANDREFRESH")) {
                    int result = data.getIntExtra("GOBACKHOMEANDREFRESH", 0);
                    if (result == 1) {
                        goBackHomeAndRefresh();
                    }
                } else if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                }
            }
        } else {
            // Includes the codes used for web pages, notifications, feedback, security and the
            // trust-success screen (2001, 2004, 2014, 2033, 2043).
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finds and wires all views before the final loadTrustedDevices call, because that call and
     * its posted result touch the fields assigned here.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).setToolbarTitle(R.string.settings_title);

        v.findViewById(R.id.rlRateUs).setOnClickListener(clickListenerRateUs);
        v.findViewById(R.id.rlAppFeedback).setOnClickListener(clickListenerFeedback);
        v.findViewById(R.id.rlAllNotifications).setOnClickListener(clickListenerAllNotifications);
        v.findViewById(R.id.rlAboutViva).setOnClickListener(clickListenerAboutViva);
        v.findViewById(R.id.rlTermsConditions).setOnClickListener(clickListenerTermsConditions);
        v.findViewById(R.id.rlPrivacy).setOnClickListener(clickListenerPrivacy);

        TextView txtVivaVersion = ((TextView) v.findViewById(R.id.txtVivaAppVersion));
        // Cleared first so that if the package lookup below throws, the version field stays empty
        // rather than keeping the layout's text.
        txtVivaVersion.setText("");

        try {
            if (getActivity() != null) {
                // getPackageInfo throws when the package name is not found; the catch leaves the
                // version empty in that case.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                txtVivaVersion.setText(version);
            }
        } catch (Exception ex) {

        }
        txtLockDescription = v.findViewById(R.id.txtLockDescription);
        llTrustedDevicesLock = v.findViewById(R.id.llTrustedDevicesLock);
        ivTrustedLock = v.findViewById(R.id.ivTrustedLock);
        btnMakeDeviceTrusted = v.findViewById(R.id.btnMakeDeviceTrusted);
        btnMakeDeviceTrusted.setOnClickListener(clickListenerMakeDeviceTrusted);
        btnScanToTrustDevice = v.findViewById(R.id.btnScanQRCode);
        btnScanToTrustDevice.setOnClickListener(clickListenerScanToTrustDevice);

        // The learn-more link and the lock separator are hidden on this screen.
        v.findViewById(R.id.txtLearnTrustedDevices).setVisibility(View.GONE);
        v.findViewById(R.id.llLockSeperator).setVisibility(View.INVISIBLE);
        txtManageTrustedDevices = v.findViewById(R.id.txtManageTrustedDevices);
        // This listener is cleared again at once by loadTrustedDevices and restored only after a
        // successful load.
        txtManageTrustedDevices.setOnClickListener(clickListenerManageTrustedDevices);
        pbLoadingTrustedDevices = v.findViewById(R.id.pbLoadingTrustedDevices);
        llTrustedDevices = v.findViewById(R.id.llTrustedDevices);
        llUntrustedDevices = v.findViewById(R.id.llUnTrustedDevices);
        v.findViewById(R.id.rlUnTrustedDevices).setOnClickListener(clickListenerUntrsutedDevices);
        llSecurity = v.findViewById(R.id.llSecurity);
        txtSecurityTitle = v.findViewById(R.id.txtSecurityTitle);
        v.findViewById(R.id.rlSecurity).setOnClickListener(clickListenerSecurity);
        // The security row is made visible only on API 28 or later with the biometrics hardware
        // flag set; otherwise it keeps the visibility the layout gives it.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && Environment.biometricsHardwareFeatureAvailable) {
            txtSecurityTitle.setVisibility(View.VISIBLE);
            llSecurity.setVisibility(View.VISIBLE);
        }
        // Runs last so every view field it uses is already assigned.
        loadTrustedDevices();
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_vivasettings;
    }

    @Override
    protected void onInitializeListeners(Context context) {
        // nothing to do
    }

    @Override
    protected void onSaveState(Bundle state) {
        // nothing to do
    }

    @Override
    protected void onRestoreState(Bundle state) {
        // nothing to do
    }

    @Override
    public void update(Object... args) {
    }

    /**
     * Puts the section into a loading state: spinner on, lock panel and lists hidden, old rows
     * removed, and the manage link greyed out with no ripple or listener so it cannot open with a
     * stale list. If the activity is gone it returns with the spinner still showing.
     */
    private void loadTrustedDevices() {
        pbLoadingTrustedDevices.setVisibility(View.VISIBLE);
        llTrustedDevicesLock.setVisibility(View.GONE);
        ivTrustedLock.setVisibility(View.GONE);
        llTrustedDevices.removeAllViews();
        llTrustedDevices.setVisibility(View.GONE);
        llUntrustedDevices.setVisibility(View.GONE);
        if (getActivity() == null)
            return;
        txtManageTrustedDevices.setTextColor(ContextCompat.getColor(getActivity(), R.color.colortextdisabled));
        txtManageTrustedDevices.setBackground(null);
        txtManageTrustedDevices.setOnClickListener(null);
        // The fetch runs off the main thread; its result is applied in the posted block below.
        new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();
            final DataResult dataResult = dataAccess.getTrustedDevicesNative(true);
            handler.post(() -> {
                // The pending explore request is read and cleared before the outcome is known, so
                // one load consumes it; it opens the manage screen only when this load succeeds.
                boolean openManage = openManageAfterLoad;
                openManageAfterLoad = false;
                pbLoadingTrustedDevices.setVisibility(View.GONE);
                if (dataResult.failed()) {
                    // A trust error shows the locked panel, an API error shows its own message, an
                    // auth error shows nothing here, and any other failure shows a snackbar.
                    if (dataResult.isTrustError()) {
                        showTrustedDevicesLocked();
                    } else if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError());
                    } else if (!dataResult.isAuthError())
                        displayErrorSnackBar(dataResult, -1, null);
                } else if (!dataResult.hasValidData(ArrayList.class))
                    showTrustedDevicesLocked();
                else {
                    // Cached for the manage screen and for the success dialog's check.
                    trustedDevices = (ArrayList<TrustedDevice>) dataResult.getData();
                    showTrustedDevices(trustedDevices);
                    if (openManage)
                        manageTrustedDevicesClick();
                }
            });
        }).start();
    }

    /**
     * Both branches show the lock panel, disable the manage link and hide the scan button; they
     * differ in the description text and in which "or" separator view is hidden, chosen by whether
     * the profile reports one device already trusted.
     */
    private void showTrustedDevicesLocked() {
        if (getActivity() == null)
            return;

        if (vivaProfile.hasOneDeviceTrusted()) {
            llTrustedDevicesLock.setVisibility(View.VISIBLE);
            ivTrustedLock.setVisibility(View.VISIBLE);
            txtManageTrustedDevices.setTextColor(ContextCompat.getColor(getActivity(), R.color.colortextdisabled));
            txtManageTrustedDevices.setBackground(null);
            txtManageTrustedDevices.setOnClickListener(null);
            txtLockDescription.setText(R.string.trusted_servicelocked_enhanced);
            btnScanToTrustDevice.setVisibility(View.GONE);
            v.findViewById(R.id.txtServiceLockedOr).setVisibility(View.GONE);
        } else {
            llTrustedDevicesLock.setVisibility(View.VISIBLE);
            ivTrustedLock.setVisibility(View.VISIBLE);
            txtManageTrustedDevices.setTextColor(ContextCompat.getColor(getActivity(), R.color.colortextdisabled));
            txtManageTrustedDevices.setBackground(null);
            txtManageTrustedDevices.setOnClickListener(null);
            txtLockDescription.setText(R.string.trusted_servicelocked1);
            btnScanToTrustDevice.setVisibility(View.GONE);
            v.findViewById(R.id.clServiceLockedOr).setVisibility(View.GONE);
        }
    }

    /**
     * Enables the manage link, inflates one row per device, then shows the list and the
     * untrusted-devices row.
     */
    private void showTrustedDevices(ArrayList<TrustedDevice> trustedDevices) {
        if (getActivity() == null)
            return;
        // The stored id of this device; any listed device with the same id is marked as the one
        // signed in. The cast requires the preference to hold a Long.
        long signedInID = (long) DataAccess.getInstance().getPreference(PreferencesProvider.PreferenceType.TRUSTEDDEVICEID);
        txtManageTrustedDevices.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorlink));
        txtManageTrustedDevices.setBackgroundResource(R.drawable.ripple_item);
        txtManageTrustedDevices.setOnClickListener(clickListenerManageTrustedDevices);
        View trustedDevice = null;
        for (TrustedDevice device : trustedDevices) {
            // Inflated without a parent and attached by addView below.
            trustedDevice = getLayoutInflater().inflate(R.layout.view_trusted_device, null, false);
            trustedDevice.setTag(device);
            // The listener reads the tag from this inner row, so the tag must be set on it as well
            // as on the row root.
            trustedDevice.findViewById(R.id.rlTrustedDevice).setTag(device);
            trustedDevice.findViewById(R.id.rlTrustedDevice).setOnClickListener(clickListenerTrustedDevice);
            llTrustedDevices.addView(trustedDevice);
            // The flag is set on the list object itself, so it also travels in the list passed to
            // the manage screen; it is never cleared here.
            if (device.getId() == signedInID)
                device.setSignedIn(true);
            // Called after the signed-in flag is set, because loadDevice decides between the
            // signed-in marker and the description from it.
            loadDevice(trustedDevice, device);
        }
        // trustedDevice holds the last inflated row, and the size check also guarantees it is
        // non-null; with three devices only the third row's separator is made invisible.
        if (trustedDevices.size() > 0) {
            llTrustedDevices.setVisibility(View.VISIBLE);
            // the last row needs no separator
            trustedDevice.findViewById(R.id.llSeperator).setVisibility(View.INVISIBLE);
        }
        // Shown even when the list is empty, so the untrusted-devices entry is always reachable
        // after a successful load.
        llUntrustedDevices.setVisibility(View.VISIBLE);
    }

    /**
     * Fills one row: the icon is chosen by device type, with trusted_other for any type not
     * matched, and the signed-in device shows a marker instead of the description line.
     */
    private void loadDevice(View rootView, TrustedDevice trustedDevice) {
        ImageView imgView = rootView.findViewById(R.id.ivTrustedDevice);
        TextView txtDevice = rootView.findViewById(R.id.txtTrustedDevice);
        TextView txtSignedIn = rootView.findViewById(R.id.txtTrustedDeviceSignedIn);
        TextView txtTrustedDeviceDescription = rootView.findViewById(R.id.txtTrustedDeviceDescription);
        View ivSignedIn = rootView.findViewById(R.id.ivSignedIn);
        txtDevice.setText(trustedDevice.getName());
        if (trustedDevice.getType() == TrustedDevice.TYPE.PHONE_ANDROID)
            imgView.setImageResource(R.drawable.trusted_phone_android);
        else if (trustedDevice.getType() == TrustedDevice.TYPE.TABLET_ANDROID)
            imgView.setImageResource(R.drawable.trusted_tablet_android);
        else if (trustedDevice.getType() == TrustedDevice.TYPE.TABLET_APPLE)
            imgView.setImageResource(R.drawable.trusted_tablet_apple);
        else if (trustedDevice.getType() == TrustedDevice.TYPE.PHONE_APPLE) {
            imgView.setImageResource(R.drawable.trusted_phone_apple);
        } else if (trustedDevice.getType() == TrustedDevice.TYPE.DESKTOP) {
            imgView.setImageResource(R.drawable.trusted_desktop);
        } else
            imgView.setImageResource(R.drawable.trusted_other);
        if (trustedDevice.isSignedIn()) {
            ivSignedIn.setVisibility(View.VISIBLE);
            txtSignedIn.setVisibility(View.VISIBLE);
            txtTrustedDeviceDescription.setVisibility(View.GONE);
        } else {
            ivSignedIn.setVisibility(View.GONE);
            txtSignedIn.setVisibility(View.GONE);
            txtTrustedDeviceDescription.setVisibility(View.VISIBLE);
            // A device with location "Home" and time "10:00" shows "Home - 10:00".
            txtTrustedDeviceDescription.setText(trustedDevice.getLocation() + " - " + trustedDevice.getTime());
        }
    }

    /**
     * Refuses rooted devices with a warning dialog, then sends the scanned string with this
     * device's name and type to establishTrustNative. Name and type are read on the main thread
     * before the worker starts because both need the activity.
     */
    private void processQRCode(String qrcodeEncryptedString) {
        if (getActivity() == null)
            return;

        if (IxrerexSDK.isRooted(getActivity())) {
            onPhoneRootedDetected();
            return;
        }

        String deviceName = getDeviceName();
        int deviceType = Environment.getDeviceType(getActivity());
        displayProgress();
        new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();
            // The final argument is true here and false in the one-time-value path of
            // runEstablishTrustNative.
            final DataResult dataResult = dataAccess.establishTrustNative(deviceName, deviceType, qrcodeEncryptedString, true);
            handler.post(() -> {
                hideProgress();
                if (dataResult.failed()) {
                    if (dataResult.failedWithApiError()) {
                        displayApiError(dataResult.getApiError());
                    } else
                        displayErrorSnackBar(dataResult, -1, null);
                } else {
                    // The reload starts before the dialog opens, so the explore action can run
                    // while that load is still in flight.
                    loadTrustedDevices();
                    displayGenericDialog(R.string.trusted_dialog_success, R.string.trusted_dialog_success_description, R.drawable.feedback_icon_success, R.string.trusted_dialog_success_btn_explore, R.string.dialog_btn_close, new ActionBarActivityBase.IGenericDialog() {
                        @Override
                        public DataResult onActionOneAsync() {
                            return new DataResult(DataResult.DATACODE.SUCCESS);
                        }

                        @Override
                        public void onActionOne(DataResult dataResult) {
                            // With no list loaded yet, the request is deferred through
                            // openManageAfterLoad and served when loadTrustedDevices gets a
                            // successful result; otherwise the manage screen opens at once with
                            // the currently cached list.
                            if (trustedDevices == null)
                                openManageAfterLoad = true;
                            else
                                manageTrustedDevicesClick();
                        }

                        @Override
                        public void onActionTwo() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                        ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Untrusted Device Engagement", "Process – Scan QR", "Successful", "Process", "Settings");
                    }
                }
            });
        }).start();
    }

    /**
     * Uses the secure setting "bluetooth_name" as the device name and falls back to Build.DEVICE
     * when the fragment is detached or the lookup throws.
     */
    private String getDeviceName() {
        try {
            if (getActivity() == null)
                return android.os.Build.DEVICE;
            return Settings.Secure.getString(getActivity().getContentResolver(), "bluetooth_name");
        } catch (Exception ex) {
            return android.os.Build.DEVICE;
        }
    }

    /**
     * Opens the failure screen with the connection type under request code 2042, whose result can
     * trigger a retry in onActivityResult.
     */
    private void onDeviceNotTrusted(int typeOfConnection) {
        if (getContext() == null)
            return;
        Intent activityIntent = new Intent(getContext(), ActivitySTCMakeTrustedFail.class);
        activityIntent.putExtra("TYPEOFCONNECTION", typeOfConnection);
        startActivityForResult(activityIntent, 2042);
    }

    /**
     * Reloads the list and opens the success screen; its result code 2043 is left to the base
     * class.
     */
    private void onDeviceTrusted() {
        if (getContext() == null)
            return;
        loadTrustedDevices();
        Intent intent = new Intent(getContext(), ActivitySTCMakeTrustedSuccess.class);
        startActivityForResult(intent, 2043);
    }

    /**
     * Second stage of the make-trusted flow, fed by the one-time value from the native login.
     * Progress is shown again because makeDeviceTrustedClick hid it before calling here.
     */
    private void runEstablishTrustNative(String randomOTP, final int typeOfConnection) {
        if (getActivity() == null)
            return;
        displayMakeDeviceTrustedProgress();
        int deviceType = Environment.getDeviceType(getActivity());
        String deviceName = getDeviceName();
        new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();
            final DataResult dataResult = dataAccess.establishTrustNative(deviceName, deviceType, randomOTP, false);
            handler.post(() -> {
                // A failure or a result without EstablishTrustResult data both lead to the failure
                // screen carrying the connection type.
                if (dataResult.failed() || !dataResult.hasValidData(ParseProvider.EstablishTrustResult.class)) {
                    hideMakeDeviceTrustedProgress();
                    onDeviceNotTrusted(typeOfConnection);
                } else {
                    // On success the progress stays visible until clearCookies reports back, and
                    // only then is the success screen opened.
                    clearCookies((value) -> {
                        hideMakeDeviceTrustedProgress();
                        onDeviceTrusted();
                    });
                }
            });
        }).start();
    }

    /**
     * Clears the button text and listener while the spinner runs, so repeated taps cannot start
     * parallel logins; hideMakeDeviceTrustedProgress restores both.
     */
    private void displayMakeDeviceTrustedProgress() {
        v.findViewById(R.id.pbMakeDeviceTrusted).setVisibility(View.VISIBLE);
        btnMakeDeviceTrusted.setText("");
        btnMakeDeviceTrusted.setOnClickListener(null);
    }

    private void hideMakeDeviceTrustedProgress() {
        v.findViewById(R.id.pbMakeDeviceTrusted).setVisibility(View.GONE);
        btnMakeDeviceTrusted.setText(R.string.trusted_servicelocked_makedevicetrusted);
        btnMakeDeviceTrusted.setOnClickListener(clickListenerMakeDeviceTrusted);
    }

    /**
     * Warning shown instead of any trust attempt on a rooted device: -1 gives no first action, the
     * OK button is the second action, and OK and cancel log the same event.
     */
    private void onPhoneRootedDetected() {
        displayGenericDialog(R.string.trusted_dialog_limitedfeatures, R.string.trusted_dialog_limitedfeatures_description, R.drawable.trusted_warning, -1, R.string.generic_ok, new ActionBarActivityBase.IGenericDialog() {
            @Override
            public DataResult onActionOneAsync() {
                return new DataResult(DataResult.DATACODE.SUCCESS);
            }

            @Override
            public void onActionOne(DataResult dataResult) {

            }

            @Override
            public void onActionTwo() {
                if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                    ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Untrusted Device Engagement", "Navigation – Button Click", "Limited feature access Clicked", "Button_click", "Rooted device popup");
                }
            }

            @Override
            public void onCancel() {
                if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                    ((ActionBarActivityBase) getActivity()).logFirebaseEvent("Untrusted Device Engagement", "Navigation – Button Click", "Limited feature access Clicked", "Button_click", "Rooted device popup");
                }
            }
        });
    }

    /**
     * Opens the scanner under 2022 only with camera permission; otherwise it requests it under
     * 3001 and onRequestPermissionsResult calls back here after a grant.
     */
    private void scanToTrustDeviceClick() {
        if (getContext() == null)
            return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3001);
        } else {
            Intent scanIntent = new Intent(getContext(), ActivityTrustedQRCodeScanner.class);
            startActivityForResult(scanIntent, 2022);
        }
    }

    /**
     * Logs in natively with the profile's stored credentials; trusted equal to 1 means the device
     * is already trusted and goes straight to onDeviceTrusted, otherwise trust is established with
     * the returned one-time value.
     */
    private void makeDeviceTrustedClick() {
        if (getActivity() == null)
            return;

        if (IxrerexSDK.isRooted(getActivity())) {
            onPhoneRootedDetected();
            return;
        }

        displayMakeDeviceTrustedProgress();
        // Credentials are read on the main thread before the worker starts.
        String username = vivaProfile.getUsername();
        String password = vivaProfile.getPassword();
        new Thread(() -> {
            DataAccess dataAccess = DataAccess.getInstance();
            DataResult dataResult = dataAccess.loginNative(username, password);
            handler.post(() -> {
                // Progress is hidden before branching; runEstablishTrustNative shows it again if
                // the flow continues.
                hideMakeDeviceTrustedProgress();
                if (dataResult.failed()) {
                    if (dataResult.failedWithApiError())
                        displayApiError(dataResult.getApiError());
                    else
                        displayErrorDialog(dataResult);
                } else if (!dataResult.hasValidData(ParseProvider.NativeLoginResult.class))
                    displayErrorDialog(R.string.err_generic);
                else {
                    ParseProvider.NativeLoginResult nativeLoginResult = (ParseProvider.NativeLoginResult) dataResult.getData();
                    if (nativeLoginResult.trusted == 1)
                        onDeviceTrusted();
                    else {
                        typeOfConnection = nativeLoginResult.typeOfConnection;
                        runEstablishTrustNative(nativeLoginResult.randomOTP, nativeLoginResult.typeOfConnection);
                    }
                }
            });
        }).start();
    }

    /**
     * Picks the Arabic page when the profile's locale language is "ar" and the English page
     * otherwise.
     */
    private void learnTrustedDevicesClick() {
        if (getActivity() != null) {
            VivaProfile activeprofile = DataAccess.getInstance().getCurrentProfile();
            Intent webintent = new Intent(getActivity().getBaseContext(), ActivitySTCWebView.class);
            if (activeprofile.getLocaleLanguage().equals("ar"))
                webintent.putExtra("urlRequest", "https://selfcare.example/ar/selfcare/about-trusted-devices");
            else
                webintent.putExtra("urlRequest", "https://selfcare.example/en/selfcare/about-trusted-devices");
            webintent.putExtra("title", getResources().getString(R.string.trusted_title));
            startActivityForResult(webintent, 2001);
        }
    }

    /**
     * Reached from the manage link, which is enabled only after a successful load, or from the
     * success dialog, so it passes whatever list is cached at that moment.
     */
    private void manageTrustedDevicesClick() {
        if (getActivity() != null) {
            Intent trustedDevices = new Intent(getActivity(), ActivityTrustedManageDevices.class);
            trustedDevices.putParcelableArrayListExtra("LISTTrustedDevice", this.trustedDevices);
            startActivityForResult(trustedDevices, 2023);
        }
    }

    /**
     * Result 2024 is handled in onActivityResult for refresh or return home.
     */
    private void untrustedDevicesClick() {
        Intent untrustedDevices = new Intent(getContext(), ActivityTrustedUnTrustedActivity.class);
        startActivityForResult(untrustedDevices, 2024);
    }

    /**
     * Passes the tapped device to the detail screen; result 2027 is handled like 2024.
     */
    private void trustedDeviceClick(TrustedDevice trustedDevice) {
        if (getActivity() != null) {
            Intent trustedDeviceManage = new Intent(getActivity(), ActivityTrustedAccountActivity.class);
            trustedDeviceManage.putExtra("TrustedDevice", trustedDevice);
            startActivityForResult(trustedDeviceManage, 2027);
        }
    }

    /**
     * Result 2004 is left to the base class.
     */
    private void allNotificationsClick() {
        if (getActivity() != null) {
            Intent webintent = new Intent(getActivity().getBaseContext(), ActivityNotificationPreferences.class);
            startActivityForResult(webintent, 2004);
        }
    }

    /**
     * Opens the store listing through an ACTION_VIEW intent, without waiting for a result.
     */
    private void rateUsClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.selnenia.vivabahrain&hl=en")));
    }

    /**
     * Result 2014 is left to the base class.
     */
    private void giveFeedbackClick() {
        if (getActivity() != null) {
            Intent webintent = new Intent(getActivity().getBaseContext(), ActivityFeedback.class);
            startActivityForResult(webintent, 2014);
        }
    }

    /**
     * Returns without opening anything when there is no current profile, since the page address
     * comes from the profile.
     */
    private void aboutVivaClick() {
        if (getActivity() != null) {
            Intent webintent = new Intent(getActivity().getBaseContext(), ActivitySTCWebView.class);
            VivaProfile activeprofile = DataAccess.getInstance().getCurrentProfile();
            if (activeprofile == null)
                return;
            webintent.putExtra("urlRequest", activeprofile.getAboutVivaUrl());
            webintent.putExtra("title", getResources().getString(R.string.about_title));
            startActivityForResult(webintent, 2001);
        }
    }

    /**
     * Same pattern as aboutVivaClick, with the terms address and title.
     */
    private void termsConditionsClick() {
        if (getActivity() != null) {
            Intent webintent = new Intent(getActivity().getBaseContext(), ActivitySTCWebView.class);
            VivaProfile activeprofile = DataAccess.getInstance().getCurrentProfile();
            if (activeprofile == null)
                return;
            webintent.putExtra("urlRequest", activeprofile.getTermsAndConditionsUrl());
            webintent.putExtra("title", getResources().getString(R.string.generic_termsofservice));
            startActivityForResult(webintent, 2001);
        }
    }

    /**
     * Same pattern as aboutVivaClick, with the privacy policy address and title.
     */
    private void privacyClick() {
        if (getActivity() != null) {
            Intent webintent = new Intent(getActivity().getBaseContext(), ActivitySTCWebView.class);
            VivaProfile activeprofile = DataAccess.getInstance().getCurrentProfile();
            if (activeprofile == null)
                return;
            webintent.putExtra("urlRequest", activeprofile.getPrivacyPolicyUrl());
            webintent.putExtra("title", getResources().getString(R.string.generic_privacypolicy));
            startActivityForResult(webintent, 2001);
        }
    }

    /**
     * Opens security preferences; the row is visible only when onInitialize shows it, and result
     * 2033 goes to the base class.
     */
    private void securityClick() {
        if (getActivity() != null) {
            Intent webintent = new Intent(getActivity().getBaseContext(), ActivitySTCSecurityPreferences.class);
            startActivityForResult(webintent, 2033);
        }
    }
}
