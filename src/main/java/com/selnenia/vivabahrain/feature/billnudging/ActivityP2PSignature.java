/*
 * Runs the last step of switching a line to the selected plan: it collects a drawn signature and a
 * mandatory email, shows the billing address from the intent, and submits the migration. onCreate
 * reads the extras, then calls loadComponents and initialize in that order, because initialize
 * uses the views that loadComponents binds. onContinueClicked validates the input. migratePlan
 * then calls DataAccess on a background thread and opens ActivityP2PSuccess or
 * ActivityP2PSwitchFailed depending on the result. The address fields are shared state: the edit
 * bottom sheet overwrites them, and migratePlan sends whatever values they hold at submit time.
 */
package com.selnenia.vivabahrain.feature.billnudging;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.billnudging.element.BottomSheetP2PBillingAddress;
import com.selnenia.vivabahrain.feature.billnudging.model.NudgePlan;
import com.selnenia.vivabahrain.lib.EditTextControl;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.segment.analytics.Analytics;

import java.util.Date;

public class ActivityP2PSignature extends ActionBarActivityBase {

    private SignaturePad signaturePad;
    private View txtSignatureError;
    private Button btnClear;
    private Button btnCta;

    private EditTextControl edcEmail;

    /**
     * The plan, line and offer text come from the intent once in onCreate and are then only read,
     * by migratePlan and showSuccess.
     */
    private NudgePlan selectedPlan;
    private String offerText;
    private String lineNumber;

    private String house;
    private String floor;
    private String road;
    private String block;
    private String city;
    private String directions;
    /**
     * cityTag is the city value migratePlan sends, while city is the one getAddressDetails
     * displays. Both start from the CITY extra, and the edit sheet can set them to different
     * values.
     */
    private String cityTag;

