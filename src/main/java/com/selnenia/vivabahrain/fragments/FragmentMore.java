/*
 * Builds the More menu screen: a header with the user's name, a language toggle and a profile
 * image link, above an expandable list of menu items. The list starts invisible. After 250 ms the
 * cached profile's menu is checked, and if it has items, a fresh profile is fetched on a
 * background thread, its hidden items are dropped, and an adapter is attached on the UI thread
 * before the list fades in. Item taps go through openMoreMenu, which logs analytics and asks the
 * host ActivityMainScreen to open the feature, with items that need a trusted session gated first.
 * The language toggle and the profile image also delegate to that activity.
 */
package com.selnenia.vivabahrain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selnenia.vivabahrain.ActivityMainScreen;
import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.ActionBarActivityBase;
import com.selnenia.vivabahrain.base.FragmentBase;
import com.selnenia.vivabahrain.data.DataAccess;
import com.selnenia.vivabahrain.data.DrawerMenuItem;
import com.selnenia.vivabahrain.data.Environment;
import com.selnenia.vivabahrain.data.VivaProfile;
import com.selnenia.vivabahrain.data.adapters.AdapterMoreMenu;
import com.selnenia.vivabahrain.lib.CustomLayoutManager;
import com.selnenia.vivabahrain.lib.ExpandableRecyclerView;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;

public class FragmentMore extends FragmentBase {

    private ExpandableRecyclerView recyclerView = null;


    @Override
    protected int getContentView() {
        // Records the screen view when the layout is requested; update sends the same event again.
        if (getActivity() != null) {
            Analytics.with(getActivity()).screen("Navi - More Menu");
        }
        return R.layout.fragment_more;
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
    protected void onInitialize(Bundle savedInstanceState) {
        ImageView profileImage = rootView.findViewById(R.id.ivProfile);
        TextView username = rootView.findViewById(R.id.txtUsername);
        // In right-to-left locales the name is right-aligned.
        if (Environment.isRTL(getContext())) {
            username.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        }

        TextView languageName = rootView.findViewById(R.id.txtLanguage);
        recyclerView = rootView.findViewById(R.id.rvList);

        languageName.setOnClickListener(clickListenerLanguage);
        profileImage.setOnClickListener(clickListenerEditProfile);

        VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
        // With no current profile, the header texts stay unset and the menu is never loaded.
        if (currentProfile != null) {
            // Falls back to the username when the customer name is null or empty.
            if (currentProfile.getCustomerName() != null && currentProfile.getCustomerName().length() > 0) {
                username.setText(currentProfile.getCustomerName());
            } else  username.setText(currentProfile.getUsername());

            // The label names the other language, the one a tap switches to. An "ar" profile (any
            // case) shows English, and any other shows Arabic.
            if (currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0) {
                languageName.setText(R.string.generic_english);
            } else languageName.setText(R.string.generic_arabic);

            // INVISIBLE keeps the list's space in the layout until fadeinView shows it. The items
            // load after a 250 ms delay on handler.
            recyclerView.setVisibility(View.INVISIBLE);
            handler.postDelayed(() -> displayMenuItems(), 250);
        }
    }

    @Override
    public void update(Object... object) {
        if (getActivity() != null) {
            Analytics.with(getActivity()).screen("Navi - More Menu");
        }
    }

    @Override
    protected void onRefreshNeeded() {

    }

    /**
     * The cached profile's menu only decides whether to load at all; the items shown come from the
     * fresh profile. An empty cached menu leaves the list invisible.
     */
    private void displayMenuItems() {
        ArrayList<DrawerMenuItem> menuItems = DataAccess.getInstance().getCurrentProfile().getDrawerMenuItems();
        if (menuItems.size() > 0) {
            getMoreMenuItems();
        }
    }

    private void getMoreMenuItems() {
        Thread thread = new Thread (() -> {
            final VivaProfile currentProfile = DataAccess.getInstance().getFreshCurrentProfile();
            handler.post(() -> {
                ArrayList<DrawerMenuItem> menuItems = currentProfile.getDrawerMenuItems();

                // Hidden items are collected first and removed in a second loop, because removing
                // from an ArrayList inside its for-each loop throws
                // ConcurrentModificationException.
                ArrayList<DrawerMenuItem> removedItemList = new ArrayList<>();
                for (DrawerMenuItem menuItem : menuItems) {
                    if (menuItem.isHideFromMenu() == true) {
                        removedItemList.add(menuItem);
                    }
                }

                for (DrawerMenuItem drawerMenuItem : removedItemList) {
                    menuItems.remove(drawerMenuItem);
                }

                // The adapter is attached only while the fragment still has a Context and at least
                // one item remains. Otherwise the list stays invisible.
                if (getContext() != null && menuItems.size() > 0) {
                    AdapterMoreMenu adapterMore = new AdapterMoreMenu(getContext(), menuItems,this.recyclerView, clickListenerMenuItem, clickListenerMenuItemNoAccess);
                    recyclerView.setLayoutManager(new CustomLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
                    recyclerView.setAdapter(adapterMore);
                    fadeinView(recyclerView);
                }
            });
        });
        thread.start();
    }

    private final View.OnClickListener clickListenerMenuItem = (View v) -> {
        // Each view this listener is attached to must carry its DrawerMenuItem as its tag, or the
        // cast fails.
        DrawerMenuItem menuItem = (DrawerMenuItem)v.getTag();
        openMoreMenu(menuItem);
    };

    private final View.OnClickListener clickListenerLanguage = (View view) -> {
        changeLanguage();
    };

    private final View.OnClickListener clickListenerMenuItemNoAccess = (View v) -> {
        // Waits 150 ms off the UI thread, then posts the no-access dialog. An interrupted sleep is
        // ignored and the dialog is still posted.
        Thread thread = new Thread (() -> {
            try {
                Thread.sleep(150);
            } catch (Exception e) {}
            handler.post(() -> {
                if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
                    ((ActivityMainScreen) getActivity()).displaySTCDialogNoAccess();
                }
            });
        });
        thread.start();
    };

    private void openMoreMenu(DrawerMenuItem menuItem) {
        // The menu_click event is logged before the host is checked, so it is sent even when the
        // host is not ActivityMainScreen.
        logFirebaseDrawerMenuClickEvent(menuItem.getGaEventCategory(), menuItem.getGaEventLabel(), menuItem.getGaEventAction());
        if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
            ((ActivityMainScreen) getActivity()).logFirebaseScreenView(menuItem.getGaEventLabel()); //firebase analytics
            // Items that need trust open only in a trusted session; otherwise the restricted
            // dialog is shown instead.
            if (menuItem.requiresTrust() == true) {
                if (DataAccess.getInstance().isSessionTrusted() == true) {
                    // The trusted path fades the shade in, while the untrusted-item path below
                    // sets it visible at once. Both hide it again after openFeature.
                    View llShade = rootView.findViewById(R.id.llShade);
                    fadeinView(llShade);
                    animate(menuItem, () -> {
                        ((ActivityMainScreen) getActivity()).openFeature(menuItem, true, menuItem.isDefault() == 1, true);
                        llShade.setVisibility(View.GONE);
                        Analytics.with(getActivity()).track("Menu Item Clicked", new Properties().putValue("label", menuItem.getText()).putValue("level", menuItem.getTreeLevel()));
                    });

                } else {
                    ((ActivityMainScreen) getActivity()).displayRestrictedDialog();
                }
            } else {
                final View llShade = rootView.findViewById(R.id.llShade);
                llShade.setVisibility(View.VISIBLE);
                animate(menuItem, () -> {
                    ((ActivityMainScreen) getActivity()).openFeature(menuItem, true, menuItem.isDefault() == 1, true);
                    llShade.setVisibility(View.GONE);
                    Analytics.with(getActivity()).track("Menu Item Clicked", new Properties().putValue("label", menuItem.getText()).putValue("level", menuItem.getTreeLevel()));
                });
            }
        }
    }

