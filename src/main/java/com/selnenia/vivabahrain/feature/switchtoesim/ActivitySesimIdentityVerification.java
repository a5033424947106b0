/*
 * Explains why identity verification is needed for the document type found by the eligibility
 * check, then leads on to the how-to screen. onCreate requires the "MSISDN" and "ID_TYPE" extras.
 * displayContent then shows the matching document section and builds a help message in which
 * getContentMessage emphasises the document name. The action button forwards both values onward.
 */
package com.selnenia.vivabahrain.feature.switchtoesim;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

public class ActivitySesimIdentityVerification extends ActionBarActivityBase {

    protected String msisdn;
    protected String idType;

    //region LifeCycle

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected boolean onToolbarBackPressed() {
        finish();
        return true;
    }

    /**
     * goBack, back press and the toolbar arrow all just finish, with no result intent.
     */
    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sesim_identity_verification;
    }

    @Override
    protected void onCreate() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.sesim_verification));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }

        changeStatusBarColor(R.color.colorwhite, false);

        loadComponents();

        // Both extras must be present before anything is read; otherwise an error dialog is
        // requested and finish is called directly after it.
        if (null != getIntent() && getIntent().hasExtra("MSISDN")) {
            if (null != getIntent() && getIntent().hasExtra("ID_TYPE")) {
                msisdn = getIntent().getStringExtra("MSISDN");
                idType = getIntent().getStringExtra("ID_TYPE");
                displayContent();
            } else {
                displayErrorDialog(R.string.err_generic);
                finish();
            }
        } else {
            displayErrorDialog(R.string.err_generic);
            finish();
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) { }

    @Override
    protected void onSaveState(Bundle savedInstanceState) { }

    //endregion

    private void loadComponents() {

        findViewById(R.id.btnAct).setOnClickListener(clickListenerAct);
    }

    protected void displayContent() {

        // All three sections are hidden first, so exactly one is visible after the branch below.
        findViewById(R.id.llCprId).setVisibility(View.GONE);
        findViewById(R.id.llPassport).setVisibility(View.GONE);
        findViewById(R.id.llGccId).setVisibility(View.GONE);

        SpannableString message;

        // ID type matching ignores case, and any value other than "bahraini id" or "passport"
        // falls through to the GCC ID section. idType must be non-null here, or equalsIgnoreCase
        // throws.
        if (idType.equalsIgnoreCase("bahraini id")) {
            // The same label string is both inserted into the description format and passed as the
            // text to emphasise, so getContentMessage can find it inside the formatted message.
            message = getContentMessage(String.format(getString(R.string.sesim_verify_why_desc), getString(R.string.sesim_verify_why_desc_cpr)), getString(R.string.sesim_verify_why_desc_cpr));
            findViewById(R.id.llCprId).setVisibility(View.VISIBLE);
        } else if (idType.equalsIgnoreCase("passport")) {
            message = getContentMessage(String.format(getString(R.string.sesim_verify_why_desc), getString(R.string.sesim_verify_why_desc_passport)), getString(R.string.sesim_verify_why_desc_passport));
            findViewById(R.id.llPassport).setVisibility(View.VISIBLE);
        } else {
            message = getContentMessage(String.format(getString(R.string.sesim_verify_why_desc), getString(R.string.sesim_verify_why_desc_gccid)), getString(R.string.sesim_verify_why_desc_gccid));
            findViewById(R.id.llGccId).setVisibility(View.VISIBLE);
        }

        ((TextView)findViewById(R.id.txtHelpfulTipsDetails)).setText(message);
    }

    protected SpannableString getContentMessage(String message, String title) {

        SpannableString spannableString = new SpannableString(message);

        // start is the first occurrence of title, so only that occurrence is styled. Example:
        // message "Why we need your Passport" with title "Passport" gives start 17 and a span from
        // 17 to 25.
        int start = message.indexOf(title);

        try {

            // The StyleSpan carries only the style flags of the loaded typeface, not the font
            // itself; if loading the asset throws, the catch applies plain bold to the same range.
            Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/stcforward_extrabold.ttf");
            spannableString.setSpan(new StyleSpan(typeface.getStyle()), start, start + title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return  spannableString;
    }

    //region Click listeners

    private final OnSingleClickListener clickListenerAct = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            onAct();
        }
    };

    protected void onAct() {

        Intent intent = new Intent(this, ActivitySesimIdentityVerificationHowTo.class);
        intent.putExtra("MSISDN", msisdn);
        intent.putExtra("ID_TYPE", idType);
        // The how-to screen is opened with request code 2206, and msisdn and idType are passed
        // under the same keys this screen read them from.
        startActivityForResult(intent, 2206);
    }

    //endregion

    @Override
    public void displayProgress() { }

    @Override
    public boolean hideProgress() {
        return true;
    }

}
