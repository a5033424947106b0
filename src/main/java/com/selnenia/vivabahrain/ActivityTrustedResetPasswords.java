/*
 * Lists the phone numbers associated with a trusted device passed in the launching intent under
 * "TrustedDevice", and lets the user start a password reset for one of them. A row's reset control
 * is shown, and a tap on that row is acted on, only when the inherited profile is an admin or the
 * number contains the profile's username, so tapping a row whose control is hidden does nothing. A
 * tap builds an AccountReset and opens the reset screen with request code 2012. When that screen
 * reports success, the locally stored password is updated on a background thread if the reset
 * number matches the current profile's username, and the success screen is opened with the same
 * AccountReset.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.AccountReset;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.TrustedDevice;

import java.util.ArrayList;

public class ActivityTrustedResetPasswords extends ActionBarActivityBase {
    private ListView lstResetPasswords = null;
    /**
     * Set in onCreate from the intent; its associations list backs both the adapter and the click
     * lookup, so a list position means the same number in both.
     */
    private TrustedDevice device = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result of the reset screen started in resetPasswordClick is handled; the
        // success extra must be exactly 1, and a missing extra reads as 0 and is treated as
        // failure.
        if (requestCode == 2012) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    int success = data.getIntExtra("RESETPASSWORDSUCCESS", 0);
                    if (success == 1) {
                        final AccountReset accountReset = data.getParcelableExtra("AccountReset");

                        // need to update the password of the local (current profile) only
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The msisdn here is the one stored in resetPasswordClick after
                                // the code was stripped; compareToIgnoreCase returning 0 means
                                // equal ignoring case, and only then is the stored password
                                // replaced.
                                if (DataAccess.getInstance().getCurrentProfile().getUsername().compareToIgnoreCase(accountReset.getMsisdn()) == 0) {
                                    DataAccess.getInstance().updateProfilePassword(accountReset.getPassword());
                                }
                            }
                        }).start();

                        // transit to success activity
                        Intent activityResetPasswordSuccess = new Intent(getBaseContext(), ActivitySTCResetPasswordSuccess.class);
                        activityResetPasswordSuccess.putExtra("AccountReset", accountReset);
                        startActivityForResult(activityResetPasswordSuccess, 2036);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate() {
        // Without an intent or a TrustedDevice extra the screen finishes at once, before the
        // toolbar or list are set up.
        if (getIntent() != null) {
            device = getIntent().getParcelableExtra("TrustedDevice");
            if (device != null) {
                Toolbar toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                setToolbarTitle(R.string.trusted_resetpasswordtitle);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

                lstResetPasswords = findViewById(R.id.lstResetPasswords);
                lstResetPasswords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the associations list directly, because the adapter
                        // shows that same list in the same order.
                        String msisdn = device.getAssociations().get(position);
                        // Same rule as getView: a non-admin whose username is "33123456" may reset
                        // "97333123456", since contains matches anywhere in the number.
                        if (!vivaProfile.isAdmin() && !msisdn.contains(vivaProfile.getUsername())) {
                            return;
                        }
                        resetPasswordClick(msisdn);
                    }
                });

                showList(device.getAssociations());
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_trusted_resetpasswords;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void showList(ArrayList<String> msisdns) {
        AdapterResetPassword adapter = new AdapterResetPassword(this, msisdns);
        lstResetPasswords.setAdapter(adapter);
    }

    private void resetPasswordClick(String msisdn) {
        // The event records the full number, before the leading code is stripped below.
        logFirebaseEvent("Trusted Device Engagement", "Navigation – Button Click", "Reset Password - " + msisdn + " Clicked", "Button_click", "Reset Password");

        Intent transit = new Intent(this, ActivitySTCResetPassword.class);
        AccountReset accountReset = new AccountReset();
        // Only a leading "973" is dropped, e.g. "97339731234" becomes "39731234".
        accountReset.setMsisdn(Environment.removeCodeFromMsisdn(msisdn));
        accountReset.setType(1);
        accountReset.setForgotPasswordState(false);

        transit.putExtra("AccountReset", accountReset);
        startActivityForResult(transit, 2012);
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
     * Nothing is handed to ArrayAdapter's own storage, so the getItem and getCount overrides
     * reading the held list are what make rows appear.
     */
    private class AdapterResetPassword extends ArrayAdapter<String> {
        private LayoutInflater inflater = null;
        private ArrayList<String> list = null;

        public AdapterResetPassword(Context context,
                                    ArrayList<String> list) {
            super(context, R.layout.view_trusted_msisdnpassword);
            this.list = list;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String msisdn = getItem(position);

            View row = view;
            // Row views are recycled, so both branches below set visibility explicitly; otherwise
            // a reused row could keep GONE from an earlier number.
            if (row == null) {
                row = inflater.inflate(R.layout.view_trusted_msisdnpassword,
                        null);
            }

            TextView txtPhoneNumber = row.findViewById(R.id.txtPhoneNumber);
            txtPhoneNumber.setText(msisdn);

            if (!vivaProfile.isAdmin() && !msisdn.contains(vivaProfile.getUsername())) {
                View txtResetPassword = row.findViewById(R.id.txtResetPassword);
                txtResetPassword.setVisibility(View.GONE);
            } else {
                View txtResetPassword = row.findViewById(R.id.txtResetPassword);
                txtResetPassword.setVisibility(View.VISIBLE);
            }

            return row;
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }
}
