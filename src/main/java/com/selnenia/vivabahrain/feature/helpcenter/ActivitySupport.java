/*
 * Shows the help center support screen. It takes WhatsApp, call and sales numbers plus FAQ and
 * guide lists from the launching intent, wires the WhatsApp, call and live chat rows to those
 * values, and feeds FAQs followed by guides into the search inherited from ActivitySearchBase.
 * When that base shows or hides search results, the two hooks here hide or restore the support
 * sections and swap the toolbar title. The numbers and lists are also written to and read back
 * from the saved-state bundle under the same keys the intent uses.
 */
package com.selnenia.vivabahrain.feature.helpcenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.feature.helpcenter.base.ActivitySearchBase;
import com.selnenia.vivabahrain.feature.helpcenter.model.Artifact;
import com.selnenia.vivabahrain.feature.helpcenter.model.Faq;
import com.selnenia.vivabahrain.feature.helpcenter.model.Guide;

import java.util.ArrayList;

public class ActivitySupport extends ActivitySearchBase {

    //region Private Variables
    private String whatsappSupportNumber;
    private String salesTeamNumber;
    private String whatsappSalesNumber;
    private String callusNumber;
    private ArrayList<Faq> faqs;
    private ArrayList<Guide> guides;

    /**
     * Listeners are built once as fields and bound to the rows in initialize(); each one forwards
     * to its matching private handler.
     */
    private final View.OnClickListener clickListenerLiveChat = ((View v) -> onLiveChatClick());
    private final View.OnClickListener clickListenerWhatsapp = ((View v) -> onWhatsappClick());
    private final View.OnClickListener clickListenerCallUs = ((View v) -> onCallUsClick());
    /**
     * Holds FAQs followed by guides. It is built in onCreate, handed to setupSearch, and returned
     * to the base class through getAllArtifacts.
     */
    private ArrayList<Artifact> fullArtifacts;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        // All six extras must be present or the screen closes at once. The return keeps the rest
        // of setup from running on a finishing activity.
        if (getIntent() == null
                || !getIntent().hasExtra("WHATSAPP_SUPPORT_NUMBER")
                || !getIntent().hasExtra("SALESTEAM_NUMBER")
                || !getIntent().hasExtra("WHATSAPP_SALES_NUMBER")
                || !getIntent().hasExtra("CALLUS_NUMBER")
                || !getIntent().hasExtra("GUIDES")
                || !getIntent().hasExtra("FAQS")) {
            finish();
            return;
        }

        whatsappSupportNumber = getIntent().getStringExtra("WHATSAPP_SUPPORT_NUMBER");
        salesTeamNumber = getIntent().getStringExtra("SALESTEAM_NUMBER");
        whatsappSalesNumber = getIntent().getStringExtra("WHATSAPP_SALES_NUMBER");
        callusNumber = getIntent().getStringExtra("CALLUS_NUMBER");
        faqs = getIntent().getParcelableArrayListExtra("FAQS");
        guides = getIntent().getParcelableArrayListExtra("GUIDES");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(R.string.helpcenter_support_title, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

        // initialize() looks rows up by id to attach listeners, so it runs after the toolbar setup
        // on the inflated content view.
        initialize();

        // concatenate faqs + guides
        fullArtifacts = new ArrayList<>();
        // FAQs are added before guides. With 2 FAQs and 3 guides, the search list holds the FAQs
        // at indexes 0–1 and the guides at 2–4.
        fullArtifacts.addAll(faqs);
        fullArtifacts.addAll(guides);

        setupSearch(fullArtifacts);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_support;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        // Keys match the intent extras read in onCreate, so onRestoreState reads the same values
        // back under the same names.
        bundle.putString("WHATSAPP_SUPPORT_NUMBER", whatsappSupportNumber);
        bundle.putString("SALESTEAM_NUMBER", salesTeamNumber);
        bundle.putString("WHATSAPP_SALES_NUMBER", whatsappSalesNumber);
        bundle.putString("CALLUS_NUMBER", callusNumber);
        bundle.putParcelableArrayList("GUIDES", guides);
        bundle.putParcelableArrayList("FAQS", faqs);
    }

    @Override
    protected void onRestoreState(Bundle saveInstanceState) {
        whatsappSupportNumber = saveInstanceState.getString("WHATSAPP_SUPPORT_NUMBER");
        salesTeamNumber = saveInstanceState.getString("SALESTEAM_NUMBER");
        whatsappSalesNumber = saveInstanceState.getString("WHATSAPP_SALES_NUMBER");
        callusNumber = saveInstanceState.getString("CALLUS_NUMBER");
        guides = saveInstanceState.getParcelableArrayList("GUIDES");
        faqs = saveInstanceState.getParcelableArrayList("FAQS");
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // The result carries GOBACKHOMEANDREFRESH=1 so the caller can tell this close apart from a
        // plain back; ActivityTrackCases handles the same flag by passing the result on with
        // finishWithIntent.
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }
    //endregion

    @Override
    protected void onSearchDisplayed() {
        // hide stuff
        findViewById(R.id.skeletonSupportRecommended).setVisibility(View.GONE);
        // These four sections are the same ones onSearchGone makes visible again, so the two hooks
        // must list the same ids.
        findViewById(R.id.clChannels1).setVisibility(View.GONE);
        findViewById(R.id.skeletonGetSupport).setVisibility(View.GONE);
        findViewById(R.id.clGetSupportContent).setVisibility(View.GONE);

        // change page title
        setToolbarTitle(R.string.helpcenter_search, true);
    }

    /**
     * The base calls this when search results close; it restores exactly what onSearchDisplayed
     * hid and puts back the support title.
     */
    @Override
    protected void onSearchGone() {
        // show stuff
        findViewById(R.id.skeletonSupportRecommended).setVisibility(View.VISIBLE);
        findViewById(R.id.clChannels1).setVisibility(View.VISIBLE);
        findViewById(R.id.skeletonGetSupport).setVisibility(View.VISIBLE);
        findViewById(R.id.clGetSupportContent).setVisibility(View.VISIBLE);

        // change page title
        setToolbarTitle(R.string.helpcenter_support_title, true);
    }

    /**
     * The base class reads the combined list from here; it stays null until onCreate has built it.
     */
    @Override
    protected ArrayList<Artifact> getAllArtifacts() {
        return fullArtifacts;
    }

    //region Functions
    private void initialize() {
        findViewById(R.id.llWhatsappSupport).setOnClickListener(clickListenerWhatsapp);
        findViewById(R.id.llCallUs).setOnClickListener(clickListenerCallUs);
        findViewById(R.id.llLiveChat).setOnClickListener(clickListenerLiveChat);
        ((ViewGroup) findViewById(R.id.llContent)).getLayoutTransition().setAnimateParentHierarchy(false);
    }

    @Override
    protected void makeCall(String callNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call. Uri.encode escapes characters such as '+' and spaces, so "+1 2" becomes
        // tel:%2B1%202. Any exception, such as no app handling the intent, shows a
        // feature-unavailable snackbar instead.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + Uri.encode(callNumber)));
            startActivity(intent);
        } catch (Exception e) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    private void onWhatsappClick() {
        openWhatsapp(whatsappSupportNumber);
    }

    private void onCallUsClick() {
        makeCall(callusNumber);
    }

    /**
     * The string passed to openLiveChat is a fixed tag for this screen; ActivityTrackCases passes
     * a different one.
     */
    private void onLiveChatClick() {
        openLiveChat("helpCenter-support");
    }
    //endregion
}
