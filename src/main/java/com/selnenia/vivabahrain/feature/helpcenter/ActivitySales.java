/*
 * Shows the sales page of the help center: a set of contact channels and a search over FAQs and
 * guides. onCreate needs six extras: four phone numbers and the FAQ and guide lists. If any one is
 * missing, the screen finishes without building anything. Otherwise it sets up the toolbar, wires
 * the six channel rows, and merges FAQs then guides into fullArtifacts, which it hands to
 * setupSearch and later returns from getAllArtifacts. While search is shown, onSearchDisplayed
 * hides the channel and support sections and retitles the toolbar, and onSearchGone reverses
 * exactly those steps.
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
import com.selnenia.vivabahrain.fragments.FragmentStoreLocator;

import java.util.ArrayList;

public class ActivitySales extends ActivitySearchBase {
    private String whatsappSupportNumber;
    private String salesTeamNumber;
    private String whatsappSalesNumber;
    private String callusNumber;
    private ArrayList<Guide> guides;
    private ArrayList<Faq> faqs;
    /**
     * Holds the FAQs followed by the guides. It is built in onCreate and shared with the search
     * base through getAllArtifacts.
     */
    private ArrayList<Artifact> fullArtifacts;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate() {
        // All six extras must be present; for example, an intent lacking only CALLUS_NUMBER still
        // closes the screen.
        if (getIntent() == null || !getIntent().hasExtra("WHATSAPP_SUPPORT_NUMBER")
                || !getIntent().hasExtra("SALESTEAM_NUMBER")
                || !getIntent().hasExtra("WHATSAPP_SALES_NUMBER")
                || !getIntent().hasExtra("CALLUS_NUMBER")
                || !getIntent().hasExtra("GUIDES")
                || !getIntent().hasExtra("FAQS")) {
            finish();
        } else {
            whatsappSupportNumber = getIntent().getStringExtra("WHATSAPP_SUPPORT_NUMBER");
            salesTeamNumber = getIntent().getStringExtra("SALESTEAM_NUMBER");
            whatsappSalesNumber = getIntent().getStringExtra("WHATSAPP_SALES_NUMBER");
            callusNumber = getIntent().getStringExtra("CALLUS_NUMBER");
            faqs = getIntent().getParcelableArrayListExtra("FAQS");
            guides = getIntent().getParcelableArrayListExtra("GUIDES");

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(R.string.helpcenter_sales_title, true);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Set outside the null check, so the back icon is applied even when no support action
            // bar is attached.
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);

            initialize();

            // FAQs go in before guides, so with 3 FAQs and 2 guides the list holds the FAQs at
            // indexes 0 to 2 and the guides at 3 to 4.
            fullArtifacts = new ArrayList<>();
            fullArtifacts.addAll(faqs);
            fullArtifacts.addAll(guides);
            setupSearch(fullArtifacts);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_helpcenter_sales;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
        // The keys match the intent extras, so onRestoreState reads back the same values onCreate
        // took from the intent.
        savedInstanceState.putString("WHATSAPP_SUPPORT_NUMBER", whatsappSupportNumber);
        savedInstanceState.putString("SALESTEAM_NUMBER", salesTeamNumber);
        savedInstanceState.putString("WHATSAPP_SALES_NUMBER", whatsappSalesNumber);
        savedInstanceState.putString("CALLUS_NUMBER", callusNumber);
        savedInstanceState.putParcelableArrayList("GUIDES", guides);
        savedInstanceState.putParcelableArrayList("FAQS", faqs);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        whatsappSupportNumber = savedInstanceState.getString("WHATSAPP_SUPPORT_NUMBER");
        salesTeamNumber = savedInstanceState.getString("SALESTEAM_NUMBER");
        whatsappSalesNumber = savedInstanceState.getString("WHATSAPP_SALES_NUMBER");
        callusNumber = savedInstanceState.getString("CALLUS_NUMBER");
        guides = savedInstanceState.getParcelableArrayList("GUIDES");
        faqs = savedInstanceState.getParcelableArrayList("FAQS");
    }


    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void goBackHomeAndRefresh() {
        // Finishes through the base's finishWithIntent with GOBACKHOMEANDREFRESH=1 in the result
        // Intent.
        Intent intent = new Intent();
        intent.putExtra("GOBACKHOMEANDREFRESH", 1);
        finishWithIntent(intent);
    }

    @Override
    protected void onSearchDisplayed() {
        // Hides both skeletons and the three content groups. onSearchGone must show these same
        // five views again, or part of the page stays hidden after the search closes.
        findViewById(R.id.skeletonSalesChannels).setVisibility(View.GONE);
        findViewById(R.id.clChannels1).setVisibility(View.GONE);
        findViewById(R.id.clChannels2).setVisibility(View.GONE);
        findViewById(R.id.skeletonGetSupport).setVisibility(View.GONE);
        findViewById(R.id.clGetSupportContent).setVisibility(View.GONE);
        setToolbarTitle(R.string.helpcenter_search, true);
    }

    @Override
    protected void onSearchGone() {
        findViewById(R.id.skeletonSalesChannels).setVisibility(View.VISIBLE);
        findViewById(R.id.clChannels1).setVisibility(View.VISIBLE);
        findViewById(R.id.clChannels2).setVisibility(View.VISIBLE);
        findViewById(R.id.skeletonGetSupport).setVisibility(View.VISIBLE);
        findViewById(R.id.clGetSupportContent).setVisibility(View.VISIBLE);
        setToolbarTitle(R.string.helpcenter_sales_title, true);
    }

    @Override
    protected ArrayList<Artifact> getAllArtifacts() {
        return fullArtifacts;
    }

    private void initialize() {
        // Each row maps to one channel: online shop, virtual shop (the store locator's book-visit
        // view), a sales team call, WhatsApp sales, call us and live chat.
        findViewById(R.id.llOnlineShop).setOnClickListener(clickListenerOnlineShop);
        findViewById(R.id.llVirtualShop).setOnClickListener(clickListenerVirtualShop);
        findViewById(R.id.llSalesTeam).setOnClickListener(clickListenerSalesTeam);
        findViewById(R.id.llWhatsapp).setOnClickListener(clickListenerWhatsapp);
        findViewById(R.id.llCallUs).setOnClickListener(clickListenerCallUs);
        findViewById(R.id.llLiveChat).setOnClickListener(clickListenerLiveChat);
        //keep content layout transitions from animating parent views
        ((ViewGroup) findViewById(R.id.llContent)).getLayoutTransition().setAnimateParentHierarchy(false);
    }

    @Override
    protected void makeCall(String number) {
        // ACTION_DIAL opens the dialer with the number filled in and places no call. Uri.encode
        // escapes characters such as '+' and spaces, so "+12 345" becomes tel:%2B12%20345. If no
        // app handles the intent, startActivity throws and the user sees a snackbar instead.
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + Uri.encode(number)));
            startActivity(callIntent);
        } catch (Exception e) {
            displayErrorSnackBar(R.string.err_featurenotavailable);
        }
    }

    private void onOnlineShopClick(){
        // Opens the eshop native screen and passes the base's vivaProfile.
        openNativeScreen("eshop", vivaProfile);
    }

    private void onVirtualShopClick(){
        openStoreLocatorPage(null, FragmentStoreLocator.VIEWSTATE.BOOKVISIT);
    }

    private void onSalesTeamClick(){
        // Both call rows go through makeCall, so they share its dialer behaviour and its error
        // snackbar.
        makeCall(salesTeamNumber);
    }

    private void onWhatsappClick(){
        // The WhatsApp row uses the sales number taken from WHATSAPP_SALES_NUMBER.
        openWhatsapp(whatsappSalesNumber);
    }

    private void onCallUsClick(){
        makeCall(callusNumber);
    }

    private void onLiveChatClick(){
        // Passes the tag helpCenter-sales to the base's live chat opener.
        openLiveChat("helpCenter-sales");
    }

    private final View.OnClickListener clickListenerOnlineShop = view -> onOnlineShopClick();
    private final View.OnClickListener clickListenerVirtualShop = view -> onVirtualShopClick();
    private final View.OnClickListener clickListenerSalesTeam = view -> onSalesTeamClick();
    private final View.OnClickListener clickListenerWhatsapp = view -> onWhatsappClick();
    private final View.OnClickListener clickListenerCallUs = view -> onCallUsClick();
    private final View.OnClickListener clickListenerLiveChat = view -> onLiveChatClick();
}
