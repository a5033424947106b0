/*
 * Shows a screen of shop quick-access links passed in by the launching intent, laid out two per
 * row, with a cart button and a pending-items indicator for logged-in users. initialize reads the
 * title, an optional SIM discount and the link list from the intent extras, sets up the toolbar,
 * and hands the list to showQuickAccess. showQuickAccess builds the rows, and
 * displayQuickAccessLink fills each slot and tags it with its item. A tap reads that tag back and
 * passes through openQuickAccess to onActionLink, which opens a native screen or a web view
 * depending on the action type and the login state. The discount is read once at start-up and kept
 * in a field so onActionLink can append it later.
 */
package com.selnenia.vivabahrain.feature.eshoponapp.homepage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.feature.eshoponapp.ActivityEoaCart;
import com.selnenia.vivabahrain.feature.eshoponapp.data.EoaDataHandler;
import com.selnenia.vivabahrain.feature.eshoponapp.homepage.model.ShopQuickAccess;
import com.selnenia.vivabahrain.feature.guest.base.ActivityBaseGuestDispatcher;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActivityEoaQuickAccess extends ActivityBaseGuestDispatcher {

    //  configurator properties
    private String selfActivationSimDiscount = null;

    @Override
    protected void onCreate() {

        initialize();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_eoa_quick_access;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //  show the cart indicator when there are pending items in the cart
        if (DataAccess.getInstance().getCurrentProfile().isLoggedIn()) {
            // The count is read again on every resume, so the indicator is refreshed whenever the
            // screen returns; for guests the indicator keeps whatever visibility the layout gives
            // it.
            int cartItemsCounter = EoaDataHandler.getInstance().getCartPendingItems();
            if (cartItemsCounter > 0) {
                findViewById(R.id.ivCartItems).setVisibility(View.VISIBLE);
            } else findViewById(R.id.ivCartItems).setVisibility(View.GONE);
        }
    }

    /**
     * Functionality: Initialization
     * <ul>
     *     <li>Setting the toolbar title</li>
     *     <li>Setting the back button</li>
     *     <li>Showing the quick access list</li>
     * </ul>
     */
    private void initialize() {

        //  configurators properties
        if (getIntent() == null) {
            // Without an intent there is no title or link list to show, so the screen closes
            // before touching any view.
            finish();
            return;
        }
        String activityName = getIntent().getStringExtra("TITLE");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(activityName);
        // The loading indicator is hidden at once because all content already arrives in the
        // intent extras.
        pbLoading.setVisibility(View.GONE);

        //  set back button
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeStatusBarColor(R.color.colorwhite, false);
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);

        //  configurators properties
        selfActivationSimDiscount = getIntent().getStringExtra("SELF_ACTIVATION_SIM_DISCOUNT");
        ArrayList<ShopQuickAccess> quickAccessList = getIntent().getParcelableArrayListExtra("ShopQuickAccessLIST");
        //  adding listener
        if (DataAccess.getInstance().getCurrentProfile().isLoggedIn()) {
            // Only logged-in users get a clickable cart; guests get INVISIBLE, which keeps the
            // icon's space in the layout.
            findViewById(R.id.ivCart).setVisibility(View.VISIBLE);
            findViewById(R.id.ivCart).setOnClickListener(clickListenerCart);
        } else findViewById(R.id.ivCart).setVisibility(View.INVISIBLE);
        showQuickAccess(quickAccessList);
    }


    /**
     * Pairs the items into rows of two slots by toggling isOneADD: the first item of a pair
     * inflates a new row and fills slot one, and the next fills slot two of that same row. For
     * three items the rows are [1,2] and [3, empty]; the loop then ends with isOneADD true, so the
     * leftover slot is hidden. An empty list adds no rows and leaves rowView null. Old rows are
     * removed first, so a second call replaces the rows rather than appending to them.
     */
    protected void showQuickAccess(ArrayList<ShopQuickAccess> quickAccessList) {

        LinearLayout llContent = findViewById(R.id.llContent);
        llContent.removeAllViews();
        boolean isOneADD = false;
        View rowView = null;
        for (ShopQuickAccess content : quickAccessList) {

            if (!isOneADD) {
                isOneADD = true;
                rowView = getLayoutInflater().inflate(R.layout.view_eoa_hp_quick_access_list2_row, null);
                displayQuickAccessLink(rowView.findViewById(R.id.viewService1), content);

                //  adding row of two quick access links
                llContent.addView(rowView);
            } else {

                //  adding second quick access link on row
                isOneADD = false;
                // rowView still refers to the row inflated for the previous item, which is why the
                // toggle starts false.
                displayQuickAccessLink(rowView.findViewById(R.id.viewService2), content);
            }
        }
        // INVISIBLE rather than GONE keeps the empty slot's space in the row instead of collapsing
        // it.
        if (rowView != null && isOneADD) {
            //  hide the unused second slot
            rowView.findViewById(R.id.viewService2).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills one slot from an item and tags the slot with that item, which is how the shared click
     * listener knows which item was tapped.
     */
    protected void displayQuickAccessLink(View viewService, ShopQuickAccess shopQuickAccess) {

        ImageView ivEoaService = viewService.findViewById(R.id.ivEoaService);
        TextView txtEoaService = viewService.findViewById(R.id.txtEoaService);
        View clEoaTagContent = viewService.findViewById(R.id.clEoaTagContent);
        TextView txtEoaTagIcon = viewService.findViewById(R.id.txtEoaTagIcon);
        TextView txtEoaTag = viewService.findViewById(R.id.txtEoaTag);

        //  populating view content
        ivEoaService.setImageBitmap(null);
        // Clearing the image first means the slot shows nothing, rather than a stale image, while
        // Picasso loads in the background.
        Picasso.get()
                .load(shopQuickAccess.getImage())
                .into(ivEoaService);
        txtEoaService.setText(shopQuickAccess.getTitle());
        // Missing or empty nudge text hides the whole tag but keeps its space (INVISIBLE), whereas
        // a missing icon removes only the icon (GONE), so the tag text takes its place.
        int visibility = shopQuickAccess.getNudgeText() != null && !shopQuickAccess.getNudgeText().isEmpty() ? View.VISIBLE : View.INVISIBLE;
        clEoaTagContent.setVisibility(visibility);
        visibility = shopQuickAccess.getNudgeIcon() != null && !shopQuickAccess.getNudgeIcon().isEmpty() ? View.VISIBLE : View.GONE;
        txtEoaTagIcon.setVisibility(visibility);

        Drawable drawable = clEoaTagContent.getBackground();
        // The colour string is trimmed before parsing, and SRC_ATOP tints the existing background
        // shape while keeping its outline; this runs even when the tag is hidden.
        drawable.setColorFilter(Color.parseColor(shopQuickAccess.getNudgeBgColor().trim()), PorterDuff.Mode.SRC_ATOP);
        if (shopQuickAccess.getNudgeIcon() != null && !shopQuickAccess.getNudgeIcon().isEmpty())
            txtEoaTagIcon.setText(Environment.getFontIconCode(shopQuickAccess.getNudgeIcon()));
        txtEoaTag.setText(shopQuickAccess.getNudgeText());

        //  add listener
        viewService.setTag(shopQuickAccess);
        viewService.setOnClickListener(clickListenerQuickAccess);
    }

    /**
     * Declaring action click listener
     */
    private final View.OnClickListener clickListenerCart = view -> openCart();
    /**
     * Each listener is shared by every view it is set on. The quick-access listener relies on the
     * tag set in displayQuickAccessLink, and a view without a tag yields null, which
     * openQuickAccess ignores.
     */
    private final View.OnClickListener clickListenerQuickAccess = view -> openQuickAccess((ShopQuickAccess) view.getTag());


    /**
     * Functionality: Opening the cart activity
     *
     */
    private void openCart() {
        Intent intent = new Intent(this, ActivityEoaCart.class);
        intent.putExtra("CAN_GO_BACK", true);
        // On return, onResume recounts the pending items, so the indicator reflects any changes
        // made in the cart.
        startActivityForResult(intent, 2127);
    }

    private void openQuickAccess(ShopQuickAccess shopQuickAccess) {

        if (shopQuickAccess == null)
            return;

        String actionLink = shopQuickAccess.getActionLink();
        String actionType = shopQuickAccess.getActionType();
        onActionLink(shopQuickAccess.getTitle(), actionType, actionLink);
    }


    /**
     * Functionality: Open link
     *
     */
    protected void onActionLink(String serviceName, String actionType, String actionLink) {

        //  add the sim discount if it defined during the selfActivation
        if (actionLink != null && actionLink.equalsIgnoreCase("simselfactivation")) {
            // The match ignores case and keeps the original link text. For example,
            // "SimSelfActivation" with discount "20" becomes "SimSelfActivation?discount=20", and
            // with no discount extra the link stays unchanged.
            actionLink += selfActivationSimDiscount == null ? "" : "?discount=" + selfActivationSimDiscount;
        }

        //  logged in users open native screens with their profile
        if (DataAccess.getInstance().getCurrentProfile().isLoggedIn()) {
            // Only logged-in users have the profile passed to the native screen; in both states,
            // any type other than "native" opens the link in a web view titled with the service
            // name.
            if (actionType.equalsIgnoreCase("native")) {
                openNativeScreen(actionLink, vivaProfile);
            } else openWebview(actionLink, serviceName);
        } else {
            if (actionType.equalsIgnoreCase("native")) {
                openNativeScreen(actionLink);
            } else openWebview(actionLink, serviceName);
        }
    }
}
