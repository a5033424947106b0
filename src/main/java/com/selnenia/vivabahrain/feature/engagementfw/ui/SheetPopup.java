/*
 * Shows an engagement popup as an expanded bottom sheet with a title, one subtitle, an optional
 * remote image and zero, one or two action buttons. Tapping an action hides the buttons, shows a
 * progress view, and calls DataAccess.updateAccountSummaryCampaignNative on a new thread, posting
 * the result back to the main thread. processUpdateCampaignResult then reports failures through
 * the parent activity, or opens a native screen, opens a web view or records an analytics event,
 * and shows an optional message. Every result path ends by dismissing the sheet. Construction
 * wires the close icon, and display must then be called to fill and show the sheet.
 */
package com.selnenia.vivabahrain.feature.engagementfw.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.BottomSheetBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.providers.ParseProvider;
import com.selnenia.vivabahrain.feature.engagementfw.model.EngagementPopup;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.imageview.ShapeableImageView;
import com.segment.analytics.Analytics;
import com.squareup.picasso.Picasso;

public class SheetPopup extends BottomSheetBase {
    /**
     * Host activity that result handling uses for error dialogs, native navigation, starting the
     * web view and message dialogs.
     */
    ActionBarActivityBase parentActivity;

    public SheetPopup(ActionBarActivityBase parentActivity) {
        super(parentActivity);
        // The layout must be set before loadComponents and initialize, because their findViewById
        // calls need the inflated views.
        setContentView(R.layout.sheet_efw_popup);
        this.parentActivity = parentActivity;
        loadComponents();
        initialize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadComponents() {
    }

    private void initialize() {
        // The close icon only dismisses; it makes no campaign API call.
        findViewById(R.id.ivClose).setOnClickListener(v -> dismiss());
    }

    /**
     * popup must be non-null, and each click handler captures this same object. The subtitle uses
     * the first subtitle if present, else the second, else the third, whatever its value.
     */
    public void display(EngagementPopup popup) {
        // Title
        ((TextView) findViewById(R.id.txtText2)).setText(popup.getTitle());

        // Sub title
        if (popup.hasFirstSubTitle()) {
            ((TextView) findViewById(R.id.txtText3)).setText(popup.getFirstSubTitle());
        } else if (popup.hasSecondSubTitle()) {
            ((TextView) findViewById(R.id.txtText3)).setText(popup.getSecondSubTitle());
        } else {
            ((TextView) findViewById(R.id.txtText3)).setText(popup.getThirdSubTitle());
        }

        // Image
        ShapeableImageView ivImage = findViewById(R.id.ivImage);
        // Clearing first means a reused sheet never keeps a previous popup's image while the new
        // one loads or when none is given.
        ivImage.setImageBitmap(null);
        // A null or empty image URL leaves the image view blank.
        if (popup.getImage() != null && !popup.getImage().isEmpty()) {
            Picasso.get().load(popup.getImage()).into(ivImage);
        }

        // Buttons
        if (popup.getSecondActionTitle() != null && !popup.getSecondActionTitle().trim().isEmpty()) {
            // The second button gets the hollow pink style and triggers the second action
            Button btn = findViewById(R.id.btn2);
            btn.setBackgroundResource(R.drawable.rippleeffectbuttonhollowpink);
            btn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorpink));

            ((Button) findViewById(R.id.btn1)).setText(popup.getFirstActionTitle());
            ((Button) findViewById(R.id.btn2)).setText(popup.getSecondActionTitle());

            // In the two-button case, btn1 runs the first action and btn2 runs the second.
            findViewById(R.id.btn1).setOnClickListener(v -> buttonOneClick(popup));
            findViewById(R.id.btn2).setOnClickListener(v -> buttonTwoClick(popup));
        } else if (popup.getFirstActionTitle() != null && !popup.getFirstActionTitle().trim().isEmpty()) {
            // Display first action button only
            ((Button) findViewById(R.id.btn2)).setText(popup.getFirstActionTitle());

            findViewById(R.id.btn1).setVisibility(View.GONE);

            Button btn = findViewById(R.id.btn2);
            btn.setBackgroundResource(R.drawable.rippleeffectbutton);
            btn.setTextColor(ContextCompat.getColor(getContext(), R.color.colorwhite));

            btn.setOnClickListener(v -> buttonOneClick(popup));
        } else {
            // With no action titles, both buttons are hidden and the close icon is the only way
            // out.
            findViewById(R.id.btn1).setVisibility(View.GONE);
            findViewById(R.id.btn2).setVisibility(View.GONE);
        }

