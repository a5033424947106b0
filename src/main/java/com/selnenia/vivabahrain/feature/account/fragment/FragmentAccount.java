/*
 * Builds an account screen with three parts: a profile header showing name, initials, plan and
 * username; a row of up to three profile-supplied shortcut slots plus a fixed settings slot; and a
 * scrolling menu list that is built 250 ms after setup on a worker thread. onInitialize requires
 * vivaProfile and finishes the activity when it is null. Clicks go through OnSingleClickListener
 * instances to openAccountMenu, openEditProfile, changeLanguage or openSettings, which hand
 * navigation to the hosting activity and log analytics events. The menu list is rebuilt from a
 * freshly fetched profile, stripped of hidden entries, given logout or regular row layouts, then
 * faded in.
 */
package com.selnenia.vivabahrain.feature.account.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class FragmentAccount extends FragmentBase {

    /**
     * Container for the dynamic menu rows; getAccountMenuItems empties and refills it.
     */
    private LinearLayout llAccountMenu;

    /**
     * Stays INVISIBLE from onInitialize until getAccountMenuItems has filled the rows and fades it
     * in.
     */
    private NestedScrollView nsvAccountMenu;

    /**
     * Shared by the shortcut slots and by every dynamic row. It relies on the clicked view
     * carrying its DrawerMenuItem as tag, which displayFixedMenuItem, getMenuItemView and
     * getLogoutMenuItemView each set before attaching it.
     */
    private final OnSingleClickListener clickListenerMenuItem = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            openAccountMenu((DrawerMenuItem) view.getTag());
        }
    };


    private final OnSingleClickListener clickListenerLanguage = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            changeLanguage();
        }
    };

    /**
     * Attached only to locked rows when the user is a guest. It waits 150 ms on a worker thread,
     * then posts to the handler so the dialog is shown on the main thread, and only while the
     * activity is attached and is an ActivityMainScreen. An interrupted sleep is ignored and the
     * dialog is still posted.
     */
    private final OnSingleClickListener clickListenerMenuItemNoAccess = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            new Thread(() -> {
                try {
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                handler.post(() -> {
                    if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                        ((ActivityMainScreen) getActivity()).displaySTCDialogNoAccess();
                    }
                });
            }).start();
        }
    };

    private final OnSingleClickListener clickListenerEditProfile = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            openEditProfile();
        }
    };

    @Override
    protected void onInitialize(Bundle state) {

        // Every display step below reads vivaProfile, so without it setup stops here after
        // finishing the activity.
        if (vivaProfile == null) {
            getActivity().finish();
            return;
        }

        TextView txtLanguage = v.findViewById(R.id.txtLanguage);

        llAccountMenu = v.findViewById(R.id.llAccountMenu);
        nsvAccountMenu = v.findViewById(R.id.nsvAccountMenu);

        // The label offers the other language: a locale of "ar" in any case shows the English
        // string, and any other locale shows the Arabic one.
        txtLanguage.setText(vivaProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0 ? R.string.generic_english : R.string.generic_arabic);
        txtLanguage.setOnClickListener(clickListenerLanguage);

        // INVISIBLE rather than GONE, so the list keeps its layout space while it is hidden.
        nsvAccountMenu.setVisibility(View.INVISIBLE);

        displayAccountInfo();
        displayFixedMenuItems();

        // The header and shortcut row are drawn first. The dynamic list follows 250 ms later.
        handler.postDelayed(this::displayMenuItems, 250);
    }


    @Override
    protected int getContentView() {
        // Fires the "Account Menu Viewed" event whenever the layout id is requested, skipped when
        // no activity is attached.
        if (getActivity() != null) Analytics.with(getActivity()).track("Account Menu Viewed");
        return R.layout.fragment_account;
    }

    @Override
    protected void onInitializeListeners(Context context) {

    }

    @Override
    protected void onSaveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void onRefreshNeeded() {

    }

    @Override
    public void update(Object... params) {
        if (getActivity() != null) Analytics.with(getActivity()).screen("Navi - Account Menu");
    }

    private void displayAccountInfo() {

        // Both the "view profile" text and the separate click area open the profile editor.
        v.findViewById(R.id.txtViewProfile).setOnClickListener(clickListenerEditProfile);
        v.findViewById(R.id.viewClick).setOnClickListener(clickListenerEditProfile);
        TextView txtAccountName = v.findViewById(R.id.txtAccountName);
        txtAccountName.setText(vivaProfile.getDisplayName());

        final TextView txtInitials = v.findViewById(R.id.txtInitials);
        txtInitials.setText(vivaProfile.getInitials());
        ViewTreeObserver vto = txtInitials.getViewTreeObserver();
        // make the initials view square once its height is known
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on the first pre-draw, so the width is set only
                // once. The isAlive check is needed because removing a listener from a dead
                // observer throws. Example: a measured height of 48 px sets the width to 48 px.
                if (txtInitials.getViewTreeObserver().isAlive())
                    txtInitials.getViewTreeObserver().removeOnPreDrawListener(this);
                txtInitials.setWidth(txtInitials.getHeight());
                return true;
            }
        });

        TextView txtAccountPlan = v.findViewById(R.id.txtAccountPlan);
        txtAccountPlan.setText(vivaProfile.getServicePlan());

        // Admins see the username inserted into the account_username_display format; other users
        // see the raw username.
        if (vivaProfile.isAdmin()) {
            String title = String.format(getString(R.string.account_username_display), vivaProfile.getUsername());
            ((TextView) v.findViewById(R.id.txtAccountUser)).setText(title);
        } else {
            ((TextView) v.findViewById(R.id.txtAccountUser)).setText(vivaProfile.getUsername());
        }

    }


    private void displayFixedMenuItems() {
        LinearLayout llAccountFixedMenus = v.findViewById(R.id.viewAccountFixedMenus).findViewById(R.id.llAccountFixedMenus);
        View viewFixedMenu1 = llAccountFixedMenus.findViewById(R.id.viewFixedMenu1);
        View viewFixedMenu2 = llAccountFixedMenus.findViewById(R.id.viewFixedMenu2);
        View viewFixedMenu3 = llAccountFixedMenus.findViewById(R.id.viewFixedMenu3);
        View viewFixedMenu4 = llAccountFixedMenus.findViewById(R.id.viewFixedMenu4);


        // Slot 4 is the last slot in the row, so its separator is hidden. It always opens
        // settings.
        viewFixedMenu4.findViewById(R.id.seperator).setVisibility(View.INVISIBLE);

        viewFixedMenu4.findViewById(R.id.viewClickable).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onPerformClick(View view) {
                openSettings();
            }
        });

        // Defaults: weight sum 1 with slots 1 to 3 gone, so the settings slot fills the row alone.
        // This layout stays when the profile has zero items or more than three.
        llAccountFixedMenus.setWeightSum(1);
        viewFixedMenu1.setVisibility(View.GONE);
        viewFixedMenu2.setVisibility(View.GONE);
        viewFixedMenu3.setVisibility(View.GONE);


        // Items fill the slots from the right, so slot 3 always holds the last item, and the
        // weight sum is the item count plus one for settings. Example: two items give weight sum
        // 3, fill slots 2 and 3, and leave slot 1 gone.
        if (vivaProfile.getFixedMenuItems().size() == 3) {
            llAccountFixedMenus.setWeightSum(4);
            displayFixedMenuItem(viewFixedMenu1, vivaProfile.getFixedMenuItems().get(0));
            displayFixedMenuItem(viewFixedMenu2, vivaProfile.getFixedMenuItems().get(1));
            displayFixedMenuItem(viewFixedMenu3, vivaProfile.getFixedMenuItems().get(2));
        } else if (vivaProfile.getFixedMenuItems().size() == 2) {
            llAccountFixedMenus.setWeightSum(3);
            displayFixedMenuItem(viewFixedMenu2, vivaProfile.getFixedMenuItems().get(0));
            displayFixedMenuItem(viewFixedMenu3, vivaProfile.getFixedMenuItems().get(1));
        } else if (vivaProfile.getFixedMenuItems().size() == 1) {
            llAccountFixedMenus.setWeightSum(2);
            displayFixedMenuItem(viewFixedMenu3, vivaProfile.getFixedMenuItems().get(0));
            // With a single item, slot 1 stays hidden, so slots 3 and 4 share a weight sum of 2.
            viewFixedMenu1.setVisibility(View.GONE);
        }

    }

    /**
     * Makes the slot visible and tags it with the item for clickListenerMenuItem. The icon text is
     * the font glyph code that Environment.getFontIconCode returns for the item's image.
     */
    private void displayFixedMenuItem(View view, DrawerMenuItem menu) {

        view.setVisibility(View.VISIBLE);
        view.setTag(menu);
        view.setOnClickListener(clickListenerMenuItem);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtIconFixedMenu = view.findViewById(R.id.txtIcon);
        txtTitle.setText(menu.getText());
        txtIconFixedMenu.setText(Environment.getFontIconCode(menu.getImage()));
    }

    private void displayMenuItems() {
        // Checks the cached profile's items. When it has none, no fetch runs and nsvAccountMenu is
        // never shown.
        if (DataAccess.getInstance().getCurrentProfile().getDrawerMenuItems().size() > 0) {
            getAccountMenuItems();
        }
    }

    private void getAccountMenuItems() {
        new Thread(() -> {

            // The fresh profile is fetched off the main thread. All view changes are posted back
            // through the handler.
            VivaProfile profile = DataAccess.getInstance().getFreshCurrentProfile();

            handler.post(() -> {

                // Clears earlier rows so a repeated call does not add duplicates.
                llAccountMenu.removeAllViews();
                // Hidden items are collected first and removed in a second loop, because removing
                // from an ArrayList while a for-each loop walks it throws
                // ConcurrentModificationException.
                ArrayList<DrawerMenuItem> menusToRemove = new ArrayList<>();
                ArrayList<DrawerMenuItem> menus = profile.getDrawerMenuItems();

                for (DrawerMenuItem menu : menus) {
                    if (menu.isHideFromMenu()) {
                        menusToRemove.add(menu);
                    }
                }

                for (DrawerMenuItem menuToRemove : menusToRemove) {
                    menus.remove(menuToRemove);
                }

                for (DrawerMenuItem menu : menus) {
                    // Items with a null URL get no row. A URL of "logout" in any case gets the
                    // sign-out layout, and a null view from a detached fragment is not added.
                    if (menu.getUrl() != null) {

                        View view = null;

                        if (menu.getUrl().equalsIgnoreCase("logout"))
                            view = getLogoutMenuItemView(menu);
                        else
                            view = getMenuItemView(menu);

                        if (view != null) llAccountMenu.addView(view);
                    }
                }

                fadeinView(nsvAccountMenu);

            });

        }).start();
    }

    private View getMenuItemView(DrawerMenuItem menu) {

        // Returns null when the fragment has no context, and the caller then adds nothing.
        if (getContext() == null) return null;

        View view = getLayoutInflater().inflate(R.layout.view_account_menu_item, null);
        // The glyph is shown only when the image type is "icon", ignoring case; for any other or
        // null type the icon view is removed from the layout.
        if (menu.getImageType() != null && menu.getImageType().equalsIgnoreCase("icon")) {
            ((TextView) view.findViewById(R.id.txtIcon)).setText(Environment.getFontIconCode(menu.getImage()));
        } else {
            view.findViewById(R.id.txtIcon).setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.txtTitle)).setText(menu.getText());
        view.findViewById(R.id.viewClickable).setTag(menu);
        view.findViewById(R.id.viewClickable).setOnClickListener(clickListenerMenuItem);

        // For a guest on a locked item, the lock icon shows and the arrow is hidden but keeps its
        // space. The click listener is replaced, so this row never reaches openAccountMenu.
        if (vivaProfile.isGuestLogin() && menu.isLocked()) {
            view.findViewById(R.id.ivLocked).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.viewClickable).setOnClickListener(clickListenerMenuItemNoAccess);
        }
        return view;
    }

    private View getLogoutMenuItemView(DrawerMenuItem menu) {
        if (getContext() == null) return null;

        View view = getLayoutInflater().inflate(R.layout.view_account_menu_signout, null);
        view.findViewById(R.id.viewClickable).setTag(menu);
        view.findViewById(R.id.viewClickable).setOnClickListener(clickListenerMenuItem);
        return view;
    }

    private void openAccountMenu(DrawerMenuItem menuItem) {
        if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
            // Items with sub-items open a level screen from their sub-menus and tree level, and
            // the click is tracked before navigating.
            if (menuItem.hasSubItems()) {
                Analytics.with(getActivity()).track("Menu Item Clicked", new Properties().putValue("label", menuItem.getText()).putValue("level", menuItem.getTreeLevel()));
                ((ActionBarActivityBase) getActivity()).openActivityLevelX(menuItem.getText(), menuItem.getSubMenus(), menuItem.getTreeLevel());
            } else {

                // Trust-gated items open only in a trusted session. Otherwise the restricted
                // dialog is shown and no click event is tracked.
                if (menuItem.requiresTrust()) {
                    if (DataAccess.getInstance().isSessionTrusted()) {

                        // The shade is shown before openFeature and set GONE as soon as
                        // openFeature returns on the same thread. isDefault() is an int flag,
                        // turned into a boolean by comparing it with 1.
                        fadeinView(v.findViewById(R.id.llShade));
                        ((ActivityMainScreen) getActivity()).openFeature(menuItem, true, menuItem.isDefault() == 1, true);
                        v.findViewById(R.id.llShade).setVisibility(View.GONE);
                        Analytics.with(getActivity()).track("Menu Item Clicked", new Properties().putValue("label", menuItem.getText()).putValue("level", menuItem.getTreeLevel()));


                    } else {
                        ((ActivityMainScreen) getActivity()).displayRestrictedDialog();
                    }
                } else {

                    v.findViewById(R.id.llShade).setVisibility(View.VISIBLE);
                    ((ActivityMainScreen) getActivity()).openFeature(menuItem, true, menuItem.isDefault() == 1, true);
                    v.findViewById(R.id.llShade).setVisibility(View.GONE);
                    Analytics.with(getActivity()).track("Menu Item Clicked", new Properties().putValue("label", menuItem.getText()).putValue("level", menuItem.getTreeLevel()));
                    // The "myplans" URL, matched in any case, also fires a dedicated plans event
                    // after the generic click event.
                    if (menuItem.getUrl() != null && menuItem.getUrl().equalsIgnoreCase("myplans"))
                        Analytics.with(getActivity()).track("AC - My plans and contracts tapped", new Properties().putValue("label", "My Plans & Contracts"));
                }
            }
        }
    }

    private void openEditProfile() {
        if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
            // Looks up a drawer item whose URL matches the profile URL. If one is found, it opens
            // natively and its GA label is logged as a screen view; otherwise the URL opens in a
            // web view. Both paths log the My Profile click.
            DrawerMenuItem menu = DataAccess.getInstance().getDrawerMenuItemByUrl(profile.getProfileURL());

            if (menu != null) {
                ((ActivityMainScreen) getActivity()).logFirebaseScreenView(menu.getGaEventLabel());
                ((ActivityMainScreen) getActivity()).openFeature(menu, true, false, true);

            } else {
                ((ActivityMainScreen) getActivity()).openWebview(profile.getProfileURL(), getString(R.string.editprofile_title));
            }
            logFirebaseMyprofileClickEvent();
        }
    }


    private void changeLanguage() {
        if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
            VivaProfile profile = DataAccess.getInstance().getCurrentProfile();
            // Same "ar" test as the label in onInitialize, so the click switches to the language
            // that label shows.
            if (profile.getLocaleLanguage().compareToIgnoreCase("ar") == 0) {
                ((ActivityMainScreen) getActivity()).selectEnglishLanguage();
            } else {
                ((ActivityMainScreen) getActivity()).selectArabicLanguage();
            }
        }
    }


    private void openSettings() {
        // instanceof is false for a null activity, so no separate null check is needed.
        if (getActivity() instanceof ActionBarActivityBase)
            ((ActionBarActivityBase) getActivity()).openNativeScreen("settings", vivaProfile);
    }

    /**
     * Puts category, action and label under the event_* keys and logs them as a "menu_click"
     * event.
     */
    private void logFirebaseDrawerMenuClickEvent(String category, String label, String action) {
        Bundle params = new Bundle();
        params.putString("event_category", category);
        params.putString("event_action", action);
        params.putString("event_label", label);
        firebaseAnalytics.logEvent("menu_click", params);
    }

    /**
     * Logs fixed category, action and label values as a "button_click" event for the profile link.
     */
    private void logFirebaseMyprofileClickEvent() {
        Bundle params = new Bundle();
        params.putString("event_category", "Information");
        params.putString("event_action", "Navigation - Screen Link");
        params.putString("event_label", "My Profile");
        firebaseAnalytics.logEvent("button_click", params);
    }
}
