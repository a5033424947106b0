/*
 * Shows sign-in activity from untrusted devices, taken either from the launching intent's
 * "LISTUnTrustedDeviceActivity" extra or, when that is absent, fetched from DataAccess on a
 * background thread. The fetched result is posted back through the inherited handler, where a
 * trust error closes the screen with a REFRESH flag, an API error or other failure is shown, and
 * success reveals the device panel, warning text and reset button before filling the list. The
 * reset button opens the forgot-password screen for the current profile's username. Rows in the
 * list are display-only.
 */
package com.selnenia.vivabahrain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.UnTrustedDeviceActivity;
import com.selnenia.vivabahrain.data.VivaProfile;

import java.util.ArrayList;

public class ActivityTrustedUnTrustedActivity extends ActionBarActivityBase {

    private View rlUntrustedDevices = null;
    private View txtSuspiscion = null;
    private View ivFilter = null;
    private Button btnResetPassword = null;

    private ListView lstActivity = null;

    /**
     * Holds whichever list is on screen, from the intent or from the fetch.
     */
    private ArrayList<UnTrustedDeviceActivity> untrustedActivites = null;

    /**
     * Any exception thrown while logging is swallowed, so the reset screen still opens.
     */
    private View.OnClickListener clickListenerResetPassword = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Reset password - " + vivaProfile.getUsername() + " Clicked", "Button_click", "Untrusted devices activity");
            } catch (Exception ex) {

            }

            resetPasswordClick();
        }
    };

    private View.OnClickListener clickListenerFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            filterClick();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.trusted_untrusteddevicesactivity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        rlUntrustedDevices = findViewById(R.id.rlUnTrustedDevices);
        txtSuspiscion = findViewById(R.id.txtSuspiscion);
        lstActivity = findViewById(R.id.lstActivity);
        ivFilter = findViewById(R.id.ivfilter);
        ivFilter.setOnClickListener(clickListenerFilter);
        btnResetPassword = findViewById(R.id.btnResetPassword);
        btnResetPassword.setOnClickListener(clickListenerResetPassword);

        if (getIntent() != null) {
            // Returns null when the extra is missing, which sends the screen down the fetch path
            // instead.
            untrustedActivites = getIntent().getParcelableArrayListExtra("LISTUnTrustedDeviceActivity");
            if (untrustedActivites == null) {
                loadUnTrustedDevicesActivity();
            } else {
                showUntrustedActivities(untrustedActivites);
            }
        } else {
            loadUnTrustedDevicesActivity();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_trusted_alluntrustedactivity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void loadUnTrustedDevicesActivity() {

        // The panel, warning and button stay hidden during loading and on every failure path; they
        // are made visible only after a successful fetch.
        rlUntrustedDevices.setVisibility(View.GONE);
        txtSuspiscion.setVisibility(View.GONE);
        btnResetPassword.setVisibility(View.GONE);

        displayProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This call runs on the worker thread; all view changes below happen inside the
                // posted runnable.
                final DataResult dataResult = DataAccess.getInstance().getUnTrustedActivityNative(true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        if (dataResult.failed()) {
                            // A trust error ends this screen, returning an intent with REFRESH set
                            // to 1 to the caller.
                            if (dataResult.isTrustError()) {
                                Intent toFinish = new Intent();
                                toFinish.putExtra("REFRESH", 1);
                                finishWithIntent(toFinish);
                            } else if (dataResult.failedWithApiError()) {
                                displayApiError(dataResult.getApiError());
                            } else {
                                // Auth errors get no snackbar here; every other non-API failure
                                // does.
                                if (!dataResult.isAuthError()) {
                                    displayErrorSnackBar(dataResult, -1, null);
                                }
                            }
                        } else {
                            // Success requires the data to be an ArrayList; anything else falls
                            // through to the generic error, and the cast below is unchecked, so
                            // the element type is not verified.
                            if (dataResult.hasValidData(ArrayList.class)) {
                                // get the response and show it
                                rlUntrustedDevices.setVisibility(View.VISIBLE);
                                txtSuspiscion.setVisibility(View.VISIBLE);
                                btnResetPassword.setVisibility(View.VISIBLE);

                                untrustedActivites = (ArrayList<UnTrustedDeviceActivity>) dataResult.getData();
                                showUntrustedActivities(untrustedActivites);
                            } else {
                                // assume unknown error
                                displayErrorSnackBar(R.string.err_generic);
                            }
                        }
                    }
                });
            }
        }).start();

    }

    private void showUntrustedActivities(ArrayList<UnTrustedDeviceActivity> activities) {
        AdapterUnTrustedDevicesActivity adapter = new AdapterUnTrustedDevicesActivity(this, activities);
        lstActivity.setAdapter(adapter);
    }

    /**
     * The profile is read fresh from DataAccess; this local shadows the inherited vivaProfile
     * field.
     */
    private void resetPasswordClick() {
        VivaProfile vivaProfile = DataAccess.getInstance().getCurrentProfile();

        Intent intent = new Intent(this, ActivityForgotPassword.class);
        intent.putExtra("msisdn", vivaProfile.getUsername());
        startActivityForResult(intent, 2012);

    }

    private void filterClick() {

    }

    @Override
    public void goBack() {
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    /**
     * Keeps the original list plus a working copy, listToShow; getItem and getCount read only the
     * copy, so whatever filter leaves there is what is drawn. ArrayList.clone is shallow, so both
     * lists share the same item objects.
     */
    private class AdapterUnTrustedDevicesActivity extends ArrayAdapter<UnTrustedDeviceActivity> {
        private LayoutInflater inflater = null;
        private ArrayList<UnTrustedDeviceActivity> list = null;
        private ArrayList<UnTrustedDeviceActivity> listToShow = null;

        public AdapterUnTrustedDevicesActivity(Context context,
                                               ArrayList<UnTrustedDeviceActivity> list) {
            super(context, R.layout.view_trusted_untrustedactivity);
            this.list = list;
            this.listToShow = (ArrayList<UnTrustedDeviceActivity>) list.clone();
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Every row reports itself disabled, so rows cannot be clicked or selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            UnTrustedDeviceActivity untrustedActivity = getItem(position);

            View row = view;
            // Reuses a recycled row when given one; each field below is set on every call, so no
            // stale data carries over.
            if (row == null) {
                row = inflater.inflate(R.layout.view_trusted_untrustedactivity,
                        null);
            }

            TextView txtDeviceActivity = row.findViewById(R.id.txtUnTrustedDeviceActivity);
            TextView txtDate = row.findViewById(R.id.txtUnTrustedDeviceDate);
            TextView txtPlace = row.findViewById(R.id.txtUnTrustedDevicePlace);
            TextView txtSignedIn = row.findViewById(R.id.txtUnTrustedDeviceSignedIn);
            TextView txtNumber = row.findViewById(R.id.txtUnTrustedDeviceNumber);

            txtDeviceActivity.setText(untrustedActivity.getOperation());
            txtDate.setText(untrustedActivity.getTimestamp());
            txtPlace.setText(untrustedActivity.getLocation());
            txtSignedIn.setText(untrustedActivity.getDeviceName());
            // Only a leading "973" is removed from the number.
            txtNumber.setText(Environment.removeCodeFromMsisdn(untrustedActivity.getMsisdn()));

            ImageView ivType = row.findViewById(R.id.ivType);
            // Each known type gets its own icon; any other value, including null, falls through to
            // the generic icon.
            if (untrustedActivity.getType() == UnTrustedDeviceActivity.TYPE.PHONE_ANDROID) {
                ivType.setImageResource(R.drawable.trusted_phone_android);
            } else if (untrustedActivity.getType() == UnTrustedDeviceActivity.TYPE.TABLET_ANDROID) {
                ivType.setImageResource(R.drawable.trusted_tablet_android);
            } else if (untrustedActivity.getType() == UnTrustedDeviceActivity.TYPE.TABLET_APPLE) {
                ivType.setImageResource(R.drawable.trusted_tablet_apple);
            } else if (untrustedActivity.getType() == UnTrustedDeviceActivity.TYPE.PHONE_APPLE) {
                ivType.setImageResource(R.drawable.trusted_phone_apple);
            } else if (untrustedActivity.getType() == UnTrustedDeviceActivity.TYPE.DESKTOP) {
                ivType.setImageResource(R.drawable.trusted_desktop);
            } else {
                ivType.setImageResource(R.drawable.trusted_other);
            }

            return row;
        }

        @Override
        public UnTrustedDeviceActivity getItem(int position) {
            return listToShow.get(position);
        }

        @Override
        public int getCount() {
            return listToShow.size();
        }

        /**
         * Keeps items whose device name starts with the query, ignoring case; for example "pix"
         * keeps "Pixel 7" but not "My Pixel". A null or empty query restores a fresh full copy,
         * and notifyDataSetChanged makes the list redraw from listToShow.
         */
        private void filter(String query) {
            // Only the working copy is cleared; the original list is left intact so later queries
            // can start from the full set.
            listToShow.clear();
            if (query != null && query.length() > 0) {
                for (UnTrustedDeviceActivity untrusted : list) {
                    if (untrusted.getDeviceName().toLowerCase().startsWith(query.toLowerCase())) {
                        listToShow.add(untrusted);
                    }
                }
            } else {
                listToShow = (ArrayList) list.clone();
            }
            notifyDataSetChanged();
        }
    }
}
