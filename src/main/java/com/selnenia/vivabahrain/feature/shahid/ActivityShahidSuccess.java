/*
 * Confirmation screen shown after a Shahid activation or upgrade. onCreate fills it from intent
 * extras: ACTION_UPGRADE equal to 1 gives the upgrade message and a Home button. Any other value
 * gives the activation message, a username line and a login button that opens SHAHID_LOGIN_LINK.
 * Toolbar back, system back, goBack and both buttons all end in goBackHomeAndRefresh, which
 * finishes with a result carrying GOBACKHOMEANDREFRESH set to 1.
 */
package com.selnenia.vivabahrain.feature.shahid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.Environment;

import java.util.Objects;

public class ActivityShahidSuccess extends ActionBarActivityBase {
    //region VARIABLES
    private String shahidLoginLink = null;

    private final View.OnClickListener clickListenerLogin = view -> onLoginToShahidClicked();
    private final View.OnClickListener clickListenerHome = view -> onHomeClicked();
    //endregion

    //region OVERRIDE
    @Override
    protected int getContentView() {
        return R.layout.activity_shahid_success;
    }

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.shahid_vip);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // This is null when there is no intent or no such extra. The login button opens whatever
        // value is stored here.
        shahidLoginLink = (getIntent() != null) ? getIntent().getStringExtra("SHAHID_LOGIN_LINK") : null;

        Button btnOk = findViewById(R.id.btnOk);
        TextView txtTitle = findViewById(R.id.txtTitle);

        txtTitle.setText(getString(R.string.shahid_success));
        // A missing ACTION_UPGRADE extra reads as 0, which selects the activation layout.
        if (getIntent() != null && getIntent().getIntExtra("ACTION_UPGRADE", 0) == 1) {
            btnOk.setText(R.string.shahid_home);
            btnOk.setOnClickListener(clickListenerHome);

            String messageDescription = getString(R.string.shahid_upgrade_success_desc);

            // A non-null, non-empty MESSAGE extra replaces the default upgrade description. An
            // empty string keeps the default.
            if (getIntent() != null && getIntent().getStringExtra("MESSAGE") != null && Objects.requireNonNull(getIntent().getStringExtra("MESSAGE")).length() > 0)
                messageDescription = getIntent().getStringExtra("MESSAGE");

            TextView txtDescription = findViewById(R.id.txtDescription);
            txtDescription.setText(messageDescription);
            findViewById(R.id.txtSubDescription).setVisibility(View.GONE);

            // INVISIBLE rather than GONE keeps the username's space in the layout while showing
            // nothing.
            findViewById(R.id.txtUsername).setVisibility(View.INVISIBLE);
        } else {
            btnOk.setText(R.string.shahid_activate_success_login);
            btnOk.setOnClickListener(clickListenerLogin);

            // IS_VOICE_LINE equal to 1 selects the voice description; a missing or other value
            // selects the broadband one.
            String messageDescription = getString((getIntent() != null && getIntent().getIntExtra("IS_VOICE_LINE", 0) == 1) ?
                    R.string.shahid_activate_success_desc_voice : R.string.shahid_activate_success_desc_bb);

            // Same override rule as the upgrade branch: only a non-empty MESSAGE replaces the
            // default text.
            if (getIntent() != null && getIntent().getStringExtra("MESSAGE") != null && Objects.requireNonNull(getIntent().getStringExtra("MESSAGE")).length() > 0)
                messageDescription = getIntent().getStringExtra("MESSAGE");

            // A voice line's username is its number (with the country code); a broadband line's is the e-mail given.
            String username = (getIntent() != null && getIntent().getStringExtra("USERNAME") != null) ? getIntent().getStringExtra("USERNAME") : "N/A";
            // Only voice lines get the country code added to the username shown.
            if (getIntent() != null && getIntent().getIntExtra("IS_VOICE_LINE", 0) == 1)
                username = Environment.addCodeToMsisdn(username);
            // "**" and "##" in the string resource mark the bold part
            String usernameDescription = String.format(getString(R.string.shahid_activate_success_username), username).replace("**", "<b>").replace("##", "</b>");

            TextView txtDescription = findViewById(R.id.txtDescription);
            txtDescription.setText(messageDescription);

            TextView txtUsername = findViewById(R.id.txtUsername);
            // Environment.fromHtml renders the <b> tags produced by the replacements above.
            txtUsername.setText(Environment.fromHtml(usernameDescription));
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected boolean onToolbarBackPressed() {
        goBackHomeAndRefresh();
        return true;
    }

    @Override
    public void goBack() {
        goBackHomeAndRefresh();
    }

    @Override
    public void onBackPressed() {
        goBackHomeAndRefresh();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent intentReturn = new Intent();
        // The flag in the result tells the caller to return home and refresh.
        intentReturn.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intentReturn);
    }
    //endregion

    //region METHOD - LISTENER
    private void onLoginToShahidClicked() {
        // This screen finishes first, and the login link opens 500 ms later through the handler.
        goBackHomeAndRefresh();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openExternal(shahidLoginLink);
            }
        }, 500L);
    }

    private void onHomeClicked() {
        goBackHomeAndRefresh();
    }
    //endregion
}