    /**
     * Looks up a menu item by the profile URL. If one is found it opens as a feature; otherwise
     * the URL opens in a webview titled as edit profile. The click is logged in both cases, but
     * not when there is no profile.
     */
    private void openEditProfile() {
        if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
            VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
            if (currentProfile == null) return;
            DrawerMenuItem menuItem = DataAccess.getInstance().getDrawerMenuItemByUrl(currentProfile.getProfileURL());
            if (menuItem != null) {
                ((ActivityMainScreen) getActivity()).logFirebaseScreenView(menuItem.getGaEventLabel()); //firebase analytics
                ((ActivityMainScreen) getActivity()).openFeature(menuItem, true, false, true);
            } else {
                ((ActivityMainScreen) getActivity()).openWebview(currentProfile.getProfileURL(), getString(R.string.editprofile_title));
            }
            logFirebaseMyprofileClickEvent();
        }
    }

    private final View.OnClickListener clickListenerEditProfile = (View view) -> {
        openEditProfile();
    };

    /**
     * Switches to whichever language is not current, using the same "ar" test as the header label.
     */
    private void changeLanguage() {
        if (getActivity() != null && getActivity() instanceof ActivityMainScreen) {
            VivaProfile currentProfile = DataAccess.getInstance().getCurrentProfile();
            if (currentProfile == null) return;
            if (currentProfile.getLocaleLanguage().compareToIgnoreCase("ar") == 0) {
                ((ActivityMainScreen) getActivity()).selectEnglishLanguage();
            } else {
                ((ActivityMainScreen) getActivity()).selectArabicLanguage();
            }
        }
    }

    /**
     * Runs the listener at once on the calling thread, so openFeature runs and the shade is hidden
     * before animate returns. A null listener does nothing.
     */
    private void animate(DrawerMenuItem item, ActionBarActivityBase.IShowToolbaListener listener) {
        if (listener != null) {
            listener.onDone();
        }
    }

    /**
     * Sends the item's category, action and label under fixed keys in a menu_click event.
     */
    private void logFirebaseDrawerMenuClickEvent (String category, String label, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("event_category", category);
        bundle.putString("event_action", action);
        bundle.putString("event_label", label);
        firebaseAnalytics.logEvent("menu_click", bundle);
    }

    private void logFirebaseMyprofileClickEvent () {
        Bundle bundle = new Bundle();
        bundle.putString("event_category", "Information");
        bundle.putString("event_action", "Navigation - Screen Link");
        bundle.putString("event_label", "My Profile");
        firebaseAnalytics.logEvent("button_click", bundle);
    }
}
