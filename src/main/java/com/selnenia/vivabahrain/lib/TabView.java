/*
 * Custom tab that inflates its own layout and switches between two looks. When unselected it shows
 * a skeleton-wrapped label, and when selected it shows a separate label plus a selection
 * indicator. The starting text and state come from XML attributes. A tap on the unselected label
 * selects the tab and then notifies the registered listener. Nothing in this class unselects a
 * tab, so a container holding several tabs must call unselectTab on the others itself.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selnenia.vivabahrain.R;
import com.faltenreich.skeletonlayout.SkeletonLayout;

public class TabView extends ConstraintLayout {
  private SkeletonLayout skeletonTxtTab;
  private TextView txtTabSelected;
  /**
   * Records which of the two looks is showing; init, selectTab and unselectTab each set it
   * together with the matching visibilities.
   */
  private boolean selected = false;
  private View viewTabSelection;
  private ITabViewListener listener = null;

  /**
   * The visual change happens before the callback, so a listener that inspects this tab or
   * unselects the other tabs sees this one already selected.
   */
  private final View.OnClickListener clickListenerTabSelect = view -> {
    selectTab();
    if(listener != null){
      listener.onTabSelected(TabView.this);
    }
  };

  private final View.OnClickListener clickListenerTabUnSelect = view -> {
  };

  public void setTabListener(ITabViewListener listener){
    this.listener = listener;
  }

  public TabView(Context context) {
    super(context);
    init(context, null);
  }

  public TabView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public TabView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void init(Context context, AttributeSet attrs){
    LayoutInflater mInflater = LayoutInflater.from(context);
    // Attaches the layout directly to this view, so the children found below belong to it; every
    // later method uses these references without null checks.
    View view = mInflater.inflate(R.layout.view_lib_tab, this, true);

    txtTabSelected = view.findViewById(R.id.txtTabSelected);
    skeletonTxtTab = view.findViewById(R.id.skeletonTxtTab);
    final TextView txtTab = view.findViewById(R.id.txtTab);
    viewTabSelection = view.findViewById(R.id.viewTabSelection);

    // Without attributes, as with the one-argument constructor, text and visibility stay as the
    // layout file defines them.
    if(attrs != null){
      try (TypedArray a = context.obtainStyledAttributes(
          attrs,
          R.styleable.TabView,
          0,
          0)) {
        String tabText = a.getString(R.styleable.TabView_tabText);
        if(tabText != null) {
          txtTabSelected.setText(tabText);
          txtTab.setText(tabText);
        }
        // Defaults to false, so an unset attribute shows the skeleton label and hides the
        // indicator.
        selected = a.getBoolean(R.styleable.TabView_selected, false);

        skeletonTxtTab.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        txtTabSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        viewTabSelection.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

      }
    }

    // Only the unselected label triggers selection and the listener callback.
    txtTab.setOnClickListener(clickListenerTabSelect);
    txtTabSelected.setOnClickListener(clickListenerTabUnSelect);
  }

  public void selectTab(){
    selected = true;
    skeletonTxtTab.setVisibility(INVISIBLE);
    txtTabSelected.setVisibility(VISIBLE);
    viewTabSelection.setVisibility(VISIBLE);
  }

  public void unselectTab(){
    selected = false;
    skeletonTxtTab.setVisibility(VISIBLE);
    txtTabSelected.setVisibility(INVISIBLE);
    viewTabSelection.setVisibility(INVISIBLE);
  }

  public interface ITabViewListener{
    void onTabSelected(TabView tab);
    void onTabUnSelected(TabView tab);
  }

}
