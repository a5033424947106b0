/*
 * A four-tab bottom bar that inflates its own layout and swaps between fragments held by a host
 * activity, hiding the current one and showing the target. initializeFragments must be called
 * first: it stores the activity, maps tab ids to fragment tags, adds new fragments, shows only the
 * initial one and wires the tab clicks. A click, goHome or goToTab first restyles the icons and
 * labels and notifies the listener through setSelectedItemId, then runs the fragment swap in
 * selectMenuItem, which records the new active id and tag. Those two fields are saved and restored
 * with the view state through ActiveState.
 */
package com.selnenia.vivabahrain.feature.guest.element;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.customview.view.AbsSavedState;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.base.FragmentBase;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigationBar extends LinearLayout {

    /**
     * Inflating with attachToRoot true returns the root passed in, so this refers to the bar
     * itself and the lookups below search its children.
     */
    private final View view;
    private ImageView ivOne;
    private ImageView ivTwo;
    private ImageView ivThree;
    private ImageView ivFour;
    private TextView txtOne;
    private TextView txtTwo;
    private TextView txtThree;
    private TextView txtFour;

    /**
     * Tab id to fragment tag, filled in initializeFragments; a repeated itemId keeps only the last
     * tag given for it.
     */
    private final HashMap<Integer, String> mapFragmentsInfo = new HashMap<>();
    /**
     * Null until initializeFragments runs; selectMenuItem and goHomeAndRefresh dereference it, so
     * they need that call first.
     */
    private FragmentActivity parentFragmentActivity;
    private OnTabSelectedListener tabSelectedListener = null;

    /**
     * Together with activeFragmentTagName this names the tab and fragment currently shown;
     * selectMenuItem updates both only after a commit that does not throw.
     */
    private int activeItemId;
    private String activeFragmentTagName;
    /**
     * The initial id passed to initializeFragments, reused by goHome and goHomeAndRefresh.
     */
    private int homeItemId;

    /**
     * The tab id comes from the view tag set in initializeFragments. Icons are updated before the
     * fragment switch, and setSelectedItemId notifies the listener.
     */
    private final View.OnClickListener clickListenerTab = v -> {
        setSelectedItemId((Integer) v.getTag());
        selectMenuItem((Integer) v.getTag());
    };

    /**
     * Every constructor inflates navigation_bar into this layout and then looks up the tab views,
     * so the bar works the same whether built in code or from XML.
     */
    public NavigationBar(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.navigation_bar, this, true);
        loadComponents();
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.navigation_bar, this, true);
        loadComponents();
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.navigation_bar, this, true);
        loadComponents();
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.navigation_bar, this, true);
        loadComponents();
    }

    /**
     * The active id and tag are packed into a Bundle inside ActiveState, stacked on the
     * LinearLayout state so the superclass can still restore its own part.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ActiveState ss = new ActiveState(superState);
        ss.state = new Bundle();
        ss.state.putInt("ACTIVE_MENU_ID", activeItemId);
        ss.state.putString("ACTIVE_FRAGMENT_TAG_NAME", activeFragmentTagName);
        return ss;
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof ActiveState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        ActiveState ss = (ActiveState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // A missing key makes getInt return 0, which matches no tab case, so all four tabs would
        // show unselected.
        if (ss.state != null) {
            activeItemId = ss.state.getInt("ACTIVE_MENU_ID");
            // selectMenuItem runs while activeFragmentTagName still holds the tag set before
            // restoring, so that is the fragment it hides; the saved tag is then written over the
            // value selectMenuItem just stored.
            selectMenuItem(activeItemId);
            setSelectedItemId(activeItemId);
            activeFragmentTagName = ss.state.getString("ACTIVE_FRAGMENT_TAG_NAME");
        }
    }

    /**
     * Parcels the Bundle after the superclass state, and reads it back in the same order, so both
     * sides of the parcel stay aligned.
     */
    static class ActiveState extends AbsSavedState {

        Bundle state;

        public ActiveState(Parcelable superState) {
            super(superState);
        }

        public ActiveState(Parcel source, ClassLoader loader) {
            super(source, loader);
            // A null loader falls back to this class's loader so the Bundle can still be
            // unparcelled.
            readFromParcel(source, loader != null ? loader : getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBundle(state);
        }

        private void readFromParcel(Parcel in, ClassLoader loader) {
            state = in.readBundle(loader);
        }

        /**
         * ClassLoaderCreator lets the system pass its own loader; the plain overload passes null,
         * which takes the fallback in the constructor.
         */
        public static final Creator<ActiveState> CREATOR =
                new ClassLoaderCreator<ActiveState>() {


                    @Override
                    public ActiveState createFromParcel(Parcel in, ClassLoader loader) {
                        return new ActiveState(in, loader);
                    }

                    @Override
                    public ActiveState createFromParcel(Parcel in) {
                        return new ActiveState(in, null);
                    }

                    @Override
                    public ActiveState[] newArray(int size) {
                        return new ActiveState[size];
                    }
                };
    }


    /**
     * Each id must exist in navigation_bar, since setSelectedItemId calls methods on all eight
     * views.
     */
    private void loadComponents() {
        ivOne = view.findViewById(R.id.ivOne);
        ivTwo = view.findViewById(R.id.ivTwo);
        ivThree = view.findViewById(R.id.ivThree);
        ivFour = view.findViewById(R.id.ivFour);
        txtOne = view.findViewById(R.id.txtOne);
        txtTwo = view.findViewById(R.id.txtTwo);
        txtThree = view.findViewById(R.id.txtThree);
        txtFour = view.findViewById(R.id.txtFour);
    }

    /**
     * Resets all four tabs to the plain icon, subtext color and regular text, then highlights only
     * the tab matching the id. For id 3, ivThree gets the selected rewards icon and txtThree gets
     * colortext and the medium-style text; an id outside 1 to 4 leaves every tab plain.
     */
    private void setSelectedItemId(int itemId) {
        ivOne.setImageResource(R.drawable.ic_guest_nav_login);
        ivTwo.setImageResource(R.drawable.ic_guest_nav_eshop);
        ivThree.setImageResource(R.drawable.ic_guest_nav_rewards);
        ivFour.setImageResource(R.drawable.ic_guest_nav_more);

        txtOne.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        txtTwo.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        txtThree.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
        txtFour.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));

        txtOne.setText(getTabText(R.string.guest_nav_login));
        txtTwo.setText(getTabText(R.string.guest_nav_shop));
        txtThree.setText(getTabText(R.string.guest_nav_rewards));
        txtFour.setText(getTabText(R.string.guest_nav_more));
        switch (itemId) {
            case 1:
                ivOne.setImageResource(R.drawable.ic_guest_nav_login_selected);
                txtOne.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                txtOne.setText(getTabTextSelected(R.string.guest_nav_login));
                break;
            case 2:
                ivTwo.setImageResource(R.drawable.ic_guest_nav_eshop_selected);
                txtTwo.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                txtTwo.setText(getTabTextSelected(R.string.guest_nav_shop));
                break;
            case 3:
                ivThree.setImageResource(R.drawable.ic_guest_nav_rewards_selected);
                txtThree.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                txtThree.setText(getTabTextSelected(R.string.guest_nav_rewards));
                break;
            case 4:
                ivFour.setImageResource(R.drawable.ic_guest_nav_more_selected);
                txtFour.setTextColor(ContextCompat.getColor(getContext(), R.color.colortext));
                txtFour.setText(getTabTextSelected(R.string.guest_nav_more));
                break;
        }

        // The listener is called even for an id outside 1 to 4, and also from initializeFragments
        // and restore, not just from clicks.
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(itemId);
        }
    }

    /**
     * The target fragment is looked up through the tag map and the one to hide through the current
     * active tag, so the swap depends on activeFragmentTagName being correct before the call.
     */
    private void selectMenuItem(int itemId) {
        Fragment fragmentToShow = null;
        if (mapFragmentsInfo.containsKey(itemId)) {
            fragmentToShow = parentFragmentActivity.getSupportFragmentManager()
                    .findFragmentByTag(mapFragmentsInfo.get(itemId));
        }
        Fragment fragmentToHide = parentFragmentActivity.getSupportFragmentManager()
                .findFragmentByTag(activeFragmentTagName);
        FragmentTransaction fragmentTransaction = parentFragmentActivity.getSupportFragmentManager()
                .beginTransaction().setTransition(FragmentTransaction.TRANSIT_NONE);
        if (fragmentToHide != null) {
            fragmentTransaction = fragmentTransaction.hide(fragmentToHide);
        }
        if (fragmentToShow != null) {
            fragmentTransaction = fragmentTransaction.show(fragmentToShow);
            // A FragmentBase that reported a load error gets refreshIfNeeded(true) each time its
            // tab is shown again.
            if (fragmentToShow instanceof FragmentBase) {
                FragmentBase fragmentBase = (FragmentBase) fragmentToShow;
                if (fragmentBase.isLoadError()) {
                    fragmentBase.refreshIfNeeded(true);
                }
            }
        }
        // The active id and tag change only if commit does not throw. On failure they keep their
        // old values. An id with no mapped tag sets the active tag to null.
        try {
            // commitAllowingStateLoss lets a tab switch happen after the activity has saved its
            // state without throwing, at the cost that this change may not survive recreation; the
            // transaction is skipped when neither fragment was found.
            if (!fragmentTransaction.isEmpty())
                fragmentTransaction.commitAllowingStateLoss();
            activeItemId = itemId;
            activeFragmentTagName = mapFragmentsInfo.get(itemId);
        } catch (Exception ignored) {
        }
    }

    public int getActiveItemId() {
        return activeItemId;
    }

    /**
     * Loads the regular font asset on each call, but the StyleSpan receives only that typeface's
     * style flag, not the font face; if the asset cannot be loaded the span falls back to NORMAL.
     */
    private Spannable getTabText(int resourceId) {
        String text = getContext().getString(resourceId);
        Spannable spannableString = new SpannableString(text);
        try {
            Typeface tf = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_regular.ttf");
            spannableString.setSpan(new StyleSpan(tf.getStyle()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Same as getTabText with the medium font asset, falling back to BOLD when loading fails.
     */
    private Spannable getTabTextSelected(int resourceId) {
        String text = getContext().getString(resourceId);
        Spannable spannableString = new SpannableString(text);
        try {
            Typeface tf = Typeface.createFromAsset(getContext().getResources().getAssets(), "fonts/stcforward_medium.ttf");
            spannableString.setSpan(new StyleSpan(tf.getStyle()), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * The first transaction uses commitNow so the added fragments are in the manager before the
     * second transaction hides or shows them; that second one uses commit and runs later.
     */
    public void initializeFragments(FragmentActivity parentFragmentActivity, int containerViewId, ArrayList<FragmentInfo> arrFragments, String initialSelectedFragmentTagName, int initialSelectedItemId) {
        this.parentFragmentActivity = parentFragmentActivity;
        this.activeItemId = initialSelectedItemId;
        this.activeFragmentTagName = initialSelectedFragmentTagName;
        this.homeItemId = initialSelectedItemId;
        FragmentTransaction fragmentTransaction = parentFragmentActivity.getSupportFragmentManager()
                .beginTransaction();
        for (FragmentInfo fragmentInfo : arrFragments) {
            // Entries with isNewInstance false are only mapped by id, not added to the container.
            if (fragmentInfo.isNewInstance)
                fragmentTransaction.add(containerViewId, fragmentInfo.fragment, fragmentInfo.tagName);
            mapFragmentsInfo.put(fragmentInfo.itemId, fragmentInfo.tagName);
        }
        if (!fragmentTransaction.isEmpty())
            fragmentTransaction.commitNow();

        fragmentTransaction = parentFragmentActivity.getSupportFragmentManager()
                .beginTransaction();
        for (FragmentInfo fragmentInfo : arrFragments) {
            // Tags are compared ignoring case, so the initial tag only has to match apart from
            // case; a null initial tag matches nothing and every fragment is hidden.
            if (!fragmentInfo.tagName.equalsIgnoreCase(activeFragmentTagName)) {
                fragmentTransaction.hide(fragmentInfo.fragment);
            } else {
                fragmentTransaction.show(fragmentInfo.fragment);
            }
        }
        fragmentTransaction.commit();

        // The listener is notified here only if it was set before this call.
        setSelectedItemId(this.activeItemId);

        // Set event to menu items
        findViewById(R.id.llTabOne).setTag(1);
        findViewById(R.id.llTabTwo).setTag(2);
        findViewById(R.id.llTabThree).setTag(3);
        findViewById(R.id.llTabFour).setTag(4);

        findViewById(R.id.llTabOne).setOnClickListener(clickListenerTab);
        findViewById(R.id.llTabTwo).setOnClickListener(clickListenerTab);
        findViewById(R.id.llTabThree).setOnClickListener(clickListenerTab);
        findViewById(R.id.llTabFour).setOnClickListener(clickListenerTab);

    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    /**
     * Follows the same order as a tab click: update the icons and notify, then switch the
     * fragment.
     */
    public void goHome() {
        setSelectedItemId(homeItemId);
        selectMenuItem(homeItemId);
    }

    /**
     * Any id is accepted: an unmapped one hides the current fragment, shows none and sets the
     * active tag to null, since the map returns null for it.
     */
    public void goToTab(int tabItemId) {
        setSelectedItemId(tabItemId);
        selectMenuItem(tabItemId);
    }

    /**
     * The home fragment must be a FragmentBase or the cast throws. If it had a load error,
     * selectMenuItem already refreshed it, so it is refreshed twice here.
     */
    public void goHomeAndRefresh() {
        goHome();
        FragmentBase fragmentBase = null;
        if (mapFragmentsInfo.containsKey(homeItemId)) {
            fragmentBase = (FragmentBase) parentFragmentActivity.getSupportFragmentManager()
                    .findFragmentByTag(mapFragmentsInfo.get(homeItemId));
        }
        if (fragmentBase != null) {
            fragmentBase.refreshIfNeeded(true);
        }
    }

    /**
     * Returns the same field as getActiveItemId.
     */
    public int getSelectedItemId() {
        return activeItemId;
    }

    /**
     * Describes one tab: its id, its fragment and tag, and whether initializeFragments should add
     * the fragment to the container.
     */
    public static class FragmentInfo {
        private final int itemId;
        private final Fragment fragment;
        private final String tagName;
        private final boolean isNewInstance;

        public FragmentInfo(int itemId, Fragment fragment, String tagName, boolean isNewInstance) {
            this.itemId = itemId;
            this.fragment = fragment;
            this.tagName = tagName;
            this.isNewInstance = isNewInstance;
        }
    }

    /**
     * Receives the id passed to setSelectedItemId, whether it came from a click, goHome, goToTab,
     * initialization or restore.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int tabItemId);
    }

}
