/*
 * Holds two tabs, My Plans and Family Plans, keeps exactly one of them selected and records which
 * one in tabSelection. The starting tab comes from the mpTabSelection attribute and defaults to My
 * Plans. When a tab is clicked, it has already selected itself, so the handler here unselects the
 * other tab, updates tabSelection and notifies the listener. selectTabMyPlans and
 * selectTabMyFamilyPlans do the same from code, but without notifying.
 */
package com.selnenia.vivabahrain.feature.myplans.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.vivabahrain.R;

@SuppressWarnings({"CanBeFinal", "Convert2Lambda"})
public class ViewMpTabs extends ConstraintLayout {

    private ViewMpTab tabMyPlans;
    private ViewMpTab tabFamilyPlans;

    // Default used when no attributes are given; in that case neither tab is restyled by init().
    private ViewMpTabs.TabSelection tabSelection = ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED;

    public ViewMpTabs(Context context) {
        super(context);
        init(context, null);
    }

    public ViewMpTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ViewMpTabs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface IMpTabs {
        void onTabSelected(ViewMpTab item, ViewMpTabs.TabSelection tab);
    }

    private ViewMpTabs.IMpTabs listener = null;
    public void setTabsListener(ViewMpTabs.IMpTabs listener) { this.listener = listener; }

    private void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_mp_tabs, this, true);
        tabMyPlans     = view.findViewById(R.id.tabMyPlans);
        tabFamilyPlans = view.findViewById(R.id.tabFamilyPlans);
        if (attrs != null) {
            try (TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewMpTabs, 0, 0)) {
                // The attribute's int is used as an enum ordinal: 0 gives My Plans and 1 gives
                // Family Plans. Any other value throws ArrayIndexOutOfBoundsException.
                tabSelection      = ViewMpTabs.TabSelection.values()[a.getInt(R.styleable.ViewMpTabs_mpTabSelection, 0)];
                if (tabSelection.equals(ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED)) {
                    tabMyPlans.setSelected();
                    tabFamilyPlans.setUnselected();
                }
                else {
                    tabFamilyPlans.setSelected();
                    tabMyPlans.setUnselected();
                }
            }
        }
        // The clicked tab has already called setSelected on itself, so only the other tab needs
        // clearing.
        tabMyPlans.setTabListener(tab -> {
            tabSelection = ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED;
            tabFamilyPlans.setUnselected();
            if (listener != null) listener.onTabSelected(tabMyPlans, tabSelection);
        });
        tabFamilyPlans.setTabListener(tab -> {
            tabSelection = ViewMpTabs.TabSelection.TAB_FAMILY_PLANS_SELECTED;
            tabMyPlans.setUnselected();
            if (listener != null) listener.onTabSelected(tabFamilyPlans, tabSelection);
        });
    }

    // Selects from code; the listener is not called.
    public void selectTabMyPlans() {
        tabMyPlans.setSelected();
        tabSelection = ViewMpTabs.TabSelection.TAB_MY_PLANS_SELECTED;
        tabFamilyPlans.setUnselected();
    }

    public void selectTabMyFamilyPlans() {
        tabFamilyPlans.setSelected();
        tabSelection = ViewMpTabs.TabSelection.TAB_FAMILY_PLANS_SELECTED;
        tabMyPlans.setUnselected();
    }

    // Constant order matters, because the mpTabSelection attribute picks a constant by its
    // position.
    public enum TabSelection {
        TAB_MY_PLANS_SELECTED,
        TAB_FAMILY_PLANS_SELECTED,
    }

    public ViewMpTabs.TabSelection getTabSelection() {
        return tabSelection;
    }

}