        // Show popup
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        // The behavior is set to expanded before show, so the sheet opens fully expanded rather
        // than peeking.
        show();
    }

    /**
     * Handles a click on the second action button: get the second action and call the API
     *
     * @param popup Popup object
     */
    private void buttonTwoClick(EngagementPopup popup) {
        String app = popup.getSecondActionAppUrl();
        String part = popup.getSecondActionPartCode();
        // The request is "cancel" only when both the app URL and the part code are null or empty;
        // e.g. app null and part "X" gives "activate2".
        String action = (app == null || app.isEmpty()) && (part == null || part.isEmpty()) ? "cancel" : "activate2";

        // Call the API
        final String type = action;
        final String id = popup.getElementId();
        // The screen value is sent as the campaign id, and the element id identifies the popup
        // element.
        final String campId = popup.getScreen();
        final DataAccess dataAccess = DataAccess.getInstance();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // Display loader and hide the buttons while the request is pending
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        // INVISIBLE buttons take no clicks, so no second request can start while one is pending;
        // they are never restored, because every result path dismisses the sheet.
        findViewById(R.id.llButtons).setVisibility(View.INVISIBLE);

        // Call in background thread and handle result in main thread
        Thread backgroundThread = new Thread(() -> {
            // The blocking call runs off the main thread, and the result is posted to the main
            // looper because views and dialogs must be touched there.
            final DataResult result = dataAccess.updateAccountSummaryCampaignNative(campId, type, id, true);
            mainHandler.post(() -> processUpdateCampaignResult(result));
        });
        backgroundThread.start();
    }

    /**
     * Handles a click on the first action button: get the first action and call the API
     *
     * @param popup Popup object
     */
    private void buttonOneClick(EngagementPopup popup) {
        String app = popup.getFirstActionAppUrl();
        String part = popup.getFirstActionPartCode();
        // Uses the same rule as buttonTwoClick but sends "activate"; e.g. app URL set and part
        // code empty gives "activate".
        String action = (app == null || app.isEmpty()) && (part == null || part.isEmpty()) ? "cancel" : "activate";

        // Call the API
        final String type = action;
        final String id = popup.getElementId();
        final String campId = popup.getScreen();
        final DataAccess dataAccess = DataAccess.getInstance();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // Display loader
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.llButtons).setVisibility(View.INVISIBLE);

        // Call in background thread and handle result in main thread
        Thread backgroundThread = new Thread(() -> {
            final DataResult result = dataAccess.updateAccountSummaryCampaignNative(campId, type, id, true);
            mainHandler.post(() -> processUpdateCampaignResult(result));
        });
        backgroundThread.start();
    }

    /**
     * Process the result of the API call to update the campaign
     *
     * @param result Result of the API call
     */
    private void processUpdateCampaignResult(DataResult result) {
        // Check if the request failed
        if (result.failed()) {
            // An API error carries an APIError as its data, so that is cast and shown; any other
            // failure shows a dialog built from the whole result.
            if (result.failedWithApiError()) {
                this.parentActivity.displayApiError((ParseProvider.APIError) result.getData());
            } else {
                this.parentActivity.displayErrorDialog(result);
            }

            // Close the sheet
            dismiss();
            return;
        }

        // Check that the data object is valid
        if (!result.hasValidData(ParseProvider.AccountSummaryCampaignUpdateResult.class)) {
            // Data of the wrong type or missing data is treated as a generic error, so the cast
            // below only runs on a valid result.
            this.parentActivity.displayErrorDialog(R.string.err_generic);

            // Close the sheet
            dismiss();
            return;
        }

        // Get server response
        ParseProvider.AccountSummaryCampaignUpdateResult apiResult = (ParseProvider.AccountSummaryCampaignUpdateResult) result.getData();

        // Handle response
        if (apiResult.type != null) {
            // Type matching ignores case, and native and url need a non-blank url, otherwise the
            // chain falls through to the analytics check.
            if (apiResult.type.equalsIgnoreCase("native") && apiResult.url != null && !apiResult.url.trim().isEmpty()) {
                // Open a native screen
                this.parentActivity.openNativeScreen(apiResult.url, null);
            } else if (apiResult.type.equalsIgnoreCase("url") && apiResult.url != null && !apiResult.url.trim().isEmpty()) {
                // Open WebView
                Intent intent = new Intent(parentActivity, ActivitySTCWebView.class);
                intent.putExtra("url", apiResult.url);
                intent.putExtra("title", "");
                // The web view result comes back to parentActivity under request code 2001, since
                // the sheet is dismissed right after.
                parentActivity.startActivityForResult(intent, 2001);
            } else if (!apiResult.type.equalsIgnoreCase("cancel") && apiResult.analytics && getContext() != null) {
                // The event is tracked only for types other than cancel, and only when the server
                // sets the analytics flag; native and url responses with a URL never reach this
                // branch.
                Analytics.with(getContext()).track("AddOn Request Pop-Up Acknowledged");
            }
        }

        // Display a message
        if (apiResult.message != null && !apiResult.message.isEmpty()) {
            // The message is shown for any type, including cancel, after any navigation has
            // started, and the sheet is then dismissed whether or not a message was shown.
            this.parentActivity.displaySTCDialog(apiResult.title, apiResult.message, R.string.generic_ok);
        }

        // Close the sheet
        dismiss();
    }
}
