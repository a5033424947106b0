/*
 * Shows who holds admin rights on the account and, for a portal administrator, lets them hand
 * those rights to another line. loadAdminRights fetches the data on a worker thread while skeleton
 * placeholders shimmer, then posts back to the main thread to store it in dataResult and fill the
 * views. Reassigning opens a bottom sheet with the current admin preselected, calls setAdmin off
 * the main thread, and on success reloads everything, while on failure it redraws the stored
 * dataResult. The disclaimer's links open the phone dialer or an email composer.
 */
package com.selnenia.vivabahrain.feature.account.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.StcLine;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.faltenreich.skeletonlayout.SkeletonLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Objects;

public class ActivitySettingsAdminRights extends ActionBarActivityBase {
    // region properties
    private ParseProvider.SettingsAdminRightsResult dataResult = null;
    // endregion

    // region click listener
    private final OnSingleClickListener clickListenerReassign = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // The country code is stripped here so the number matches StcLine.getMsisdnStripped()
            // when the sheet preselects the current admin; this listener is attached only after
            // displayAdminRights, so dataResult is already set.
            showSheetSelectLines(Environment.removeCodeFromMsisdn(dataResult.adminMsisdn), dataResult.lines);
        }
    };
    // endregion

    // region override methods
    @Override
    protected int getContentView() {
        return R.layout.activity_settings_admin_rights;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.color_bg_settings, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityToolbarTitle(getString(R.string.account_settings_admin_rights));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        initialize();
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
        // Finishes the screen, letting any shared-element return transition run first; both back
        // paths route here.
        supportFinishAfterTransition();
    }
    // endregion

    // region initialize
    private void initialize() {
        setTextViewHTML(findViewById(R.id.txtDisclaimer), getString(R.string.account_settings_admin_rights_disclaimer), tag -> {
            // Any link tag containing "email" opens the email composer; every other tag falls
            // through to the dialer.
            if ((tag).contains("email"))
                email();
            else
                call();
        });
        loadAdminRights();
    }
    // endregion

    // region load admin rights
    private void loadAdminRights() {
        // Placeholders go up before the thread starts so the old values are masked during the
        // request.
        displaySkeletons();

        new Thread(() -> {
            DataResult result = DataAccess.getInstance().getSettingsAdminRightsNative(true);
            // Results must be applied on the main looper because the views below are only touched
            // from the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // When an error is reported, dataResult keeps its previous value and nothing is
                // redrawn.
                if (this.checkDataResultError(result, ParseProvider.SettingsAdminRightsResult.class)) return;

                this.dataResult = (ParseProvider.SettingsAdminRightsResult) result.getData();
                displayAdminRights(this.dataResult);
            });
        }).start();
    }

    /**
     * Replaces all four skeletons with real content, then picks the layout from
     * isPortalAdministrator.
     */
    private void displayAdminRights(ParseProvider.SettingsAdminRightsResult result) {
        ((SkeletonLayout) findViewById(R.id.skeletonAccountName)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonAccountUser)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonAdminSince)).showOriginal();
        ((SkeletonLayout) findViewById(R.id.skeletonReassign)).showOriginal();

        ((TextView) findViewById(R.id.txtAccountName)).setText((result.adminNickname == null || result.adminNickname.length() == 0) ? Environment.removeCodeFromMsisdn(result.adminMsisdn) : result.adminNickname);
        ((TextView) findViewById(R.id.txtAccountUser)).setText(String.format(getString(R.string.account_settings_admin_rights_admin), Environment.removeCodeFromMsisdn(result.adminMsisdn)));

        findViewById(R.id.llDisclaimer).setVisibility(View.VISIBLE);

        // Only an administrator gets a working reassign action; otherwise the reassign text is
        // hidden and the non-admin notice is shown instead.
        if (result.isPortalAdministrator) {
            findViewById(R.id.txtAdminSince).setVisibility(View.GONE);
            findViewById(R.id.txtReassign).setOnClickListener(clickListenerReassign);
            findViewById(R.id.viewSpace).setVisibility(View.GONE);
        } else {
            findViewById(R.id.viewNonAdmin).setVisibility(View.VISIBLE);
            findViewById(R.id.txtReassign).setVisibility(View.GONE);
            findViewById(R.id.txtAdminSince).setVisibility(View.GONE);
            findViewById(R.id.viewNonAdmin).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Configures and shows the shimmer on each of the four skeleton sections, so it is called
     * before every load and before a reassign.
     */
    private void displaySkeletons() {
        ((SkeletonLayout) findViewById(R.id.skeletonAccountName)).setShimmerColor(ContextCompat.getColor(this, R.color.colorPrimaryExtraAlpha));
        ((SkeletonLayout) findViewById(R.id.skeletonAccountName)).setMaskColor(ContextCompat.getColor(this, R.color.colorPrimaryAlpha));
        ((SkeletonLayout) findViewById(R.id.skeletonAccountName)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonAccountUser)).setShimmerColor(ContextCompat.getColor(this, R.color.colorPrimaryExtraAlpha));
        ((SkeletonLayout) findViewById(R.id.skeletonAccountUser)).setMaskColor(ContextCompat.getColor(this, R.color.colorPrimaryAlpha));
        ((SkeletonLayout) findViewById(R.id.skeletonAccountUser)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonAdminSince)).setShimmerColor(ContextCompat.getColor(this, R.color.colorPrimaryExtraAlpha));
        ((SkeletonLayout) findViewById(R.id.skeletonAdminSince)).setMaskColor(ContextCompat.getColor(this, R.color.colorPrimaryAlpha));
        ((SkeletonLayout) findViewById(R.id.skeletonAdminSince)).showSkeleton();
        ((SkeletonLayout) findViewById(R.id.skeletonReassign)).setShimmerColor(ContextCompat.getColor(this, R.color.colorPrimaryExtraAlpha));
        ((SkeletonLayout) findViewById(R.id.skeletonReassign)).setMaskColor(ContextCompat.getColor(this, R.color.colorPrimaryAlpha));
        ((SkeletonLayout) findViewById(R.id.skeletonReassign)).showSkeleton();

        // Non-admin and disclaimer blocks are hidden while loading; displayAdminRights decides
        // again which ones appear.
        findViewById(R.id.viewNonAdmin).setVisibility(View.GONE);
        findViewById(R.id.llDisclaimer).setVisibility(View.GONE);
    }
    // endregion

    // region sheet
    private void showSheetSelectLines(String adminMsisdn, ArrayList<StcLine> lines) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.sheet_settings_admin_rights_reassign);
        LinearLayout llLines = dialog.findViewById(R.id.llLines);
        // Clears whatever the sheet layout holds so only the rows added below are listed.
        llLines.removeAllViews();

        ArrayList<View> lineViews = new ArrayList<>();
        // Single-choice behaviour: every row's icon is reset to off, the tapped one is set on, and
        // the tapped line is carried to the confirm button through its tag.
        View.OnClickListener selectLineListener = v -> {
            for (View lineView : lineViews)
                ((ImageView) lineView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            ((ImageView) v.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);

            Objects.requireNonNull(dialog.<View>findViewById(R.id.btnConfirm)).setTag(v.getTag());
        };

        // Each row's llLineInfo holds its StcLine in the tag, which selectLineListener copies to
        // the confirm button.
        for (StcLine line : lines) {
            View lineView = getLayoutInflater().inflate(R.layout.view_settings_admin_rights_line, null);
            Objects.requireNonNull(llLines).addView(lineView);
            lineViews.add(lineView);

            lineView.findViewById(R.id.llLineInfo).setTag(line);
            lineView.findViewById(R.id.llLineInfo).setOnClickListener(selectLineListener);
            ((ImageView) lineView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_off);
            // Preselects the current admin; if no line matches, the confirm tag stays null and
            // confirming does nothing, and if several match, the last one ends up in the tag.
            if (line.getMsisdnStripped().equalsIgnoreCase(adminMsisdn)) {
                ((ImageView) lineView.findViewById(R.id.ivIconLine)).setImageResource(R.drawable.option_on);
                Objects.requireNonNull(dialog.<View>findViewById(R.id.btnConfirm)).setTag(line);
            }
            ((TextView) lineView.findViewById(R.id.txtTitleLine)).setText((line.getNickname() == null || line.getNickname().trim().length() <= 0) ? line.getMsisdnStripped() : line.getNickname() + " - " + line.getMsisdnStripped());
            lineView.findViewById(R.id.txtTitleLine).setTextDirection(Environment.isRTL(this) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }

        // Adds one extra row whose content is invisible, so it takes up space after the last real
        // line without being selectable.
        View lineView = getLayoutInflater().inflate(R.layout.view_settings_admin_rights_line_invisible, null);
        lineView.findViewById(R.id.llLineInfo).setVisibility(View.INVISIBLE);
        llLines.addView(lineView);

        // The reassignment and dismissal run 200 ms after the tap, reading whichever line the
        // confirm tag holds at that moment.
        Objects.requireNonNull(dialog.<View>findViewById(R.id.btnConfirm)).setOnClickListener(view -> handler.postDelayed(() -> {
            reAssign(view.getTag() == null ? null : (StcLine) (view.getTag()));
            dialog.dismiss();
        }, 200));

        BottomSheetBehavior bottomSheetBehavior = dialog.getBehavior();
        // Peek height equal to the screen height makes the sheet open fully expanded rather than
        // half-collapsed.
        bottomSheetBehavior.setPeekHeight(Environment.getScreenSize(this).y);
        dialog.show();
    }
    // endregion

    // region datasets management
    private void reAssign(StcLine selectedLine) {
        // A null line means nothing was selected, so no request is made and the screen is left
        // untouched.
        if (selectedLine == null) return;

        displaySkeletons();

        new Thread(() -> {
            // The stripped number identifies the new admin for the request.
            DataResult result = DataAccess.getInstance().setAdmin(selectedLine.getMsisdnStripped(), true);
            new Handler(Looper.getMainLooper()).post(() -> {
                // On failure the previous data is redrawn to remove the skeletons; on success a
                // full reload fetches the updated admin details.
                if (this.checkDataResultError(result)) {
                    displayAdminRights(this.dataResult);
                    return;
                }

                loadAdminRights();
            });
        }).start();
    }
    // endregion

    // region contact
    private void call() {
        // startActivity can throw when nothing handles the dial intent, so the failure is caught
        // and shown as a snackbar.
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:100"));
            startActivity(callIntent);
        } catch (Exception e) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    private void email() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"customercare@support.example"});

        // Unlike call(), this checks for a handling app before launching instead of catching an
        // exception.
        if (emailIntent.resolveActivity(getPackageManager()) != null)
            startActivity(emailIntent);
        else
            displayErrorSnackBar(R.string.err_featurenotavailable);
    }
    // endregion
}