    private final OnSingleClickListener clickListenerEditAddress = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            onEditAddress();
        }
    };

    /**
     * Keeps the helper views in step with the pad's content: onSigned undoes the error look that
     * onContinueClicked sets on an empty pad, and onClear hides the clear button again.
     */
    private final SignaturePad.OnSignedListener signedListener = new SignaturePad.OnSignedListener() {
        @Override
        public void onStartSigning() {
        }

        @Override
        public void onSigned() {
            btnClear.setVisibility(View.VISIBLE);
            txtSignatureError.setVisibility(View.INVISIBLE);
            signaturePad.setBackgroundResource(R.drawable.shape_bn_p2p_signature_bg);
        }

        @Override
        public void onClear() {
            btnClear.setVisibility(View.GONE);
        }
    };

    private final View.OnClickListener clickListenerCta = view -> onContinueClicked();

    @Override
    protected void onCreate() {
        changeStatusBarColor(R.color.colorwhite, false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.generic_empty), true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        // Only LINE_NUMBER and NudgePlan are required here. The address, offer text and email
        // extras may be absent and then stay null. Without the two required extras, the error
        // dialog's action finishes the activity and no views are wired.
        if (getIntent() != null && getIntent().hasExtra("LINE_NUMBER") && getIntent().hasExtra("NudgePlan")) {
            house = getIntent().getStringExtra("HOUSE");
            floor = getIntent().getStringExtra("FLOOR");
            road = getIntent().getStringExtra("ROAD");
            block = getIntent().getStringExtra("BLOCK");
            // Both fields start from the same extra, so a city that is never edited is both
            // displayed and sent unchanged.
            cityTag = city = getIntent().getStringExtra("CITY");
            directions = getIntent().getStringExtra("DIRECTIONS");
            lineNumber = getIntent().getStringExtra("LINE_NUMBER");
            offerText = getIntent().getStringExtra("OFFER_TEXT");
            selectedPlan = getIntent().getParcelableExtra("NudgePlan");

            loadComponents();
            initialize();
        } else {
            displayErrorDialog(R.string.ekyc2_err_nonrecoverable, this::finish);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_bn_p2p_signature;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // requestCode is not checked, so a result carrying EXIT=1 from either the success screen
        // (2201) or the failure screen (2202) also ends this activity and passes the same data up.
        // Any other result goes to the base handler.
        if (data != null && data.getIntExtra("EXIT", 0) == 1) {
            finishWithIntent(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean hideProgress() {
        // The modal spinner and its container are toggled together, here and in displayProgress,
        // so the overlay never shows only half-way.
        findViewById(R.id.pbLoadingModal).setVisibility(View.GONE);
        findViewById(R.id.clProgress).setVisibility(View.GONE);
        return true;
    }

    @Override
    public void displayProgress() {
        findViewById(R.id.pbLoadingModal).setVisibility(View.VISIBLE);
        findViewById(R.id.clProgress).setVisibility(View.VISIBLE);
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    protected void onRestoreState(final Bundle saved) {
    }

    @Override
    protected void onSaveState(final Bundle save) {
    }

    /**
     * date arrives already formatted by Environment.getDate in migratePlan. The plan object is
     * passed whole, along with its title as a separate extra.
     */
    protected void showSuccess(final String date) {
        Analytics.with(this).track("Pre2Post - Success");
        DataAccess.getInstance().writeTrace("Pre2Post - Success");
        final Intent intent = new Intent(this, ActivityP2PSuccess.class);

        intent.putExtra("OFFER_TEXT", offerText);
        intent.putExtra("DATE", date);
        intent.putExtra("PLAN_TITLE", selectedPlan.getPlanTitle());
        intent.putExtra("NudgePlan", selectedPlan);
        startActivityForResult(intent, 2201);
    }

    protected void showError() {
        startActivityForResult(new Intent(this, ActivityP2PSwitchFailed.class), 2202);
    }

    private void loadComponents() {
        btnCta = findViewById(R.id.btn1);
        signaturePad = findViewById(R.id.padSignature);
        btnClear = findViewById(R.id.btnClear);
        // Both start hidden: the clear button appears only after the pad reports onSigned, and the
        // error line only after a failed continue. INVISIBLE keeps the error line's space in the
        // layout.
        btnClear.setVisibility(View.GONE);
        txtSignatureError = findViewById(R.id.txtSignatureError);
        txtSignatureError.setVisibility(View.INVISIBLE);
        View view = findViewById(R.id.viewEmail);
        edcEmail = new EditTextControl(view);
    }

    private void initialize() {
        signaturePad.setOnSignedListener(signedListener);
        btnClear.setOnClickListener(v -> signaturePad.clear());

        btnCta.setOnClickListener(clickListenerCta);

        final SpannableString content = new SpannableString(getString(R.string.bn_p2p_email_address_hint));
        // Finds where the required-marker text starts inside the full hint, so the span colours
        // that marker pink and leaves the rest of the hint in the default colour.
        final int start = content.toString().indexOf(getString(R.string.bn_p2p_email_address_hint_required));

        content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorpink)), start,
                getString(R.string.bn_p2p_email_address_hint).length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        edcEmail.setHint(content);
        edcEmail.setIcon(R.drawable.ic_ekyc2_email, R.drawable.ic_ekyc2_email_focused, R.drawable.ic_ekyc2_email_error);
        edcEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edcEmail.setFormatCheck(EditTextControl.FormatCheck.EMAIL);
        edcEmail.setMandatory(true);
        // Prefills the email from the EMAIL extra when there is one. The field is still checked as
        // a mandatory, email-formatted value on continue.
        final String email = getIntent().getStringExtra("EMAIL");
        edcEmail.setValue(email);

        findViewById(R.id.txtEdit).setOnClickListener(clickListenerEditAddress);

        // Whether the address line shows depends on house alone. onEditAddress makes it visible
        // again after an edit.
        if (house != null) {
            ((TextView) findViewById(R.id.txtAddress)).setText(getAddressDetails(house, floor, road, block, city));
        } else {
            ((TextView) findViewById(R.id.txtAddress)).setVisibility(View.INVISIBLE);
        }
    }

    private void migratePlan() {
        // The spinner is shown before the thread starts and hidden on the main thread once the
        // result is back, so it covers the whole network call.
        displayProgress();

        new Thread(() -> {
            // The call blocks, which is why it runs off the main thread. It sends the current
            // email text, the address fields as they stand (cityTag rather than city) and the
            // pad's bitmap.
            final DataResult result = DataAccess.getInstance().migratePlanNative(lineNumber,
                    selectedPlan.getPlanPartCode(), selectedPlan.getContractPartCode(), edcEmail.getValue(),
                    cityTag, floor, block, road, house,
                    signaturePad.getSignatureBitmap(), true);

            // The result is posted back to the main looper because hiding progress and starting
            // the next activity touch the UI.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                hideProgress();
                // A failed result is tracked and traced as a failure before the failure screen
                // opens. A success is tracked inside showSuccess.
                if (result.failed()) {
                    Analytics.with(this).track("Pre2Post - Failure");
                    DataAccess.getInstance().writeTrace("Pre2Post - Failure");
                    showError();
                } else {
                    showSuccess(Environment.getDate(new Date()));
                }
            });
        }).start();
    }

    /**
     * Parts go in the order floor, house, block, road, city, which differs from the parameter
     * order. Null or empty parts are skipped. For example, floor "2", house "", block "5", road
     * null and city "C" give the floor text, then ", " and the block text, then ", C". If every
     * part is empty, the result is "".
     */
    private String getAddressDetails(final String house, final String floor, final String road, final String block, final String city) {
        final StringBuilder details = new StringBuilder();

        if (floor != null && floor.length() > 0) {
            details.append(String.format(getString(R.string.bn_p2p_address_floor), floor));
        }
        if (house != null && house.length() > 0) {
            // A ", " separator is added only when something is already in the builder, so there is
            // never a leading comma.
            details.append(details.length() > 0 ? ", " + String.format(getString(R.string.bn_p2p_address_house), house) :
                    String.format(getString(R.string.bn_p2p_address_house), house));
        }

        if (block != null && block.length() > 0) {
            details.append(details.length() > 0 ? ", " + String.format(getString(R.string.bn_p2p_address_block), block) :
                    String.format(getString(R.string.bn_p2p_address_block), block));
        }

        if (road != null && road.length() > 0) {
            details.append(details.length() > 0 ? ", " + String.format(getString(R.string.bn_p2p_address_road), road) :
                    String.format(getString(R.string.bn_p2p_address_road), road));
        }

        if (city != null && city.length() > 0) {
            details.append(details.length() > 0 ? ", " + city : city);
        }

        return details.toString();
    }

    /**
     * Both checks always run, with no early return, so an empty signature and a bad email are
     * flagged together on one tap. migratePlan runs only when neither set error.
     */
    private void onContinueClicked() {
        int error = 0;

        if (signaturePad.isEmpty()) {
            signaturePad.setBackgroundResource(R.drawable.shape_bn_p2p_signature_error_bg);
            txtSignatureError.setVisibility(View.VISIBLE);
            error = 1;
        }

        // checkForError returns non-zero when the field fails its mandatory or email-format check.
        // The control shows its own error state.
        if (edcEmail.checkForError() != 0) {
            error = 1;
        }

        if (error == 0) {
            migratePlan();
        }
    }

    private void onEditAddress() {
        final BottomSheetP2PBillingAddress bottomSheet = new BottomSheetP2PBillingAddress(this);
        // The sheet gets the current values, including directions, which are never shown or sent
        // here. Its callback replaces all seven fields at once, so the next migratePlan uses the
        // edited address.
        bottomSheet.display(house, floor, road, block, city, cityTag, directions,
                (h, f, r, b, cname, ctag, newDirections) -> {
                    house = h;
                    floor = f;
                    road = r;
                    block = b;
                    city = cname;
                    cityTag = ctag;
                    directions = newDirections;

                    // The line may have been hidden by initialize when the intent had no house, so
                    // it is shown again before the new text is set.
                    findViewById(R.id.txtAddress).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.txtAddress)).setText(getAddressDetails(house, floor, road, block, city));
                });
    }
}
