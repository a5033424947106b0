/*
 * Selectable provider card: an icon and a name, inflated from view_sts_provider. Selection is
 * shown by swapping the option container's background between shape_sts_selection_on and
 * shape_sts_selection. XML attributes can set the starting selected state, icon and text, and at
 * runtime setSelected and removeSelection change the flag and the background together. The card
 * has no click handling of its own, so a parent such as ViewSTSProviderOptions decides which card
 * is selected.
 */
package com.selnenia.vivabahrain.feature.switchtostc.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenia.vivabahrain.R;

public class ViewSTSProvider extends LinearLayout {
    /**
     * Kept as a field because setSelected and removeSelection restyle it after init; the icon and
     * text views are needed only during init.
     */
    private View    llOptionContainer;

    private boolean selected = false;

    public ViewSTSProvider(Context context) {
        super(context);
        init(context, null);
    }

    public ViewSTSProvider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ViewSTSProvider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context, AttributeSet attrs) {
        // inflate layout
        View view = LayoutInflater.from(context).inflate(R.layout.view_sts_provider, this, true);

        llOptionContainer =    view.findViewById(R.id.llOptionContainer);
        ImageView ivIcon  =    view.findViewById(R.id.ivIcon);
        TextView txtProvider = view.findViewById(R.id.txtProvider);

        // Without attrs, the background, icon and text stay as the inflated layout defines them.
        if (attrs != null) {
            // get attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewSTSProvider, 0, 0);
            try {
                selected = a.getBoolean(R.styleable.ViewSTSProvider_stsProviderSelected, false);

                if (selected) {
                    llOptionContainer.setBackgroundResource(R.drawable.shape_sts_selection_on);
                } else {
                    llOptionContainer.setBackgroundResource(R.drawable.shape_sts_selection);
                }

                Drawable icon = a.getDrawable(R.styleable.ViewSTSProvider_stsProviderIcon);
                if (icon != null) {
                    ivIcon.setImageDrawable(icon);
                }

                txtProvider.setText(a.getString(R.styleable.ViewSTSProvider_stsProviderText));
            }
            finally {
                // Released in finally, so the TypedArray is recycled even when reading an
                // attribute fails.
                a.recycle();
            }
        }
    }

    /**
     * A no-argument overload separate from View.setSelected(boolean); it changes only the
     * container background.
     */
    public void setSelected() {
        selected = true;
        llOptionContainer.setBackgroundResource(R.drawable.shape_sts_selection_on);
    }

    public void removeSelection() {
        selected = false;
        llOptionContainer.setBackgroundResource(R.drawable.shape_sts_selection);
    }
}
