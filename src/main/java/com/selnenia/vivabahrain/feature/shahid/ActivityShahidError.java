/*
 * Error screen that shows a title and a message taken from intent extras, with string resources as
 * defaults when either is absent or empty. Back, toolbar back and goBack all finish with an empty
 * result intent, and goBackHomeAndRefresh adds GOBACKHOMEANDREFRESH = 1 to it. Try again just
 * calls finish.
 */
package com.selnenia.vivabahrain.feature.shahid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;

import java.util.Objects;

public class ActivityShahidError extends ActionBarActivityBase {

    @Override
    protected int getContentView() {
        return R.layout.activity_shahid_error;
    }

    private final View.OnClickListener clickListenerTryAgain = view -> onTryAgain();

    @Override
    protected void onCreate() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.shahid_vip);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        String pageTitle;

        // ERROR_TITLE is used only when it is present and non-empty; otherwise the generic error
        // title resource is shown.
        if(getIntent() != null &&
                getIntent().getStringExtra("ERROR_TITLE") != null &&
                Objects.requireNonNull(getIntent().getStringExtra("ERROR_TITLE")).length() > 0)

            pageTitle = getIntent().getStringExtra("ERROR_TITLE");
        else
            pageTitle = getString(R.string.err);

        String errorLabel;

        // ERROR is used only when it is present and non-empty; otherwise the generic error message
        // resource is shown.
        if(getIntent() != null &&
                getIntent().getStringExtra("ERROR") != null &&
                Objects.requireNonNull(getIntent().getStringExtra("ERROR")).length() > 0)

            errorLabel = getIntent().getStringExtra("ERROR");
        else
            errorLabel = getString(R.string.err_generic);

        ((TextView)findViewById(R.id.txtTitle)).setText(pageTitle);
        ((TextView)findViewById(R.id.txtSubTitle)).setText(errorLabel);
        findViewById(R.id.btnTryAgain).setOnClickListener(clickListenerTryAgain);
    }

    @Override
    protected void onRestoreState(Bundle bundle) {}

    @Override
    protected void onSaveState(Bundle bundle) {}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void goBackHomeAndRefresh() {
        Intent iReturn = new Intent();
        // The flag value 1 is what the calling screen reads from the result.
        iReturn.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(iReturn);
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finishWithIntent(new Intent());
        return true;
    }

    @Override
    public void goBack() {
        Intent iReturn = new Intent();
        finishWithIntent(iReturn);
    }

    @Override
    public void onBackPressed() {
        Intent iReturn = new Intent();
        finishWithIntent(iReturn);
    }

    private void onTryAgain() {
        // Calls plain finish instead of finishWithIntent, unlike the back paths above.
        finish();
    }
}
