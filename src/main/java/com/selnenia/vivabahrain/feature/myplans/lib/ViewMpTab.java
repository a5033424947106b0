/*
 * Draws one tab button, inflated from view_mp_tab into this layout, in either a selected or an
 * unselected look. XML attributes can give the starting state, the two icons and the label.
 * setSelected and setUnselected switch the background, icon and text colour together. A click,
 * filtered through OnSingleClickListener, selects this tab and then notifies the listener. It does
 * not touch any other tab; ViewMpTabs does that.
 */
package com.selnenia.vivabahrain.feature.myplans.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;
import com.selnenia.vivabahrain.lib.OnSingleClickListener;

@SuppressWarnings({"CanBeFinal", "Convert2Lambda"})
public class ViewMpTab extends ConstraintLayout {

    private View clItemContent;
    private ImageView ivTabIcon;
    private TextView txtTabText;

    // Filled only from XML attributes; without them both icons stay null, so either state shows no
    // icon.
    private boolean selected     = false;
    private Drawable icon        = null;
    private Drawable iconSelected = null;

    public ViewMpTab(Context context) {
        super(context);
        init(context, null);
    }

    public ViewMpTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ViewMpTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface IMpTab {
        void onTabSelected(ViewMpTab item);
    }

    private ViewMpTab.IMpTab listener = null;
    public void setTabListener(ViewMpTab.IMpTab listener) { this.listener = listener; }

    // Inflating with attachToRoot true adds the layout's views to this view, so the lookups below
    // search this tab's own children.
    private void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_mp_tab, this, true);
        clItemContent    = view.findViewById(R.id.clItemContent);
        ivTabIcon        = view.findViewById(R.id.ivTabIcon);
        txtTabText       = view.findViewById(R.id.txtTabText);
        if (attrs != null) {
            // try-with-resources closes the TypedArray when the block ends.
            try (TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewMpTab, 0, 0)) {
                selected       = a.getBoolean(R.styleable.ViewMpTab_mpTabSelected, false);
                icon           = a.getDrawable(R.styleable.ViewMpTab_iconMpTab);
                iconSelected   = a.getDrawable(R.styleable.ViewMpTab_iconMpTabSelected);
                // Hidden when there is no unselected icon; setSelected never changes visibility,
                // so the icon stays hidden in both states.
                if (icon == null) ivTabIcon.setVisibility(View.GONE);
                ivTabIcon.setImageDrawable((selected) ? iconSelected : icon);
                String tabText = a.getString(R.styleable.ViewMpTab_textMpTab);
                txtTabText.setText(tabText);
                txtTabText.setTextColor((selected) ? ContextCompat.getColor(context, R.color.colorPrimary) : ContextCompat.getColor(context, R.color.colorsubtext));
                clItemContent.setBackgroundResource((selected) ? R.drawable.shape_mp_tab_selected : R.drawable.shape_mp_tab);
            }
        }
        clItemContent.setOnClickListener(clickListenerTab);
    }

    // Created by a field initializer before the constructor body runs, so it is non-null when
    // init() attaches it.
    private final OnSingleClickListener clickListenerTab = new OnSingleClickListener() {
        @Override
        public void onPerformClick(View view) {
            // Selects before notifying, so the listener already sees the updated look.
            setSelected();
            if (listener != null) listener.onTabSelected(ViewMpTab.this);
        }
    };

    // Changes the look and the flag without calling the listener, so a container can select a tab
    // from code.
    public void setSelected() {
        selected = true;
        clItemContent.setBackgroundResource(R.drawable.shape_mp_tab_selected);
        ivTabIcon.setImageDrawable(iconSelected);
        txtTabText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
    }

    public void setUnselected() {
        selected = false;
        clItemContent.setBackgroundResource(R.drawable.shape_mp_tab);
        ivTabIcon.setImageDrawable(icon);
        txtTabText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorsubtext));
    }

}
