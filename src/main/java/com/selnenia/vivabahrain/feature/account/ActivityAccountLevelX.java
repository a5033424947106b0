/*
 * Shows one level of a nested account menu. The menu items, the tree level and the title come in
 * as intent extras, and the activity closes at once if the item list is missing. Items flagged as
 * hidden are dropped, and each remaining item is inflated into a row inside llAccountMenu. A tap
 * on a row goes through openAccountMenu, which opens a deeper level, opens a feature (behind a
 * session-trust check where the item requires it), or shows a restricted-device dialog. For guest
 * logins, locked items show a lock and open a no-access dialog instead; its register button
 * finishes with a LOGOUT result.
 */
package com.selnenia.vivabahrain.feature.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.ActivitySTCWebView;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DataResult;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class ActivityAccountLevelX extends ActionBarActivityBase {

    /**
     * Holds the items for this level; displayMenuItems removes hidden entries from this same list,
     * so after display it holds only visible items, and that filtered list is what gets saved.
     */
    private ArrayList<DrawerMenuItem> menuItems;
    private LinearLayout llAccountMenu;

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // The key must match the one written in onSaveState and read from the intent in onCreate.
        menuItems = savedInstanceState.getParcelableArrayList("MENU_ITEMS");
    }

    @Override
    protected void onSaveState(Bundle outState) {
        outState.putParcelableArrayList("MENU_ITEMS", menuItems);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_account_levelx;
    }

    @Override
    protected void onCreate() {
        // Sets a white status bar; the false argument is passed as it stands.
        changeStatusBarColor(R.color.colorwhite, false);
        // Without the item list there is nothing to render, so the activity finishes; the return
        // stops the later steps from iterating a null list.
        if (getIntent() == null || !getIntent().hasExtra("MENU_ITEMS")) {
            finish();
            return;
        }
        menuItems = getIntent().getParcelableArrayListExtra("MENU_ITEMS");
        // A missing TREE_LEVEL extra defaults to 0, which selects the top-level header layout
        // below.
        int level = getIntent().getIntExtra("TREE_LEVEL", 0);
        String title = getIntent().getStringExtra("TITLE");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // At level 0 the toolbar title is blanked with a single space and the title goes into the
        // larger txtHeader. Any other level, for example 2, hides txtHeader and puts the title in
        // the toolbar.
        if (level == 0) {
            setActivityToolbarTitle(" ");
            findViewById(R.id.txtHeader).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtHeader)).setText(title);
        } else {
            findViewById(R.id.txtHeader).setVisibility(View.GONE);
            setActivityToolbarTitle(title);
        }
        // The back arrow and its icon are set only when an action bar was actually installed by
        // setSupportActionBar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_primary);
        }
        // loadComponents must run first because displayMenuItems uses llAccountMenu, which stays
        // null until loadComponents assigns it.
        loadComponents();
        displayMenuItems();
    }

    /****************************************************/
    /********** method to handle back press *************/
    /****************************************************/
    @Override
    protected boolean onToolbarBackPressed() {
        // Returning true reports the toolbar back press as handled after goBack has run.
        goBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void goBack() {
        // Finishing through supportFinishAfterTransition lets any shared-element transition play
        // in reverse before the activity closes.
        supportFinishAfterTransition();
    }

    /****************************************************/
    /********* method to load all components ************/
    /****************************************************/
    private void loadComponents() {
        llAccountMenu = findViewById(R.id.llAccountMenu);
    }

    /****************************************************/
    /********* methods to display menu items ************/
    /****************************************************/
    private void displayMenuItems() {
        // Clears existing rows so that calling this again does not duplicate the menu.
        llAccountMenu.removeAllViews();
        // Hidden items are collected first and removed afterwards, because removing from menuItems
        // inside the for-each over it would throw ConcurrentModificationException.
        ArrayList<DrawerMenuItem> toRemoveMenuItems = new ArrayList<>();
        for (DrawerMenuItem menuItem : menuItems) {
            if (menuItem.isHideFromMenu()) {
                toRemoveMenuItems.add(menuItem);
            }
        }

        for (DrawerMenuItem toRemoveMenuItem : toRemoveMenuItems) {
            menuItems.remove(toRemoveMenuItem);
        }

        // lastView tracks the final row so that its separator can be hidden. With three visible
        // items, the first two rows keep their separators and the third's is made INVISIBLE, which
        // still keeps its space. With no items, lastView stays null and nothing is touched.
        View lastView = null;
        for (DrawerMenuItem menuItem : menuItems) {
            lastView = getMenuItemLevelXView(menuItem);
            llAccountMenu.addView(lastView);
        }
        if (lastView != null)
            lastView.findViewById(R.id.seperator).setVisibility(View.INVISIBLE);
    }

    private View getMenuItemLevelXView(DrawerMenuItem menuItem) {
        // The row is inflated without a parent and attached later by addView in displayMenuItems.
        View view = getLayoutInflater().inflate(R.layout.view_account_menu_item_levelx, null);
        if (menuItem.isNewItem()) {
            view.findViewById(R.id.llNew).setVisibility(View.VISIBLE);
        }
        // An icon glyph is shown only when imageType equals "icon" (ignoring case) and the image
        // name is non-empty; Environment.getFontIconCode maps that name to the text to display. In
        // every other case the icon is INVISIBLE rather than GONE, so the space it takes is kept.
        if (menuItem.getImageType() != null && menuItem.getImageType().equalsIgnoreCase("icon")) {
            if (menuItem.getImage() != null && !menuItem.getImage().isEmpty()) {
                ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(menuItem.getImage()));
            } else {
                view.findViewById(R.id.txtIcon).setVisibility(View.INVISIBLE);
            }
        } else {
            view.findViewById(R.id.txtIcon).setVisibility(View.INVISIBLE);
        }
        ((TextView) view.findViewById(R.id.txtTitle)).setText(menuItem.getText());
        // The description view is made visible only when there is non-empty description text.
        if (menuItem.getDescription() != null && !menuItem.getDescription().isEmpty()) {
            view.findViewById(R.id.txtDescription).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.txtDescription)).setText(menuItem.getDescription());
        }
        // The item is stored as the clickable view's tag, which is how the click listeners find
        // out which item was tapped.
        view.findViewById(R.id.viewClickable).setTag(menuItem);
        view.findViewById(R.id.viewClickable).setOnClickListener(clickListenerMenuItem);
        // For guest logins only, a locked item replaces the listener set above with the no-access
        // listener and swaps the arrow for a lock icon. Signed-in users can open locked items
        // normally.
        if (vivaProfile.isGuestLogin()) {
            if (menuItem.isLocked()) {
                view.findViewById(R.id.ivLocked).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.viewClickable).setOnClickListener(clickListenerMenuItemNoAccess);
            }
        }
        return view;
    }

    /****************************************************/
    /********* listener to handle menu item click *******/
    /****************************************************/
    private final OnSingleClickListener clickListenerMenuItem = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // The cast relies on the tag set in getMenuItemLevelXView.
            DrawerMenuItem item = (DrawerMenuItem) v.getTag();
            openAccountMenu(item);
        }
    };

    /****************************************************/
    /** listener to handle no access menu item click ****/
    /****************************************************/
    private final OnSingleClickListener clickListenerMenuItemNoAccess = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View v) {
            // The dialog appears 150 ms after the tap. The wait is done on a separate thread so
            // the UI thread is not blocked, and the dialog is then posted through handler. If the
            // sleep is interrupted, the exception is swallowed and the dialog is still shown.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            displaySTCDialogNoAccess();
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Builds the guest no-access dialog from the dialog_stc layout, filling its title and message
     * from string resources.
     */
    private void displaySTCDialogNoAccess() {
        View view = getLayoutInflater().inflate(R.layout.dialog_stc, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(true);
        final TextView txtDownloadContent = view.findViewById(R.id.txtMessage);
        final TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtDownloadContent.setText(R.string.account_guest_noaccess_desc);
        txtTitle.setText(R.string.account_guest_noaccess_title);
        final AlertDialog dialog =
                builder.setPositiveButton(R.string.generic_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK does nothing further; the dialog dismisses itself.
                                return;
                            }
                        })
                        .setNegativeButton(R.string.register, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Register signs the guest out by finishing with a LOGOUT result.
                                signOut();
                            }
                        })
                        .create();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        // Button colours are set in onShow because AlertDialog.getButton returns the buttons only
        // once the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(ActivityAccountLevelX.this, R.color.colorlink));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(ActivityAccountLevelX.this, R.color.colorlink));
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // Any exception from show is swallowed, in which case the dialog simply does not appear.
        try {
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Picks between two dialogs. The untrusted-device text is used when the profile already has a
     * trusted device; the access-denied text is used otherwise. In both, the first button opens
     * the trusted-devices page in a web view, and the close button and cancel do nothing.
     */
    private void displayRestrictedDialog() {
        if (vivaProfile.hasOneDeviceTrusted()) {
            displayGenericDialog(R.string.trusted_dialog_untrusteddevice,
                    R.string.trusted_dialog_untrusteddevice_description,
                    R.drawable.trusted_warning,
                    R.string.trusted_dialog_untrusteddevice_btn_about,
                    R.string.dialog_btn_close,
                    new IGenericDialog() {
                        @Override
                        public DataResult onActionOneAsync() {
                            // No background work is done; the action just reports success.
                            return new DataResult(DataResult.DATACODE.SUCCESS);
                        }

                        @Override
                        public void onActionOne(DataResult result) {
                            Intent myActivity = new Intent(ActivityAccountLevelX.this, ActivitySTCWebView.class);
                            // A locale language of "ar" selects the Arabic page; any other
                            // language gets the English page.
                            if (vivaProfile.getLocaleLanguage().equals("ar"))
                                myActivity.putExtra("urlRequest", "https://selfcare.example/ar/selfcare/about-trusted-devices");
                            else
                                myActivity.putExtra("urlRequest", "https://selfcare.example/en/selfcare/about-trusted-devices");
                            myActivity.putExtra("title", getResources().getString(R.string.trusted_title));
                            // The web view is started for a result with request code 2001.
                            startActivityForResult(myActivity, 2001);
                        }

                        @Override
                        public void onActionTwo() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            // Branch for a profile with no trusted device.
            displayGenericDialog(R.string.trusted_dialog_accessdenied,
                    R.string.trusted_dialog_accessdenied_description,
                    R.drawable.trusted_warning,
                    R.string.trusted_dialog_accessdenied_btn_learnmore,
                    R.string.dialog_btn_close,
                    new ActionBarActivityBase.IGenericDialog() {
                        @Override
                        public DataResult onActionOneAsync() {
                            return new DataResult(DataResult.DATACODE.SUCCESS);
                        }

                        @Override
                        public void onActionOne(DataResult result) {
                            Intent myActivity = new Intent(ActivityAccountLevelX.this, ActivitySTCWebView.class);
                            if (vivaProfile.getLocaleLanguage().equals("ar"))
                                myActivity.putExtra("urlRequest", "https://selfcare.example/ar/selfcare/about-trusted-devices");
                            else
                                myActivity.putExtra("urlRequest", "https://selfcare.example/en/selfcare/about-trusted-devices");
                            myActivity.putExtra("title", getResources().getString(R.string.trusted_title));
                            startActivityForResult(myActivity, 2001);
                        }

                        @Override
                        public void onActionTwo() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /****************************************************/
    /*************** method to signout user *************/
    /****************************************************/
    private void signOut() {
        // The result intent carries LOGOUT=1 and is handed to finishWithIntent so that the calling
        // screen receives it.
        Intent intentReturn = new Intent();
        intentReturn.putExtra("LOGOUT", 1);
        finishWithIntent(intentReturn);
    }

    /****************************************************/
    /****** method to log firebase click analytics ******/
    /****************************************************/
    private void logFirebaseDrawerMenuClickEvent(String category, String label, String action) {
        // Packs the three tracking fields under event_category, event_action and event_label, then
        // logs them as a menu_click event.
        Bundle bundle = new Bundle();
        bundle.putString("event_category", category);
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        firebaseAnalytics.logEvent("menu_click", bundle);
    }

    /****************************************************/
    /******** method to open menu based on type *********/
    /****************************************************/
    private void openAccountMenu(DrawerMenuItem menu) {
        // Both logging calls run before any branching, so every tap is recorded, including taps
        // that end in the restricted dialog.
        logFirebaseDrawerMenuClickEvent(menu.getGaEventCategory(), menu.getGaEventLabel(), menu.getGaEventAction());
        logFirebaseScreenView(menu.getGaEventLabel());
        // Sub-items are checked first, so an item with children always opens the next level and is
        // never checked for trust. A trust-required leaf opens only in a trusted session.
        if (menu.hasSubItems()) {
            openActivityLevelX(menu.getText(), menu.getSubMenus(), menu.getTreeLevel());
        } else if (menu.requiresTrust()) {
            if (DataAccess.getInstance().isSessionTrusted()) {
                // isDefault() is an int, and only the value 1 counts as true. The Segment "Menu
                // Item Clicked" event is sent only after the feature is opened, never when the
                // restricted dialog is shown instead.
                openFeature(menu, true, menu.isDefault() == 1, true);
                Analytics.with(this).track("Menu Item Clicked", new Properties()
                        .putValue("label", menu.getText())
                        .putValue("level", menu.getTreeLevel()));
            } else {
                displayRestrictedDialog();
            }
        } else {
            // Leaves with no trust requirement open directly and are tracked the same way.
            openFeature(menu, true, menu.isDefault() == 1, true);
            Analytics.with(this).track("Menu Item Clicked", new Properties()
                    .putValue("label", menu.getText())
                    .putValue("level", menu.getTreeLevel()));
        }
    }
}
